/*
 * Shows a full-screen dialog without a title bar, inflated from the dialog_resource_not_found
 * layout, whose close button can forward clicks to a caller's listener. The Builder collects
 * listeners, then create() builds the dialog, sets the inflated view as content and hooks the
 * close button up in initView. Only listeners present when create() runs get attached to the close
 * button. Each dialog keeps the Builder that made it, reachable through getBuilder(), so callers
 * can get at the looked-up button.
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

public class ResourceNotFoundDialog extends Dialog{

    /**
     * Points back to the Builder whose create() constructed this dialog.
     */
    private Builder mBuilder;

    protected ResourceNotFoundDialog(Context context, Builder builder) {
        super(context);
        mBuilder = builder;
    }

    protected ResourceNotFoundDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public static class Builder {

        /**
         * Null by default, meaning no click handler goes on the close button.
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
            // Has to run after the layout is set as content, otherwise findViewById finds nothing
            // and the cast yields null.
            mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
            setupNegativeButton(dialog);
            // An outside tap cancels the dialog rather than calling the negative listener.
            dialog.setCanceledOnTouchOutside(true);
        }

        private void setupNegativeButton(final Dialog dialog) {
            if (mNegativeClickListener != null) {
                // The click handler looks up the listener field at click time, so a later
                // setNegativeButton on the same Builder takes effect, as long as a listener was
                // already present at create().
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
         * Null before create() has been called.
         */
        public ImageButton getNegativeButton() {
            return mNegativeButton;
        }

        public Button getPositiveButton() {
            return mPositiveButton;
        }

        public ResourceNotFoundDialog create() {
            ResourceNotFoundDialog dialog = new ResourceNotFoundDialog(mContext, R.style.DialogFullScreen, this);
            // Required ahead of setContentView; Android throws if a window feature is requested
            // after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_resource_not_found, null);
            dialog.setContentView(v);
            initView(dialog);
            return dialog;
        }

    }
}
