package com.ralvario.finosdk.helpers.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.pax.gl.commhelper.impl.BluetoothReflect;

/**
 * Creates and removes the bond with a Bluetooth device through the comm helper's reflection calls.
 */
public class BondHelper {

    public static boolean createBond(BluetoothDevice device) throws Exception {
        return BluetoothReflect.createBond(device.getClass(), device);
    }

    public static boolean removeBond(BluetoothDevice device) throws Exception {
        return BluetoothReflect.removeBond(device.getClass(), device);
    }
}
