/*
 * Worker started by MessageHandler for message 1069. It runs the blocking dealPBOCStandTransRfCard
 * call with the controller's transType, amount, otherAmount and paramType, and stores the reply in
 * controller.responseMap.
 */
package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;

class PbocAltTask implements Runnable {
    final MessageHandler messageHandler;

    PbocAltTask(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void run() {
        CharUtils.logDebugTrace("CAFSwipeController", "dealPBOCStandTrans before..." + String.valueOf(messageHandler.controller.transType));
        messageHandler.controller.responseMap = messageHandler.controller.bluetoothManager.dealPBOCStandTransRfCard(messageHandler.controller.transType, messageHandler.controller.amount, messageHandler.controller.otherAmount, messageHandler.controller.paramType);
        // The same result code as PbocStandardTask is posted, so the handler parses this reply
        // with dealPBOCTransTLV and tags it with ICCARDFLAG 01.
        messageHandler.controller.handler.sendEmptyMessage(1026);
    }

}
