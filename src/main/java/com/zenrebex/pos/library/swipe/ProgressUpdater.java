package com.zenrebex.pos.library.swipe;

/**
 * Reports the firmware update progress on the handler's thread.
 */
public class ProgressUpdater implements Runnable
{
    public final SwipeController controller;

    public ProgressUpdater(SwipeController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        SwipeController.getCallback(controller).onProgress(SwipeController.getProgress(controller));
    }
}
