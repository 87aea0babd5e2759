package com.rentevan.pos.library.cardswipe;

import com.rentevan.pos.library.util.CharUtils;

/**
 * Requests a PIN block from the reader on a worker thread, then posts 1032, which MessageHandler
 * routes to dealPinBlock along with the stored reply.
 */
class StartCSwiperTask implements Runnable {
    final SwipeController controller;
    final int slot;
    final int [] data;
    final boolean flag;
    final int mode;
    StartCSwiperTask(SwipeController swipeController,int slot, int data [], boolean flag, int mode) {
        this.controller = swipeController;
        this.slot = slot;
        this.data = data;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public void run() {
        // When bluetoothManager is null, only an error is logged; nothing is posted, so
        // dealPinBlock never runs for this request.
        if(controller.bluetoothManager != null){
            // sdkReady is true only while the blocking getPinBlock call runs, and responseMap is
            // assigned before 1032 is sent.
            controller.sdkReady = true;
            controller.responseMap = controller.bluetoothManager.getPinBlock(slot, controller.cardType.ordinal(), controller.transType, controller.amount, data, flag, mode);
            controller.sdkReady = false;
            controller.handler.sendEmptyMessage(1032);
        }else{
            CharUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
        }
    }
}
