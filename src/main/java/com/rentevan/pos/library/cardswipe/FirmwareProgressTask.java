package com.rentevan.pos.library.cardswipe;

/**
 * Reports the firmware update progress on the handler's thread.
 */
class FirmwareProgressTask implements Runnable {
    final SwipeController controller;

    FirmwareProgressTask(SwipeController controller) {
        this.controller = controller;
    }

    public void run() {
        controller.listener.onProgress(controller.progress);
    }
}
