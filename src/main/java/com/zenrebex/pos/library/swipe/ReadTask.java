package com.zenrebex.pos.library.swipe;

/**
 * Started on 1065: hands the current response map to the e-signature length step (1068). The
 * library has no reader command of its own for this step.
 */
public class ReadTask implements Runnable
{
    public final SwipeHandler handler;

    public ReadTask(SwipeHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        SwipeController c = handler.controller;
        SwipeController.getHandler(c).sendEmptyMessage(1068);
    }
}
