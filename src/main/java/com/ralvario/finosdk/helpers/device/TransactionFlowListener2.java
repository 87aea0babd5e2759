/*
 * Receives card-reader callbacks during a transaction and turns them into handler messages and
 * one-button information dialogs. Error callbacks store the code and its kind on the
 * WatchTransHelper instance before sending message 1051. The chip-read result stores the outcome
 * and chip data before sending 1040, so the handler can read those fields when the message
 * arrives. Dialogs appear only when callerName is "MainTransactionActivity"; other callers get
 * only the handler messages and logs.
 */
package com.ralvario.finosdk.helpers.device;

import android.content.Context;
import android.util.Log;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.HexUtil;

public class TransactionFlowListener2 extends DeviceListener{

    String callerName;
    final String logTag = "ttt_FLOW";

    Context activityContext;
    LoadingDialog loadingDialog;

    /**
     * Status-word keys that showError(String, int) compares against to pick or suppress a dialog.
     */
    String unsupportedCode = "6A81";
    String emptyListCode = "6903";
    String appBlockedCode = "6283";
    String cantDealCode = "6900";


    @Override
    public void logMessage(String logMsg){
    }


    public TransactionFlowListener2(String callerName, Context context, LoadingDialog loadingDialog) {
        super(context);
        this.callerName = callerName;
        this.activityContext = context;
        this.loadingDialog = loadingDialog;
    }


    /**
     * Has an empty body, so the calls to it in this class have no effect here.
     */
    public void dismissDialog(){
    }

    @Override
    public void onFailure(int currentTimeOut) {
        Log.i(logTag, ">>> onTimeout....");

        dismissDialog();
        showError("TIMEOUT TRY AGAIN");
    }


    @Override
    public void onTimeout3() {
        Log.i(logTag, ">>> onPressCancelKey....");
        dismissDialog();
        showError("User clicks on cancel button");
    }


    /**
     * Publishes the error code to the handler and shows a dialog
     * for the codes that need the user's attention.
     */
    private void showError(String errorCode, int codeType) {
        // With no handler the fields are left unchanged and no message is sent, but the dialog
        // logic below still runs.
        if (handler != null) {
            WatchTransHelper.getInstance().lastErrorCode = errorCode;
            WatchTransHelper.getInstance().errorCodeType = codeType;
            handler.sendEmptyMessage(1051);
        }
        // Codes 2008, 1009, 6903 and 6900 are only published and logged, with no dialog. Example:
        // onStatusCode(2008) passes "2008" with type 1, so no dialog appears and the log line
        // shows the error-code entry for 2008.
        if (!errorCode.equals("2008") && !errorCode.equals("1009") && !errorCode.equals(emptyListCode)
                && !errorCode.equals(cantDealCode)) {
            if (errorCode.equals(unsupportedCode)) {
                dismissDialog();
                showError("Card Blocked : " + errorCode);
            } else if (errorCode.equals(appBlockedCode)) {
                dismissDialog();
                showError("APPLICATION BLOCKED : " + errorCode);
            } else {
                dismissDialog();
                showError("Something Went Wrong , Error Code " + errorCode);
            }
        }
        // codeType picks the table: 1 from onStatusCode reads device error codes, and 2 from
        // onMessage reads status words. An unmatched code logs "unknown".
        Log.e(logTag, "   ** " + ErrorCodeTable.getInstance().getDescription(errorCode, codeType));
    }


    /**
     * Invoked when device returns error
     * @param i - error code
     */
    @Override
    public void onStatusCode(int i) {

        Log.i(logTag, ">>> onError....");
        Log.i(logTag, "   errorCode=" + i);

        showError(""+i,1);
        logMessage("onError...." + i);
    }


    @Override
    public void onMessage(String message) {
        Log.i(logTag, ">>> onEMVErrorCode....");
        Log.i(logTag, "   errorMsg=" + message);

        try {
            // An exception here, such as a null message reaching the equals checks, falls back to
            // a plain dialog showing the raw message.
            showError(message, 2);
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
            showError(message);
        }
        logMessage("onError...." + message);
    }

    @Override
    public void onEvent(int result, String chipData) {

        Log.i(logTag, ">>> onPBOCTwo....");

        if (result == 1) {
            Log.i(logTag, "   result=" + result + " (Approved)");
        } else {
            Log.i(logTag, "   result=" + result + " (Declined)");
        }
        // Only the chip data's length is logged here. The full TLV dump below runs only when
        // verbose logging is enabled for the log tag.
        Log.i(logTag, "   chipdata=" + (chipData == null ? null : "<" + chipData.length() + " chars hidden>"));
        if(chipData!=null && Log.isLoggable(logTag, Log.VERBOSE)) {
            TlvParser.collectTlvs(logTag, "          ", HexUtil.hexToBytes(chipData), 0, null, true);
        }
        if(handler != null) {
            WatchTransHelper.getInstance().emvResult = result;
            WatchTransHelper.getInstance().chipData = chipData;
            handler.sendEmptyMessage(1040);
        }

    }

    public void showError(String msg){

        // A dialog appears only for this caller name. activityContext must then be that activity, or the
        // cast fails. The dialog is posted to the UI thread.
        if(callerName.equals("MainTransactionActivity")) {
            ((MainTransactionActivity) activityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showOneBtnDialogActDismiss(activityContext, activityContext.getString(R.string.STR_INFO), msg, false);
                }
            });
        }
    }

}
