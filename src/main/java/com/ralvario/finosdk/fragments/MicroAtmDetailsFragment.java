/*
 * Captures card data for a micro-ATM transaction from a Bluetooth card reader and hands it to the
 * host MainTransactionActivity or to online tasks. AppConstants.selectedPinpadDevice picks the
 * path. PINPAD_PAX calls the EasyLink SDK manager on a background thread and reports through
 * ResultHolder events to onEventMainThread. PINPAD_MEREPOS drives SwipeController objects held in
 * the WatchTransHelper singleton and reacts to numbered messages on deviceStateHandler and
 * uiEventHandler. On a first visit the fragment connects, logs on through LogOnTask and loads TPK
 * and TDK keys before reading; once logon details are stored, later visits read at once. Card
 * fields, PIN block and connectMode are shared by these threads and handlers.
 */
package com.ralvario.finosdk.fragments;

import android.annotation.SuppressLint;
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.listeners.KeyLoadListener;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.controllers.LogOnTask;
import com.ralvario.finosdk.controllers.MicroAtmBalanceEnquiryTask;
import com.ralvario.finosdk.controllers.MicroAtmCreditDebitTask;
import com.ralvario.finosdk.controllers.SendClientResponseTask;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.EmvTagCodes;
import com.ralvario.finosdk.helpers.FinoApplication;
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
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.MicroAtmBean;
import com.ralvario.finosdk.models.ResultHolder;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;
import com.zenrebex.pos.library.swipe.CardType;
import com.zenrebex.pos.library.swipe.SwipeController;
import com.rentevan.pos.library.cardswipe.ReadMode;
import com.paxsz.easylink.device.DeviceInfo;
import com.paxsz.easylink.model.DataModel;
import com.paxsz.easylink.model.KcvInfo;
import com.paxsz.easylink.model.KeyInfo;
import com.paxsz.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class MicroAtmDetailsFragment extends Fragment implements KeyLoadListener {

    /**
     * Log tag for most messages here; a few calls pass the same text as a literal instead.
     */
    private static final String TAG = "MicroAtm";

    /**
     * Preference keys in the "BTConnection" file that hold the saved reader address and name.
     * Every lookup uses a default of "0", and the code treats that value as no reader paired.
     */
    private static final String BT_ADDRESS = "BT_NONPIN_ADDRESS";

    private static final String BT_NAME = "BT_NONPIN_NAME";

    /**
     * Card data carrier passed to the balance and credit/debit tasks. onCreateView starts it
     * fresh, and readTrack2AndPin and validateCardData fill it. postTxnHandler swaps in
     * MicroAtmBean.getInstance() before showing results.
     */
    MicroAtmBean microAtmBean;

    /**
     * Host activity captured in onCreateView. Dialogs, preferences and tasks all use it, and
     * several places cast it to Activity or MainTransactionActivity, so the fragment must sit in
     * that activity.
     */
    private Context context;

    /**
     * Receives the final result in postTxnHandler; it stays null unless setTransactionActivity is
     * called first.
     */
    MainTransactionActivity transactionActivity;

    /**
     * Source of the tag sets and tag ids that the PINPAD_PAX flow sends to the EasyLink SDK
     * manager.
     */
    private EmvTagCodes tlvConfig;

    /**
     * PIN block as hex. readTrack2AndPin sets it on the PINPAD_PAX path, and message 1025 sets it
     * on the watch path.
     */
    private String pinData = "";

    /**
     * Track 2 data. On the PINPAD_PAX path it is hex of the reader response; on the watch path it
     * is what encryptTrack2 returns, which can be null if encryption failed.
     */
    private String track2Data = "";

    private String cardNumber = "";

    /**
     * Chip data for field 55, built by buildField55 on the chip and contactless watch path; swiped
     * cards leave it untouched.
     */
    private String field55Data = "";

    /**
     * Card sequence value copied from WatchTransHelper.terminalId, which is set to "00" when the
     * reader supplied nothing.
     */
    private String cardSeqNumber = "";

    /**
     * Blocking dialog for connection and key loading. pinpadResultHandler replaces it with a new
     * instance before loading keys, so dismissProgress acts on the most recent one.
     */
    private ProgressDialog progressDialog;

    /**
     * 0 means a logon and key load are still needed after connecting. 1 means logon is already
     * stored, so a connected reader goes straight to card reading. Set by onCreateView and
     * connectPinpad; read by connectPinpad, connectReader and deviceStateHandler.
     */
    private int connectMode = 0;

    /**
     * Logon result from LogOnTask. getValue() is loaded as the TPK and getKey() as the TDK, and on
     * PINPAD_MEREPOS getFlag() chooses between PinPadKeyLoader and direct loading.
     */
    private KeyValueFlag keyLoadData;

    private TextView tvSubtitle;

    private final int requestCode = 603;

    static Hashtable<String, String> valueTable = new Hashtable<>();

    /**
     * Card-wait dialog; each new read creates a fresh one, so most callers check it for null and
     * isShowing before dismissing. Message 1021 and runCardTransaction dismiss it without that
     * check, so a read must have created it first.
     */
    private LoadingDialog progressBar;
    private int cardType = -1;

    /**
     * Non-null while a logon runs. connectPinpad and CONNECT_CUST_SUCCESS skip starting a second
     * LogOnTask, and pinpadResultHandler clears the field when the result arrives.
     */
    private LogOnTask pinpadTask = null;
    /**
     * Once set, startOnlineRequest will not start another balance enquiry (service "157") on this
     * fragment instance. paymentTask plays the same role for service "156".
     */
    private MicroAtmBalanceEnquiryTask logonTask = null;
    private MicroAtmCreditDebitTask paymentTask = null;

    /**
     * Copies of the saved reader address and name, kept so deviceStateHandler can call
     * reconnectOrPair after a watch reader reports its serial.
     */
    private String btAddress = "";

    private String btName = "";

    /**
     * Five-line status text for the watch flow. The handlers update its lines as the transaction
     * moves on, and render builds the styled result and logs it.
     */
    ReceiptDisplay receiptDisplay = new ReceiptDisplay();
    /**
     * Filled from the host intent's "path" extra by startDeviceConnection.
     */
    String transPath = "";
    /**
     * Firmware progress dialog. Message 1071 updates its percentage, and the disconnect, timeout,
     * error and firmware-success messages dismiss it. Every use checks for null.
     */
    ProgressDialog firmwareDialog = null;

    // card entry modes offered to the reader
    boolean allowSwipe = true;
    /**
     * Recomputed before each card prompt in the 1014-1016 branch of uiEventHandler: reset to true,
     * then narrowed by stage, cardInserted and confirmed.
     */
    boolean allowInsert = true;
    boolean allowTap = true;

    /**
     * Header lines for the receipt display. Index 0 names the transaction and amount; index 1
     * shows cashback for purchases and stays null otherwise.
     */
    String[] transLines = new String[4];

    final String emptyString = "";

    /**
     * Passed as the bypass argument to getPinBlock when message 1024 asks the watch reader for an
     * online PIN.
     */
    boolean bypassPinEntry = true;

    /**
     * Wraps startCardReadInBackground so the read can be handed to a handler or thread as a
     * Runnable.
     */
    Runnable cardReadRunnable = new Runnable() {
        @Override
        public void run() {
            startCardReadInBackground();
        }
    };

    /**
     * Sets up per-view state, then picks the first step from saved settings.
     * AppConstants.selectedPinpadDevice is loaded here, defaulting to PINPAD_PAX, and every later
     * branch reads that global. With no saved reader address the pair dialog appears. With stored
     * logon details (Utils.checkLogonUserIdAndHwNumber) the card read starts in connectMode 1;
     * otherwise connectPinpad(0) connects, logs on and loads keys first. The cast of getActivity()
     * requires MainTransactionActivity as host.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_microatm_details, container, false);
        tvSubtitle = (TextView) rootView.findViewById(R.id.tv_subtitle);

        tvSubtitle.setText(((MainTransactionActivity) getActivity()).transactionTitle);
        context = getActivity();
        tlvConfig = new EmvTagCodes();
        progressDialog = new ProgressDialog(context);
        keyLoadData = new KeyValueFlag();
        microAtmBean = MicroAtmBean.getFreshInstance();

        // The user cannot dismiss the connection progress dialog; only dismissProgress or a
        // replacement dialog closes it.
        progressDialog.setCancelable(false);
        AppConstants.selectedPinpadDevice = PrefsManager.getInstance(context).getInt(PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);

        SharedPreferences sharedPreferences = context.getSharedPreferences("BTConnection", 0);

        String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
        String bt_name = sharedPreferences.getString(BT_NAME, "0");

        // Only null or the "0" default counts as no reader here; connectPinpad and startCardRead
        // repeat their own address checks.
        if (bt_address == null || bt_address.length() < 0 || bt_address.equalsIgnoreCase("0")) {
            showPinpadNotConnectedDialog();
        } else {

            btAddress = bt_address;
            btName = bt_name;

            if (Utils.checkLogonUserIdAndHwNumber(context)) {
                connectMode = 1;
                startCardRead();
            } else {
                connectPinpad(0);
            }

        }

        return rootView;
    }

    /**
     * Registers for the ResultHolder events that onEventMainThread receives. This pairs with the
     * unregister in onDestroyView, and onActivityResult registers again before restarting a read.
     */
    @Override
    public void onResume() {
        super.onResume();
        FinoApplication.getApp().register(this);
    }

    /**
     * Stops event delivery to this fragment before super tears the view down.
     */
    @Override
    public void onDestroyView() {
        Log.e("MicroAtm", "onDestroyView: ");
        FinoApplication.getApp().unregister(this);
        super.onDestroyView();
    }

    /**
     * Connects the saved reader and, in mode 0, starts logon. When Utils.getDeviceName() contains
     * the checked name, nothing happens. A missing address, a missing PINPAD_HW_NUMBER, or a
     * number containing "0|null" shows the pair dialog. For PINPAD_PAX, an already connected SDK
     * starts one LogOnTask in mode 0 or goes to reconnectOrPair in mode 1; otherwise
     * connectBluetoothAsync connects and the CONNECT_CUST_SUCCESS event continues. For
     * PINPAD_MEREPOS, mode 0 calls connectReader unless a logon is pending, and mode 1 goes to
     * reconnectOrPair. Other device types go to connectReader.
     */
    public void connectPinpad(int reqMode) {
        connectMode = reqMode;
        SharedPreferences sharedPreferences = context.getSharedPreferences("BTConnection", 0);
        String hw_number = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
        String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
        String bt_name = sharedPreferences.getString(BT_NAME, "0");
        if (!Utils.getDeviceName().contains("Weipass")) {
            if (bt_address == null || bt_address.length() < 0 || bt_address.equalsIgnoreCase("0") || TextUtils.isEmpty(hw_number) || hw_number.contains("0|null")) {
                showPinpadNotConnectedDialog();
            } else {
                btAddress = bt_address;
                btName = bt_name;

                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
                    if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                        if (connectMode == 0) {
                            if (pinpadTask == null) {
                                pinpadTask = new LogOnTask(context, pinpadResultHandler, hw_number);
                                pinpadTask.execute();
                            }
                        } else {
                            reconnectOrPair(bt_name, bt_address);
                        }
                    } else {
                        connectBluetoothAsync(bt_name, bt_address);
                    }
                } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                    if (connectMode == 0) {
                        if (pinpadTask == null) {
                            connectReader(bt_name, bt_address);
                        }
                    } else {
                        reconnectOrPair(bt_name, bt_address);
                    }
                } else {
                    connectReader(bt_name, bt_address);
                }
            }
        }
    }

    /**
     * Must be called before a balance or credit/debit result arrives, because postTxnHandler calls
     * showMicroAtmData on this reference.
     */
    public void setTransactionActivity(MainTransactionActivity transActvity) {
        transactionActivity = transActvity;
    }

    /**
     * Begins a card read on the selected reader, connecting first when needed. A blank or "0"
     * address shows the pair dialog. PINPAD_PAX reads at once when the SDK is connected; otherwise
     * it connects and lets CONNECT_CUST_SUCCESS start the read. PINPAD_MEREPOS installs a flow
     * listener wired to uiEventHandler into the shared WatchTransHelper controller, then calls
     * connectWatchDevice, and the listener's messages drive the rest. Other device types do
     * nothing here.
     */
    public void startCardRead() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BTConnection", 0);

        String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
        String bt_name = sharedPreferences.getString(BT_NAME, "0");

        if (bt_address != null && !bt_address.trim().equals("") && !bt_address.trim().equals("0")) {
            if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
                if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                    progressBar = new LoadingDialog(context, "Swipe the card...");
                    progressBar.show();
                    startCardReadInBackground();
                } else {
                    connectBluetoothAsync(bt_name, bt_address);
                }
            } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                // The AF60S selection decides which controller type and listener class are used;
                // the two branches mirror each other.
                if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                    TransactionFlowListener transHelper = new TransactionFlowListener("MainTransactionActivity", MicroAtmDetailsFragment.this.getContext(), progressBar);
                    transHelper.setHandler(uiEventHandler);

                    // The controller lives in the singleton and outlives this fragment. A later
                    // visit reuses it and only swaps in a listener bound to this fragment's
                    // handler.
                    if (WatchTransHelper.getInstance().anfuDevice == null) {
                        WatchTransHelper.getInstance().anfuDevice = new SwipeController(MicroAtmDetailsFragment.this.getContext(), transHelper);
                    } else {
                        WatchTransHelper.getInstance().anfuDevice.callback = transHelper;
                    }

                    connectWatchDevice();
                } else {
                    TransactionFlowListener2 transHelper = new TransactionFlowListener2("MainTransactionActivity", MicroAtmDetailsFragment.this.getContext(), progressBar);
                    transHelper.setHandler(uiEventHandler);

                    if (WatchTransHelper.getInstance().mantraDevice == null) {
                        WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(MicroAtmDetailsFragment.this.getContext(), transHelper);
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.listener = transHelper;
                    }

                    connectWatchDevice();
                }
            }
        } else {
            showPinpadNotConnectedDialog();
        }
    }

    /**
     * Runs runCardTransaction off the main thread, for PINPAD_PAX only; for other readers the call
     * does nothing. Exceptions that escape the run are logged, with IOException getting a restart
     * hint, and no event is posted for them.
     */
    private void startCardReadInBackground() {
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            FinoApplication.getApp().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        runCardTransaction();
                    } catch (Exception e) {
                        if (e instanceof IOException) {
                            Log.e("MicroAtm", "run: please restart the device");
                        } else {
                            Log.e("MicroAtm", "run: " + e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the PINPAD_PAX read as a fixed sequence of SDK calls, each returning 0 on success:
     * transaction setup, tag set five, startTransaction, the card-type read of tag set eight, then
     * handleCardType. The first non-zero code goes to postTxnFailed and stops the sequence. Full
     * success dismisses the card dialog and posts TXN_SUCCESS, which makes onEventMainThread call
     * submitTransaction on the host.
     */
    private void runCardTransaction() {
        // Starting at -1 means an exception inside setupTransactionData is reported as failure
        // code -1 rather than treated as success.
        int ret = -1;
        try {
            ret = setupTransactionData();
        } catch (Exception e) {
            if (e instanceof IOException) {
                Log.e(TAG, "run: please restart the device");
            } else {
                Log.e(TAG, "run: " + e);
            }
        }
        if (ret != 0) {
            postTxnFailed(ret);
            return;
        }

        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetFive(), outData);
        DebugLog.log(TAG, "start trans: pin reset code:" + ret);

        if (ret != 0) {
            postTxnFailed(ret);
            return;
        }

        ret = FinoApplication.getEasyLinkSdkManager().startTransaction();
        Log.i(TAG, "start trans: ret = " + ret);
        if (ret != 0) {
            postTxnFailed(ret);
            return;
        }
        // The last byte of this response selects the branch in handleCardType.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .getData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetEight(), os);
        Log.i(TAG, "get card type: ret = " + ret + "  " + Arrays.toString(os.toByteArray()));
        DebugLog.log(TAG, "get card type: " + HexUtil.toHexString(os.toByteArray()));
        if (ret != 0) {
            postTxnFailed(ret);
            return;
        }
        ret = handleCardType(os);
        if (ret != 0) {
            postTxnFailed(ret);
            return;
        }
        progressBar.dismiss();
        FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.TXN_SUCCESS));
    }

    /**
     * Common failure exit for the PINPAD_PAX read and key writing. The posted TXN_FAILED carries
     * the SDK code, which onTxnEvent turns into a retry, reconnect or information dialog.
     */
    private void postTxnFailed(int ret) {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.TXN_FAILED, ret));
    }

    /**
     * Prepares the reader before startTransaction and returns the first non-zero SDK code, or the
     * code of the final call. Configuration goes out in this order: tag set three, an empty
     * configuration write, tag set two (logged as TDK), tag set one (logged as TPK), another empty
     * write. The transaction-type, currency-code and currency-exponent TLVs collect in listTrans
     * and are sent together last as TRANSACTION_DATA, so every entry added before that call is
     * included.
     */
    private int setupTransactionData() {
        int ret;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetThree(), os);
        DebugLog.log(TAG, "start trans:swipe enabled code:" + ret);

        if (ret != 0) {
            postTxnFailed(ret);
            return ret;
        }
        ArrayList<TLVDataObject> listTrans = new ArrayList<TLVDataObject>();
        listTrans.add(new TLVDataObject(tlvConfig.getTagTransactionType(), new byte[]{(byte) 0x00}));
        listTrans.add(new TLVDataObject(tlvConfig.getTagCurrencyCode(), new byte[]{0x01, 0x01}));
        ByteArrayOutputStream os1 = new ByteArrayOutputStream();
        FinoApplication.getEasyLinkSdkManager().
                setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, os1);

        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetTwo(), os1);
        Log.e(TAG, "setData: TDK :" + ret);
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream os12 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetOne(), os12);
        Log.e(TAG, "setData: TPK :" + ret);
        if (ret != 0) {
            return ret;
        }

        ret = FinoApplication.getEasyLinkSdkManager().
                setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, os1);
        if (ret != 0) {
            return ret;
        }
        DebugLog.log(TAG, "setData: sleep mode :" + ret);

        listTrans.add(new TLVDataObject(tlvConfig.getTagCurrencyExponent(),
                new byte[]{0x02}));

        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.TRANSACTION_DATA, listTrans, os2);
        return ret;
    }

    /**
     * Chooses the follow-up from the final byte of the card-type response. 0x01 or 0x02 reads
     * track 2, card number and PIN block; any other value runs checkTransactionResult. The
     * response must be non-empty for the index to be valid.
     */
    private int handleCardType(ByteArrayOutputStream os) {
        int ret;
        if (os.toByteArray()[os.size() - 1] == 0x01 || os.toByteArray()[os.size() - 1] == 0x02) {
            ret = readTrack2AndPin();
        } else {
            ret = checkTransactionResult();
        }
        return ret;
    }

    /**
     * Reads track 2 and the card number, writes tag set one again, and asks the reader for a PIN
     * block. All three values are stored both in the fields and in microAtmBean. Any non-zero SDK
     * code from the track 2, TPK or PIN step is returned at once.
     */
    private int readTrack2AndPin() {
        int ret;
        ByteArrayOutputStream osTrack2 = new ByteArrayOutputStream();

        ret = FinoApplication.getEasyLinkSdkManager()
                .getData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetSix(), osTrack2);
        Log.i(TAG, "get track2: ret = " + ret);
        if (ret != 0) {
            return ret;
        }
        // The first five response bytes are skipped before hex encoding; for a 24-byte response,
        // bytes 5 to 23 become 38 hex characters.
        track2Data = HexUtil.toHexString(osTrack2.toByteArray(), 5, osTrack2.toByteArray().length - 5);
        DebugLog.log(TAG, "track2 length: " + track2Data.length());

        ByteArrayOutputStream osCardNumber = new ByteArrayOutputStream();

        ret = FinoApplication.getEasyLinkSdkManager()
                .getData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetFour(), osCardNumber);

        // The card-number response is hex encoded and then turned back into text by
        // hexPairsToString.
        StringBuilder tempResStringBuilder = new StringBuilder(HexUtil.toHexString(osCardNumber.toByteArray()));

        String sCmpCardNumber = "";
        if (tempResStringBuilder.toString().contains(sCmpCardNumber)) {
            cardNumber = HexUtil.hexPairsToString(tempResStringBuilder.toString().substring(sCmpCardNumber.length()));
        }

        DebugLog.log(TAG, "get card no: ret = " + ret);

        if (ret != 0) {
            postTxnFailed(ret);
            return ret;
        }

        // Tag set one is written again right before PIN entry, as it was during setup.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .setData(DataModel.DataType.CONFIGURATION_DATA, tlvConfig.getTagSetOne(), os);
        DebugLog.log(TAG, "setData TPK :" + ret);
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream osPinBlock = new ByteArrayOutputStream();
        ByteArrayOutputStream osPinKsn = new ByteArrayOutputStream();

        // The PIN block comes back in osPinBlock and is stored as hex; osPinKsn is filled but not
        // kept.
        ret = FinoApplication.getEasyLinkSdkManager().getPinBlock(tlvConfig.getLabel(), osPinBlock, osPinKsn);
        if (ret != 0) {
            return ret;
        }
        pinData = HexUtil.toHexString(osPinBlock.toByteArray());
        Log.i(TAG, "pin block: ret = " + ret);
        microAtmBean.setTrack2Data(track2Data);
        microAtmBean.setPinData(pinData);
        microAtmBean.setCardNumber(cardNumber);
        return ret;
    }

    /**
     * Finishes a non-swipe read: it fetches tag set nine as transaction data, runs
     * checkTransactionStatus, calls completeTransaction and fetches tag set twelve. It returns the
     * first non-zero code, or the code of the last call; the fetched data is only logged or
     * dropped.
     */
    private int checkTransactionResult() {
        int ret;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .getData(DataModel.DataType.TRANSACTION_DATA, tlvConfig.getTagSetNine(), os);
        Log.i(TAG, "get trans result: ret = " + ret + "  " + Arrays.toString(os.toByteArray()));
        if (ret != 0) {
            return ret;
        }

        ret = checkTransactionStatus();
        if (ret != 0) {
            return ret;
        }
        ret = FinoApplication.getEasyLinkSdkManager().completeTransaction();
        Log.i(TAG, "complete trans: ret = " + ret);
        if (ret != 0) {
            return ret;
        }
        os = new ByteArrayOutputStream();
        ret = FinoApplication.getEasyLinkSdkManager()
                .getData(DataModel.DataType.TRANSACTION_DATA, tlvConfig.getTagSetTwelve(), os);
        return ret;
    }

    private int checkTransactionStatus() {

        return 0;
    }

    /**
     * Retry dialog shown after card-read codes 4043, 4007 and 4008. Retrying creates a new card
     * dialog and restarts the PINPAD_PAX background read. Cancelling ends the host activity with
     * RESULT_OK, adding the message stored in ValueBean followed by "|" when one is present.
     */
    private void showPinPadSwipeDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(msg);
        builder.setMessage(getString(R.string.str_pin_pad_swipe_card));
        builder.setPositiveButton(getString(R.string.str_pin_pad_swipe_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressBar = new LoadingDialog(context, "Swipe the card...");
                progressBar.show();
                startCardReadInBackground();
            }
        });
        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                Intent in = new Intent();
                if (!ValueBean.getInstance().getValue().equalsIgnoreCase("")) {
                    in.putExtra("", ValueBean.getInstance().getValue() + "|");
                }
                ((Activity) context).setResult(Activity.RESULT_OK, in);
                ((Activity) context).finish();
            }
        });

        // The later setTitle replaces the builder's title, and the final setCancelable(false)
        // overrides the earlier true, so the user must pick a button.
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.str_pair_device));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Shown for connection codes 9002-9004. The action button retries connectBluetoothAsync with
     * the same name and address, and cancel finishes the host activity.
     */
    private void showReconnectDialog(String msg, final String bt_name, final String bt_address, String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                connectBluetoothAsync(bt_name, bt_address);
            }
        });
        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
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
     * Checks that a PIN block and a plausible track 2 were captured before online submission.
     * Track 2 must be non-null, not the text "null", and at least 21 characters after trimming, so
     * a 20-character value fails. On success the three values are copied into microAtmBean,
     * creating it if null. On failure a one-button dialog appears and the method returns false.
     */
    public boolean validateCardData() {
        if (pinData != null && track2Data != null && !pinData.equalsIgnoreCase("") && !track2Data.trim().equalsIgnoreCase("")
                && !track2Data.trim().equalsIgnoreCase("null") && track2Data.trim().length() >= 21) {

            if (microAtmBean == null) {
                microAtmBean = new MicroAtmBean();
            }
            microAtmBean.setPinData(pinData);
            microAtmBean.setTrack2Data(track2Data);
            microAtmBean.setCardNumber(cardNumber);

            return true;
        } else {
            Utils.showOneBtnDialogActDismiss(getActivity(), AppConstants.alertTitle, getString(R.string.str_no_pinpad_compulsory), false);
            return false;
        }
    }

    /**
     * Sends the captured card data online according to StringHolderBean's service type: "157" runs
     * MicroAtmBalanceEnquiryTask, "156" runs MicroAtmCreditDebitTask, and any other type does
     * nothing. Without a network an error dialog finishes the screen. A client reference id that
     * Utils reports as a duplicate ends the request here. Both tasks report to
     * onlineResultHandler.
     */
    public void startOnlineRequest() {
        if (StringHolderBean.getInstance().getServiceType().equals("157")) {
            if (Utils.isNetworkAvailable(context)) {
                if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                    return;
                }

                if (logonTask == null) {
                    logonTask = new MicroAtmBalanceEnquiryTask(context, onlineResultHandler, microAtmBean);
                    logonTask.execute();
                }
            } else {
                Utils.showErrorDialogFinish(getActivity(), AppConstants.errorPrefix, getString(R.string.network_err), false, true);
            }
        } else if (StringHolderBean.getInstance().getServiceType().equals("156")) {

            if (Utils.isNetworkAvailable(context)) {
                if (Utils.isClientRefID_Duplicate(context, StringHolderBean.getInstance().getPin(), false)) {
                    return;
                }

                if (paymentTask == null) {
                    paymentTask = new MicroAtmCreditDebitTask(context, onlineResultHandler, microAtmBean);
                    paymentTask.execute();
                }
            } else {
                Utils.showErrorDialogFinish(getActivity(), AppConstants.errorPrefix, getString(R.string.network_err), false, true);
            }
        }
    }

    /**
     * Handles the online task result. arg1 0 means failure, with a message in obj. Text starting
     * with "fail" or "Fail" loses those four letters, so "failHSM Failed" becomes "HSM Failed",
     * which also clears stored logon details so the next visit logs on again. Stripped messages
     * are saved in a fresh ErrorSingletone and reported with SendClientResponseTask(0); other
     * messages are shown and end the screen. Any other arg1 reports success with
     * SendClientResponseTask(1).
     */
    Handler onlineResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String errMsg = (String) msg.obj;
                if (errMsg.startsWith("fail") || errMsg.startsWith("Fail")) {
                    if (errMsg.substring(4).equalsIgnoreCase("HSM Failed")) {
                        Utils.clearLogonDtls(context);
                    }
                    ErrorSingletone.getFreshInstance().setErrorMessage(errMsg.substring(4));
                    new SendClientResponseTask(context, postTxnHandler).execute(0);
                } else {
                    ErrorSingletone.getFreshInstance().setErrorMessage(errMsg);
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMsg, false, true);
                }
            } else {
                new SendClientResponseTask(context, postTxnHandler).execute(1);
            }
        }
    };

    /**
     * Runs after the client response is sent. arg2 1 shows the MicroAtmBean singleton through
     * transactionActivity; anything else shows the message saved in ErrorSingletone and finishes.
     */
    Handler postTxnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg2 == 1) {
                microAtmBean = MicroAtmBean.getInstance();
                transactionActivity.showMicroAtmData(microAtmBean);
            } else {
                Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), ErrorSingletone.getInstance().getErrorMessage(), false, true);
            }

        }
    };

    /**
     * Non-cancelable prompt. Pair opens DeviceSettingActivity for a result, and Cancel finishes
     * the host activity.
     */
    public void showPinpadNotConnectedDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.STR_INFO));
        builder.setMessage(getString(R.string.pinpad_not_connected));
        builder.setPositiveButton("Pair", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openDeviceSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
     * onActivityResult matches request code 102 to resume after pairing.
     */
    public void openDeviceSettings() {
        Intent intent = new Intent(context, DeviceSettingActivity.class);
        startActivityForResult(intent, 102);
    }

    /**
     * Only request 102 is handled. RESULT_OK registers for events again and restarts startCardRead
     * with the newly saved reader. RESULT_CANCELED finishes the host activity with RESULT_OK and
     * an intent extra carrying the ValueBean message plus "|", or an empty value. Other result
     * codes leave the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    FinoApplication.getApp().register(this);
                    startCardRead();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Intent in = new Intent();
                    if (!ValueBean.getInstance().getValue().equalsIgnoreCase("")) {
                        in.putExtra("", ValueBean.getInstance().getValue() + "|");
                    } else {
                        in.putExtra("", "");
                    }
                    ((Activity) context).setResult(Activity.RESULT_OK, in);
                    ((Activity) context).finish();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Starts the card read if the reader is already connected, otherwise connects it. For
     * PINPAD_PAX that depends on the SDK connection state. For PINPAD_MEREPOS it depends on
     * anfuDevice.connected or mantraDevice.deviceReady, so the matching WatchTransHelper
     * controller must already exist. Other device types do nothing.
     */
    private void reconnectOrPair(String btName, String bt_address) {
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                startCardRead();
            } else {
                connectBluetoothAsync(btName, bt_address);
            }
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                if (WatchTransHelper.getInstance().anfuDevice.connected) {
                    startCardRead();
                } else {
                    connectReader(btName, bt_address);
                }
            } else {
                if (WatchTransHelper.getInstance().mantraDevice.deviceReady) {
                    startCardRead();
                } else {
                    connectReader(btName, bt_address);
                }

            }
        }
    }

    /**
     * Routes the TPK from the logon result. PINPAD_PAX writes it and then the TDK in two SDK
     * calls; PINPAD_MEREPOS imports TPK and TDK together.
     */
    private void loadTpkKey(String tpk) {
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            writeTpkKey(tpk);
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            loadPinpadKeys(tpk, keyLoadData.getKey());
        }
    }

    private void loadTdkIfNeeded(String tdk) {
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            writeTdkKey(tdk);
        }
    }

    /**
     * Writes the hex TPK into the reader, naming a source key at index 0x1E with type 2 and
     * storing it at index 0x20 with type 3. The length is the byte count, so 32 hex characters
     * give 16. KCV check mode 0 and the value 60 are passed to writeKey. Success chains to
     * writeTdkKey with keyLoadData.getKey(); a non-zero code closes the progress dialog and posts
     * TXN_FAILED.
     */
    private void writeTpkKey(String tpk) {
        byte[] tpkBytes = HexUtil.hexToBytes(tpk);

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 0x1E);
        keyInfo.setSrcKeyType((byte) 2);
        keyInfo.setDstKeyIndex((byte) 0x20);
        keyInfo.setDstKeyLen((byte) tpkBytes.length);
        keyInfo.setDstKeyType((byte) 3);
        keyInfo.setDstKeyValue(tpkBytes);

        KcvInfo kcvInfo = new KcvInfo();
        kcvInfo.setCheckMode(0);

        int retVal = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);
        Log.d(TAG, "testWriteKey_EncryptTPK = " + retVal);


        if (retVal == 0) {
            loadTdkIfNeeded(keyLoadData.getKey());
        } else {
            dismissProgress();
            postTxnFailed(retVal);
        }
    }

    /**
     * Shows the connection dialog, turns Bluetooth on if it is off, then connects on a background
     * thread. The outcome comes back as a CONNECT_CUST_SUCCESS or CONNECT_CUST_FAILED event. It
     * must be called on the main thread because it shows a dialog, and
     * BluetoothAdapter.getDefaultAdapter() returns null on devices without Bluetooth.
     */
    private void connectBluetoothAsync(final String btName, final String btAddress) {
        progressDialog.setMessage(getString(R.string.connection_pax));
        progressDialog.show();

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothConnection.getInstance().setAdapterEnabled(true);
        }

        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                connectPaxDevice(btName, btAddress);
            }
        });
    }

    /**
     * Runs off the main thread. It waits through BluetoothConnection.delay(3000), then connects
     * with a Bluetooth DeviceInfo. Either result closes the dialog; a failure event carries the
     * SDK code so onTxnEvent can choose the reconnect dialog for 9002-9004.
     */
    private void connectPaxDevice(String btName, String btAddress) {

        BluetoothConnection.getInstance().delay(3000);
        DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, btName, btAddress);
        int ret = FinoApplication.getEasyLinkSdkManager().connect(deviceInfo);
        if (ret == 0) {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_CUST_SUCCESS));
        } else {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_CUST_FAILED, ret));
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Turns a failure code into UI, so resultHolder.getData() must be an Integer code. 4043, 4007
     * and 4008 offer a swipe retry. 9002, 9003 and 9004 offer a Bluetooth reconnect to the saved
     * reader. Anything else shows the message from Utils.getResponseMessageForPax. In every case
     * that message is also stored in ValueBean, which the cancel paths later return to the caller.
     */
    public void onTxnEvent(ResultHolder resultHolder) {

        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        if ((Integer) resultHolder.getData() == 4043 || (Integer) resultHolder.getData() == 4007 || (Integer) resultHolder.getData() == 4008) {
            showPinPadSwipeDialog(getString(R.string.str_pin_pad_swipe_card));
        } else if ((Integer) resultHolder.getData() == 9002 || (Integer) resultHolder.getData() == 9003 || (Integer) resultHolder.getData() == 9004) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("BTConnection", 0);

            String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
            String bt_name = sharedPreferences.getString(BT_NAME, "0");

            showReconnectDialog(Utils.getResponseMessageForPax(((Integer) resultHolder.getData()).intValue()), bt_name, bt_address, getString(R.string.str_reconnect));
        } else {
            Utils.showOneBtnDialogActDismiss(context, getString(R.string.STR_INFO), Utils.getResponseMessageForPax((Integer) resultHolder.getData()), false);
        }
        ValueBean.getInstance().setValue(Utils.getResponseMessageForPax(((Integer) resultHolder.getData()).intValue()));
    }

    /**
     * Same layout as writeTpkKey, but stores the TDK at index 0x25 with type 5. Success completes
     * key loading through onKeysLoaded.
     */
    private void writeTdkKey(String tdk) {
        byte[] tdkBytes = HexUtil.hexToBytes(tdk);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setSrcKeyIndex((byte) 0x1E);
        keyInfo.setSrcKeyType((byte) 2);
        keyInfo.setDstKeyIndex((byte) 0x25);
        keyInfo.setDstKeyLen((byte) tdkBytes.length);
        keyInfo.setDstKeyType((byte) 5);
        keyInfo.setDstKeyValue(tdkBytes);
        KcvInfo kcvInfo = new KcvInfo();
        kcvInfo.setCheckMode(0);
        int retVal = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);
        Log.d(TAG, "testWriteKey_EncryptTDK = " + retVal);
        if (retVal == 0) {
            onKeysLoaded();

        } else {
            dismissProgress();
            postTxnFailed(retVal);
        }
    }

    /**
     * Records the logon. LOGON_DATE gets today as yyyy-MM-dd, and USERID_HW_NUMBER gets the user
     * id and saved hardware number joined by "|", so user "U1" with hardware "H9" stores "U1|H9".
     * It then closes the progress dialog and starts the card read. Key loading ends here on both
     * PINPAD_PAX and PINPAD_MEREPOS.
     */
    private void onKeysLoaded() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        PrefsManager.getInstance(context).putString(PrefKey.LOGON_DATE, "" + dateFormat.format(date));

        PrefsManager.getInstance(context).putString(PrefKey.USERID_HW_NUMBER,
                StringHolderBean.getInstance().getUserId() + "|" +
                        PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null));

        dismissProgress();
        startCardRead();
    }

    /**
     * Receives ResultHolder events on the main thread, so it can show dialogs directly.
     * CONNECT_CUST_SUCCESS reads at once if logon details are stored, otherwise it starts a single
     * LogOnTask. CONNECT_CUST_FAILED with Bluetooth off turns it on, waits one second and retries;
     * with Bluetooth on it reports through onTxnEvent. FAILED shows a toast. TXN_SUCCESS resets
     * ValueBean and calls submitTransaction on the host. TXN_FAILED goes to onTxnEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultHolder resultHolder) {
        switch ((ResultHolder.ResultStatus) resultHolder.getStatus()) {
            case CONNECT_CUST_SUCCESS: {
                if (Utils.checkLogonUserIdAndHwNumber(context)) {
                    progressBar = new LoadingDialog(context,
                            "Swipe the card...");
                    progressBar.show();
                    startCardReadInBackground();
                } else {
                    String hw_number = PrefsManager.getInstance(context).getString(
                            PrefKey.PINPAD_HW_NUMBER, null);
                    if (pinpadTask == null) {
                        pinpadTask = new LogOnTask(context, pinpadResultHandler,
                                hw_number);
                        pinpadTask.execute();
                    }
                }
            }
            break;
            case CONNECT_CUST_FAILED: {
                Log.e(TAG, "onEventMainThread: " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                // Each failure with the adapter off triggers another connection attempt, so
                // retries go on until the adapter is on or a connection succeeds.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    BluetoothConnection.getInstance().setAdapterEnabled(true);
                    BluetoothConnection.getInstance().delay(1000);

                    SharedPreferences sharedPreferences = context.getSharedPreferences("BTConnection", 0);

                    String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
                    String bt_name = sharedPreferences.getString(BT_NAME, "0");

                    connectBluetoothAsync(bt_name, bt_address);
                } else {
                    onTxnEvent(resultHolder);
                }
            }
            break;
            case FAILED: {
                Toast.makeText(context, Utils.getResponseMessageForPax((Integer) resultHolder.getData()),
                        Toast.LENGTH_SHORT).show();
            }
            break;
            case TXN_SUCCESS: {
                // A fresh ValueBean clears any earlier failure message before the transaction is
                // submitted.
                ValueBean.getFreshInstance();
                ((MainTransactionActivity) context).submitTransaction();
            }
            break;
            case TXN_FAILED: {
                onTxnEvent(resultHolder);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Connects a watch-type reader and, once it is connected, logs on (mode 0) or resumes through
     * reconnectOrPair (mode 1). The AF60S selection picks anfuDevice with Af60sDeviceCallback,
     * otherwise mantraDevice with MantraDeviceCallback; either callback sends connection and
     * device-info messages to deviceStateHandler. For an unconnected reader it enables Bluetooth,
     * shows a progress dialog, and posts connectDevice(0, address, 20L) to run 2000 ms later.
     */
    private void connectReader(String btName, String bt_address) {
        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
            String hw_number = PrefsManager.getInstance(context).getString(
                    PrefKey.PINPAD_HW_NUMBER, null);
            Af60sDeviceCallback deviceListener = new Af60sDeviceCallback(context);
            if (WatchTransHelper.getInstance().anfuDevice == null) {
                // The controller is built on the application context, which lets it outlive this
                // fragment's activity while the singleton holds it.
                WatchTransHelper.getInstance().anfuDevice = new SwipeController(context.getApplicationContext(), deviceListener);
            } else {
                WatchTransHelper.getInstance().anfuDevice.callback = deviceListener;
            }
            if (WatchTransHelper.getInstance().anfuDevice.connected) {
                if (connectMode == 0) {
                    new LogOnTask(context, pinpadResultHandler, hw_number).execute();
                } else {
                    reconnectOrPair(btName, bt_address);
                }

            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }
                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();
                int timeoutInSeconds = 20;
                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=" + 0 + " (Pairing)");
                Logger.log("   m_deviceAddress=" + bt_address + "");
                Logger.log("   timeout=" + timeoutInSeconds + "");
                final String address = bt_address;
                // new Handler() binds to the calling thread's Looper, so connectReader must run on
                // a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WatchTransHelper.getInstance().anfuDevice.connectDevice(0, address, 20L);
                    }
                }, 2000L);
            }
        } else {
            String hw_number = PrefsManager.getInstance(context).getString(
                    PrefKey.PINPAD_HW_NUMBER, null);
            MantraDeviceCallback deviceListener = new MantraDeviceCallback(context);
            if (WatchTransHelper.getInstance().mantraDevice == null) {
                WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(context.getApplicationContext(), deviceListener);
            } else {
                WatchTransHelper.getInstance().mantraDevice.listener = deviceListener;
            }
            if (WatchTransHelper.getInstance().mantraDevice.deviceReady) {
                if (connectMode == 0) {
                    new LogOnTask(context, pinpadResultHandler, hw_number).execute();
                } else {
                    reconnectOrPair(btName, bt_address);
                }
            } else {
                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }

                int timeoutInSeconds = 20;
                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=" + 0 + " (Pairing)");
                Logger.log("   m_deviceAddress=" + bt_address + "");
                Logger.log("   timeout=" + timeoutInSeconds + "");
                final String address = bt_address;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        WatchTransHelper.getInstance().mantraDevice.connectDevice(0, address, 20L);
                    }
                }, 2000L);
            }
        }
    }

    /**
     * Called by PinPadKeyLoader when it finishes loading keys for this fragment; the flow resumes
     * with the card read.
     */
    @Override
    public void onKeyLoadSuccess() {
        startCardRead();
    }

    /**
     * Imports TPK and TDK into the watch reader in one importWorkingKey call with working key
     * index 0. Success closes the progress dialog and runs onKeysLoaded. A false result shows a
     * toast, and exceptions are only printed.
     */
    private void loadPinpadKeys(String tpk, String tdk) {
        try {
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                String mak = "0000000000000000";
                int workingKeyIndex = 0;
                boolean result = WatchTransHelper.getInstance().anfuDevice.importWorkingKey(tpk, null, tdk, workingKeyIndex, 1);
                if (result) {
                    progressDialog.dismiss();
                    onKeysLoaded();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                String mak = "0000000000000000";
                int workingKeyIndex = 0;
                boolean result = WatchTransHelper.getInstance().mantraDevice.importWorkingKey(tpk, null, tdk, workingKeyIndex, 1);
                if (result) {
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
     * Receives the LogOnTask result. Clearing pinpadTask first lets a later connection start a new
     * logon. arg1 0 shows the error, minus a leading "fail" or "Fail", and finishes. Otherwise obj
     * is the KeyValueFlag. On PINPAD_MEREPOS, depending on its flag, PinPadKeyLoader loads the
     * keys and calls back onKeyLoadSuccess. In the remaining cases a new progress dialog replaces
     * progressDialog and loadTpkKey starts the key chain.
     */
    Handler pinpadResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            pinpadTask = null;

            if (msg.arg1 == 0) {
                String errMsg = (String) msg.obj;
                if (errMsg.startsWith("fail") || errMsg.startsWith("Fail")) {
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMsg.substring(4), false, true);
                } else {
                    Utils.showErrorDialogFinish(getActivity(), getString(R.string.STR_INFO), errMsg, false, true);
                }
            } else {
                keyLoadData = (KeyValueFlag) msg.obj;
                if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS && keyLoadData.getFlag().equalsIgnoreCase("")) {
                    PinPadKeyLoader.getInstance().startKeyLoad(context, keyLoadData, MicroAtmDetailsFragment.this);
                } else {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Load Keys Into PinPad Device...");
                    progressDialog.show();

                    loadTpkKey(keyLoadData.getValue());
                }
            }
        }
    };

    /**
     * Bridges AF60S controller callbacks to deviceStateHandler: 1010 on connect, 1012 on connect
     * failure, 1011 on disconnect. onTagsRead stores the terminal serial and the tag map in
     * WatchTransHelper and sets flag bit 1, which the 1010 branch waits on. It then posts 1064
     * when TERMINALSN is non-empty, or -11121111 when it is missing.
     */
    class Af60sDeviceCallback extends DeviceCallback {
        public Af60sDeviceCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1010);
        }

        @Override
        public void onConnectFailed() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1012);
        }

        @Override
        public void onDisconnected() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1011);
        }

        @Override
        public void onTagsRead(Map<String, String> deviceTagMap) {
            WatchTransHelper.getInstance().terminalSerial = deviceTagMap.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);

            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + deviceTagMap.get("TERMINALSN"));
            logMessage("" + deviceTagMap.get(""));
            logMessage("\tINIT: " + deviceTagMap.get("INIT"));
            logMessage("\tMPOS: " + deviceTagMap.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + deviceTagMap.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + deviceTagMap.get("DEVRANDOM"));
            if (deviceStateHandler != null) {
                WatchTransHelper.getInstance().tagMap = deviceTagMap;
                if (deviceStateHandler != null && !TextUtils.isEmpty(deviceTagMap.get("TERMINALSN"))) {
                    WatchTransHelper.getInstance().terminalSerial = deviceTagMap.get("TERMINALSN");
                    deviceStateHandler.sendEmptyMessage(1064);
                } else
                    deviceStateHandler.sendEmptyMessage(-11121111);
            }
        }

        @Override
        public void logMessage(String message) {
            Logger.log("123 UILog  : " + message);
        }
    }

    /**
     * Same message mapping as Af60sDeviceCallback, for the mantraDevice controller, which takes a
     * DeviceListener.
     */
    class MantraDeviceCallback extends DeviceListener {

        public MantraDeviceCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1010);
        }

        @Override
        public void onConnectFailed() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1012);
        }

        @Override
        public void onDisconnected() {
            if (deviceStateHandler != null)
                deviceStateHandler.sendEmptyMessage(1011);
        }

        @Override
        public void onTagsRead(Map<String, String> deviceTagMap) {
            WatchTransHelper.getInstance().terminalSerial = deviceTagMap.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);

            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + deviceTagMap.get("TERMINALSN"));
            logMessage("" + deviceTagMap.get(""));
            logMessage("\tINIT: " + deviceTagMap.get("INIT"));
            logMessage("\tMPOS: " + deviceTagMap.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + deviceTagMap.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + deviceTagMap.get("DEVRANDOM"));
            if (deviceStateHandler != null) {
                WatchTransHelper.getInstance().tagMap = deviceTagMap;
                if (deviceTagMap != null && !TextUtils.isEmpty(deviceTagMap.get("TERMINALSN"))) {
                    WatchTransHelper.getInstance().terminalSerial = deviceTagMap.get("TERMINALSN");
                    deviceStateHandler.sendEmptyMessage(1064);
                } else
                    deviceStateHandler.sendEmptyMessage(-11121111);
            }
        }

        @Override
        public void logMessage(String message) {
            Logger.log("123 UILog  : " + message);
        }
    }

    /**
     * Main-thread state machine for connecting a watch reader. 1010 clears flags, asks for device
     * info and waits, with a limit of 5000, for bit 1 from onTagsRead; the next step comes from
     * the 1064 message that the callback posts. 1011 and 1012 report that the reader could not
     * connect and finish the host. -11121111 reports a missing serial. 1064 resumes mode 1 through
     * reconnectOrPair; in mode 0 it saves the reader's serial and logs on with it if a usable
     * number was already stored, otherwise it shows the pair dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler deviceStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -11121111: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.showErrorDialog(context, getString(R.string.STR_INFO), "Failed to get serial number", false);
                }
                break;
                case 1010: {
                    // Flags are cleared before the request so a bit left over from an earlier
                    // reply cannot satisfy this wait.
                    WatchTransHelper.getInstance().afHelper.clearFlags();
                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        WatchTransHelper.getInstance().anfuDevice.getDeviceInfo();
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getDeviceInfo();
                    }
                    int[] rf = new int[1];
                    if (WatchTransHelper.getInstance().afHelper.waitForFlags(1, rf, 5000) != 0) {
                        return;
                    }
                    if ((rf[0] & 1) != 1) {
                        return;
                    }
                }
                break;
                case 1011:
                case 1012: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.DialogOneButton(context, new DialogCallback() {
                        @Override
                        public void onDialogResult(DialogInterface dialog) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }, getString(R.string.dialog_information), getString(R.string.af60s_unable_to_connect), getString(R.string.str_ok), false);
                }
                break;
                case 1064: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (connectMode == 1) {
                        reconnectOrPair(btName, btAddress);
                        break;
                    }
                    String saved_hw_number = PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null);
                    // A saved number containing "0|null" counts as unpaired, the same rule
                    // connectPinpad uses.
                    if (!TextUtils.isEmpty(saved_hw_number) && !saved_hw_number.contains("0|null")) {
                        String hw_number = WatchTransHelper.getInstance().terminalSerial;
                        // The stored hardware number is replaced by the serial the reader just
                        // reported, before logon uses it.
                        PrefsManager.getInstance(context).putString(PrefKey.PINPAD_HW_NUMBER, hw_number);
                        new LogOnTask(context, pinpadResultHandler, hw_number).execute();
                        break;
                    }
                    showPinpadNotConnectedDialog();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Event loop of the watch transaction, fed by TransactionFlowListener or
     * TransactionFlowListener2 and by its own sends. The code drives this order: 1010 connected,
     * 1017 battery check, 1014 card prompt, 1021 and 1022 card seen, 1023 card data parsed, 1024
     * PIN decision, 1025 PIN block, 1026 submit. 1030, 1031, 1050 and 1051 end the transaction;
     * 1051 may restart through 1016. Codes 1062-1083 set afHelper bits that waitForEvent blocks
     * on, so worker threads wait for those replies while this handler keeps running.
     */
    Handler uiEventHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1000:
                    Logger.log(">>> onDeviceScanning()true");
                    break;
                case 1001:
                    Logger.log(">>> onDeviceListRefresh()true");
                    break;
                case 1002:
                    Logger.log(">>> onDeviceScanStopped()true");
                    break;
                case 1010: {
                    Logger.log(">>> onDeviceConnectedtrue");

                    // Connection triggers the battery check, which in turn sends 1014 to start the
                    // card prompt.
                    MicroAtmDetailsFragment.this.uiEventHandler.sendEmptyMessage(1017);
                }
                break;
                case 1011: {
                    Logger.log(">>> onDeviceDisconnected()true");
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }
                }
                break;
                case 1012: {
                    Logger.log(">>> onDeviceConnectedFailed()true");

                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }

                    // State 92 is set here and by the cancel, timeout, error and failed-PIN
                    // branches.
                    WatchTransHelper.getInstance().setState(92);
                    String line2Text = "Connect device failed";
                    receiptDisplay.setLine(2, line2Text, true);

                    Utils.DialogOneButton(context, new DialogCallback() {
                        @Override
                        public void onDialogResult(DialogInterface dialog) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }, getString(R.string.dialog_information), getString(R.string.af60s_unable_to_connect), getString(R.string.str_ok), false);
                }
                break;
                case 1013:
                    Logger.log(">>> onWaitingForDevice()true");
                    break;
                // Runs on a worker thread because waitForEvent blocks until the reader answers.
                // 1014 is the first prompt; 1015 and 1016 reuse the same code and differ only in
                // the log line. The modes actually offered depend on cardInserted and confirmed.
                case 1014:
                case 1015:
                case 1016:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("Start Transactionfalse");
                            if (msg.what == 1014) {
                                Logger.log("Starttrue");
                            } else if (msg.what == 1015) {
                                Logger.log("Force use Chip Cardtrue");
                            } else {
                                Logger.log("Fallback to MSRtrue");
                            }
                            WatchTransHelper.getInstance().setState(2);
                            int tradeParamType = 2;
                            int tradeParamValue = 0;
                            // Trade parameter value by stage: stage 1 gives 1, stage 2 gives 0,
                            // stage 3 gives 49; any other stage keeps 0.
                            switch (WatchTransHelper.getInstance().stage) {
                                case 1:
                                    tradeParamValue = 1;
                                    break;
                                case 2:
                                    tradeParamValue = 0;
                                    break;
                                case 3:
                                    tradeParamValue = 49;
                                    break;
                                default:
                                    break;
                            }
                            Logger.log("Present Card*** setTradeParam()false");
                            Logger.log("    type=" + tradeParamType + false);
                            Logger.log("    data=" + tradeParamValue + true);
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.setSwiperParameters(tradeParamType, Integer.valueOf(tradeParamValue));
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.setSwiperParameters(tradeParamType, Integer.valueOf(tradeParamValue));
                            }
                            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                            String dateText = new SimpleDateFormat("").format(calendar.getTime());
                            String tlvData = ("" + dateText).replace(" ", "");
                            Logger.log("*** setEMVTlvData()false");
                            Logger.log("    " + tlvData + true);
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.setEmvTlvData(tlvData);
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.setEMVTlvData(tlvData);
                            }
                            // 256 is the bit that message 1083 sets when the reader accepts the
                            // TLV data. Failure or timeout closes the card dialog and stops.
                            if (waitForEvent(256, "") != 0) {
                                Logger.log("Finish failedtrue");
                                dismissSwipeDialog();
                                return;
                            }
                            allowSwipe = true;
                            allowInsert = true;
                            allowTap = true;
                            // Stage 1 offers no tap; stages 2 and 3 keep all modes; other stages
                            // stop here without starting a read.
                            switch (WatchTransHelper.getInstance().stage) {
                                case 1:
                                    allowTap = false;
                                    break;
                                case 2:
                                case 3:
                                    break;
                                default:
                                    return;
                            }
                            // After a chip failure, handleFallback sets cardInserted, which leaves
                            // swipe only. A swiped card that reported a chip sets confirmed, which
                            // removes swipe.
                            if (WatchTransHelper.getInstance().cardInserted) {
                                allowInsert = false;
                                allowTap = false;
                            }
                            if (WatchTransHelper.getInstance().confirmed) {
                                allowSwipe = false;
                            }
                            // The mode array is sized to the allowed modes and filled in the order
                            // tap (4), insert (2), swipe (1). For stage 1 with neither flag set it
                            // becomes {2, 1}, and once the trailing slash is cut the prompt reads
                            // "Please insert/swipe card...".
                            int modeCount = 0;
                            if (allowTap) {
                                modeCount++;
                            }
                            if (allowInsert) {
                                modeCount++;
                            }
                            if (allowSwipe) {
                                modeCount++;
                            }
                            int[] cardModes = new int[modeCount];
                            String prompt = "";
                            int modeIndex = 0;
                            if (allowTap) {
                                prompt = prompt + "";
                                cardModes[modeIndex] = 4;
                                modeIndex++;
                            }
                            if (allowInsert) {
                                prompt = prompt + "insert/";
                                cardModes[modeIndex] = 2;
                                modeIndex++;
                            }
                            if (allowSwipe) {
                                prompt = prompt + "swipe/";
                                cardModes[modeIndex] = 1;
                                modeIndex++;
                            }
                            if (prompt.length() > 0) {
                                prompt = prompt.substring(0, prompt.length() - 1);
                            }
                            receiptDisplay.setLine(3, "", false);
                            receiptDisplay.setLine(4, "", false);
                            receiptDisplay.setLine(2, "Please " + prompt + " card...", true);
                            // The amount goes to the reader as float text, so 150.75 becomes
                            // "150.75". Only stage 2 sends the surcharge as cashback; other stages
                            // send "0". The reader waits 30 seconds.
                            String amountText = "" + WatchTransHelper.getInstance().amount.floatValue();
                            int timeoutInSeconds = 30;
                            String cashbackText = "0";
                            switch (WatchTransHelper.getInstance().stage) {
                                case 2:
                                    cashbackText = "" + WatchTransHelper.getInstance().surcharge.floatValue();
                                    break;
                                default:
                                    break;
                            }
                            Logger.log("*** startPos()false");
                            Logger.log("" + amountText + false);
                            Logger.log("    cashback_amt=" + cashbackText + false);
                            Logger.log("    timeout=" + timeoutInSeconds + true);
                            boolean flag = false;
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.startTransaction(amountText, cashbackText, timeoutInSeconds, cardModes, flag);
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.startPos(amountText, cashbackText, timeoutInSeconds, cardModes, flag);
                            }
                        }
                    }).start();
                    break;
                // Worker thread for the battery check. It waits for bit 32 (set by message 1065),
                // then reads BATTERY_CHARGE_STATUS and BATTERY_POWER from lengthMap. A low level
                // is only logged, and 1014 starts the prompt either way. A failed wait closes the
                // card dialog and shows the return code.
                case 1017:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("Get Battery Infotrue");
                            // Cleared first so an earlier battery reply cannot satisfy the wait
                            // below.
                            WatchTransHelper.getInstance().afHelper.clearFlags();
                            Logger.log("*** getBatteryInfo()true");
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                WatchTransHelper.getInstance().anfuDevice.getBatteryInfo();
                            } else {
                                WatchTransHelper.getInstance().mantraDevice.getBatteryInfo();
                            }
                            int ret = waitForEvent(32, "getBatteryInfo");
                            if (ret != 0) {
                                Logger.log("Finish  , failedtrue");
                                dismissSwipeDialog();
                                showInfoDialog("Device Battery Low : " + ret);
                                return;
                            }
                            int chargeStatus = WatchTransHelper.getInstance().lengthMap.get("BATTERY_CHARGE_STATUS").intValue();
                            if (chargeStatus == 1) {
                                Logger.log("charge status: " + chargeStatus + " charging " + true);
                            } else {
                                Logger.log("charge status: " + chargeStatus + " not charging " + true);
                                int batteryLevel = WatchTransHelper.getInstance().lengthMap.get("BATTERY_POWER").intValue();
                                Logger.log("battery level = " + batteryLevel + true);
                                if (batteryLevel <= 1) {
                                    Logger.log("Please prompt the operator that battery low !!!true");
                                }
                            }
                            uiEventHandler.sendEmptyMessage(1014);
                        }
                    }).start();
                    break;
                case 1020:
                    Logger.log(">>> onNeedInsertICCard()true");
                    break;
                case 1021: {
                    Logger.log(">>> onWaitingForCardSwipe()true");
                    // Replaces the current card dialog with a swipe prompt. A dialog must already
                    // exist, because it is dismissed without a null check.
                    progressBar.dismiss();
                    progressBar = new LoadingDialog(context, getString(R.string.str_please_swipe_your_card));
                    progressBar.show();
                }
                break;
                case 1022: {
                    Logger.log(">>> onDetectedCard()true");
                    String cardTypeName;
                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        // This only picks the label for the status line; 1023 reads the card mode
                        // again when it handles the card data.
                        switch (WatchTransHelper.getInstance().anfuCardMode) {
                            case ALL_CARD:
                                cardTypeName = "ALL";
                                break;
                            case IC_CARD:
                                cardTypeName = "";
                                break;
                            case MAGNETIC_CARD:
                                cardTypeName = "";
                                break;
                            case RF_CARD:
                                cardTypeName = "PICC";
                                break;
                            default:
                                cardTypeName = "UNKNOWN";
                                break;
                        }
                    } else {
                        switch (WatchTransHelper.getInstance().mantraCardMode) {
                            case ALL_CARD:
                                cardTypeName = "ALL";
                                break;
                            case IC_CARD:
                                cardTypeName = "";
                                break;
                            case MAGNETIC_CARD:
                                cardTypeName = "";
                                break;
                            case RF_CARD:
                                cardTypeName = "PICC";
                                break;
                            default:
                                cardTypeName = "UNKNOWN";
                                break;
                        }
                    }
                    Logger.log("    cardType: " + cardTypeName + true);
                    receiptDisplay.setLine(2, "Card Detected (" + cardTypeName + ")", true);
                }
                break;
                // Worker thread that turns the reader's card report into request data, since chip
                // handling may block in waitForEvent. getCardField copies fields from extraFields
                // into WatchTransHelper slots as named: CARDNUMBER into rrn, EXPIRED into stan,
                // TRACK1 into authCode, TRACK2 into invoiceNo, TRACK3 into batchNo, ICDATA into
                // merchantId. The terminalId slot becomes "00" when empty and is later used as
                // cardSeqNumber.
                case 1023:
                    new Thread(new Runnable() {
                        public void run() {
                            Logger.log(">>> onReturnCardInfo()true");
                            WatchTransHelper.getInstance().rrn = getCardField("CARDNUMBER");
                            WatchTransHelper.getInstance().stan = getCardField("EXPIRED");
                            WatchTransHelper.getInstance().authCode = getCardField("TRACK1");
                            WatchTransHelper.getInstance().invoiceNo = getCardField("TRACK2");
                            WatchTransHelper.getInstance().batchNo = getCardField("TRACK3");
                            WatchTransHelper.getInstance().merchantId = getCardField("ICDATA");
                            WatchTransHelper.getInstance().terminalId = getCardField("");
                            if (WatchTransHelper.getInstance().terminalId == null || WatchTransHelper.getInstance().terminalId.length() == 0) {
                                WatchTransHelper.getInstance().terminalId = "00";
                            }

                            // Swiped cards keep the card number and the encrypted track 2.
                            // NEEDINSERTICC equal to 1 sets confirmed, so a restart offers no
                            // swipe. Both keyReady and ready are set, so 1024 asks for an online
                            // PIN and the request goes online.
                            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                if (WatchTransHelper.getInstance().anfuCardMode == CardType.MAGNETIC_CARD) {
                                    Logger.log("    cardno: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track1: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("    track3: ****" + false);

                                    cardNumber = WatchTransHelper.getInstance().rrn;
                                    cardSeqNumber = WatchTransHelper.getInstance().terminalId;
                                    track2Data = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    String couldBurnICCard = getCardField("NEEDINSERTICC");
                                    try {
                                        if (couldBurnICCard != null && couldBurnICCard.length() > 0 && Integer.parseInt(couldBurnICCard) == 1) {
                                            Log.i("", "   ** There is chip on card, Please show 'Please insert card'");

                                            WatchTransHelper.getInstance().confirmed = true;
                                            Logger.log("    there maybe chip on cardfalse");
                                        } else {
                                            WatchTransHelper.getInstance().confirmed = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        WatchTransHelper.getInstance().confirmed = false;
                                    }

                                    Logger.log("    need onlinepin for MSRfalse");
                                    WatchTransHelper.getInstance().keyReady = true;

                                    Logger.log("    need online for MSRtrue");
                                    WatchTransHelper.getInstance().ready = true;

                                    String msrLive = "Need Online (MSR)";
                                    receiptDisplay.setLine(3, msrLive, true);
                                    uiEventHandler.sendEmptyMessage(1024);
                                } else if (WatchTransHelper.getInstance().anfuCardMode == CardType.IC_CARD || WatchTransHelper.getInstance().anfuCardMode == CardType.RF_CARD) {
                                    // For chip and contactless cards, the ICDATA TLVs held in
                                    // merchantId are also parsed into responseBlocks. Missing
                                    // expected tags are fetched from the kernel and field 55 is
                                    // built. The 9F27 byte then decides between decline, offline
                                    // approval and going online.
                                    Logger.log("    cardno: ****" + false);
                                    Logger.log("    expired: ****" + false);
                                    Logger.log("    track2: ****" + false);
                                    Logger.log("" + WatchTransHelper.getInstance().terminalId + false);
                                    Logger.log("    chipdata: ****" + false);

                                    cardNumber = WatchTransHelper.getInstance().rrn;
                                    cardSeqNumber = WatchTransHelper.getInstance().terminalId;

                                    track2Data = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                    // Tag 9F06 from the chip data is kept in sessionKey, and its
                                    // hex text selects readMode.
                                    WatchTransHelper.getInstance().sessionKey = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 0x9F06, true);
                                    if (WatchTransHelper.getInstance().sessionKey != null && WatchTransHelper.getInstance().sessionKey.length > 0) {
                                        Logger.log("" + HexUtil.toHexStringSafe(WatchTransHelper.getInstance().sessionKey) + false);
                                        String sSchemeID = HexUtil.toHexStringSafe(WatchTransHelper.getInstance().sessionKey).toUpperCase();
                                        if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 1;
                                            Logger.log("    QPASSfalse");
                                        } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 2;
                                            Logger.log("    VISAfalse");
                                        } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("B012345678")) {
                                            WatchTransHelper.getInstance().readMode = 3;
                                            Logger.log("    MasterCardfalse");
                                        } else if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 5;
                                            Logger.log("    AMEXfalse");
                                        } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 4;
                                            Logger.log("    Discoverfalse");
                                        } else if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 7;
                                            Logger.log("    MIRfalse");
                                        } else if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 8;
                                            Logger.log("    RUPAYfalse");
                                        } else if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 6;
                                            Logger.log("    JCBfalse");
                                        } else if (sSchemeID.startsWith("")) {
                                            WatchTransHelper.getInstance().readMode = 9;
                                            Logger.log("");
                                        }
                                    }

                                    // Each tag in tlvTagList that is missing from responseBlocks
                                    // is requested through getEMVTlvDataList. The reply, signalled
                                    // by bit 128 from message 1082, is merged into responseBlocks
                                    // before buildField55 runs over the same list.
                                    int[] tlvTagList = new int[]{};
                                    TlvParser.collectTlvs("", "          ", HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, WatchTransHelper.getInstance().responseBlocks, false);

                                    StringBuilder sb_expected_tags = new StringBuilder();
                                    for (int i = 0; i < tlvTagList.length; i++) {
                                        if (WatchTransHelper.getInstance().responseBlocks.get(tlvTagList[i]) == null) {
                                            Log.w("", String.format("tag %X not in chipdata", tlvTagList[i]));
                                            sb_expected_tags.append(String.format("", tlvTagList[i]));
                                        }
                                    }
                                    Log.d("", "sb_expected_tags=" + sb_expected_tags.toString());

                                    if (sb_expected_tags.toString().length() > 0) {

                                        Logger.log("*** getEMVTlvDataList()false");
                                        Logger.log("    " + sb_expected_tags.toString() + true);

                                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                            WatchTransHelper.getInstance().anfuDevice.getEmvTlvDataList(sb_expected_tags.toString());
                                        } else {
                                            WatchTransHelper.getInstance().mantraDevice.getEMVTlvDataList(sb_expected_tags.toString());
                                        }

                                        if (waitForEvent(128, "getEMVTlvDataList") != 0) {
                                            Logger.log("Finish failed true");
                                            return;
                                        }
                                        if (WatchTransHelper.getInstance().lastMessage != null && WatchTransHelper.getInstance().lastMessage.length() > 0) {
                                            Log.d("", "TLV List from Kernel");
                                            TlvParser.collectTlvs("", "          ", HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage), 0, WatchTransHelper.getInstance().responseBlocks, true);
                                        }
                                        Logger.log("    length=" + (WatchTransHelper.getInstance().lastMessage == null ? 0 : WatchTransHelper.getInstance().lastMessage.length()) + true);

                                        String f55 = buildField55(tlvTagList);

                                        Logger.log("false");
                                        Logger.log("OnlineReqult.DE55 length=" + (f55 == null ? 0 : f55.length()) + true);

                                        field55Data = f55;
                                    }

                                    // The top two bits of 9F27 give the cryptogram type. 0x80
                                    // gives (0x80 & 0xC0) >> 6 = 2 and goes online; 0x40 gives 1
                                    // and is approved offline; 0x00 is declined; 3 is logged as
                                    // unsupported but still goes online. A missing 9F27 also goes
                                    // online.
                                    byte[] cid = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 0x9F27, true);
                                    if (cid == null) {
                                        Log.e("", "       9F27=null");

                                        Logger.log("    need online (9F27=null)true");
                                        WatchTransHelper.getInstance().ready = true;
                                        String line3TextNo = "Need Online (9F27=null)";
                                        receiptDisplay.setLine(3, line3TextNo, true);
                                    } else {
                                        byte ac_type = (byte) ((cid[0] & 0xc0) >> 6);
                                        if (ac_type == (byte) 0x00) {
                                            Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                            WatchTransHelper.getInstance().ready = false;
                                            WatchTransHelper.getInstance().setState(91);
                                            String line2Declined = "DECLINED";
                                            receiptDisplay.setLine(2, line2Declined, true);

                                            dismissSwipeDialog();
                                            showInfoDialog("DECLINED / NOT ACCEPTED");

                                            return;
                                        } else if (ac_type == (byte) 0x01) {
                                            Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                            Logger.log("    needn't online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                            WatchTransHelper.getInstance().ready = false;
                                            WatchTransHelper.getInstance().setState(90);
                                            String line2Approved = "APPROVED (Offline)";
                                            receiptDisplay.setLine(2, line2Approved, true);
                                            return;
                                        } else if (ac_type == (byte) 0x02) {
                                            Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                            WatchTransHelper.getInstance().ready = true;
                                        } else {
                                            Log.e("", "" + HexUtil.toHexStringSafe(cid) + " (AAR) unsupported !!!");
                                            Logger.log("    need online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                            WatchTransHelper.getInstance().ready = true;
                                            String line3TextNo = "Need Online (AAR)";
                                            receiptDisplay.setLine(3, line3TextNo, true);
                                        }

                                        // Bit 0x08 of the same byte only produces a log line.
                                        byte advice = (byte) ((cid[0] & 0x08) >> 3);
                                        if (advice == (byte) 0x01) {
                                            Log.d("", "       need advice");
                                        }
                                    }

                                    // NEEDPIN equal to 1 asks for an online PIN, any other number
                                    // skips it, and a missing or unparsable value falls back to
                                    // asking.
                                    WatchTransHelper.getInstance().keyReady = true;
                                    try {
                                        int needPin = Integer.parseInt(WatchTransHelper.getInstance().extraFields.get("NEEDPIN"));
                                        if (needPin == 1) {
                                            Log.i("", "     ** Need Online PIN of the CVM checking result");
                                            Log.i("", "     ** Now the ICS didn't support 'Bypass PIN Entry'");

                                            Logger.log("    CVM Result: need online pintrue");
                                            WatchTransHelper.getInstance().keyReady = true;
                                        } else {
                                            Logger.log("    CVM Result: needn't online pintrue");
                                            WatchTransHelper.getInstance().keyReady = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.log("    CVM Result: needn't online pin (exception)true");
                                        WatchTransHelper.getInstance().keyReady = true;

                                    }

                                    uiEventHandler.sendEmptyMessage(1024);
                                }
                            } else if (WatchTransHelper.getInstance().mantraCardMode == ReadMode.MAGNETIC_CARD) {
                                // Same swiped-card handling as the AF60S branch, keyed on
                                // mantraCardMode for the other controller.
                                Logger.log("    cardno: ****" + false);
                                Logger.log("    expired: ****" + false);
                                Logger.log("    track1: ****" + false);
                                Logger.log("    track2: ****" + false);
                                Logger.log("    track3: ****" + false);

                                cardNumber = WatchTransHelper.getInstance().rrn;
                                cardSeqNumber = WatchTransHelper.getInstance().terminalId;
                                track2Data = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                String couldBurnICCard = getCardField("NEEDINSERTICC");
                                try {
                                    if (couldBurnICCard != null && couldBurnICCard.length() > 0 && Integer.parseInt(couldBurnICCard) == 1) {
                                        Log.i("", "   ** There is chip on card, Please show 'Please insert card'");

                                        WatchTransHelper.getInstance().confirmed = true;
                                        Logger.log("    there maybe chip on cardfalse");
                                    } else {
                                        WatchTransHelper.getInstance().confirmed = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    WatchTransHelper.getInstance().confirmed = false;
                                }

                                Logger.log("    need onlinepin for MSRfalse");
                                WatchTransHelper.getInstance().keyReady = true;

                                Logger.log("    need online for MSRtrue");
                                WatchTransHelper.getInstance().ready = true;

                                String msrLive = "Need Online (MSR)";
                                receiptDisplay.setLine(3, msrLive, true);
                                uiEventHandler.sendEmptyMessage(1024);
                            } else if (WatchTransHelper.getInstance().mantraCardMode == ReadMode.IC_CARD || WatchTransHelper.getInstance().mantraCardMode == ReadMode.RF_CARD) {
                                // Same chip and contactless handling as the AF60S branch, for the
                                // other controller.
                                Logger.log("    cardno: ****" + false);
                                Logger.log("    expired: ****" + false);
                                Logger.log("    track2: ****" + false);
                                Logger.log("" + WatchTransHelper.getInstance().terminalId + false);
                                Logger.log("    chipdata: ****" + false);

                                cardNumber = WatchTransHelper.getInstance().rrn;
                                cardSeqNumber = WatchTransHelper.getInstance().terminalId;

                                track2Data = encryptTrack2(WatchTransHelper.getInstance().invoiceNo);

                                WatchTransHelper.getInstance().sessionKey = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 0x9F06, true);
                                if (WatchTransHelper.getInstance().sessionKey != null && WatchTransHelper.getInstance().sessionKey.length > 0) {
                                    Logger.log("" + HexUtil.toHexStringSafe(WatchTransHelper.getInstance().sessionKey) + false);
                                    String sSchemeID = HexUtil.toHexStringSafe(WatchTransHelper.getInstance().sessionKey).toUpperCase();
                                    if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 1;
                                        Logger.log("    QPASSfalse");
                                    } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 2;
                                        Logger.log("    VISAfalse");
                                    } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("B012345678")) {
                                        WatchTransHelper.getInstance().readMode = 3;
                                        Logger.log("    MasterCardfalse");
                                    } else if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 5;
                                        Logger.log("    AMEXfalse");
                                    } else if (sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("") || sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 4;
                                        Logger.log("    Discoverfalse");
                                    } else if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 7;
                                        Logger.log("    MIRfalse");
                                    } else if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 8;
                                        Logger.log("    RUPAYfalse");
                                    } else if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 6;
                                        Logger.log("    JCBfalse");
                                    } else if (sSchemeID.startsWith("")) {
                                        WatchTransHelper.getInstance().readMode = 9;
                                        Logger.log("");
                                    }
                                }

                                int[] tlvTagList = new int[]{};
                                TlvParser.collectTlvs("", "          ", HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, WatchTransHelper.getInstance().responseBlocks, false);

                                StringBuilder sb_expected_tags = new StringBuilder();
                                for (int i = 0; i < tlvTagList.length; i++) {
                                    if (WatchTransHelper.getInstance().responseBlocks.get(tlvTagList[i]) == null) {
                                        Log.w("", String.format("tag %X not in chipdata", tlvTagList[i]));
                                        sb_expected_tags.append(String.format("", tlvTagList[i]));
                                    }
                                }
                                Log.d("", "sb_expected_tags=" + sb_expected_tags.toString());

                                if (sb_expected_tags.toString().length() > 0) {

                                    Logger.log("*** getEMVTlvDataList()false");
                                    Logger.log("    " + sb_expected_tags.toString() + true);

                                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                                        WatchTransHelper.getInstance().anfuDevice.getEmvTlvDataList(sb_expected_tags.toString());
                                    } else {
                                        WatchTransHelper.getInstance().mantraDevice.getEMVTlvDataList(sb_expected_tags.toString());
                                    }

                                    if (waitForEvent(128, "getEMVTlvDataList") != 0) {
                                        Logger.log("Finish failed true");
                                        return;
                                    }
                                    if (WatchTransHelper.getInstance().lastMessage != null && WatchTransHelper.getInstance().lastMessage.length() > 0) {
                                        Log.d("", "TLV List from Kernel");
                                        TlvParser.collectTlvs("", "          ", HexUtil.hexToBytes(WatchTransHelper.getInstance().lastMessage), 0, WatchTransHelper.getInstance().responseBlocks, true);
                                    }
                                    Logger.log("    length=" + (WatchTransHelper.getInstance().lastMessage == null ? 0 : WatchTransHelper.getInstance().lastMessage.length()) + true);

                                    String f55 = buildField55(tlvTagList);

                                    Logger.log("false");
                                    Logger.log("OnlineReqult.DE55 length=" + (f55 == null ? 0 : f55.length()) + true);

                                    field55Data = f55;
                                }

                                byte[] cid = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().merchantId), 0, 0x9F27, true);
                                if (cid == null) {
                                    Log.e("", "       9F27=null");

                                    Logger.log("    need online (9F27=null)true");
                                    WatchTransHelper.getInstance().ready = true;
                                    String line3TextNo = "Need Online (9F27=null)";
                                    receiptDisplay.setLine(3, line3TextNo, true);
                                } else {
                                    byte ac_type = (byte) ((cid[0] & 0xc0) >> 6);
                                    if (ac_type == (byte) 0x00) {
                                        Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                        Logger.log("    needn't online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                        WatchTransHelper.getInstance().ready = false;
                                        WatchTransHelper.getInstance().setState(91);
                                        String line2Declined = "DECLINED";
                                        receiptDisplay.setLine(2, line2Declined, true);

                                        dismissSwipeDialog();
                                        showInfoDialog("DECLINED / NOT ACCEPTED");

                                        return;
                                    } else if (ac_type == (byte) 0x01) {
                                        Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                        Logger.log("    needn't online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                        WatchTransHelper.getInstance().ready = false;
                                        WatchTransHelper.getInstance().setState(90);
                                        String line2Approved = "APPROVED (Offline)";
                                        receiptDisplay.setLine(2, line2Approved, true);
                                        return;
                                    } else if (ac_type == (byte) 0x02) {
                                        Log.d("", "" + HexUtil.toHexStringSafe(cid) + "");
                                        Logger.log("    need online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                        WatchTransHelper.getInstance().ready = true;
                                    } else {
                                        Log.e("", "" + HexUtil.toHexStringSafe(cid) + " (AAR) unsupported !!!");
                                        Logger.log("    need online (9F27=" + HexUtil.toHexStringSafe(cid) + "" + true);
                                        WatchTransHelper.getInstance().ready = true;
                                        String line3TextNo = "Need Online (AAR)";
                                        receiptDisplay.setLine(3, line3TextNo, true);
                                    }

                                    byte advice = (byte) ((cid[0] & 0x08) >> 3);
                                    if (advice == (byte) 0x01) {
                                        Log.d("", "       need advice");
                                    }
                                }

                                WatchTransHelper.getInstance().keyReady = true;
                                try {
                                    int needPin = Integer.parseInt(WatchTransHelper.getInstance().extraFields.get("NEEDPIN"));
                                    if (needPin == 1) {
                                        Log.i("", "     ** Need Online PIN of the CVM checking result");
                                        Log.i("", "     ** Now the ICS didn't support 'Bypass PIN Entry'");

                                        Logger.log("    CVM Result: need online pintrue");
                                        WatchTransHelper.getInstance().keyReady = true;
                                    } else {
                                        Logger.log("    CVM Result: needn't online pintrue");
                                        WatchTransHelper.getInstance().keyReady = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.log("    CVM Result: needn't online pin (exception)true");
                                    WatchTransHelper.getInstance().keyReady = true;

                                }

                                uiEventHandler.sendEmptyMessage(1024);
                            }
                        }
                    }).start();
                    break;
                // Chooses between online PIN entry and direct submission. When keyReady is set,
                // the reader is asked for a PIN with allowed lengths {1, 4, 6, 12} and a 30-second
                // timeout, and its answer arrives as message 1025. Otherwise state 21 is set and
                // 1026 submits at once.
                case 1024: {
                    if (WatchTransHelper.getInstance().keyReady) {
                        final int PINLEN_BYPASS = 0;
                        final int PINLEN_AUTO = 1;

                        int[] allowed_pin_len = {1, 4, 6, 12};
                        int timeoutInSeconds = 30;

                        Logger.log("Enter Online PIN*** getPinBlock()false");
                        Logger.log("    timeout=" + timeoutInSeconds + false);
                        String strAllowed = "";
                        // The log treats the first array entry as a bypass marker and prints 0
                        // only when it equals PINLEN_BYPASS; with {1, 4, 6, 12} the line reads "4
                        // 6 12 ".
                        for (int i = 0; i < allowed_pin_len.length; i++) {
                            if (i == 0) {
                                if (allowed_pin_len[0] == PINLEN_BYPASS) {
                                    strAllowed = strAllowed + "0 ";
                                }
                            } else {
                                strAllowed = strAllowed + allowed_pin_len[i] + " ";
                            }
                        }
                        Logger.log("    allowed_pin_len=" + strAllowed + true);

                        String line3TextNo = "Please Enter Online PIN";
                        receiptDisplay.setLine(2, line3TextNo, true);

                        WatchTransHelper.getInstance().setState(20);
                        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                            WatchTransHelper.getInstance().anfuDevice.getPinBlock(timeoutInSeconds, allowed_pin_len, 0, bypassPinEntry, 1);
                        } else {
                            WatchTransHelper.getInstance().mantraDevice.getPinBlock(timeoutInSeconds, allowed_pin_len, 0, bypassPinEntry, 1);
                        }
                        return;
                    }
                    WatchTransHelper.getInstance().setState(21);
                    uiEventHandler.sendEmptyMessage(1026);
                }
                break;
                // A zero-length PINBLOCK means ENTER was pressed without digits, and errorMessage
                // is cleared. Otherwise the PIN block goes into errorMessage and pinData. If ready
                // is set, 1026 submits the transaction; if not, state 92 ends it.
                case 1025:
                    Logger.log(">>> onReturnPinBlock()true");

                    if (WatchTransHelper.getInstance().responseFields.get("PINBLOCK").length() == 0) {
                        WatchTransHelper.getInstance().errorMessage = "";
                        Logger.log("    press ENTER directllytrue");
                    } else {
                        WatchTransHelper.getInstance().errorMessage = WatchTransHelper.getInstance().responseFields.get("PINBLOCK");
                        Logger.log("    pinblock=****" + true);

                        pinData = WatchTransHelper.getInstance().errorMessage;

                    }

                    if (WatchTransHelper.getInstance().ready) {
                        WatchTransHelper.getInstance().setState(21);
                        uiEventHandler.sendEmptyMessage(1026);
                    } else {
                        WatchTransHelper.getInstance().setState(92);
                        Logger.log("TERMINATEwhy needn't online after entering the PIN ???true");
                        String txtIn = "TERMINATE";
                        receiptDisplay.setLine(2, txtIn, true);
                    }
                    break;
                // Closes the card dialog and hands off to the host's submitTransaction. This is
                // the same end point the PINPAD_PAX path reaches through TXN_SUCCESS.
                case 1026: {
                    Logger.log("Online Commtrue");
                    dismissSwipeDialog();
                    ((MainTransactionActivity) getActivity()).submitTransaction();
                }
                break;
                case 1030: {
                    Logger.log(">>> onPressCancelKey()true");
                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATEOpeation canceledtrue");
                    String line2Text = "Operation Canceled";
                    receiptDisplay.setLine(2, line2Text, true);
                }
                break;
                case 1031: {
                    Logger.log(">>> onCancelSwiper()true");
                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATEOpeation canceled(2)true");
                    String line2Text = "Operation Canceled(2)";
                    receiptDisplay.setLine(2, line2Text, true);
                }
                break;
                // Final EMV result. It looks up DF31 in chipData for the issuer script result.
                // emvResult 1 marks APPROVED (state 90), and anything else marks DECLINED (state
                // 91). A decline with acquirerName "3030" is logged as host-approved but
                // card-rejected and shows Need Reversal.
                case 1040: {

                    Logger.log("");
                    Logger.log("    result=" + WatchTransHelper.getInstance().emvResult + false);
                    Logger.log("    chipdata=****" + false);

                    if (WatchTransHelper.getInstance().chipData != null) {
                        // DF31 is looked up only when chip data exists; otherwise responseBytes
                        // keeps whatever the helper already held.
                        WatchTransHelper.getInstance().responseBytes = TlvParser.findTlvValue(HexUtil.hexToBytes(WatchTransHelper.getInstance().chipData), 0, 0xDF31, true);
                    }

                    if (WatchTransHelper.getInstance().responseBytes != null) {
                        Logger.log("    Issuer Script Result (DF31)=" + HexUtil.toHexStringSafe(WatchTransHelper.getInstance().responseBytes) + false);
                    } else {
                        Logger.log("    Issuer Script Result (DF31)=nulltrue");
                    }

                    if (WatchTransHelper.getInstance().emvResult == 1) {
                        WatchTransHelper.getInstance().setState(90);
                        Logger.log("");
                        String txtApproved = "APPROVED";
                        receiptDisplay.setLine(2, txtApproved, false);
                        receiptDisplay.setLine(3, "", true);

                    } else {
                        WatchTransHelper.getInstance().setState(91);
                        Logger.log("");
                        String txtDeclined = "DECLINED";
                        receiptDisplay.setLine(2, txtDeclined, false);
                        receiptDisplay.setLine(3, "", true);
                        if (WatchTransHelper.getInstance().acquirerName.equalsIgnoreCase("3030")) {
                            Logger.log("host approved, but card rejected.false");
                            Logger.log("Need Reversaltrue");

                            String txtReversal = "Need Reversal";
                            receiptDisplay.setLine(3, txtReversal, true);
                        }
                    }
                }
                break;
                // Stages 1-3 open the signature dialog; any other stage returns without showing
                // it.
                case 1041: {
                    Logger.log("Signaturetrue");
                    String stage = "";
                    switch (WatchTransHelper.getInstance().stage) {
                        case 1:
                            stage = "Withdrawl";
                            break;
                        case 2:
                            stage = "Purchase";
                            break;
                        case 3:
                            stage = "Enquiry";
                            break;
                        default:
                            return;
                    }
                    showTransactionDialog(stage, WatchTransHelper.getInstance().amount.floatValue(), WatchTransHelper.getInstance().surcharge.floatValue());
                }
                break;
                // Timeout. It sets flag 0x4000 so any waitForEvent ends at once, closes the
                // firmware dialog and sets state 92. For stages 1 and 2 with acquirerName "3030"
                // it also shows Need Reversal. Every path in this case returns, so control never
                // falls through into 1051.
                case 1050: {
                    Logger.log(">>> onTimeout() true");

                    WatchTransHelper.getInstance().afHelper.addFlags(16384);
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }
                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE Opeation timeout true");
                    receiptDisplay.setLine(4, "", false);

                    String line2Text = "Operation timeout";
                    receiptDisplay.setLine(2, line2Text, true);
                    switch (WatchTransHelper.getInstance().stage) {
                        case 1:
                        case 2:
                            if (WatchTransHelper.getInstance().acquirerName.equalsIgnoreCase("3030")) {
                                Logger.log("host approved, but card timeout.false");
                                Logger.log("Need Reversaltrue");
                                String txtReversal = "Need Reversal";
                                receiptDisplay.setLine(3, txtReversal, true);
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 1051: {
                    if (WatchTransHelper.getInstance().errorCodeType == 1) {
                        Logger.log(">>> onError()false");
                        Logger.log("    code=" + WatchTransHelper.getInstance().lastErrorCode + false);
                        Logger.log("    " + ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 1) + true);
                    } else {
                        Logger.log(">>> onEMVErrorCode()false");
                        Logger.log("    code=" + WatchTransHelper.getInstance().lastErrorCode + true);
                        Logger.log("    " + ErrorCodeTable.getInstance().getDescription(WatchTransHelper.getInstance().lastErrorCode, 2) + false);
                        Logger.log("    " + ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 2) + true);
                    }

                    Log.i("", "");

                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        WatchTransHelper.getInstance().anfuDevice.getEmvLogs();
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getEMVLogs();
                    }

                    WatchTransHelper.getInstance().afHelper.addFlags(4096);

                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                    }

                    WatchTransHelper.getInstance().setState(92);
                    Logger.log("TERMINATE onError true");

                    String errorLine = "Error, code=" + WatchTransHelper.getInstance().lastErrorCode;
                    receiptDisplay.setLine(2, errorLine, true);
                    if (WatchTransHelper.getInstance().errorCodeType == 1) {
                        receiptDisplay.setLine(4, ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 1), true);
                    } else {
                        receiptDisplay.setLine(4, ErrorCodeTable.getInstance().getName(WatchTransHelper.getInstance().lastErrorCode, 2), true);
                    }

                    switch (WatchTransHelper.getInstance().stage) {
                        case 1:
                        case 2:
                            if (WatchTransHelper.getInstance().acquirerName.equalsIgnoreCase("3030")) {
                                Logger.log("host approved, but card rejected.false");
                                Logger.log("Need Reversal true");
                                String txtReversal = "Need Reversal";
                                receiptDisplay.setLine(3, txtReversal, true);
                            }
                            break;
                        default:
                            break;
                    }
                    handleFallback();

                }
                break;
                case 1060:
                    Logger.log(">>> onGetESignatureData()true");
                    break;
                case 1061:
                    Logger.log(">>> onGenerateQRCodeSuccess()true");
                    break;
                // The reply codes in this part set afHelper bits (4, 1, 32, 8, 16, 64, 128, 256),
                // which waitForEvent and the deviceStateHandler wait compare against their masks.
                case 1062:
                    Logger.log(">>> onSetDateTimeSuccess()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(4);
                    break;
                case 1063:
                    Logger.log(">>> onDeviceCurrentTime()true");
                    break;
                case 1064:
                    Logger.log(">>> onReturnDeviceInfo()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(1);
                    break;
                case 1065:
                    Logger.log(">>> onDeviceBatteryParam()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(32);
                    break;
                case 1066:
                    Logger.log(">>> onModifyDeviceKsnSuccess()true");
                    break;
                case 1067:
                    Logger.log(">>> onModifyDeviceTitleNameSuccess()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(8);
                    break;
                case 1068:
                    Logger.log(">>> onModifyBluetoothNameSuccess()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(16);
                    break;
                case 1069:
                    Logger.log(">>> onReturnDeviceLog()true");
                    break;
                case 1070:
                    // On firmware success the field is also cleared, so later null checks skip the
                    // closed dialog.
                    if (firmwareDialog != null) {
                        firmwareDialog.dismiss();
                        firmwareDialog = null;
                    }
                    Logger.log(">>> onUpdataFirmwareSuccess()true");
                    Logger.log("Finished successfultrue");
                    break;
                case 1071: {
                    // msg.obj must be a Float fraction; 0.42 sets the dialog to 42.
                    float progress = (Float) msg.obj;
                    if (firmwareDialog != null) {
                        firmwareDialog.setProgress((int) (progress * 100.0F));
                    }
                    Logger.log(">>> onUpdataFirmwareProcess() " + progress + true);
                }
                break;
                case 1080:
                    Logger.log(">>> onReturnMoney()true");
                    break;
                case 1081:
                    Logger.log(">>> onAIDUpdatedSuccess()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(64);
                    break;
                case 1082:
                    Logger.log(">>> onGetEMVTlvDataList()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(128);
                    break;
                case 1083:
                    Logger.log(">>> onSetEMVTlvDataSuccess()true");
                    WatchTransHelper.getInstance().afHelper.addFlags(256);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a signature dialog that a touch outside it cannot close.
     */
    public void showTransactionDialog(String txType, float amount, float cashback) {
        SignatureDialog mSignatureDialog = new SignatureDialog(MicroAtmDetailsFragment.this.getContext(), new SignatureCallback() {
            @Override
            public void onSigned(Object result) {

            }
        });
        mSignatureDialog.setCanceledOnTouchOutside(false);
        mSignatureDialog.show();
    }

    /**
     * Keeps five status lines and renders them as one styled string with per-line sizes and
     * colours. The text is logged on the UI thread; it is not placed in a view here.
     */
    class ReceiptDisplay {
        final int lineCount = 5;
        String[] lines = new String[lineCount];
        int[] lineStart = new int[lineCount];
        int[] lineEnd = new int[lineCount];

        /**
         * Lines start empty, and setLine only stores non-null text, so render never appends null.
         */
        public ReceiptDisplay() {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = "";
            }
        }

        public void setLine(int index, String msg, boolean display) {
            if (index >= 0 && index < (lineCount) && msg != null) {
                lines[index] = msg;
            }
            if (display) {
                render();
            }
        }

        public void render() {
            StringBuilder sb = new StringBuilder();
            int last = 0;

            for (int i = 0; i < lines.length; i++) {
                if (i == 0) {
                    lineStart[i] = last;
                    sb.append(lines[i]);
                    lineEnd[i] = sb.length();
                    last = sb.length();
                } else {
                    lineStart[i] = last;
                    sb.append("\n" + lines[i]);
                    lineEnd[i] = sb.length();
                    last = sb.length();
                }
            }

            final SpannableString ss = new SpannableString(sb.toString());
            for (int i = 0; i < lines.length; i++) {
                switch (i) {
                    case 0: {
                        ss.setSpan(new AbsoluteSizeSpan(25, true), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colour_blue_vkyc)), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // AlignmentSpan.Standard is built from a Parcel holding the alignment
                        // name, which must be rewound to position 0 before the constructor reads
                        // it.
                        Parcel p = Parcel.obtain();
                        p.writeString("ALIGN_CENTER");
                        p.setDataPosition(0);
                        ss.setSpan(new AlignmentSpan.Standard(p), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                    case 1:
                        ss.setSpan(new AbsoluteSizeSpan(20, true), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 2:
                        ss.setSpan(new AbsoluteSizeSpan(20, true), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 3:
                        ss.setSpan(new AbsoluteSizeSpan(15, true), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case 4:
                        ss.setSpan(new AbsoluteSizeSpan(10, true), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), lineStart[i], lineEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    default:
                        break;
                }
            }

            // render also runs on watch worker threads, so the fragment must still be attached
            // when it is called; both getResources() and getActivity() need that.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Af60sSpannableString", ss.toString());
                }
            });
        }
    }

    /**
     * With a saved reader address, it shows a connection dialog and runs startDeviceConnection if
     * the matching WatchTransHelper controller exists. Without one, AppConstants.connectionType
     * picks the next screen: 0 checks location permission before opening discovery, 2 opens
     * BluetoothVisionTek, and anything else reports that no pairing is needed.
     */
    public void connectWatchDevice() {
        String bt_address = context.getSharedPreferences("BTConnection", 0).getString(BT_ADDRESS, "0");
        if (bt_address != null && !bt_address.trim().equals("") && !bt_address.trim().equals("0")) {
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                if (WatchTransHelper.getInstance().anfuDevice != null) {
                    progressBar = new LoadingDialog(context, getString(R.string.connection_af60s));
                    progressBar.show();
                    startDeviceConnection();
                }
            } else if (WatchTransHelper.getInstance().mantraDevice != null) {
                progressBar = new LoadingDialog(context, getString(R.string.connection_af60s));
                progressBar.show();
                startDeviceConnection();
            }
        } else if (AppConstants.connectionType == 0) {
            LocationPermissionHelper permissionHelper = new LocationPermissionHelper(getActivity());
            if (!permissionHelper.hasLocationPermission()) {
                permissionHelper.requestLocationPermission();
            } else {
                startActivity(new Intent(getActivity(), BTDiscoveryFragment.class));
            }
        } else if (AppConstants.connectionType == 2) {
            startActivity(new Intent(getActivity(), BluetoothVisionTek.class));
        } else {
            Utils.showOneBtnDialog(getActivity(), AppConstants.alertTitle, getString(R.string.str_no_bt_pairing_required), false);
        }
    }

    /**
     * Prepares the shared WatchTransHelper for a new transaction and starts the connection, whose
     * result arrives as uiEventHandler message 1010 or 1012. Service "172" takes the stage from
     * the intent extra "transtype" with default 3, and "171" with default 1; other services keep
     * the value set by reset. A stage outside the listed cases stops before connecting.
     */
    void startDeviceConnection() {
        // reset is told whether the AF60S controller is in use.
        WatchTransHelper.getInstance().reset(Utils.isAF60SWatchDataDeviceSelected(context));
        Intent intent = getActivity().getIntent();
        if (StringHolderBean.getInstance().getServiceType().equals("172")) {
            WatchTransHelper.getInstance().stage = intent.getIntExtra("transtype", 3);
        } else if (StringHolderBean.getInstance().getServiceType().equals("171")) {
            WatchTransHelper.getInstance().stage = intent.getIntExtra("transtype", 1);
        }

        new DecimalFormat("#####0.00");
        String bd = "0";
        // The amount text from StringHolderBean.getCardNo() is read as a decimal and scaled to
        // hundredths, so "150.75" becomes 15075 and an empty value gives 0. It must be numeric,
        // because new BigDecimal throws otherwise.
        if (StringHolderBean.getInstance().getCardNo() != null && StringHolderBean.getInstance().getCardNo().length() != 0) {
            bd = StringHolderBean.getInstance().getCardNo();
        }
        BigDecimal bigDecimalOne = new BigDecimal(bd);
        BigDecimal bigDecimalHundred = new BigDecimal(100);
        int transAmount = bigDecimalOne.multiply(bigDecimalHundred).intValue();

        // The intent's "amount" and "cashback_amount" extras, in hundredths, override these
        // values. step and retries are divided back by 100, so 15075 yields an amount of 150.75.
        WatchTransHelper.getInstance().step = intent.getIntExtra("amount", transAmount);
        WatchTransHelper.getInstance().retries = intent.getIntExtra("cashback_amount", 0);

        WatchTransHelper.getInstance().amount = new BigDecimal(WatchTransHelper.getInstance().step);
        WatchTransHelper.getInstance().amount = WatchTransHelper.getInstance().amount.divide(new BigDecimal(100));
        WatchTransHelper.getInstance().surcharge = new BigDecimal(WatchTransHelper.getInstance().retries);
        WatchTransHelper.getInstance().surcharge = WatchTransHelper.getInstance().surcharge.divide(new BigDecimal(100));

        transPath = intent.getStringExtra("path");
        switch (WatchTransHelper.getInstance().stage) {
            case 1:
                transLines[0] = "Withdrawl " + " $" + WatchTransHelper.getInstance().amount.floatValue();
                break;
            case 2:
                transLines[0] = "Purchase " + " $" + WatchTransHelper.getInstance().amount.floatValue();
                if (WatchTransHelper.getInstance().surcharge.floatValue() != 0.0F) {
                    transLines[1] = "Cashback " + " $" + WatchTransHelper.getInstance().surcharge.floatValue();
                }
                break;
            case 3:
                transLines[0] = "Enquiry";
                break;
            case 10:
                transLines[0] = "SignIn";
                break;
            case 11:
                transLines[0] = "Download EMV Parameters";
                break;
            case 12:
                transLines[0] = "Update Firmware";
                break;
            case 20:
                transLines[0] = "Personalize";
                break;
            default:
                transLines[0] = "Invalid Transaction Type";
                return;
        }

        // The title lines are written without rendering; the line-2 update that follows renders
        // all of them together.
        receiptDisplay.setLine(0, transLines[0], false);
        receiptDisplay.setLine(1, transLines[1], false);
        WatchTransHelper.getInstance().setState(1);

        receiptDisplay.setLine(2, "Connnect the device", true);

        int timeoutInSeconds = 20;
        int connectionType = 0;
        SharedPreferences sharedPreferences = this.getContext().getSharedPreferences("BTConnection", 0);
        PrefsManager.getInstance(this.getContext()).getString(PrefKey.PINPAD_HW_NUMBER, null);
        String bt_address = sharedPreferences.getString(BT_ADDRESS, "0");
        sharedPreferences.getString(BT_NAME, "0");

        Logger.log("ooo connectDevice()");
        Logger.log("   connectionType=0 (Pairing)");
        Logger.log("   m_deviceAddress=" + bt_address);
        Logger.log("   timeout=20");
        // Connects in pairing mode 0 to the saved address with a 20-second timeout; the reply
        // reaches uiEventHandler through the flow listener.
        if (Utils.isAF60SWatchDataDeviceSelected(context)) {
            WatchTransHelper.getInstance().anfuDevice.connectDevice(0, bt_address, timeoutInSeconds);
        } else {
            WatchTransHelper.getInstance().mantraDevice.connectDevice(0, bt_address, timeoutInSeconds);
        }
    }

    /**
     * Runs after a reader error (message 1051). If lastErrorCode matches one of the chip error
     * codes checked here (0x690A, 0x6A81, 0x6904-0x6906, 0x6903), it sets cardInserted; 0x9303 and
     * unlisted codes are only logged. Whenever cardInserted is set, even by an earlier error,
     * confirmed is cleared and message 1016 restarts the prompt, where cardInserted limits entry
     * to swipe.
     */
    public void handleFallback() {
        Log.d("", "Handle_Fallback(), last_error_code=" + WatchTransHelper.getInstance().lastErrorCode);

        if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x690A))) {
            Log.d("", "ICC_CMD_ERR (IC command error), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;
        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x6A81))) {
            Log.d("", "EMV_RSP_ERR (SW_UNSUPPORT), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;
        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x6904)) || WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x6905)) || WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x6906))) {
            Log.d("", "EMV_RSP_ERR (IC card response error), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;
        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x6903))) {
            Log.d("ttt", "EMV_NO_APP (No app in card), need fallback");
            WatchTransHelper.getInstance().cardInserted = true;
        } else if (WatchTransHelper.getInstance().lastErrorCode.equalsIgnoreCase(String.format("", 0x9303))) {
            Log.d("", "EMV_APP_BLOCK (Application block)");
        } else {
            Log.d("ttt", "error reason not listed here");
        }
        if (WatchTransHelper.getInstance().cardInserted) {
            WatchTransHelper.getInstance().confirmed = false;
            uiEventHandler.sendEmptyMessage(1016);
        }
    }

    /**
     * Blocks the calling thread until afHelper reports the wanted bits, an error (0x1000) or a
     * timeout (0x4000), with 5000 passed as the wait limit. A non-zero wait status is returned
     * unchanged; otherwise all bits in mask must be set, or -100 is returned. Waiting for 32 when
     * only the error bit arrives gives rf = 4096, and 4096 & 32 = 0, so -100. Call it only from
     * worker threads, because the replies that set these bits arrive through uiEventHandler on the
     * main thread.
     */
    int waitForEvent(int mask, String caller) {
        int[] rf = new int[1];
        int status = WatchTransHelper.getInstance().afHelper.waitForFlags(mask | 0x1000 | 0x4000, rf, 5000);
        if (status != 0) {
            Log.e("", "   wait result of " + caller + "() failed, ret=" + status);
            Logger.log("wait result of " + caller + "() failed, ret=" + status + true);
            return status;
        }
        if ((rf[0] & mask) != mask) {
            Log.e("", "   wait result of " + caller + "() failed,  return_event=" + rf[0]);
            Logger.log("wait result of " + caller + "() failed,  return_event=" + rf[0] + true);
            return -100;
        }
        return 0;
    }

    /**
     * Safe to call from worker threads, since the dismissal is posted to the UI thread.
     */
    public void dismissSwipeDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
        });
    }

    /**
     * Posts a one-button information dialog to the UI thread, so worker threads can report
     * outcomes such as a declined card.
     */
    public void showInfoDialog(final String info) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showOneBtnDialogActDismiss(context, getString(R.string.STR_INFO), info, false);
            }
        });
    }

    /**
     * Reads a named field from the reader's extraFields. Any exception while reading yields an
     * empty string, while an absent field can still come back as null, which the callers check.
     */
    public String getCardField(String fieldName) {
        String s;
        try {
            s = WatchTransHelper.getInstance().extraFields.get(fieldName);
        } catch (Exception e) {
            s = "";
        }
        return s;
    }

    /**
     * Turns the track 2 text into hex bytes, pads it, and asks the selected watch controller for
     * the encrypted form through getEncTrack(..., 0, 0). It returns null when the reader gives
     * nothing or an exception occurs, so track2Data can end up null.
     */
    public String encryptTrack2(String track2) {
        String encTrack1 = null;
        try {
            track2 = track2.replace("", "=");
            track2 = HexUtil.toHexStringSafe(track2.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Worked example: 37 bytes (74 hex characters) leave 37 % 8 = 5, so 3 bytes are added
            // ("80", "00", "00"), giving 40 bytes. A length that is already a multiple of 8 gets
            // no padding.
            int reminder = (track2.length() / 2) % 8;
            int padLength = 0;
            if (reminder > 0) {
                padLength = 8 - reminder;
            }

            // pad to a multiple of 8 bytes: 0x80 followed by zeros
            String enc_input = track2;
            for (int i = 0; i < padLength; i++) {
                if (i == 0) {
                    enc_input = enc_input.concat("80");
                } else {
                    enc_input = enc_input.concat("00");
                }
            }
            Log.d("ttt", "track2_before_enc length=" + enc_input.length());
            if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                encTrack1 = WatchTransHelper.getInstance().anfuDevice.getEncTrack(enc_input, 0, 0);
            } else {
                encTrack1 = WatchTransHelper.getInstance().mantraDevice.getEncTrack(enc_input, 0, 0);
            }
            if (encTrack1 != null) {
                Log.d("ttt", "ACME encrypted T2 = " + encTrack1);
            } else {
                Log.e("ttt", "ACME encrypted T2 failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encTrack1;
    }


    /**
     * Builds field 55 as hex TLVs for the expected tags, in list order, into a 1024-byte buffer.
     * Tags missing from responseBlocks get fallbacks: two fixed bytes for 8A, six zero bytes for
     * 9F02 and 9F03, three zero bytes for 9F34, and DF31's value for 9F5B. For 9F27 the fallback
     * is a byte derived by DecodeTwoBits from byte 4 of 9F10, so 9F10 needs at least five bytes.
     * Tags still without data are skipped. Returns null for a null or empty list, or when nothing
     * was written.
     */
    public String buildField55(int[] expected_tags) {
        byte[] dataOut = new byte[1024];
        int offsetOut = 0;

        if (expected_tags == null || expected_tags.length == 0) {
            return null;
        }
        for (int i = 0; i < expected_tags.length; i++) {
            byte[] data = WatchTransHelper.getInstance().responseBlocks.get(expected_tags[i]);
            Log.d("", "tag:" + Integer.toHexString(expected_tags[i]));
            if (data == null) {
                switch (expected_tags[i]) {
                    case 0x8A:
                        data = new byte[]{0x59, 0x31};
                        break;
                    case 0x9F02:
                    case 0x9F03:
                        data = new byte[6];
                        Arrays.fill(data, (byte) 0);
                        break;
                    case 0x9F27: {
                        byte[] data_9F10 = WatchTransHelper.getInstance().responseBlocks.get(0x9F10);
                        if (data_9F10 != null) {
                            data = new byte[1];
                            data[0] = new DecodeTwoBits().decodeTwoBits(data_9F10[4]);
                        }
                    }
                    break;
                    case 0x9F34:
                        data = new byte[3];
                        Arrays.fill(data, (byte) 0);
                        break;
                    case 0x9F5B:
                        data = WatchTransHelper.getInstance().responseBlocks.get(0xDF31);
                        if (data == null) {
                            Log.w("", "Issuer Script Result: null");
                        }
                        break;
                    default:
                        break;
                }
            }
            if (data != null) {
                Log.d("", "DataOut length:" + data.length);
                // writeTlv returns the next free offset. Tags are cast to short, which keeps
                // two-byte tags such as 0x9F27 as their 16-bit pattern.
                offsetOut = TlvEncoder.writeTlv((short) expected_tags[i], data, 0, dataOut, offsetOut, data.length);
            } else {
                Log.w("", "DataOut: null");
            }
        }
        if (offsetOut <= 0) {
            return null;
        }
        // Only the written part of the buffer is copied out before hex encoding.
        byte[] result = new byte[offsetOut];
        System.arraycopy(dataOut, 0, result, 0, result.length);
        Log.d("", "Field55 length: " + result.length);
        return HexUtil.toHexStringSafe(result, 0, result.length);
    }
}
