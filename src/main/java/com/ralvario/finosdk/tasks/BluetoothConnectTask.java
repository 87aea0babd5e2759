/*
 * Runs the Bluetooth connect off the UI thread and hands its outcome to a handler. The optional
 * loading dialog is created and shown in onPreExecute and hidden in onPostExecute, both on the UI
 * thread, while the blocking connect runs in doInBackground.
 */
package com.ralvario.finosdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.bluetooth.BluetoothConnection;

/**
 * Opens the Bluetooth (SPP) link to the paired Evolute scanner at AppConstants.btAddress and
 * reports to the handler: arg1 is 1 when connected, 0 otherwise (obj holds the connect code).
 */
public class BluetoothConnectTask extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private final Handler handler;
    private final boolean showProgress;
    private LoadingDialog progressDialog;

    public BluetoothConnectTask(Context context, Handler handler, boolean showProgress) {
        this.context = context;
        this.handler = handler;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
            progressDialog.showLoading();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Uses the shared BluetoothConnection instance; a returned code of 0 is treated as
        // connected.
        return BluetoothConnection.getInstance().connect(context, AppConstants.btAddress);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The dialog exists only when showProgress was set.
        if (progressDialog != null) {
            progressDialog.hideLoading();
        }
        Message msg = handler.obtainMessage();
        // A code of 0 gives arg1 = 1; any other code, e.g. -1, gives arg1 = 0.
        msg.arg1 = result == 0 ? 1 : 0;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
