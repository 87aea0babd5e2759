/*
 * Relays Android GATT callbacks for one BLE link back into the BluetoothLeService given at
 * construction, reading and changing its state through that class's static accessors. A new
 * connection starts service discovery. Discovery looks up a fixed service, turns on notifications
 * for one characteristic through its descriptor and stores a write characteristic, and the
 * descriptor write's completion then reports the outcome to the session. Reads and notifications
 * are forwarded as data, each finished write sends any pending data, and a disconnect closes the
 * service.
 */
package com.zenrebex.pos.library.bluetooth4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

public final class GattCallback extends BluetoothGattCallback {

    /**
     * Owning service whose gatt, session, pending data, characteristics and notification flag
     * every callback reads or sets; only the constructor assigns it.
     */
    private BluetoothLeService service;

    public GattCallback(BluetoothLeService service){
        this.service = service;
    }

    /**
     * 写入数据的回调
     */
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.e(BluetoothLeService.getTag(), "BluetoothGattCallback::onCharacteristicWrite enter...");
        // Runs after each write completes, so non-empty pending data is sent next and packets go
        // out one write at a time; null or empty pending data ends the chain.
        if(BluetoothLeService.getPendingData(service) != null && BluetoothLeService.getPendingData(service).length > 0) {
            BluetoothLeService.sendPacketData(service, BluetoothLeService.getPendingData(service));
        }
    }

    /**
     * 连接状态变化回调
     */
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e(BluetoothLeService.getTag(), "BluetoothGattCallback::onConnectionStateChange enter...");
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(BluetoothLeService.getTag(), "newState == BluetoothProfile.STATE_CONNECTED");
            // Uses the gatt stored in the service, not the callback argument, and the result
            // arrives later in onServicesDiscovered; intermediate states such as connecting fall
            // through both branches and are ignored.
            boolean isDiscoverService = BluetoothLeService.getGatt(service).discoverServices();
            Log.e(BluetoothLeService.getTag(), "Attempting to start service discovery:" + isDiscoverService);
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(BluetoothLeService.getTag(), "newState == BluetoothProfile.STATE_DISCONNECTED");
            Log.e(BluetoothLeService.getTag(), "Disconnected from GATT server.");
            // The close runs before the session receives code 2.
            service.close();
            BluetoothLeService.getBleSession(service).onDeviceChanged(2,null);
        }
    }

    /**
     * 获取服务的回调
     */
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(BluetoothLeService.getTag(), "onServicesDiscovered");

        // Cleared first so that a failed or partial discovery leaves it false, which makes
        // onDescriptorWrite report 0 instead of 1.
        BluetoothLeService.setNotificationEnabled(service,false);

        if(status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService gattService = gatt.getService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"));
            if (gattService == null) {
                BluetoothLeService.getBleSession(service).onDeviceChanged(0,null);
                return;
            }
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));
            if (gattCharacteristic != null) {
                BluetoothLeService.setNotifyCharacteristic(service,gattCharacteristic);
                boolean isNotification = gatt.setCharacteristicNotification(gattCharacteristic, true);
                Log.d(BluetoothLeService.getTag(), "setnotification = " + isNotification);
                if (isNotification) {
                    // 0x2902 is the standard Client Characteristic Configuration descriptor, and
                    // writing {0x01, 0x00} to it asks the peripheral to send notifications, while
                    // setCharacteristicNotification only enables local delivery.
                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    if (descriptor != null) {
                        descriptor.setValue(new byte[]{0x01, 0x00});
                        boolean bWrite = gatt.writeDescriptor(descriptor);
                        Log.d(BluetoothLeService.getTag(), "writing enabledescriptor:" + bWrite);
                        // Once the descriptor write is queued this method returns without
                        // reporting and onDescriptorWrite reports instead; a missing write
                        // characteristic leaves the flag false, so that callback reports 0, and
                        // every earlier failure falls through to the 0 report at the end.
                        if (bWrite) {
                            BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));
                            if(writeCharacteristic != null) {
                                Log.d(BluetoothLeService.getTag(), "getCharacteristic(WRITE_UUID) is true");
                                BluetoothLeService.setWriteCharacteristic(service,writeCharacteristic);
                                BluetoothLeService.setNotificationEnabled(service,true);
                            } else {
                                Log.e(BluetoothLeService.getTag(), "writeCharacteristic is null");
                                BluetoothLeService.setNotificationEnabled(service,false);
                            }
                            return;
                        }
                    }
                }
            }

        } else {
            Log.w(BluetoothLeService.getTag(), "onServicesDiscovered received: " + status);
        }
        BluetoothLeService.getBleSession(service).onDeviceChanged(0,null);
    }

    /**
     * 读取数据的回调
     */
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(BluetoothLeService.getTag(), "onCharacteristicRead.status = " + status);
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // Only successful reads are forwarded, under the same action string that notifications
            // use.
            BluetoothLeService.processCharacteristicData(service,"com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    /**
     * 接收到数据回调
     */
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(BluetoothLeService.getTag(), "onCharacteristicChanged.characteristic = " + characteristic);
        BluetoothLeService.processCharacteristicData(service,"com.example.bluetooth.le.ACTION_DATA_AVAILABLE",characteristic);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(BluetoothLeService.getTag(), "onDescriptorWrite.descriptor = " + descriptor + ", status = " + status + ", bMatched = " + BluetoothLeService.isNotificationEnabled(service));

        // Reports 1 only when discovery set the flag and the descriptor write succeeded; a failed
        // status or a cleared flag reports 0.
        if(BluetoothLeService.isNotificationEnabled(service) && status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothLeService.getBleSession(service).onDeviceChanged(1,null);
        } else {
            BluetoothLeService.getBleSession(service).onDeviceChanged(0,null);
        }
    }
}
