/*
 * Dispatches controller messages by their what code on the handler's thread. Request codes 1021,
 * 1025, 1065, 1066 and 1069 start worker threads for the blocking reader calls. Result codes read
 * controller.responseMap, which the worker filled before posting, and hand it to the controller's
 * deal methods or to the listener. isTransfering is set when a 1021, 1025 or 1069 worker starts
 * and is cleared by most result and state codes; 1067, 1080 and unknown codes are ignored.
 */
package com.rentevan.pos.library.cardswipe;

import android.os.Handler;
import android.os.Message;

import com.rentevan.pos.library.util.CharUtils;

class MessageHandler extends Handler {

    final SwipeController controller;

    MessageHandler(SwipeController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message preTransMsg) {
        switch (preTransMsg.what) {
            // Codes 1001 and 1002 come from ControllerStateListener, for connection states 1 and
            // 0.
            case 1001: {
                controller.isTransfering = false;
                controller.listener.onConnected();
                break;
            }
            case 1002: {
                controller.isTransfering = false;
                controller.listener.onSwipeStopped();
                break;
            }
            case 1003: {
                controller.isTransfering = false;
                controller.listener.onError3();
                break;
            }
            // This code is sent for any connection state other than 0 or 1.
            case AFConstant.STATE_DISCONNECTED: {
                controller.isTransfering = false;
                CharUtils.logDebugTrace("CAFSwipeController", "AFConstant.STATE_DISCONNECTED");
                controller.listener.onDisconnected();
                break;
            }
            // StartCardReadTask posts 1014 once startCSwiper has returned and responseMap holds
            // its reply.
            case 1014: {
                controller.isTransfering = false;
                controller.dealOpenDevice(controller.responseMap);
                break;
            }
            case 1021: {
                controller.isTransfering = true;
                new Thread(new TrackInfoTask(this)).start();
                break;
            }
            // The result of dealTrackInfoTLV is kept in controller.extraMap; a null result means
            // onCardData is not called.
            case 1022: {
                controller.isTransfering = false;
                controller.extraMap = controller.dealTrackInfoTLV(controller.responseMap);
                if (controller.extraMap != null) {
                    controller.listener.onCardData(controller.extraMap);
                }
                break;
            }
            case 1025: {
                controller.isTransfering = true;
                new Thread(new PbocStandardTask(this)).start();
                break;
            }
            // Code 1026 is shared by PbocStandardTask and PbocAltTask; ICCARDFLAG is set to 01 on
            // the parsed map before onCardData is called, and a null map skips the callback.
            case 1026: {
                controller.isTransfering = false;
                controller.extraMap = controller.dealPBOCTransTLV(controller.responseMap);
                if (controller.extraMap != null) {
                    controller.extraMap.put("ICCARDFLAG", "01");
                    controller.listener.onCardData(controller.extraMap);
                }
                break;
            }
            case 1028: {
                controller.isTransfering = false;
                controller.dealPBOCTransTwoTLV(controller.responseMap);
                break;
            }
            // StartCSwiperTask posts 1032 with the getPinBlock reply.
            case 1032: {
                controller.isTransfering = false;
                controller.dealPinBlock(controller.responseMap);
                break;
            }
            case AFConstant.STATE_SCAN_SUCCESS: {
                CharUtils.logDebugTrace("CAFSwipeController", "AFConstant.STATE_SCAN_SUCCESS");
                controller.listener.onDevicesFound( controller.devices);
                break;
            }
            case AFConstant.STATE_SCAN_OVER: {
                CharUtils.logDebugTrace("CAFSwipeController", "AFConstant.STATE_SCAN_OVER");
                controller.listener.onScanFinished();
                break;
            }
            // Unlike 1021, 1025 and 1069, codes 1065 and 1066 leave isTransfering unchanged when
            // they start their tasks.
            case 1065: {
                new Thread(new MoneyBlockTask(this)).start();
                break;
            }
            case 1066: {
                new Thread(new PinBlockTask(this)).start();
                break;
            }
            case 1067:
                break;
            case 1068: {
                controller.isTransfering = false;
                controller.dealMoneyBlock(controller.responseMap);
                break;
            }
            case 1069: {
                controller.isTransfering = true;
                new Thread(new PbocAltTask(this)).start();
                break;
            }
            // FirmwareUpdateTask posts 1070 when the firmware file cannot be opened, skipped or
            // read in full.
            case 1070: {
                controller.isTransfering = false;
                controller.listener.onStatusCode(3001);
                break;
            }
            // FirmwareUpdateTask posts 1075 when the device answers 0002 (timeout).
            case 1075:
            // Code 1071 shares this failure path with 1075 and reports 9001 through onFailure.
            case 1071: {
                controller.isTransfering = false;
                controller.listener.onFailure(9001);
                break;
            }
            // FirmwareUpdateTask posts 1072 when the device answers 0001 at the start, block or
            // hash step.
            case 1072: {
                controller.isTransfering = false;
                controller.listener.onStatusCode(1001);
                break;
            }
            case 1073: {
                controller.isTransfering = false;
                controller.dealMacTLV(controller.responseMap);
                break;
            }
            // Like 1078 and 1079, code 1074 leaves isTransfering unchanged.
            case 1074: {
                controller.dealResponseDataMap(controller.responseMap);
                break;
            }
            case 1077: {
                controller.isTransfering = false;
                controller.dealGetESignatureLength(controller.responseMap);
                break;
            }
            case 1078: {
                controller.listener.onPinEntry();
                break;
            }
            case 1079: {
                controller.listener.onFinish();
                break;
            }
            case 1080:
                break;
            default:
                break;
        }
    }
}
