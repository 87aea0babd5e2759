/*
 * Runs BlueManager.dealPbocStandTransTwo for a command index and data on a worker thread and
 * stores the result as the controller's response map. It then posts 1028, and SwipeHandler passes
 * that map to callHandlePbocTwoTlv on its own thread.
 */
package com.zenrebex.pos.library.swipe;

public class CommandTask implements Runnable
{
    public final int index;
    public final String data;
    public final SwipeController controller;

    public CommandTask(SwipeController controller, int index, String data)
    {
        this.controller = controller;
        this.index = index;
        this.data = data;
    }

    @Override
    public void run()
    {
        SwipeController.setResponseMap(controller, SwipeController.getBlueManager(controller).dealPbocStandTransTwo(index, data));
        SwipeController.getHandler(controller).sendEmptyMessage(1028);
    }
}
