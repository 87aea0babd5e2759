/*
 * Declares the callbacks that carry card-reader events to client code: device scan results,
 * connection changes, card insertion and card data, PIN steps, firmware progress, status codes and
 * failure codes. MessageHandler invokes many of them on controller.listener from the handler's
 * thread, after the worker tasks have finished.
 */
package com.rentevan.pos.library.cardswipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface CardSwipeCallback {
    void onScanFinished();

    void onDevicesFound(List<ScannedDevice> devicesMAC);

    void onConnected();

    void onSwipeStopped();

    void onDisconnected();

    void onError3();

    void onWaitingForCard();

    void startCardRead(ReadMode readMode, boolean autoDetect, int slotID, int amount);

    void onKeyInfo(Map<String, String> mapResult);

    void onCounters(Map<String, Integer> mapResult);

    void onPinRequired();

    void onCardData(Map<String, String> mapReval);

    /**
     * MessageHandler passes 9001 here for messages 1071 and 1075, while onStatusCode receives 3001
     * for message 1070 and 1001 for message 1072.
     */
    void onFailure(int code);

    void onStatusCode(int code);

    void onMessage(String messg);

    void onCardInserted();

    void onEvent(int errorCode, String msg);

    void onCardRemoved();

    void onResponseMap(Map<String, String> map);

    void onUid(String message);

    void onTimeout3();

    void onProgress(float progressBytes);

    void onStart();

    void onReset();

    void onWarning(String warning);

    void onRecords(ArrayList<String> tags);

    void onResponse(String responseData);

    void onPinVerified();

    void onPinEntry();

    void onFinish();
}
