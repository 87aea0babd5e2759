package com.rentevan.pos.library.cardswipe;

/**
 * Started on 1066: hands the current response map to dealGetESignatureLength (1077). The library
 * has no reader command of its own for this step.
 */
class PinBlockTask implements Runnable {
    final MessageHandler messageHandler;

    PinBlockTask(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void run() {
        messageHandler.controller.handler.sendEmptyMessage(1077);
    }
}
