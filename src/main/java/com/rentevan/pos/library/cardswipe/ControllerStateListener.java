/*
 * Translates scan and connection state changes from the Bluetooth layer into empty messages on the
 * controller's handler, which MessageHandler then turns into listener callbacks. Connection
 * changes also set controller.deviceReady directly, before any message is queued, so the flag is
 * updated even when the handler is null and the message is dropped.
 */
package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;

class ControllerStateListener implements BluetoothCallback {

    final SwipeController controller;

    ControllerStateListener(SwipeController controller) {
        this.controller = controller;
    }

    @Override
    public void onScanStateChanged(int state, ScannedDevice device) {
        CharUtils.logDebugTrace("CAFSwipeController", "state::" + String.valueOf(state));
        // Scan state 1 refreshes the device list before STATE_SCAN_SUCCESS is queued, because the
        // handler passes controller.devices to onDevicesFound; state 0 ends the scan, and other
        // values are ignored.
        if (state == 1) {
            controller.refreshDeviceList();
            if (controller.handler != null) {
                controller.handler.sendEmptyMessage(AFConstant.STATE_SCAN_SUCCESS);
            }
        } else if (state == 0) {
            if (controller.handler != null) {
                controller.handler.sendEmptyMessage(AFConstant.STATE_SCAN_OVER);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(int state, ScannedDevice connectedDevice) {
        CharUtils.logDebugTrace("CAFSwipeController", "state::" + String.valueOf(state));
        // Connection state 0 posts 1002, which reaches onSwipeStopped, and state 1 posts 1001,
        // which reaches onConnected.
        if (state == 0) {
            controller.deviceReady = false;
            if (controller.handler != null) {
                controller.handler.sendEmptyMessage(1002);
            }
        } else if (state == 1) {
            controller.deviceReady = true;
            if (controller.handler != null) {
                controller.handler.sendEmptyMessage(1001);
            }
        } else {
            controller.deviceReady = false;
            if (controller.handler != null) {
                controller.handler.sendEmptyMessage(AFConstant.STATE_DISCONNECTED);
            }
        }
    }
}
