/*
 * Progress dialog that spins with no fixed end and that the user cannot dismiss.
 */
package com.ralvario.finosdk.customviews.progressbar;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal progress dialog with a message, shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        // The back key cannot close it; only hideLoading or dismiss does.
        setCancelable(false);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    public void showLoading() {
        // These checks make repeated showLoading or hideLoading calls no-ops.
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            dismiss();
        }
    }
}
