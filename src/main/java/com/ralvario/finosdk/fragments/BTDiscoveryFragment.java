/*
 * Lets the user pick a nearby Bluetooth device, bond with it if needed, connect to it as a card
 * reader or PIN pad, read its hardware serial number, load working keys into it, and then record a
 * logon and report success. Start-up enables the adapter and runs a timed scan whose broadcasts
 * fill the devices table and the list. A tap goes through selectDevice and pairOrConnect to one of
 * these: PairingTask for names starting ESYS, ESIAA or ESD; EasyLink calls for PAX; or
 * connectReader with the SwipeController instances held in WatchTransHelper. Serial results come
 * back as ResultHolder events or eventHandler messages and start a LogOnTask, whose answer reaches
 * keyLoadHandler; the key writes end in saveLogonInfo and showPairSuccess. Several fields are
 * static or shared across threads, notably selectedDevice, bondTimeout, bonded, checkDone and
 * resultCode.
 */
package com.ralvario.finosdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.DeviceSettingActivity;
import com.ralvario.finosdk.activity.EmvFileDownloadActivity;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.EmvTagCodes;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.DeviceCallback;
import com.ralvario.finosdk.helpers.device.DeviceListener;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.helpers.bluetooth.BluetoothConnection;
import com.ralvario.finosdk.helpers.bluetooth.BondHelper;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.ResultHolder;
import com.ralvario.finosdk.models.RsmPreferences;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;
import com.ralvario.finosdk.controllers.LogOnTask;
import com.paxsz.easylink.api.ResponseCode;
import com.paxsz.easylink.device.DeviceInfo;
import com.paxsz.easylink.model.DataModel;
import com.paxsz.easylink.model.KcvInfo;
import com.paxsz.easylink.model.KeyInfo;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BTDiscoveryFragment extends AppCompatActivity {

    private ListView deviceList = null;
    /**
     * Scan results keyed by MAC address; each value holds "NAME" and "BOND" entries, so a device
     * reported twice keeps only its latest attributes.
     */
    private Hashtable<String, Hashtable<String, String>> devices = null;
    /**
     * Rows backing the SimpleAdapter; refreshDeviceList clears and refills this same list object
     * each time, because the adapter keeps a reference to it.
     */
    private ArrayList<HashMap<String, Object>> deviceRows = null;
    Context context;

    private SimpleAdapter adapter = null;

    /**
     * Remaining milliseconds of the bond wait. createBond counts it down on a background thread,
     * while bondStateReceiver sets it to 0 on BOND_NONE to end the wait as a failure, hence
     * volatile.
     */
    private volatile int bondTimeout = 0;

    /**
     * Set by bondStateReceiver and polled by the loop in createBond on another thread; volatile so
     * the loop sees the change.
     */
    private volatile boolean bonded = false;

    /**
     * Records whether Bluetooth was already on when EnableBluetoothTask started; static, so every
     * instance shares it.
     */
    static boolean btWasEnabled = false;


    /**
     * Fetched once when the class loads. It is null on hardware without Bluetooth;
     * checkAndPairBluetooth checks for that, while the scan and enable paths call it directly.
     */
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The device being bonded, set in createBond and used by onBondResult to remove a failed bond.
     */
    public static BluetoothDevice bluetoothDevice = null;
    /**
     * The row last tapped (NAME, MAC, BOND). Being static, it outlives this screen;
     * showPairSuccess and the EMV download dialog in handleFailure read it later.
     */
    static Hashtable<String, String> selectedDevice = new Hashtable<String, String>();

    private Handler uiHandler = new Handler();

    /**
     * Shared by the PAX connect, serial lookup and key loading steps; dismissProgress closes
     * whichever instance is current, and keyLoadHandler swaps in a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Once key loading starts, getValue holds the TPK and getKey the TDK, as loadTpk, writeTpkKey
     * and loadTpkTdk read them.
     */
    private KeyValueFlag pendingKeys;
    /**
     * Taken from the REQ_CODE extra and left at -1 when absent; in that case showPairSuccess
     * applies neither device-type check.
     */
    private int requestCode = -1;
    /**
     * checkDone and resultCode carry the outcome from checkAndPairBluetooth to waitForPairResult:
     * resultCode is 0 after a successful connect and nonzero otherwise, and checkDone is set once
     * resultCode is final.
     */
    public boolean checkDone;
    public int resultCode = -1;
    /**
     * From the IS_NOT_LOGIN extra; when true, pairOrConnect refuses an already bonded reader and
     * asks the user to log in.
     */
    private boolean notLoggedIn;
    private String statusText = "";
    /**
     * Supplies the tag set passed to the EasyLink configuration query in fetchSerialNumber.
     */
    private EmvTagCodes configRequest;
    private String pairAction = "PAIR_DEVICE";

    /**
     * Non-null while a LogOnTask runs. Both serial-success paths start a task only when this is
     * null, and keyLoadHandler clears it when the task answers, so a repeated serial event cannot
     * start a second task.
     */
    private LogOnTask loadKeysTask = null;

    /**
     * Read once in onCreate. A match with AppConstants.WD_DEVICE_MODEL selects the anfuDevice
     * controller in connectReader, eventHandler and loadTpkTdk; any other value selects
     * mantraDevice.
     */
    private String deviceType="";


    /**
     * Sets up the list and reads the request extras, then starts EnableBluetoothTask, which starts
     * the first scan itself, so no scan runs before the adapter is on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceslist);
        // Paired with the unregister call in onDestroy.
        FinoApplication.getApp().register(this);
        context=this;

        // init device type
        deviceType=PrefsManager.getInstance(context).getString(PrefKey.STR_DEVICE_TYPE, "");
        configRequest = new EmvTagCodes();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setupToolbar(context, toolbar, false, "Pair Device");
        deviceList = (ListView) findViewById(R.id.lvDevices);

        Intent intent = getIntent();
        if (intent != null) {
            requestCode = intent.getIntExtra("REQ_CODE", -1);
            notLoggedIn = intent.getBooleanExtra("IS_NOT_LOGIN", false);
        }

        // Create progress dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        pendingKeys = new KeyValueFlag();


        // The MAC is read back from the tapped row's tvMac view and used as the key into devices,
        // so the row text must stay exactly the key that deviceFoundReceiver stored.
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                TextView tvMac = (TextView) arg1.findViewById(R.id.tvMac);
                String mac = tvMac.getText().toString();

                String name = devices.get(mac).get("NAME");
                String bonded = devices.get(mac).get("BOND");

                selectedDevice.put("NAME", name);
                selectedDevice.put("MAC", mac);
                selectedDevice.put("BOND", bonded);
                // For names starting ESYS, ESIAA or ESD, the address also becomes the global
                // PINPAD_BT_ADDRESS, which checkAndPairBluetooth later connects to.
                if (name.startsWith("ESYS") || name.startsWith("ESIAA") || name.startsWith("ESD"))
                    AppConstants.PINPAD_BT_ADDRESS = mac;

                selectDevice(name, mac, bonded);
            }
        });

        new EnableBluetoothTask().execute(new String[]{""});
    }

    /**
     * Final step of the success paths. It checks that the device fits the caller's request code,
     * stores the address, then shows a confirmation whose OK returns RESULT_OK and closes the
     * screen.
     */
    public void showPairSuccess() {
        String name = selectedDevice.get("NAME");
        String address = selectedDevice.get("MAC");
        // A REQUEST_BT_DISCOVERY caller accepts only ESYS, ESIAA or ESD names, and a
        // REQUEST_SUNYARD caller accepts only other names; a mismatch shows a message and stores
        // nothing.
        if (requestCode == AppConstants.REQUEST_BT_DISCOVERY) {
            if (!name.startsWith("ESYS") && !name.startsWith("ESIAA") && !name.startsWith("ESD")) {
                Utils.showOneBtnDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,
                        "Please select a Bluetooth device", false);
                return;
            }
        }
        if (requestCode == AppConstants.REQUEST_SUNYARD) {
            if (name.startsWith("ESYS") || name.startsWith("ESIAA") || name.startsWith("ESD")) {
                Utils.showOneBtnDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,
                        "Please select a Sunyard device", false);
                return;
            }
        }
        SharedPreferences pref = context.getSharedPreferences(
                "BTConnection", 0); // 0 - for private mode

        // The default "0" means a first-ever pairing always counts as a new address, so the name
        // is saved through RsmPreferences.
        String oldAddr=pref.getString("BTADDRESS", "0");

        if(!oldAddr.equals(address)){
            //this code is required for SlNO
            RsmPreferences.saveMacName(context,name);
        }


        oldAddr=pref.getString("BTADDRESS", "0");

        SharedPreferences.Editor editor = pref.edit();
        // Prefixed devices and all others are stored under separate keys, so pairing one kind does
        // not overwrite the other. commit writes synchronously, before the dialog appears.
        if (name.startsWith("ESYS") || name.startsWith("ESIAA") || name.startsWith("ESD")) {
            editor.putString("BTADDRESS", address); // Storing string
            editor.putString("BTNAME", name); // Storing string
        } else {
            editor.putString("BT_NONPIN_NAME", name); // Storing string
            editor.putString("BT_NONPIN_ADDRESS", address); // Storing string
        }
        editor.commit(); // commit changes

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_one_btn);
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.lblTitle);
        title.setText(AppConstants.DIALOG_TITLE);
        TextView txtDescription = (TextView) dialog.findViewById(R.id.lblMsg);
        txtDescription.setText("BT device " + name + " successfully paired.");

        TextView btnOk = (TextView) dialog.findViewById(R.id.btncancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();

                ValueBean.getFreshInstance();
            }
        });
        dialog.show();

        // The status and the ValueBean reset are applied as soon as the dialog is shown, not when
        // OK is pressed.
        DeviceSettingActivity.pairStatus = "success";
        ValueBean.getFreshInstance();
    }

    /**
     * A device reported without a name was stored as "Null", so the lowercase prefix test catches
     * it and shows an error instead of pairing.
     */
    public void selectDevice(final String name, final String address, final String bond) {
        // show an error when no valid BT device is selected
        if (name.equals(null)||name.toLowerCase().startsWith("null")) {
            Utils.showErrorDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,getResources().getString(R.string.STR_PLEASE_SELECT_BT),  true);
        } else {
            SharedPreferences pref = context.getSharedPreferences(
                    "BTConnection", 0); // 0 - for private mode
            // When a different device name is already saved under BTNAME, the user must confirm
            // before pairOrConnect goes ahead; with nothing saved, or the same name, the flow
            // continues directly.
            String btNChk = pref.getString("BTNAME", "");
            if (!btNChk.equalsIgnoreCase(name) && !btNChk.equalsIgnoreCase("")) {
                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        pairOrConnect(name, address, bond);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();

                    }
                }, getString(R.string.STR_INFO), getString(R.string.msg_bt_device_not_register),
                        getString(R.string.STR_BTN_OK), getString(R.string.STR_CANCEL), false);
            } else {
                pairOrConnect(name, address, bond);
            }
        }
    }

    /**
     * Chooses the path from the bond text and the device name. Unbonded devices go to BondTask,
     * bonded prefixed devices to PairingTask, and other bonded devices connect by pinpad type.
     * Example: a bonded reader with selectedPinpadDevice equal to PINPAD_PAX and no open EasyLink
     * connection goes to connectPaxInBackground.
     */
    private void pairOrConnect(String name, String address, String bond) {
        // Compared case-insensitively against a string resource, while deviceFoundReceiver writes
        // the literals "Bonded" or "Nothing"; the two must match for a bonded device to skip
        // BondTask.
        if (bond.equalsIgnoreCase(getString(R.string.actDiscovery_bond_bonded))) {

            if (name.startsWith("ESYS") || name.startsWith("ESIAA") || name.startsWith("ESD")) {
                new PairingTask().execute();
            } else {
                if (notLoggedIn) {
                    Utils.showOneBtnDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,
                            "Please do login to pair Pinpad.", false);
                } else {
                    // The adapter is switched on through BluetoothConnection and given a
                    // one-second delay before the reader is used.
                    BluetoothConnection.getInstance().setAdapterEnabled(true);
                    BluetoothConnection.getInstance().delay(1000);
                    if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
                        // An EasyLink session that is already open skips reconnection and goes
                        // straight to the serial lookup; the MEREPOS branch checks the same
                        // EasyLink state before falling back to connectReader.
                        if (FinoApplication.getEasyLinkSdkManager().isConnected())
                            fetchSerialNumber();
                        else
                            connectPaxInBackground(name, address);
                    }else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS){
                        if (FinoApplication.getEasyLinkSdkManager().isConnected())
                            fetchSerialNumber();
                        else
                            connectReader( name, address);
                    }
                }
            }
        } else {
            new BondTask().execute(new String[]{address, name, bond});
        }
    }


    /**
     * connect to pax device in background
     *
     * @param name
     * @param address
     */
    private void connectPaxInBackground(final String name, final String address) {
        // The progress dialog is shown on the calling thread before the blocking connect moves off
        // it; connectPaxDevice then reports only through posted ResultHolder events.
        progressDialog.setMessage(getString(R.string.connection_pax));
        progressDialog.show();
        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                connectPaxDevice(name, address);
            }
        });
    }

    /**
     * connect to pax
     * @param name
     * @param address
     */
    private void connectPaxDevice(String name, String address) {

        // EasyLink returns 0 on success; any other code is carried in the CONNECT_FAILED_BT event
        // so the handler can turn it into a message.
        DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, name, address);
        int ret = FinoApplication.getEasyLinkSdkManager().connect(deviceInfo);
        if (ret == 0) {
            Log.i("log", "connect success");
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_SUCCESS_BT));
        } else {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_FAILED_BT,ret));
        }
    }

    /**
     * Runs on the main thread because of the MAIN thread mode, so it can touch dialogs.
     * CONNECT_SUCCESS_BT leads to the serial lookup and HWSN_SUCCESS_BT to logon or key loading;
     * both failure statuses show an error dialog and put the same text in ValueBean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ResultHolder result) {
        switch ((ResultHolder.ResultStatus) result.getStatus()) {
            case CONNECT_SUCCESS_BT:
                progressDialog.setMessage(getString(R.string.getting_serial));
                progressDialog.show();
                fetchSerialNumber();
                break;
            case CONNECT_FAILED_BT:
                dismissProgress();
                Utils.showErrorDialog(this, getString(R.string.STR_INFO),
                        Utils.getResponseMessageForPax((Integer) result.getData()), false);
                ValueBean.getInstance().setValue(Utils.getResponseMessageForPax(((Integer) result.getData()).intValue()));
                break;
            case HWSN_SUCCESS_BT:
                // With SKIP_KEY_LOADING set, fixed logon values are stored and no keys are
                // written.
                if(AppConstants.SKIP_KEY_LOADING){
                    saveDummyLogonInfo();
                }else {
                    // Guarded so that a repeated HWSN_SUCCESS_BT does not start a second
                    // LogOnTask; the serial passed in is the one fetchSerialNumber just saved.
                    if (loadKeysTask == null) {
                        loadKeysTask = new LogOnTask(context, keyLoadHandler, (String) result.getData());
                        loadKeysTask.execute();
                    }
                }
                ValueBean.getFreshInstance();
                break;
            case HWSN_FAILED_BT:
                dismissProgress();
                // fetchSerialNumber sends an Integer when EasyLink returned an error code and a
                // String when the reply held no usable serial, so the data type decides where the
                // message comes from.
                if (result.getData() instanceof Integer) {
                    Utils.showErrorDialog(this, getString(R.string.STR_INFO),
                            Utils.getResponseMessageForPax((Integer) result.getData()), false);
                    ValueBean.getInstance().setValue(Utils.getResponseMessageForPax(((Integer) result.getData()).intValue()));
                } else {
                    // the serial number lookup reports its failure as a message text
                    String failMessage = String.valueOf(result.getData());
                    Utils.showErrorDialog(this, getString(R.string.STR_INFO), failMessage, false);
                    ValueBean.getInstance().setValue(failMessage);
                }
                break;
            default:
                break;
        }
    }



    /**
     * dismiss progress view
     */
    private void dismissProgress() {
        // Does nothing when no dialog is showing, so the paths that call it more than once in a
        // row can do so freely.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }




    /**
     * get serial number
     */
    private void fetchSerialNumber() {

        // Runs a blocking EasyLink configuration query with the tags from configRequest; it is
        // reached on the main thread from onEventMainThread and pairOrConnect.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int ret = FinoApplication.getEasyLinkSdkManager().getData(DataModel.DataType.CONFIGURATION_DATA,
                configRequest.getTagSetSeven(), outputStream);
        Log.i("BTDiscoveryFragment", "get getSerialNumber: ret = " + ret + "  " +
                Arrays.toString(outputStream.toByteArray()));
        // A nonzero code goes to handleFailure first. The HWSN_FAILED_BT event is skipped only for
        // PAX with code 39321, because handleFailure already shows its own dialog for that case.
        if (ret != 0) {
            dismissProgress();
            handleFailure(ret);
            if (AppConstants.selectedPinpadDevice != AppConstants.PINPAD_PAX || ret != 39321)
                FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.HWSN_FAILED_BT, ret));
            return;
        }
        // The reply is hex-encoded. When it contains the tag string, the first ten hex characters
        // are dropped and the rest is decoded as character pairs, so the tag is expected at the
        // very start of the reply. Example: a reply made of the tag followed by sixteen hex digits
        // yields an eight-character serial.
        StringBuilder serialTLV = new StringBuilder(HexUtil.toHexString(outputStream.toByteArray()));
        String serialNo = "";
        String serialTag = "000B010108";
        if (serialTLV.toString().contains(serialTag)) {
            serialNo = HexUtil.hexPairsToString(serialTLV.toString().substring(serialTag.length()));
        }
        DebugLog.d("BTDiscoveryFragment", "get getSerialNumber :" + serialNo);
        // An empty serial, whether the tag was absent or nothing followed it, is reported as
        // HWSN_FAILED_BT with a text message rather than a code.
        if (!TextUtils.isEmpty(serialNo)) {
            Log.i("log", "connect success");
            dismissProgress();
            PrefsManager.getInstance(context).putString(PrefKey.PINPAD_HW_NUMBER, serialNo);
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.HWSN_SUCCESS_BT, serialNo));
        } else {
            dismissProgress();
            FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.HWSN_FAILED_BT, "Failed to get serial number"));
        }

    }



    /**
     * handle failure
     */
    private void handleFailure(int ret) {
        // 39321: EMV parameter files are not yet uploaded to the PAX device
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX &&
                ret == 39321) {
            // Offers to open EmvFileDownloadActivity with the selected device's name and address
            // so the files can be uploaded; either button closes this screen.
            Utils.DialogTwoButton(context, new DialogChoiceListener() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    Intent i=new Intent(context, EmvFileDownloadActivity.class);
                    i.putExtra("isParamFileDownload",true);
                    i.putExtra("name",selectedDevice.get("NAME"));
                    i.putExtra("address",selectedDevice.get("MAC"));
                    startActivity(i);
                    finish();
                }

                @Override
                public void onNegative(DialogInterface dialog) {
                    dialog.dismiss();
                    ((Activity) context).finish();
                }
            }, context.getString(R.string.STR_INFO), context.getString(R.string.err_emv_param_files_not_uploaded),
                    context.getString(R.string.STR_UPDATE), context.getString(R.string.str_cancel), false);

        }
        // Every failure code, including the one that gets the dialog, is also posted as a FAILED
        // event, and its EasyLink response message is stored in ValueBean.
        FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.FAILED,ret));

        ValueBean.getInstance().setValue(ResponseCode.getRespCodeMsg(ret));

    }

    /**
     * Receives the LogOnTask answer. An arg1 of 0 means obj is a String error, shown with a
     * leading "fail" or "Fail" cut off. Any other arg1 means obj is a KeyValueFlag holding the
     * keys, which starts the key writes under a new progress dialog.
     */
    Handler keyLoadHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared first, so a later serial event can start a new LogOnTask whatever the
            // outcome.
            loadKeysTask = null;
            if (msg.arg1 == 0) {
                String result = (String) msg.obj;
                // substring(4) drops exactly four characters; for example "failNo keys" becomes
                // "No keys".
                if (result.startsWith("fail") || result.startsWith("Fail")) {
                    Utils.showErrorDialog(context, getString(R.string.STR_INFO),
                            result.substring(4), false);
                } else {
                    Utils.showErrorDialog(context, getString(R.string.STR_INFO),
                            result, false);
                }
            } else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Load Keys Into PinPad Device...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                pendingKeys = (KeyValueFlag) msg.obj;
                loadTpk(pendingKeys.getValue());
            }
        }
    };

    /**
     * Repeats the key load from the keys kept in pendingKeys, so keyLoadHandler must have stored
     * them first.
     */
    Runnable retryKeyLoadRunnable = new Runnable() {
        public void run() {
            loadTpk(pendingKeys.getValue());
        }
    };


    /**
     * load next key
     *
     * @param key
     */
    private void loadTpk(String key) {
        // PAX writes the TPK and then, on success, the TDK, in two EasyLink calls; MEREPOS imports
        // both keys in one call through loadTpkTdk.
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX){
            writeTpkKey(key);
        }
        else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS){
            loadTpkTdk(key,pendingKeys.getKey());
        }
    }




    /**
     * load next key
     *
     * @param key
     */
    private void loadTdk(String key) {
        // Only PAX uses a separate TDK step; it is reached from writeTpkKey after the TPK write
        // succeeds.
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX)
            writeTdkKey(key);
    }



    /**
     * Resets the found devices and the finished flag, registers both receivers and starts
     * discovery. The receivers stay registered until the finished broadcast arrives or onDestroy
     * removes them.
     */
    private void startDiscovery() {

        discoveryFinished = false;
        if (null == devices) {
            devices = new Hashtable<String, Hashtable<String, String>>();
        } else {
            devices.clear();
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryFinishedReceiver, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(deviceFoundReceiver, filter2);

        bluetoothAdapter.startDiscovery();
        refreshDeviceList();
    }

    private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Each broadcast builds a fresh attribute table, replaces any earlier entry for the
            // same address, then redraws the whole list.
            Hashtable<String, String> attr = new Hashtable<String, String>();

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            intent.getExtras();

            // A missing name is stored as the text "Null", which selectDevice later rejects.
            if (null == device.getName()) {
                attr.put("NAME", "Null");
            } else {
                attr.put("NAME", device.getName());
            }

            // Only the BONDED state is recorded as "Bonded"; a device still bonding counts as
            // "Nothing".
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                attr.put("BOND", "Bonded");
            } else {
                attr.put("BOND", "Nothing");
            }

            devices.put(device.getAddress(), attr);
            refreshDeviceList();
        }
    };

    private boolean discoveryFinished;

    /**
     * Ends a scan. The flag lets the wait loop in ScanTask return early, and both receivers are
     * removed here, which is why onDestroy tolerates them already being gone.
     */
    private BroadcastReceiver discoveryFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(getString(R.string.app_name), ">>Bluetooth scanning is finished");

            discoveryFinished = true;

            context.unregisterReceiver(deviceFoundReceiver);
            context.unregisterReceiver(discoveryFinishedReceiver);


            // The toast wording depends only on whether any device was found, not on its type.
            if (null != devices && devices.size() > 0) {
                Toast.makeText(context, getString(R.string.actDiscovery_msg_select_device),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.actDiscovery_msg_not_find_device),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Creates the adapter on first use, then rebuilds every row from devices. Row order follows
     * Hashtable enumeration, so it may change between refreshes.
     */
    protected void refreshDeviceList() {

        if (null == deviceRows) {
            deviceRows = new ArrayList<HashMap<String, Object>>();
        }

        if (null == adapter) {
            adapter = new SimpleAdapter(
                    context,
                    deviceRows,
                    R.layout.list_item_btdevice_data,
                    new String[]{"NAME", "MAC", "BOND"},
                    new int[]{R.id.tvName, R.id.tvMac, R.id.tvBond});

            deviceList.setAdapter(adapter);
        }

        deviceRows.clear();
        HashMap<String, Object> row = null;
        for (Enumeration<String> e = devices.keys(); e.hasMoreElements(); ) {
            row = new HashMap<String, Object>();

            String mac = e.nextElement();
            row.put("MAC", mac);
            row.put("NAME", devices.get(mac).get("NAME"));
            row.put("BOND", devices.get(mac).get("BOND"));
            deviceRows.add(row);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Drives the wait in createBond: BONDED ends it with success, NONE zeroes the timeout so it
     * ends as a failure, and any other state keeps it waiting. Other actions, such as the pairing
     * request it is also registered for, are ignored.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BTDiscoveryFragment.this.bonded = true;
                }
                else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    BTDiscoveryFragment.this.bondTimeout = 0;
                } else {
                    BTDiscoveryFragment.this.bonded = false;
                }

            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_btdiscovery, menu);
        return true;
    }

    protected MenuItem refreshMenuItem = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The refresh action starts a new scan; startDiscovery clears the previous results.
        if (id == R.id.action_refresh) {
            refreshDevices();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FinoApplication.getApp().unregister(this);
        // discoveryFinishedReceiver may already have unregistered the receivers, and Android
        // throws IllegalArgumentException for a receiver that is not registered, so that exception
        // is ignored.
        try {
            unregisterReceiver(deviceFoundReceiver);
            unregisterReceiver(discoveryFinishedReceiver);
        } catch (IllegalArgumentException e) {
            // receivers were already removed when the scan finished
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Both action-progress helpers do nothing while refreshMenuItem is null.
     */
    protected void hideActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    protected void showActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.indeterminate_progress_action);
        }
    }

    /**
     * execute returns at once, so hideActionProgress runs while the scan is still going; the
     * LoadingDialog in ScanTask is what covers the scan itself.
     */
    private void refreshDevices() {
        showActionProgress();

        new ScanTask().execute(new String[]{""});

        hideActionProgress();
    }

    /**
     * Shows a cancellable dialog, starts discovery before the background wait, and waits up to
     * about ten seconds for it to finish; cancelling the dialog sets discoveryFinished so the wait
     * ends early.
     */
    private class ScanTask extends AsyncTask<String, String, Integer> {

        LoadingDialog progressDialog = new LoadingDialog(context,
                context.getString(R.string.STR_SCANNING_DEVICE));

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {

                    discoveryFinished = true;
                }

            });
            progressDialog.showLoading();

            startDiscovery();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return waitForScan(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onScanFinished(result);
        }

        /**
         * Returns 1 when Bluetooth is off and 2 otherwise. The 10000 ms budget drops by 150 per
         * pass, giving at most 67 sleeps (about ten seconds) unless discoveryFinished turns true
         * first.
         */
        protected Integer waitForScan(String... params) {
            if (!bluetoothAdapter.isEnabled()) {
                return 1;
            }
            int total = 10000;

            while (total > 0) {
                if (discoveryFinished) {
                    return 2;
                }

                total -= 150;

                SystemClock.sleep(150);
            }

            return 2;
        }

        public void onScanFinished(Integer result) {
            progressDialog.hideLoading();

            // Discovery is cancelled here because the wait may have ended by timeout or by
            // cancelling the dialog while the adapter is still scanning.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            // 1: bluetooth was not enabled
            if (2 != result && 1 == result) {
                Toast.makeText(context, getString(R.string.actDiscovery_msg_bluetooth_not_start),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Turns Bluetooth on if needed and starts the first ScanTask once it is on; the result is 1
     * when the adapter is on and 4 when enabling timed out.
     */
    private class EnableBluetoothTask extends AsyncTask<String, String, Integer> {

        LoadingDialog progressDialog = new LoadingDialog(context,
                context.getString(R.string.str_bluetooth_device_starting)
                        + context.getString(R.string.STR_PLEASE_WAIT));

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.showLoading();
            btWasEnabled = bluetoothAdapter.isEnabled();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return enableBluetooth(params);
        }

        protected Integer enableBluetooth(String... params) {
            // After calling enable, polls every 150 ms for up to 15000 ms, that is 100 checks.
            // Example: if the adapter comes up on the 20th check, the loop exits with total at
            // 12000 and 1 is returned.
            int total = 15000;

            if (bluetoothAdapter.isEnabled()) {
                return 1;
            } else {
                bluetoothAdapter.enable();
                while (total > 0 && !bluetoothAdapter.isEnabled()) {
                    total -= 150;
                    SystemClock.sleep(150);
                }

                if (total <= 0 && !bluetoothAdapter.isEnabled()) {
                    return 4;
                }

                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onEnableResult(result);
        }

        public void onEnableResult(Integer result) {
            progressDialog.hideLoading();

            // 4: bluetooth could not be started, 1: bluetooth is on
            if (4 == result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.str_system_error);
                builder.setMessage(R.string.actDiscovery_msg_start_bluetooth_fail);
                builder.setPositiveButton(R.string.STR_BTN_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging the failure also calls disable on the adapter, and no scan
                        // is started.
                        bluetoothAdapter.disable();
                    }
                });

                builder.create().show();

            } else if (1 == result) {
                new ScanTask().execute(new String[]{""});
            }
        }
    }



    /**
     * Bonds with an unpaired device, waits on a background thread for bondStateReceiver to report
     * the outcome, then continues to pairing or connection; it returns 0 when bonded and 1 on
     * failure.
     */
    private class BondTask extends AsyncTask<String, String, Integer> {
        String deviceAddress;
        String deviceName;
        LoadingDialog progressDialog = new LoadingDialog(context, context.getString(R.string.str_pairing_with_bluetooth_device) + context.getString(R.string.STR_PLEASE_WAIT));

        public void onPreExecute() {
            progressDialog.showLoading();

            // Registered before doInBackground runs so that no state change is missed;
            // onBondResult unregisters it.
            context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
            context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

        @Override
        protected Integer doInBackground(String... params) {
            return createBond(params);
        }

        protected Integer createBond(String... params) {
            deviceAddress = params[0];
            deviceName = params[1];

            int interval = 150;
            // Allows up to 180000 ms, which is 1200 sleeps of 150 ms. The timeout is set and
            // bonded reset before BondHelper.createBond is called, so a broadcast arriving during
            // that call is counted.
            bondTimeout = 180000;
            try {
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

                BTDiscoveryFragment.this.bonded = false;
                BondHelper.createBond(bluetoothDevice);
            } catch (Exception e) {
                DebugLog.d(getString(R.string.app_name), "create Bond failed!");
                e.printStackTrace();

                return 1;
            }

            while (!bonded && bondTimeout > 0) {
                SystemClock.sleep(interval);

                bondTimeout -= interval;
            }

            // A positive remainder means bonded was seen before time ran out; both a timeout and a
            // BOND_NONE broadcast leave the remainder at 0 or below.
            if (bondTimeout > 0) {
                DebugLog.d("Application", "create Bond failed! RET_BOND_OK ");
                ValueBean.getInstance().setValue("create Bond failed! RET_BOND_OK ");
            } else {
                DebugLog.d("Application", "create Bond failed! RET_BOND_FAIL ");
                ValueBean.getInstance().setValue("create Bond failed! RET_BOND_FAIL ");
            }

            // 0: bonded, 1: bonding failed
            return (bondTimeout > 0) ? 0 : 1;
        }

        @Override
        public void onPostExecute(Integer result) {
            onBondResult(result);
        }

        /**
         * After a successful bond, prefixed devices run PairingTask and others connect by pinpad
         * type; this path does not consult notLoggedIn as pairOrConnect does. A failed bond shows
         * an error and removes the bond on bluetoothDevice.
         */
        public void onBondResult(Integer result) {
            progressDialog.hideLoading();

            context.unregisterReceiver(bondStateReceiver);

            if (0 == result) {
                if (deviceName.startsWith("ESYS") || deviceName.startsWith("ESIAA") || deviceName.startsWith("ESD")) {
                    new PairingTask().execute();
                } else {
                    if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
                        connectPaxInBackground(deviceName, deviceAddress);
                    } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
                        connectReader( deviceName, deviceAddress);
                    }
                }
            } else {
                Utils.showErrorDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,
                        context.getString(R.string.str_pairing_failed), false);
                ValueBean.getInstance().setValue(context.getString(R.string.str_pairing_failed));
                try {
                    BondHelper.removeBond(bluetoothDevice);
                } catch (Exception e) {
                    DebugLog.d(getString(R.string.app_name), "removeBond failed!");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs on the background thread of PairingTask. It sets resultCode to 1 when there is no
     * adapter or the connect fails, to ERROR_BT_DISABLED when the adapter is off, and to 0 on a
     * connect, then sets checkDone. With doReady it also reads and saves the serial number before
     * closing the connection.
     */
    public void checkAndPairBluetooth(Context context, boolean doReady) {
        checkDone = false;
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            checkDone = true;
            resultCode = 1;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                checkDone = true;
                resultCode = AppConstants.ERROR_BT_DISABLED;

            } else {

                // Called before Utils.mBluetoothAdapter is used to resolve PINPAD_BT_ADDRESS,
                // which the item click sets for prefixed names.
                Utils.getPhoneMacID(context);
                BluetoothDevice device = Utils.mBluetoothAdapter.getRemoteDevice(AppConstants.PINPAD_BT_ADDRESS);
                if (BluetoothConnection.getInstance().connectToDevice(device)) {
                    checkDone = true;
                    resultCode = 0;
                    if (doReady) {
                        String serialNumber = BluetoothConnection.getInstance().readSerialNumber().trim();

                        // Keeps the text after "SLNO:", then the text after the first "/", then
                        // the text before the next "/". Example: "SLNO:AB/1234/XY" becomes
                        // "AB/1234/XY", then "1234/XY", then "1234".
                        try{
                            if(serialNumber.indexOf("SLNO:")!=-1)
                                serialNumber=serialNumber.substring(serialNumber.indexOf("SLNO:")+5);
                            if(serialNumber.indexOf("/")!=-1)
                                serialNumber=serialNumber.substring(serialNumber.indexOf("/")+1);
                            if(serialNumber.indexOf("/")!=-1)
                                serialNumber=serialNumber.substring(0,serialNumber.indexOf("/"));
                        }catch(Exception e){
                            // If parsing throws, the stored BTADDRESS value is saved as the serial
                            // instead.
                            SharedPreferences pref = this.context.getSharedPreferences(
                                    "BTConnection", 0); // 0 - for private mode
                            serialNumber = pref.getString("BTADDRESS", "0");
                        }

                        Logger.log("serial no in btfrag- "+serialNumber);
                        RsmPreferences.saveSlNo(context,serialNumber);
                    }
                    // The connection is opened only for this check and is closed again whether or
                    // not a serial was read.
                    BluetoothConnection.getInstance().closeQuietly();
                } else {
                    checkDone = true;
                    resultCode = 1;
                }

            }
        }
    }



    /**
     * Forwards connection events of the non-Anfu device to eventHandler as message codes: 1010
     * connected, 1012 connect failed, 1011 disconnected, as DeviceCallback and DeviceListener
     * send them.
     */
    class MantraPairCallback extends DeviceListener {

        public MantraPairCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if(eventHandler!= null)
            eventHandler.sendEmptyMessage(1010);
        }

        @Override
        public void onDisconnected() {
            if(eventHandler!= null)
            eventHandler.sendEmptyMessage(1011);
        }

        @Override
        public void onConnectFailed() {
            if(eventHandler!= null)
            eventHandler.sendEmptyMessage(1012);
        }

        /**
         * Stores the terminal serial and the whole tag map in WatchTransHelper, adds flag 1 on
         * afHelper and logs the tags; it posts 1064 when TERMINALSN is non-empty and -11121111
         * otherwise.
         */
        @Override
        public void onTagsRead(Map<String, String> tagList) {
            WatchTransHelper.getInstance().terminalSerial = tagList.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);
            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + tagList.get("TERMINALSN"));
            logMessage("\tKSN: " + tagList.get("KSN"));
            logMessage("\tINIT: " + tagList.get("INIT"));
            logMessage("\tMPOS: " + tagList.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + tagList.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + tagList.get("DEVRANDOM"));
            if(eventHandler!= null){
                WatchTransHelper.getInstance().tagMap=tagList;
                if(tagList!=null&&!TextUtils.isEmpty((tagList.get("TERMINALSN")))){
                    WatchTransHelper.getInstance().terminalSerial=(tagList.get("TERMINALSN"));
                    eventHandler.sendEmptyMessage(1064);
                }else
                    eventHandler.sendEmptyMessage(-11121111);
            }
        }
        @Override
        public void logMessage(String msg) {
            Logger.log("UILog  : " + msg);
        }
    }


    // 1064: terminal serial read, -11121111: serial missing,
    // 1010: device connected, 1011/1012: connection ended
    @SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        // The Handler is built during construction on the main thread, so messages posted by the
        // reader callbacks are handled there, where dialogs and task launches are allowed.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // onTagsRead stored the serial in terminalSerial before sending this message. As in
                // the PAX path, a LogOnTask starts only when none is running; keyLoadHandler
                // clears loadKeysTask when it answers.
                case 1064:
                    dismissProgress();
                    String terminalSn =WatchTransHelper.getInstance().terminalSerial;
                    PrefsManager.getInstance(context)
                            .putString(PrefKey.PINPAD_HW_NUMBER, terminalSn);
                    if(AppConstants.SKIP_KEY_LOADING){
                        saveDummyLogonInfo();
                    }else {
                        if (loadKeysTask == null) {
                            loadKeysTask = new LogOnTask(context, keyLoadHandler, terminalSn);
                            loadKeysTask.execute();
                        }
                    }

                    break;
                // Reached when onTagsRead found no TERMINALSN; the user sees an error and no
                // LogOnTask starts.
                case -11121111:
                    dismissProgress();
                    Utils.showErrorDialog(BTDiscoveryFragment.this,getString(R.string.STR_INFO),"Failed to get serial number",false);
                    break;
                case 1010:

                    // Flags are cleared before device info is requested, so the flag 1 that
                    // onTagsRead adds marks this read.
                    WatchTransHelper.getInstance().afHelper.clearFlags();
                    if (deviceType.equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL)) {
                        WatchTransHelper.getInstance().anfuDevice.getDeviceInfo();
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getDeviceInfo();
                    }
                    // The device info arrives through onTagsRead in the pair callbacks, which
                    // posts 1064; waiting for it here would block the thread it is delivered on.
                    break;
                // A disconnect or a failed connect only closes the progress dialog; no error is
                // shown.
                case 1011:
                case 1012:
                    dismissProgress();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Same message mapping as MantraPairCallback, but for the controller chosen when deviceType
     * matches WD_DEVICE_MODEL, and built on DeviceCallback instead of DeviceListener.
     */
    class AnfuPairCallback extends DeviceCallback {

        public AnfuPairCallback(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            if(eventHandler!= null)
            eventHandler.sendEmptyMessage(1010);
        }

        @Override
        public void onDisconnected() {
            if(eventHandler!= null)
                eventHandler.sendEmptyMessage(1011);
        }

        @Override
        public void onConnectFailed() {
            if(eventHandler!= null)
                eventHandler.sendEmptyMessage(1012);
        }

        @Override
        public void onTagsRead(Map<String, String> tagList) {
                WatchTransHelper.getInstance().terminalSerial = tagList.get("TERMINALSN");
                WatchTransHelper.getInstance().afHelper.addFlags(1);
                logMessage("deviceInfos:");
                logMessage("\tTERMINALSN: " + tagList.get("TERMINALSN"));
                logMessage("\tKSN: " + tagList.get("KSN"));
                logMessage("\tINIT: " + tagList.get("INIT"));
                logMessage("\tMPOS: " + tagList.get("MPOS"));
                logMessage("\tFIRMWARE_VERSION: " + tagList.get("FIRMWARE_VERSION"));
                logMessage("\tRANDOM: " + tagList.get("DEVRANDOM"));

                if(eventHandler!= null){
                    WatchTransHelper.getInstance().tagMap=tagList;
                    if(tagList!=null&&!TextUtils.isEmpty((tagList.get("TERMINALSN")))){
                        WatchTransHelper.getInstance().terminalSerial=(tagList.get("TERMINALSN"));
                        eventHandler.sendEmptyMessage(1064);
                    }else
                        eventHandler.sendEmptyMessage(-11121111);
                }
        }
        @Override
        public void logMessage(String msg) {
            Logger.log("UILog  : " + msg);
        }
    }



    /**
     * Used for ESYS, ESIAA and ESD devices. It connects through checkAndPairBluetooth with doReady
     * set, then runs showPairSuccess or shows a pairing error.
     */
    private class PairingTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog progressDialog = new LoadingDialog(context, context.getString(R.string.str_pairing_with_bluetooth_device) + context.getString(R.string.STR_PLEASE_WAIT));

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Runs on the background thread, so waitForPairResult reads the flags that
         * checkAndPairBluetooth has just set on that same thread.
         */
        protected Boolean runPairing(Void... params) {
            checkAndPairBluetooth(context, true);
            return waitForPairResult();
        }

        protected void onPairingDone(Boolean result) {

            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                showPairSuccess();
            } else {
                Utils.showErrorDialog(BTDiscoveryFragment.this, AppConstants.DIALOG_TITLE,
                        context.getString(R.string.str_pairing_failed), false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runPairing(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPairingDone(result);
        }
    }

    /**
     * Loops until checkDone is true, then returns true only when resultCode is 0.
     */
    private boolean waitForPairResult() {
        int total = 0;
        while (!checkDone) {
            total++;
        }

        if (resultCode != 0) {
            return false;
        }
        return true;
    }


    /**
     * Connects a non-PAX reader by address with connection type 0 and a timeout argument of 20.
     * The result arrives through the callback as eventHandler messages, not as a return value.
     */
    private void connectReader(String name, String address) {
        if (deviceType.equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL)) {
            AnfuPairCallback callback = new AnfuPairCallback(this);
            // An existing controller instance is reused with the new callback swapped in, so its
            // events reach this screen's eventHandler; a null instance is created fresh.
            if(WatchTransHelper.getInstance().anfuDevice==null){
                WatchTransHelper.getInstance().anfuDevice = new com.zenrebex.pos.library.swipe.SwipeController(getApplicationContext(), callback);
            }else{
                WatchTransHelper.getInstance().anfuDevice.callback=callback;

            }
            progressDialog.setMessage(getString(R.string.connection_af60s));
            progressDialog.show();
            int tries = 0;
            Logger.log("ooo connectDevice()");
            Logger.log("   connectionType=0 (Pairing)");
            Logger.log("   m_deviceAddress=" + address);
            Logger.log("   timeout=20");
            WatchTransHelper.getInstance().anfuDevice.connectDevice(0, address, 20L);
        } else {
            // Same sequence for the mantraDevice controller, whose callback field is named
            // listener.
            MantraPairCallback callback = new MantraPairCallback(this);
            if(WatchTransHelper.getInstance().mantraDevice==null){
                WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(getApplicationContext(), callback);
            }else{
                WatchTransHelper.getInstance().mantraDevice.listener=callback;

            }
            progressDialog.setMessage(getString(R.string.connection_af60s));
            progressDialog.show();
            int tries = 0;
            Logger.log("ooo connectDevice()");
            Logger.log("   connectionType=0 (Pairing)");
            Logger.log("   m_deviceAddress=" + address);
            Logger.log("   timeout=20");
            WatchTransHelper.getInstance().mantraDevice.connectDevice(0, address, 20L);
        }
    }




    /**
     * Runs on the main thread from keyLoadHandler, with key as the TPK and tdk as the TDK. On
     * success the controller is disconnected and cleared, then saveLogonInfo completes the flow; a
     * false result or any exception shows a toast and closes the progress dialog.
     */
    private void loadTpkTdk(String key,String tdk){
        try{
            String masterKey = "0000000000000000";


            int rc = 0;
            if (deviceType.equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL)) {
                // Both keys go in one call here, TPK first and TDK second. When the call succeeds
                // and the follow-up check returns true, the instance is released and set to null,
                // so the next connectReader builds a new one.
                if (WatchTransHelper.getInstance().anfuDevice.importWorkingKey(key, null, tdk, 0, 1)) {
                    if(WatchTransHelper.getInstance().anfuDevice!=null&&WatchTransHelper.getInstance().anfuDevice.isConnected()){
                        WatchTransHelper.getInstance().anfuDevice.disconnectDevice();
                        WatchTransHelper.getInstance().anfuDevice=null;
                    }
                    saveLogonInfo();
                }else{
                    dismissProgress();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            }else {


                // The mantraDevice path checks isDeviceReady instead of isConnected before
                // disconnecting and clearing the instance.
                if (WatchTransHelper.getInstance().mantraDevice.importWorkingKey(key, null, tdk, 0, 1)) {
                    if(WatchTransHelper.getInstance().mantraDevice !=null&&WatchTransHelper.getInstance().mantraDevice .isDeviceReady()){
                        WatchTransHelper.getInstance().mantraDevice .disconnectDevice();
                        WatchTransHelper.getInstance().mantraDevice =null;
                    }
                    saveLogonInfo();
                }else{
                    dismissProgress();
                    Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
                }
            }


        }catch (Exception e){
            e.printStackTrace();
            dismissProgress();
            Toast.makeText(context, "Tpk Tdk Load Failed", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * write tpk key
     *
     * @param key
     */
    private void writeTpkKey(String key) {


            // The key arrives as hex and is written into destination index 32 as a PIN key, under
            // the source key noted in the comments below, with KCV check mode 0 and a timeout
            // argument of 60. Only a zero return moves on to the TDK.
            byte[] keyValue = HexUtil.hexToBytes(key);
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setSrcKeyIndex((byte) 0x1e); // TMK
            keyInfo.setSrcKeyType((byte) 0x02); // TMK
            keyInfo.setDstKeyIndex((byte) 32);
            keyInfo.setDstKeyLen((byte) keyValue.length);
            keyInfo.setDstKeyType((byte) 0x03); // PIN
            keyInfo.setDstKeyValue(keyValue);
            KcvInfo kcvInfo = new KcvInfo();
            kcvInfo.setCheckMode(0);
            int ret = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);
            Log.d("BTDiscoveryFragment", "testWriteKey_EncryptTPK = " + ret);
            if (ret != 0) {
                dismissProgress();
                handleFailure(ret);
            } else {
                loadTdk(pendingKeys.getKey());
            }

    }


    /**
     * write tdk key
     *
     * @param key
     */
    private void writeTdkKey(String key) {
            // Same write as writeTpkKey but into index 37 with type 0x05; success here is the last
            // PAX step and calls saveLogonInfo.
            byte[] keyValue = HexUtil.hexToBytes(key);
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setSrcKeyIndex((byte) 0x1e); // TMK
            keyInfo.setSrcKeyType((byte) 0x02); // TMK
            keyInfo.setDstKeyIndex((byte) 37);
            keyInfo.setDstKeyLen((byte) keyValue.length);
            keyInfo.setDstKeyType((byte) 0x05);
            keyInfo.setDstKeyValue(keyValue);
            KcvInfo kcvInfo = new KcvInfo();
            kcvInfo.setCheckMode(0);
            int ret = FinoApplication.getEasyLinkSdkManager().writeKey(keyInfo, kcvInfo, 60);
            Log.d("BTDiscoveryFragment", "testWriteKey_EncryptTDK = " + ret);
            if (ret != 0) {
                dismissProgress();
                handleFailure(ret);
            } else {
                saveLogonInfo();
            }
    }

    /**
     * save log on information in sharedprefernces
     */
    private void saveLogonInfo(){
        // Saves today's date in yyyy-MM-dd form, and a "user|serial" pair built from the amount
        // field of StringHolderBean and the saved PINPAD_HW_NUMBER; for example "U1" and "SN9"
        // give "U1|SN9". The serial must already be saved, since the lookup default is null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        PrefsManager.getInstance(context).putString(PrefKey.LOGON_DATE, "" + dateFormat.format(date));
        PrefsManager.getInstance(context).putString(PrefKey.USERID_HW_NUMBER, StringHolderBean.getInstance().getAmount() + "|" + PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null));

        // showPairSuccess opens the confirmation dialog; the progress dialog is closed after it,
        // and the status is set last.
        showPairSuccess();

        dismissProgress();
        ValueBean.getFreshInstance();
        DeviceSettingActivity.pairStatus = "success";

    }


    /**
     * Used when SKIP_KEY_LOADING is set. It stores fixed logon date and user values alongside the
     * real serial, then finishes the same way as saveLogonInfo.
     */
    private void saveDummyLogonInfo(){
        PrefsManager.getInstance(context).putString(PrefKey.LOGON_DATE, "2017-01-01");
        PrefsManager.getInstance(context).putString(PrefKey.USERID_HW_NUMBER, "1111111111" + "|" + PrefsManager.getInstance(context).getString(PrefKey.PINPAD_HW_NUMBER, null));

        showPairSuccess();

        dismissProgress();
        ValueBean.getFreshInstance();
        DeviceSettingActivity.pairStatus = "success";

    }


}
