package com.rentevan.pos.library.bluetooth;

/**
 * Listener slot of BluetoothConnection; the connection only checks whether one is set.
 */
public interface ConnectionCallback {
}
