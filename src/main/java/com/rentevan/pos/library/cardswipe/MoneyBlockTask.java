package com.rentevan.pos.library.cardswipe;

/**
 * Started on 1065: hands the current response map to dealMoneyBlock (1068). The library has no
 * reader command of its own for this step.
 */
class MoneyBlockTask implements Runnable {
    final MessageHandler messageHandler;

    MoneyBlockTask(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void run() {
        messageHandler.controller.handler.sendEmptyMessage(1068);
    }
}
