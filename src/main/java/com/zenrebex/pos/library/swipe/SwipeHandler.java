/*
 * Delivers SwipeController results on the thread whose Looper it was created on, turning message
 * codes posted by listeners and worker tasks into SwipeListener callbacks. Workers store their
 * result in the controller's response map before posting, and the matching case reads that map
 * here. Most result codes clear the controller's busy flag before the callback. Codes 1021, 1025
 * and 1069 set the flag and start a worker, and codes not listed are ignored.
 */
package com.zenrebex.pos.library.swipe;

import android.os.Handler;
import android.os.Message;

import app.pos.protocol.CharUtils;

public class SwipeHandler extends Handler
{
    public final SwipeController controller;

    public SwipeHandler(SwipeController controller)
    {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // 1001, 1002 and 1004 come from ControllerStateListener. Each of these, and 1003, ends
            // a pending operation, so each clears busy.
            case 1001:
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onConnected();
                break;
            case 1002:
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onConnectFailed();
                break;
            case 1003:
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onCancelled();
                break;
            case 1004:
                SwipeController.setBusy(controller, false);
                CharUtils.logDebug("CAFSwipeController", "AFConstant.STATE_DISCONNECTED");
                SwipeController.getCallback(controller).onDisconnected();
                break;
            // Scan messages leave the busy flag unchanged.
            case 1064:
                CharUtils.logDebug("CAFSwipeController", "AFConstant.STATE_SCAN_OVER");
                SwipeController.getCallback(controller).onScanFinished();
                break;
            // 1067 and 1080 are accepted and ignored.
            case 1067:
                break;
            case 1063:
                CharUtils.logDebug("CAFSwipeController", "AFConstant.STATE_SCAN_SUCCESS");
                // The list comes from the controller after ControllerStateListener reloaded it for
                // state 1.
                SwipeController.getCallback(controller).onDevicesFound(SwipeController.getDevices(controller));
                break;

            case 1078:
                SwipeController.getCallback(controller).onReset();
                break;
            case 1079:
                SwipeController.getCallback(controller).onFinished();
                break;
            case 1080:
                break;
            // 1014, 1028 and 1032 are posted by StartSwipeTask, CommandTask and
            // StartSwipeWithModeTask after each has stored the response map.
            case 1014:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandleOpenDevice(controller, SwipeController.getResponseMap(controller));
                break;
            case 1028:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandlePbocTwoTlv(controller, SwipeController.getResponseMap(controller));
                break;
            case 1032:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandlePinBlock(controller, SwipeController.getResponseMap(controller));
                break;
            case 1022:
                SwipeController.setBusy(controller, false);
                // The parsed map is kept as the controller's pending map; a null parse result
                // gives no callback.
                SwipeController.setPendingMap(controller, SwipeController.callParseTrackInfoTlv(controller, SwipeController.getResponseMap(controller)));
                if (SwipeController.getPendingMap(controller) != null) {
                    SwipeController.getCallback(controller).onDataRead(SwipeController.getPendingMap(controller));
                }
                break;
            case 1026:
                SwipeController.setBusy(controller, false);
                SwipeController.setPendingMap(controller, SwipeController.callParsePbocTlv(controller, SwipeController.getResponseMap(controller)));
                if (SwipeController.getPendingMap(controller) != null) {
                    // The PBOC parse result is tagged ICCARDFLAG "01" before delivery; the track
                    // result from 1022 carries no such tag.
                    SwipeController.getPendingMap(controller).put("ICCARDFLAG", "01");
                    SwipeController.getCallback(controller).onDataRead(SwipeController.getPendingMap(controller));
                }
                break;
            case 1021:
                SwipeController.setBusy(controller, true);
                // Busy is set before the worker starts, so it is already true while CardTask runs;
                // the task receives this handler, not the controller.
                new Thread(new CardTask(this)).start();
                break;
            case 1070:
                // 1070 and 1072 report the fixed status codes 3001 and 1001 to the listener.
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onStatusCode(3001);
                break;
            case 1072:
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onStatusCode(1001);
                break;
            case 1068:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandleEsignLength(controller, SwipeController.getResponseMap(controller));
                break;
            case 1025:
                SwipeController.setBusy(controller, true);
                new Thread(new PairTask(this)).start();
                break;
            case 1069:
                SwipeController.setBusy(controller, true);
                new Thread(new OperationTask(this)).start();
                break;
            // FirmwareUpdateTask posts 1075 when the device answers 0002 (timeout).
            case 1075:
            // 1071 takes the same error path as 1075, so both give onErrorCode 9001.
            case 1071:
                SwipeController.setBusy(controller, false);
                SwipeController.getCallback(controller).onErrorCode(9001);
                break;
            case 1073:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandleOpenDevice(controller, SwipeController.getResponseMap(controller));
                break;
            case 1065:
                // 1065 and 1066 start their workers without touching the busy flag.
                new Thread(new ReadTask(this)).start();
                break;
            case 1066:
                new Thread(new ResetTask(this)).start();
                break;
            case 1077:
                SwipeController.setBusy(controller, false);
                SwipeController.callHandleMoneyBlock(controller, SwipeController.getResponseMap(controller));
                break;
            case 1074:
                // 1074 passes the response map on without changing busy.
                SwipeController.callHandleResponseData(controller, SwipeController.getResponseMap(controller));
        }
    }
}
