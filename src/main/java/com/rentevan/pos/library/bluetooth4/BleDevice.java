/*
 * Forwards a connect request for one address to a BluetoothLeService and logs the result.
 */
package com.rentevan.pos.library.bluetooth4;

import android.util.Log;

public final class BleDevice {
	
	private BluetoothLeService service;
	private String address;
	
	public final void connect3(String address) {
		// The address is kept even when the service is null and the method returns early.
		this.address = address;
		if (service == null) {
			Log.e("BleDevice", "connect(), mBluetoothLeService is null");
			return;
		}
		Log.d("BleDevice", "before mBluetoothLeService.connect(mAddress) " + address);
		boolean bool = service.connect(this.address);
		Log.d("BleDevice", "mBluetoothLeService.connect(mAddress) result=" + bool);
	}

}
