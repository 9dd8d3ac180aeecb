/*
 * Fragment showing an indeterminate, cancelable progress dialog with a title and message. The text
 * passed to the constructor is saved in onSaveInstanceState. A fragment rebuilt through the empty
 * constructor gets the text back in onCreateDialog.
 */
package it.galtelio.mobile.android.riqrcode.util.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class WaitingDialog extends DialogFragment {

    private static final String BUNDLE_TITLE = "it.galtelio.bundle.dialog.title";
    private static final String BUNDLE_MESSAGE = "it.galtelio.bundle.dialog.message";

    private String mTitle;
    private String mMessage;

    /**
     * Empty constructor used when the fragment is recreated; title and message then come from the
     * saved bundle.
     */
    public WaitingDialog() {

    }

    public WaitingDialog(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved text overrides the fields, which the empty constructor left
        // null.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(BUNDLE_TITLE);
            mMessage = savedInstanceState.getString(BUNDLE_MESSAGE);
        }

        ProgressDialog waitingDialog = new ProgressDialog(getActivity());
        waitingDialog.setTitle(mTitle);
        waitingDialog.setMessage(mMessage);
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(true);
        // With no cancel listener, cancelling only dismisses the dialog.
        waitingDialog.setOnCancelListener(null);

        return waitingDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_TITLE, mTitle);
        outState.putString(BUNDLE_MESSAGE, mMessage);

        super.onSaveInstanceState(outState);
    }

}
