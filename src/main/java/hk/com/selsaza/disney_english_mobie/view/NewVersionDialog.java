/*
 * Shows an offer to update, with a version line, change notes, and close and update buttons. The
 * builder collects the texts and two optional button listeners, then creates the dialog with
 * itself attached. The dialog reads the texts from that builder in onStart, each time it is shown,
 * so texts changed through getBuilder after create appear on the next show. Button clicks are
 * forwarded as negative and positive clicks without dismissing the dialog.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.R;

/**
 * Full-screen, title-less dialog that offers a new version; the texts given to the builder are
 * filled in each time it shows.
 */
public class NewVersionDialog extends Dialog {

    /**
     * The builder that created this dialog; its text fields are read on every start.
     */
    private Builder mBuilder;

    protected NewVersionDialog(Context context, int theme, Builder builder) {
        super(context, theme);
        mBuilder = builder;
    }

    /**
     * Gives callers the live builder, so they can change the texts of a dialog that already
     * exists.
     */
    public Builder getBuilder() {
        return mBuilder;
    }

    @Override
    protected void onStart() {
        // Texts are set here rather than in create, so they follow the builder's values at each
        // show.
        super.onStart();
        ((TextView) findViewById(R.id.update_content_textview)).setText(mBuilder.mUpdateContent);
        ((TextView) findViewById(R.id.version_textview)).setText(mBuilder.mVersionInfo);
    }

    public static class Builder {

        DialogInterface.OnClickListener mNegativeClickListener = null;

        DialogInterface.OnClickListener mPositiveClickListener = null;

        private Context mContext;
        private String mUpdateContent;
        private String mVersionInfo;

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

        public Builder setUpdateContent(String updateContent) {
            mUpdateContent = updateContent;
            return this;
        }

        public Builder setVersionInfo(String versionInfo) {
            mVersionInfo = versionInfo;
            return this;
        }

        /**
         * Wires one button to forward its clicks with the given which value; a null listener
         * leaves the button with no click handler.
         */
        private void setupButton(final Dialog dialog, int id, final DialogInterface.OnClickListener listener,
                                 final int which) {
            if (listener != null) {
                dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, which);
                    }
                });
            }
        }

        public NewVersionDialog create() {
            NewVersionDialog dialog = new NewVersionDialog(mContext, R.style.DialogFullScreen, this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_new_version);
            setupButton(dialog, R.id.close_btn, mNegativeClickListener, DialogInterface.BUTTON_NEGATIVE);
            setupButton(dialog, R.id.update_btn, mPositiveClickListener, DialogInterface.BUTTON_POSITIVE);
            // A tap outside the window cancels the dialog.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
