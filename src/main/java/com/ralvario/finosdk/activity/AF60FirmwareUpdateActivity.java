/*
 * Updates the firmware of one of two kinds of card reader, chosen by
 * Utils.isAF60SWatchDataDeviceSelected. The activity connects to the reader object kept in the
 * WatchTransHelper singleton, shows the reader's current firmware version beside the bundled
 * target version, and on a button press sends the bundled firmware file. Reader events arrive
 * through the two inner callback classes, which turn most of them into numbered messages for the
 * handler, where dialogs are dismissed, toasts shown and the activity finished. The singleton's
 * tagMap, terminalSerial and afHelper flags are shared state: onTagsRead fills tagMap and sets
 * flag 1, while startFirmwareUpdate clears the flags, requests device info and blocks a worker
 * thread on that flag before asking for confirmation.
 */
package com.ralvario.finosdk.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrebex.pos.library.swipe.SwipeController;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.DeviceCallback;
import com.ralvario.finosdk.helpers.device.DeviceListener;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.DialogCallback;
import com.ralvario.finosdk.models.DialogChoiceListener;

import java.util.Map;

/**
 * Both reader types share the same fields and handler, and each place whose behaviour differs by
 * reader calls the selection test again instead of keeping its result in a field.
 */
public class AF60FirmwareUpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private Button updateButton;
    private TextView currentVersionView, updateVersionView;
    /**
     * Set by startFirmwareUpdate to the firmware file for the selected reader and read later by
     * the confirmation dialog's positive action; a null or empty path stops the update before any
     * device call.
     */
    private String firmwarePath = "";
    private static String TAG = "AF60FirmwareUpdateActivity";
    /**
     * Holds two different dialogs over time: the spinner shown while connecting, and the
     * horizontal bar created when the user confirms the update. The handler dismisses whichever
     * one is current, and nulls it after success so that later progress messages are ignored.
     */
    ProgressDialog progressDialog = null;
    /**
     * Read from the launching intent's "name" and "address" extras; the address is what
     * connectDevice receives.
     */
    String deviceName, deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinoApplication.init(this);
        setContentView(R.layout.activity_af60_firmware_update);
        // initViews also starts the reader connection and checks the version, so the screen can
        // close itself during creation if the reader already has the target firmware.
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_update_af60));
        setSupportActionBar(toolbar);
        updateButton = findViewById(R.id.btnUpdateFirmware);
        currentVersionView = findViewById(R.id.txtCurrentFirmwareVersion);
        updateVersionView = findViewById(R.id.txtUpdateFirmwareVersion);
        updateButton.setOnClickListener(this);
        // getExtras() must not be null, so the activity has to be started with an intent that
        // carries these extras.
        deviceName = getIntent().getExtras().getString("name");
        deviceAddress = getIntent().getExtras().getString("address");
        // This must be created before connectReader, which shows it while connecting.
        progressDialog = new ProgressDialog(AF60FirmwareUpdateActivity.this);
        progressDialog.setCancelable(false);
        // connectReader installs a callback that is never given the handler; the callback created
        // below replaces it. The connect call itself is posted 1000 ms later on the main thread,
        // so it runs after that replacement.
        connectReader(deviceName, deviceAddress);
        WatchTransHelper.copyWatchAssets(AF60FirmwareUpdateActivity.this);
        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            AF60sUpdateCallback callback = new AF60sUpdateCallback(AF60FirmwareUpdateActivity.this);
            // Hands this callback the activity's handler, which the callback from connectReader
            // never receives.
            callback.setHandler(handler);
            // The reader object lives in the singleton and can outlive this activity, so an
            // existing one is reused and only its callback is swapped, keeping its connection
            // state.
            if (WatchTransHelper.getInstance().anfuDevice == null) {
                WatchTransHelper.getInstance().anfuDevice = new SwipeController(getApplicationContext(), callback);
            } else {
                WatchTransHelper.getInstance().anfuDevice.callback = callback;
            }
            // When the reader is already connected, connectReader skips connecting, so the version
            // is checked here from the tagMap left by an earlier device-info read.
            if (WatchTransHelper.getInstance().anfuDevice.connected) {
                // tagMap holds the version as hex text, which is turned into bytes and then into a
                // String with the platform default charset. Example: "3132" becomes bytes 0x31
                // 0x32, which read as "12".
                String currentVersion = new String(HexUtil.hexToBytes(WatchTransHelper.getInstance().tagMap.get("FIRMWARE_VERSION")));
                String updateVersion = "";
                // This branch is reached only after the selection test has passed, so the WD
                // version string is chosen here.
                if(Utils.isAF60SWatchDataDeviceSelected(this)) updateVersion = AppConstants.AF60S_WD_VERSION_STRING;
                else updateVersion = AppConstants.AF60S_MT_VERSION_STRING;
                currentVersionView.setText(currentVersion);
                updateVersionView.setText(updateVersion);
                // The comparison ignores case. A match means there is nothing to install, so a
                // one-button dialog closes the activity once it is acknowledged.
                if (currentVersion.equalsIgnoreCase(updateVersion)) {
                    Utils.DialogOneButton(AF60FirmwareUpdateActivity.this, new DialogCallback() {
                                @Override
                                public void onDialogResult(DialogInterface dialog) {
                                    dialog.dismiss();
                                    AF60FirmwareUpdateActivity.this.finish();
                                }
                            },getString(R.string.dialog_information),getString(R.string.str_firmware_updated),getString(R.string.str_ok), false);
                }
            }
        } else {
            // Second reader type, same flow: its controller exposes deviceReady and a listener
            // field where the first has connected and callback.
            MantraUpdateCallback callback = new MantraUpdateCallback(AF60FirmwareUpdateActivity.this);
            callback.setHandler(handler);
            if (WatchTransHelper.getInstance().mantraDevice == null) {
                WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(getApplicationContext(), callback);
            } else {
                WatchTransHelper.getInstance().mantraDevice.listener = callback;
            }
            if (WatchTransHelper.getInstance().mantraDevice.deviceReady) {
                String currentVersion = new String(HexUtil.hexToBytes(WatchTransHelper.getInstance().tagMap.get("FIRMWARE_VERSION")));
                String updateVersion = "";
                // This branch is reached only after the selection test has failed, so the MT
                // version string is chosen here.
                if(Utils.isAF60SWatchDataDeviceSelected(this)) updateVersion = AppConstants.AF60S_WD_VERSION_STRING;
                else updateVersion = AppConstants.AF60S_MT_VERSION_STRING;
                currentVersionView.setText(currentVersion);
                updateVersionView.setText(updateVersion);
                if (currentVersion.equalsIgnoreCase(updateVersion)) {
                    Utils.DialogOneButton(AF60FirmwareUpdateActivity.this, new DialogCallback() {
                                @Override
                                public void onDialogResult(DialogInterface dialog) {
                                    dialog.dismiss();
                                    AF60FirmwareUpdateActivity.this.finish();
                                }
                            },getString(R.string.dialog_information),getString(R.string.str_firmware_updated),getString(R.string.str_ok), false);
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnUpdateFirmware) {
            startFirmwareUpdate();
        }
    }

    /**
     * Order of steps: resolve the bundled file path, clear the flags, request device info, wait
     * off the UI thread for flag 1, re-read the version from tagMap, then ask for confirmation
     * before the update is started with that path.
     */
    void startFirmwareUpdate() {
        boolean isConnected = false;
        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            isConnected = WatchTransHelper.getInstance().anfuDevice.connected;
        }else{
            isConnected =  WatchTransHelper.getInstance().mantraDevice.deviceReady;
        }

        // The firmware file name depends on the reader type; getAppFilePath turns that name into
        // the path handed to the update call.
        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            this.firmwarePath = WatchTransHelper.getAppFilePath(this, AppConstants.AF60S_WD_FIRMWARE_FILE);
        } else {
            this.firmwarePath = WatchTransHelper.getAppFilePath(this, AppConstants.AF60S_MT_FIRMWARE_FILE);
        }
        Log.e(TAG, firmwarePath );

        // A null or empty path ends the attempt with log output only, so the user sees no message.
        if (firmwarePath == null || firmwarePath.length() == 0) {
            Log.e(TAG, "invalid path");
            Log.e(TAG, "failed");
            return;
        }

        Log.e(TAG, "path=" + firmwarePath);

        // Clearing first stops a flag 1 left over from an earlier read from releasing the wait
        // below before the new reply arrives.
        WatchTransHelper.getInstance().afHelper.clearFlags();
        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            WatchTransHelper.getInstance().anfuDevice.getDeviceInfo();
        } else {
            WatchTransHelper.getInstance().mantraDevice.getDeviceInfo();
        }

        // 1 is the device-info event flag. The device info is delivered on the UI thread, so the
        // wait runs on its own thread and the confirmation goes back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any nonzero result from waitForEvent ends the attempt with only a log line, and
                // the confirmation dialog is not shown.
                if (waitForEvent(1, "getDeviceInfo") != 0) {
                    return;
                }
                // Dialogs have to be built on the UI thread, so the confirmation is posted back
                // there from the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        confirmFirmwareUpdate();
                    }
                });
            }
        }).start();
    }

    private void confirmFirmwareUpdate() {
        // Reads the version stored by the most recent onTagsRead, the same call whose flag
        // released the wait.
        String currentVersion = new String(HexUtil.hexToBytes(WatchTransHelper.getInstance().tagMap.get("FIRMWARE_VERSION")));

        Log.e(TAG, "Device Info :: " );

        // Requests device info again; the reply runs onTagsRead once more, which refreshes tagMap
        // and the version views.
        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            WatchTransHelper.getInstance().anfuDevice.getDeviceInfo();
        }else{
            WatchTransHelper.getInstance().mantraDevice.getDeviceInfo();
        }

        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            // The question shows the current version next to the WD target string; on Yes the
            // update is started with firmwarePath.
            Utils.DialogTwoButton(AF60FirmwareUpdateActivity.this, new DialogChoiceListener() {
                @Override
                public void onPositive(DialogInterface dialog) {

                    Log.i(TAG, "ooo updateFirmware() path=" + firmwarePath);
                    WatchTransHelper.getInstance().anfuDevice.updateFirmware(firmwarePath);
                    // A new horizontal dialog with a maximum of 100 replaces the connecting
                    // spinner; handler case 1071 fills it and case 1070 dismisses it.
                    progressDialog = new ProgressDialog(AF60FirmwareUpdateActivity.this);
                    progressDialog.setTitle(getString(R.string.dialog_information));
                    progressDialog.setMessage("updating the firmware...");
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    dialog.dismiss();
                }

                @Override
                public void onNegative(DialogInterface dialog) {
                    Log.e(TAG, "operator cancel");
                    dialog.dismiss();
                }
            },getString(R.string.STR_INFO), "Current Firmware Version: "+currentVersion+"\n\nNew Firmware Version: "+ AppConstants.AF60S_WD_VERSION_STRING+"\n\nStill update the firmware ?", "Yes", "No", false);

        } else {
            // Same confirmation for the second reader type, showing the MT target string.
            Utils.DialogTwoButton(AF60FirmwareUpdateActivity.this, new DialogChoiceListener() {
                @Override
                public void onPositive(DialogInterface dialog) {

                    Log.i(TAG, "ooo updateFirmware() path=" + firmwarePath);
                    // The second reader type starts the same step through updateFirmwareToDevice.
                    WatchTransHelper.getInstance().mantraDevice.updateFirmwareToDevice(firmwarePath);
                    progressDialog = new ProgressDialog(AF60FirmwareUpdateActivity.this);
                    progressDialog.setTitle(getString(R.string.dialog_information));
                    progressDialog.setMessage("updating the firmware...");
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    dialog.dismiss();
                }

                @Override
                public void onNegative(DialogInterface dialog) {
                    Log.e(TAG, "operator cancel");
                    dialog.dismiss();
                }
            },getString(R.string.STR_INFO), "Current Firmware Version: "+currentVersion+"\n\nNew Firmware Version: "+AppConstants.AF60S_MT_VERSION_STRING+"\n\nStill update the firmware ?", "Yes", "No", false);
        }
    }

    /**
     * Blocks the calling thread until afHelper reports the requested bit or one of the extra bits
     * in the mask, with 5000 passed as the timeout. Returns 0 only when the requested bit is among
     * the bits returned; otherwise it returns the wait's own nonzero code, or -100.
     */
    int waitForEvent(int event, String apiName) {
        int ret;
        // One-element array used as an out parameter that receives the bits that ended the wait.
        int[] return_event = new int[1];
        // also wake up on the error and timeout flags
        ret = WatchTransHelper.getInstance().afHelper.waitForFlags(event | 0x1000 | 0x4000, return_event, 5000);
        if (ret != 0) {
            Log.e(TAG, "   wait result of " + apiName + "() failed, ret=" + ret);
            return ret;
        }
        // Fails when the wait ended on the extra bits only. Example with event 1: return_event
        // 0x1000 gives 0x1000 & 1 = 0, which is not 1, so -100 is returned; return_event 0x1001
        // gives 1, so the method goes on to return 0.
        if ((return_event[0] & event) != event) {
            Log.e(TAG, "   wait result of " + apiName + "() failed,  return_event=" + return_event[0]);
            return -100;
        }

        return 0;
    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it is bound to the main looper and every case below runs there.
     */
    @SuppressLint({"HandlerLeak", "HandlerLeak"})
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Codes come from the callback classes: 1010 connected, 1011 disconnected, 1012
            // connect failed, 1064 serial received, 1070 update done, 1071 progress. Any other
            // code, such as -11121111 from onTagsRead, matches no case and does nothing.
            switch (msg.what) {

                case 1070:
                    // 升级成功
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // Nulled so that any later 1071 message finds no dialog to update.
                        progressDialog = null;
                    }

                    Log.e(TAG, ">>> onUpdataFirmwareSuccess()");

                    Log.e(TAG, "Finished : successful");
                    Toast.makeText(AF60FirmwareUpdateActivity.this, "Firmware Updated Successfuly..", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1071:
                    // 设置升级进度
                    float percent = (Float) msg.obj;
                    if (progressDialog != null) {
                        progressDialog.setProgress((int) (percent * 100));
                    }

                    Log.e(TAG, ">>> onUpdataFirmwareProcess() " + percent);

                    break;
                case 1011:
                    // disconnected
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Only a toast is shown; nothing in this case reconnects the reader.
                    Toast.makeText(AF60FirmwareUpdateActivity.this, "Please Connect Device ", Toast.LENGTH_SHORT).show();
                    break;
                case 1012:
                    // connection failed
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                    Toast.makeText(AF60FirmwareUpdateActivity.this, "Please Connect Device ", Toast.LENGTH_SHORT).show();
                    break;
                case 1010:
                    // connected: request the device info and wait for it
                    WatchTransHelper.getInstance().afHelper.clearFlags();
                    if(Utils.isAF60SWatchDataDeviceSelected(AF60FirmwareUpdateActivity.this)) {
                        WatchTransHelper.getInstance().anfuDevice.getDeviceInfo();
                    } else {
                        WatchTransHelper.getInstance().mantraDevice.getDeviceInfo();
                    }
                    // The device info arrives through the callback's device-info method on this
                    // thread; waiting for it here would block its delivery.
                    break;
                case 1064:
                    // terminal serial number received
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Makes sure the shared reader object exists with a callback. If the reader is not yet
     * connected, it shows the spinner and schedules connectDevice 1000 ms later with connection
     * type 0, the given address and timeout 20; the outcome comes back through onConnected or
     * onConnectFailed.
     */
    private void connectReader(String deviceName, String deviceAddress) {

        if(Utils.isAF60SWatchDataDeviceSelected(this)) {
            PrefsManager.getInstance2(AF60FirmwareUpdateActivity.this)
                    .getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null);
            AF60sUpdateCallback callback = new AF60sUpdateCallback(AF60FirmwareUpdateActivity.this);
            if (WatchTransHelper.getInstance().anfuDevice == null) {
                WatchTransHelper.getInstance().anfuDevice = new SwipeController(getApplicationContext(), callback);
            } else {
                WatchTransHelper.getInstance().anfuDevice.callback = callback;
            }
            if (!WatchTransHelper.getInstance().anfuDevice.connected) {
                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();
                int connectionType = 0;
                String m_deviceAddress = deviceAddress;
                long timeout = 20L;
                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=" + connectionType + " (" + (connectionType == 0 ? "Pairing" : "Bluetooth") + ")");
                Logger.log("   m_deviceAddress=" + m_deviceAddress);
                Logger.log("   timeout=" + timeout);
                // A local Handler bound to the calling thread's looper; inside this block it hides
                // the activity's handler field.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WatchTransHelper.getInstance().anfuDevice.connectDevice(connectionType, m_deviceAddress, timeout);
                    }
                }, 1000);
            }
        } else {
            PrefsManager.getInstance2(AF60FirmwareUpdateActivity.this)
                    .getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null);
            MantraUpdateCallback callback = new MantraUpdateCallback(AF60FirmwareUpdateActivity.this);
            if (WatchTransHelper.getInstance().mantraDevice == null) {
                WatchTransHelper.getInstance().mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(getApplicationContext(), callback);
            } else {
                WatchTransHelper.getInstance().mantraDevice.listener = callback;
            }
            if (!WatchTransHelper.getInstance().mantraDevice.deviceReady) {
                progressDialog.setMessage(getString(R.string.connection_af60s));
                progressDialog.show();
                int connectionType = 0;
                String m_deviceAddress = deviceAddress;
                long timeout = 20L;
                Logger.log("ooo connectDevice()");
                Logger.log("   connectionType=" + connectionType + " (" + (connectionType == 0 ? "Pairing" : "Bluetooth") + ")");
                Logger.log("   m_deviceAddress=" + m_deviceAddress);
                Logger.log("   timeout=" + timeout);
                // Same delayed connect for the second reader type, through
                // mantraDevice.connectDevice.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WatchTransHelper.getInstance().mantraDevice.connectDevice(connectionType, m_deviceAddress, timeout);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Bridges the first reader type's events to the handler: progress becomes 1071 with the value
     * as obj, completion 1070, connect 1010, connect failure 1012, disconnect 1011. Device-info
     * replies are handled directly in onTagsRead.
     */
    class AF60sUpdateCallback extends DeviceCallback {

        public AF60sUpdateCallback(Context context) {
            super(context);
        }

        @Override
        public void onProgress(float v) {
            super.onProgress(v);
            if (handler != null) {
                // The float is boxed into msg.obj, and case 1071 casts it back to Float.
                handler.obtainMessage(1071, v).sendToTarget();
            }
        }

        @Override
        public void onDone() {
            super.onDone();
            if (handler != null) {
                handler.sendEmptyMessage(1070);
            }
        }

        @Override
        public void logMessage(String msg) {
            Logger.log("123 UILog  : " + msg);
        }

        @Override
        public void onConnected() {
            if (handler != null) {
                handler.sendEmptyMessage(1010);
            }
        }

        @Override
        public void onConnectFailed() {
            if (handler != null) {
                handler.sendEmptyMessage(1012);
            }
        }

        @Override
        public void onDisconnected() {

            if (handler != null) {
                handler.sendEmptyMessage(1011);
            }
        }

        @Override
        public void onTagsRead(Map<String, String> deviceInfoMap) {
            WatchTransHelper.getInstance().terminalSerial = deviceInfoMap.get("TERMINALSN");
            // Setting bit 1 is what releases waitForEvent(1, ...) in startFirmwareUpdate. The map
            // passed in also replaces tagMap further down, and that is where the version text is
            // read from.
            WatchTransHelper.getInstance().afHelper.addFlags(1);
            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + deviceInfoMap.get("TERMINALSN"));
            logMessage("\tKSN: " + deviceInfoMap.get("KSN"));
            logMessage("\tINIT: " + deviceInfoMap.get("INIT"));
            logMessage("\tMPOS: " + deviceInfoMap.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + deviceInfoMap.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + deviceInfoMap.get("DEVRANDOM"));

            if (handler != null) {
                // tagMap and the second serial assignment happen only inside this null check, and
                // the version text below is then read from tagMap.
                WatchTransHelper.getInstance().tagMap = deviceInfoMap;
                // A missing or empty TERMINALSN sends -11121111, which the handler has no case
                // for; a present one sends 1064, which takes down the connecting spinner.
                if (deviceInfoMap == null || TextUtils.isEmpty(deviceInfoMap.get("TERMINALSN"))) {
                    handler.sendEmptyMessage(-11121111);
                } else {
                    WatchTransHelper.getInstance().terminalSerial = deviceInfoMap.get("TERMINALSN");
                    handler.sendEmptyMessage(1064);
                }
            }

            // The same version check as in initViews runs on each device-info reply: the views are
            // refreshed and, on a case-insensitive match, the closing dialog appears.
            String currentVersion = new String(HexUtil.hexToBytes(WatchTransHelper.getInstance().tagMap.get("FIRMWARE_VERSION")));
            String updateVersion = "";
            if(Utils.isAF60SWatchDataDeviceSelected(AF60FirmwareUpdateActivity.this)) updateVersion = AppConstants.AF60S_WD_VERSION_STRING;
            else updateVersion = AppConstants.AF60S_MT_VERSION_STRING;
            currentVersionView.setText(currentVersion);
            updateVersionView.setText(updateVersion);
            if (currentVersion.equalsIgnoreCase(updateVersion)) {
                Utils.DialogOneButton(AF60FirmwareUpdateActivity.this, new DialogCallback() {
                            @Override
                            public void onDialogResult(DialogInterface dialog) {
                                dialog.dismiss();
                                AF60FirmwareUpdateActivity.this.finish();
                            }
                        },getString(R.string.dialog_information),getString(R.string.str_firmware_updated),getString(R.string.str_ok), false);
            }

        }
    }

    /**
     * Same handler-code mapping as AF60sUpdateCallback, but success arrives through onStart().
     */
    class MantraUpdateCallback extends DeviceListener {

        public MantraUpdateCallback(Context context) {
            super(context);
        }

        @Override
        public void onProgress(float v) {
            super.onProgress(v);
            if (handler != null) {
                // Progress is forwarded as 1071 exactly as in AF60sUpdateCallback, so both readers
                // drive the same progress bar.
                handler.obtainMessage(1071, v).sendToTarget();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (handler != null) {
                handler.sendEmptyMessage(1070);
            }
        }

        @Override
        public void logMessage(String msg) {
            Logger.log("123 UILog  : " + msg);
        }

        @Override
        public void onConnected() {
            // Connect, connect failure and disconnect use the same codes 1010, 1012 and 1011 as
            // the first reader type.
            if (handler != null) {
                handler.sendEmptyMessage(1010);
            }
        }

        @Override
        public void onConnectFailed() {
            if (handler != null) {
                handler.sendEmptyMessage(1012);
            }
        }

        @Override
        public void onDisconnected() {

            if (handler != null) {
                handler.sendEmptyMessage(1011);
            }
        }

        @Override
        public void onTagsRead(Map<String, String> deviceInfoMap) {
            // Mirrors AF60sUpdateCallback.onTagsRead: setting flag 1 below releases the wait in
            // startFirmwareUpdate, and the map passed in becomes tagMap further down.
            WatchTransHelper.getInstance().terminalSerial = deviceInfoMap.get("TERMINALSN");
            WatchTransHelper.getInstance().afHelper.addFlags(1);
            logMessage("deviceInfos:");
            logMessage("\tTERMINALSN: " + deviceInfoMap.get("TERMINALSN"));
            logMessage("\tKSN: " + deviceInfoMap.get("KSN"));
            logMessage("\tINIT: " + deviceInfoMap.get("INIT"));
            logMessage("\tMPOS: " + deviceInfoMap.get("MPOS"));
            logMessage("\tFIRMWARE_VERSION: " + deviceInfoMap.get("FIRMWARE_VERSION"));
            logMessage("\tRANDOM: " + deviceInfoMap.get("DEVRANDOM"));

            if (handler != null) {
                WatchTransHelper.getInstance().tagMap = deviceInfoMap;
                if (deviceInfoMap == null || TextUtils.isEmpty(deviceInfoMap.get("TERMINALSN"))) {
                    // As in the other callback, a missing or empty serial sends -11121111, which
                    // no handler case matches.
                    handler.sendEmptyMessage(-11121111);
                } else {
                    WatchTransHelper.getInstance().terminalSerial = deviceInfoMap.get("TERMINALSN");
                    handler.sendEmptyMessage(1064);
                }
            }

            // With the second reader type selected, the version from this reply is compared
            // against the MT target string.
            String currentVersion = new String(HexUtil.hexToBytes(WatchTransHelper.getInstance().tagMap.get("FIRMWARE_VERSION")));
            String updateVersion = "";
            if(Utils.isAF60SWatchDataDeviceSelected(AF60FirmwareUpdateActivity.this)) updateVersion = AppConstants.AF60S_WD_VERSION_STRING;
            else updateVersion = AppConstants.AF60S_MT_VERSION_STRING;
            currentVersionView.setText(currentVersion);
            updateVersionView.setText(updateVersion);
            if (currentVersion.equalsIgnoreCase(updateVersion)) {
                Utils.DialogOneButton(AF60FirmwareUpdateActivity.this, new DialogCallback() {
                            @Override
                            public void onDialogResult(DialogInterface dialog) {
                                dialog.dismiss();
                                AF60FirmwareUpdateActivity.this.finish();
                            }
                        },getString(R.string.dialog_information),getString(R.string.str_firmware_updated),getString(R.string.str_ok), false);
            }

        }
    }
}
