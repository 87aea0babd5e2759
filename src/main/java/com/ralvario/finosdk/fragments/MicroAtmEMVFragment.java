/*
 * Runs a card-present transaction for reference 171 or 172 on one of two Bluetooth reader
 * families, then hands the card data to MainTransactionActivity to go online. For the PAX reader,
 * connectInBackground and onEventMainThread connect, log on and load keys.
 * configureAndStartTransaction then pushes the EMV settings and reads track 2, chip data, sequence
 * number and PIN block into fields that validateTransaction copies into the shared
 * LargeStringBean. For the other readers, a SwipeController's listener posts numbered messages to
 * deviceEventHandler. Those messages walk through the battery check, card prompt, card read, PIN
 * entry, host reply and second cryptogram, and worker threads block in waitForDeviceResult until a
 * handler case raises the matching flag. Host replies return through tradeHandler, then
 * txnResultHandler or processOnlineResponse, and end in SendClientResponseTask, an error dialog
 * or, for reference 171, a reversal through startTxnRequest.
 */
package com.ralvario.finosdk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.DeviceSettingActivity;
import com.ralvario.finosdk.activity.EmvFileDownloadActivity;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.controllers.CompleteTransactionTask;
import com.ralvario.finosdk.controllers.CreditDebitTransactionTask;
import com.ralvario.finosdk.controllers.EMVAcknowledgmentController;
import com.ralvario.finosdk.controllers.EMVBalanceEnquiryController;
import com.ralvario.finosdk.controllers.EmvReversalTask;
import com.ralvario.finosdk.controllers.EmvTransactionStatusTask;
import com.ralvario.finosdk.controllers.LogOnTask;
import com.ralvario.finosdk.controllers.SendClientResponseTask;
import com.ralvario.finosdk.listeners.KeyLoadListener;
import com.ralvario.finosdk.util.HexCodec;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.EmvTagCodes;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.HexUtils;
import com.ralvario.finosdk.helpers.LocationPermissionHelper;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.PinPadKeyLoader;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.DecodeTwoBits;
import com.ralvario.finosdk.helpers.device.DeviceCallback;
import com.ralvario.finosdk.helpers.device.DeviceListener;
import com.ralvario.finosdk.helpers.device.ErrorCodeTable;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.device.TlvEncoder;
import com.ralvario.finosdk.helpers.device.TlvParser;
import com.ralvario.finosdk.helpers.device.TransactionFlowListener;
import com.ralvario.finosdk.helpers.device.TransactionFlowListener2;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.helpers.watch.pad.SignatureCallback;
import com.ralvario.finosdk.helpers.watch.pad.SignatureDialog;
import com.ralvario.finosdk.helpers.bluetooth.BluetoothConnection;
import com.ralvario.finosdk.helpers.visiontek.BluetoothVisionTek;
import com.ralvario.finosdk.models.DialogCallback;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.ResultHolder;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;
import com.ralvario.finosdk.transaction.TransactionCodes;
import com.paxsz.easylink.device.DeviceInfo;
import com.paxsz.easylink.model.DataModel;
import com.paxsz.easylink.model.KcvInfo;
import com.paxsz.easylink.model.KeyInfo;
import com.paxsz.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements KeyLoadListener so PinPadKeyLoader can resume the flow through onKeyLoadSuccess.
 * context is assigned only in onCreateView, so none of the flow methods can run before the view
 * exists. setTransactionActivity must be called before finishHandler receives a success message,
 * because that path dereferences transactionActivity.
 */
public class MicroAtmEMVFragment extends Fragment implements KeyLoadListener {

    private Context context;
    /**
     * Loading dialog shown while the reader waits for a card or a connection. Each show site
     * builds a new LoadingDialog instead of reusing one. Most dismiss sites check for null and
     * isShowing, because some paths reach them before any dialog was created.
     */
    private LoadingDialog swipeProgress;
    private final int timeoutCode = 603;
    /**
     * Hex PIN block. On the PAX path it is taken from the reply with the first five bytes skipped.
     * On the other readers case 1025 copies it from the PINBLOCK response field.
     * validateTransaction refuses to continue while it is empty.
     */
    private String pinBlock = "";
    /**
     * Track 2 as sent to the host. On the PAX path it is the hex reply from getData. On the other
     * readers it is the result of encryptTrack2, which is null when encryption fails. Empty text,
     * the text null, or fewer than 21 characters all count as no read.
     */
    private String track2 = "";
    /**
     * Card number from the reader's CARDNUMBER field, set only on the second reader family; the
     * PAX read methods leave it empty.
     */
    private String pan = "";
    /**
     * Hex field 55 data. readChipCardData appends a fixed TLV to the kernel's reply. The reader
     * path overwrites it with buildField55 output only when at least one expected tag had to be
     * fetched separately.
     */
    private String chipData = "";
    /**
     * Card sequence number. It is the last two hex digits of the PAX reply, 000 when that read
     * fails, or the reader's CRDSQN value, which case 1023 defaults to 00.
     */
    private String sequenceNumber = "";
    /**
     * Set to false by both magnetic read paths and to true by readChipCardData.
     */
    private boolean msrMode = true;
    /**
     * Set by case 1026 when neither a PIN block nor a bypass was captured. While it is true,
     * validateTransaction returns false. Case 1024 clears it again each time it starts a PIN
     * request.
     */
    private boolean pinBypassed = false;
    private EmvTagCodes tagConfig;
    private ProgressDialog progressDialog;
    private ProgressDialog waitDialog;
    /**
     * Chooses what a successful connect leads to. 0 runs LogOnTask and the key load first (case
     * 1010, initTransaction, connectAndPair); any other value goes straight to the card steps.
     * connectReader always sets it to 1 before connecting.
     */
    private int connectMode = 0;
    /**
     * Key material from LogOnTask's reply. getValue is passed on as the TPK and getKey as the TDK
     * or session key. getFlag, when N on the af60s family, hands the whole bundle to
     * PinPadKeyLoader instead.
     */
    private KeyValueFlag keyBundle;
    private TextView subtitleView;
    /**
     * Shared bean for this transaction. validateTransaction puts track 2 into setClientName, the
     * PIN block into setTerminalId, the card number into setClientCode, field 55 into setMobileNo
     * and the sequence number into setEmail. processOnlineResponse later reads getMobileNo and
     * getIfsc from the same bean as the host reply.
     */
    LargeStringBean txnDetails;
    /**
     * Set only by setTransactionActivity. finishHandler calls showMicroAtmEmvData on it for a
     * successful outcome.
     */
    MainTransactionActivity transactionActivity;
    static Hashtable<String, String> tagCache = new Hashtable<String, String>();
    private int pendingResult = -1;
    /**
     * Guards initTransaction and the connect event against starting a second LogOnTask.
     * keyLoadHandler clears it as soon as the logon reply arrives. Case 1010 and connectAndPair
     * start LogOnTask without setting it.
     */
    private LogOnTask onlineTask = null;
    /**
     * The reference 172 host task. It is created once and never cleared, so any later
     * startOnlineRequest call for 172 in the same fragment does nothing.
     */
    private EMVBalanceEnquiryController acquirerTask = null;
    /**
     * The reference 171 host task, a CreditDebitTransactionTask despite the field name. Like
     * acquirerTask it is created once per fragment and never cleared.
     */
    private CreditDebitTransactionTask reversalTask = null;
    /**
     * Address and name of the paired reader, copied from the BTConnection preferences so that the
     * parameter download dialog in reportTxnFailed can pass them to EmvFileDownloadActivity.
     */
    private String deviceAddress = "";
    private String deviceName = "";
    /**
     * arg1 from CompleteTransactionTask. For reference 171 the codes 4043, 1003 and 9004 choose
     * reversal code 21 and any other code chooses E1. The same rule is applied in txnResultHandler
     * and in onTransactionComplete.
     */
    private int lastErrorCode;
    /**
     * The reversal code and attempt number of the last startTxnRequest call. retryHandler reads
     * both to resend the same reversal.
     */
    private String cardRequest;
    private int retryCount;
    /**
     * lastResponse receives pendingResponse, the host message object from tradeHandler, when a
     * reference other than 171 completes approved in onTransactionComplete.
     */
    public Object lastResponse;
    public Object pendingResponse;
    /**
     * Last host message from tradeHandler, kept with any fail or Fail prefix. txnResultHandler and
     * handleFallback remove the four-character prefix before showing it. onTransactionComplete
     * shows it as it is, or a bluetooth hint when it is null.
     */
    String errorMessage;
    /**
     * Trimmed field 55 of the last reference 171 request. startOnlineRequest skips a new request
     * whose chip data equals it, unless that chip data is empty.
     */
    public String lastChipData = "";
    /**
     * Five-line status text. StatusDisplay builds and styles it but only writes it to the log.
     */
    StatusDisplay statusDisplay = new StatusDisplay();
    String filePath = "";
    ProgressDialog firmwareProgress = null;
    /**
     * Card entry modes offered by cases 1014 to 1016. They are recomputed on every pass from the
     * stage and from the cardInserted and confirmed flags.
     */
    boolean swipeAllowed = true;
    boolean insertAllowed = true;
    boolean tapAllowed = true;
    String[] displayLines = new String[4];
    final String logTag = "ttt_FLOW";
    /**
     * Passed to getPinBlock on both reader families as its bypass argument.
     */
    boolean pinBypassAllowed = true;
    /**
     * connectReader posts this one second after showing the loading dialog, when the PAX reader is
     * already connected.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            runDeviceSetupAsync();
        }
    };

    /**
     * Receives LogOnTask's reply. arg1 0 carries an error string, shown through
     * Utils.showErrorDialogFinish with a leading fail or Fail removed; for example failInvalid
     * user becomes Invalid user. Any other arg1 carries the KeyValueFlag that must be loaded into
     * the reader.
     */
    Handler keyLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Cleared first so that initTransaction or the connect event can start a fresh logon
            // later.
            onlineTask = null;

            if (msg.arg1 == 0) {

                String errMessage = (String) msg.obj;

                if (errMessage.startsWith("fail") || errMessage.startsWith("Fail")) {
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMessage.substring(4), false, true);

                } else {
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMessage, false, true);
                }

            } else {

                keyBundle = (KeyValueFlag) msg.obj;

                // An af60s bundle flagged "N" uses PinPadKeyLoader, which calls back through
                // onKeyLoadSuccess. Every other case loads the keys directly.
                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS && keyBundle.getFlag().equalsIgnoreCase("N")) {

                    PinPadKeyLoader.getInstance().startKeyLoad(context, keyBundle, MicroAtmEMVFragment.this);

                } else {

                    // The PAX key writes run synchronously here on the handler thread. writeTpk
                    // and writeTdk dismiss this dialog on failure and onKeysLoaded dismisses it on
                    // success. loadTpkTdk dismisses it after either outcome.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Load Keys Into PinPad Device...");
                    progressDialog.show();

                    loadTpk(keyBundle.getValue());
                }
            }
        }
    };

    /**
     * Receives the host reply from EMVBalanceEnquiryController (reference 172) or
     * CreditDebitTransactionTask (reference 171). arg1 0 is a failure text. arg1 1 and 2 go on to
     * card completion: processOnlineResponse on the af60s family, CompleteTransactionTask
     * elsewhere. Only arg1 2 updates errorMessage, so arg1 1 leaves any earlier message in place.
     */
    Handler tradeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == 0) {
                errorMessage = (String) msg.obj;
                if (errorMessage.startsWith("fail") || errorMessage.startsWith("Fail")) {

                    // substring(4) drops the four-character fail or Fail prefix, so a message of
                    // failHSM Failed matches and Utils.clearLogonDtls is called.
                    if (errorMessage.substring(4).equalsIgnoreCase("HSM Failed")) {
                        Utils.clearLogonDtls(context);
                    }

                    // Prefixed failures are reported to the client through SendClientResponseTask
                    // with 0, and its result lands in finishHandler. Unprefixed failures end in an
                    // error dialog instead.
                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage.substring(4));

                    new SendClientResponseTask(context, finishHandler).execute(0);

                } else {

                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage);
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errorMessage, false, true);
                }

            } else if (msg.arg1 == 2) {

                // Kept because txnResultHandler checks errorMessage before looking at the card
                // result.
                errorMessage = (String) msg.obj;

                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                    // WatchTransHelper.deviceName carries the host message to case 1040, which
                    // shows it there when the host code is not 00.
                    WatchTransHelper.getInstance().deviceName = msg.obj.toString();
                    pendingResponse = msg.obj;
                    processOnlineResponse(txnDetails, msg.arg1);

                } else {
                    // CompleteTransactionTask receives arg1, tagConfig and txnDetails, and
                    // txnResultHandler is passed as its handler.
                    new CompleteTransactionTask(getActivity(), txnDetails, msg.arg1, tagConfig, txnResultHandler).execute();
                }

            } else if (msg.arg1 == 1) {

                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                    WatchTransHelper.getInstance().deviceName = msg.obj.toString();
                    pendingResponse = msg.obj;
                    processOnlineResponse(txnDetails, msg.arg1);

                } else {
                    new CompleteTransactionTask(getActivity(), txnDetails, msg.arg1, tagConfig, txnResultHandler).execute();
                }
            }
        }
    };

    /**
     * Handles the outcome of CompleteTransactionTask. arg1 0 means the card accepted. In that case
     * reference 171 requests the EMV acknowledgment and any other reference reports success to the
     * client. A non-zero code starts a reversal for 171, or shows errorMessage for other
     * references.
     */
    Handler txnResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A longitude of "y" with a host message from tradeHandler (arg1 2) sends the result
            // down the error path, whatever the card result is.
            if (errorMessage != null && txnDetails.getLongitude() != null && txnDetails.getLongitude().trim().equalsIgnoreCase("y")) {

                if (errorMessage.startsWith("fail") || errorMessage.startsWith("Fail")) {

                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage.substring(4));

                    new SendClientResponseTask(context, finishHandler).execute(0);

                } else {

                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage);
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errorMessage, false, true);
                }

            } else {

                // Stored so that onTransactionComplete can choose the same reversal code later.
                lastErrorCode = msg.arg1;

                if (lastErrorCode == 0) {

                    // Reference 171 needs the extra acknowledgment step before success is
                    // reported; it answers in onlineResultHandler.
                    if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {

                        requestEmvParams();

                    } else {
                        new SendClientResponseTask(context, finishHandler).execute(1);
                    }
                } else {
                    if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {

                        // For example arg1 4043 sends reversal 21, while 4011 sends E1. Both start
                        // as attempt 1 of the two that retryHandler allows.
                        if (lastErrorCode == 4043 || lastErrorCode == 1003 || lastErrorCode == 9004) {
                            startTxnRequest("21", 1);

                        } else {
                            startTxnRequest("E1", 1);
                        }
                    } else {

                        if (errorMessage == null) {
                            errorMessage = "Transaction interrupted, Please make sure that bluetooth on your device is turned on.";
                        }
                        ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage);
                        Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errorMessage, false, true);
                    }
                }
            }
        }
    };

    /**
     * Receives EMVAcknowledgmentController's result for reference 171.
     */
    private Handler onlineResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // arg1 1 reports success to the client. Any other value asks EmvTransactionStatusTask
            // for the transaction status, and that answer arrives in reversalHandler.
            if (msg.arg1 == 1) {

                String response = (String) msg.obj;

                new SendClientResponseTask(context, finishHandler).execute(1);

            } else {
                new EmvTransactionStatusTask(context, reversalHandler, true).execute();
            }
        }
    };

    /**
     * arg1 0 from the status check starts an E1 reversal. Any other value is treated as success
     * and reported with SendClientResponseTask 1.
     */
    Handler reversalHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == 0) {

                startTxnRequest("E1", 1);

            } else {

                new SendClientResponseTask(context, finishHandler).execute(1);
            }
        }
    };

    /**
     * Result of EmvReversalTask. arg1 1 ends the flow with the card validation failed message. Any
     * other value retries the same reversal. startTxnRequest set retryCount to 1; the first
     * failure raises it to 2 and resends, and the second raises it to 3 and shows the text in
     * msg.obj.
     */
    private Handler retryHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == 1) {

                ErrorSingletone.getFreshInstance().setErrorMessage(getString(R.string.err_emv_card_validation_failed));
                Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), getString(R.string.err_emv_card_validation_failed), false, true);

            } else {

                retryCount = retryCount + 1;

                if (retryCount <= 2) {

                    // Passing 2 sets retryCount to 2 inside startTxnRequest, so exactly one resend
                    // follows the first attempt.
                    startTxnRequest(cardRequest, 2);

                } else {

                    // Only a lowercase fail prefix is stripped here, so a message starting with
                    // Fail goes to the dialog with its prefix.
                    String errMessage = msg.obj.toString();

                    if (errMessage.startsWith("fail")) {
                        ErrorSingletone.getFreshInstance().setErrorMessage(errMessage.substring(4));
                        new SendClientResponseTask(context, finishHandler).execute(0);
                    } else {
                        ErrorSingletone.getFreshInstance().setErrorMessage(errMessage);
                        Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMessage, false, true);
                    }
                }
            }
        }
    };

    /**
     * Final step for every SendClientResponseTask in this class.
     */
    Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // arg2 1 shows the final bean through transactionActivity. Any other value shows the
            // message last stored in ErrorSingletone.
            if (msg.arg2 == 1) {

                txnDetails = LargeStringBean.getInstance();
                transactionActivity.showMicroAtmEmvData(txnDetails);

            } else {

                Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), ErrorSingletone.getInstance().getErrorMessage(), false, true);
            }
        }
    };

    // Receives the card reader events posted by the device listeners
    Handler deviceEventHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // The message numbers come from TransactionFlowListener, TransactionFlowListener2, the
            // device callbacks at the end of this class and this handler itself. The cases from
            // 1060 onward mostly log or raise flags for threads blocked in waitForDeviceResult.
            switch (msg.what) {
                case 1000:
                    Logger.log(">>> onDeviceScanning()" + true);
                    break;
                case 1001:
                    Logger.log(">>> onDeviceListRefresh()" + true);
                    break;
                case 1002:
                    Logger.log(">>> onDeviceScanStopped()" + true);
                    break;
                case 1010:
                    Logger.log(">>> onDeviceConnected" + true);
                    // The pairing connect of connectAndPair (mode 0) continues with logon and key
                    // load, which come back through connectReader.
                    if (connectMode == 0) {
                        new LogOnTask(context, keyLoadHandler, PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null)).execute();
                        break;
                    }
                    // Any connect mode other than 0 goes on to the battery check in 1017, which in
                    // turn starts the card prompt with 1014.
                    deviceEventHandler.sendEmptyMessage(1017);
                    break;

                case 1011:
                    Logger.log(">>> onDeviceDisconnected()" + true);
                    if (firmwareProgress != null) {
                        firmwareProgress.dismiss();
                    }

                    break;
                case 1012:

                    Logger.log(">>> onDeviceConnectedFailed()" + true);
                    if (swipeProgress != null && swipeProgress.isShowing()) {
                        swipeProgress.dismiss();
                    }
                    // 92 is the state that every TERMINATE case below also sets. The dialog closes
                    // the activity once the user confirms.
                    WatchTransHelper.getInstance().setState(92);
                    statusDisplay.setLine(2, "Connect device failed", true);
                    Utils.DialogOneButton(context, new DialogCallback() {
                        @Override
                        public void onDialogResult(DialogInterface dialog) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }, getString(R.string.dialog_information), getString(R.string.af60s_unable_to_connect),
                            getString(R.string.str_ok), false);
                    break;
                case 1013:
                    Logger.log(">>> onWaitingForDevice()" + true);
                    break;
                case 1014:
                case 1015:
                case 1016:

                    // Runs on a new thread because waitForDeviceResult blocks until message 1083
                    // raises flag 256. Blocking this handler's own thread would stop that message
                    // from ever being handled.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Logger.log("Start Transaction" + false);
                            if (msg.what == 1014) {
                                Logger.log("Start" + true);
                            } else if (msg.what == 1015) {
                                Logger.log("Force use Chip Card" + true);
                            } else {
                                Logger.log("Fallback to MSR" + true);
                            }

                            WatchTransHelper.getInstance().setState(2);
                            int type = 2;
                            int data = 0;

                            // The stage, set by startDeviceFlow from the intent, picks the data
                            // argument for setSwiperParameters. Stage 1 gives 1, stage 2 gives 0,
                            // stage 3 gives 49, and any other stage leaves 0.
                            switch (WatchTransHelper.getInstance().stage) {
                                case 1:
                                    data = 1;
                                    break;
                                case 2:
                                    data = 0;
                                    break;
                                case 3:
                                    data = 49;
                                    break;
                                default:
                                    break;
                            }

                            Logger.log("Present Card*** setTradeParam()" + false);
                            Logger.log("    type=" + type + false);
                            Logger.log("    data=" + data + true);
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.setSwiperParameters(type, Integer.valueOf(data));
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.setSwiperParameters(type, Integer.valueOf(data));
                            }

                            // card terminal date
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            SimpleDateFormat outFormat = new SimpleDateFormat("yyMMdd");
                            String strTime = outFormat.format(cal.getTime());

                            // Tag 9A with length 03 followed by the terminal date as six yyMMdd
                            // digits. The replace only removes the space between the two parts.
                            String tlv = ("9A03" + " " + strTime).replace(" ", "");

                            Logger.log("*** setEMVTlvData()" + false);
                            Logger.log("    " + tlv + true);

                            // Flags are cleared before the call so that the wait below sees only
                            // flag 256 from this setEMVTlvData reply, or the error or timeout
                            // flag.
                            WatchTransHelper.getInstance().afHelper.clearFlags();
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.setEmvTlvData(tlv);
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.setEMVTlvData(tlv);
                            }

                            int ret = waitForDeviceResult(256, "setEMVTlvData");

                            if (ret != 0) {
                                Logger.log("Finish failed" + true);
                                hideProgressOnUi();
                                return;
                            }

                            swipeAllowed = true;
                            insertAllowed = true;
                            tapAllowed = true;

                            // Stage 1 disables tap. Stages other than 1 to 3 stop here without
                            // starting a transaction.
                            switch (WatchTransHelper.getInstance().stage) {
                                case 1:
                                    tapAllowed = false;
                                    break;
                                case 2:
                                case 3:
                                    break;
                                default:
                                    return;
                            }

                            // cardInserted is set by handleFallback and showFallbackDialog, so a
                            // fallback retry offers swipe only. confirmed is set when a swiped
                            // card reports a chip, and it removes swipe instead.
                            if (WatchTransHelper.getInstance().cardInserted) {
                                insertAllowed = false;
                                tapAllowed = false;
                            }

                            if (WatchTransHelper.getInstance().confirmed) {
                                swipeAllowed = false;
                            }

                            // The array is sized by a first count, then filled in a fixed order
                            // with 4 for tap, 2 for insert and 1 for swipe. For example, stage 1
                            // with neither flag set gives {2, 1} and the prompt Please
                            // insert/swipe card...
                            int count = 0;

                            if (tapAllowed) {
                                ++count;
                            }

                            if (insertAllowed) {
                                ++count;
                            }

                            if (swipeAllowed) {
                                ++count;
                            }

                            int[] allowed = new int[count];
                            String info = "";

                            count = 0;

                            if (tapAllowed) {
                                info += "tap/";
                                allowed[count] = 4;
                                ++count;
                            }

                            if (insertAllowed) {
                                info += "insert/";
                                allowed[count] = 2;
                                ++count;
                            }

                            if (swipeAllowed) {
                                info += "swipe/";
                                allowed[count] = 1;
                                ++count;
                            }

                            // Drops the trailing slash. If no mode is allowed, the prompt reads
                            // Please  card... and an empty array is sent to the reader.
                            if (info.length() > 0) {
                                info = info.substring(0, info.length() - 1);
                            }

                            statusDisplay.setLine(3, "", false);
                            statusDisplay.setLine(4, "", false);
                            statusDisplay.setLine(2, "Please " + info + " card...", true);

                            // amount and surcharge are BigDecimal values that startDeviceFlow
                            // already divided by 100, so 150050 minor units go out as 1500.5.
                            String amount = "" + WatchTransHelper.getInstance().amount.floatValue();
                            int timeout = 30;

                            // cashback_amt
                            String s_extAmt = "0";

                            // Only stage 2 sends the surcharge as the cashback amount. Every other
                            // stage sends 0.
                            switch (WatchTransHelper.getInstance().stage) {
                                case 2:
                                    s_extAmt = "" + WatchTransHelper.getInstance().surcharge.floatValue();
                                    break;
                                default:
                                    break;
                            }

                            Logger.log("*** startPos()" + false);
                            Logger.log("    amt=" + amount + false);
                            Logger.log("    cashback_amt=" + s_extAmt + false);
                            Logger.log("    timeout=" + timeout + true);

                            boolean tip = false;

                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.startTransaction(amount, s_extAmt, timeout, allowed, tip);
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.startPos(amount, s_extAmt, timeout, allowed, tip);
                            }
                        }
                    }).start();

                    break;
                case 1017:

                    // Battery query on a worker thread, for the same reason as case 1014. Flag 32
                    // comes from case 1065. A failed wait ends the flow with a message carrying
                    // the wait result. A successful wait always continues to 1014, whatever the
                    // charge level.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Logger.log("Get Battery Info" + true);
                            WatchTransHelper.getInstance().afHelper.clearFlags();

                            Logger.log("*** getBatteryInfo()" + true);
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.getBatteryInfo();
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.getBatteryInfo();
                            }

                            int ret = waitForDeviceResult(32, "getBatteryInfo");

                            if (ret != 0) {
                                Logger.log("Finish  , failed" + true);
                                hideProgressOnUi();
                                showErrorOnUi("Device Battery Low : " + ret);
                                return;
                            }

                            // Both values come from WatchTransHelper.lengthMap, filled with the
                            // battery reply. A charge status of 1 skips the level check.
                            int charge_status = WatchTransHelper.getInstance().lengthMap.get("BATTERY_CHARGE_STATUS").intValue();
                            if (charge_status == 1)
                                Logger.log("charge status: " + charge_status + " charging " + true);
                            else {
                                Logger.log("charge status: " + charge_status + " not charging " + true);

                                int battery_level = WatchTransHelper.getInstance().lengthMap.get("BATTERY_POWER").intValue();
                                Logger.log("battery level = " + battery_level + true);
                                // A level of 1 or less is only logged; the transaction still
                                // starts.
                                if (battery_level <= 1) {
                                    Logger.log("Please prompt the operator that battery low !!!" + true);
                                }
                            }

                            deviceEventHandler.sendEmptyMessage(1014);
                        }
                    }).start();
                    break;
                case 1020:
                    Logger.log(">>> onNeedInsertICCard()" + true);
                    break;
                case 1021:

                    Logger.log(">>> onWaitingForCardSwipe()" + true);
                    // Replaces the current loading dialog with the insert or swipe prompt.
                    swipeProgress.dismiss();
                    swipeProgress = new LoadingDialog(context, getString(R.string.str_insert_swipe_msg));
                    swipeProgress.show();

                    break;
                case 1022:

                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        Logger.log(">>> onDetectedCard()" + true);

                        String type;
                        // The label is used only for the log and the status line.
                        switch (WatchTransHelper.getInstance().anfuCardMode) {
                            case ALL_CARD:
                                type = "ALL";
                                break;
                            case IC_CARD:
                                type = "ICC";
                                break;
                            case MAGNETIC_CARD:
                                type = "MSR";
                                break;
                            case RF_CARD:
                                type = "PICC";
                                break;
                            default:
                                type = "UNKNOWN";
                                break;
                        }
                        Logger.log("    cardType: " + type + true);
                        statusDisplay.setLine(2, "Card Detected (" + type + ")", true);

                        // The condition is true for every mode except IC_CARD, so only a chip card
                        // gets past this point. Magnetic, contactless and unknown modes end the
                        // case here.
                        if (WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.MAGNETIC_CARD
                                || WatchTransHelper.getInstance().anfuCardMode != com.zenrebex.pos.library.swipe.CardType.IC_CARD) {
                            break;
                        }

                        // keyReady makes case 1024 ask for a PIN. errorCode 0 or non-zero only
                        // changes the logged CVM text. Message 1024 is sent in both cases and does
                        // nothing when keyReady is false.
                        if (WatchTransHelper.getInstance().keyReady) {

                            if (WatchTransHelper.getInstance().errorCode == 0) {

                                Log.i(logTag, "     ** Need Online PIN of the CVM checking result");
                                Logger.log("    CVM Result: need online pin" + true);

                            } else {
                                Log.i(logTag, "     ** Need Offline Plaintext PIN of the CVM checking result");
                                Logger.log("    CVM Result: need offline plaintext pin" + true);
                            }

                        } else {
                            Logger.log("    CVM Result: needn't pin" + true);
                        }

                        deviceEventHandler.sendEmptyMessage(1024);
                    } else {
                        Logger.log(">>> onDetectedCard()" + true);

                        String type;
                        switch (WatchTransHelper.getInstance().mantraCardMode) {
                            case ALL_CARD:
                                type = "ALL";
                                break;
                            case IC_CARD:
                                type = "ICC";
                                break;
                            case MAGNETIC_CARD:
                                type = "MSR";
                                break;
                            case RF_CARD:
                                type = "PICC";
                                break;
                            default:
                                type = "UNKNOWN";
                                break;
                        }
                        Logger.log("    cardType: " + type + true);
                        statusDisplay.setLine(2, "Card Detected (" + type + ")", true);

                        if (WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.MAGNETIC_CARD
                                || WatchTransHelper.getInstance().mantraCardMode != com.rentevan.pos.library.cardswipe.ReadMode.IC_CARD) {
                            break;
                        }

                        if (WatchTransHelper.getInstance().keyReady) {

                            if (WatchTransHelper.getInstance().errorCode == 0) {

                                Log.i(logTag, "     ** Need Online PIN of the CVM checking result");
                                Logger.log("    CVM Result: need online pin" + true);

                            } else {
                                Log.i(logTag, "     ** Need Offline Plaintext PIN of the CVM checking result");
                                Logger.log("    CVM Result: need offline plaintext pin" + true);
                            }

                        } else {
                            Logger.log("    CVM Result: needn't pin" + true);
                        }

                        deviceEventHandler.sendEmptyMessage(1024);
                    }
                    break;

                case 1023:

                    // Reads the card on a worker thread, because the chip path may wait for flag
                    // 128 from case 1082. The reader's fields are parked in WatchTransHelper
                    // fields whose names do not match their content: rrn holds CARDNUMBER, stan
                    // EXPIRED, authCode TRACK1, invoiceNo TRACK2, batchNo TRACK3, merchantId
                    // ICDATA and terminalId CRDSQN.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Logger.log(">>> onReturnCardInfo()" + true);

                            WatchTransHelper.getInstance().rrn = getDeviceData("CARDNUMBER");
                            WatchTransHelper.getInstance().stan = getDeviceData("EXPIRED");
                            WatchTransHelper.getInstance().authCode = getDeviceData("TRACK1");
                            WatchTransHelper.getInstance().invoiceNo = getDeviceData("TRACK2");
                            WatchTransHelper.getInstance().batchNo = getDeviceData("TRACK3");
                            WatchTransHelper.getInstance().merchantId = getDeviceData("ICDATA");
                            WatchTransHelper.getInstance().terminalId = getDeviceData("CRDSQN");

                            // A missing card sequence number becomes 00.
                            if (WatchTransHelper.getInstance().terminalId == null || WatchTransHelper.getInstance().terminalId.length() == 0) {
                                WatchTransHelper.getInstance().terminalId = "00";
                            }

                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                if (WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.MAGNETIC_CARD) {

                                    Logger.log("    pan: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track1: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("    track3: ****" + false);

                                    // Magnetic path. The PAN and sequence number are kept as read,
                                    // and track 2 is encrypted by the reader before it is stored.
                                    msrMode = false;

                                    pan = WatchTransHelper.getInstance().rrn;
                                    sequenceNumber = WatchTransHelper.getInstance().terminalId;
                                    track2 = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    if (!WatchTransHelper.getInstance().cardInserted) {

                                        // NEEDINSERTICC equal to 1 sets confirmed, which removes
                                        // swipe from the modes offered on the next 1014 or 1016. A
                                        // missing or non-numeric value leaves confirmed false.
                                        String tag = getDeviceData("NEEDINSERTICC");

                                        try {

                                            if (tag != null && tag.length() > 0 && Integer.parseInt(tag) == 1) {

                                                Log.i("", "   ** There is chip on card, Please show 'Please insert card'");
                                                WatchTransHelper.getInstance().confirmed = true;
                                                Logger.log("    there maybe chip on card" + false);

                                            } else {
                                                WatchTransHelper.getInstance().confirmed = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            WatchTransHelper.getInstance().confirmed = false;
                                        }
                                    }

                                    // swipeMode lets case 1025 continue straight to 1026 after the
                                    // PIN. keyReady makes case 1024 ask for the PIN. ready marks
                                    // the transaction as needing the host.
                                    WatchTransHelper.getInstance().swipeMode = true;
                                    Logger.log("    need onlinepin for MSR" + false);

                                    WatchTransHelper.getInstance().keyReady = true;
                                    Logger.log("    need online for MSR" + true);

                                    WatchTransHelper.getInstance().ready = true;
                                    statusDisplay.setLine(3, "Need Online (MSR)", true);

                                    deviceEventHandler.sendEmptyMessage(1024);

                                } else if (WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.IC_CARD
                                        || WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.RF_CARD) {

                                    // cancelled is set on every chip or contactless read.
                                    // handleFallback combines it with cardInserted and ready to
                                    // skip a fallback once the card has already gone online.
                                    WatchTransHelper.getInstance().cancelled = true;
                                    Logger.log("    pan: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("    CSN: " + WatchTransHelper.getInstance().terminalId + false);
                                    Logger.log("    chipdata: ****" + false);

                                    pan = WatchTransHelper.getInstance().rrn;
                                    sequenceNumber = WatchTransHelper.getInstance().terminalId;
                                    track2 = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    // Tag 40710 (0x9F06) is read from ICDATA and logged as AID.
                                    // Its hex prefix sets readMode; for example a value beginning
                                    // A000000524 gives 8. An AID that matches no listed prefix
                                    // leaves readMode unchanged.
                                    WatchTransHelper.getInstance().sessionKey = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 40710, true);

                                    if (WatchTransHelper.getInstance().sessionKey != null && WatchTransHelper.getInstance().sessionKey.length > 0) {

                                        Logger.log("    AID: " + HexUtil.toHexString(WatchTransHelper.getInstance().sessionKey) + false);

                                        String s = HexUtil.toHexString(WatchTransHelper.getInstance().sessionKey).toUpperCase();

                                        if (s.startsWith("A000000333")) {

                                            WatchTransHelper.getInstance().readMode = 1;

                                            Logger.log("    QPASS" + false);

                                        } else if (
                                            s.startsWith("A000000003")
                                                || s.startsWith("A000000099")
                                                || s.startsWith("A000009999")
                                                || s.startsWith("A000000399")) {

                                            WatchTransHelper.getInstance().readMode = 2;

                                            Logger.log("    VISA" + false);

                                        } else if (s.startsWith("A000000004") || s.startsWith("B012345678")) {

                                            WatchTransHelper.getInstance().readMode = 3;

                                            Logger.log("    MasterCard" + false);

                                        } else if (s.startsWith("A000000025")) {

                                            WatchTransHelper.getInstance().readMode = 5;

                                            Logger.log("    AMEX" + false);

                                        } else if (
                                            s.startsWith("A000000324")
                                                || s.startsWith("B000000324")
                                                || s.startsWith("A000000152")
                                                || s.startsWith("B000000123")
                                                || s.startsWith("B000000152")) {

                                            WatchTransHelper.getInstance().readMode = 4;

                                            Logger.log("    Discover" + false);

                                        } else if (s.startsWith("A000000658")) {

                                            WatchTransHelper.getInstance().readMode = 7;

                                            Logger.log("    MIR" + false);

                                        } else if (s.startsWith("A000000524")) {

                                            WatchTransHelper.getInstance().readMode = 8;

                                            Logger.log("    RUPAY" + false);

                                        } else if (s.startsWith("A000000065")) {

                                            WatchTransHelper.getInstance().readMode = 6;

                                            Logger.log("    JCB" + false);

                                        } else if (s.startsWith("A000000005")) {

                                            WatchTransHelper.getInstance().readMode = 9;

                                            Logger.log("    MAESTRO" + false);
                                        }
                                    }

                                    // Tags wanted in field 55, in output order. After ICDATA is
                                    // parsed into responseBlocks, each tag still missing is
                                    // appended in upper-case hex (40743 as 9F27), and the joined
                                    // list is requested from the kernel in one call.
                                    int[] expected_tags = new int[]{57090, 65328, 65329, 149, 40758, 40742, 40743, 40795, 24356, 40730,
                                        40707, 40755, 40720, 40759, 156, 154, 40706, 24362, 130, 40756, 40757,
                                        40734, 132, 40713, 40769, 40711};

                                    byte[] buff;

                                    buff = HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId);
                                    // collectTlvs fills the shared responseBlocks map keyed by tag
                                    // number. buildField55 later reads the same map.
                                    TlvParser.collectTlvs("", "          ", buff, 0, WatchTransHelper.getInstance().responseBlocks, false);

                                    StringBuilder sb_expected_tags = new StringBuilder();
                                    for (int i = 0; i < expected_tags.length; i++) {
                                        if (WatchTransHelper.getInstance().responseBlocks.get(expected_tags[i]) == null) {
                                            Log.w("", String.format("tag %X not in chipdata", expected_tags[i]));
                                            sb_expected_tags.append(String.format("%X", expected_tags[i]));
                                        }
                                    }

                                    Log.d("", "sb_expected_tags=" + sb_expected_tags.toString());

                                    // Only when some tag was missing is the list fetched and
                                    // chipData rebuilt. With every tag present, chipData keeps
                                    // whatever value it had before.
                                    if (sb_expected_tags.toString().length() > 0) {

                                        Logger.log("*** getEMVTlvDataList()" + false);
                                        Logger.log("    " + sb_expected_tags.toString() + true);

                                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                            WatchTransHelper.getInstance().anfuDevice.getEmvTlvDataList(sb_expected_tags.toString());
                                        } else {
                                            WatchTransHelper.getInstance().mantraDevice.getEMVTlvDataList(sb_expected_tags.toString());
                                        }

                                        // Blocks this worker thread until case 1082 raises flag
                                        // 128, or the error or timeout flag arrives. A failed wait
                                        // ends the card step without any dialog.
                                        int ret = waitForDeviceResult(128, "getEMVTlvDataList");

                                        if (ret != 0) {
                                            Logger.log("Finish failed " + true);
                                            return;
                                        }

                                        // The kernel's answer is parsed into the same
                                        // responseBlocks map, so the fetched tags are added next
                                        // to those from ICDATA.
                                        if (WatchTransHelper.getInstance().lastMessage != null && WatchTransHelper.getInstance().lastMessage.length() > 0) {
                                            Log.d("", "TLV List from Kernel");
                                            buff = HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage);
                                            TlvParser.collectTlvs("", "          ", buff, 0, WatchTransHelper.getInstance().responseBlocks, true);
                                        }

                                        Logger.log("    " + WatchTransHelper.getInstance().lastMessage + true);

                                        String field55 = buildField55(expected_tags);

                                        Logger.log("" + false);
                                        Logger.log("OnlineReqult.DE55=" + field55 + true);
                                        chipData = field55;
                                    }

                                    // The 9F27 byte (tag 40743) decides the route. Its top two
                                    // bits, (b & 0xC0) >> 6, give 0 for AAC, 1 for TC, 2 for ARQC
                                    // and 3 for anything else. For example 0x80 yields 2, so the
                                    // transaction goes online.
                                    byte[] b_9f27 = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 40743, true);

                                    // A card that returns no 9F27 is sent online anyway.
                                    if (b_9f27 == null) {

                                        Log.e("", "       9F27=null");

                                        Logger.log("    need online (9F27=null)" + true);
                                        WatchTransHelper.getInstance().ready = true;
                                        statusDisplay.setLine(3, "Need Online (9F27=null)", true);

                                    } else {

                                        byte _9f27 = (byte) ((b_9f27[0] & 0xC0) >> 6);

                                        // AAC ends the transaction as declined with an error
                                        // dialog. TC ends it as approved offline with only a
                                        // status line. Neither path reaches the host or case 1026.
                                        if (_9f27 == 0) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (AAC)");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexString(b_9f27) + " (AAC) " + true);

                                            WatchTransHelper.getInstance().ready = false;

                                            WatchTransHelper.getInstance().setState(91);
                                            statusDisplay.setLine(2, "DECLINED", true);
                                            hideProgressOnUi();
                                            showErrorOnUi("DECLINED / NOT ACCEPTED");
                                            return;

                                        } else if (_9f27 == 1) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (TC)");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexString(b_9f27) + " (TC)" + true);

                                            WatchTransHelper.getInstance().ready = false;

                                            WatchTransHelper.getInstance().setState(90);
                                            statusDisplay.setLine(2, "APPROVED (Offline)", true);
                                            return;

                                        } else if (_9f27 == 2) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (ARQC)");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexString(b_9f27) + " (ARQC)" + true);

                                            // ARQC and the unsupported value 3 both set ready and
                                            // fall through to the online submit below.
                                            WatchTransHelper.getInstance().ready = true;

                                        } else {

                                            Log.e("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (AAR) unsupported !!!");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexString(b_9f27) + " (AAR)" + true);

                                            WatchTransHelper.getInstance().ready = true;
                                            statusDisplay.setLine(3, "Need Online (AAR)", true);
                                        }

                                        // Bit 0x08 is only logged; for example 0x88 gives 1 and
                                        // logs need advice.
                                        byte _9f27_b4 = (byte) ((b_9f27[0] & 0x08) >> 3);
                                        if (_9f27_b4 == 1) {

                                            Log.d("", "       need advice");

                                        }
                                    }

                                    // State 21 and message 1026 hand the read card to case 1026,
                                    // which submits the transaction online.
                                    WatchTransHelper.getInstance().setState(21);

                                    deviceEventHandler.sendEmptyMessage(1026);
                                }

                            } else {

                                // The same steps as the af60s branch above, for the second reader
                                // family, using mantraCardMode and mantraDevice.
                                if (WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.MAGNETIC_CARD) {

                                    Logger.log("    pan: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track1: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("    track3: ****" + false);

                                    msrMode = false;

                                    pan = WatchTransHelper.getInstance().rrn;
                                    sequenceNumber = WatchTransHelper.getInstance().terminalId;
                                    track2 = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    if (!WatchTransHelper.getInstance().cardInserted) {

                                        String tag = getDeviceData("NEEDINSERTICC");

                                        try {

                                            if (tag != null && tag.length() > 0 && Integer.parseInt(tag) == 1) {

                                                Log.i("", "   ** There is chip on card, Please show 'Please insert card'");
                                                WatchTransHelper.getInstance().confirmed = true;
                                                Logger.log("    there maybe chip on card" + false);

                                            } else {
                                                WatchTransHelper.getInstance().confirmed = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            WatchTransHelper.getInstance().confirmed = false;
                                        }
                                    }

                                    WatchTransHelper.getInstance().swipeMode = true;
                                    Logger.log("    need onlinepin for MSR" + false);

                                    WatchTransHelper.getInstance().keyReady = true;
                                    Logger.log("    need online for MSR" + true);

                                    WatchTransHelper.getInstance().ready = true;
                                    statusDisplay.setLine(3, "Need Online (MSR)", true);

                                    deviceEventHandler.sendEmptyMessage(1024);

                                } else if (WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.IC_CARD
                                        || WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.RF_CARD) {

                                    WatchTransHelper.getInstance().cancelled = true;
                                    Logger.log("    pan: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("    CSN: " + WatchTransHelper.getInstance().terminalId + false);
                                    Logger.log("    chipdata: ****" + false);

                                    pan = WatchTransHelper.getInstance().rrn;
                                    sequenceNumber = WatchTransHelper.getInstance().terminalId;
                                    track2 = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    WatchTransHelper.getInstance().sessionKey = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 40710, true);

                                    if (WatchTransHelper.getInstance().sessionKey != null && WatchTransHelper.getInstance().sessionKey.length > 0) {

                                        Logger.log("    AID: " + HexUtil.toHexString(WatchTransHelper.getInstance().sessionKey) + false);

                                        String s = HexUtil.toHexString(WatchTransHelper.getInstance().sessionKey).toUpperCase();

                                        if (s.startsWith("A000000333")) {

                                            WatchTransHelper.getInstance().readMode = 1;

                                            Logger.log("    QPASS" + false);

                                        } else if (
                                            s.startsWith("A000000003")
                                                || s.startsWith("A000000099")
                                                || s.startsWith("A000009999")
                                                || s.startsWith("A000000399")) {

                                            WatchTransHelper.getInstance().readMode = 2;

                                            Logger.log("    VISA" + false);

                                        } else if (s.startsWith("A000000004") || s.startsWith("B012345678")) {

                                            WatchTransHelper.getInstance().readMode = 3;

                                            Logger.log("    MasterCard" + false);

                                        } else if (s.startsWith("A000000025")) {

                                            WatchTransHelper.getInstance().readMode = 5;

                                            Logger.log("    AMEX" + false);

                                        } else if (
                                            s.startsWith("A000000324")
                                                || s.startsWith("B000000324")
                                                || s.startsWith("A000000152")
                                                || s.startsWith("B000000123")
                                                || s.startsWith("B000000152")) {

                                            WatchTransHelper.getInstance().readMode = 4;

                                            Logger.log("    Discover" + false);

                                        } else if (s.startsWith("A000000658")) {

                                            WatchTransHelper.getInstance().readMode = 7;

                                            Logger.log("    MIR" + false);

                                        } else if (s.startsWith("A000000524")) {

                                            WatchTransHelper.getInstance().readMode = 8;

                                            Logger.log("    RUPAY" + false);

                                        } else if (s.startsWith("A000000065")) {

                                            WatchTransHelper.getInstance().readMode = 6;

                                            Logger.log("    JCB" + false);

                                        } else if (s.startsWith("A000000005")) {

                                            WatchTransHelper.getInstance().readMode = 9;

                                            Logger.log("    MAESTRO" + false);
                                        }
                                    }

                                    int[] expected_tags = new int[]{57090, 65328, 65329, 149, 40758, 40742, 40743, 40795, 24356, 40730,
                                        40707, 40755, 40720, 40759, 156, 154, 40706, 24362, 130, 40756, 40757,
                                        40734, 132, 40713, 40769, 40711};

                                    byte[] buff;

                                    buff = HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId);
                                    TlvParser.collectTlvs("", "          ", buff, 0, WatchTransHelper.getInstance().responseBlocks, false);

                                    StringBuilder sb_expected_tags = new StringBuilder();
                                    for (int i = 0; i < expected_tags.length; i++) {
                                        if (WatchTransHelper.getInstance().responseBlocks.get(expected_tags[i]) == null) {
                                            Log.w("", String.format("tag %X not in chipdata", expected_tags[i]));
                                            sb_expected_tags.append(String.format("%X", expected_tags[i]));
                                        }
                                    }

                                    Log.d("", "sb_expected_tags=" + sb_expected_tags.toString());

                                    if (sb_expected_tags.toString().length() > 0) {

                                        Logger.log("*** getEMVTlvDataList()" + false);
                                        Logger.log("    " + sb_expected_tags.toString() + true);

                                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                            WatchTransHelper.getInstance().anfuDevice.getEmvTlvDataList(sb_expected_tags.toString());
                                        } else {
                                            WatchTransHelper.getInstance().mantraDevice.getEMVTlvDataList(sb_expected_tags.toString());
                                        }

                                        int ret = waitForDeviceResult(128, "getEMVTlvDataList");

                                        if (ret != 0) {
                                            Logger.log("Finish failed " + true);
                                            return;
                                        }

                                        if (WatchTransHelper.getInstance().lastMessage != null && WatchTransHelper.getInstance().lastMessage.length() > 0) {
                                            Log.d("", "TLV List from Kernel");
                                            buff = HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage);
                                            TlvParser.collectTlvs("", "          ", buff, 0, WatchTransHelper.getInstance().responseBlocks, true);
                                        }

                                        Logger.log("    " + WatchTransHelper.getInstance().lastMessage + true);

                                        String field55 = buildField55(expected_tags);

                                        Logger.log("" + false);
                                        Logger.log("OnlineReqult.DE55=" + field55 + true);
                                        chipData = field55;
                                    }

                                    byte[] b_9f27 = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 40743, true);

                                    if (b_9f27 == null) {

                                        Log.e("", "       9F27=null");

                                        Logger.log("    need online (9F27=null)" + true);
                                        WatchTransHelper.getInstance().ready = true;
                                        statusDisplay.setLine(3, "Need Online (9F27=null)", true);

                                    } else {

                                        byte _9f27 = (byte) ((b_9f27[0] & 0xC0) >> 6);

                                        if (_9f27 == 0) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (AAC)");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexString(b_9f27) + " (AAC) " + true);

                                            WatchTransHelper.getInstance().ready = false;

                                            WatchTransHelper.getInstance().setState(91);
                                            statusDisplay.setLine(2, "DECLINED", true);
                                            hideProgressOnUi();
                                            showErrorOnUi("DECLINED / NOT ACCEPTED");
                                            return;

                                        } else if (_9f27 == 1) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (TC)");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexString(b_9f27) + " (TC)" + true);

                                            WatchTransHelper.getInstance().ready = false;

                                            WatchTransHelper.getInstance().setState(90);
                                            statusDisplay.setLine(2, "APPROVED (Offline)", true);
                                            return;

                                        } else if (_9f27 == 2) {

                                            Log.d("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (ARQC)");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexString(b_9f27) + " (ARQC)" + true);

                                            WatchTransHelper.getInstance().ready = true;

                                        } else {

                                            Log.e("", "       9F27=" + HexUtil.toHexString(b_9f27) + " (AAR) unsupported !!!");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexString(b_9f27) + " (AAR)" + true);

                                            WatchTransHelper.getInstance().ready = true;
                                            statusDisplay.setLine(3, "Need Online (AAR)", true);
                                        }

                                        byte _9f27_b4 = (byte) ((b_9f27[0] & 0x08) >> 3);
                                        if (_9f27_b4 == 1) {

                                            Log.d("", "       need advice");

                                        }
                                    }

                                    WatchTransHelper.getInstance().setState(21);

                                    deviceEventHandler.sendEmptyMessage(1026);
                                }
                            }
                        }
                    }).start();

                    break;
                case 1024:

                    // Asks the reader for an online PIN when keyReady is set. The block comes back
                    // as message 1025. Without keyReady the case does nothing.
                    if (WatchTransHelper.getInstance().keyReady) {

                        pinBypassed = false;

                        int offset = 0;
                        int number = 1;
                        // In the log loop, the first entry is printed only when it is 0, so this
                        // array logs as 4 6 12. The whole array goes to getPinBlock.
                        int[] allowed_pin_len = {1, 4, 6, 12};
                        int timeout = 30;

                        Logger.log("Enter Online PIN*** getPinBlock()" + false);
                        Logger.log("    timeout=" + timeout + false);

                        String info = "";

                        for (int i = 0; i < allowed_pin_len.length; i++) {
                            if (i == 0) {
                                if (allowed_pin_len[0] == 0) {
                                    info += "0 ";
                                }
                            } else {
                                info += allowed_pin_len[i] + " ";
                            }
                        }

                        Logger.log("    allowed_pin_len=" + info + true);

                        statusDisplay.setLine(2, "Please Enter Online PIN", true);
                        WatchTransHelper.getInstance().setState(20);

                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                            WatchTransHelper.getInstance().anfuDevice.getPinBlock(timeout, allowed_pin_len, offset, pinBypassAllowed, number);
                        } else {
                            WatchTransHelper.getInstance().mantraDevice.getPinBlock(timeout, allowed_pin_len, offset, pinBypassAllowed, number);
                        }
                        return;
                    }

                    break;
                case 1025:
                    Logger.log(">>> onReturnPinBlock()" + true);

                    // An empty PINBLOCK counts as a bypass: chipMode is set and no block is
                    // stored. Otherwise the block is kept in WatchTransHelper.errorMessage,
                    // despite its name, and in pinBlock for validateTransaction.
                    if (WatchTransHelper.getInstance().responseFields.get("PINBLOCK").length() == 0) {

                        WatchTransHelper.getInstance().errorMessage = "";
                        WatchTransHelper.getInstance().chipMode = true;
                        Logger.log("    press ENTER directlly" + true);

                    } else {
                        WatchTransHelper.getInstance().errorMessage = WatchTransHelper.getInstance().responseFields.get("PINBLOCK");
                        Logger.log("    pinblock=****" + true);
                        WatchTransHelper.getInstance().chipMode = false;

                        pinBlock = WatchTransHelper.getInstance().errorMessage;
                    }

                    // Only the magnetic path goes on by itself to 1026. Chip reads only log here
                    // and wait for the kernel's next card message.
                    if (WatchTransHelper.getInstance().ready) {

                        if (WatchTransHelper.getInstance().swipeMode) {
                            deviceEventHandler.sendEmptyMessage(1026);
                        } else if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                            if (WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.IC_CARD) {
                                Logger.log("GAC1" + true);
                            } else {
                                Logger.log("Wait CardInfo from Kernel" + true);
                            }
                        } else {
                            if (WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.IC_CARD) {
                                Logger.log("GAC1" + true);
                            } else {
                                Logger.log("Wait CardInfo from Kernel" + true);
                            }
                        }

                    } else {

                        // Reaching this point without ready set terminates the flow with state 92
                        // and a status line only.
                        WatchTransHelper.getInstance().setState(92);
                        Logger.log("TERMINATE" + "why needn't online after entering the PIN ???" + true);
                        statusDisplay.setLine(2, "TERMINATE", true);

                    }

                    break;
                case 1026:

                    // An empty errorMessage with chipMode false means no PIN was collected and
                    // none was bypassed. The flow then queues a PIN request through 1024 and sets
                    // pinBypassed before submitTransaction runs. When case 1024 handles the queued
                    // message, it clears pinBypassed again.
                    if (WatchTransHelper.getInstance().errorMessage.length() == 0 && !WatchTransHelper.getInstance().chipMode) {

                        Logger.log("no pinblock, and not 'bypass PIN'" + false);
                        Logger.log("so it's CVM not choose the 'Online PIN'" + false);
                        Logger.log("popup window to enter PIN manually" + false);

                        WatchTransHelper.getInstance().keyReady = true;
                        WatchTransHelper.getInstance().errorCode = 0;
                        WatchTransHelper.getInstance().swipeMode = true;
                        pinBypassed = true;

                        deviceEventHandler.sendEmptyMessage(1024);
                        ((MainTransactionActivity) getActivity()).submitTransaction();

                    } else {

                        Logger.log("Online Comm" + true);

                        // With a PIN or a bypass, the loading dialog is hidden and the activity
                        // submits the online request.
                        hideProgressOnUi();
                        ((MainTransactionActivity) getActivity()).submitTransaction();
                    }

                    break;
                case 1030:
                    Logger.log(">>> onPressCancelKey()" + true);

                    // A cancel from the keypad or from the swiper only updates the state and the
                    // status text. No dialog or client response follows.
                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE" + "Opeation canceled" + true);
                    statusDisplay.setLine(2, "Operation Canceled", true);
                    break;
                case 1031:
                    Logger.log(">>> onCancelSwiper()" + true);

                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE" + "Opeation canceled(2)" + true);
                    statusDisplay.setLine(2, "Operation Canceled(2)", true);

                    break;
                case 1040: {

                    Logger.log(">>> onPBOCTwo()" + false);

                    // emvResult 1 is the card's approval after the host reply. Any other value
                    // counts as declined.
                    if (WatchTransHelper.getInstance().emvResult == 1)
                        Logger.log("    result=" + WatchTransHelper.getInstance().emvResult + " (Approved)" + false);
                    else
                        Logger.log("    result=" + WatchTransHelper.getInstance().emvResult + " (Declined)" + false);

                    Logger.log("    chipdata=" + WatchTransHelper.getInstance().chipData + false);

                    if (WatchTransHelper.getInstance().chipData != null) {
                        // 0xDF31 holds the issuer script result inside chipData, the chip data
                        // returned after the second cryptogram.
                        WatchTransHelper.getInstance().responseBytes = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().chipData), 0, 0xDF31, true);
                    }

                    if (WatchTransHelper.getInstance().responseBytes != null) {
                        Logger.log("    Issuer Script Result (DF31)=" + HexUtil.toHexString(WatchTransHelper.getInstance().responseBytes) + false);
                    } else {
                        Logger.log("    Issuer Script Result (DF31)=null" + true);
                    }

                    // The TVR and TSI read only feeds the log, so the approval handling below runs
                    // without waiting for this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                    String expected_tags = "959B";
                    Logger.log("*** getEMVTlvDataList()" + false);
                    Logger.log("   expected_tags: " + expected_tags + false);
                    // The list is read on this worker thread, because flag 128 is raised by case
                    // 1082 on the handler's thread. Flags are cleared first so an older 128 does
                    // not satisfy the wait.
                    WatchTransHelper.getInstance().afHelper.clearFlags();
                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        WatchTransHelper.getInstance().anfuDevice.getEmvTlvDataList(expected_tags);
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getEMVTlvDataList(expected_tags);
                    }

                    int ret = waitForDeviceResult(128, "getEMVTlvDataList");

                    if (ret != 0) {
                        Logger.log("failed" + true);
                    }

                    if (WatchTransHelper.getInstance().lastMessage != null && WatchTransHelper.getInstance().lastMessage.length() > 0) {
                        Log.d(logTag, "TLV List from Kernel");
                        byte[] buff = HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage);
                        TlvParser.collectTlvs(logTag, "          ", buff, 0, null, true);
                    }

                    Logger.log("    " + WatchTransHelper.getInstance().lastMessage + true);

                    byte[] tag95 = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage), 0, 0x95, true);
                    byte[] tag9b = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage), 0, 0x9B, true);

                    Logger.log("    95(TVR)=" + HexUtil.toHexString(tag95) + false);
                    Logger.log("    9B(TSI)=" + HexUtil.toHexString(tag9b) + true);
                        }
                    }).start();
                    // The card's result sets the final state: 1 is approved with state 90, and any
                    // other value is declined with state 91.
                    if (WatchTransHelper.getInstance().emvResult == 1) {
                        WatchTransHelper.getInstance().setState(90);
                        Logger.log("APPROVED" + true);
                        statusDisplay.setLine(2, "APPROVED", false);
                        statusDisplay.setLine(3, "", true);
                    } else {
                        WatchTransHelper.getInstance().setState(91);
                        Logger.log("DECLINED " + true);
                        statusDisplay.setLine(2, "DECLINED", false);
                        statusDisplay.setLine(3, "", true);

                        // acquirerName holds the host response code copied in
                        // processOnlineResponse. A host 00 with a card decline needs a reversal.
                        // An earlier 21 from handleFallback is kept; otherwise E1 is chosen.
                        if (WatchTransHelper.getInstance().acquirerName.equals("00")) {
                            Logger.log("host approved, but card rejected." + false);

                            Logger.log("Need Reversal" + true);
                            statusDisplay.setLine(3, "Need Reversal", true);

                            if (!WatchTransHelper.getInstance().reversalCode.equals("21")) {
                                WatchTransHelper.getInstance().reversalCode = "E1";
                            }
                        }
                    }

                    byte[] script_data71 = null;
                    if (WatchTransHelper.getInstance().chipData != null) {
                        // When the chip data carries a DF31 value, it is stored under both 0xDF31
                        // and 40795 (0x9F5B). field55 is then rebuilt into WatchTransHelper.track2
                        // and pinRequired is set.
                        WatchTransHelper.getInstance().responseBytes = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().chipData), 0, 0xDF31, true);
                        if (WatchTransHelper.getInstance().responseBytes != null) {
                            Log.i(logTag, "   ** Issuer Script Result (DF31): " + HexUtil.toHexString(WatchTransHelper.getInstance().responseBytes));
                            WatchTransHelper.getInstance().responseBlocks.put(0xDF31, WatchTransHelper.getInstance().responseBytes);
                            WatchTransHelper.getInstance().responseBlocks.put(40795, WatchTransHelper.getInstance().responseBytes);

                            int[] expected_tags_b = new int[]{57090, 65328, 65329, 149, 40758, 40742, 40743, 40795, 24356, 40730, 40707,
                                40755, 40720, 40759, 156, 154, 40706, 24362, 130, 40756, 40757, 40734, 132,
                                40713, 40769, 40711};

                            String field55 = buildField55(expected_tags_b);

                            WatchTransHelper.getInstance().pinRequired = true;
                            WatchTransHelper.getInstance().track2 = field55;

                        } else {
                            Log.i(logTag, "   ** Issuer Script Result (DF31): null");
                        }
                    }

                    // Closes the wait dialog that processOnlineResponse opened before sending the
                    // host reply to the card.
                    hideWaitDialog();

                    // Completion depends on the host code alone. onTransactionComplete then
                    // branches on the card's emvResult, and a card decline there leads to a
                    // reversal for reference 171.
                    if (WatchTransHelper.getInstance().acquirerName.equals("00")) {

                        onTransactionComplete(WatchTransHelper.getInstance().emvResult, script_data71);

                        Log.i(logTag, "ooo getEMVLogs()");
                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                            WatchTransHelper.getInstance().anfuDevice.getEmvLogs();
                        } else {
                            WatchTransHelper.getInstance().mantraDevice.getEMVLogs();
                        }
                        hideProgressOnUi();

                    } else {

                        hideProgressOnUi();
                        String errMsg;

                        // deviceName carries tradeHandler's host message here. A fail prefix is
                        // removed, so failLimit exceeded becomes Limit exceeded. With no message,
                        // Transaction Failed is reported, and either way the client gets
                        // SendClientResponseTask 0.
                        if (!TextUtils.isEmpty(WatchTransHelper.getInstance().deviceName)) {
                            if (WatchTransHelper.getInstance().deviceName.startsWith("fail")) {
                                errMsg = WatchTransHelper.getInstance().deviceName.substring(4);
                            } else {
                                errMsg = WatchTransHelper.getInstance().deviceName;
                            }

                            ErrorSingletone.getFreshInstance().setErrorMessage(errMsg);

                        } else {
                            ErrorSingletone.getFreshInstance().setErrorMessage("Transaction Failed");
                        }

                        new SendClientResponseTask(context, finishHandler).execute(0);
                    }
                    break;
                }
                case 1041: {

                    Logger.log("Signature" + true);
                    String sign_type;
                    // Stages 1 to 3 have a signature label. Any other stage leaves the case
                    // without showing a pad.
                    switch (WatchTransHelper.getInstance().stage) {
                        case 1:
                            sign_type = "Withdrawl";
                            break;
                        case 2:
                            sign_type = "Purchase";
                            break;
                        case 3:
                            sign_type = "Enquiry";
                            break;
                        default:
                            return;
                    }
                    showSignaturePad(sign_type, WatchTransHelper.getInstance().amount.floatValue(), WatchTransHelper.getInstance().surcharge.floatValue());
                    break;
                }
                case 1050:

                    Logger.log(">>> onTimeout() " + true);

                    // Flag 16384 (0x4000) wakes any thread in waitForDeviceResult. Because that
                    // thread's own flag is missing, its wait reports failure.
                    WatchTransHelper.getInstance().afHelper.addFlags(16384);

                    if (firmwareProgress != null) {
                        firmwareProgress.dismiss();
                    }

                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE Opeation timeout " + true);
                    statusDisplay.setLine(4, "", false);
                    statusDisplay.setLine(2, "Operation timeout", true);

                    break;
                case 1051:

                    // errorCodeType 1 selects table 1 of ErrorCodeTable for the logged and shown
                    // text. Any other type uses table 2.
                    if (WatchTransHelper.getInstance().errorCodeType == 1) {
                        Logger.log(">>> onError()" + false);
                        Logger.log("    code=" + WatchTransHelper.getInstance().lastErrorCode + false);
                        Logger.log("    " + ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 1) + true);
                    } else {
                        Logger.log(">>> onEMVErrorCode()" + false);
                        Logger.log("    code=" + WatchTransHelper.getInstance().lastErrorCode + true);
                        Logger.log("    " + ErrorCodeTable.getInstance().getDescription(WatchTransHelper.getInstance().lastErrorCode, 2) + false);
                        Logger.log("    " + ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 2) + true);
                    }

                    Log.i("", "ooo getEMVLogs()");
                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        WatchTransHelper.getInstance().anfuDevice.getEmvLogs();
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getEMVLogs();
                    }

                    // Flag 4096 (0x1000) releases a thread blocked in waitForDeviceResult.
                    // handleFallback then chooses between fallback, reversal and an error message.
                    WatchTransHelper.getInstance().afHelper.addFlags(4096);

                    if (firmwareProgress != null) {
                        firmwareProgress.dismiss();
                    }

                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE onError " + true);
                    statusDisplay.setLine(2, "Error, code=" + WatchTransHelper.getInstance().lastErrorCode, true);

                    if (WatchTransHelper.getInstance().errorCodeType == 1)
                        statusDisplay.setLine(4, ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 1), true);
                    else
                        statusDisplay.setLine(4, ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 2), true);

                    handleFallback();
                    break;

                case 1060:
                    Logger.log(">>> onGetESignatureData()" + true);
                    break;
                case 1061:
                    Logger.log(">>> onGenerateQRCodeSuccess()" + true);
                    break;
                case 1062:
                    Logger.log(">>> onSetDateTimeSuccess()" + true);
                    // Flags raised in these cases satisfy waitForDeviceResult: 32 for the battery
                    // query, 128 for getEMVTlvDataList and 256 for setEMVTlvData. 1, 4, 8, 16 and
                    // 64 are raised the same way for the other replies.
                    WatchTransHelper.getInstance().afHelper.addFlags(4);
                    break;
                case 1063:
                    Logger.log(">>> onDeviceCurrentTime()" + true);
                    break;
                case 1064:
                    Logger.log(">>> onReturnDeviceInfo()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(1);
                    break;
                case 1065:
                    Logger.log(">>> onDeviceBatteryParam()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(32);
                    break;
                case 1066:
                    Logger.log(">>> onModifyDeviceKsnSuccess()" + true);
                    break;
                case 1067:
                    Logger.log(">>> onModifyDeviceTitleNameSuccess()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(8);
                    break;
                case 1068:
                    Logger.log(">>> onModifyBluetoothNameSuccess()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(16);
                    break;
                case 1069:
                    Logger.log(">>> onReturnDeviceLog()" + true);
                    break;
                case 1070:
                    if (firmwareProgress != null) {
                        firmwareProgress.dismiss();
                        firmwareProgress = null;
                    }
                    Logger.log(">>> onUpdataFirmwareSuccess()" + true);
                    Logger.log("Finished successful" + true);
                    break;
                case 1071: {
                    // msg.obj is a fraction, so 0.5 sets the progress bar to 50.
                    float process = (Float) msg.obj;
                    if (firmwareProgress != null) {
                        firmwareProgress.setProgress((int) (process * 100));
                    }
                    Logger.log(">>> onUpdataFirmwareProcess() " + process + true);
                    break;
                }
                case 1080:
                    Logger.log(">>> onReturnMoney()" + true);
                    break;

                case 1081:
                    Logger.log(">>> onAIDUpdatedSuccess()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(64);
                    break;

                case 1082:
                    Logger.log(">>> onGetEMVTlvDataList()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(128);
                    break;

                case 1083:
                    Logger.log(">>> onSetEMVTlvDataSuccess()" + true);
                    WatchTransHelper.getInstance().afHelper.addFlags(256);
                    break;
                default:
                    break;
            }
        }
    };
    final int modeSwipe = 1;
    final int modeInsert = 2;

    /**
     * Chooses the first step from the stored settings. Without a stored reader address, the pair
     * dialog opens. With one, a passing Utils.checkLogonUserIdAndHwNumber goes straight to
     * connectReader. A failing check runs initTransaction(0), which logs on and loads keys first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_micro_atm_emv, container, false);
        subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        subtitleView.setText(((MainTransactionActivity) getActivity()).transactionTitle);
        context = getActivity();
        tagConfig = new EmvTagCodes();
        progressDialog = new ProgressDialog(context);
        keyBundle = new KeyValueFlag();
        txnDetails = LargeStringBean.getFreshInstance();
        progressDialog.setCancelable(false);

        // The reader family defaults to PAX when nothing is stored.
        // AppConstants.selectedPinpadDevice is static and steers every branch in this class.
        AppConstants.selectedPinpadDevice = PrefsManager.getInstance(context).getInt(PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);

        // BT_NONPIN_ADDRESS and BT_NONPIN_NAME default to 0, which every method here treats as not
        // paired.
        SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
        String deviceName = preference.getString("BT_NONPIN_NAME", "0");
        context = getActivity();
        tagConfig = new EmvTagCodes();

        // The fields deviceAddress and deviceName are set only when a pairing exists; the locals
        // above shadow them.
        if (deviceAddress == null || deviceAddress.length() < 0 || deviceAddress.equalsIgnoreCase("0")) {

            showPairDeviceDialog();

        } else {
            this.deviceAddress = deviceAddress;
            this.deviceName = deviceName;

            if (Utils.checkLogonUserIdAndHwNumber(context)) {

                connectMode = 1;
                connectReader();

            } else {
                initTransaction(0);
            }

        }

        return view;
    }

    /**
     * Registers for the ResultHolder events handled in onEventMainThread. onDestroyView
     * unregisters.
     */
    @Override
    public void onResume() {
        super.onResume();
        FinoApplication.getApp().register(this);
    }

    @Override
    public void onDestroyView() {
        Log.e("MicroAtmEMVFragment", "onDestroyView: ");
        FinoApplication.getApp().unregister(this);
        super.onDestroyView();
    }

    /**
     * Must be called before finishHandler receives a success message, because that path
     * dereferences transactionActivity.
     */
    public void setTransactionActivity(MainTransactionActivity mainActivity) {
        transactionActivity = mainActivity;
    }

    /**
     * Entry to the card step once logon and keys are done. For PAX, an open link shows the card
     * prompt and runs configureAndStartTransaction one second later; a closed link reconnects
     * first and continues from the connect event. For the other readers, a listener routed to
     * deviceEventHandler is attached, and startPairingFlow connects. Messages 1010, 1017 and 1014
     * then start the card prompt.
     */
    public void connectReader() {

        // Mode 1 makes the coming 1010 message go to the battery check instead of another logon.
        connectMode = 1;
        SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
        String deviceName = preference.getString("BT_NONPIN_NAME", "0");

        if (deviceAddress == null || deviceAddress.trim().equals("") || deviceAddress.trim().equals("0")) {

            showPairDeviceDialog();

        } else {

            // The preference values are only checked for pairing here. The PAX connect and the
            // pairing flow read the address again themselves.
            if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {

                if (FinoApplication.getEasyLinkSdkManager().isConnected()) {

                    swipeProgress = new LoadingDialog(context, getString(R.string.str_insert_swipe_msg));
                    swipeProgress.show();
                    Handler handler = new Handler();
                    handler.postDelayed(pollRunnable, 1000);

                } else {
                    connectInBackground(deviceName, deviceAddress);
                }

            } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {

                if (Utils.isAF60SWatchDataDeviceSelected(context)) {

                    // swipeProgress is passed to the listener as it currently stands, before
                    // startPairingFlow replaces it with a new dialog.
                    TransactionFlowListener listener = new TransactionFlowListener("MainTransactionActivity", getContext(), swipeProgress);
                    listener.setHandler(deviceEventHandler);
                    if (WatchTransHelper.getInstance().anfuDevice == null) {
                        WatchTransHelper.getInstance().anfuDevice = new com.zenrebex.pos.library.swipe.SwipeController(getContext(), listener);
                    } else {
                        WatchTransHelper.getInstance().anfuDevice.callback = listener;
                    }

                    startPairingFlow();

                } else {

                    TransactionFlowListener2 listener = new TransactionFlowListener2("MainTransactionActivity", getContext(), swipeProgress);
                    listener.setHandler(deviceEventHandler);

                    if (WatchTransHelper.getInstance().mantraDevice == null) {
                        WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(getContext(), listener);
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.listener = listener;
                    }

                    startPairingFlow();
                }
            }
        }
    }

    /**
     * Only PAX does anything here. configureAndStartTransaction runs on FinoApplication's
     * background runner because it chains many EasyLink calls that each return the reader's result
     * code. Exceptions from scheduling are printed and dropped.
     */
    private void runDeviceSetupAsync() {
        try {
            if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
                FinoApplication.getApp().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        configureAndStartTransaction();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shown for codes 95 and 96. 96 includes the 0x60 that the read methods return for a bad track
     * 2. Swipe shows a new prompt and repeats the whole PAX setup; Cancel closes the activity.
     */
    private void showSwipeDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(getString(R.string.str_pin_pad_swipe_card));
        builder.setPositiveButton(getString(R.string.str_pin_pad_swipe_btn),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    swipeProgress = new LoadingDialog(context, getString(R.string.str_insert_swipe_msg));
                    swipeProgress.show();
                    runDeviceSetupAsync();
                }
            });
        builder.setNegativeButton(getString(R.string.str_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });

        AlertDialog alert = builder.create();
        // The later setCancelable(false) wins, so the back key cannot close the dialog. The title
        // set on the builder is replaced by str_pair_device.
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.str_pair_device));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Checks the card data before the online request. Returns false while pinBypassed is set.
     * Shows a dialog and returns false when the PIN block or track 2 is empty, the text null, or
     * track 2 has fewer than 21 characters. On success it writes the card data into txnDetails as
     * noted at that field and sets setAddress to 1.
     */
    public boolean validateTransaction() {
        if (pinBypassed) {
            return false;
        }

        if (TextUtils.isEmpty(pinBlock) || TextUtils.isEmpty(track2)) {
            Utils.showOneBtnDialogActDismiss(getActivity(), AppConstants.alertTitle, getString(R.string.str_no_pinpad_insert_compulsory), false);
            return false;
        } else if (pinBlock.equalsIgnoreCase("") || track2.trim().equalsIgnoreCase("null") || track2.trim().isEmpty() || track2.trim().length() < 21) {
            Utils.showOneBtnDialogActDismiss(getActivity(), AppConstants.alertTitle, getString(R.string.str_no_pinpad_insert_compulsory), false);
            return false;
        }
        txnDetails.setClientName(track2);
        txnDetails.setTerminalId(pinBlock);
        txnDetails.setClientCode(pan);
        txnDetails.setMobileNo(chipData);
        txnDetails.setEmail(sequenceNumber);
        txnDetails.setAddress("1");

        return true;
    }

    /**
     * Request 102 comes from openDeviceSettings. OK retries connectReader. Cancel finishes the
     * activity with RESULT_OK and an ErrorDtls extra holding ValueBean's value plus a pipe, or an
     * empty string.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 102:

                if (resultCode == Activity.RESULT_OK) {

                    connectReader();

                } else if (resultCode == Activity.RESULT_CANCELED) {

                    Intent errorIntent = new Intent();

                    if (!ValueBean.getInstance().getValue().equalsIgnoreCase("")) {
                        errorIntent.putExtra("ErrorDtls", ValueBean.getInstance().getValue() + "|");
                    } else {
                        errorIntent.putExtra("ErrorDtls", "");
                    }
                    ((Activity) context).setResult(Activity.RESULT_OK, errorIntent);
                    ((Activity) context).finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on a background thread. Each EasyLink step must return 0 before the next one runs, and
     * the first non-zero code goes to reportTxnFailed. The card type read from tagSetEight then
     * picks the magnetic or chip read, and success posts TXN_SUCCESS for onEventMainThread.
     */
    private void configureAndStartTransaction() {
        int ret = -1;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetFifteen(), output);
        Logger.log("MicroAtmEMVFragment setData: SWIPE DISABLED :" + ret);
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        ret = sendTransactionData();
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        ByteArrayOutputStream output1 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetFive(), output1);
        Logger.log("MicroAtmEMVFragment start trans: pin reset code:" + ret);
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        ByteArrayOutputStream output2 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x02, 0x09, 0x01, 0x01}, output2);
        Logger.log("MicroAtmEMVFragment start trans: pin reset code:" + ret);
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        ByteArrayOutputStream output3 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetEleven(), output3);
        Logger.log("MicroAtmEMVFragment start trans: pin reset code:" + ret);
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        // startTransaction returning 4046 is treated like 0 and the flow continues.
        ret = FinoApplication.getEasyLinkSdkManager().startTransaction();
        Logger.log("MicroAtmEMVFragment start trans: ret = " + ret);
        if (ret != 0 && ret != 4046) {
            reportTxnFailed(ret);
            return;
        }

        ByteArrayOutputStream output4 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetEight(), output4);
        Logger.log("MicroAtmEMVFragment get card type: ret = " + ret + "  " + Arrays.toString(output4.toByteArray()));

        Logger.log("MicroAtmEMVFragment get card type: " + HexUtils.toHexString(output4.toByteArray()));
        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        ret = readCardDataBranch(output4);

        if (ret != 0) {
            reportTxnFailed(ret);
            return;
        }

        swipeProgress.dismiss();
        FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.TXN_SUCCESS));
    }

    /**
     * Dismisses the prompt and posts TXN_FAILED with the code, which handleEventError turns into a
     * dialog. A PAX code of 0x9999 also offers the parameter file download on the UI thread, so
     * that code leads to two dialogs.
     */
    private void reportTxnFailed(int responseCode) {
        if (swipeProgress != null && swipeProgress.isShowing()) {
            swipeProgress.dismiss();
        }

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX && responseCode == 0x9999) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Utils.DialogTwoButton(context, new DialogChoiceListener() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    Intent intent = new Intent(context, EmvFileDownloadActivity.class);
                    intent.putExtra("isParamFileDownload", true);
                    intent.putExtra("name", deviceName);
                    intent.putExtra("address", deviceAddress);
                    startActivity(intent);
                }

                @Override
                public void onNegative(DialogInterface dialog) {
                    dialog.dismiss();
                    ((Activity) context).finish();
                }
            }, context.getString(R.string.STR_INFO), context.getString(R.string.err_emv_param_files_not_uploaded), context.getString(R.string.STR_UPDATE), context.getString(R.string.str_cancel), false);
                }
            });
        }
        ResultHolder resultHolder = new ResultHolder(ResultHolder.ResultStatus.TXN_FAILED, responseCode);
        FinoApplication.getApp().doEvent(resultHolder);
    }

    /**
     * Builds the transaction TLVs, writes tag sets ten, two and one, then sends the list, and
     * returns the first non-zero result. The amount from StringHolderBean.getCardNo is formatted
     * with two decimals and stripped of the point, so 1500.5 becomes 150050. Its BCD bytes are
     * copied to the end of a 6-byte array, leaving zeros in front.
     */
    private int sendTransactionData() {
        int ret = -1;

        ArrayList<TLVDataObject> transactionArray = new ArrayList<TLVDataObject>();

        int totalAmountLength = 6;
        DecimalFormat df = new DecimalFormat("#####0.00");

        // parseAmount turns a missing or non-numeric amount into 0.0, which formats as 0.00.
        String totalAmountValue = df.format(parseAmount(StringHolderBean.getInstance().getCardNo()));
        byte[] totalAmountHexValue = new byte[totalAmountLength];
        byte[] totalAmountHexValueTemp = HexUtils.toBcd(totalAmountValue.replace(".", ""));
        System.arraycopy(totalAmountHexValueTemp, 0, totalAmountHexValue, totalAmountLength - totalAmountHexValueTemp.length, totalAmountHexValueTemp.length);
        transactionArray.add(new TLVDataObject(tagConfig.getTagAmount(), totalAmountHexValue));

        totalAmountHexValue = new byte[totalAmountLength];
        totalAmountHexValueTemp = HexUtils.toBcd("000000000000".replace(".", ""));
        System.arraycopy(totalAmountHexValueTemp, 0, totalAmountHexValue, totalAmountLength - totalAmountHexValueTemp.length, totalAmountHexValueTemp.length);

        // The transaction type comes from TransactionCodes for references 172 and 171. Any other
        // reference adds no type tag.
        if (StringHolderBean.getInstance().getReferenceNo().trim().equalsIgnoreCase("172")) {
            transactionArray.add(new TLVDataObject(tagConfig.getTagTransactionType(), TransactionCodes.getCode172()));
        } else if (StringHolderBean.getInstance().getReferenceNo().trim().equalsIgnoreCase("171")) {
            transactionArray.add(new TLVDataObject(tagConfig.getTagTransactionType(), TransactionCodes.getCode171()));

        }
        transactionArray.add(new TLVDataObject(tagConfig.getTagCurrencyCode(), new byte[]{0x03, 0x56}));
        ByteArrayOutputStream dataOutput10 = new ByteArrayOutputStream();
        int retMerchantCat = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.TRANSACTION_DATA, tagConfig.getTagSetTen(), dataOutput10);
        Logger.log("MicroAtmEMVFragment setData: retMerchantCat :" + retMerchantCat);
        if (retMerchantCat != 0) {
            return retMerchantCat;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetTwo(), output);
        Logger.log("MicroAtmEMVFragment setData: TDK :" + ret);
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream output2 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetOne(), output2);
        Logger.log("MicroAtmEMVFragment setData: TPK :" + ret);
        if (ret != 0) {
            return ret;
        }

        transactionArray.add(new TLVDataObject(tagConfig.getTagCurrencyExponent(), new byte[]{0x02}));
        ByteArrayOutputStream output1 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.TRANSACTION_DATA, transactionArray, output1);
        return ret;
    }


    /**
     * The last byte of the card-type reply picks the branch: 0x01 or 0x02 take the magnetic read,
     * and anything else takes the chip read.
     */
    private int readCardDataBranch(ByteArrayOutputStream data) {
        int ret = -1;

        if (data.toByteArray()[data.size() - 1] == 0x01 || data.toByteArray()[data.size() - 1] == 0x02) {
            ret = readTrack2();
        } else {
            ret = readChipCardData();
        }
        return ret;
    }

    /**
     * Reads track 2 with the first five reply bytes skipped and rejects short data with 0x60. It
     * then writes tag set one and reads the PIN block. 0x60 is 96, which reportTxnFailed and
     * handleEventError turn into the swipe dialog, so a bad read asks for the card again.
     */
    private int readTrack2() {
        // MSR Branch
        int ret = -1;
        msrMode = false;
        ByteArrayOutputStream output9 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetSix(), output9);
        Logger.log("MicroAtmEMVFragment get track2: ret = " + ret);
        track2 = HexUtils.toHexString(output9.toByteArray(), 5, output9.toByteArray().length - 5);
        Logger.log("MicroAtmEMVFragment goMSRBranch: ****");

        if (track2 == null) {
            // retry
            return 0x60;
        }

        if (track2.trim().isEmpty() || track2.trim().equalsIgnoreCase("null") || track2.trim().length() < 21) {
            // retry
            return 0x60;
        }

        ByteArrayOutputStream output2 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().setData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetOne(), output2);
        Logger.log("MicroAtmEMVFragment setData TPK :" + ret);
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream output7 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetThirteen(), output7);
        Logger.log("MicroAtmEMVFragment get pin block: " + ret);
        // pinBlock is assigned before ret is checked, so a failed read still replaces the previous
        // value.
        pinBlock = HexUtils.toHexString(output7.toByteArray(), 5, output7.toByteArray().length - 5);
        if (ret != 0) {
            return ret;
        }

        return ret;

    }

    /**
     * Chip path. Reads the EMV data into chipData, then track 2, the card sequence number and the
     * PIN block. If the PIN block reply is empty, getPinBlock asks for the PIN on the reader. A
     * short track 2 returns 0x60, as on the magnetic path.
     */
    private int readChipCardData() {
        int ret;
        // Chip / contactless branch

        msrMode = true;
        ByteArrayOutputStream output11 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.TRANSACTION_DATA, tagConfig.getTagSetTwelve(), output11);
        Logger.log("MicroAtmEMVFragment Emv Data =****");
        // Two reply bytes are skipped here, five for track 2 and four for the sequence number. The
        // fixed suffix is tag 9F03 with length 06 and six zero bytes.
        chipData = HexUtils.toHexString(output11.toByteArray(), 2, output11.toByteArray().length - 2);
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: Constants.CHIPDATA  ->>****");
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: result   ->>" + ret);
        chipData = chipData + "9F0306000000000000";

        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream output17 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetSix(), output17);
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: track2Data not split->>****");

        if (ret != 0) {
            return ret;
        }

        track2 = HexUtils.toHexString(output17.toByteArray(), 5, output17.toByteArray().length - 5);

        Logger.log("MicroAtmEMVFragment goNotMSRBranch: track2Data->>****");
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: result   ->>" + ret);

        if (track2 == null) {
            // retry
            return 0x60;
        }

        if (track2.trim().isEmpty() || track2.trim().equalsIgnoreCase("null") || track2.trim().length() < 21) {
            // retry
            return 0x60;
        }

        ByteArrayOutputStream byetSeqCard = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.TRANSACTION_DATA, tagConfig.getTagSetSeventeen(), byetSeqCard);
        Logger.log("MicroAtmEMVFragment get Data " + ret + " byetSeqCard->>" + HexUtils.toHexString(byetSeqCard.toByteArray(), 4, byetSeqCard.toByteArray().length - 4));
        // The first 4 bytes are skipped, and only the last two hex digits are kept. For example,
        // "0001" becomes "01".
        sequenceNumber = HexUtils.toHexString(byetSeqCard.toByteArray(), 4, byetSeqCard.toByteArray().length - 4);
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: result   ->>" + ret);
        // A failed read leaves three zeros, unlike the two digits kept on success.
        if (ret != 0) {
            sequenceNumber = "000";
        } else {
            sequenceNumber = sequenceNumber.substring((sequenceNumber.length() - 2));
        }
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: Constants.SEQNUMBER  ->>" + sequenceNumber);

        ByteArrayOutputStream output7 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetThirteen(), output7);
        Logger.log("MicroAtmEMVFragment get pin block: " + ret);
        pinBlock = HexUtils.toHexString(output7.toByteArray(), 5, output7.toByteArray().length - 5);
        Logger.log("MicroAtmEMVFragment goNotMSRBranch: result   ->>" + ret);
        if (ret != 0) {
            return ret;
        }

        // Only an empty, non-null block triggers the PIN prompt on the reader. The prompt's PIN
        // block replaces the empty one.
        if (pinBlock != null && pinBlock.trim().isEmpty()) {
            // read the PIN Block now
            ByteArrayOutputStream output3 = new ByteArrayOutputStream();
            ByteArrayOutputStream output4 = new ByteArrayOutputStream();
            ret = FinoApplication.getEasyLinkSdkManager().getPinBlock("", output3, output4);
            pinBlock = HexUtils.toHexString(output3.toByteArray());
            Logger.log("MicroAtmEMVFragment get pin block: " + ret);
            Logger.log("MicroAtmEMVFragment get pin block: " + ret + " KSN->>****");
            Logger.log("MicroAtmEMVFragment goNotMSRBranch: result   ->>" + ret);
            if (ret != 0) {
                return ret;
            }
        }

        return ret;
    }

    /**
     * Maps a PAX error code from the event to a reaction. 95 and 96 ask for the card again, 1007
     * offers the parameter download, and 9002 to 9004 offer a reconnect to the stored reader. The
     * listed 40xx codes get fixed texts, shown after the switch. Anything else shows
     * Utils.getResponseMessageForPax at once.
     */
    public void handleEventError(ResultHolder resultHolder) {

        if (swipeProgress != null && swipeProgress.isShowing()) {
            swipeProgress.dismiss();
        }

        String errMessage = "";
        switch ((Integer) resultHolder.getData()) {

            case 95:
            case 96:
                showSwipeDialog(getString(R.string.str_pin_pad_insert_swipe_card));
                break;

            case 1007:
                showReaderRetryDialog();
                break;

            case 4001:
            case 4002:
            case 4005:
            case 4006:
                errMessage = (getString(R.string.err_emv_transection_fail));
                break;
            case 4003:
                errMessage = (getString(R.string.err_emv_card_block));
                break;
            case 4008:
                errMessage = (getString(R.string.err_emv_transection_time_out));
                break;
            case 4011:
                errMessage = (getString(R.string.err_emv_not_accepted));
                break;
            case 4043:
                errMessage = (getString(R.string.err_emv_transection_fail));
                break;
            case 9002:
            case 9003:
            case 9004: {
                SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
                String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
                String deviceName = preference.getString("BT_NONPIN_NAME", "0");
                showReconnectDialog(Utils.getResponseMessageForPax((Integer) resultHolder.getData()), deviceName, deviceAddress, getString(R.string.str_reconnect));
                break;
            }
            default:
                Utils.showOneBtnDialogActDismiss(context, getString(R.string.STR_INFO), Utils.getResponseMessageForPax((Integer) resultHolder.getData()), false);
                break;
        }

        if (!errMessage.trim().isEmpty()) {
            Utils.showOneBtnDialogActDismiss(context, getString(R.string.STR_INFO), errMessage, false);
        }
    }

    /**
     * Reconnect shows a loading dialog and runs connectInBackground, whose CONNECT_CUST event
     * resumes the flow. Cancel closes the activity. The later setCancelable(false) wins.
     */
    private void showReconnectDialog(String message, final String deviceName, final String deviceAddress, String positiveBtnTxt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnTxt,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    swipeProgress = new LoadingDialog(context, getString(R.string.connection_pax));
                    swipeProgress.show();
                    connectInBackground(deviceName, deviceAddress);
                }
            });
        builder.setNegativeButton(getString(R.string.str_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.str_pair_device));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Runs on a background thread from connectInBackground. After BluetoothConnection.delay(3000)
     * it connects over Bluetooth. It then posts CONNECT_CUST_SUCCESS, or CONNECT_CUST_FAILED with
     * the EasyLink code, both handled in onEventMainThread.
     */
    private void connectBluetooth(String deviceName, String deviceAddress) {
        BluetoothConnection.getInstance().delay(3000);
        DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, deviceName, deviceAddress);
        int ret = FinoApplication.getEasyLinkSdkManager().connect(deviceInfo);

        if (ret == 0) {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_CUST_SUCCESS));
        } else {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_CUST_FAILED, ret));
        }
    }

    /**
     * Offered for code 1007. Unlike the dialog in reportTxnFailed, it starts the download without
     * the reader name and address.
     */
    private void showReaderRetryDialog() {
        Utils.DialogTwoButton(context, new DialogChoiceListener() {
            @Override
            public void onPositive(DialogInterface dialog) {
                Intent intent = new Intent(context, EmvFileDownloadActivity.class);
                intent.putExtra("isParamFileDownload", true);
                startActivity(intent);
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        }, context.getString(R.string.STR_INFO), context.getString(R.string.err_emv_param_files_not_uploaded), context.getString(R.string.STR_UPDATE), context.getString(R.string.str_cancel), false);
    }

    /**
     * The result returns to onActivityResult under request code 102.
     */
    public void openDeviceSettings() {
        Intent intent = new Intent(context, DeviceSettingActivity.class);
        startActivityForResult(intent, 102);
    }

    /**
     * The message depends on the reader family. Pair opens device settings, and Cancel closes the
     * activity. The dialog is not cancelable, so one of the two buttons must be used.
     */
    public void showPairDeviceDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setTitle(getString(R.string.STR_INFO));

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            builder.setMessage(getString(R.string.pax_not_connected));
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            builder.setMessage(getString(R.string.af60s_not_connected));
        } else {
            builder.setMessage(getString(R.string.pinpad_not_connected));
        }

        builder.setPositiveButton("Pair",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openDeviceSettings();
                }
            });
        builder.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();

                }
            });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);

        alert.show();
    }

    /**
     * Starts the logon (mode 0) or the transaction (any other mode). Nothing happens on devices
     * whose name contains Weipass. A connected PAX reader runs LogOnTask once in mode 0, or
     * connectOrStart otherwise; a disconnected one reconnects first. The second reader family goes
     * to connectAndPair.
     */
    public void initTransaction(int mode) {

        connectMode = mode;
        SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        final String hwSrNumber = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
        String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
        String deviceName = preference.getString("BT_NONPIN_NAME", "0");

        if (!Utils.getDeviceName().contains("Weipass")) {
            // A missing address, a missing hardware number, or a hardware number containing 0|null
            // opens the pair dialog instead of connecting.
            if (deviceAddress == null || deviceAddress.length() < 0 || deviceAddress.equalsIgnoreCase("0") || TextUtils.isEmpty(hwSrNumber) || hwSrNumber.contains("0|null")) {

                showPairDeviceDialog();

            } else {
                this.deviceAddress = deviceAddress;
                this.deviceName = deviceName;

                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {

                    if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                        // onlineTask stays set until keyLoadHandler runs, so a second call before
                        // the logon reply does nothing.
                        if (connectMode == 0) {
                            if (onlineTask == null) {
                                onlineTask = new LogOnTask(context, keyLoadHandler, hwSrNumber);
                                onlineTask.execute();
                            }
                        } else {
                            connectOrStart(deviceName, deviceAddress);
                        }

                    } else {
                        connectInBackground(deviceName, deviceAddress);

                    }
                } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                    connectAndPair(deviceName, deviceAddress);
                }
            }
        }
    }

    /**
     * Already connected or instantiated readers continue in connectReader. Others connect or pair
     * first.
     */
    private void connectOrStart(String deviceName, String deviceAddress) {

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {

            if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                connectReader();

            } else {
                connectInBackground(deviceName, deviceAddress);
            }
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {

                if (WatchTransHelper.getInstance().anfuDevice != null) {
                    connectReader();
                } else {
                    connectAndPair(deviceName, deviceAddress);
                }
            } else {

                if (WatchTransHelper.getInstance().mantraDevice != null) {
                    connectReader();
                } else {
                    connectAndPair(deviceName, deviceAddress);
                }
            }
        }
    }

    /**
     * PAX writes the TPK and then the TDK through writeTpk. The af60s family and the other reader
     * family import both keys at once through loadTpkTdk.
     */
    private void loadTpk(String encryptedTpk) {

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            writeTpk(encryptedTpk);
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            loadTpkTdk(encryptedTpk, keyBundle.getKey());
        }
    }

    private void loadTdk(String encryptedTdk) {

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            writeTdk(encryptedTdk);
        }
    }

    /**
     * Writes the encrypted TPK into the PAX key store and, on success, continues to the TDK from
     * keyBundle.getKey. A failure dismisses the progress dialog and reports the code through
     * reportTxnFailed.
     */
    private void writeTpk(String tpkEnc) {

        byte[] srcKeyValue = HexUtils.hexToBytes(tpkEnc);

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 0x1E);
        keyInfo.setSrcKeyType((byte) 0x02);
        keyInfo.setDstKeyIndex((byte) 0x20);
        keyInfo.setDstKeyLen((byte) srcKeyValue.length);
        keyInfo.setDstKeyType((byte) 0x03);
        keyInfo.setDstKeyValue(srcKeyValue);

        KcvInfo kcvInfo = new KcvInfo();
        kcvInfo.setCheckMode(0);

        int ret = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);

        Log.d("MicroAtmEMVFragment", "testWriteKey_EncryptTPK = " + ret);
        if (ret != 0) {
            dismissProgress();
            reportTxnFailed(ret);
            return;
        }

        loadTdk(keyBundle.getKey());
    }

    /**
     * Same write as writeTpk for the TDK. Success runs onKeysLoaded, and a failure ends the key
     * step with reportTxnFailed.
     */
    private void writeTdk(String tdkEnc) {

        byte[] srcKeyValue = HexUtils.hexToBytes(tdkEnc);

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 0x1E);
        keyInfo.setSrcKeyType((byte) 0x02);
        keyInfo.setDstKeyIndex((byte) 0x25);
        keyInfo.setDstKeyLen((byte) srcKeyValue.length);
        keyInfo.setDstKeyType((byte) 0x05);
        keyInfo.setDstKeyValue(srcKeyValue);

        KcvInfo kcvInfo = new KcvInfo();
        kcvInfo.setCheckMode(0);

        int ret = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);

        Log.d("MicroAtmEMVFragment", "testWriteKey_EncryptTDK = " + ret);
        if (ret != 0) {
            dismissProgress();
            reportTxnFailed(ret);
            return;
        }

        onKeysLoaded();
    }

    /**
     * Records LOGON_DATE as yyyy-MM-dd and USERID_HW_NUMBER as StringHolderBean.getAmount, a pipe
     * and the stored hardware number. It then closes the progress dialog and continues with
     * connectReader.
     */
    private void onKeysLoaded() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        PrefsManager.getInstance(context).putString(PrefKey.LOGON_DATE, "" + dateFormat.format(date));
        PrefsManager.getInstance(context).
            putString(PrefKey.USERID_HW_NUMBER, StringHolderBean.getInstance().getAmount() + "|" + PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null));

        dismissProgress();
        Logger.log("TPK & TLK Upload Success");

        connectReader();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the connect dialog. If Bluetooth is off, it switches it on with BluetoothConnection
     * and calls delay(2000) on the calling thread. connectBluetooth then runs on the background
     * runner.
     */
    private void connectInBackground(final String deviceName, final String deviceAddress) {
        progressDialog.setMessage(getString(R.string.connection_pax));
        progressDialog.show();
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothConnection.getInstance().setAdapterEnabled(true);
            BluetoothConnection.getInstance().delay(2000);
        }

        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                connectBluetooth(deviceName, deviceAddress);
            }
        });
    }

    /**
     * EventBus subscriber, run on the main thread, for the ResultHolder events this class posts. A
     * connect success goes to the card step if the logon check passes, or to LogOnTask otherwise.
     * TXN_SUCCESS resets ValueBean and has the activity submit; TXN_FAILED goes to
     * handleEventError.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultHolder result) {

        ResultHolder.ResultStatus status = (ResultHolder.ResultStatus) result.getStatus();

        switch (status) {
            case CONNECT_CUST_SUCCESS:
                if (Utils.checkLogonUserIdAndHwNumber(context)) {
                    swipeProgress = new LoadingDialog(context, getString(R.string.str_insert_swipe_msg));
                    swipeProgress.show();
                    runDeviceSetupAsync();
                } else {
                    String hwSrNumber = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
                    if (onlineTask == null) {
                        onlineTask = new LogOnTask(context, keyLoadHandler, hwSrNumber);
                        onlineTask.execute();
                    }
                }
                break;
            case CONNECT_CUST_FAILED:

                Log.e("MicroAtmEMVFragment", "onEventMainThread: " + BluetoothAdapter.getDefaultAdapter().isEnabled());

                // With the adapter off, each failure enables it and connects again. With the
                // adapter on, the code is shown by handleEventError.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    BluetoothConnection.getInstance().setAdapterEnabled(true);
                    BluetoothConnection.getInstance().delay(1000);
                    SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
                    String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
                    connectInBackground(preference.getString("BT_NONPIN_NAME", "0"), deviceAddress);
                } else {
                    handleEventError(result);
                }
                break;
            case FAILED:
                // FAILED carries a numeric code, shown as a toast through
                // getResponseMessageForPax.
                Toast.makeText(context, Utils.getResponseMessageForPax(Integer.parseInt(String.valueOf(result.getData()))), Toast.LENGTH_SHORT).show();
                break;
            case TXN_SUCCESS:

                // The activity is cast from context, so this assumes the fragment sits in
                // MainTransactionActivity.
                ValueBean.getFreshInstance();
                ((MainTransactionActivity) context).submitTransaction();
                break;

            case TXN_FAILED:
                handleEventError(result);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the online request once validation has passed. Both references need a network and a
     * client reference that Utils.isClientRefID_Duplicate does not flag. Reference 172 runs
     * EMVBalanceEnquiryController and 171 runs CreditDebitTransactionTask, and both answer in
     * tradeHandler.
     */
    public void startOnlineRequest() {
        if (StringHolderBean.getInstance().getReferenceNo().equals("172")) {
            if (Utils.isNetworkAvailable(context)) {
                if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                    return;
                }
                if (acquirerTask == null) {
                    acquirerTask = new EMVBalanceEnquiryController(context, tradeHandler, txnDetails);
                    acquirerTask.execute();
                }
            } else {
                Utils.showErrorDialogFinish(getActivity(), AppConstants.errorPrefix, getString(R.string.network_err), false, true);
            }
        } else if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {
            if (Utils.isNetworkAvailable(context)) {
                if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                    return;
                }
                // the same chip data is never sent twice
                if (reversalTask == null && (txnDetails.getMobileNo().trim().isEmpty() || !txnDetails.getMobileNo().trim().equalsIgnoreCase(lastChipData))) {
                    lastChipData = txnDetails.getMobileNo().trim();
                    reversalTask = new CreditDebitTransactionTask(context, tradeHandler, txnDetails);
                    reversalTask.execute();
                }
            } else {
                Utils.showErrorDialogFinish(getActivity(), AppConstants.errorPrefix, getString(R.string.network_err), false, true);
            }
        }
    }

    /**
     * Runs EMVAcknowledgmentController with txnDetails. Its result arrives in onlineResultHandler.
     */
    public void requestEmvParams() {
        new EMVAcknowledgmentController(context, txnDetails, onlineResultHandler, null, 6).execute();
    }

    /**
     * Sends a reversal with code txnStatus (21 or E1 in the calls shown) as attempt retryCount;
     * attempts above 2 do nothing. Tag set sixteen is read from the PAX reader first. Its value
     * after four skipped bytes, unless empty or 00, is passed on prefixed with 9F5B, so 0102
     * becomes 9F5B0102.
     */
    public void startTxnRequest(String txnStatus, int retryCount) {
        this.retryCount = retryCount;
        cardRequest = txnStatus;

        if (retryCount <= 2) {
            // A fresh EmvTagCodes and a local EmvReversalTask are used here; the fields with the
            // same names are left untouched.
            EmvTagCodes tagConfig = new EmvTagCodes();
            ByteArrayOutputStream trackIIData = new ByteArrayOutputStream();
            int ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA, tagConfig.getTagSetSixteen(), trackIIData);

            String chip9F5B = "";

            if (trackIIData != null && trackIIData.size() != 0) {
                String trackII = HexUtils.toHexString(trackIIData.toByteArray(), 4, trackIIData.toByteArray().length - 4);
                Log.i("MicroAtmEMVFragment", "get track2: ret = " + ret + "  " + trackII);
                if (!trackII.trim().isEmpty() && !trackII.equalsIgnoreCase("00")) {
                    chip9F5B = "9F5B" + trackII;
                } else {
                    chip9F5B = "";
                }
            }

            EmvReversalTask reversalTask = new EmvReversalTask(context, retryHandler, txnStatus, 5, txnDetails);
            reversalTask.setIssuerTag(chip9F5B);
            reversalTask.execute();
        }
    }

    /**
     * Returns 0.0 for null or non-numeric text: 12.50 gives 12.5 and abc gives 0.0.
     * Double.parseDouble(null) throws NullPointerException, which the second catch clause handles.
     */
    public double parseAmount(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return 0.0;
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Second reader family. A fresh callback that routes connect events to deviceEventHandler is
     * attached to the existing SwipeController, or to a new one built on the application context.
     * If already connected, mode 0 logs on and other modes go to connectOrStart. Otherwise
     * Bluetooth is enabled, and connectDevice with pairing type 0 and timeout 20 is posted two
     * seconds later.
     */
    private void connectAndPair(String deviceName, final String deviceAddr) {

        if (Utils.isAF60SWatchDataDeviceSelected(context)) {

            final String hwNumber = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
            Af60sDeviceCallback deviceCallback = new Af60sDeviceCallback(context);

            if (WatchTransHelper.getInstance().anfuDevice == null) {
                WatchTransHelper.getInstance().anfuDevice = new com.zenrebex.pos.library.swipe.SwipeController(context.getApplicationContext(), deviceCallback);
            } else {
                WatchTransHelper.getInstance().anfuDevice.callback = deviceCallback;
            }

            // The af60s controller reports readiness through connected, the other family through
            // deviceReady.
            if (WatchTransHelper.getInstance().anfuDevice.connected) {

                if (connectMode == 0) {
                    new LogOnTask(context, keyLoadHandler, hwNumber).execute();
                } else {
                    connectOrStart(deviceName, deviceAddr);
                }

            } else {

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }

                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();

                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=0 (Pairing)");
                Logger.log("   m_deviceAddress=" + deviceAddr);
                Logger.log("   timeout=20");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WatchTransHelper.getInstance().anfuDevice.connectDevice(0, deviceAddr, 20L);
                    }
                }, 2000);

            }

        } else {
            final String hwNumber = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
            MantraDeviceCallback deviceCallback = new MantraDeviceCallback(context);

            if (WatchTransHelper.getInstance().mantraDevice == null) {
                WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(context.getApplicationContext(), deviceCallback);
            } else {
                WatchTransHelper.getInstance().mantraDevice.listener = deviceCallback;
            }

            if (WatchTransHelper.getInstance().mantraDevice.deviceReady) {

                if (connectMode == 0) {
                    new LogOnTask(context, keyLoadHandler, hwNumber).execute();
                } else {
                    connectOrStart(deviceName, deviceAddr);
                }

            } else {
                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }

                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=0 (Pairing)");
                Logger.log("   m_deviceAddress=" + deviceAddr);
                Logger.log("   timeout=20");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WatchTransHelper.getInstance().mantraDevice.connectDevice(0, deviceAddr, 20L);
                    }
                }, 2000);
            }
        }
    }

    /**
     * PinPadKeyLoader calls this after loading the keys. It goes straight to connectReader without
     * recording the logon date, unlike onKeysLoaded.
     */
    @Override
    public void onKeyLoadSuccess() {
        connectReader();
    }

    /**
     * Imports both keys into the selected reader with importWorkingKey(pinKey, null, sessionKey,
     * 0, 1). Success runs onKeysLoaded. Failure only shows a toast, so the flow stops with the
     * activity still open. An exception thrown by the import is printed before progressDialog is
     * dismissed.
     */
    private void loadTpkTdk(String pinKey, String sessionKey) {

        try {

            if (Utils.isAF60SWatchDataDeviceSelected(context)) {

                String encrypted_macKey = "0000000000000000";
                int tpkType = 0;

                if (WatchTransHelper.getInstance().anfuDevice.importWorkingKey(pinKey, null, sessionKey, tpkType, 1)) {
                    progressDialog.dismiss();
                    onKeysLoaded();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }

            } else {

                String encrypted_macKey = "0000000000000000";
                int tpkType = 0;

                if (WatchTransHelper.getInstance().mantraDevice.importWorkingKey(pinKey, null, sessionKey, tpkType, 1)) {
                    progressDialog.dismiss();
                    onKeysLoaded();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling worker thread until the handler raises the requested flags, or the error
     * (0x1000) or timeout (0x4000) flag, with a wait limit of 5000. Returns waitForFlags' non-zero
     * code, -100 when not every requested bit is among the returned events, or 0. It must not run
     * on the handler's own thread, because that thread raises the flags.
     */
    int waitForDeviceResult(int flags, String name) {

        int ret = 0;
        int[] return_event = new int[1];
        // also wake up on the error (0x1000) and timeout (0x4000) flags
        ret = WatchTransHelper.getInstance().afHelper.waitForFlags(
            flags | 0x1000 | 0x4000,
            return_event,
            5000);

        if (ret != 0) {
            Log.e("", "   wait result of " + name + "() failed" + ", ret=" + ret);
            Logger.log("wait result of " + name + "() failed" + ", ret=" + ret + true);
            return ret;
        }

        // Example: waiting on 256 while case 1051 raised 4096 gives 4096 & 256 = 0, which differs
        // from 256, so the result is -100.
        if ((return_event[0] & flags) != flags) {
            Log.e("", "   wait result of " + name + "() failed" + ",  return_event=" + return_event[0]);
            Logger.log("wait result of " + name + "() failed" + ",  return_event=" + return_event[0] + true);
            return -100;
        }

        return 0;
    }

    /**
     * Callable from the worker threads above; the dismiss itself runs on the UI thread.
     */
    public void hideProgressOnUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeProgress != null && swipeProgress.isShowing()) {
                    swipeProgress.dismiss();
                }
            }
        });
    }

    /**
     * Lets worker threads show a one-button dialog on the UI thread.
     */
    public void showErrorOnUi(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showOneBtnDialogActDismiss(context, getString(R.string.STR_INFO), message, false);

            }
        });
    }

    /**
     * Returns the reader's extra field for key, or an empty string if the lookup throws.
     */
    public String getDeviceData(String key) {
        try {
            return WatchTransHelper.getInstance().extraFields.get(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encodes the tags in expected_tags, in order, from responseBlocks into one hex TLV string of
     * at most 1024 bytes. Returns null when the list is empty or nothing was written. Missing tags
     * without a fallback below are left out.
     */
    public String buildField55(int[] expected_tags) {

        byte[] output = new byte[1024];
        int count = 0;
        byte[] buff;

        if (expected_tags == null || expected_tags.length == 0)
            return null;

        for (int i = 0; i < expected_tags.length; ++i) {

            buff = WatchTransHelper.getInstance().responseBlocks.get(expected_tags[i]);

            Log.d(logTag, "tag:" + Integer.toHexString(expected_tags[i]));

            if (buff == null) {

                byte[] buff_tlv;

                // Fallbacks for missing tags: 40706 and 40707 get six zero bytes and 40756 three
                // zero bytes. 40743 gets a byte from DecodeTwoBits applied to byte 4 of tag 40720.
                // 40795 gets the stored 0xDF31 value, and 138 gets a fixed two-byte value.
                switch (expected_tags[i]) {

                    case 138:
                        buff = new byte[]{89, 49};
                        break;

                    case 40706:
                    case 40707:
                        buff = new byte[6];
                        Arrays.fill(buff, (byte) 0);
                        break;

                    case 40743:
                        buff_tlv = WatchTransHelper.getInstance().responseBlocks.get(40720);
                        if (buff_tlv != null) {
                            buff = new byte[1];
                            buff[0] = new DecodeTwoBits().decodeTwoBits(buff_tlv[4]);
                        }
                        break;

                    case 40756:
                        buff = new byte[3];
                        Arrays.fill(buff, (byte) 0);
                        break;

                    case 40795:
                        buff = WatchTransHelper.getInstance().responseBlocks.get(0xDF31);
                        if (buff == null) {
                            Log.w(logTag, "Issuer Script Result: null");
                        }
                        break;

                    default:
                        break;
                }
            }

            if (buff != null) {
                Log.d(logTag, "DataOut:" + HexUtil.toHexString(buff, 0, buff.length));
                // writeTlv returns the new end offset, which becomes the next start. Tags go in as
                // short, so 40743 keeps the same 16 bits, 0x9F27.
                count = TlvEncoder.writeTlv((short) expected_tags[i], buff, 0, output, count, buff.length);

            } else {
                Log.w(logTag, "DataOut: null");
            }
        }

        // Nothing encoded means null rather than an empty string, so callers store null in
        // chipData or track2.
        if (count <= 0)
            return null;

        buff = new byte[count];
        System.arraycopy(output, 0, buff, 0, buff.length);

        Log.d(logTag, "Field55: " + HexUtil.toHexString(buff, 0, buff.length));

        return HexUtil.toHexString(buff, 0, buff.length);
    }

    /**
     * Called by case 1051 after a reader error. It chooses between a swipe fallback, an
     * application-blocked notice, a failed completion with reversal code 21, or the host or error
     * message.
     */
    public void handleFallback() {

        hideWaitDialog();
        Log.d(logTag, "Handle_Fallback(), last_error_code=" + WatchTransHelper.getInstance().lastErrorCode);

        // lastErrorCode is a string compared with each number in upper-case hex, so 26880 matches
        // 6900. The 26880 branch also accepts 2008 in decimal.
        if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26890))) {

            Log.d(logTag, "ICC_CMD_ERR (IC command error), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 27265))) {

            Log.d(logTag, "EMV_RSP_ERR (SW_UNSUPPORT), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26884))
            || WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26885))
            || WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26886))) {

            Log.d(logTag, "EMV_RSP_ERR (IC card response error), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26883))) {

            Log.d("ttt", "EMV_NO_APP (No app in card), need fallback");
            showFallbackDialog(getActivity(), AppConstants.alertTitle, "Please remove card and  swipe the card .......", false);

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 25219))) {

            Log.d("ttt", "APP Blocked, needn't fallback");
            WatchTransHelper.getInstance().cardInserted = false;

            Logger.log("6283: APPLICATION BLOCKED " + true);
            statusDisplay.setLine(3, "APPLICATION BLOCKED", true);

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 37635))) {

            Log.d(logTag, "EMV_APP_BLOCK (Application block)");

        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%X", 26880))
            || WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("%d", 2008))) {

            // Reversal code 21 here makes onTransactionComplete send a 21 reversal for reference
            // 171.
            WatchTransHelper.getInstance().reversalCode = "21";
            hideProgressOnUi();
            onTransactionComplete(2, null);

        } else {

            if (errorMessage != null) {

                if (errorMessage.startsWith("fail") || errorMessage.startsWith("Fail")) {

                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage.substring(4));
                    new SendClientResponseTask(context, finishHandler).execute(0);

                } else {
                    ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage);
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errorMessage, false, true);
                }
            } else {
                showErrorOnUi("Something Went Wrong , Error Code " + WatchTransHelper.getInstance().lastErrorCode);
            }
        }

        // A chip read that already went online, with cancelled and ready set in case 1023, gets no
        // fallback.
        if (WatchTransHelper.getInstance().cardInserted && WatchTransHelper.getInstance().cancelled && WatchTransHelper.getInstance().ready) {
            Logger.log("it did GAC1 and need_online, then it's got onError on GAC2, so needn't fallback, we set need_fallback to false again" + true);
            WatchTransHelper.getInstance().cardInserted = false;
        }

        // Fallback resends 1016, where cardInserted removes insert and tap and leaves swipe as the
        // only mode.
        if (WatchTransHelper.getInstance().cardInserted) {
            WatchTransHelper.getInstance().confirmed = false;
            deviceEventHandler.sendEmptyMessage(1016);
        }
    }

    /**
     * Shows a SignatureDialog that a touch outside cannot close.
     */
    public void showSignaturePad(String transType, float amt, float cashback) {
        SignatureDialog dialog = new SignatureDialog(getContext(), new SignatureCallback() {
            @Override
            public void onSigned(Object object) {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Without a stored address, connectionType picks the pairing screen: 0 needs location permission
     * first, 2 uses VisionTek, any other shows a message. With an address the flow starts only if
     * the device instance exists.
     */
    public void startPairingFlow() {

        SharedPreferences preference = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");

        if (deviceAddress == null || deviceAddress.trim().equals("") || deviceAddress.trim().equals("0")) {
            //Pair Device
            if (AppConstants.connectionType == 0) {
                LocationPermissionHelper locationPermissionHelper = new LocationPermissionHelper(getActivity());
                if (!locationPermissionHelper.hasLocationPermission()) {
                    locationPermissionHelper.requestLocationPermission();
                } else {
                    Intent devicePairingIntent = new Intent(getActivity(), BTDiscoveryFragment.class);
                    startActivity(devicePairingIntent);
                }
            } else if (AppConstants.connectionType == 2) {
                Intent devicePairingIntent = new Intent(getActivity(), BluetoothVisionTek.class);
                startActivity(devicePairingIntent);
            } else {
                Utils.showOneBtnDialog(getActivity(), AppConstants.alertTitle, getString(R.string.str_no_bt_pairing_required), false);
            }

        } else {

            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                if (WatchTransHelper.getInstance().anfuDevice != null) {
                    swipeProgress = new LoadingDialog(context, getString(R.string.connection_af60s));
                    swipeProgress.show();
                    startDeviceFlow();
                }
            } else {
                if (WatchTransHelper.getInstance().mantraDevice != null) {
                    swipeProgress = new LoadingDialog(context, getString(R.string.connection_af60s));
                    swipeProgress.show();
                    startDeviceFlow();
                }
            }

        }
    }

    /**
     * Resets WatchTransHelper for the chosen family and reads the stage, amounts and file path
     * from the activity intent. It then writes the header lines and connects with pairing type 0
     * and timeout 20. A stage outside the listed ones stops before connecting.
     */
    void startDeviceFlow() {

        WatchTransHelper.getInstance().reset(Utils.isAF60SWatchDataDeviceSelected(context));

        Intent intent = getActivity().getIntent();

        if (StringHolderBean.getInstance().getReferenceNo().equals("172")) {
            // The intent extra transtype overrides the default stage, which is 3 for reference 172
            // and 1 for 171. Any other reference keeps whatever stage reset left.
            WatchTransHelper.getInstance().stage = intent.getIntExtra("transtype", 3);
        } else if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {
            WatchTransHelper.getInstance().stage = intent.getIntExtra("transtype", 1);
        }

        new DecimalFormat("#####0.00");

        int amount = 0;

        // A missing amount stays 0. For example 1500.50 becomes 150050 after rounding.
        if (StringHolderBean.getInstance().getCardNo() != null && StringHolderBean.getInstance().getCardNo().length() != 0) {
            // The client's Amount is in rupees, the step below in minor units.
            amount = (int) Math.round(parseAmount(StringHolderBean.getInstance().getCardNo()) * 100);
        }

        // An amount extra in the intent overrides the client amount, and cashback comes only from
        // cashback_amount, defaulting to 0. step and retries hold these minor-unit values despite
        // their names.
        WatchTransHelper.getInstance().step = intent.getIntExtra("amount", amount);
        WatchTransHelper.getInstance().retries = intent.getIntExtra("cashback_amount", 0);

        // The amount is read as whole minor units and divided by 100. For example, 12345 becomes
        // 123.45.
        WatchTransHelper.getInstance().amount = new BigDecimal(WatchTransHelper.getInstance().step);
        WatchTransHelper.getInstance().amount = WatchTransHelper.getInstance().amount.divide(new BigDecimal(100));

        WatchTransHelper.getInstance().surcharge = new BigDecimal(WatchTransHelper.getInstance().retries);
        WatchTransHelper.getInstance().surcharge = WatchTransHelper.getInstance().surcharge.divide(new BigDecimal(100));
        filePath = intent.getStringExtra("path");

        // Stages 10, 11, 12 and 20 only set the header. Any unlisted stage returns before
        // connecting.
        switch (WatchTransHelper.getInstance().stage) {
            case 1:
                displayLines[0] = "Withdrawl  $" + WatchTransHelper.getInstance().amount.floatValue();
                break;
            case 2:
                displayLines[0] = "Purchase  $" + WatchTransHelper.getInstance().amount.floatValue();
                if (WatchTransHelper.getInstance().surcharge.floatValue() != 0) {
                    displayLines[1] = "Cashback  $" + WatchTransHelper.getInstance().surcharge.floatValue();
                }
                break;
            case 3:
                displayLines[0] = "Enquiry";
                break;
            case 10:
                displayLines[0] = "SignIn";
                break;

            case 11:
                displayLines[0] = "Download EMV Parameters";
                break;

            case 12:
                displayLines[0] = "Update Firmware";
                break;

            case 20:
                displayLines[0] = "Personalize";
                break;

            default:
                displayLines[0] = "Invalid Transaction Type";
                return;
        }

        statusDisplay.setLine(0, displayLines[0], false);
        statusDisplay.setLine(1, displayLines[1], false);
        WatchTransHelper.getInstance().setState(1);
        statusDisplay.setLine(2, "Connnect the device", true);

        int timeout = 20;

        SharedPreferences preference = getContext().getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        PrefsManager.getInstance(getContext()).getString(PrefKey.PINPAD_HW_NUMBER, null);
        String deviceAddress = preference.getString("BT_NONPIN_ADDRESS", "0");
        preference.getString("BT_NONPIN_NAME", "0");

        Logger.log("ooo connectDevice()");
        Logger.log("   connectionType=0 (Pairing)");
        Logger.log("   m_deviceAddress=" + deviceAddress);
        Logger.log("   timeout=20");

        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
            WatchTransHelper.getInstance().anfuDevice.connectDevice(0, deviceAddress, timeout);
        } else {
            WatchTransHelper.getInstance().mantraDevice.connectDevice(0, deviceAddress, timeout);
        }
    }

    /**
     * Turns track 2 into ASCII hex with D replaced by =, pads it to a multiple of 8 bytes, and has
     * the reader encrypt it with getEncTrack(s, 0, 1). Returns null if the reader returns null or
     * anything throws. A null input fails in both try blocks and also gives null.
     */
    public String encryptTrack2(String plainTxt) {

        String output = null;
        String hexString = plainTxt;

        try {
            // For example 1234D56 becomes 1234=56 and then 313233343D3536.
            hexString = hexString.replace("D", "=");
            hexString = HexUtil.toHexString(hexString.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Example: 19 bytes (38 hex digits) give a remainder of 3. Five pad bytes, 80 followed
            // by four 00, are appended, making 24 bytes. An exact multiple of 8 gets no padding.
            int remainder = hexString.length() / 2 % 8;
            int length_needed = 0;
            if (remainder > 0) {
                length_needed = 8 - remainder;
            }

            String s_temp = hexString;
            for (int i = 0; i < length_needed; i++) {
                if (i == 0) {
                    s_temp = s_temp.concat("80");
                } else {
                    s_temp = s_temp.concat("00");
                }
            }

            Log.d("ttt", "track2_before_enc=****");
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                output = WatchTransHelper.getInstance().anfuDevice.getEncTrack(s_temp, 0, 1);
            } else {
                output = WatchTransHelper.getInstance().mantraDevice.getEncTrack(s_temp, 0, 1);
            }

            if (output != null) {
                Log.d("ttt", "FINO encrypted T2 = ****");
            } else {
                Log.e("ttt", "FINO encrypted T2 failed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Hands the host reply to the card for the second cryptogram on the af60s path. The outcome
     * returns later as message 1040. Any exception in here dismisses the wait dialog shown first
     * and completes the transaction as not approved.
     */
    public void processOnlineResponse(LargeStringBean responseBean, int onlineResult) {

        // This wait dialog stays up until case 1040, handleFallback or the catch below calls
        // hideWaitDialog.
        showWaitDialog();
        String host_resp_IssuerAuthenticationData_TAG71 = "";
        String host_resp_IssuerAuthenticationData_TAG72 = "";
        String host_resp_IssuerApplicationData_TAG91 = "";
        String host_resp_Authorization_Response_Code = "";
        String chipData = "";

        try {

            // Host chip data comes back in getMobileNo. findTlvValue returns tags 71 and 72 with
            // their tag and length bytes, while findTlv returns only the value of 91, which is
            // rewrapped below.
            if (responseBean.getMobileNo() != null && !responseBean.getMobileNo().trim().isEmpty() && !responseBean.getMobileNo().equalsIgnoreCase("null")) {

                Logger.log("detailsBean.getChipDataResponse() :" + responseBean.getMobileNo());
                byte[] Constants_TEMP = HexCodec.hexToBytes(responseBean.getMobileNo());
                chipData = responseBean.getMobileNo();
                byte[] baTAG71 = findTlvValue(Constants_TEMP, 0x71);
                byte[] baTAG72 = findTlvValue(Constants_TEMP, 0x72);

                if (baTAG71 != null)
                    host_resp_IssuerAuthenticationData_TAG71 = HexCodec.bytesToHex(baTAG71, 0, baTAG71.length);

                if (baTAG72 != null)
                    host_resp_IssuerAuthenticationData_TAG72 = HexCodec.bytesToHex(baTAG72, 0, baTAG72.length);

                Logger.log("tag71_TLV :" + host_resp_IssuerAuthenticationData_TAG71 + "tag72_TLV :" + host_resp_IssuerAuthenticationData_TAG72);

                byte[] baTAG91 = findTlv(Constants_TEMP, 0x91);

                if (baTAG91 != null)
                    host_resp_IssuerApplicationData_TAG91 = HexCodec.bytesToHex(baTAG91, 0, baTAG91.length);

                findTlv(Constants_TEMP, 0x89);
            }

            // getIfsc holds the host response code. acquirerName carries it to case 1040.
            if (responseBean.getIfsc() != null) {
                host_resp_Authorization_Response_Code = responseBean.getIfsc();
                WatchTransHelper.getInstance().acquirerName = responseBean.getIfsc();
            }

            // The 8A TLV is built once per transaction: 8A02 followed by the code's ASCII in hex,
            // so 00 gives 8A023030. A null getIfsc throws here, and the catch completes the
            // transaction as not approved.
            if (WatchTransHelper.getInstance().responseCodeTlv == null || WatchTransHelper.getInstance().responseCodeTlv.length() == 0) {

                String s_ = "8A02" + HexUtil.toHexString(responseBean.getIfsc().getBytes());

                if (responseBean.getLatitude() != null && responseBean.getLatitude().length() > 0) {
                    WatchTransHelper.getInstance().responseCodeTlv = s_;
                } else {
                    WatchTransHelper.getInstance().responseCodeTlv = s_;
                }
            }

            // Input for the second cryptogram: 91 with a freshly computed length, then the 8A TLV
            // and the 71 and 72 TLVs as received. For example 10 value bytes (20 hex digits) give
            // the length 0A.
            String chipdata = "91" + String.format("%02X", host_resp_IssuerApplicationData_TAG91.length() / 2) + host_resp_IssuerApplicationData_TAG91 + WatchTransHelper.getInstance().responseCodeTlv + host_resp_IssuerAuthenticationData_TAG71 + host_resp_IssuerAuthenticationData_TAG72;

            Logger.log("IAD_91 : " + chipData);
            Logger.log("script_data71 : " + host_resp_IssuerAuthenticationData_TAG71);
            Logger.log("script_data72 : " + host_resp_IssuerAuthenticationData_TAG72);
            Logger.log("Host_Responsed_55 : " + chipdata);

            byte[] authRespCode_testData;
            // These byte forms are only logged; the device receives chipdata.
            if (host_resp_Authorization_Response_Code.length() == 2) {
                authRespCode_testData = new byte[3];
                System.arraycopy(host_resp_Authorization_Response_Code.getBytes(), 0, authRespCode_testData, 0, 2);
                authRespCode_testData[2] = 0x00;
            } else {
                authRespCode_testData = new byte[]{(byte) 0x00};
            }

            byte[] issuerResp_testData;
            if (chipdata.length() > 0) {
                issuerResp_testData = HexUtil.hexToBytes(chipdata);
            } else {
                issuerResp_testData = new byte[0];
            }

            Logger.log("TAG_FLOW@@@ separateOnlineResp()");
            Logger.log("TAG_FLOW    authRespCode=" + HexUtil.toHexString(authRespCode_testData));
            Logger.log("TAG_FLOW    issuerResp=" + HexUtil.toHexString(issuerResp_testData));
            Logger.log("TAG_FLOW    issuerResp.length=" + issuerResp_testData.length);

            // WatchTransHelper.sequence is passed with chipdata. Every branch below sends the same
            // arguments to the selected reader.
            Log.i("ttt_FLOW", "ooo sendOnlineTransResult() onlineResult=" + WatchTransHelper.getInstance().sequence + " chipdata=" + chipdata);
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                if (WatchTransHelper.getInstance().anfuCardMode == com.zenrebex.pos.library.swipe.CardType.IC_CARD) {
                    if (responseBean.getMobileNo() != null && !responseBean.getMobileNo().trim().isEmpty() && !responseBean.getMobileNo().equalsIgnoreCase("null")) {
                        WatchTransHelper.getInstance().anfuDevice.sendCommand(WatchTransHelper.getInstance().sequence, chipdata);
                    } else {
                        WatchTransHelper.getInstance().anfuDevice.sendCommand(WatchTransHelper.getInstance().sequence, chipdata);
                    }
                } else {
                    WatchTransHelper.getInstance().anfuDevice.sendCommand(WatchTransHelper.getInstance().sequence, chipdata);
                }
            } else {
                if (WatchTransHelper.getInstance().mantraCardMode == com.rentevan.pos.library.cardswipe.ReadMode.IC_CARD) {
                    if (responseBean.getMobileNo() != null && !responseBean.getMobileNo().trim().isEmpty() && !responseBean.getMobileNo().equalsIgnoreCase("null")) {
                        WatchTransHelper.getInstance().mantraDevice.sendHexData(WatchTransHelper.getInstance().sequence, chipdata);
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.sendHexData(WatchTransHelper.getInstance().sequence, chipdata);
                    }
                } else {
                    WatchTransHelper.getInstance().mantraDevice.sendHexData(WatchTransHelper.getInstance().sequence, chipdata);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideWaitDialog();
            onTransactionComplete(2, null);
        }
    }

    /**
     * Passes type 1, so the result holds only the value bytes.
     */
    byte[] findTlv(byte[] buff, int tag) {

        return parseTlv(buff, tag, 1);
    }

    /**
     * Passes type 2, so the result includes the tag and length bytes.
     */
    byte[] findTlvValue(byte[] buff, int tag) {

        return parseTlv(buff, tag, 2);
    }

    // type 1 returns the value only, any other type the whole TLV
    private byte[] parseTlv(byte[] buff, int tag, int type) {

        try {

            int offset = 0;
            int _startOffset;
            int _tag;
            int _len;
            int _valueOffset;
            byte[] buff_value_tlv;
            byte[] buff_tlv;

            // Tags are read as one byte, and lengths as one byte or as 0x81 followed by one byte;
            // each step then skips the value. Example: 71 03 AA BB CC finds tag 0x71 with length 3
            // at value offset 2, giving AA BB CC for type 1 or all five bytes otherwise. A missing
            // tag or an out-of-range read gives null.
            while (offset < buff.length) {

                _startOffset = offset;
                _tag = buff[offset++] & 0xFF;

                _len = buff[offset++] & 0xFF;
                if (_len == 0x81) {
                    _len = buff[offset++] & 0xFF;
                }

                _valueOffset = offset;

                if (_tag == tag) {

                    if (type == 1) {

                        buff_value_tlv = new byte[_len];
                        System.arraycopy(buff, _valueOffset, buff_value_tlv, 0, _len);
                        return buff_value_tlv;

                    } else {

                        buff_tlv = new byte[_len + _valueOffset - _startOffset];
                        System.arraycopy(buff, _startOffset, buff_tlv, 0, (_len + _valueOffset - _startOffset));
                        return buff_tlv;
                    }
                }

                offset += _len;
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Final step for the second reader family. onlineResult 1 sends the acknowledgment for
     * reference 171; other references copy pendingResponse to lastResponse and report success. Any
     * other result starts a reversal for 171, or shows errorMessage or the bluetooth hint for
     * other references.
     */
    public void onTransactionComplete(int onlineResult, byte[] issuerScriptResult) {
        Log.e("MicroAtmEMVFragment", "handleMessage: Chipdata->> ****");
        Logger.log("MicroAtmEMVFragmentAf60S rupeeCardHandler   1092  " + txnDetails.getAddress());
        try {

            if (swipeProgress != null && swipeProgress.isShowing()) {
                swipeProgress.dismiss();
            }

        } catch (Exception e) {
        }

        if (onlineResult == 1) {

            Log.d("MicroAtmEMVFragment", "host_resp_Authorization_Response_Code:" + WatchTransHelper.getInstance().acquirerName);

            if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {

                requestEmvParams();

            } else {
                lastResponse = pendingResponse;
                new SendClientResponseTask(context, finishHandler).execute(1);
            }

        } else {

            Log.d("MicroAtmEMVFragment", "host_resp_Authorization_Response_Code:" + WatchTransHelper.getInstance().acquirerName);

            if (StringHolderBean.getInstance().getReferenceNo().equals("171")) {

                if (lastErrorCode == 4043 || lastErrorCode == 1003 || lastErrorCode == 9004) {
                    startTxnRequest("21", 1);

                } else {
                    if (WatchTransHelper.getInstance().reversalCode.equals("21")) {
                        startTxnRequest("21", 1);
                    } else {
                        startTxnRequest("E1", 1);
                    }
                }
            } else {

                if (errorMessage == null) {
                    errorMessage = "Transaction interrupted, Please make sure that bluetooth on your device is turned on.";
                }

                ErrorSingletone.getFreshInstance().setErrorMessage(errorMessage);
                Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errorMessage, false, true);
            }
        }
    }

    /**
     * OK sets the fallback flags and resends 1016 for a swipe-only prompt. cancelable is applied
     * as given.
     */
    public void showFallbackDialog(Context localContext, String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(localContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WatchTransHelper.getInstance().cardInserted = true;
                WatchTransHelper.getInstance().confirmed = false;

                deviceEventHandler.sendEmptyMessage(1016);
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Builds a new dialog on every call, and hideWaitDialog closes only the latest one.
     */
    void showWaitDialog() {
        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setMessage("Please Wait..");
        waitDialog.show();
    }

    void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    class StatusDisplay {
        final int lineCount = 5;
        String[] lines = new String[5];
        int[] startOffsets = new int[5];
        int[] endOffsets = new int[5];

        public StatusDisplay() {
            for (int i = 0; i < lines.length; ++i) {
                lines[i] = "";
            }
        }

        /**
         * Out-of-range line numbers and null content are ignored, but show still triggers a
         * render.
         */
        public void setLine(int line, String content, boolean show) {

            if (line >= 0 && line < 5 && content != null) {
                lines[line] = content;
            }

            if (show) {
                render();
            }
        }

        public void render() {

            int count = 0;
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < lines.length; ++i) {

                if (i == 0) {
                    startOffsets[i] = count;
                    sb.append(lines[i]);
                    endOffsets[i] = sb.length();
                    count = sb.length();
                } else {
                    startOffsets[i] = count;
                    sb.append("\n" + lines[i]);
                    endOffsets[i] = sb.length();
                    count = sb.length();
                }
            }

            final SpannableString spanString = new SpannableString(sb.toString());

            for (int i = 0; i < lines.length; ++i) {

                switch (i) {
                    case 0: {
                        spanString.setSpan(new AbsoluteSizeSpan(25, true), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colour_blue_vkyc)), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(new StyleSpan(Typeface.BOLD), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // AlignmentSpan.Standard reads an alignment name from the parcel. The data
                        // position is rewound first so that the read starts at ALIGN_CENTER.
                        Parcel parcel = Parcel.obtain();
                        parcel.writeString("ALIGN_CENTER");
                        parcel.setDataPosition(0);
                        spanString.setSpan(new AlignmentSpan.Standard(parcel), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        break;
                    }

                    case 1:
                        spanString.setSpan(new AbsoluteSizeSpan(20, true), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 2:
                        spanString.setSpan(new AbsoluteSizeSpan(20, true), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 3:
                        spanString.setSpan(new AbsoluteSizeSpan(15, true), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 4:
                        spanString.setSpan(new AbsoluteSizeSpan(10, true), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), startOffsets[i], endOffsets[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    default:
                        break;
                }
            }

            // Only the plain text of the styled string is logged, on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Af60sSpannableString", spanString.toString());
                }
            });
        }
    }

    /**
     * Turns reader callbacks into deviceEventHandler messages: connected 1010, disconnected 1011,
     * connect failed 1012, device info 1064.
     */
    class MantraDeviceCallback extends DeviceListener {

        public MantraDeviceCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1010);
            }
        }

        @Override
        public void onDisconnected() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1011);
            }
        }

        @Override
        public void onConnectFailed() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1012);
            }
        }

        /**
         * Stores the terminal serial and raises flag 1 for waitForDeviceResult. With a serial
         * present it sends 1064. Otherwise it sends -11121111, which deviceEventHandler's switch
         * ignores.
         */
        @Override
        public void onTagsRead(Map<String, String> map) {
            WatchTransHelper.getInstance().terminalSerial = map.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);

            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + map.get("TERMINALSN"));
            logMessage("\tKSN: " + map.get("KSN"));
            logMessage("\tINIT: " + map.get("INIT"));
            logMessage("\tMPOS: " + map.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + map.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + map.get("DEVRANDOM"));

            if (deviceEventHandler != null) {
                WatchTransHelper.getInstance().tagMap = map;

                if (map != null && !TextUtils.isEmpty(map.get("TERMINALSN"))) {
                    WatchTransHelper.getInstance().terminalSerial = map.get("TERMINALSN");
                    deviceEventHandler.sendEmptyMessage(1064);
                } else {
                    deviceEventHandler.sendEmptyMessage(-11121111);
                }
            }

        }

        @Override
        public void logMessage(String toastMessage) {
            Logger.log("123 UILog  : " + toastMessage);
        }
    }

    /**
     * Same message routing as MantraDeviceCallback, built on DeviceCallback for the af60s
     * controller that connectAndPair attaches.
     */
    class Af60sDeviceCallback extends DeviceCallback {

        public Af60sDeviceCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1010);
            }

        }

        @Override
        public void onDisconnected() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1011);
            }
        }

        @Override
        public void onConnectFailed() {
            if (deviceEventHandler != null) {
                deviceEventHandler.sendEmptyMessage(1012);
            }
        }

        @Override
        public void onTagsRead(Map<String, String> map) {
            // map is dereferenced here before any null check, so the callback expects a non-null
            // map.
            WatchTransHelper.getInstance().terminalSerial = map.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);

            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + map.get("TERMINALSN"));
            logMessage("\tKSN: " + map.get("KSN"));
            logMessage("\tINIT: " + map.get("INIT"));
            logMessage("\tMPOS: " + map.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + map.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + map.get("DEVRANDOM"));

            if (deviceEventHandler != null) {
                WatchTransHelper.getInstance().tagMap = map;

                if (deviceEventHandler != null && !TextUtils.isEmpty(map.get("TERMINALSN"))) {
                    WatchTransHelper.getInstance().terminalSerial = map.get("TERMINALSN");
                    deviceEventHandler.sendEmptyMessage(1064);
                } else {
                    deviceEventHandler.sendEmptyMessage(-11121111);
                }
            }

        }

        @Override
        public void logMessage(String toastMessage) {
            Logger.log("123 UILog  : " + toastMessage);
        }
    }
}
