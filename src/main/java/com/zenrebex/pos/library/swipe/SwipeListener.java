/*
 * Callbacks that a SwipeController client implements to receive connection, scan, card-reading and
 * status events. In the shown code, SwipeHandler calls them on its handler thread, each after its
 * message code is taken off the queue.
 */
package com.zenrebex.pos.library.swipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SwipeListener
{
    void onCancelled();
    void onConnected();
    void onConnectFailed();
    void onDisconnected();
    void onDevicesFound(List<BlueDevice> devices);
    void onScanFinished();
    void onWaiting();
    void onResult(int code, String message);
    void onInfo(String info);
    void onNumbersRead(Map<String, Integer> numbers);
    void onUnlocked();
    void onDataRead(Map<String, String> data);
    void onError2(String error);
    void onWarning(String warning);
    void onRetry();
    void onProgress(float progress);
    void onProgress();
    void onTimeout2();

    void onStarted();
    void onFinished();
    void onListRead(ArrayList<String> list);

    void onMessage(String message);
    void onDone();
    void onTagsRead(Map<String, String> tags);
    void onExtraRead(Map<String, String> extra);

    void onIdle();
    /**
     * SwipeHandler passes 3001 for message 1070 and 1001 for 1072; onErrorCode receives 9001 for
     * 1071 and 1075.
     */
    void onStatusCode(int statusCode);
    void onErrorCode(int errorCode);

    void onReset();
    void onSwipeResult(CardType cardType, boolean flag, int code, int extraCode);
}
