/*
 * Lets the user pick a fingerprint scanner and a card pinpad, saves each choice to PrefsManager
 * and to the "BTConnection" SharedPreferences, and launches Bluetooth discovery screens to pair
 * the chosen hardware. The flow is: initViews binds views and reads intent flags, setListeners
 * wires the selection buttons, and the update button turns static pairStatus, static deviceName
 * and the ValueBean message into a "DeviceConnectionDtls" result extra of the form "status|text".
 * Missing companion apps are detected by package name and lead to a store page. Static fields and
 * AppConstants values outlive this screen and are shared with other instances.
 */
package com.ralvario.finosdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.fragments.BTDiscoveryFragment;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.LocationPermissionHelper;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.DialogChoiceListener;
import com.ralvario.finosdk.models.ValueBean;

public class DeviceSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    private Button pairScannerButton, pairSunyardButton, updateButton;
    private TextView connectedScannerText, connectedSunyardText;
    private SharedPreferences prefs;
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private String logTag = getClass().getCanonicalName();
    private boolean scannerEnabled = true;
    private RadioGroup scannerGroup, cardScannerGroup;
    private RadioButton scannerEvoluteButton, scannerMorphoButton, scannerMantraButton, cardPaxButton, cardMereposButton, cardMantraMereposButton;
    /**
     * Each package name is checked for installation and is also the target that openStorePage
     * opens for codes 1 to 4.
     */
    private String evoluteRdPackage = "com.evolute.rdservice", morphoRdPackage = "com.scl.rdservice", mantraRdPackage = "com.rentevan.rdservice", mantraClientPackage = "com.rentevan.clientmanagement";
    private boolean mantraReady = false, notLoggedIn;
    private LocationPermissionHelper bluetoothHelper;
    /**
     * Static and shared across instances: holds "failed" or "success" and is read only when update
     * is pressed in pair-device mode.
     */
    public static String pairStatus = "";
    /**
     * Static; goes into the result text and also serves as a state marker in onActivityResult,
     * where "MantraClient" means the client-app dialog is pending.
     */
    public static String deviceName = "Evolute";
    private RelativeLayout fpPairLayout, pinpadPairLayout;
    private TextView pinpadText, fpScannerText;

    /**
     * Drives updateCardTypeView: 1 highlights cardMereposButton, and any other value, including
     * the initial 0, highlights cardMantraMereposButton.
     */
    int pinpadModel = 0;

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout; it
     * also sets context, which the handlers and later steps use.
     */
    private void initViews() {
        context = this;
        scannerGroup = findViewById(R.id.rg_scanner);
        cardScannerGroup = findViewById(R.id.rg_card_scanner);
        scannerEvoluteButton = findViewById(R.id.rb_scannerEvolute);
        scannerMorphoButton = findViewById(R.id.rb_scannerMorpho);
        scannerMantraButton = findViewById(R.id.rb_scannerMantra);
        pairScannerButton = findViewById(R.id.btn_pairScanner);
        cardPaxButton = findViewById(R.id.rb_card_pax);
        pairSunyardButton = findViewById(R.id.btn_pairSunyard);
        updateButton = findViewById(R.id.btn_update);
        connectedScannerText = findViewById(R.id.tv_connectedScanner);
        connectedSunyardText = findViewById(R.id.tv_connectedSunyard);
        fpPairLayout = findViewById(R.id.rl_fp_pair);
        pinpadPairLayout = findViewById(R.id.rl_pinpad_pair);
        pinpadText = findViewById(R.id.txt_pinpad);
        fpScannerText = findViewById(R.id.txt_fp_scanner);

        cardMereposButton = findViewById(R.id.rb_card_merepos);
        cardMantraMereposButton = findViewById(R.id.rb_card_mnt_merepos);

        // The same preference file is read for "BTNAME" and "BT_NONPIN_NAME" and is cleared in
        // resetPinpadNumber.
        prefs = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);

        if (getIntent() != null) {
            // Both extras default to false; IS_PAIR_DEVICE is written into static
            // AppConstants.pairDeviceMode, so the mode stays set after this activity finishes.
            notLoggedIn = getIntent().getBooleanExtra("IS_NOT_LOGIN", false);
            AppConstants.pairDeviceMode = getIntent().getBooleanExtra("IS_PAIR_DEVICE", false);
        }

        // In pair-device mode the status starts as "failed" and changes only when a selection
        // handler confirms that the required apps are installed.
        if (AppConstants.pairDeviceMode) pairStatus = "failed";
        bluetoothHelper = new LocationPermissionHelper(this);
        // PINPAD_PAX is the fallback when no pinpad choice has been stored yet.
        AppConstants.selectedPinpadDevice = PrefsManager.getInstance(context).getInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);

        // The update handler treats an empty ValueBean value as "no error", and the handlers below
        // store a message there when an app is missing, so a fresh instance is taken before any
        // selection.
        ValueBean.getFreshInstance();
        // The fingerprint section starts hidden, so only the pinpad controls are visible at first,
        // although their listeners are still attached.
        hideScannerLayouts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinoApplication.init(this);
        setContentView(R.layout.activity_device_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Order matters: initViews loads selectedPinpadDevice, which setListeners checks, and both
        // must finish before updateScannerView uses the bound buttons.
        initViews();
        setListeners();

        Utils.setupToolbar(context, toolbar, false, "Device Setting");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });
        // The highlight follows AppConstants.deviceStatusCode, not a value read from preferences
        // here.
        updateScannerView();

        // Both branches pass false, which makes updatePinpadButtons highlight PAX, or delegate to
        // updateCardTypeView for MEREPOS; any other stored value leaves the buttons at their
        // layout colours.
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            updatePinpadButtons(false);
        } else if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            updatePinpadButtons(false);
        }

        SharedPreferences appPref = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        String BT_NONPIN_NAME = appPref.getString("BT_NONPIN_NAME", "NA");
        // Shows the last paired pinpad name, or "NA" when none is stored.
        connectedSunyardText.setText("Connected Device : " + BT_NONPIN_NAME);

        SharedPreferences btConnection = context.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        // isBluetoothEnabled only checks the location permission, so this asks for that permission
        // when it is missing.
        if (!isBluetoothEnabled()) {
            enableBluetooth();
        }
    }

    private void enableBluetooth() {
        if (!bluetoothHelper.hasLocationPermission()) {
            bluetoothHelper.requestLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(logTag, "onRequestPermissionResult");

        // Only request codes 2 and 3 are handled, and both the same way; other codes are ignored
        // after the super call.
        if (requestCode == 2) {

            // An empty result array only logs and leaves the screen open.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (!isBluetoothEnabled()) {
                    enableBluetooth();
                }
            } else {
                // A denial closes the screen without setResult, so the caller receives the default
                // RESULT_CANCELED.
                finish();
            }
        } else if (requestCode == 3) {

            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (!isBluetoothEnabled()) {
                    enableBluetooth();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Returns the location-permission state; no Bluetooth adapter is queried.
     */
    private boolean isBluetoothEnabled() {
        if (!bluetoothHelper.hasLocationPermission()) {
            return false;
        }
        return true;
    }

    /**
     * Listeners set to this on the three scanner radio buttons are replaced further down by their
     * own anonymous listeners, so onClick below receives clicks only from the pair and update
     * buttons.
     */
    private void setListeners() {
        scannerEvoluteButton.setOnClickListener(this);
        scannerMorphoButton.setOnClickListener(this);
        scannerMantraButton.setOnClickListener(this);
        pairScannerButton.setOnClickListener(this);
        pairSunyardButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_PAX) {
            updatePinpadButtons(false);
        }

        // Stores DEVICE_NONE as the fingerprint device, meaning the Bluetooth-paired scanner that
        // uses the pair button; pairStatus stays "failed" here.
        scannerEvoluteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deviceName = "Evolute";
                pairStatus = "failed";
                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.DEVICE_NONE); //Device None for evolute

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PRINTER_DEVICE, AppConstants.DEVICE_NONE);
                pairScannerButton.setVisibility(View.VISIBLE);
                // Called before updateScannerView, which picks the highlight from
                // AppConstants.deviceStatusCode.
                Utils.setSelectedDevice(context);
                updateScannerView();
            }
        });

        scannerMorphoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceName = "Morpho";
                pairStatus = "failed";

                // The dialog does not block: the preferences below are written whether or not the
                // app is installed, and only pairStatus and the ValueBean message record the
                // outcome.
                if (!Utils.appInstalledOrNot(context, morphoRdPackage)) {
                    ValueBean.getInstance().setValue("RD service not installed");
                    Utils.DialogTwoButton(context, new DialogChoiceListener() {
                        @Override
                        public void onPositive(DialogInterface dialog) {
                            openStorePage(1);
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegative(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }, getString(R.string.STR_INFO),
                            "Please download Morpho RD Service app from google play store.", "OK", "Cancel", true);
                } else {
                    // Success only when the RD service app is present; no Bluetooth pairing is
                    // needed for this scanner.
                    pairStatus = "success";
                }

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.FP_MORPHO); //Device Morpho

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PRINTER_DEVICE, AppConstants.DEVICE_NONE);
                pairScannerButton.setVisibility(View.GONE);
                Utils.setSelectedDevice(context);
                updateScannerView();
            }
        });

        cardPaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsManager.getInstance(context).putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, "PAX");
                deviceName = "PAX";
                pairStatus = "failed";
                AppConstants.selectedPinpadDevice = AppConstants.PINPAD_PAX;

                // Switching pinpad model clears the previously paired pinpad name and hardware
                // number so that neither is reused for the new model.
                resetPinpadNumber();

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);
                Utils.setSelectedDevice(context);
                updatePinpadButtons(false);
            }
        });

        cardMereposButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceName = "WDAF60";
                pairStatus = "failed";
                // Set before updatePinpadButtons, which may overwrite it by matching
                // STR_DEVICE_TYPE against AppConstants.WD_DEVICE_MODEL; if neither constant
                // matches, this value stays.
                pinpadModel = 1;

                PrefsManager.getInstance(context).putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, "WDAF60");

                // Both MEREPOS-type buttons share PINPAD_MEREPOS and are told apart only by
                // STR_DEVICE_TYPE and pinpadModel.
                AppConstants.selectedPinpadDevice = AppConstants.PINPAD_MEREPOS;

                resetPinpadNumber();

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_MEREPOS);

                updatePinpadButtons(false);
            }
        });

        cardMantraMereposButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceName = "MNTAF60";
                pairStatus = "failed";
                // Same flow as the previous button, but with model 2, which highlights
                // cardMantraMereposButton.
                pinpadModel = 2;

                PrefsManager.getInstance(context).putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, "MNTAF60");

                AppConstants.selectedPinpadDevice = AppConstants.PINPAD_MEREPOS;

                resetPinpadNumber();

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_MEREPOS);


                updatePinpadButtons(false);
            }
        });

        scannerMantraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceName = "Mantra";
                pairStatus = "failed";

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.FP_MANTRA); //Device mantra

                PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PRINTER_DEVICE, AppConstants.DEVICE_NONE);
                pairScannerButton.setVisibility(View.VISIBLE);
                // Needs two apps: when the RD service is missing, checkMantraRdService shows its
                // download dialog; when only the client is missing, the client dialog is shown.
                // Success is set only when both are installed, for example RD present and client
                // missing gives "failed".
                if (!Utils.appInstalledOrNot(DeviceSettingActivity.this, mantraRdPackage)) {
                    checkMantraRdService();
                } else if (!Utils.appInstalledOrNot(DeviceSettingActivity.this, mantraClientPackage)) {
                    showMantraClientDialog();
                } else {
                    pairStatus = "success";
                }
                Utils.setSelectedDevice(context);
                updateScannerView();
            }
        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_pairScanner) {
            // The pair button is enabled only while the Bluetooth scanner is shown as selected, in
            // showEvoluteSelected.
            if (pairScannerButton.isEnabled()) {
                deviceName = "Evolute";

                if (Utils.getDeviceName().contains("Weipass")) {
                }
                // When the RD service app is missing, "OK" leads to the store, while the negative
                // button, labelled "Pair", still runs Bluetooth discovery.
                if (!Utils.appInstalledOrNot(this, evoluteRdPackage)) {
                    ValueBean.getInstance().setValue("RD service not installed");
                    Utils.DialogTwoButton(context, new DialogChoiceListener() {
                        @Override
                        public void onPositive(DialogInterface dialog) {
                            // AppConstants.redirectToStore chooses between
                            // Utils.redirectToPlayStore and this activity's own openStorePage with
                            // code 3.
                            if (AppConstants.redirectToStore) {
                                Utils.redirectToPlayStore(DeviceSettingActivity.this, evoluteRdPackage);
                            } else {
                                openStorePage(3);
                            }
                        }

                        @Override
                        public void onNegative(DialogInterface dialog) {
                            dialog.dismiss();
                            LocationPermissionHelper bluetoothHelper = new LocationPermissionHelper(DeviceSettingActivity.this);
                            if (!bluetoothHelper.hasLocationPermission()) {
                                bluetoothHelper.requestLocationPermission();
                            } else {
                                // The discovery screen is started for a result; its answer comes
                                // back through onActivityResult under REQUEST_BT_DISCOVERY.
                                Intent intent = new Intent(DeviceSettingActivity.this, BTDiscoveryFragment.class);
                                intent.putExtra("REQ_CODE", AppConstants.REQUEST_BT_DISCOVERY);
                                intent.putExtra("IS_NOT_LOGIN", notLoggedIn);
                                startActivityForResult(intent, AppConstants.REQUEST_BT_DISCOVERY);
                            }
                        }
                    }, getString(R.string.STR_INFO),
                            "Please download Evolute RD Service app from google play store.", "OK", "Pair", true);
                } else {
                    pairStatus = "failed";
                    LocationPermissionHelper bluetoothHelper = new LocationPermissionHelper(this);
                    if (!bluetoothHelper.hasLocationPermission()) {
                        bluetoothHelper.requestLocationPermission();
                    } else {
                        Intent intent = new Intent(DeviceSettingActivity.this, BTDiscoveryFragment.class);
                        intent.putExtra("REQ_CODE", AppConstants.REQUEST_BT_DISCOVERY);
                        intent.putExtra("IS_NOT_LOGIN", notLoggedIn);
                        startActivityForResult(intent, AppConstants.REQUEST_BT_DISCOVERY);
                    }
                }
            }
        } else if (v.getId() == R.id.btn_pairSunyard) {
            // Only the default scanner name is swapped for a pinpad label, so a pinpad pairing
            // reports "PAX Device" rather than the scanner name, while other chosen names are
            // kept.
            if (deviceName.equalsIgnoreCase("Evolute")) {
                deviceName = "PAX Device";
            }
            LocationPermissionHelper bluetoothHelper = new LocationPermissionHelper(this);
            if (!bluetoothHelper.hasLocationPermission()) {
                bluetoothHelper.requestLocationPermission();
            } else {
                // Location services must be on before pinpad discovery starts; otherwise the
                // settings prompt is shown and the user has to tap pair again.
                if (Utils.isGPSEnabled(this)) {
                    Intent intent1 = new Intent(DeviceSettingActivity.this, BTDiscoveryFragment.class);
                    intent1.putExtra("REQ_CODE", AppConstants.REQUEST_SUNYARD);
                    intent1.putExtra("IS_NOT_LOGIN", notLoggedIn);
                    startActivityForResult(intent1, AppConstants.REQUEST_SUNYARD);
                } else {
                    showLocationDialog();
                }
            }
        } else if (v.getId() == R.id.btn_update) {
            Intent intent = new Intent();
            // Example: in pair-device mode with no ValueBean message, pairStatus "success" and
            // deviceName "Mantra", the extra is "success|Mantra device paired successfully".
            // Outside pair-device mode no extra is added and only RESULT_OK is sent.
            if (ValueBean.getInstance().getValue().equalsIgnoreCase("")) {
                if (AppConstants.pairDeviceMode) {
                    if (pairStatus.equalsIgnoreCase("success")) {
                        intent.putExtra("DeviceConnectionDtls", "success|" + deviceName + " device paired successfully");
                    } else {
                        intent.putExtra("DeviceConnectionDtls", "failed|" + deviceName + " device not paired");
                    }
                }
                setResult(Activity.RESULT_OK, intent);
            } else {
                // Example: deviceName "Morpho" with message "RD service not installed" gives
                // "failed|Morpho RD service not installed" in pair-device mode; otherwise the
                // result is RESULT_CANCELED with no extra.
                if (AppConstants.pairDeviceMode) {
                    intent.putExtra("DeviceConnectionDtls", "failed|" + deviceName + " " + ValueBean.getInstance().getValue());
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }
            }
            // deviceName is static, so it is reset to the default here to keep this name out of a
            // later instance's result text.
            deviceName = "Evolute";
            finish();
        }
    }

    /**
     * Update view according to selected scanner
     */
    private void updateScannerView() {

        // Any code other than the three known ones resets both stored device choices to
        // DEVICE_NONE and falls back to the Bluetooth-scanner view.
        if (AppConstants.deviceStatusCode == AppConstants.DEVICE_NONE) {
            showEvoluteSelected();
        } else if (AppConstants.deviceStatusCode == AppConstants.FP_MORPHO) {
            showMorphoSelected();
        } else if (AppConstants.deviceStatusCode == AppConstants.FP_MANTRA) {
            showMantraSelected();
        } else {
            PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.DEVICE_NONE); //Device None for evolute
            PrefsManager.getInstance(context).putInt(PrefsManager.PrefKey.SELECTED_PRINTER_DEVICE, AppConstants.DEVICE_NONE);
            pairScannerButton.setVisibility(View.VISIBLE);
            Utils.setSelectedDevice(context);
            showEvoluteSelected();
        }
    }

    /**
     * Enables and shows the pair button, and shows the stored Bluetooth scanner name, or "NA", as
     * the connected device.
     */
    private void showEvoluteSelected() {
        scannerEvoluteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary_aar));
        scannerMorphoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        scannerEvoluteButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        scannerMantraButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        pairScannerButton.setEnabled(true);
        scannerEnabled = true;
        scannerMorphoButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        scannerMantraButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        connectedScannerText.setText("Connected Device : " + prefs.getString("BTNAME", "NA"));

        pairScannerButton.setVisibility(View.VISIBLE);
    }

    /**
     * The name shown is fixed rather than read from preferences, and pairing is hidden because
     * this scanner works through the RD service apps.
     */
    private void showMantraSelected() {
        scannerEvoluteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        scannerMorphoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        scannerMantraButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary_aar));
        scannerMorphoButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        scannerEvoluteButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        scannerMantraButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        pairScannerButton.setEnabled(false);
        scannerEnabled = false;
        connectedScannerText.setText("Connected Device : " + "Mantra");

        pairScannerButton.setVisibility(View.GONE);
    }

    /**
     * Same layout as the previous method, with this scanner highlighted and a fixed
     * connected-device label.
     */
    private void showMorphoSelected() {
        scannerEvoluteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        scannerMorphoButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary_aar));
        scannerMantraButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        scannerMorphoButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        scannerEvoluteButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        scannerMantraButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        pairScannerButton.setEnabled(false);
        scannerEnabled = false;
        connectedScannerText.setText("Connected Device : " + "Morpho");

        pairScannerButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner label is refreshed only while deviceStatusCode is still DEVICE_NONE, so a
        // result arriving after another scanner was chosen leaves that scanner's fixed label in
        // place.
        if (requestCode == AppConstants.REQUEST_BT_DISCOVERY) {
            if (resultCode == Activity.RESULT_OK) {
                if (AppConstants.deviceStatusCode == AppConstants.DEVICE_NONE) {
                    connectedScannerText.setText("Connected Device : " + prefs.getString("BTNAME", "NA"));
                }
            }
        } else if (requestCode == AppConstants.REQUEST_SUNYARD) {
            // Shows the pinpad name saved under "BT_NONPIN_NAME"; results other than RESULT_OK
            // leave the label unchanged.
            if (resultCode == Activity.RESULT_OK) {
                connectedSunyardText.setText("Connected Device : " + prefs.getString("BT_NONPIN_NAME", "NA"));
            }
        } else if (requestCode == AppConstants.REQUEST_MANTRA_CLIENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (deviceName.equalsIgnoreCase("Evolute")) {
                    ValueBean.getInstance().setValue("Device not paired");
                } else if (deviceName.equalsIgnoreCase("Mantra")) {
                    if (!Utils.appInstalledOrNot(this, mantraClientPackage)) {
                        showMantraClientDialog();
                        deviceName = "MantraClient";
                    } else {
                        pairStatus = "success";
                        // A fresh ValueBean drops any earlier missing-app message so that update
                        // reports success.
                        ValueBean.getFreshInstance();
                    }
                } else if (deviceName.equalsIgnoreCase("MantraClient")) {
                    mantraReady = true;
                    pairStatus = "success";
                    deviceName = "Mantra";
                    ValueBean.getFreshInstance();
                } else {
                    ValueBean.getFreshInstance();
                    pairStatus = "success";
                }
            }
        }
    }

    /**
     * Any exception raised while checking or showing the dialog is only logged.
     */
    private void checkMantraRdService() {
        try {
            if (!Utils.appInstalledOrNot(this, mantraRdPackage)) {
                ValueBean.getInstance().setValue("RD service not installed");
                mantraReady = false;
                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        openStorePage(2);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.STR_INFO), "Please download Mantra RD Service app from google play store.", "OK", "Cancel", true);
            } else if (!Utils.appInstalledOrNot(this, mantraClientPackage)) {
                // mantraReady becomes true once the RD service is present, even while the client
                // app still has to be installed.
                mantraReady = true;
                showMantraClientDialog();
            } else {
                mantraReady = true;
            }
        } catch (Exception ex) {
            Log.e("Error", ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow always return RESULT_OK with no "DeviceConnectionDtls" extra,
        // whatever was selected.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void showMantraClientDialog() {
        Utils.DialogTwoButton(context, new DialogChoiceListener() {
            @Override
            public void onPositive(DialogInterface dialog) {
                openStorePage(4);
                dialog.dismiss();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.STR_INFO), "Please download Mantra RD Client app from google play store.", "OK", "Cancel", true);
    }

    /**
     * Resets the stored pinpad name and hardware number.
     */
    private void resetPinpadNumber() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BT_NONPIN_NAME", "NA");
        // commit writes synchronously and returns whether the write succeeded; that flag is only
        // logged.
        boolean check = editor.commit();
        DebugLog.log(logTag, "resetHardwareNumber: PAX/Pinpad :" + check);
        PrefsManager.getInstance(context).putString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null);
        // Reads back the value just written, so the label shows "NA" after a successful commit.
        String BT_NONPIN_NAME = prefs.getString("BT_NONPIN_NAME", "NA");
        connectedSunyardText.setText("Connected Device : " + BT_NONPIN_NAME);
    }

    /**
     * In the non-MEREPOS branch, false highlights the PAX button and true leaves it white, and
     * both MEREPOS buttons are always drawn unselected.
     */
    private void updatePinpadButtons(boolean isEnabled) {
        if (AppConstants.selectedPinpadDevice == AppConstants.PINPAD_MEREPOS) {
            String devType = PrefsManager.getInstance(context).getString(PrefsManager.PrefKey.STR_DEVICE_TYPE);
            // Re-derives the model from the stored device type, so the right button is highlighted
            // on reopening even though pinpadModel starts at 0.
            if (devType.equalsIgnoreCase(AppConstants.WD_DEVICE_MODEL)) {
                pinpadModel = 1;
            } else if (devType.equalsIgnoreCase(AppConstants.MT_DEVICE_MODEL)) {
                pinpadModel = 2;
            }
            updateCardTypeView();
        } else {
            cardPaxButton.setBackgroundColor(ContextCompat.getColor(context, isEnabled ? R.color.white : R.color.colorPrimary_aar));
            cardPaxButton.setTextColor(ContextCompat.getColor(context, isEnabled ? R.color.black : R.color.white));
            cardMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardMereposButton.setTextColor(ContextCompat.getColor(context, R.color.black));
            cardMantraMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardMantraMereposButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    private void updateCardTypeView() {
        // Exactly one of the three pinpad buttons gets the primary colour; any model other than 1
        // highlights cardMantraMereposButton.
        if (pinpadModel == 1) {
            cardPaxButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardPaxButton.setTextColor(ContextCompat.getColor(context, R.color.black));
            cardMantraMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardMantraMereposButton.setTextColor(ContextCompat.getColor(context, R.color.black));

            cardMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary_aar));
            cardMereposButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            cardPaxButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardPaxButton.setTextColor(ContextCompat.getColor(context, R.color.black));
            cardMantraMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary_aar));
            cardMantraMereposButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            cardMereposButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            cardMereposButton.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    private void hideScannerLayouts() {
        fpPairLayout.setVisibility(View.GONE);
        fpScannerText.setVisibility(View.GONE);
        scannerGroup.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that builds the
     * activity. Messages with arg1 0 show a download-failure dialog and store a message that makes
     * update report failure; other arg1 values are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (m.arg1 == 0) {
                String shareLink = (String) m.obj;
                // Both dialog buttons only dismiss it; the retry label starts no new download.
                Utils.DialogTwoButton(context, new DialogChoiceListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.STR_INFO),
                        "Trouble in application download,\nPlease try again.",
                        getString(R.string.str_retry), "Cancel", false);
                ValueBean.getInstance().setValue("Trouble in application download");
            }
        }
    };

    private void openStorePage(int appType) {
        String packStr = "";
        // Codes 1 to 4 map to the morpho RD, mantra RD, evolute RD and mantra client packages; any
        // other code leaves the package string empty.
        switch (appType) {
            case 1:
                packStr = morphoRdPackage;
                break;
            case 2:
                packStr = mantraRdPackage;
                break;
            case 3:
                packStr = evoluteRdPackage;
                break;
            case 4:
                packStr = mantraClientPackage;
                break;
            default:
                break;
        }
        try {
            // Tries the store app's own URI scheme first and, when no activity can handle it,
            // falls back to the web page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packStr)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packStr)));
        }
    }

    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable and with a single button, so the dialog closes only by opening the
        // location settings screen.
        builder.setMessage("Please click on 'Allow' button to activate location setting and select mode 'High Accuracy'")
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        startActivity(viewIntent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
