package com.ralvario.finosdk.helpers;

import android.content.Context;

import com.paxsz.easylink.device.DeviceInfo;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.models.ResultHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects the PAX pinpad and downloads the EMV files (package, UI, class, parameter) to it. The
 * files ship as assets under "emv/", named by their labels, and are copied to the app's files
 * first. Each step is reported as a ResultHolder event: CONNECT_MAIN_SUCCESS/FAILED,
 * DOWNLOAD_SUCCESS/FAILED (failures carry the pinpad's Integer code), DOWNLOAD_STOP when the link
 * is lost during a download.
 */
public class PaxDeviceUpdater {

    private static final String EMV_DIR = "emv";
    private static Context appContext;

    private final Context context;
    private final int requestCode;
    private LoadingDialog progressDialog;

    public PaxDeviceUpdater(Context context, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        appContext = context.getApplicationContext();
    }

    /**
     * Copies the EMV file assets to the app's files, where the download reads them.
     */
    public static void copyEmvFiles() {
        try {
            String[] names = appContext.getAssets().list(EMV_DIR);
            File dir = new File(appContext.getFilesDir(), EMV_DIR);
            dir.mkdirs();
            for (String name : names) {
                File target = new File(dir, name);
                try (InputStream in = appContext.getAssets().open(EMV_DIR + "/" + name);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                } catch (IOException e) {
                    Logger.log("PaxDeviceUpdater copyEmvFiles " + name + ": " + e);
                    target.delete();
                }
            }
        } catch (IOException e) {
            Logger.log("PaxDeviceUpdater copyEmvFiles: " + e);
        }
    }

    public void connectBluetooth(String name, String address) {
        showDialog("Connecting to " + name);
        connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, name, address));
    }

    private void connect(final DeviceInfo deviceInfo) {
        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                int ret = FinoApplication.getEasyLinkSdkManager().connect(deviceInfo);
                if (ret == 0) {
                    FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_MAIN_SUCCESS));
                } else {
                    FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.CONNECT_MAIN_FAILED, ret));
                }
            }
        });
    }

    public void startDownload(final String fileLabel) {
        showDialog("Downloading " + fileLabel);
        FinoApplication.getApp().runInBackground(new Runnable() {
            @Override
            public void run() {
                File file = new File(new File(appContext.getFilesDir(), EMV_DIR), fileLabel);
                int ret = FinoApplication.getEasyLinkSdkManager().downloadFile(file.getPath());
                Logger.log("PaxDeviceUpdater download " + fileLabel + " ret = " + ret);
                if (ret == 0) {
                    FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.DOWNLOAD_SUCCESS, fileLabel));
                } else {
                    if (!FinoApplication.getEasyLinkSdkManager().isConnected()) {
                        FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.DOWNLOAD_STOP));
                    }
                    FinoApplication.getApp().doEvent(new ResultHolder(ResultHolder.ResultStatus.DOWNLOAD_FAILED, ret));
                }
            }
        });
    }

    private void showDialog(String message) {
        dismissDialog();
        progressDialog = new LoadingDialog(context, message);
        progressDialog.show();
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
