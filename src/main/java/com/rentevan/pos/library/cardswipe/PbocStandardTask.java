/*
 * Worker started by MessageHandler for message 1025. It runs the blocking dealPBOCStandTrans call
 * with the controller's transaction fields and stores the reply in controller.responseMap.
 */
package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;

class PbocStandardTask implements Runnable {
    final MessageHandler messageHandler;

    PbocStandardTask(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void run() {
        CharUtils.logDebugTrace("CAFSwipeController", "dealPBOCStandTrans before..." + String.valueOf(messageHandler.controller.transType));
        messageHandler.controller.responseMap = messageHandler.controller.bluetoothManager.dealPBOCStandTrans(messageHandler.controller.transType, messageHandler.controller.amount, messageHandler.controller.otherAmount, messageHandler.controller.paramType);
        // Posting happens only after responseMap is assigned, so the 1026 handler reads this reply
        // and not an earlier one.
        messageHandler.controller.handler.sendEmptyMessage(1026);
    }
}
