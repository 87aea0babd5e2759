/*
 * Runs bluetoothManager.connect with a slot, a key and a timeout off the caller's thread. The
 * timeout is multiplied by 1000 first, so 30 becomes 30000, and no result is stored and no message
 * is posted.
 */
package com.rentevan.pos.library.cardswipe;

class KeyLoadTask implements Runnable{
    final SwipeController controller;
    final int slot;
    final String key;
    final long timeout;
    KeyLoadTask(SwipeController swipeController,int slot, String key,long timeout) {
        this.controller = swipeController;
        this.slot = slot;
        this.key = key;
        this.timeout = timeout;
    }
    @Override
    public void run() {
        controller.bluetoothManager.connect(slot, key, timeout * 1000);
    }
}
