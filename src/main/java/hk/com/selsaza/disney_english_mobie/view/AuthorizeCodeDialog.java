/*
 * Collects a four-digit code from a full-screen keypad. The builder keeps the caller's context,
 * handler and listeners, creates the dialog, and backs its grid with ten digit buttons whose taps
 * call type. type fills the four code slots through showCodes and, on the fourth digit, hands the
 * string to the listener and posts a reset half a second later on the caller's handler. The typed
 * digits live in one StringBuilder that only type and that posted reset change. The handler has to
 * deliver on the main thread, because the reset touches views.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.R;

/**
 * Full-screen dialog with a 0-9 keypad; the fourth digit typed hands the code to the listener,
 * and the typed digits are cleared on the caller's handler so that the code can be typed again.
 */
public class AuthorizeCodeDialog extends Dialog {

    /**
     * Digits kept before the code is reported. It is also the number of slot views in
     * CODE_VIEW_IDS, which showCodes indexes up to this count.
     */
    private static final int CODE_LENGTH = 4;
    /**
     * Milliseconds the full code stays visible before the reset clears it.
     */
    private static final long CLEAR_DELAY = 500;
    private static final int[] CODE_VIEW_IDS = {R.id.code_btn1, R.id.code_btn2, R.id.code_btn3, R.id.code_btn4};
    /**
     * Keypad labels in grid order, 1 to 9 and then 0, so the grid's tenth cell is zero; the label
     * text itself is what type appends.
     */
    private static final int[] NUMBER_IDS = {R.string.number_1, R.string.number_2, R.string.number_3,
            R.string.number_4, R.string.number_5, R.string.number_6, R.string.number_7, R.string.number_8,
            R.string.number_9, R.string.number_0};

    public interface OnTypingFinishListener {
        void onFinish(String codes);
    }

    /**
     * Shared with the builder that made the dialog, so type reads the listener and handler current
     * at tap time.
     */
    private final Builder mBuilder;
    /**
     * Digits typed so far, from zero to four characters.
     */
    private final StringBuilder mCodes = new StringBuilder();

    protected AuthorizeCodeDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    /**
     * Taps while four digits are already held are dropped, which covers the half-second between
     * reporting and the reset. Example: typing 1, 2, 3, 4 shows each digit in its slot, calls
     * onFinish("1234") once, and 500 ms later blanks all slots; a fifth tap in that window changes
     * nothing.
     */
    private void type(String digit) {
        if (mCodes.length() >= CODE_LENGTH) {
            return;
        }
        mCodes.append(digit);
        showCodes();
        if (mCodes.length() == CODE_LENGTH) {
            if (mBuilder.mListener != null) {
                mBuilder.mListener.onFinish(mCodes.toString());
            }
            // Posted even when no listener is set, so the keypad becomes usable again either way.
            mBuilder.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCodes.setLength(0);
                    showCodes();
                }
            }, CLEAR_DELAY);
        }
    }

    /**
     * Redraws every slot from the buffer: slot i gets the i-th digit or an empty string, so after
     * the reset all four slots are blank.
     */
    private void showCodes() {
        for (int i = 0; i < CODE_LENGTH; i++) {
            ((TextView) findViewById(CODE_VIEW_IDS[i])).setText(
                    i < mCodes.length() ? String.valueOf(mCodes.charAt(i)) : "");
        }
    }

    /**
     * Holds the dialog's settings; each call to create gives a new dialog with its own empty
     * buffer that shares these settings.
     */
    public static class Builder {

        private Context mContext;
        private Handler mHandler;
        private OnTypingFinishListener mListener;
        private DialogInterface.OnDismissListener mOnDismissListener;

        /**
         * The handler is where the reset after a full code runs.
         */
        public Builder(Context context, Handler handler) {
            mContext = context;
            mHandler = handler;
        }

        public Builder setOnTypingFinishListener(OnTypingFinishListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public AuthorizeCodeDialog create() {
            final AuthorizeCodeDialog dialog = new AuthorizeCodeDialog(mContext, R.style.DialogFullScreen, this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_authorize_login);
            dialog.setOnDismissListener(mOnDismissListener);
            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((GridView) dialog.findViewById(R.id.grid_view)).setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return NUMBER_IDS.length;
                }

                @Override
                public Object getItem(int position) {
                    return mContext.getString(NUMBER_IDS[position]);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_input_number, parent, false);
                    }
                    // Recycled cells are reused, but their label and click listener are set again
                    // for the new position.
                    final Button button = (Button) convertView.findViewById(R.id.number_btn);
                    button.setText((String) getItem(position));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the label the button shows, which is the string resource for
                            // that cell.
                            dialog.type(button.getText().toString());
                        }
                    });
                    return convertView;
                }
            });
            return dialog;
        }
    }
}
