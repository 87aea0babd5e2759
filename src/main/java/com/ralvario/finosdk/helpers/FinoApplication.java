/*
 * Holds one process-wide object that owns the EasyLink SDK manager, a pool of ten low-priority
 * daemon threads, and helpers that register, unregister and post to the default EventBus.
 * init(Context) must run first; until then getApp() and getEasyLinkSdkManager() return null.
 * prepareLogs assembles a report from a stack trace plus device and build fields and hands it to
 * addLog, which appends it with a date prefix to a text file on external storage.
 */
package com.ralvario.finosdk.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.ResultHolder;
import com.paxsz.easylink.api.EasyLinkSdkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * Application-level singleton managing initialization and crash handling.
 */

public class FinoApplication {

    private String TAG = "FinoApplication";
    private Context context;
    /**
     * Set only by the first init(Context) call and never cleared.
     */
    private static FinoApplication instance;
    /**
     * Static, so getEasyLinkSdkManager() can reach it without the instance, but it is filled only
     * inside init().
     */
    private static EasyLinkSdkManager easyLinkSdkManager;
    private ExecutorService backgroundExecutor;
    /**
     * Used between report sections in prepareLogs, while addLog separates whole entries with
     * "\r\n".
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Only the first call builds the object; later calls ignore their context and return the
     * existing instance. The application context is stored so the singleton does not keep an
     * Activity alive.
     */
    public static FinoApplication init(Context context) {
        if (instance == null) {
            instance = new FinoApplication(context.getApplicationContext());
        }
        return instance;
    }

    private FinoApplication(Context context) {
        this.context = context;
        init();
    }

    public void init() {
        easyLinkSdkManager = EasyLinkSdkManager.getInstance(context);
        // At most ten tasks run at once and the rest wait in the pool's queue. The threads are
        // daemons, so they do not keep the process alive, and all of them share one name.
        backgroundExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable, "Background executor service");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });
        // Loads secondary dex files into the class loader of the context.
        MultiDex.install(context);
    }

    private void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();

        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        e.printStackTrace(printWriter);
        String stacks = stackTrace.toString();
        printWriter.close();
        long unixTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
        Date resultDate = new Date(unixTime);
        String logFileName = "log_FOS_CRASH" + sdf.format(resultDate) + ".txt";

        prepareLogs(stacks);
        ErrorSingletone.getInstance().setErrorDtlsMessage(stacks);
        unregister(context);
        Utils.showOneBtnDialog(context, context.getString(R.string.INFO), "Something went wrong", false);

        System.exit(1);
    }

    public static FinoApplication getApp() {
        return instance;
    }

    public static EasyLinkSdkManager getEasyLinkSdkManager() {
        return easyLinkSdkManager;
    }

    /**
     * The check makes repeat calls a no-op, because EventBus throws if the same subscriber is
     * registered twice.
     */
    public void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * Delivered to every registered subscriber that has a subscribe method taking a ResultHolder.
     */
    public void doEvent(ResultHolder resultHolder) {
        EventBus.getDefault().post(resultHolder);
    }

    /**
     * Any exception from the runnable is kept in the returned Future, which is dropped here, so it
     * is not reported.
     */
    public void runInBackground(Runnable runnable) {
        backgroundExecutor.submit(runnable);
    }

    public void addLog(String log) {
        try {
            // Each entry is also echoed to Logcat under the tag "test".
            Log.i("test", log);
            File sampleDir = new File(Environment.getExternalStorageDirectory().getPath() + "/", "FINO_SDK_LOGS");
            if (!sampleDir.exists()) {
                sampleDir.mkdir();
            }
            final String FILENAME = "FINO_SDK_Crash.txt";
            File file = new File(sampleDir.getPath(), FILENAME);
            if (!file.exists()) {
                // If the folder could not be created, no file is made and the stream below throws,
                // which is caught.
                if (sampleDir.exists()) {
                    file.createNewFile();
                }
            }
            try {
                String textString = Utils.getDateTime() + ":" + log;
                // Append mode keeps earlier entries, so the file grows with every call.
                FileOutputStream fosInfo = new FileOutputStream(file, true);
                try {
                    // The separator comes before each entry, so two entries "a" and "b" give
                    // "\r\n<date>:a\r\n<date>:b".
                    fosInfo.write("\r\n".getBytes());
                    fosInfo.write(textString.getBytes());
                } finally {
                    // Runs even if a write throws, so the file handle is always released; any
                    // exception is then swallowed and addLog never throws.
                    fosInfo.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    public void prepareLogs(String stacks) {
        StringBuilder crash = new StringBuilder();
        crash.append("************ CAUSE OF ERROR ************" + LINE_SEPARATOR);
        crash.append(stacks);

        // Whole seconds since the epoch, so 12345678 ms becomes "12345".
        String date = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        crash.append("************ Timestamp ************" + date);
        crash.append(LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR);
        crash.append("Brand: ");
        crash.append(Build.BRAND);
        crash.append(LINE_SEPARATOR);
        crash.append("Device: ");
        crash.append(Build.DEVICE);
        crash.append(LINE_SEPARATOR);
        crash.append("Model: ");
        crash.append(Build.MODEL);
        crash.append(LINE_SEPARATOR);
        crash.append("Id: ");
        crash.append(Build.ID);
        crash.append(LINE_SEPARATOR);
        crash.append("Product: ");
        crash.append(Build.PRODUCT);
        crash.append(LINE_SEPARATOR);
        crash.append(LINE_SEPARATOR + "************ BUILD INFO ************" + LINE_SEPARATOR);
        crash.append("SDK: ");
        crash.append(Build.VERSION.SDK);
        crash.append(LINE_SEPARATOR);
        crash.append("Release: ");
        crash.append(Build.VERSION.RELEASE);
        crash.append(LINE_SEPARATOR);
        crash.append("Incremental: ");
        crash.append(Build.VERSION.INCREMENTAL);
        crash.append(LINE_SEPARATOR);
        // The whole multi-line report becomes one entry, prefixed once with the date.
        addLog(crash.toString());
    }
}
