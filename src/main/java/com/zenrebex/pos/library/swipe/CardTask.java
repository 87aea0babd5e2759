package com.zenrebex.pos.library.swipe;

/**
 * Reads the magnetic track data after a swipe off the handler thread, then posts 1022.
 */
public class CardTask implements Runnable
{
    public final SwipeHandler handler;

    public CardTask(SwipeHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        SwipeController c = handler.controller;
        SwipeController.setResponseMap(c, SwipeController.getBlueManager(c).getCardNumber());
        SwipeController.getHandler(c).sendEmptyMessage(1022);
    }
}
