package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;

/**
 * Starts a card read through startCSwiper on a worker thread, using the controller's encryptMode,
 * amounts, transType and paramType. It then posts 1014, so MessageHandler clears isTransfering and
 * passes the stored reply to dealOpenDevice.
 */
class StartCardReadTask implements Runnable{
    final SwipeController controller;
    final long delayMs;
    final boolean flag;
    StartCardReadTask(SwipeController swipeController,long delayMs,boolean flag){
        this.controller=swipeController;
        this.delayMs = delayMs;
        this.flag=flag;
    }
    @Override
    public void run() {
        if(controller.bluetoothManager != null){
            controller.sdkReady = true;
            // delayMs is narrowed to int, so values above Integer.MAX_VALUE wrap; sdkReady stays
            // true only during this blocking call.
            controller.responseMap= controller.bluetoothManager.startCSwiper(controller.encryptMode, controller.amount, controller.otherAmount, (int) delayMs, controller.transType, flag, controller.paramType);
            controller.sdkReady = false;
            CharUtils.logDebugTrace("CAFSwipeController", "startCSwiper end......");
            controller.handler.sendEmptyMessage(1014);
        }else{
            CharUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
        }
    }
}
