package com.rentevan.pos.library.blue;

import android.os.Handler;

/**
 * BlueManager's handler; nothing is posted to it.
 */
final class BluetoothHandler extends Handler {
    final BlueManager owner;

    BluetoothHandler(BlueManager owner) {
        this.owner = owner;
    }
}
