/*
 * Requests a PIN block on a worker thread through BlueManager.getPinBlock, passing this task's
 * type, values, flag and count with the controller's card type, transaction type and amount. Input
 * is marked active around the call, and the result is stored as the response map. Posting 1032
 * then makes SwipeHandler pass the map to callHandlePinBlock.
 */
package com.zenrebex.pos.library.swipe;

import app.pos.protocol.CharUtils;

public class StartSwipeWithModeTask implements Runnable
{
    public final int type;
    public final int[] values;
    public final boolean flag;
    public final int count;
    public final SwipeController controller;

    public StartSwipeWithModeTask(SwipeController controller, int type, int[] values, boolean flag, int count)
    {
        this.controller = controller;
        this.type = type;
        this.values = values;
        this.flag = flag;
        this.count = count;
    }

    @Override
    public void run()
    {
        if (SwipeController.getBlueManager(controller) != null)
        {
            SwipeController.setInputActive(controller, true);
            SwipeController.setResponseMap(controller, SwipeController.getBlueManager(controller)
                    .getPinBlock(this.type, SwipeController.getCardType(controller)
                            .ordinal(), SwipeController.getTransType(controller), SwipeController.getAmount(controller), this
                            .values, this.flag, this.count));
            SwipeController.setInputActive(controller, false);
            SwipeController.getHandler(controller).sendEmptyMessage(1032);
        }
        else
        {
            CharUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
        }
    }
}
