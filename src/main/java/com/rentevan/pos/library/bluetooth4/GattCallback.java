/*
 * Receives GATT events for one BluetoothLeService and moves it through connect, service discovery
 * and notification setup, writing the service's shared fields along the way. On connect it starts
 * discoverServices. Discovery then enables notifications on the notify characteristic by writing
 * its descriptor and picks up the write characteristic. The result of the descriptor write reports
 * state 1 or 0 through the service callback. Completed writes send the next chunk of pendingData,
 * and notifications and successful reads go to broadcastUpdate.
 */
package com.rentevan.pos.library.bluetooth4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

final class GattCallback extends BluetoothGattCallback {
	
	private BluetoothLeService service;
	
	GattCallback(BluetoothLeService service) {
		this.service = service;
	}

	//发送数据通知
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
		
		Log.e(BluetoothLeService.TAG,"BluetoothGattCallback::onCharacteristicWrite enter...");
		
		//判断pendingData传输数据是否为空
		if (service.pendingData != null && service.pendingData.length > 0) {
			//通过递归调用数据发送函数，实现数据包的分包发送
			//调用发送数据的函数，发送数据--数据包
			service.sendPacket(service.pendingData);
		}
	}
	
	//连接状态改变通知
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		Log.e(BluetoothLeService.TAG,"BluetoothGattCallback::onConnectionStateChange enter...");

		// 蓝牙连接状态变化的通知，没有状态的变化，其实也就没有连接状态的回调
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.e(BluetoothLeService.TAG,"newState == BluetoothProfile.STATE_CONNECTED");
			// 当连接到蓝牙设备时，会进入此方法中，就可以启用发现远程蓝牙服务
			boolean discoverServices = service.bluetoothGatt.discoverServices();
			Log.e(BluetoothLeService.TAG, "Attempting to start service discovery:"+ discoverServices);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.e(BluetoothLeService.TAG,"newState == BluetoothProfile.STATE_DISCONNECTED");
			Log.e(BluetoothLeService.TAG,"Disconnected from GATT server.");
			// After closing, state 2 is reported with a null device.
			service.close(); // 释放持有的蓝牙资源供其他应用调用
			service.callback.onConnectionStateChanged(2, null);
		}
	}
	
	// 发现远程蓝牙服务后调用
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		
		Log.i(BluetoothLeService.TAG, "onServicesDiscovered");
		
		BluetoothGattCharacteristic cep;
		// writeReady is cleared first and becomes true only when every step below succeeds: the
		// service is found, the notify characteristic is found, the notification is registered,
		// the descriptor exists and its write is started, and the write characteristic is found.
		service.writeReady = false;
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// 当发现蓝牙服务后，会进入此回调。此刻则分别取到服务id,发送数据的特征，接受数据的特征
			BluetoothGattService gattService = gatt.getService(UUID.fromString(BluetoothLeService.BLE_SERVICE_UUID));
			if (gattService != null) {
				// 读数据特征
				cep = gattService.getCharacteristic(UUID.fromString(BluetoothLeService.BLE_NOTIFY_UUID));
				if (cep != null) {
					service.notifyCharacteristic = cep;
					boolean bRegisterNotification = gatt.setCharacteristicNotification(cep, true); // 注册characteristic数据反馈
					Log.d(BluetoothLeService.TAG, "setnotification = " + bRegisterNotification);
					if (bRegisterNotification) {
						BluetoothGattDescriptor clientConfig;
						clientConfig = cep.getDescriptor(UUID.fromString(BluetoothLeService.BLE_NOTIFY_DESCRIPTOR_UUID));
						if (clientConfig != null) {
							byte[] val = new byte[2];
							val[0] = 1;
							val[1] = 0;
							clientConfig.setValue(val);
							boolean bSetDescriptor = gatt.writeDescriptor(clientConfig);
							Log.d(BluetoothLeService.TAG, "writing enabledescriptor:" + bSetDescriptor);
							// The write characteristic is looked up and writeReady set only after
							// the descriptor write has been issued; onDescriptorWrite later reads
							// writeReady to decide which state to report.
							if (bSetDescriptor == true) {
								// 写数据特征
								cep = gattService.getCharacteristic(UUID.fromString(BluetoothLeService.BLE_WRITE_UUID)); 
								if (cep != null) {
									Log.d(BluetoothLeService.TAG, "getCharacteristic(WRITE_UUID) is true");
									service.writeCharacteristic = cep;
									service.writeReady = true;
								} else {
									Log.e(BluetoothLeService.TAG, "writeCharacteristic is null");
									service.writeReady = false;
								}
							}
						}
					}
				}
			}
		} else {
			Log.w(BluetoothLeService.TAG, "onServicesDiscovered received: " + status);
		}
	}
	
	//连接远程蓝牙服务的特性--读
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		
		Log.i(BluetoothLeService.TAG, "onCharacteristicRead.status = "+status);
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Successful reads go through the same buffering path as notifications.
			service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		
		Log.i(BluetoothLeService.TAG, "onCharacteristicChanged.characteristic = " + characteristic);
		
		service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
	}
	
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		
		Log.i(BluetoothLeService.TAG, "onDescriptorWrite" + ".descriptor = " + descriptor + ", status = "
				+ status + ", bMatched = " + service.writeReady);
		
		// State 1 needs both a successful descriptor write and a found write characteristic; any
		// other outcome reports 0, and both cases pass a null device.
		if (service.writeReady && status == BluetoothGatt.GATT_SUCCESS) {
			service.callback.onConnectionStateChanged(1, null);
		} else {
			service.callback.onConnectionStateChanged(0, null);
		}
	}

}
