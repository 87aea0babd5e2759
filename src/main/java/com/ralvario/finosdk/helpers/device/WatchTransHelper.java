/*
 * Holds the state of one card transaction in a single process-wide instance of public fields, and
 * puts reader firmware files on the device. getInstance lazily creates the shared instance. Other
 * code reads and writes its fields directly. reset returns the transaction fields to their
 * starting values and sets the card mode of whichever of the two reader libraries the boolean
 * selects. copyWatchAssets runs in the background, chooses one of two firmware assets by the
 * selected device, and copies it with copyAssetToFile into the directory that getAppFilePath
 * builds and creates.
 */
package com.ralvario.finosdk.helpers.device;

import android.content.Context;
import android.util.Log;

import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WatchTransHelper {

    public com.zenrebex.pos.library.swipe.SwipeController anfuDevice = null;
    public com.rentevan.pos.library.cardswipe.SwipeController mantraDevice = null;
    public FlagWaiter afHelper = new FlagWaiter("AF");

    /**
     * Each flag is a distinct power of two, so any set of them can be OR-ed into one int without
     * overlap and tested with a bitwise AND.
     */
    public final int FLAG_1 = 1;
    public final int FLAG_2 = 2;
    public final int FLAG_4 = 4;
    public final int FLAG_8 = 8;
    public final int FLAG_16 = 16;
    public final int FLAG_32 = 32;
    public final int FLAG_64 = 64;
    public final int FLAG_128 = 128;
    public final int FLAG_256 = 256;

    public final int FLAG_4096 = 4096;

    public String pendingData = null;
    public String terminalSerial = null;
    public String pendingKey = null;

    public final int FLAG_16384 = 16384;
    public Map<String, String> tagMap = null;
    public Map<String, Integer> lengthMap = null;
    public String lastMessage;
    public String text = "";
    public ArrayList<String> lines = null;
    public HashMap<Integer, byte[]> responseBlocks = null;
    /**
     * A fresh instance differs from a reset one: stage and errorCodeType start at 0 rather than 2
     * and 1, and strings such as rrn start null rather than empty, so code that expects the reset
     * values must run reset first.
     */
    public int step;
    public int retries;
    public BigDecimal amount;
    public BigDecimal surcharge;
    public boolean cardInserted = false;
    public com.zenrebex.pos.library.swipe.CardType anfuCardMode;
    public com.rentevan.pos.library.cardswipe.ReadMode mantraCardMode;
    public int readMode = 0;
    public Map<String, String> extraFields;
    public boolean confirmed = false;
    public String rrn;
    public String stan;
    public String authCode;
    public String invoiceNo;
    public String batchNo;
    public String terminalId;
    public String merchantId;
    public String track2;
    public byte[] sessionKey = null;
    public int stage;
    public byte[] responseBytes = null;
    /**
     * Both flags start true and reset sets them back to true.
     */
    public boolean keyReady = true;
    public boolean ready = true;
    public int errorCode = 0;
    public int maxRetries = 3;
    public boolean chipMode;
    public boolean swipeMode;
    public boolean pinRequired;
    public boolean cancelled = false;
    public Map<String, String> responseFields;
    public String errorMessage;
    public int sequence = 0;
    public String cardName = "";
    public String cardHolder = "";
    public String cardExpiry = "";
    public String cardType = "";
    public String issuerName = "";
    public String acquirerName = "";
    public int emvResult = 0;
    public String chipData = "";
    public String lastErrorCode;
    public int errorCodeType;
    public String serialNo;
    public String deviceModel;
    public String deviceName;
    /** EMV screen: reversal code "21"/"E1" and the 8A TLV sent to the card. */
    public String reversalCode = "";
    public String responseCodeTlv = "";
    private int state = 0;
    /**
     * volatile makes a thread that sees a non-null value also see the fully constructed object,
     * which the unlocked check in getInstance depends on.
     */
    private static volatile WatchTransHelper instance = null;

    /**
     * The first check skips the lock once the instance exists. The second check, under the class
     * lock, lets only one of two racing threads create the instance.
     */
    public static WatchTransHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WatchTransHelper.class) {
            if (instance == null) {
                instance = new WatchTransHelper();
            }
        }
        return instance;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * For fileName "fw.bin" the result is "<filesDir>/app/fw.bin". The result is null when the app
     * directory can neither be found nor created.
     */
    public static String getAppFilePath(Context context, String fileName) {
        String filesDirPath = context.getFilesDir().getPath();
        String resultPath = filesDirPath + "/app/" + fileName;
        if (!ensureDirectory(filesDirPath + "/app/")) {
            return null;
        }
        return resultPath;
    }

    private static boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        // Returns true when the path already exists or when mkdirs creates it along with any
        // missing parents.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Runs the shell chmod with mode 766 on the file's path and waits for it to exit. If the wait
     * is interrupted, the thread's interrupt flag is set again. The process streams are closed and
     * the process destroyed in every case.
     */
    private static void chmodFile(File f) throws IOException {
        Process p = Runtime.getRuntime().exec("chmod 766 " + f);
        try {
            p.getOutputStream().close();
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            p.getInputStream().close();
            p.getErrorStream().close();
            p.destroy();
        }
    }

    // Copies an asset to the destination path unless a file of the same size is already there
    private static void copyAssetToFile(Context context, String assetFile, String destFile) throws IOException {
        Log.d("TransHelper", "prepare copy ASSERT/" + assetFile + "file to" + destFile);
        InputStream assetFis = null;
        OutputStream fos = null;
        try {
            assetFis = context.getAssets().open(assetFile);
            Log.d("TransHelper", "AssetsFilePath:" + assetFile + " FileSize:" + (assetFis == null ? 0 : assetFis.available()));
            Log.d("TransHelper", "strDesFilePath:" + destFile);
            if (assetFis == null) {
                Log.d("TransHelper", "file[" + assetFile + "]not exists in the ASSERT,don't need to copy!");
                return;
            }
            File f = new File(destFile);
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    return;
                }
                chmodFile(f);
            } else {
                // The existing file's length is compared with the asset stream's available()
                // count, and the copy is skipped when they match.
                if (f.length() == assetFis.available()) {
                    Log.d("TransHelper", "File is consistent, do not need to copy!");
                    assetFis.close();
                    return;
                }
                // An existing file of another size is deleted and recreated. If either step fails,
                // the method returns without copying and without an error.
                if (!f.delete() || !f.createNewFile()) {
                    return;
                }
                chmodFile(f);
            }
            fos = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int l;
            // read returns -1 at end of stream, so the loop copies the asset in chunks of up to
            // 1024 bytes until then.
            while ((l = assetFis.read(buffer)) > 0) {
                fos.write(buffer, 0, l);
            }
        } catch (Exception e) {
            Log.d("TransHelper", "copy of " + assetFile + " failed", e);
            // Only a file whose output stream was opened is deleted here, so a failure while
            // writing leaves no partial copy behind.
            if (fos != null) {
                new File(destFile).delete();
            }
            // IOExceptions are rethrown unchanged, and any other exception is wrapped in one,
            // which matches the method's throws clause.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (assetFis != null) {
                assetFis.close();
            }
        }
    }

    public static void copyWatchAssets(Context context) {
        // The copy runs through the application's runInBackground, so copyWatchAssets returns
        // before the file is written.
        FinoApplication.getApp().runInBackground(new Runnable() {
            public void run() {
                try {
                    // Both branches copy to a file with the same name as the asset inside the app
                    // directory. Only the asset differs.
                    if (Utils.isAF60SWatchDataDeviceSelected(context)) {
                        String assetName = AppConstants.AF60S_WD_FIRMWARE_FILE;
                        WatchTransHelper.copyAssetToFile(context, assetName, WatchTransHelper.getAppFilePath(context, assetName));
                    } else {
                        String assetName = AppConstants.AF60S_MT_FIRMWARE_FILE;
                        WatchTransHelper.copyAssetToFile(context, assetName, WatchTransHelper.getAppFilePath(context, assetName));
                    }
                } catch (IOException e) {
                    // A failed copy is only logged, and the caller of copyWatchAssets gets no
                    // signal of it.
                    Log.e("TransHelper", "asset copy failed", e);
                }
            }
        });
    }

    /**
     * After this call, stage is 2, step, retries, readMode, sequence and state are 0, errorCodeType is
     * 1, and the strings are empty. responseBlocks is a new empty map. lines, extraFields,
     * responseFields, sessionKey and responseBytes are null.
     */
    public void reset(boolean isAF) {
        // The old map is emptied before it is replaced, so any other holder of that map also sees
        // it empty.
        if (this.responseBlocks != null) {
            this.responseBlocks.clear();
        }
        this.responseBlocks = new HashMap<>();
        this.lastMessage = null;
        this.stage = 2;
        this.step = 0;
        this.retries = 0;
        this.text = "";
        if (this.lines != null) {
            this.lines.clear();
            this.lines = null;
        }
        this.confirmed = false;
        if (this.extraFields != null) {
            this.extraFields.clear();
            this.extraFields = null;
        }
        if (this.responseFields != null) {
            this.responseFields.clear();
            this.responseFields = null;
        }
        this.errorMessage = "";
        this.chipMode = false;
        this.swipeMode = false;
        this.cancelled = false;
        this.pinRequired = false;
        this.cardInserted = false;
        this.rrn = "";
        this.stan = "";
        this.authCode = "";
        this.invoiceNo = "";
        this.batchNo = "";
        this.terminalId = "";
        this.merchantId = "";
        this.serialNo = "";
        this.track2 = "";
        this.sessionKey = null;
        this.responseBytes = null;
        this.keyReady = true;
        this.ready = true;
        this.sequence = 0;
        this.cardName = "";
        this.cardHolder = "";
        this.cardExpiry = "";
        this.cardType = "";
        this.issuerName = "";
        this.acquirerName = "";
        this.emvResult = 0;
        this.chipData = "";
        // Only the selected library's card mode is set. The other library's mode keeps whatever
        // value it had.
        if (isAF) {
            this.anfuCardMode = com.zenrebex.pos.library.swipe.CardType.MAGNETIC_CARD;
        } else {
            this.mantraCardMode = com.rentevan.pos.library.cardswipe.ReadMode.MAGNETIC_CARD;
        }
        this.readMode = 0;
        this.lastErrorCode = "";
        this.errorCodeType = 1;
        this.reversalCode = "";
        this.responseCodeTlv = "";
        // Fields not assigned in reset keep their values across it, among them amount, surcharge,
        // terminalSerial, pendingData, pendingKey, tagMap, lengthMap, errorCode, maxRetries,
        // deviceModel, deviceName and the two device handles.
        this.state = 0;
    }
}
