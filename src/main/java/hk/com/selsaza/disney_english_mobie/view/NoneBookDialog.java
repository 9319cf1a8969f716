/*
 * Shows a full-screen, untitled dialog built from the dialog_none_downloaded_book layout, with an
 * optional handler on its close button. Callers set listeners on the Builder and then call
 * create(), which inflates the layout, installs it as content, looks up the close button and
 * attaches the handler. A negative listener must be set before create() for the close button to
 * get a click handler. The dialog holds its Builder so callers can reach the button views through
 * getBuilder().
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import hk.com.selsaza.disney_english_mobie.R;

public class NoneBookDialog extends Dialog{

    /**
     * Set by both constructors; create() passes the Builder that produced this dialog.
     */
    private Builder mBuilder;

    protected NoneBookDialog(Context context, Builder builder) {
        super(context);
        mBuilder = builder;
    }

    protected NoneBookDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public static class Builder {

        /**
         * Stays null unless setNegativeButton is called, and then create() leaves the close button
         * without a click handler.
         */
        DialogInterface.OnClickListener mNegativeClickListener = null;

        DialogInterface.OnClickListener mPositiveClickListener = null;

        private Context mContext;
        private ImageButton mNegativeButton = null;
        private Button  mPositiveButton = null;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            mPositiveClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            mNegativeClickListener = listener;
            return this;
        }

        private void initView(Dialog dialog) {
            // This lookup works only after setContentView in create(), because findViewById
            // searches the dialog's installed content.
            mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
            setupNegativeButton(dialog);
            // Touching outside cancels the dialog, which does not invoke the negative listener.
            dialog.setCanceledOnTouchOutside(true);
        }

        private void setupNegativeButton(final Dialog dialog) {
            if (mNegativeClickListener != null) {
                // The handler reads the field when clicked, so calling setNegativeButton again
                // after create() changes which listener runs, provided one was set before
                // create().
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mNegativeClickListener.onClick(dialog,  DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
        }
        private void setupPositiveButton(final Dialog dialog) {
            if (mPositiveClickListener != null) {
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPositiveClickListener.onClick(dialog,  DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        }

        /**
         * Returns null until create() has run.
         */
        public ImageButton getNegativeButton() {
            return mNegativeButton;
        }

        public Button getPositiveButton() {
            return mPositiveButton;
        }

        public NoneBookDialog create() {
            NoneBookDialog dialog = new NoneBookDialog(mContext, R.style.DialogFullScreen, this);
            // Must come before setContentView, since Android rejects window feature requests once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_none_downloaded_book, null);
            dialog.setContentView(v);
            initView(dialog);
            return dialog;
        }

    }
}
