/*
 * Builds a full-screen, title-less warning about lacking storage. Its close button forwards to the
 * caller's listener as a negative-button click, and a touch outside cancels it.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import hk.com.selsaza.disney_english_mobie.R;

/**
 * Full-screen, title-less dialog that says the storage has no room for the book.
 */
public class DiskSpaceInsufficientDialog extends Dialog {

    protected DiskSpaceInsufficientDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        /**
         * Optional. When it is null the close button gets no click handler, and only a touch
         * outside or back closes the dialog.
         */
        DialogInterface.OnClickListener mNegativeClickListener = null;

        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            mNegativeClickListener = listener;
            return this;
        }

        public DiskSpaceInsufficientDialog create() {
            final DiskSpaceInsufficientDialog dialog = new DiskSpaceInsufficientDialog(mContext, R.style.DialogFullScreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_disk_space_insufficient);
            if (mNegativeClickListener != null) {
                // The click does not dismiss by itself; the listener gets the dialog and
                // BUTTON_NEGATIVE and decides what happens.
                dialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mNegativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
