/*
 * Drives a Bluetooth card reader for a SwipeListener: each public entry point checks the connected
 * and busy flags, calls BlueManager, and turns the returned string map into listener callbacks.
 * Device replies share one shape: key "0000" holds a result code, "0001" and "0002" map to failure
 * callbacks, and other codes carry data under hex tag keys. Short queries run inline on the
 * caller's thread and clear busy themselves, while connecting, swiping, PIN entry, commands and
 * firmware update start worker tasks that are handed this controller. Private parsers and
 * handlers, reached through the static bridge methods at the end, decode card, PIN, amount,
 * signature and EMV replies and may post follow-up messages to the handler.
 */
package com.zenrebex.pos.library.swipe;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.bluetooth2.BlueManager;
import app.pos.protocol.CharUtils;
import app.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State is shared between caller threads and worker tasks through public fields and static
 * bridges; in the shown code the busy flag is the only guard against overlapping device calls.
 */
public class SwipeController {

    public Context context = null;
    public SwipeListener callback = null;
    public BlueManager blueManager = null;

    public BluetoothAdapter bluetoothAdapter = null;

    /**
     * Copy of BlueManager's device list, cleared and refilled by loadDevices.
     */
    public List<BlueDevice> devices = new ArrayList<>();
    /**
     * Last reply held by the controller; handleEsignLength overwrites it with each signature
     * chunk, and handleResponseData reads it instead of its own argument.
     */
    public Map<String, String> responseMap = null;
    /**
     * Written and read only through the setPendingMap and getPendingMap bridges in the shown code.
     */
    public Map<String, String> pendingMap = null;

    /**
     * Set by setSwiperParameters; getPinBlock refuses to run with status 2007 while it equals 3.
     */
    public int transType = 0;

    public String amount = "";

    public String extraAmount = "";
    /**
     * Card kind from the last open-device reply; null until one arrives, and getPinBlock requires
     * it to be set.
     */
    public CardType cardType;
    /**
     * Card number with every 'F' removed, refreshed by parseTrackInfoTlv and parsePbocTlv.
     */
    public String cardNumber = "";
    /**
     * 1 when the last card was read contactless, 0 otherwise; handlePinBlock only posts follow-ups
     * when it is 1.
     */
    public int contactless = 0;
    /**
     * 0 to 3, taken from reply codes 9080 to 9083 in handleOpenDevice and reset to 0 on each
     * card-type reply.
     */
    public int iccMode = 0;

    /**
     * Set to 1 for reply codes 9080 to 9083 and reset to 0 on each card-type reply; passed
     * unchanged to onSwipeResult.
     */
    public int pinFlag = 0;

    /**
     * Set before each device call and cleared after it; any entry point that finds it true reports
     * 1008 instead of talking to the reader.
     */
    public boolean busy = false;

    public boolean wasConnected = false;
    public boolean inputActive = false;

    /**
     * Derived in getDeviceInfo from the first four characters of the firmware version.
     */
    public boolean isAfDevice = false;

    /**
     * Only changed through the setConnected bridge; most entry points answer onIdle while it is
     * false.
     */
    public boolean connected = false;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to BlueManager.getInstance.
     */
    public ManagerListener deviceListener = new ControllerStateListener(this);
    public Handler handler = new SwipeHandler(this);

    public int retryCount = 0;

    /**
     * Records the last mode given to setSwiperParameters, even a mode that was rejected.
     */
    public int swiperMode = 0;

    /**
     * Default 3 is also the fallback for any PIN-type combination that startTransaction does not
     * recognise.
     */
    public int pinType = 3;

    public int spareCounter = 0;
    /**
     * Static, so these firmware counters are shared by every controller instance; updateFirmware
     * zeroes all three before it checks anything.
     */
    public static long transferredBytes = 0;
    public static long totalBytes = 0;
    public static long chunkCount = 0;
    /**
     * Last firmware progress value; updateFirmwareProgress posts an update only when a new value
     * differs from it.
     */
    public float progress;
    public static List<String> pendingLines = new ArrayList();
    public static List<String> pendingEntries = new ArrayList();

    /**
     * BluetoothAdapter.getDefaultAdapter gives the system's single local adapter; the BlueManager
     * instance comes from a factory that receives this controller's listener.
     */
    public SwipeController(Context context, SwipeListener callback) {
        this.context = context;
        this.callback = callback;
        this.blueManager = BlueManager.getInstance(this.context, this.deviceListener);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts a background bond-or-connect task and returns at once; the outcome reaches the caller
     * through the listener, not a return value.
     */
    public void connectDevice(int mode, String address, long timeout) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter connectDevice ......");
        // A second call while a task is running is dropped silently, with only a log line and no
        // callback.
        if (this.busy) {
            CharUtils.logDebugMessage("CAFSwipeController", "return because isTransfering...");
            return;
        }
        this.busy = true;
        // With Bluetooth switched off no task runs, so busy is cleared here and 1003 is reported.
        if (!this.bluetoothAdapter.isEnabled()) {
            this.callback.onStatusCode(1003);
            this.busy = false;
            return;
        }
        // busy stays true after this method returns; it is cleared only by something that writes
        // the field, such as the setBusy bridge.
        new Thread(new BondOrConnectTask(this, mode, address, timeout)).start();
    }

    /**
     * Cancels any running transfer before closing the connector; the connected flag is not changed
     * here.
     */
    public void disconnectDevice() {
        CharUtils.logDebugMessage("CAFSwipeController", "enter disconnectDevice ......");
        CharUtils.logDebugMessage("CAFSwipeController", new StringBuilder("enter disconnectDevice mBlueManager is ").append(this.blueManager).toString());
        if (this.blueManager != null) {
            CharUtils.logDebugMessage("CAFSwipeController", "mBlueManager != null");
            this.blueManager.cancelTrans();
            this.blueManager.connector.disconnect();
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Runs the device-info query synchronously on the caller's thread and reports the result
     * through onTagsRead or a status or error callback.
     */
    public void getDeviceInfo() {
        CharUtils.logDebugMessage("CAFSwipeController", "enter getDeviceInfo ...202112201500");
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
        } else {
            this.busy = true;
            // busy is held only for the blocking BlueManager call, so a concurrent caller sees
            // 1008 during it.
            Map<String, String> resMap = this.blueManager.getDeviceInfo();
            this.busy = false;
            if (resMap == null) {
                CharUtils.logDebugMessage("CAFSwipeController", "getDeviceInfo...resMap is null");
                this.callback.onStatusCode(3003);
                return;
            }
            // Every reply map carries its result code under key "0000"; "0001" means failure
            // (1001) and "0002" a device error (9001 here).
            String errorCode = resMap.get("0000");

            String w01;
            Map<String, String> tmp;
            if ("0001".equals(errorCode)) {
                this.callback.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                this.callback.onErrorCode(9001);
            } else {
                // Device tags are renamed for the listener: for example "01" becomes TERMINALSN
                // and "06" becomes KSN; DEVRANDOM is added only when tag "09" is present.
                tmp = new HashMap();
                tmp.put("TERMINALSN", resMap.get("01"));
                tmp.put("INIT", resMap.get("02"));
                tmp.put("KSN", resMap.get("06"));
                tmp.put("MPOS", resMap.get("08"));
                if (resMap.containsKey("09")) {
                    tmp.put("DEVRANDOM", resMap.get("09"));
                }

                w01 = resMap.get("0C");
                tmp.put("FIRMWARE_VERSION", w01);

                // A null or empty firmware version makes isAfDevice false; otherwise its first
                // four characters are compared with "4146".
                if (w01 != null && w01.length() != 0) {
                    if (w01.substring(0, 4).equals("4146")) {
                        this.isAfDevice = true;
                    } else {
                        this.isAfDevice = false;
                    }
                } else {
                    this.isAfDevice = false;
                }

                this.callback.onTagsRead(tmp);
            }
        }
    }

    /**
     * Reads battery level and charge state synchronously; a null reply and a reply missing either
     * tag both give 4006.
     */
    public void getBatteryInfo() {
        CharUtils.logDebugMessage("CAFSwipeController", "enter getBatteryInfo ...");
        String errorCode;
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
        } else {
            this.busy = true;
            Map<String, String> resMap = this.blueManager.getBatteryInfo();
            this.busy = false;
            if (resMap == null) {
                CharUtils.logDebugMessage("CAFSwipeController", "getBatteryInfo...resMap is null");
                this.callback.onStatusCode(4006);
            } else {
                errorCode = resMap.get("0000");
                if ("0001".equals(errorCode)) {
                    this.callback.onStatusCode(1001);
                } else if ("0002".equals(errorCode)) {
                    this.callback.onErrorCode(9001);
                } else {
                    Map<String, Integer> tmp = new HashMap();
                    if (resMap.containsKey("04") && resMap.containsKey("05")) {
                        // Both tags are parsed as decimal integers and delivered together through
                        // onNumbersRead.
                        tmp.put("BATTERY_POWER", Integer.parseInt(resMap.get("04")));
                        tmp.put("BATTERY_CHARGE_STATUS", Integer.parseInt(resMap.get("05")));
                        this.callback.onNumbersRead(tmp);
                    } else {
                        this.callback.onStatusCode(4006);
                    }

                }
            }
        }
    }

    /**
     * Sends a TLV string to the reader synchronously; success is reported through onUnlocked, a
     * null reply as 1001 and a device error as 9021.
     */
    public void setEmvTlvData(String data) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter setEMVTlvData ...");
        String errorCode;
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
        } else {
            this.busy = true;
            Map<String, String> setEMVTlvDataResMap = this.blueManager.setEmvTlvData(data);
            this.busy = false;
            if (setEMVTlvDataResMap == null) {
                CharUtils.logDebugMessage("CAFSwipeController", "setEMVTlvData is null");
                this.callback.onStatusCode(1001);
            } else {
                errorCode = setEMVTlvDataResMap.get("0000");
                if ("0001".equals(errorCode)) {
                    this.callback.onStatusCode(1001);
                } else if ("0002".equals(errorCode)) {
                    this.callback.onErrorCode(9021);
                } else {
                    this.callback.onUnlocked();
                }

            }
        }
    }

    /**
     * Requests TLV data synchronously; besides the usual failures, "0005" triggers onStarted, and
     * any other code, including a missing one, passes tag "01" to onError2.
     */
    public void getEmvTlvDataList(String data) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter getEMVTlvDataList ...");
        String errorCode;
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
            CharUtils.logDebugMessage("CAFSwipeController", "ERROR 1008  The device is communicating ...");
        } else {
            this.busy = true;
            Map<String, String> getEMVTlvDataListResMap = this.blueManager.getEmvTlvDataList(data);
            this.busy = false;
            if (getEMVTlvDataListResMap == null) {
                CharUtils.logDebugMessage("CAFSwipeController", "getEMVTlvDataListResMap is null");
                this.callback.onStatusCode(1001);
            } else {
                errorCode = getEMVTlvDataListResMap.get("0000");
                if ("0001".equals(errorCode)) {
                    this.callback.onStatusCode(1001);
                } else if ("0002".equals(errorCode)) {
                    this.callback.onErrorCode(9020);
                } else if ("0005".equals(errorCode)) {
                    this.callback.onStarted();
                } else {
                    String w01 = getEMVTlvDataListResMap.get("01");
                    this.callback.onError2(w01);
                }

            }
        }
    }

    /**
     * Fetches the reader's log synchronously and hands the parsed send/receive lines to
     * onListRead.
     */
    public void getEmvLogs() {
        CharUtils.logError("CAFSwipeController", "enter getEMVLogs ......");
        String errorCode;
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
        } else {
            this.busy = true;
            Map<String, String> deviceLogMap = this.blueManager.getDeviceLog();
            this.busy = false;
            if (deviceLogMap == null) {
                this.callback.onStatusCode(1001);
            } else {
                errorCode = deviceLogMap.get("0000");
                if ("0001".equals(errorCode)) {
                    this.callback.onStatusCode(1001);
                    CharUtils.logError("CAFSwipeController", "AFErrorCode.AF_ERROR_CODE_FAILED");
                } else if ("0002".equals(errorCode)) {
                    this.callback.onErrorCode(9013);
                } else {

                    String w01 = deviceLogMap.get("LOG_DATA");
                    CharUtils.logError("CAFSwipeController", new StringBuilder("deviceLogMap:\n").append(w01).toString());
                    // The raw LOG_DATA value is split into "S:" and "R:" entries by
                    // parseDeviceLog.
                    ArrayList<String> list = parseDeviceLog(w01);
                    this.callback.onListRead(list);

                }
            }
        }
    }

    /**
     * Mode 1 stores value as a decimal transType; mode 2 converts it to hexadecimal text and
     * stores those digits read as decimal; any other mode reports 1001.
     */
    public void setSwiperParameters(int mode, Object value) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter setSwiperParameters ......");
        this.swiperMode = mode;
        switch (mode) {
            case 1:
                this.transType = Integer.parseInt(String.valueOf(value));
                return;
            case 2:
                // For example 18 gives hex "12", so transType becomes 12; 10 gives "a", which
                // fails the digits-only check and reports 1001 without changing transType.
                String hexValue = Integer.toHexString(Integer.parseInt(String.valueOf(value)));
                if (!hexValue.matches("^[0-9]+$")) {
                    this.callback.onStatusCode(1001);
                    return;
                }
                this.transType = Integer.parseInt(hexValue);
                CharUtils.logInfo("CAFSwipeController", LogHelper.newBuilder("mTransType:").append(this.transType).toString());
                return;
            default:
                this.callback.onStatusCode(1001);
        }
    }

    /**
     * Records amounts and PIN type, marks the controller busy and starts the swipe task; results
     * arrive later through the listener.
     */
    public void startTransaction(String amount, String extraAmount, long timeout, int[] pinTypes, boolean isPhoneNeeded) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter startPos ......");
        String joined;
        if (!this.connected) {
            this.callback.onIdle();
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
        } else {
            // A null or empty amount is stored as "0.00", as is a null or empty extra amount.
            if (amount != null && !"".equals(amount)) {
                this.amount = amount;
            } else {
                this.amount = "0.00";
            }

            if (extraAmount != null && !"".equals(extraAmount)) {
                this.extraAmount = extraAmount;
            } else {
                this.extraAmount = "0.00";
            }

            // A single PIN type is used as given; pairs are joined and matched in either order:
            // {1,4} gives 5, {2,4} gives 6, {1,2} gives 7, anything else, including three or more
            // entries such as "142", gives 3.
            if (pinTypes.length == 1) {
                this.pinType = pinTypes[0];
            } else if (pinTypes.length >= 2) {
                joined = joinDigits(pinTypes);
                if (!"14".equals(joined) && !"41".equals(joined)) {
                    if (!"24".equals(joined) && !"42".equals(joined)) {
                        if (!"12".equals(joined) && !"21".equals(joined)) {
                            this.pinType = 3;
                        } else {
                            this.pinType = 7;
                        }
                    } else {
                        this.pinType = 6;
                    }
                } else {
                    this.pinType = 5;
                }
            } else if (pinTypes.length == 0) {
                this.pinType = 3;
            } else {
                this.pinType = 3;
            }

            // onProgress is called on the caller's thread before the task starts, with busy
            // already set so that overlapping calls get 1008.
            this.busy = true;
            this.callback.onProgress();
            new Thread(new StartSwipeTask(this, timeout, isPhoneNeeded)).start();
        }
    }

    /**
     * Converts a hex key string to bytes and sends it to the reader synchronously; the boolean
     * result is BlueManager's answer, while input errors report 2004 and return false.
     */
    public boolean importMainKey(String keyValue, int keyLen, int mainKeyIndex) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter importMainKey ......");
        if (!this.connected) {
            this.callback.onIdle();
            return false;
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
            return false;
        } else if (keyValue != null && keyValue.length() != 0) {
            // The key buffer is half the hex length, so "00112233" yields 4 bytes copied from the
            // converted array.
            byte[] mainKey = new byte[keyValue.length() / 2];
            byte[] tmp;
            if ((tmp = CharUtils.hexToBytes(keyValue)) == null) {
                this.callback.onStatusCode(2004);
                return false;
            } else {
                System.arraycopy(tmp, 0, mainKey, 0, mainKey.length);
                this.busy = true;
                boolean isSuccess = this.blueManager.sendPinRequest(mainKeyIndex, mainKey, keyLen);
                this.busy = false;
                return isSuccess;
            }
        } else {
            this.callback.onStatusCode(2004);
            return false;
        }
    }

    /**
     * Each of the three working keys is optional; a null key is sent as null with length 0, and a
     * key that fails hex conversion aborts the whole call with 2004.
     */
    public boolean importWorkingKey(String macKey, String pinKey, String trackKey, int length, int macAlgo) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter importWorkingKey ......");
        if (!this.connected) {
            this.callback.onIdle();
            return false;
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
            return false;
        } else {
            int macLength = 0;
            int pinLength = 0;
            int trackLength = 0;

            byte[] macKeyValue = null;
            byte[] pinKeyValue = null;
            byte[] trackKeyValue = null;
            if (macKey != null) {
                macLength = macKey.length() / 2;
                if ((macKeyValue = CharUtils.hexToBytes(macKey)) == null) {
                    this.callback.onStatusCode(2004);
                    return false;
                }
            }

            if (pinKey != null) {
                pinLength = pinKey.length() / 2;
                if ((pinKeyValue = CharUtils.hexToBytes(pinKey)) == null) {
                    this.callback.onStatusCode(2004);
                    return false;
                }
            }

            if (trackKey != null) {
                trackLength = trackKey.length() / 2;
                if ((trackKeyValue = CharUtils.hexToBytes(trackKey)) == null) {
                    this.callback.onStatusCode(2004);
                    return false;
                }
            }

            // At least one key must have a non-zero byte length; all null or all empty strings
            // report 2004 without contacting the reader.
            if (trackLength == 0 && macLength == 0 && pinLength == 0) {
                this.callback.onStatusCode(2004);
                return false;
            } else {
                this.busy = true;
                boolean isSuccess = this.blueManager.sendCardCommand(macAlgo, macKeyValue, pinKeyValue, trackKeyValue, length);
                this.busy = false;
                return isSuccess;
            }
        }
    }

    /**
     * Accepts only non-empty, even-length hex track data; the reply goes through parseMacTlv, so
     * device errors trigger a callback and return null.
     */
    public String getEncTrack(String data, int length, int keyIndex) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter getEncTrack ......");
        if (!this.connected) {
            this.callback.onIdle();
            return null;
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
            return null;
        } else if (data != null && data.length() != 0 && data.length() % 2 == 0) {
            this.busy = true;
            byte[] trackByte = CharUtils.hexToBytes(data);
            Map<String, String> getEncTrackResMap = this.blueManager.getEncTrack(trackByte, keyIndex);
            this.busy = false;
            CharUtils.logDebugMessage("CAFSwipeController", LogHelper.newBuilder("getEncTrackResMap:").append(getEncTrackResMap.toString()).toString());
            return this.parseMacTlv(getEncTrackResMap);
        } else {
            this.callback.onStatusCode(1001);
            return null;
        }
    }

    /**
     * Accepts null, empty or hex-only data (odd length included) and starts the command task;
     * unlike most entry points it does not check connected or busy itself.
     */
    public void sendCommand(int command, String data) {
        if (data != null && data.length() != 0 && !data.matches("^[A-Fa-f0-9]+$")) {
            this.callback.onStatusCode(2004);
        } else {
            new Thread(new CommandTask(this, command, data)).start();
        }
    }

    /**
     * Preconditions run in order: connection, busy, a card already read, transType not 3, a
     * non-empty amount, then the key-index rules; each failure reports a status and returns.
     */
    public void getPinBlock(int mode, int[] keyIndexes, int reserved, boolean isEncrypted, int maxPinLength) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter getPinBlock ......");
        if (!this.connected) {
            this.callback.onIdle();
            return;
        } else if (this.busy) {
            this.callback.onStatusCode(1008);
            return;
        }
        if (cardType == null) {
            this.callback.onStatusCode(2007);
            return;
        }
        if (this.transType == 3) {
            this.callback.onStatusCode(2007);
            return;
        }
        if (this.amount == null || this.amount.length() == 0) {
            this.callback.onStatusCode(2007);
            return;
        }
        if (keyIndexes == null || keyIndexes.length <= 0) {
            this.callback.onStatusCode(4004);
            return;
        }
        // A single key index is accepted only when it is 0: {0} and {5,6} proceed, {5} reports
        // 4004.
        if (keyIndexes[0] != 0 && keyIndexes.length <= 1) {
            this.callback.onStatusCode(4004);
        } else {
            this.busy = true;
            new Thread(new StartSwipeWithModeTask(this, mode, keyIndexes, isEncrypted, maxPinLength)).start();
        }
    }

    /**
     * Starts firmware upload on a worker thread; progress counters are zeroed first, so even a
     * rejected call resets them.
     */
    public void updateFirmware(String filePath) {

        CharUtils.logDebugMessage("CAFSwipeController", new StringBuilder("enter updateFirmware_toDevice ......filePath = ").append(filePath).toString());
        transferredBytes = 0L;
        totalBytes = 0L;
        chunkCount = 0L;
        this.progress = 0.0F;
        // TextUtils.isEmpty already covers null and "", and this case is reported through handler
        // message 1070 rather than a direct callback.
        if (TextUtils.isEmpty(filePath) || "".equals(filePath)) {
            this.handler.sendEmptyMessage(1070);
            return;
        }

        if (!this.connected) {
            // Only this method checks callback for null before using it.
            if (this.callback != null) {
                this.callback.onIdle();
            }

        } else if (this.busy) {
            if (this.callback != null) {
                this.callback.onStatusCode(1008);
            }

        } else {
            new Thread(new FirmwareUpdateTask(this, filePath)).start();
        }

    }

    /**
     * Splits the log on "533A" and ignores the text before the first marker; each record is split
     * on "523A", its first piece gets "S:" and its second "R:", and further pieces are dropped.
     */
    private ArrayList<String> parseDeviceLog(String logData) {
        String str2 = "523A";
        String[] records = logData.split("533A");
        ArrayList<String> list = new ArrayList<>();
        list.clear();

        // For example "xx533AAA523ABB" splits into "xx" and "AA523ABB", producing ["S:AA",
        // "R:BB"]; empty records add nothing.
        for (int i = 1; i < records.length; ++i) {
            String line;
            if ((line = records[i]).length() > 0) {
                String[] parts = line.split(str2);

                for (int j = 0; j < parts.length; ++j) {
                    switch (j) {
                        case 0:
                            list.add(LogHelper.newBuilder("S:").append(parts[j]).toString());
                            break;
                        case 1:
                            list.add(LogHelper.newBuilder("R:").append(parts[j]).toString());
                            break;
                    }
                }
            }
        }

        return list;
    }

    /**
     * Appends each int in decimal with no separator, so {1,4} gives "14" and {12,4} gives "124";
     * an empty array gives "".
     */
    public static String joinDigits(int[] digits) {
        StringBuffer sb = new StringBuffer();

        for (int digit = 0; digit < digits.length; ++digit) {
            sb.append(digits[digit]);
        }

        return sb.toString();
    }

    /**
     * Only a changed value is stored and posted to the handler, so repeated reports of the same
     * percentage cause no extra UI work.
     */
    private void updateFirmwareProgress(float progress) {
        CharUtils.logDebugMessage("CAFSwipeController", "enter dealUpdateFirmwareProgress ......");
        if (progress != this.progress) {
            this.progress = progress;
            this.handler.post(new ProgressUpdater(this));
        }
    }

    /**
     * Clears first, so the list mirrors BlueManager's current devices without duplicates from
     * earlier loads.
     */
    private void loadDevices() {
        devices.clear();
        for (BlueDevice device : blueManager.devices) {
            CharUtils.logError("CAFSwipeController", LogHelper.newBuilder("address::").append(device.getAddress()).toString());
            devices.add(device);
        }
    }



    /**
     * Decodes the open-device reply: failures, waiting and cancel map to callbacks, a "0000" reply
     * sets card state and calls onSwipeResult, and any other code is passed to onMessage.
     */
    private void handleOpenDevice(Map<String, String> m) {
        String errorCode;
        int cardType;
        CharUtils.logDebugMessage("CAFSwipeController", "dealOpenDevice...");
        if (m == null) {
            CharUtils.logDebugMessage("CAFSwipeController", "dealOpenDevice...tMap is null");
            this.callback.onStatusCode(1001);
        } else {
            errorCode = m.get("0000");
            if ("0001".equals(errorCode)) {
                this.callback.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                this.callback.onErrorCode(9003);
            } else if ("0006".equals(errorCode)) {
                this.callback.onWaiting();
            } else if ("0007".equals(errorCode)) {
                this.callback.onCancelled();
            } else if ("0000".equals(errorCode)) {
                String w01 = m.get("01");
                // When tag "01" is missing, no callback is made at all; a non-numeric value throws
                // NumberFormatException, unlike tag "02", whose parse error is caught.
                if (w01 != null) {
                    cardType = Integer.parseInt(w01);
                    // pinFlag and iccMode restart at 0 for every card, but contactless is set only
                    // in the branches below, so an IC reply with no "02" tag or an unlisted code
                    // keeps the previous card's value.
                    pinFlag = 0;
                    iccMode = 0;
                    if (cardType == 2) {//IC卡
                        this.cardType = CardType.IC_CARD;
                        String w02 = m.get("02");
                        if (w02 != null) {
                            try {
                                int resultCode = Integer.parseInt(w02);
                                // 9000 means a contact read; 9080 to 9083 mean contactless with
                                // PIN and iccMode 0 to 3; 9099 means contactless without PIN;
                                // other numbers change nothing.
                                switch (resultCode) {
                                    case 9000:
                                        contactless = 0;
                                        break;
                                    case 9080:
                                        contactless = 1;
                                        iccMode = 0;
                                        pinFlag = 1;
                                        break;
                                    case 9081:
                                        contactless = 1;
                                        iccMode = 1;
                                        pinFlag = 1;
                                        break;
                                    case 9082:
                                        contactless = 1;
                                        iccMode = 2;
                                        pinFlag = 1;
                                        break;
                                    case 9083:
                                        contactless = 1;
                                        iccMode = 3;
                                        pinFlag = 1;
                                        break;
                                    case 9099:
                                        contactless = 1;
                                        pinFlag = 0;
                                        break;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                this.callback.onMessage(w02);
                            }
                        }
                    } else if (cardType == 1) {//磁卡
                        this.cardType = CardType.MAGNETIC_CARD;
                        this.contactless = 0;//是否非接
                    } else if (cardType == 3) {//非接
                        this.cardType = CardType.RF_CARD;
                        this.contactless = 1;
                    } else {
                        // An unknown card type returns before onSwipeResult, so no card state is
                        // reported to the listener.
                        this.callback.onStatusCode(1001);
                        return;
                    }

                    // The listener is told first; the follow-up message is posted only when no
                    // device call is in progress.
                    this.callback.onSwipeResult(this.cardType, this.contactless == 1, this.pinFlag, this.iccMode);
                    // A contact IC card queues message 1025 and a magnetic card 1021; contactless
                    // IC and RF cards queue nothing here.
                    if (this.contactless == 0 && cardType == 2) {
                        if (!this.busy) {
                            this.handler.sendEmptyMessage(1025);
                        }
                    } else if (cardType == 1 && !this.busy) {
                        this.handler.sendEmptyMessage(1021);
                    }
                }
            } else {
                this.callback.onMessage(errorCode);
            }

        }
    }

    /**
     * Builds a card-info map from a track reply or returns null after reporting a failure;
     * NEEDINSERTICC tells the caller whether a chip insert is needed.
     */
    private Map<String, String> parseTrackInfoTlv(Map<String, String> map) {
        HashMap cardInfo = new HashMap();
        CharUtils.logDebugMessage("CAFSwipeController", "getTrackInfoTLV...");
        String errorCode = map.get("0000");
        String w01;
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9004);
        } else if ("0003".equals(errorCode)) {
            this.callback.onStatusCode(2005);
        } else if ("0005".equals(errorCode)) {
            // Code "0005" returns a map holding only NEEDINSERTICC = "1", with no card data.
            cardInfo.put("NEEDINSERTICC", "1");
            return cardInfo;
        } else {
            cardInfo.put("NEEDINSERTICC", "0");
            w01 = map.get("01");
            // Any value of tag "01" other than "00", including a missing tag, ends in 1002.
            if (w01 != null && "00".equals(w01)) {
                String w02 = map.get("02");

                // "00" keeps the default NEEDINSERTICC of "0", "01" sets it to "1", and anything
                // else is only logged.
                if (w02 != null) {//推荐交易方式
                    if ("00".equals(w02)) {
                        cardInfo.put("NEEDINSERTICC", "0");// 刷卡
                    } else if ("01".equals(w02)) {
                        cardInfo.put("NEEDINSERTICC", "1");// 插入IC卡
                    } else {
                        CharUtils.logError("CAFSwipeController", "ERROR-Abnormal response data");
                    }
                }

                String w05 = map.get("05");
                if (w05 != null) {

                    // Every uppercase 'F' is removed, not only trailing padding, so "6222FFFF"
                    // becomes "6222".
                    this.cardNumber = w05.replaceAll("F", "");
                    cardInfo.put("CARDNUMBER", this.cardNumber);
                    String w06 = map.get("06");
                    if (w06 != null) {//有效期
                        cardInfo.put("EXPIRED", w06);
                        String w08 = map.get("08");
                        // Tag "08" must be present, non-empty and neither "00" nor "FF", otherwise
                        // 2002 is reported and null returned.
                        if (w08 != null && w08.length() != 0 && !"00".equals(w08) && !"FF".equals(w08)) {
                            map.get("09");
                            w01 = map.get("0A");
                            if (w01 != null && w01.length() > 0) {
                                // For example "123456D789FF" becomes "123456D789" with
                                // TRACK2LENGTH "10"; track 3 is stored unaltered with its raw
                                // length.
                                String track2 = w01.replaceAll("F", "");
                                cardInfo.put("TRACK2", track2);
                                cardInfo.put("TRACK2LENGTH", String.valueOf(track2.length()));
                            }

                            w01 = map.get("0B");
                            if (w01 != null) {
                                cardInfo.put("TRACK3", w01);
                                cardInfo.put("TRACK3LENGTH", String.valueOf(w01.length()));
                            }

                            // only the keys are logged, card data stays out of the log
                            CharUtils.logInfo("CAFSwipeController", LogHelper.newBuilder("cardInfo：").append(cardInfo.keySet().toString()).toString());
                            return cardInfo;
                        } else {
                            this.callback.onStatusCode(2002);
                            return null;
                        }
                    } else {
                        this.callback.onStatusCode(1002);
                        return null;
                    }
                } else {
                    this.callback.onStatusCode(1002);
                    return null;
                }
            } else {
                this.callback.onStatusCode(1002);
                return null;
            }
        }

        // Reached only after a "0001", "0002" or "0003" code has already been reported.
        return null;
    }

    /**
     * Returns tag "01" for any code other than "0001" or "0002", including a missing code; those
     * two report 1001 or 9005 and give null.
     */
    private String parseMacTlv(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealMacTLV...");
        String errorCode = map.get("0000");
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9005);
        } else {
            return map.get("01");
        }

        return null;
    }

    /**
     * Only reports status: failures, waiting and cancel map to callbacks, and any other code is
     * just logged.
     */
    private void handleScreenMessage(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealScreenDisplayMsgForListener...");
        if (map == null) {
            this.callback.onStatusCode(1001);
        } else {
            String errorCode = map.get("0000");
            if ("0001".equals(errorCode)) {
                this.callback.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                this.callback.onErrorCode(9007);
            } else if ("0006".equals(errorCode)) {
                this.callback.onWaiting();
            } else if ("0007".equals(errorCode)) {
                this.callback.onCancelled();
            } else {
                CharUtils.logDebugMessage("CAFSwipeController", "MSG Success........");
            }

        }
    }

    /**
     * On success wraps tag "01" as PINBLOCK for onExtraRead; a missing tag reports 1001.
     */
    private void handlePinBlock(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealPinBlock...");
        if (map == null) {
            this.callback.onStatusCode(1001);
        } else {
            HashMap pinBlockMap = new HashMap();
            String errorCode = map.get("0000");
            if ("0001".equals(errorCode)) {
                this.callback.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                this.callback.onErrorCode(9007);
            } else if ("0006".equals(errorCode)) {
                this.callback.onWaiting();
            } else if ("0007".equals(errorCode)) {
                this.callback.onCancelled();
            } else {
                String w01 = map.get("01");
                if (w01 == null) {
                    this.callback.onStatusCode(1001);
                } else {
                    pinBlockMap.put("PINBLOCK", w01);
                    this.callback.onExtraRead(pinBlockMap);
                    // After a contactless PIN entry, an IC card queues message 1025 and an RF card
                    // 1069, each only while busy is false; magnetic cards queue nothing.
                    if (this.contactless == 1) {
                        switch (this.cardType) {
                            case IC_CARD:
                                if (!this.busy) {
                                    this.handler.sendEmptyMessage(1025);
                                }
                                break;
                            case RF_CARD:
                                if (!this.busy) {
                                    this.handler.sendEmptyMessage(1069);
                                }
                                break;
                            case MAGNETIC_CARD:
                        }
                    }

                }
            }
        }
    }

    /**
     * Passes tag "01" to onInfo; unlike handlePinBlock it has no null-map check and no cancel
     * ("0007") branch.
     */
    private void handleMoneyBlock(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealMoneyBlock...");
        String errorCode = map.get("0000");
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9008);
        } else if ("0006".equals(errorCode)) {
            this.callback.onWaiting();
        } else {
            String w01 = map.get("01");
            if (w01 == null) {
                this.callback.onStatusCode(1001);
            } else {
                this.callback.onInfo(w01);
            }
        }
    }

    /**
     * Reads the result code from the responseMap field, not from its argument, so that field must
     * hold the reply before this runs; any code other than the failure and waiting codes triggers
     * onRetry.
     */
    private void handleResponseData(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "responseDataMap...");
        String errorCode = this.responseMap.get("0000");
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9008);
        } else if ("0006".equals(errorCode)) {
            this.callback.onWaiting();
        } else {
            this.callback.onRetry();
        }
    }

    /**
     * Reads the signature length, fetches the signature in chunks from the reader, and delivers
     * the joined data through onWarning.
     */
    private void handleEsignLength(Map<String, String> map) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealGetESignatureLength...");
        String errorCode = map.get("0000");
        String w01;
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9008);
        } else if ("0006".equals(errorCode)) {
            this.callback.onWaiting();
        } else if ("0007".equals(errorCode)) {
            this.callback.onCancelled();
        } else {
            w01 = map.get("01");
            // The length is one to four hex digits, so at most 65535; an empty or longer value
            // reports 4001.
            if (w01 != null && w01.length() != 0 && w01.length() <= 4) {
                int iDataLen = Integer.parseInt(w01, 16);
                CharUtils.logDebugMessage("CAFSwipeController", new StringBuilder("dealGetESignatureLength...iDataLen = ").append(iDataLen).toString());
                // Chunks are 200 units: a length of "01F4" (500) gives two full reads at offsets 0
                // and 200, then a remainder read of 100 at offset 400.
                char iOneDataLen = 200;//单次最大长度
                int count = iDataLen / iOneDataLen;
                int remainder = iDataLen % iOneDataLen;
                String signatureData = "";

                int i;
                for (i = 0; i < count; ++i) {
                    if (this.blueManager == null) {
                        CharUtils.logError("CAFSwipeController", "dealGetESignatureLength... mBlueManager is null");
                        return;
                    }

                    this.responseMap = this.blueManager.getESignatureData(i * iOneDataLen, iOneDataLen);
                    // Each chunk reply must carry code "0000"; on any other code the data gathered
                    // so far is dropped and 1001 is reported.
                    if (!"0000".equals(this.responseMap.get("0000"))) {
                        this.callback.onStatusCode(1001);
                        return;
                    }

                    signatureData = LogHelper.newBuilder(signatureData).append(this.responseMap.get("01")).toString();
                }

                if (remainder > 0) {
                    if (this.blueManager == null) {
                        CharUtils.logError("CAFSwipeController", "dealGetESignatureLength... mBlueManager is null");
                        return;
                    }

                    this.responseMap = this.blueManager.getESignatureData(i * iOneDataLen, remainder);
                    if (!"0000".equals(this.responseMap.get("0000"))) {
                        this.callback.onStatusCode(1001);
                        return;
                    }

                    signatureData = LogHelper.newBuilder(signatureData).append(this.responseMap.get("01")).toString();
                }

                // Nothing collected, for example a length of 0, is reported as 1001 instead.
                if (signatureData.length() > 0) {
                    this.callback.onWarning(signatureData);
                } else {
                    CharUtils.logError("CAFSwipeController", new StringBuilder("dealGetESignatureLength... error,signatureData::").append(signatureData).toString());
                    this.callback.onStatusCode(1001);
                }
            } else {
                this.callback.onStatusCode(4001);
            }


        }
    }

    /**
     * Maps the second-stage transaction result in tag DF75 to onResult with tag "02" or to a
     * status code.
     */
    private void handlePbocTwoTlv(Map<String, String> m) {
        CharUtils.logDebugMessage("CAFSwipeController", "dealPBOCTransTwoTLV...");
        String errorCode = m.get("0000");
        String w02;
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9010);
        } else if ("0003".equals(errorCode)) {
            this.callback.onStatusCode(2006);
        } else {
            w02 = m.get("02");
            // A missing DF75 key reports 2008, while a key present with a null value returns with
            // no callback.
            if (!m.containsKey("DF75")) {
                this.callback.onStatusCode(2008);
            } else {
                String w01 = m.get("DF75");
                if (w01 == null) {
                    return;
                }

                // "01" and "02" become onResult(1) and onResult(2); "00" gives 2008, "05" gives
                // 1005 and any other value 1006.
                if (w01.equals("01")) {
                    this.callback.onResult(1, w02);
                } else if (w01.equals("02")) {
                    this.callback.onResult(2, w02);
                } else if (w01.equals("00")) {
                    this.callback.onStatusCode(2008);
                } else if (w01.equals("05")) {
                    this.callback.onStatusCode(1005);
                } else {
                    this.callback.onStatusCode(1006);
                }
            }

        }
    }

    /**
     * Builds the chip-card result map: ICDATA, TRACK2 and its length, and optional CARDNUMBER,
     * CRDSQN and EXPIRED, or returns null after a reported failure.
     */
    private Map<String, String> parsePbocTlv(Map<String, String> m) {
        Map<String, String> tmp = LogHelper.logAndNewMap("CAFSwipeController", "dealPBOCTransTLV...");
        String errorCode = m.get("0000");
        String w01;
        if ("0001".equals(errorCode)) {
            this.callback.onStatusCode(1001);
        } else if ("0002".equals(errorCode)) {
            this.callback.onErrorCode(9011);
        } else if ("0003".equals(errorCode)) {
            this.callback.onStatusCode(2006);
        } else {
            w01 = m.get("DF75");
            if (w01 != null) {
                int w02;
                try {
                    // A non-numeric DF75 is passed to onMessage and stops parsing.
                    w02 = Integer.parseInt(w01);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.callback.onMessage(w01);
                    return null;
                }

                // Only 0, 9000 and 9099 continue, each storing tag "55" as ICDATA; any other
                // number is reported as the status code itself.
                switch (w02) {
                    case 0:
                        tmp.put("ICDATA", m.get("55"));
                        break;
                    case 9000:
                        tmp.put("ICDATA", m.get("55"));
                        break;
                    case 9099:
                        tmp.put("ICDATA", m.get("55"));
                        break;
                    default:
                        this.callback.onStatusCode(w02);
                        return null;
                }

                // Tag "57" is required; without it 2002 is reported and no map returned.
                String track2Raw = m.get("57");
                if (track2Raw == null) {
                    this.callback.onStatusCode(2002);
                    return null;
                }


                String track2 = track2Raw.replaceAll("F", "");
                tmp.put("TRACK2LENGTH", String.valueOf(track2.length()));
                tmp.put("TRACK2", track2);
                // Tag "5A" is optional, but if present it must keep some character after every 'F'
                // is removed; "FFFF" reports 1002.
                String value = m.get("5A");
                if (value != null) {
                    this.cardNumber = value.replaceAll("F", "");
                    if ("".equals(this.cardNumber)) {
                        this.callback.onStatusCode(1002);
                        return null;
                    }

                    tmp.put("CARDNUMBER", this.cardNumber);
                }

                // Missing or empty "5F34" and "5F24" both default to "00" rather than being left
                // out.
                value = m.get("5F34");
                if (value != null && !"".equals(value)) {
                    tmp.put("CRDSQN", value);
                } else {
                    tmp.put("CRDSQN", "00");
                }

                value = m.get("5F24");
                if (value != null && !"".equals(value)) {
                    tmp.put("EXPIRED", value);
                } else {
                    tmp.put("EXPIRED", "00");
                }
            }

            // only the keys are logged, card data stays out of the log
            CharUtils.logInfo("CAFSwipeController", LogHelper.newBuilder("cardInfo：").append(tmp.keySet().toString()).toString());
            // When DF75 is absent the map is returned with none of the card fields added here.
            return tmp;
        }

        return null;
    }

    /**
     * Static bridges take the controller as an argument, giving code outside the instance access
     * to its private handlers and fields.
     */
    public static void callLoadDevices(SwipeController controller) {
        controller.loadDevices();
    }

    public static Handler getHandler(SwipeController controller) {
        return controller.handler;
    }

    /**
     * Setters here store the value and return that same value.
     */
    public static boolean setConnected(SwipeController controller, boolean connected) {
        controller.connected = connected;
        return connected;
    }

    public static SwipeListener getCallback(SwipeController controller) {
        return controller.callback;
    }

    public static boolean setBusy(SwipeController controller, boolean busy) {
        controller.busy = busy;
        return busy;
    }

    public static Map getResponseMap(SwipeController controller) {
        return controller.responseMap;
    }

    public static void callHandleScreenMessage(SwipeController controller, Map map) {
        controller.handleScreenMessage(map);
    }

    public static List getDevices(SwipeController controller) {
        return controller.devices;
    }

    public static void callHandleOpenDevice(SwipeController controller, Map map) {
        controller.handleOpenDevice(map);
    }

    public static Map setResponseMap(SwipeController controller, Map responseMap) {
        controller.responseMap = responseMap;
        return responseMap;
    }

    public static BlueManager getBlueManager(SwipeController controller) {
        return controller.blueManager;
    }

    public static Map setPendingMap(SwipeController controller, Map pendingMap) {
        controller.pendingMap = pendingMap;
        return pendingMap;
    }

    public static Map callParseTrackInfoTlv(SwipeController controller, Map map) {
        return controller.parseTrackInfoTlv(map);
    }

    public static Map getPendingMap(SwipeController controller) {
        return controller.pendingMap;
    }

    public static int getTransType(SwipeController controller) {
        return controller.transType;
    }

    public static String getAmount(SwipeController controller) {
        return controller.amount;
    }

    public static String getExtraAmount(SwipeController controller) {
        return controller.extraAmount;
    }

    public static int getSwiperMode(SwipeController controller) {
        return controller.swiperMode;
    }

    public static Map callParsePbocTlv(SwipeController controller, Map map) {
        return controller.parsePbocTlv(map);
    }

    public static void callHandlePbocTwoTlv(SwipeController controller, Map map) {
        controller.handlePbocTwoTlv(map);
    }

    public static void callHandlePinBlock(SwipeController controller, Map map) {
        controller.handlePinBlock(map);
    }

    public static void callHandleMoneyBlock(SwipeController controller, Map map) {
        controller.handleMoneyBlock(map);
    }

    public static void callHandleEsignLength(SwipeController controller, Map map) {
        controller.handleEsignLength(map);
    }

    public static void callHandleResponseData(SwipeController controller, Map map) {
        controller.handleResponseData(map);
    }

    public static boolean setInputActive(SwipeController controller, boolean inputActive) {
        controller.inputActive = inputActive;
        return inputActive;
    }

    public static int getPinType(SwipeController controller) {
        return controller.pinType;
    }

    public static CardType getCardType(SwipeController controller) {
        return controller.cardType;
    }

    /**
     * Firmware byte counter shared by all instances, zeroed by updateFirmware.
     */
    public static long getTransferredBytes() {
        return transferredBytes;
    }

    public static long setTransferredBytes(long bytes) {
        transferredBytes = bytes;
        return bytes;
    }

    /**
     * Forwards to the private progress method, which posts only when the value changes.
     */
    public static void callUpdateFirmwareProgress(SwipeController controller, float progress) {
        controller.updateFirmwareProgress(progress);
    }

    public static float getProgress(SwipeController controller) {
        return controller.progress;
    }
}
