/*
 * Downloads four EMV files (package, UI, class, then param) one at a time to a Bluetooth PAX
 * device, driven by ResultHolder events handled on the main thread. The four checkboxes are both
 * the progress display and the only step state. getNextFileLabel picks the first unchecked box.
 * continueDownload ticks the next box after each DOWNLOAD_SUCCESS and starts the following file. A
 * click either starts at once or connects first, and CONNECT_MAIN_SUCCESS then starts the
 * download. Both failure events reset the in-progress flag and show the device response message.
 * Once every box is checked, a success dialog closes the activity.
 */
package com.ralvario.finosdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.PaxDeviceUpdater;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.DialogCallback;
import com.ralvario.finosdk.models.ResultHolder;
import com.paxsz.easylink.api.ResponseCode;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmvFileDownloadActivity extends AppCompatActivity {

    private Context activityContext;

    private int pendingStep = 0;
    private boolean paramFileDownload = false;
    /**
     * Keeps repeated clicks from starting a second sequence. It is cleared only on a connect or
     * download failure, a missing address, or an exception in the click handler.
     */
    private boolean downloadInProgress = false;

    private LinearLayout otherFilesLayout;
    private CheckBox pkgFileCheck, uiFileCheck, classFileCheck, paramFileCheck;
    private Button downloadButton;

    private String deviceName, deviceAddress;

    /**
     * Created only when the package step finishes, so it stays null until then; every cancel path
     * checks for null first.
     */
    Handler delayHandler;
    PaxDeviceUpdater emvDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FinoApplication.init(this);
        setContentView(R.layout.activity_emv_file_download);
        // Paired with unregister in onDestroy, so the subscriber below stops getting events once
        // the activity is gone.
        FinoApplication.getApp().register(this);

        // Extras are optional; without them name and address stay null and the click handler falls
        // back to the stored preferences.
        if (getIntent().getExtras() != null) {
            deviceName = getIntent().getExtras().getString("name", null);
            deviceAddress = getIntent().getExtras().getString("address", null);
            paramFileDownload = getIntent().getBooleanExtra("isParamFileDownload", false);
        }
        setupViews();
    }

    /**
     * Initialize view components
     */
    private void setupViews() {
        activityContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_download_emv_file));
        toolbar.setBackgroundResource(R.color.colorPrimary_aar);
        setSupportActionBar(toolbar);

        otherFilesLayout = (LinearLayout) findViewById(R.id.llOtherFiles);
        pkgFileCheck = (CheckBox) findViewById(R.id.cbPkgFile);
        uiFileCheck = (CheckBox) findViewById(R.id.cbUiFile);
        classFileCheck = (CheckBox) findViewById(R.id.cbClassFile);
        paramFileCheck = (CheckBox) findViewById(R.id.cbParamFile);

        downloadButton = (Button) findViewById(R.id.btnDownload);

        emvDownloader = new PaxDeviceUpdater(activityContext, 503);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!downloadInProgress) {
                        downloadInProgress = true;
                        // A null, blank or "0" address counts as missing. "0" is also the
                        // preference default when nothing is stored.
                        if (deviceAddress == null || deviceAddress.trim().length() <= 0 || deviceAddress.equalsIgnoreCase("0")) {
                            // Fall back to the stored non-pin device
                            SharedPreferences sharedPreferences = activityContext.getSharedPreferences("BTConnection", MODE_PRIVATE);
                            deviceAddress = sharedPreferences.getString("BT_NONPIN_ADDRESS", "0");
                            deviceName = sharedPreferences.getString("BT_NONPIN_NAME", "0");
                        }

                        // Re-checked after the fallback because the preferences can also yield
                        // "0". That leaves nothing to connect to, which leads to the alert below.
                        if (deviceAddress != null && deviceAddress.trim().length() > 0 && !deviceAddress.equalsIgnoreCase("0")) {
                            if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
                                // When already connected the download starts at once; otherwise it
                                // starts from the CONNECT_MAIN_SUCCESS event that connectBluetooth leads
                                // to.
                                emvDownloader.startDownload(getNextFileLabel());
                            } else {
                                emvDownloader.connectBluetooth(deviceName, deviceAddress);
                            }
                        } else {
                            // Clearing the flag lets the user press the button again after fixing
                            // the connection.
                            downloadInProgress = false;
                            Utils.showOneBtnDialogActDismiss(activityContext, getString(R.string.str_alert),
                                    "Please check device bluetooth connectivity.", true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Reset so a thrown error does not leave the button permanently ignored.
                    downloadInProgress = false;
                }
            }
        });

        // The file copy is handed to the application's background runner rather than run inline in
        // setup.
        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                PaxDeviceUpdater.copyEmvFiles();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultHolder viewResult) {
        // getStatus is cast to the enum, and for both failure cases getData is cast to an int
        // response code that ResponseCode turns into readable text.
        switch ((ResultHolder.ResultStatus) viewResult.getStatus()) {
            case CONNECT_MAIN_SUCCESS:
                emvDownloader.startDownload(getNextFileLabel());
                break;
            case CONNECT_MAIN_FAILED:
                downloadInProgress = false;
                emvDownloader.dismissDialog();
                showError(ResponseCode.getRespCodeMsg((int) viewResult.getData()));
                break;
            case DOWNLOAD_SUCCESS:
                continueDownload();
                break;
            case DOWNLOAD_FAILED:
                downloadInProgress = false;
                emvDownloader.dismissDialog();
                showError(ResponseCode.getRespCodeMsg((int) viewResult.getData()));
                break;
            // Only cancels a pending delayed start of the UI file; downloadInProgress and the
            // checkboxes are left as they are.
            case DOWNLOAD_STOP:
                if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the same message twice, as a short toast and as an error dialog.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Utils.showErrorDialog(activityContext, getString(R.string.STR_INFO), message, true);
    }

    /**
     * Continue download
     */
    private void continueDownload() {
        // If the link dropped between files it reconnects, and the resulting CONNECT_MAIN_SUCCESS
        // event starts whatever getNextFileLabel returns at that time.
        if (FinoApplication.getEasyLinkSdkManager().isConnected()) {
            // After the package step the next download (the UI file) starts after 18000 ms (18 s)
            // instead of at once.
            if (!pkgFileCheck.isChecked()) {
                // Each branch ticks the box for the file that just finished before asking for the
                // next label. For example, after the package succeeds its box is ticked, so
                // getNextFileLabel returns the UI file label.
                pkgFileCheck.setChecked(true);
                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emvDownloader.startDownload(getNextFileLabel());
                    }
                }, 18000);
            } else if (!uiFileCheck.isChecked()) {
                uiFileCheck.setChecked(true);
                emvDownloader.startDownload(getNextFileLabel());
            } else if (!classFileCheck.isChecked()) {
                classFileCheck.setChecked(true);
                emvDownloader.startDownload(getNextFileLabel());
            } else if (!paramFileCheck.isChecked()) {
                paramFileCheck.setChecked(true);
                // This branch is reached with package, UI and class already checked, and param is
                // ticked just above, so the label check sees all four boxes set.
                if (getNextFileLabel().equalsIgnoreCase("success")) {
                    emvDownloader.dismissDialog();
                    Utils.DialogOneButton(activityContext, new DialogCallback() {
                        @Override
                        public void onDialogResult(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            // Closing the dialog also closes the activity, which ends the
                            // sequence.
                            finish();
                        }
                    }, getString(R.string.STR_INFO), "Files downloaded successfully.\nDevice is now " +
                            "configured with EMV functionality and User can perform EMV transactions", "OK", false);
                } else {
                    emvDownloader.startDownload(getNextFileLabel());
                }
            }
        } else {
            emvDownloader.connectBluetooth(deviceName, deviceAddress);
        }
    }

    /**
     * Depending on the values of the Flags, get the next file name which needs to be downloaded.
     *
     * @return next file label.
     */
    private String getNextFileLabel() {
        // The order is fixed as package, UI, class, param, and the first unchecked box wins. When
        // all four are checked the "success" marker is returned, and continueDownload compares it
        // ignoring case.
        if (!pkgFileCheck.isChecked()) {
            return getString(R.string.mtm_file_emv_pkg);
        } else if (!uiFileCheck.isChecked()) {
            return getString(R.string.mtm_file_emv_ui);
        } else if (!classFileCheck.isChecked()) {
            return getString(R.string.mtm_file_emv_class);
        } else if (!paramFileCheck.isChecked()) {
            return getString(R.string.mtm_file_emv_param);
        } else {
            return "success";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops a pending delayed start so the UI download does not begin after the user has left
        // the screen.
        if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same cancel as on back, then unregistering so no further events reach this finished
        // activity.
        if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
        FinoApplication.getApp().unregister(this);
    }
}
