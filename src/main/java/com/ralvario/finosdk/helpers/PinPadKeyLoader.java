/*
 * Runs a pin pad key load as a chain of background tasks whose results arrive as messages on three
 * Handlers. startKeyLoad runs HsmDownloadKeyTask into tmkHandler, which imports the master key
 * either through WatchTransHelper or through EasyLink. On success it runs AckHsmTask into
 * retryHandler, which starts LogOnTask into keyHandler. keyHandler then either restarts the
 * download or loads the working keys, and saveLogonState reports success to the callback. context,
 * callback, keyResponse and retryCount are shared by all handlers; retryCount is only ever
 * incremented here, so the limit of three log-on retries counts over the singleton's whole
 * lifetime.
 */
package com.ralvario.finosdk.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.AckHsmTask;
import com.ralvario.finosdk.controllers.HsmDownloadKeyTask;
import com.ralvario.finosdk.controllers.LogOnTask;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.listeners.KeyLoadListener;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.ResultHolder;
import com.ralvario.finosdk.models.StringHolderBean;
import com.paxsz.easylink.model.KcvInfo;
import com.paxsz.easylink.model.KeyInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PinPadKeyLoader {

    private LogOnTask loadTask = null;
    private Context context;
    private ProgressDialog progressDialog;
    private KeyLoadListener callback;
    private KeyValueFlag keyResponse;
    private int retryCount = 0;
    private HsmDownloadKeyTask keyTask;
    /**
     * Created on the first getInstance call and returned on every later call, so all loads share
     * the fields below.
     */
    private static PinPadKeyLoader instance = null;

    private PinPadKeyLoader() {
    }

    public static PinPadKeyLoader getInstance() {
        if (instance == null) {
            instance = new PinPadKeyLoader();
            return instance;
        }
        return instance;
    }

    /**
     * Every call overwrites context, callback and keyResponse. keyHandler calls this again with
     * the same callback to restart the download. The hardware number is read with a null default
     * and passed to the task as is.
     */
    public void startKeyLoad(Context context, KeyValueFlag keyValueFlag, KeyLoadListener mCallback) {
        this.context = context;
        this.callback = mCallback;
        this.keyResponse = keyValueFlag;

        keyTask = new HsmDownloadKeyTask(context, tmkHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null));
        keyTask.execute();
    }

    /**
     * arg1 0 means failure and obj holds the message text. Any other arg1 means obj is the master
     * key as a hex string. context is cast to Activity in the failure branch, so startKeyLoad must
     * be given an Activity.
     */
    private Handler tmkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops the reference to the task that sent this message, since it has finished.
            keyTask = null;

            if (msg.arg1 == 0) {
                String msgObj = String.valueOf(msg.obj);
                // A leading "fail" or "Fail" is cut off before display, e.g. "failTimeout" shows
                // "Timeout". Other text is shown whole.
                if (msgObj.startsWith("fail") || msgObj.startsWith("Fail")) {
                    Utils.showErrorDialogFinish((Activity) context, context.getString(R.string.STR_INFO),
                            msgObj.substring(4), false, true);
                } else {
                    Utils.showErrorDialogFinish((Activity) context, context.getString(R.string.STR_INFO),
                            msgObj, false, true);
                }
            } else {
                // The show and the dismiss are both posted to this one Handler with zero delay, so
                // they run in the order posted. The show therefore always runs before the matching
                // dismiss.
                final Handler handler = new Handler();

                showLoadingDialog(handler);
                final String strTmKey = (String) msg.obj;

                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                    int result;
                    try {
                        Logger.log("TMK2 received");
                        String pinKey = "0000000000000000";
                        boolean isTPKDownlaodSuccess = false;
                        // The device object is chosen by the same check that loadKeyToDevice uses,
                        // so both key imports go to one device.
                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                            isTPKDownlaodSuccess = WatchTransHelper.getInstance().anfuDevice.importMainKey(strTmKey, 0, 1);
                        } else {
                            isTPKDownlaodSuccess = WatchTransHelper.getInstance().mantraDevice.importMainKey(strTmKey, 0, 1);
                        }
                        if (isTPKDownlaodSuccess) {
                            dismissLoadingDialog(handler);
                            // The acknowledgement reports to retryHandler, which continues with
                            // log-on.
                            new AckHsmTask(context, retryHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                        } else {
                            dismissLoadingDialog(handler);
                            // Each failure restarts from log-on, up to 3 times in total. After
                            // that a FAILED event is raised: 9904 on this path, the EasyLink
                            // result code on the other.
                            if (retryCount < 3) {
                                retryCount = retryCount + 1;
                                new LogOnTask(context, keyHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                            } else {
                                FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.FAILED, 9904));
                            }
                        }
                    } catch (Exception e) {
                        // An exception is handled like a failed import.
                        e.printStackTrace();
                        dismissLoadingDialog(handler);
                        if (retryCount < 3) {
                            retryCount = retryCount + 1;
                            new LogOnTask(context, keyHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                        } else {
                            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.FAILED, 9904));
                        }
                    }
                } else {
                    // Hex text that is not valid makes HexUtil.hexToBytes throw
                    // NumberFormatException. Nothing on this branch catches it, unlike the branch
                    // above. A result of 0 means success.
                    int result = writeTmkToPinPad(strTmKey);
                    if (!(result == 0)) {
                        dismissLoadingDialog(handler);
                        if (retryCount < 3) {
                            retryCount = retryCount + 1;
                            new LogOnTask(context, keyHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                        } else {
                            // When the retries are used up, the EasyLink result code itself is
                            // raised instead of 9904.
                            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.FAILED, result));
                        }
                    } else {
                        dismissLoadingDialog(handler);
                        new AckHsmTask(context, retryHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                    }
                }
            }
        }
    };

    /**
     * Both outcomes lead to LogOnTask while retries remain. arg1 0 spends one retry. Once three
     * are spent, the failure text is shown, with the same "fail" prefix rule but in a dialog that
     * does not finish the activity. Any other arg1 goes on to log-on without counting a retry.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String msgObj = (String) msg.obj;
                if (retryCount < 3) {
                    retryCount = retryCount + 1;
                    new LogOnTask(context, keyHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
                } else {
                    if (msgObj.startsWith("fail") || msgObj.startsWith("Fail")) {
                        Utils.showErrorDialog(context, context.getString(R.string.STR_INFO),
                                msgObj.substring(4), false);
                    } else {
                        Utils.showErrorDialog(context, context.getString(R.string.STR_INFO),
                                msgObj, false);
                    }
                }
            } else {
                new LogOnTask(context, keyHandler, PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null)).execute();
            }
        }
    };

    /**
     * arg1 0 shows the failure text. Otherwise obj is the KeyValueFlag from log-on. On the MEREPOS
     * pin pad a flag of "N" or "n" starts the master key download again, and that restart is not
     * counted in retryCount. In every other case the value is passed on as the working key and
     * getKey as the data key.
     */
    Handler keyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String msgObj = (String) msg.obj;
                if (msgObj.startsWith("fail") || msgObj.startsWith("Fail")) {
                    Utils.showErrorDialog(context, context.getString(R.string.STR_INFO),
                            msgObj.substring(4), false);
                } else {
                    Utils.showErrorDialog(context, context.getString(R.string.STR_INFO),
                            msgObj, false);
                }
            } else {
                keyResponse = (KeyValueFlag) msg.obj;
                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS && keyResponse.getFlag().equalsIgnoreCase("N")) {
                    startKeyLoad(context, keyResponse, callback);
                } else {
                    ProgressDialog dialog = new ProgressDialog(context);
                    dialog.setMessage("Load Keys Into PinPad Device...");
                    dialog.setCancelable(false);
                    loadKeysWithDialog(context, keyResponse.getValue(), keyResponse, dialog);
                }
            }
        }
    };

    /**
     * An unset device type reads as "", which never matches, so this gives false until the
     * preference is stored.
     */
    private boolean isAf60sDevice() {
        return PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.STR_DEVICE_TYPE, "").equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL);
    }

    /**
     * Any dialog still showing is dismissed before the field is replaced, so at most one dialog is
     * tracked. The show is posted so that it runs on the handler's looper after the current
     * message.
     */
    void showLoadingDialog(Handler handler) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Load Keys Into PinPad Device...");
        progressDialog.setCancelable(true);
        handler.postDelayed(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        }, 0L);
    }

    /**
     * The dismiss acts on whatever dialog the field holds when the posted Runnable runs, not on
     * the one present at the call.
     */
    void dismissLoadingDialog(Handler handler) {
        handler.postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        }, 0L);
    }

    public static int writeTmkToPinPad(String TMK) {
        int result = writeKeyToPinPad(TMK);
        return result;
    }

    /**
     * The key length is taken from the decoded bytes. For example, 32 hex characters give 16 bytes
     * and a length of 16, and an odd count such as 33 gives 17 bytes. The source and destination
     * are both index 30 with type 2, and check mode 0 is passed for the KCV. The int that writeKey
     * returns is passed back unchanged.
     */
    private static int writeKeyToPinPad(String key) {
        int result;
        byte[] Bmk = HexUtil.hexToBytes(key);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 30);
        keyInfo.setSrcKeyType((byte) 2);
        keyInfo.setDstKeyIndex((byte) 30);
        keyInfo.setDstKeyLen((byte) Bmk.length);
        keyInfo.setDstKeyType((byte) 2);
        keyInfo.setDstKeyValue(Bmk);
        KcvInfo kcvInfo = new KcvInfo();
        kcvInfo.setCheckMode(0);
        result = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);
        return result;
    }

    /**
     * The key passed on comes from keyResponse rather than a parameter, so keyResponse must be
     * non-null.
     */
    public void loadKeysWithDialog(Context context, String TWK, KeyValueFlag keyResponse, ProgressDialog progressDialog) {
        String result;
        result = keyResponse.getKey();
        loadKeyToDevice(TWK, result, progressDialog, context);
    }

    /**
     * The device is chosen the same way as the master key import. On success, a connected device
     * is disconnected and its shared WatchTransHelper reference cleared, and the log-on state is
     * saved. On failure or an exception, only a toast is shown and the callback is not called. The
     * dialog is dismissed on every path.
     */
    public void loadKeyToDevice(String encTWK, String encTDK, ProgressDialog progressDialog, Context context) {
        boolean result = false;
        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
            try {
                String pinKey = "0000000000000000";
                result = WatchTransHelper.getInstance().anfuDevice.importWorkingKey(encTWK, null, encTDK, 0, 1);
                if (result) {
                    if (WatchTransHelper.getInstance().anfuDevice != null) {
                        if (WatchTransHelper.getInstance().anfuDevice.isConnected()) {
                            WatchTransHelper.getInstance().anfuDevice.disconnectDevice();
                            WatchTransHelper.getInstance().anfuDevice = null;
                        }
                    }
                    progressDialog.dismiss();
                    saveLogonState(context);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                String pinKey = "0000000000000000";
                result = WatchTransHelper.getInstance().mantraDevice.importWorkingKey(encTWK, null, encTDK, 0, 1);
                if (result) {
                    if (WatchTransHelper.getInstance().mantraDevice != null) {
                        if (WatchTransHelper.getInstance().mantraDevice.isDeviceReady()) {
                            WatchTransHelper.getInstance().mantraDevice.disconnectDevice();
                            WatchTransHelper.getInstance().mantraDevice = null;
                        }
                    }
                    progressDialog.dismiss();
                    saveLogonState(context);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores today's date as yyyy-MM-dd, and the amount joined to the hardware number with "|". An
     * unset hardware number is concatenated as the text "null", e.g. "123|null". callback must
     * already be set by startKeyLoad, or the final call throws NullPointerException.
     */
    private void saveLogonState(Context context) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date dateobj = new Date();
        PrefsManager.getInstance2(context).putString(PrefsManager.PrefKey.LOGON_DATE, "" + df.format(dateobj));
        PrefsManager.getInstance2(context).putString(PrefsManager.PrefKey.USERID_HW_NUMBER, StringHolderBean.getInstance().getAmount() + "|" + PrefsManager.getInstance2(context).getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null));
        Logger.log("TPK & TLK Upload Success");
        callback.onKeyLoadSuccess();
    }
}
