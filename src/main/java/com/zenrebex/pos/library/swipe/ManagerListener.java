package com.zenrebex.pos.library.swipe;

/**
 * Bluetooth events from BlueManager. Scan states: 1 a device was found, 0 discovery finished.
 * Device states: 1 connected, 0 connect failed, 2 link lost.
 */
public interface ManagerListener {
    void onStateChanged(int state, BlueDevice device);

    void onDeviceChanged(int state, BlueDevice device);
}
