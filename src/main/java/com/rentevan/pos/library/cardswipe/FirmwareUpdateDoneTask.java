package com.rentevan.pos.library.cardswipe;

/**
 * Reports a finished firmware update on the handler's thread.
 */
class FirmwareUpdateDoneTask implements Runnable {
    final FirmwareUpdateTask task;

    FirmwareUpdateDoneTask(FirmwareUpdateTask task) {
        this.task = task;
    }

    public void run() {
        task.controller.listener.onStart();
    }
}
