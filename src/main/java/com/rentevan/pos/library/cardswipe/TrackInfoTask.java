package com.rentevan.pos.library.cardswipe;

/**
 * Reads the magnetic track data after a swipe off the handler thread, then posts 1022.
 */
class TrackInfoTask implements Runnable {
    final MessageHandler messageHandler;

    TrackInfoTask(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void run() {
        messageHandler.controller.responseMap = messageHandler.controller.bluetoothManager.getCardNumber();
        messageHandler.controller.handler.sendEmptyMessage(1022);
    }
}
