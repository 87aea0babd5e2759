package com.zenrebex.pos.library.swipe;

/**
 * Reports a finished firmware update on the handler's thread.
 */
public class UpdateCompleteTask implements Runnable
{
    public final FirmwareUpdateTask task;

    public UpdateCompleteTask(FirmwareUpdateTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        SwipeController.getCallback(task.controller).onDone();
    }
}
