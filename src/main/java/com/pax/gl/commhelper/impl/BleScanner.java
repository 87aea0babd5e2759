/*
 * Runs a timed Bluetooth Low Energy scan through one shared instance, sending each newly seen
 * named LE or dual-mode device to a listener and telling the listener when the scan ends. start()
 * checks support and adapter state, then starts a thread that calls scan(true). scan(true) posts a
 * delayed stop task on the handler and begins scanning. Either that task or stop() ends the scan,
 * calls onFinished and clears state. scanThread serves as the in-progress flag: while it is set,
 * further start() calls are ignored, and clear() resets it.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

@SuppressLint("NewApi")
class BleScanner implements IBtScanner {
    /**
     * Devices reported in the current scan; start() gives each scan a fresh list, and the callback
     * checks it to drop repeat addresses.
     */
    private ArrayList<IBtDevice> foundDevices;
    private IBtScannerListener listener;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private long scanSeconds;
    private Runnable stopTask;
    /**
     * Created with the instance, so it is tied to the looper of the thread that first calls
     * getInstance; the stop timer and discovery callbacks run through it.
     */
    private Handler mHandler = new Handler();
    private static BleScanner instance;

    private BleScanner() {
    }

    /**
     * start() uses this context to check BLE support and to get the Bluetooth system service, so
     * it must be set before start().
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public static synchronized BleScanner getInstance(){
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    @Override
    public synchronized void start(final IBtScannerListener listener, int seconds) {
        // A non-null scanThread means a scan is running; only clear() resets it, after a timeout
        // or stop().
        if(scanThread != null){
            GLCommDebug.c("BluetoothLeScan", "Scanning is already in progress, ignore current operation!");
            return;
        }
        GLCommDebug.b("BluetoothLeScan", "start Ble scanning...");
        foundDevices = new ArrayList<>();
        this.scanSeconds = seconds;
        this.listener = listener;
        leScanCallback = new BluetoothAdapter.LeScanCallback() {

            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Unnamed devices are not recorded, so a later advertisement from the same address
                // that carries a name can still be reported.
                if (device.getName() == null || device.getName().isEmpty()) {
                    GLCommDebug.c("BluetoothLeScan", "scanned device " + device.getAddress () + " with empty name (" + device.getName() + "), ignore it, may report later!");
                    return;
                }
                for (IBtDevice d : foundDevices) {
                    if (d.getIdentifier().equals(device.getAddress())) {
                        GLCommDebug.c("BluetoothLeScan", device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                        return;
                    }
                }
                // Only dual-mode and LE devices go on to be reported; classic and unknown types
                // return here without being recorded.
                switch (device.getType()){
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        GLCommDebug.c("BluetoothLeScan", "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                        return;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        GLCommDebug.b("BluetoothLeScan", "Is Dual, name: " + device.getName()+ " mac: " + device.getAddress());
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        GLCommDebug.b("BluetoothLeScan", "Is Le, name: " + device.getName() + " mac: " + device.getAddress() );
                        break;
                    case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    default:
                        GLCommDebug.c("BluetoothLeScan", "Unknow type");
                        return;
                }
                final IBtDevice scannedDevice = new ScannedDevice(device.getName(), device.getAddress());
                foundDevices.add(scannedDevice);
                // Posting to mHandler runs onDiscovered on the handler's thread instead of the
                // scan callback's thread.
                if (listener != null)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiscovered(scannedDevice);
                        }
                    });
            }

        };
        // Each early failure reports onFinished at once and leaves scanThread null, so a later
        // start() can try again.
        if (!BluetoothLeClient.isBleSupported(context)) {
            GLCommDebug.d("BluetoothLeScan", "the system not support ble");
            listener.onFinished();
            return;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            listener.onFinished();
            return;

        }
        if (!bluetoothAdapter.isEnabled()) {
            GLCommDebug.d("BluetoothLeScan", "please enable bt firstly!");
            listener.onFinished();
            return;

        }
        scanThread = new Thread(new Runnable() {

            @Override
            public void run() {
               scan(true);
            }

        });
        scanThread.start();
    }

    @Override
    public synchronized void stop() {
        // Acts only while a scan is running; scan(false) stops the LE scan, cancels the pending
        // timer and reports onFinished.
        if (bluetoothAdapter != null && scanThread != null) {
            scan(false);
            bluetoothAdapter.cancelDiscovery();
            clear();
        }
    }

    private void scan(boolean enable) {
        if (enable) {
            stopTask = new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    listener.onFinished();
                    clear();
                }
            };
            // Seconds become milliseconds in long arithmetic, e.g. 10 gives a stop after 10000 ms;
            // the timer is posted before scanning starts.
            mHandler.postDelayed(stopTask, scanSeconds * 1000);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
            // Removing the timer keeps the timeout task from calling onFinished a second time
            // after a manual stop.
            mHandler.removeCallbacks(stopTask);
            listener.onFinished();
            clear();
        }

    }

    /**
     * Empties the found list and drops the thread reference so the next start() is accepted.
     */
    private void clear() {
        if (foundDevices != null )
            foundDevices.clear();
        if (scanThread != null)
            scanThread = null;
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;

    private Thread scanThread;

    /**
     * Holds the name and MAC address captured at discovery; getIdentifier returns the address used
     * for duplicate checks.
     */
    private class ScannedDevice implements IBtDevice {
        private String name, address;

        public ScannedDevice(String name, String address) {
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
