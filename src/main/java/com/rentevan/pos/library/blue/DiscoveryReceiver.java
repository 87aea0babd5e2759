/*
 * Handles Bluetooth broadcasts for a BlueManager, turning discovery results into scan callbacks
 * and turning disconnect and bonding events into connection callbacks or a new connect attempt. A
 * found device is reported only once per address, and only if it passes the optional UUID filter
 * in owner.pendingCommands and the name check against owner.pendingResponses. Accepted devices are
 * appended to owner.devices, which later duplicate checks read. When bonding completes it calls
 * owner.startConnect with the owner's stored address and timeout; other actions are only logged.
 */
package com.rentevan.pos.library.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import com.rentevan.pos.library.cardswipe.ScannedDevice;
import com.rentevan.pos.library.util.CharUtils;

final class DiscoveryReceiver extends BroadcastReceiver {
	
	/**
	 * Holds the device from the most recent ACTION_FOUND or bond-state broadcast and is
	 * overwritten by each one.
	 */
	private BluetoothDevice device;
	private BlueManager owner;
	
	DiscoveryReceiver(BlueManager owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		CharUtils.logInfo("BlueManager", "BroadcastReceiver Action：" + action);
		
		if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			CharUtils.logInfo("BlueManager", "02");
			// Scan state 0 with a null device marks the end of discovery.
			owner.callback.onScanStateChanged(0, null);
		}

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// 接受一个已发现设备数据的广播
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// 避免重复显示
			if (!CharUtils.matchesAnyName(device.getAddress(), owner.devices)) {
				CharUtils.logDebugTrace("BlueManager", "Found Device>>>Name::" + device.getName() + ">>>Address::getAddress::" + device.getAddress());
				boolean fFilterMatch = true;
				// With a filter list present, a device is accepted only if one of its advertised
				// UUIDs equals one of the patterns, ignoring case. A device that reports no UUIDs
				// is dropped by the early return.
				if (owner.pendingCommands != null) { // 包含蓝牙筛选命令
					// 检索远端蓝牙设备是否包含过滤的UUID
					ParcelUuid[] parcelUuids = device.getUuids();
					if (parcelUuids == null) {
						return;
					}
					for (int i = 0; i < parcelUuids.length; i++) {
						CharUtils.logDebugTrace("BlueManager", "i::" + i + ">>>Uuid::" + parcelUuids[i]);
					}
					fFilterMatch = false;
					for (int i = 0; i < parcelUuids.length; i++) {
						String uuid = parcelUuids[i].toString();
						for (String pattern : owner.pendingCommands) {
							if (uuid.equalsIgnoreCase(pattern)) {
								fFilterMatch = true;
								break;
							}
						}
						if (fFilterMatch) {
							break;
						}
					}
				}
				CharUtils.logDebugTrace("BlueManager", "fFilterMatch::" + fFilterMatch);
				if (fFilterMatch) {
					if (CharUtils.matchesAnyName(device.getAddress(), owner.devices)) {
						return;
					}
					// 扫描到设备
					CharUtils.logDebugTrace("BlueManager", "onDeviceDiscovered...");
					String name = device.getName();
					// With no name, the address with its colons removed stands in as the name, so
					// a 17-character address becomes 12 characters.
					if (name == null) {
						CharUtils.logError("BlueManager", "设备名称为空...地址::" + device.getAddress());
						name = device.getAddress().replace(":", "");
						CharUtils.logDebugTrace("BlueManager", "获得设备名称::" + name);
					}
					ScannedDevice scanDevice = new ScannedDevice(name, device.getAddress(), "");
					// Only a name that passes this check is stored and reported with scan state 1.
					// Others are dropped but not remembered, so they are checked again on the next
					// broadcast.
					if (CharUtils.containsAny(scanDevice.getName(), owner.pendingResponses)) {
						owner.devices.add(scanDevice);
						owner.callback.onScanStateChanged(1, scanDevice);
					}
				}
			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) { // 蓝牙已断开
			CharUtils.logDebugTrace("BlueManager", "蓝牙连接断开");
			// State 2 is reported only while owner.currentDevice is set.
			if (owner.currentDevice != null) {
				// 连接断开
				owner.callback.onConnectionStateChanged(2, owner.currentDevice);
			}
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { // 配对状态改变
			CharUtils.logDebugTrace("BlueManager", "ACTION_BOND_STATE_CHANGED。。。");
			// 获取蓝牙设备信息
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// 获取匹配状态
			switch (device.getBondState()) {
			case BluetoothDevice.BOND_BONDING: // 正在配对
				Log.i("BlueToothTestActivity", "正在配对......");
				break;
			case BluetoothDevice.BOND_BONDED: // 配对结束
				Log.i("BlueToothTestActivity", "完成配对，开始与设备建立连接.....");
				owner.startConnect(owner.address, owner.timeout);
				break;
			// BOND_NONE only logs and falls through to the default break.
			case BluetoothDevice.BOND_NONE: // 取消配对/未配对
				Log.i("BlueToothTestActivity", "取消配对");
			default:
				break;
			}
		} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) { // 扫描模式改变
			CharUtils.logDebugTrace("BlueManager", "ACTION_SCAN_MODE_CHANGED");
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { // 当蓝牙打开或者关闭时候，他会给我们发送一个广播。
			int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			CharUtils.logDebugTrace("BlueManager", "ACTION_STATE_CHANGED>>>bleState::" + bleState);
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			CharUtils.logDebugTrace("BlueManager", "PAIRING_REQUEST...");
			int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
			Log.e("BlueManager", "type:" + type);
			int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
			Log.e("BlueManager", "pairingKey:" + pairingKey);
		}
	}

}
