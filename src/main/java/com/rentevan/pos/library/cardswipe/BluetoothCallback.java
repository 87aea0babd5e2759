package com.rentevan.pos.library.cardswipe;

/**
 * Bluetooth events from BlueManager. Scan states: 1 a device was found, 0 discovery finished.
 * Connection states: 1 connected, 0 connect failed, 2 link lost.
 */
public interface BluetoothCallback {
    void onScanStateChanged(int state, ScannedDevice device);

    void onConnectionStateChanged(int state, ScannedDevice device);
}
