/*
 * Converts BlueManager listener state codes into SwipeHandler message codes for one
 * SwipeController. Scan states 1 and 0 become 1063 and 1064. Device states 0 and 1, and any other
 * value, become 1002, 1001 and 1004 after the controller's connected flag is set. A message is
 * skipped whenever the controller has no handler.
 */
package com.zenrebex.pos.library.swipe;

import app.pos.protocol.CharUtils;

public class ControllerStateListener implements ManagerListener
{
    public final SwipeController controller;

    public ControllerStateListener(SwipeController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onStateChanged(int state, BlueDevice device)
    {
        CharUtils.logDebug("CAFSwipeController", "state::" + state);
        // State 1 reloads the controller's device list before the message, so onDevicesFound
        // receives the updated list; the reload runs even when there is no handler.
        if (state == 1) {
            SwipeController.callLoadDevices(controller);
            if (SwipeController.getHandler(controller) != null) {
                SwipeController.getHandler(controller)
                        .sendEmptyMessage(1063);
            }
        } else if ((state == 0) &&
                (SwipeController.getHandler(controller) != null)) {
            SwipeController.getHandler(controller)
                    .sendEmptyMessage(1064);
        }
    }

    @Override
    public void onDeviceChanged(int state, BlueDevice device)
    {
        CharUtils.logDebug("CAFSwipeController", "state::" + state);
        if (state == 0) {
            SwipeController.setConnected(controller, false);
            if (SwipeController.getHandler(controller) != null) {
                SwipeController.getHandler(controller)
                        .sendEmptyMessage(1002);
            }
        } else if (state == 1) {
            SwipeController.setConnected(controller, true);
            if (SwipeController.getHandler(controller) != null) {
                SwipeController.getHandler(controller)
                        .sendEmptyMessage(1001);
            }
        } else {
            SwipeController.setConnected(controller, false);
            if (SwipeController.getHandler(controller) != null) {
                SwipeController.getHandler(controller)
                        .sendEmptyMessage(1004);
            }
        }
    }
}
