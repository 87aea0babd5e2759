/*
 * Handed to bound clients in-process so they can reach the BluetoothLeService instance directly.
 */
package com.rentevan.pos.library.bluetooth4;

import android.os.Binder;

public final class LocalBinder extends Binder {

    public final BluetoothLeService service;

    public LocalBinder(BluetoothLeService service) {
        this.service = service;
    }
}
