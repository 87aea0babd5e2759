/*
 * Reacts to timeout, cancel, error and EMV-result callbacks from its DeviceCallback base by
 * dismissing progress and showing a one-button info dialog. It also posts handler codes and fills
 * WatchTransHelper fields in the same way DeviceListener does. reportError sorts each error code
 * into a silent case, a dialog case or a generic 1199 post. showMessageDialog shows a dialog only
 * when the listener was built with the activity name "MainTransactionActivity".
 */
package com.ralvario.finosdk.helpers.device;

import android.content.Context;
import android.util.Log;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.HexUtil;

public class TransactionFlowListener extends DeviceCallback {
    /**
     * Its own tag, separate from DeviceListener's "ttt", so the two listeners' logs can be
     * filtered apart.
     */
    final String logTag = "ttt_FLOW";
    Context activityContext;
    LoadingDialog progressDialog;
    String activityName;
    /**
     * reportError compares these as exact strings, so case matters: "6a81" would not match
     * cardBlockedStatus.
     */
    String cardBlockedStatus = "6A81";
    String appBlockedStatus = "6903";
    String appInvalidatedStatus = "6283";
    String unknownStatus = "6900";

    /**
     * activityContext goes both to the base and to this class's own field; showMessageDialog later
     * casts it to MainTransactionActivity.
     */
    public TransactionFlowListener(String activityName, Context activityContext, LoadingDialog progressDialog){
        super(activityContext);
        this.activityName = activityName;
        this.activityContext = activityContext;
        this.progressDialog = progressDialog;
    }

    @Override
    public void logMessage(String message){
    }

    @Override
    public void onErrorCode(int i) {
        Log.i(logTag, ">>> onTimeout....");
        dismissProgress();
        // Fixed text; the int code is not shown to the user.
        showMessageDialog("TIMEOUT TRY AGAIN");
    }

    @Override
    public void onWaiting() {
        Log.i(logTag, ">>> onPressCancelKey....");
        dismissProgress();
        showMessageDialog("User clicks on cancel button");

    }

    /*
     * type --- 1: device error code, 2: EMV error code
     * */
    private void reportError(String errCode, int type) {
        if (handler!=null) {
            WatchTransHelper.getInstance().lastErrorCode = errCode;
            WatchTransHelper.getInstance().errorCodeType = type;
            handler.sendEmptyMessage(1051);
        }

            // Codes 2008, 1009, appBlockedStatus and unknownStatus show no dialog and leave the
            // progress as it is. Only cardBlockedStatus and appInvalidatedStatus show a dialog.
            // Any other code posts 1199 when a handler is set. errCode must not be null.
            if(errCode.equals("2008")){

            }else if(errCode.equals("1009")) {

            }else if(errCode.equals(appBlockedStatus)){

            }else if(errCode.equals(unknownStatus)) {

            }else if(errCode.equals(cardBlockedStatus)) {
                dismissProgress();
                showMessageDialog("Card Blocked : "+errCode);
            }else if(errCode.equals(appInvalidatedStatus)) {
                dismissProgress();
                showMessageDialog("APPLICATION BLOCKED : "+errCode);
            }else{
                dismissProgress();
                if (handler!=null) {
                    handler.sendEmptyMessage(1199); // generic error
                }
            }


        Log.e(logTag, "   ** " + ErrorCodeTable.getInstance().getDescription(errCode, type));
    }

    @Override
    public void onStatusCode(int i) {
        Log.i(logTag, ">>> onError....");
        Log.i(logTag, "   errorCode="+i);
        // The int becomes its decimal text, so e.g. 2008 takes a silent branch and 6283 matches
        // appInvalidatedStatus, while cardBlockedStatus "6A81" can only arrive through onMessage.
        reportError(""+i, 1);
        logMessage("onError...."+i);
    }

    @Override
    public void onMessage(String s) {
        Log.i(logTag, ">>> onEMVErrorCode....");
        Log.i(logTag, "   errorMsg="+s);
        // A null s makes errCode.equals throw NullPointerException after 1051 has already been
        // posted; the catch then dismisses progress and shows s itself as the dialog text.
        try { reportError(s, 2); } catch(Exception e) {e.printStackTrace();
            dismissProgress();
            showMessageDialog(s);
        }
        logMessage("onError...."+s);
    }

    @Override
    public void onResult(int result, String chipdata) {
        Log.i(logTag, ">>> onPBOCTwo....");
        if (result == 1) {
            Log.i(logTag, "   result="+result + " (Approved)");
        }
        else {
            Log.i(logTag, "   result="+result + " (Declined)");
        }
        Log.i(logTag, "   chipdata="+ (chipdata == null ? null : "<" + chipdata.length() + " chars hidden>"));
        if (chipdata != null && Log.isLoggable(logTag, Log.VERBOSE)) {
            TlvParser.collectTlvs(logTag, "          ", HexUtil.hexToBytes(chipdata), 0, null, true);
        }
        // Unlike DeviceListener, the TLV dump runs before emvResult and chipData are set.
        if ( handler!=null ) {
            WatchTransHelper.getInstance().emvResult = result;
            WatchTransHelper.getInstance().chipData = chipdata;
            handler.sendEmptyMessage(1040);
        }
    }

    public void dismissProgress()   {
    }

    public void showMessageDialog(final String message) {
        // Dialogs appear only when activityName is exactly "MainTransactionActivity". activityContext
        // must then be that activity, or the cast throws ClassCastException. runOnUiThread keeps
        // dialog creation on the UI thread, whichever thread delivers the callback.
        if(this.activityName.equals("MainTransactionActivity")) {
            ((MainTransactionActivity) activityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showOneBtnDialogActDismiss(activityContext, activityContext.getString(R.string.STR_INFO), message, false);
                }
            });
        }

    }


}
