package com.zenrebex.pos.library.swipe;

/**
 * Started on 1066: hands the current response map to the money block step (1077). The library
 * has no reader command of its own for this step.
 */
public class ResetTask implements Runnable
{
    public final SwipeHandler handler;

    public ResetTask(SwipeHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        SwipeController c = handler.controller;
        SwipeController.getHandler(c).sendEmptyMessage(1077);
    }
}
