/*
 * Guards a delete with a small addition sum. The builder wires the commit, refresh and close
 * buttons to the dialog's own onClick and sets the first sum. A right answer dismisses the dialog
 * and calls back, a wrong one shows a toast and a new sum, and refresh only replaces the sum.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.R;

import java.util.Random;

/**
 * Asks for the answer to a sum before a book is deleted; only the right answer calls back.
 */
public class DialogDeleteBook extends Dialog implements View.OnClickListener {

    public interface DialogDeleteFileCallback {
        void dialogDeleteFileValidateSuccess();
    }

    private final Random mRandom = new Random();
    private DialogDeleteFileCallback mCallback;
    /**
     * Expected answer, 2 to 18, since each addend is 1 to 9.
     */
    private int mResult;

    protected DialogDeleteBook(Context context, int theme) {
        super(context, theme);
    }

    public void setCallback(DialogDeleteFileCallback callback) {
        mCallback = callback;
    }

    /**
     * Also empties the answer field, so an old entry is never checked against the new sum. Needs
     * the content view set, since it looks up views.
     */
    private void newSum() {
        int one = mRandom.nextInt(9) + 1;
        int two = mRandom.nextInt(9) + 1;
        mResult = one + two;
        ((TextView) findViewById(R.id.tv_factor_one)).setText(String.valueOf(one));
        ((TextView) findViewById(R.id.tv_factor_two)).setText(String.valueOf(two));
        ((EditText) findViewById(R.id.et_result)).setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                String answer = ((EditText) findViewById(R.id.et_result)).getText().toString().trim();
                // Compared as text after trimming, so the digits must match exactly: for 4 + 7,
                // "11" and " 11 " pass, but "011" does not.
                if (answer.equals(String.valueOf(mResult))) {
                    // The dialog is dismissed before the callback runs.
                    dismiss();
                    if (mCallback != null) {
                        mCallback.dialogDeleteFileValidateSuccess();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.result_error_please_retype, Toast.LENGTH_SHORT).show();
                    // A failed try draws a new sum and empties the field.
                    newSum();
                }
                break;
            case R.id.btn_refresh_validate_code:
                newSum();
                break;
            case R.id.btn_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    public static class Builder {

        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public DialogDeleteBook create() {
            DialogDeleteBook dialog = new DialogDeleteBook(mContext, R.style.DialogFullScreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_book);
            // All three buttons share the dialog's onClick, which tells them apart by view id.
            for (int id : new int[]{R.id.btn_commit, R.id.btn_refresh_validate_code, R.id.btn_close}) {
                dialog.findViewById(id).setOnClickListener(dialog);
            }
            // Sets the first sum after setContentView, because newSum looks up the views.
            dialog.newSum();
            return dialog;
        }
    }
}
