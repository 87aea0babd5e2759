package com.rentevan.pos.library.cardswipe;

class SetKeyTask implements Runnable{
    final SwipeController controller;
    final int slot;
    final String key;
    SetKeyTask(SwipeController swipeController,int slot,String key){
        this.controller=swipeController;
        this.slot=slot;
        this.key=key;
    }
    @Override
    public void run() {
        // The response is stored before 1028 is posted, so dealPBOCTransTwoTLV reads this result.
        controller.responseMap = controller.bluetoothManager.dealPBOCStandTransTwo(slot, key);
        controller.handler.sendEmptyMessage(1028);
    }

}
