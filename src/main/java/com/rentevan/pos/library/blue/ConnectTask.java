/*
 * Runs one connection attempt to an address for a BlueManager, reading and writing that manager's
 * fields. In BLE mode it only calls bleManager.connect3 and reports nothing itself; otherwise it
 * connects the transport and reports state 1 with the device info, or state 0.
 */
package com.rentevan.pos.library.blue;

import com.rentevan.pos.library.util.CharUtils;

final class ConnectTask implements Runnable {

	private BlueManager owner;
	private String address;
	private long timeout;

	ConnectTask(BlueManager owner, String address, long timeout) {
		this.owner = owner;
		this.address = address;
		this.timeout = timeout;
	}
	
	@Override
	public void run() {
		try {
			if (owner.isBle) {
				owner.bleManager.connect3(address);
			} else {
				owner.transport.connect(address, BlueManager.contextRef.get(), timeout);
				// The result comes from isConnected() after the call, not from anything connect
				// returns.
				if (owner.transport.isConnected()) {
					CharUtils.logDebugTrace("BlueManager", "connect success:" + address);
					// 已经连接
					owner.currentDevice = owner.transport.getDeviceInfo();
					owner.callback.onConnectionStateChanged(1, owner.currentDevice);
				} else {
					CharUtils.logDebugTrace("BlueManager", "connect failed:" + address);
					// 连接失败
					owner.callback.onConnectionStateChanged(0, owner.currentDevice);
				}
			}
		} catch (Exception e) {
			// A throw is reported to the callback as a failed attempt (state 0).
			e.printStackTrace();
			// Guarded separately so a throwing callback cannot escape run().
			try {
				owner.callback.onConnectionStateChanged(0, owner.currentDevice);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

}
