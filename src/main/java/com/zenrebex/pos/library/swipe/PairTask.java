/*
 * Runs the contact chip transaction on a worker thread. It passes the controller's transaction
 * type, amounts and swiper mode, stores the reader's result as the response map, and then posts
 * 1026.
 */
package com.zenrebex.pos.library.swipe;

/**
 * Runs the contact chip transaction off the handler thread, then posts 1026.
 */
public class PairTask implements Runnable
{
    public final SwipeHandler handler;

    public PairTask(SwipeHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        SwipeController c = handler.controller;
        SwipeController.setResponseMap(c, SwipeController.getBlueManager(c).dealPbocStandTrans(SwipeController.getTransType(c), SwipeController.getAmount(c), SwipeController.getExtraAmount(c), SwipeController.getSwiperMode(c)));
        // Sent after setResponseMap, so the 1026 handling reads this result.
        SwipeController.getHandler(c).sendEmptyMessage(1026);
    }
}
