/*
 * Runs one connection attempt to a stored address, choosing the classic connector or the BLE
 * session by the manager's mode. The classic path blocks in the connector, checks isConnected, and
 * notifies the manager's listener with state 1 or 0. The BLE path opens a GATT connection through
 * the session's service and only logs the outcome. All shared state lives in the BlueManager,
 * reached through its static accessors.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.ble.receiver.BleConnection;
import app.pos.protocol.CharUtils;
import com.zenrebex.pos.library.bluetooth4.BluetoothLeService;

public final class ConnectTask implements Runnable {
    private BlueManager manager;

    private String address;
    /**
     * The timeout reaches only the classic connector; the BLE path ignores it.
     */
    private long timeout;

    public ConnectTask(BlueManager bm, String address, long timeout) {
        this.manager = bm;
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        try {
            // A false isBleMode(manager) sends the attempt through the classic connector. A true
            // value sends it through the BLE session.
            if (!BlueManager.isBleMode(manager)) {
                BlueManager.getConnector(manager)
                        .connect(address, BlueManager.getContext().get(), timeout);

                if (BlueManager.getConnector(manager)
                        .isConnected()) {
                    CharUtils.logDebug("BlueManager", "connect success:" + address);
                    // The device is stored before notifying because the listener receives the
                    // value read back from the manager.
                    BlueManager.setDevice(manager, BlueManager.getConnector(manager).getDevice());
                    BlueManager.getListener(manager)
                            .onDeviceChanged(1, BlueManager.getDevice(manager));

                } else {
                    CharUtils.logDebug("BlueManager", "connect failed:" + address);
                    // On failure the listener gets whatever device the manager already holds, not
                    // one for the failed address.
                    BlueManager.getListener(manager)
                            .onDeviceChanged(0, BlueManager.getDevice(manager));
                }
            } else {
                // Connect over BLE through the GATT service
                BleConnection ble = BlueManager.getSession(manager);
                // The address is written into the session before the service check, so it is kept
                // even when the service is null.
                ble.address = address;
                if (ble.bluetoothLeService != null) {
                    Log.d("BleDevice", "before mBluetoothLeService.connect(mAddress) " + address);
                    BluetoothLeService service = ble.bluetoothLeService;
                    String bleAddress = ble.address;
                    BluetoothAdapter adapter = service.adapter;
                    boolean result;
                    // A null adapter or null address both end with result false and no GATT call.
                    if (adapter != null && bleAddress != null) {
                        BluetoothDevice remoteDevice = adapter.getRemoteDevice(bleAddress);
                        if (remoteDevice == null) {
                            Log.w(BluetoothLeService.tag, "Device not found.  Unable to connect.");
                            result = false;
                        } else {
                            // With autoConnect false, connectGatt tries a direct connection;
                            // result true means only that the request started, and later events
                            // arrive on the service's gattCallback.
                            service.gatt = remoteDevice.connectGatt(service, false, service.gattCallback);
                            Log.d(BluetoothLeService.tag, "Trying to create a new connection.");
                            service.address = bleAddress;
                            service.status = 1;
                            result = true;
                        }
                    } else {
                        Log.w(BluetoothLeService.tag, "BluetoothAdapter not initialized or unspecified address.");
                        result = false;
                    }
                    // The BLE result is only logged; no listener call happens on this path.
                    Log.d("BleDevice", "mBluetoothLeService.connect(mAddress) result=" + result);
                } else {
                    Log.e("BleDevice", "connect(), mBluetoothLeService is null");
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and reported to the listener as a failed attempt (state 0).
            e.printStackTrace();
            // The inner try keeps a listener that throws from escaping run.
            try {
                BlueManager.getListener(manager)
                        .onDeviceChanged(0, BlueManager.getDevice(manager));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }
}
