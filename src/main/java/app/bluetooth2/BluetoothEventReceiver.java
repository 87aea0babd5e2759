/*
 * Turns system Bluetooth broadcasts into calls on the BlueManager it was built with, using that
 * manager's listener, device list, UUID filters, name keys, current device, address and timeout
 * through static accessors. Discovered devices pass a UUID filter and a name check, then join the
 * shared device list and are reported as state 1. The end of discovery is reported as state 0. An
 * ACL disconnect is reported as device state 2, and a completed bond starts a connect to the
 * address the manager holds, so that address and timeout must be set before bonding starts.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import app.pos.protocol.CharUtils;
import com.zenrebex.pos.library.swipe.BlueDevice;

public class BluetoothEventReceiver extends BroadcastReceiver {

    private BlueManager manager;
    /**
     * Overwritten by each found or bond-state broadcast; it only carries the device for the
     * current onReceive call.
     */
    private BluetoothDevice device;

    public BluetoothEventReceiver(BlueManager bm) {
        manager = bm;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CharUtils.logInfo("BlueManager", "BroadcastReceiver Action："+action);

        // This check stands apart from the if-else chain below, so the end of discovery always
        // reaches the listener as state 0, which ControllerStateListener maps to a scan-finished
        // message.
        if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
            CharUtils.logInfo("BlueManager","02");
            BlueManager.getListener(manager).onStateChanged(0, null);
        }
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Addresses already in the manager's list are skipped, so a device seen more than once
            // in one scan is reported once; the same check is made again before adding.
            if(!CharUtils.containsNameIgnoreCase(device.getAddress(),BlueManager.getDevices(manager))){
                CharUtils.logDebug("BlueManager","Found Device>>>Name::"+device.getName()+">>>Address::getAddress::"+device.getAddress());
                // Without a UUID filter every device matches
                boolean fFilterMatch = BlueManager.getTags(manager) == null;
                if (!fFilterMatch) {
                    ParcelUuid[] uuids;
                    // When filters are set, a device with no cached UUIDs is dropped without any
                    // callback.
                    if ((uuids = device.getUuids()) == null) {
                        return;
                    }
                    for(int i=0;i<uuids.length;i++){
                        CharUtils.logDebug("BlueManager","i::"+i+">>>Uuid::"+uuids[i]);
                    }
                    fFilterMatch = false;
                    // Stops at the first device UUID that equals any filter string, compared
                    // without regard to case.
                    for (int loop = 0; loop < uuids.length; loop++) {
                        String deviceUUID = uuids[loop].toString();
                        for (String filterUUID : BlueManager.getTags(manager)) {
                            if (deviceUUID.equalsIgnoreCase(filterUUID)) {
                                fFilterMatch = true;
                                break;
                            }
                        }
                        if (fFilterMatch) {
                            break;
                        }
                    }
                }
                CharUtils.logDebug("BlueManager", "fFilterMatch::" + fFilterMatch);

                if (fFilterMatch && !CharUtils.containsNameIgnoreCase(device.getAddress(), BlueManager.getDevices(manager))) {
                    CharUtils.logDebug("BlueManager", "onDeviceDiscovered...");
                    String deviceName = device.getName();
                    // A device with no name is named by its address with the colons removed, so a
                    // 17-character address of six colon-separated byte pairs becomes a
                    // 12-character hex name.
                    if (deviceName == null) {
                        CharUtils.logError("BlueManager", "设备名称为空...地址::" + device.getAddress());
                        deviceName = device.getAddress();
                        deviceName = deviceName.replace(":", "");
                        CharUtils.logDebug("BlueManager", "获得设备名称::" + deviceName);
                    }
                    BlueDevice newDevice = new BlueDevice(deviceName, device.getAddress(), "");
                    // Only names that CharUtils.containsAny accepts against the manager's keys
                    // enter the list; any other name ends the broadcast with no callback.
                    if (CharUtils.containsAny(newDevice.getName(), BlueManager.getKeys(manager))) {
                        BlueManager.getDevices(manager).add(newDevice);
                    } else {
                        return;
                    }
                    // State 1 is sent after the device is in the list, so a listener that reloads
                    // the list sees the new device.
                    BlueManager.getListener(manager).onStateChanged(1, newDevice);
                } else {
                    return;
                }
            }
        }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            CharUtils.logDebug("BlueManager", "蓝牙连接断开");
            // Reported only when the manager has a current device; ControllerStateListener handles
            // code 2 in its disconnected branch.
            if(BlueManager.getDevice(manager)!=null) {
                BlueManager.getListener(manager).onDeviceChanged(2, BlueManager.getDevice(manager));
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            CharUtils.logDebug("BlueManager","ACTION_BOND_STATE_CHANGED。。。");
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    Log.i("BlueToothTestActivity", "正在配对......");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.i("BlueToothTestActivity", "完成配对，开始与设备建立连接.....");
                    // Connects with the address and millisecond timeout stored on the manager,
                    // which BondOrConnectTask writes before it starts bonding.
                    manager.startConnect(BlueManager.getAddress(manager),BlueManager.getTimeout(manager));
                    break;
                case BluetoothDevice.BOND_NONE:
                    Log.i("BlueToothTestActivity", "取消配对");
                default:
                    break;
            }
        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {// 状态改变的广播
            // The scan-mode, adapter-state and pairing-request broadcasts below are only logged;
            // they change no state and call no listener.
            CharUtils.logDebug("BlueManager", "ACTION_SCAN_MODE_CHANGED");
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            CharUtils.logDebug("BlueManager", "ACTION_STATE_CHANGED" + ">>>bleState::" + bleState);
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            CharUtils.logDebug("BlueManager","PAIRING_REQUEST...");
            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                    BluetoothDevice.ERROR);
            Log.e("BlueManager","type:"+type);
            int pairingKey = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
            Log.e("BlueManager","pairingKey:"+pairingKey);
        }
    }

}
