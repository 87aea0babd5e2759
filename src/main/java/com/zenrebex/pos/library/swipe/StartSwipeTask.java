/*
 * Starts a card swipe on a worker thread through BlueManager.startCSwiper, using the controller's
 * pin type, amounts, transaction type and swiper mode with this task's delay and flag. The
 * controller's input-active flag is set only for the length of that call. The result becomes the
 * response map, and posting 1014 makes SwipeHandler pass it to callHandleOpenDevice.
 */
package com.zenrebex.pos.library.swipe;

import app.pos.protocol.CharUtils;

public class StartSwipeTask implements Runnable
{
    public final long delay;
    public final boolean flag;
    public final SwipeController controller;

    public StartSwipeTask(SwipeController controller, long delay, boolean flag)
    {
        this.controller = controller;
        this.delay = delay;
        this.flag = flag;
    }

    @Override
    public void run()
    {
        if (SwipeController.getBlueManager(controller) != null)
        {
            SwipeController.setInputActive(controller, true);
            // delay is narrowed to int, so a value above Integer.MAX_VALUE wraps.
            SwipeController.setResponseMap(controller, SwipeController.getBlueManager(controller)
                    .startCSwiper(
                            SwipeController.getPinType(controller), SwipeController.getAmount(controller), SwipeController
                                    .getExtraAmount(controller), (int) delay,
                            SwipeController.getTransType(controller), flag, SwipeController.getSwiperMode(controller)));
            SwipeController.setInputActive(controller, false);
            CharUtils.logDebug("CAFSwipeController", "startCSwiper end......");
            SwipeController.getHandler(controller).sendEmptyMessage(1014);
        }
        else
        {
            CharUtils.logError("CAFSwipeController", "startCSwiper... mBlueManager is null");
        }
    }
}
