/*
 * Runs a timed classic Bluetooth discovery and reports each new named device, then the end of the
 * scan, to a listener through a Handler. start registers one broadcast receiver for found-device
 * and discovery-finished broadcasts, then starts a worker thread. That thread begins discovery and
 * polls every 10 ms until the deadline passes, stop is called, or the adapter is switched off. The
 * receiver filters devices, removes duplicates by address into the shared list, and restarts
 * discovery while more than a second remains. setContext must be called before start, because
 * start and runScan use the context to register and unregister the receiver.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

class BluetoothScanner implements IBtScanner {
    private static final String TAG = BluetoothScanner.class.getSimpleName();
    /**
     * Created lazily by getInstance, so all callers share one scanner and therefore one scan
     * state.
     */
    private static BluetoothScanner instance;

    private IBtScannerListener listener;
    private Thread scanThread;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * every listener callback runs on that thread, and that thread must have a Looper.
     */
    private Handler handler = new Handler();
    private BluetoothAdapter adapter;
    private ArrayList<BtDevice> devices;

    /**
     * Deadline in epoch milliseconds; runScan sets it and the receiver reads it to decide whether
     * another discovery round fits.
     */
    private long endTime;
    /**
     * Volatile because stop writes it on the caller's thread while the worker loop reads it every
     * 10 ms.
     */
    private volatile boolean stopRequested;
    /**
     * Whole seconds; runScan multiplies by 1000, so 12 gives a 12000 ms window.
     */
    private long duration;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    private BluetoothScanner() {

    }

    public static synchronized BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }

        return instance;
    }

    @Override
    public synchronized void start(final IBtScannerListener listener, int second) {
        // A non-null scanThread marks a scan in progress; a second start is dropped without any
        // listener callback.
        if (scanThread != null) {
            GLCommDebug.info(TAG, "Scanning is already in progress, ignore current operation!");
            return;
        }
        GLCommDebug.debug(TAG, "start bt scanning...");
        devices = new ArrayList<BtDevice>();

        adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, nothing is registered and the listener gets onFinished
        // at once, posted like a normal finish.
        if (adapter == null || !adapter.isEnabled()) {
            GLCommDebug.error(TAG, "please enable bt firstly!");

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }
            return;
        }

        IntentFilter intentFilter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered twice, once per filter; runScan unregisters it with a
        // single call.
        context.registerReceiver(receiver, intentFilter1);
        IntentFilter intentFilter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, intentFilter2);

        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runScan();
            }
        });

        // These fields are assigned before scanThread.start(), so the worker sees them through the
        // happens-before edge of Thread.start.
        this.listener = listener;
        this.duration = second;
        stopRequested = false;
        scanThread.start();
    }


    @Override
    public synchronized void stop() {
        // Clears the device list, cancels discovery and raises the flag; the worker loop sees the
        // flag and then unregisters and reports onFinished.
        if (devices != null) {
            devices.clear();
        }

        if (adapter != null) {
            adapter.cancelDiscovery();
        }

        if (scanThread != null) {
            stopRequested = true;
        }
    }

    private void runScan() {
        // Cancels a discovery already running so that a new round starts and the deadline counts
        // from now.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        adapter.startDiscovery();
        // With duration 10 the loop below runs until now + 10000 ms unless stopped sooner.
        endTime = System.currentTimeMillis() + duration * 1000;

        while (!stopRequested && System.currentTimeMillis() < endTime) {
            SystemClock.sleep(10);

            if (!adapter.isEnabled()) {
                GLCommDebug.info(TAG, "bt adapter disabled, quit scanning!");
                break;
            }
        }

        GLCommDebug.debug(TAG, "unregisterReceiver...");
        try {
            // Exceptions from unregistering are printed and ignored so that cleanup and the
            // onFinished callback still happen.
            context.unregisterReceiver(receiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs the same cleanup as an external stop; clearing scanThread afterwards lets the next
        // start proceed.
        stop();
        scanThread = null;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped here; a later broadcast for the same device
                // that carries a name is still accepted.
                if (device.getName() != null && !device.getName().isEmpty()) {
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    GLCommDebug.info(TAG, "currentapiVersion=" + currentapiVersion);
                    // From API 18 the device type is checked: LE-only and unknown types are
                    // dropped, classic and dual are kept. Older versions skip this check.
                    if (currentapiVersion >= 18) {
                        int type = device.getType();
                        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                            GLCommDebug.info(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress() + " ignore it");
                            return;
                        } else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                            GLCommDebug.info(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                        } else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            GLCommDebug.info(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                        } else {
                            GLCommDebug.info(TAG, "Unknow type");
                            return;
                        }
                    }
                    //判断已扫描到的设备中是否存在重复项
                    boolean isExist = false;
                    // Linear search by MAC address, so a device seen in an earlier discovery round
                    // of the same scan is reported only once.
                    for (IBtDevice btDevice : devices) {
                        if (btDevice.getIdentifier().equals(device.getAddress())) {
                            GLCommDebug.info(TAG, device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        final BtDevice d = new BtDevice(device.getName(), device.getAddress());
                        devices.add(d);

                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDiscovered(d);
                                }
                            });
                        }
                    }
                } else {
                    GLCommDebug.info(TAG, "scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 本轮扫描结束，重开扫描

                // Example: the round ends with 5000 ms left, so discovery restarts; with 800 ms
                // left the scan is stopped instead.
                long timeLeft = endTime - System.currentTimeMillis();
                GLCommDebug.debug(TAG, "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
                if (timeLeft > 1000 && !stopRequested) {
                    if (adapter != null) {
                        GLCommDebug.debug(TAG, "restart scanning");
                        adapter.startDiscovery();
                    } else {
                        GLCommDebug.error(TAG, "should NOT happen!");
                        stop();
                    }

                } else {
                    // not nee to scan anymore, stop here
                    GLCommDebug.debug(TAG, "stop scan");
                    stop();
                }
            }
        }
    };

    /**
     * Holds a device name and its MAC address; getIdentifier returns the address used for
     * duplicate checks.
     */
    private class BtDevice implements IBtDevice {

        private String name;
        private String address;

        public BtDevice(String name, String address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIdentifier() {
            return address;
        }
    }
}
