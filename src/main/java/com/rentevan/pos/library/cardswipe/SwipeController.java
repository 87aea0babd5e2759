/*
 * Bridges an app's CardSwipeCallback and a BlueManager card-reader link: public commands check
 * that the reader is ready and not busy, mark it busy, then either call BlueManager synchronously
 * or hand the work to a task thread. Device answers come back as string maps whose "0000" entry
 * carries a status, and the package-private deal methods turn those maps into listener callbacks
 * and, where the flow continues, into handler messages. A transaction follows startPos, then
 * dealOpenDevice records the card kind, then getPinBlock and dealPinBlock use it. The shared
 * fields cardType, cardMode, needPin, amount, transType and encryptMode carry state between those
 * calls, and isTransfering acts as a single busy flag for the whole controller.
 */
package com.rentevan.pos.library.cardswipe;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.rentevan.pos.library.blue.BlueManager;
import com.rentevan.pos.library.util.CharUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance owns one BlueManager link, one handler and one set of transaction state, so
 * commands issued through it are serialized by the isTransfering flag instead of by locks.
 */
public class SwipeController {

    private Context context = null;
    /**
     * Almost every path reports through this callback without a null check, so it must be set
     * before any command or device answer arrives; only the firmware-update entry checks it.
     */
    public CardSwipeCallback listener = null;
    /**
     * Obtained from BlueManager.getInstance with this controller's state listener, so the device's
     * connection events are routed back into this instance.
     */
    BlueManager bluetoothManager = null;
    /**
     * Read only by connectDevice, to refuse a connection while Bluetooth is switched off.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * 最近一次分包读取的设备应答数据
     */
    Map<String, String> responseMap = null;

    Map<String, String> extraMap = null;

    /**
     * 交易命令号
     */
    int transType = 0;

    /**
     * 交易金额
     */
    String amount = "";

    /**
     * 金额2
     */
    String otherAmount = "";

    /**
     * 卡类型
     */
    ReadMode cardType;
    /**
     * 卡号
     */
    private String cardNumber = "";
    /**
     * 刷卡模式，1 表示读卡后还需继续处理（IC卡异常标识或非接卡）
     */
    private int cardMode = 0;
    /**
     * IC卡子模式
     */
    private int cardSubMode = 0;
    /**
     * 是否需要PIN输入标志
     * 0 不需要pin
     * 1 需要pin
     */
    private int needPin = 0;
    /**
     * 是否正在与设备通讯
     */
    boolean isTransfering = false;

    private boolean pendingFlag = false;

    boolean sdkReady = false;

    /**
     * 是否是AF固件
     */
    private boolean afFirmware = false;

    /**
     * 是否已经初始化完成，可以和连接设备通讯
     */
    public boolean deviceReady = false;
    /**
     * 固件升级的进度计数
     */
    static long progressBytes = 0;
    /**
     * Zeroed with progressBytes and sentBytes at the start of each firmware update, so progress
     * from one update never carries into the next.
     */
    private static long totalBytes = 0;
    private static long sentBytes = 0;

    /**
     * Initialized before the constructor body runs, which is why it already exists when the
     * constructor passes it to BlueManager.getInstance.
     */
    private BluetoothCallback callback = new ControllerStateListener(this);

    /**
     * Deal methods post message codes here (1021, 1025, 1069, 1070) to trigger the next step of a
     * flow rather than calling it directly from the answer being handled.
     */
    Handler handler = new MessageHandler(this);

    private int pendingCommand = 0;
    private static List<String> logList = new ArrayList<String>();

    /**
     * Set to whatever type setSwiperParameters receives, before the type is validated, so an
     * unsupported type is still recorded here.
     */
    int paramType = 0;
    /**
     * PINBLOCK加密方式
     */
    int encryptMode = 3;

    private int retryCount = 0;
    private static List<String> entryList = new ArrayList<String>();

    /**
     * 构造函数
     *
     * @param context 应用Activity
     */
    public SwipeController(Context context, CardSwipeCallback listener) {
        this.context = context;
        this.listener = listener;
        bluetoothManager = BlueManager.getInstance(context, callback);
        // The adapter is only queried for its enabled state; the connection itself goes through
        // bluetoothManager.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * 连接设备
     *
     * @param deviceModel  设备类型
     * @param bleDeviceMac mac地址
     * @param accWaitTimeout  连接等待时间
     */
    public void connectDevice(final int deviceModel, final String bleDeviceMac, final long accWaitTimeout) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter connectDevice ......");
        // Busy check comes first, so a second connect while one is in progress returns silently
        // with no callback.
        if (isTransfering) {
            CharUtils.logDebugTrace("CAFSwipeController", "return because isTransfering...");
            return;
        }
        // The flag is raised before the adapter check and lowered again on the disabled-adapter
        // path, leaving it raised only when a connection thread is really started.
        isTransfering = true;
        if (!bluetoothAdapter.isEnabled()) {

            listener.onStatusCode(1003);
            isTransfering = false;
            return;
        }
        // Connection runs on a new thread so the caller is not blocked; this method does not clear
        // isTransfering afterwards, so other commands answer 1008 until it is reset elsewhere.
        new Thread(new KeyLoadTask(SwipeController.this, deviceModel, bleDeviceMac, accWaitTimeout)).start();

    }

    /**
     * 将设备与手机断开
     */
    public void disconnectDevice() {

        CharUtils.logDebugTrace("CAFSwipeController", "enter disconnectDevice ......");
        CharUtils.logDebugTrace("CAFSwipeController", "enter disconnectDevice mBlueManager is "+bluetoothManager);
        // Does nothing if no manager exists; note that it neither checks nor clears isTransfering.
        if (bluetoothManager != null) {
            CharUtils.logDebugTrace("CAFSwipeController", "mBlueManager != null");
            bluetoothManager.cancelTrans();
            bluetoothManager.isReady();
        }
    }


    public boolean isDeviceReady() {

        return deviceReady;

    }


    /**
     * 获取设备信息：终端序列号、KSN、MPOS、随机数、固件版本号，并判断是否是AF固件
     */
    public void getDeviceInfo() {
        CharUtils.logDebugTrace("CAFSwipeController", "enter getDeviceInfo ...202201251716");
        // Readiness is checked before busyness, so a reader that is not ready reports onError3
        // even while a transfer is running.
        if (!deviceReady) {
            listener.onError3();
            return;
        }
        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }
        // The busy flag is held only around the blocking BlueManager call; the call runs on the
        // caller's thread.
        isTransfering = true;

        Map<String, String> resMap = bluetoothManager.getDeviceInfo();

        isTransfering = false;
        if (resMap == null) {
            CharUtils.logDebugTrace("CAFSwipeController", "getDeviceInfo...resMap is null");
            listener.onStatusCode(3003);
            return;
        } else {
            // Status "0001" becomes status 1001, "0002" becomes failure 9001, and any other value,
            // including a missing one, is treated as success.
            String errorCode = resMap.get("0000");
            if ("0001".equals(errorCode)) {
                listener.onStatusCode(1001);
                return;
            } else if ("0002".equals(errorCode)) {
                listener.onFailure(9001);
                return;
            } else {

                // Device keys are renamed to the names the callback expects; absent device keys
                // are stored as null values rather than left out, except DEVRANDOM.
                Map<String, String> keyInfoMap =new HashMap<String, String>();
                keyInfoMap.put("TERMINALSN",  resMap.get("01"));
                keyInfoMap.put("INIT",  resMap.get("02"));
                keyInfoMap.put("KSN",  resMap.get("06"));
                keyInfoMap.put("MPOS",  resMap.get("08"));
                if (resMap.containsKey("09")) {
                    keyInfoMap.put("DEVRANDOM",  resMap.get("09"));
                }
                String firmwareTag = resMap.get("0C");
                keyInfoMap.put("FIRMWARE_VERSION",  firmwareTag);
                // afFirmware is recomputed on every successful call: false for a missing or empty
                // version tag, true only when the tag starts with the four characters "4146",
                // false otherwise.
                if (firmwareTag == null || firmwareTag.length() == 0) {
                    afFirmware = false;
                } else {
                    String afFlag = firmwareTag.substring(0, 4);
                    if (afFlag.equals("4146")) {
                        afFirmware = true;
                    } else {
                        afFirmware = false;
                    }
                }
                listener.onKeyInfo( keyInfoMap);
            }
        }
    }

    /**
     * 获取电池电量和充电状态
     */
    public void getBatteryInfo() {
        CharUtils.logDebugTrace("CAFSwipeController", "enter getBatteryInfo ...");
        if (!deviceReady) {
            listener.onError3();
            return;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }
        isTransfering = true;
        Map<String, String> resMap = bluetoothManager.getBatteryInfo();
        isTransfering = false;
        // A null answer and a successful answer missing either battery field are reported with the
        // same status 4006.
        if (resMap == null) {
            CharUtils.logDebugTrace("CAFSwipeController", "getBatteryInfo...resMap is null");
            listener.onStatusCode(4006);
            return;
        } else {
            String errorCode = resMap.get("0000");
            if ("0001".equals(errorCode)) {
                listener.onStatusCode(1001);
                return;
            } else if ("0002".equals(errorCode)) {
                listener.onFailure(9001);
                return;
            } else {
                Map<String, Integer> batteryInfoMap = new HashMap<String, Integer>();

                // Both values are parsed as decimal integers, so a power field "075" is delivered
                // as 75; a field that is not a number throws out of this method.
                if (resMap.containsKey("04") &&
                        resMap.containsKey("05")
                        ) {

                    batteryInfoMap.put("BATTERY_POWER", Integer.parseInt(resMap.get("04")));
                    batteryInfoMap.put("BATTERY_CHARGE_STATUS", Integer.parseInt(resMap.get("05")));

                    listener.onCounters(batteryInfoMap);
                } else {
                    listener.onStatusCode(4006);
                }
            }
        }
    }
    /**
     * 向设备设置外部的TLV数据
     *
     * @param extraTlv TLV数据
     */
    public void setEMVTlvData(String extraTlv) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter setEMVTlvData ...");
        if (!deviceReady) {
            listener.onError3();
            return;
        }
        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }
        isTransfering = true;
        Map<String, String> resMap = bluetoothManager.setEMVTlvData(extraTlv);
        isTransfering = false;
        // Unlike getDeviceInfo, a null answer here reports 1001, and a successful write is
        // reported through onPinVerified.
        if (resMap == null) {
            CharUtils.logDebugTrace("CAFSwipeController", "setEMVTlvData is null");
            listener.onStatusCode(1001);
            return;
        } else {
            String errorCode = resMap.get("0000");
            if ("0001".equals(errorCode)) {
                listener.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                listener.onFailure(9021);
            } else {
                listener.onPinVerified();
            }
        }
    }

    /**
     * Reads the EMV tags named in emvTagList and delivers the device's "01" string through
     * onResponse.
     */
    public void getEMVTlvDataList(String emvTagList) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter getEMVTlvDataList ...");
        if (!deviceReady) {
            listener.onError3();
            return;
        }
        if (isTransfering) {
            listener.onStatusCode(1008);
            CharUtils.logDebugTrace("CAFSwipeController", "ERROR 1008  The device is communicating ...");
            return;
        }
        isTransfering = true;
        Map<String, String> resMap = bluetoothManager.getEMVTlvDataList(emvTagList);
        isTransfering = false;
        if (resMap == null) {
            CharUtils.logDebugTrace("CAFSwipeController", "getEMVTlvDataListResMap is null");
            listener.onStatusCode(1001);
            return;
        } else {

            String errorCode = resMap.get("0000");
            if ("0001".equals(errorCode)) {
                listener.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                listener.onFailure(9020);
            } else if ("0005".equals(errorCode)) {
                listener.onCardInserted();
            } else {
                String tagList = resMap.get("01");
                listener.onResponse(tagList);
            }
        }
    }

    /**
     * 获取设备交易记录的函数
     */
    public void getEMVLogs() {
        CharUtils.logError("CAFSwipeController", "enter getEMVLogs ......");

        if (!deviceReady) {
            listener.onError3();
            return;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }
        isTransfering = true;

        // Runs synchronously and delivers the parsed record list through onRecords.
        Map<String, String> deviceLogMap = bluetoothManager.getDeviceLog();

        isTransfering = false;
        String errorCode = deviceLogMap.get("0000");
        if ("0001".equals(errorCode)) {
            listener.onStatusCode(1001);
            CharUtils.logError("CAFSwipeController", "AFErrorCode.AF_ERROR_CODE_FAILED");
            return;
        } else if ("0002".equals(errorCode)) {
            listener.onFailure(9013);
            return;
        } else {
            // The raw log text sits under the key "LOG_DATA", not the usual "01".
            String deviceLogStr = deviceLogMap.get("LOG_DATA");
            CharUtils.logError("CAFSwipeController", "deviceLogMap:\n" + deviceLogStr);
            ArrayList<String> transactionList = parseLogs(deviceLogStr);
            listener.onRecords(transactionList);

        }

    }

    /**
     * 解析设备日志数据, 返回以 "S:" / "R:" 开头的记录列表
     */
    private ArrayList<String> parseLogs(String logs) {
        // Splits the log on the marker "533A" into records, then each record on "523A"; the first
        // piece becomes an "S:" entry and the second an "R:" entry, and any further pieces are
        // dropped.
        String[] stringArray = null;
        ArrayList<String> transactionList = new ArrayList<String>();
        String bigSplit = "533A";
        String smallSplit = "523A";
        stringArray = logs.split(bigSplit);
        int i = 0, j = 0;
        transactionList.clear();
        // Starting at index 1 drops whatever comes before the first marker; for
        // "533AAA523ABB533ACC" the pieces are "", "AA523ABB" and "CC", giving "S:AA", "R:BB" and
        // "S:CC".
        for (i = 1; i < stringArray.length; i++) {
            String trans = stringArray[i];
            // Two markers in a row give an empty piece, which is skipped; a record that ends in
            // the second marker yields only its "S:" entry, since String.split drops trailing
            // empty strings.
            if (trans.length() > 0) {
                String sr[] = trans.split(smallSplit);
                for (j = 0; j < sr.length; j++) {
                    switch (j) {
                        case 0:
                            transactionList.add("S:" + sr[j]);
                            break;
                        case 1:
                            transactionList.add("R:" + sr[j]);
                            break;

                        default:
                            break;
                    }
                }

            }
        }

        return transactionList;
    }

    /**
     * 设置刷卡的参数
     *
     * @param type  参数类型
     * @param value 参数值
     */
    public void setSwiperParameters(int type, Object value) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter setSwiperParameters ......");

        paramType = type;
        switch (type) {
            case 1:
                // Type 1 takes the value as a plain decimal number, so "3" sets transType to 3; a
                // non-numeric value throws NumberFormatException out of this method.
                transType = Integer.parseInt(String.valueOf(value));
                break;
            case 2:
                // The decimal input is rewritten as hex and read back as decimal: 16 becomes "10",
                // which becomes 10. A value whose hex form contains a letter (10 becomes "a")
                // gets status 1001.
                String hexValue = Integer.toHexString(Integer.parseInt(String.valueOf(value)));
                if (!hexValue.matches("^[0-9]+$")) {
                    listener.onStatusCode(1001);
                    break;
                }
                // transType is read later by getPinBlock, which refuses a PIN request when it
                // equals 3.
                transType = Integer.parseInt(hexValue);
                CharUtils.logInfo("CAFSwipeController", "mTransType:" + transType);
                break;

            default:
                listener.onStatusCode(1001);
                break;
        }
    }
    /**
     * 开始读卡
     *
     * @param money1               money1
     * @param money2               money2
     * @param keyIndex             keyIndex
     * @param encryptModel         encryptModel
     * @param almightyMode         almightyMode
     */
    public void startPos(String money1, String money2, long keyIndex, int[] encryptModel,
                         boolean almightyMode) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter startPos ......");
        if (!deviceReady) {
            listener.onError3();
            return;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }

        // Null or empty amounts fall back to "0.00", so after any startPos the stored amount is
        // never empty.
        if (money1 != null && !"".equals(money1)) {
            amount = money1;
        } else {
            amount = "0.00";
        }

        if (money2 != null && !"".equals(money2)) {
            otherAmount = money2;
        } else {
            otherAmount = "0.00";
        }

        // One element is used as the mode directly; two or more are concatenated and matched in
        // either order: {1,4} gives 5, {2,4} gives 6, {1,2} gives 7, and anything else, such as
        // {1,4,0} giving "140", falls back to 3.
        if (encryptModel.length == 1) {
            encryptMode = encryptModel[0];
        } else if (encryptModel.length >= 2) {
            String encryptModelStr = concatDigits(encryptModel);
            if ("14".equals(encryptModelStr)
                    || "41".equals(encryptModelStr)) {
                encryptMode = 5;
            } else if ("24".equals(encryptModelStr)
                    || "42".equals(encryptModelStr)) {
                encryptMode = 6;
            } else if ("12".equals(encryptModelStr)
                    || "21".equals(encryptModelStr)) {
                encryptMode = 7;
            } else {
                encryptMode = 3;
            }
        } else if (encryptModel.length == 0) {
            encryptMode = 3;
        }
        // The busy flag is raised only after the amounts and mode are stored, and onWaitingForCard
        // fires before the read thread starts.
        isTransfering = true;
        listener.onWaitingForCard();
        // The card search runs on its own thread with the key index and almightyMode; this method
        // does not clear isTransfering afterwards.
        new Thread(new StartCardReadTask(SwipeController.this, keyIndex, almightyMode)).start();

    }

    /**
     * 将加密方式数组按顺序拼接成字符串
     *
     * @param encryptModel 如[1,2] or [2,1]
     * @return string Like 12 or 21
     */
    public static String concatDigits(int[] encryptModel) {
        // Each element is appended in decimal with no separator, so {1,24} and {12,4} both give
        // "124".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < encryptModel.length; i++) {
            buf.append(encryptModel[i]);
        }
        return buf.toString();
    }

    /**
     * To import the masterkey into the device.
     *
     * @param mainKey    master Key
     * @param keyIndex   the merchant key index
     * @param encryptModel key model
     * @return boolean true/false
     */
    public boolean importMainKey(String mainKey, int keyIndex, int encryptModel) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter importMainKey ......");

        if (!deviceReady) {
            listener.onError3();
            return false;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return false;
        }

        if (mainKey == null || mainKey.length() == 0) {
            listener.onStatusCode(2004);
            return false;
        }

        // The byte count is half the text length rounded down, so a key of "ABC" yields a length
        // of 1 and only the first converted byte is copied.
        int mainLength = mainKey.length() / 2;
        byte[] mainDataBytes = new byte[mainLength];
        byte[] mainDataTmp = CharUtils.hexToBytes(mainKey);
        if (mainDataTmp == null) {
            listener.onStatusCode(2004);
            return false;
        } else {
            System.arraycopy(mainDataTmp, 0, mainDataBytes, 0, mainLength);
        }

        isTransfering = true;
        // The result of sendOrder is returned as is; the listener gets no callback on success or
        // on a false return.
        boolean isFinish = bluetoothManager.sendOrder(encryptModel, mainDataBytes, keyIndex);
        isTransfering = false;
        return isFinish;

    }
    /**
     * Import the work key
     *
     * @param workingKey  working key
     * @param macKey      mac key
     * @param checkCode   checkCode
     * @param keyIndex    the merchant key index
     * @param encryptModal encryptModal
     * @return boolean  true/false
     */
    public boolean importWorkingKey(String workingKey, String macKey, String checkCode, int keyIndex,
                                    int encryptModal) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter importWorkingKey ......");
        if (!deviceReady) {
            listener.onError3();
            return false;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return false;
        }
        int workingKeyLength = 0;
        int macKeyLength = 0;
        int checkCodeLength = 0;
        byte[] workingKeyByte = null;
        byte[] macKeyByte = null;
        byte[] checkCodeBytes = null;
        if (null != workingKey) {
            // A null key is sent as null with length 0; only a non-null key that fails conversion
            // stops the import with 2004.
            workingKeyLength = workingKey.length() / 2;
            workingKeyByte = CharUtils.hexToBytes(workingKey);
            // 如果工作密钥的值有错误 则直接返回失败给目标
            if (workingKeyByte == null) {
                listener.onStatusCode(2004);
                return false;
            }
        }

        if (null != macKey) {
            macKeyLength = macKey.length() / 2;
            macKeyByte = CharUtils.hexToBytes(macKey);
            // 如果MAC密钥的值有错误 则直接返回失败给目标
            if (macKeyByte == null) {
                listener.onStatusCode(2004);
                return false;
            }
        }

        if (null != checkCode) {
            checkCodeLength = checkCode.length() / 2;
            checkCodeBytes = CharUtils.hexToBytes(checkCode);
            // 如果校验值有错误 则直接返回失败给目标
            if (checkCodeBytes == null) {
                listener.onStatusCode(2004);
                return false;
            }
        }

        // 如果三个值都为空 则直接返回失败给目标
        if (checkCodeLength == 0 && workingKeyLength == 0 && macKeyLength == 0) {
            listener.onStatusCode(2004);
            return false;
        }

        isTransfering = true;
        // All three byte arrays go to the device in one call, any of them possibly null, and its
        // boolean is returned directly.
        boolean isFinish = bluetoothManager.sendTransaction(encryptModal,workingKeyByte,macKeyByte,checkCodeBytes,keyIndex);

        isTransfering = false;
        return isFinish;

    }

    /**
     * To invoke the get Encrypt track
     *
     * @param encryptType  encryptType
     * @param encryptModal  encryptModal
     * @param innerEncrypt  innerEncrypt
     * @return Track info encrypted;
     */
    public String getEncTrack(String encryptType, int encryptModal, int innerEncrypt) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter getEncTrack ......");
        if (!deviceReady) {
            listener.onError3();
            return null;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return null;
        }

        // The encryption type must be non-empty hex text of even length, so "ABC" is rejected with
        // 1001 before any device traffic.
        if (encryptType == null || encryptType.length() == 0 || encryptType.length() % 2 != 0) {
            listener.onStatusCode(1001);
            return null;
        }

        isTransfering = true;
        byte[] dataBytes = CharUtils.hexToBytes(encryptType);
        // This local map shadows the field of the same name, so the field keeps its previous
        // value.
        Map<String, String> responseMap = bluetoothManager.getEncTrack(dataBytes, innerEncrypt);

        isTransfering = false;
        CharUtils.logDebugTrace("CAFSwipeController", "getEncTrackResMap:" + responseMap.toString());
        // dealMacTLV returns the "01" value, or null after reporting 1001 or failure 9005.
        return dealMacTLV(responseMap);

    }

    /**
     * 发送十六进制数据到设备
     *
     * @param encryptModel   encryptModel
     * @param hexKey         十六进制数据，可为空
     */
    public void sendHexData(int encryptModel, String hexKey) {

        // Only a non-empty key is checked, so "0G" is rejected with 2004 while a null or empty key
        // is passed on to the task unchanged.
        if (hexKey != null && hexKey.length() != 0 && !hexKey.matches("^[A-Fa-f0-9]+$")) {
            listener.onStatusCode(2004);
            return;
        }

        // Unlike the other commands, this one checks neither deviceReady nor isTransfering and
        // does not raise the busy flag.
        new Thread(new SetKeyTask(SwipeController.this, encryptModel, hexKey)).start();
    }

    /**
     * 读取用户密码
     *
     * @param encryptModel encryptModel
     * @param tagList      tagList
     * @param reserved     未使用
     * @param isOfflinePin isOfflinePin
     * @param keyIndex     keyIndex
     */
    public void getPinBlock(final int encryptModel, final int[] tagList, final int reserved, final boolean isOfflinePin, final int keyIndex) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter getPinBlock ......");
        if (!deviceReady) {
            listener.onError3();
            return;
        }

        if (isTransfering) {
            listener.onStatusCode(1008);
            return;
        }
        //判断是否读卡了
        if (cardType == null) {
            listener.onStatusCode(2007);
            return;
        }

        if (transType == 3) {
            listener.onStatusCode(2007);
            return;
        }

        //输入金额为空的判断
        if (amount == null || amount.length() == 0) {
            listener.onStatusCode(2007);
            return;
        }


        // A null or empty tag list, or a single nonzero tag, is rejected with 4004; {0} passes, as
        // does any list of two or more, such as {5,7}.
        if (tagList != null) {
            if (tagList.length > 0) {
                if (tagList[0] != 0 && tagList.length <= 1) {
                    listener.onStatusCode(4004);
                    return;
                }
            } else {
                listener.onStatusCode(4004);
                return;
            }
        } else {
            listener.onStatusCode(4004);
            return;
        }
        // The busy flag is raised only after every check passes, so rejected calls leave the
        // controller free.
        isTransfering = true;

        // PIN entry runs on a new thread; the reserved argument is not passed on.
        new Thread(new StartCSwiperTask(SwipeController.this, encryptModel, tagList, isOfflinePin, keyIndex)).start();

    }
    /**
     * 升级固件至设备
     *
     * @param filePath 固件的所在路径
     */
    public void updateFirmwareToDevice(String filePath) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter updateFirmware_toDevice ......filePath = " + filePath);

        // Counters are reset before any check, so even a rejected update clears the previous
        // progress.
        progressBytes = 0;
        totalBytes = 0;
        sentBytes = 0;
        progress = 0;
        // A missing path is reported by posting 1070 to the handler, not through the listener, and
        // this is checked before readiness.
        if (TextUtils.isEmpty(filePath) || "".equals(filePath)) {
            handler.sendEmptyMessage(1070);
            return;
        }

        if (!deviceReady) {
            if (listener != null) {
                listener.onError3();
            }
            return;
        }

        if (isTransfering) {
            if (listener != null) {
                listener.onStatusCode(1008);
            }
            return;
        }

        // This method does not raise isTransfering itself before starting the update thread.
        new Thread(new FirmwareUpdateTask(SwipeController.this, filePath)).start();
    }

    float progress;
    /**
     * A progress value is posted only when it differs exactly from the last one; because the
     * update start resets progress to 0, the first nonzero value always posts.
     */
    void dealUpdateFirmwareProgress(float progress_new) {
        CharUtils.logDebugTrace("CAFSwipeController", "enter dealUpdateFirmwareProgress ......");
        if (progress_new != progress) {
            progress = progress_new;
            // The listener update runs from FirmwareProgressTask on the handler, not on the thread
            // that reports progress.
            handler.post(new FirmwareProgressTask(SwipeController.this));
        }
    }

    /**
     * 获取设备列表
     */
    final void refreshDeviceList() {
        // The list is rebuilt from scratch on each call by copying every device BlueManager
        // returns.
        devices.clear();
        List<ScannedDevice> scannedDevices = bluetoothManager.getDevices();
        for (ScannedDevice device : scannedDevices) {
            CharUtils.logError("CAFSwipeController", "address::" + device.getAddress());
            devices.add(device);
        }
    }

    /**
     * Initialized with the instance, so it already exists when refreshDeviceList runs, despite
     * being declared after it.
     */
    List<ScannedDevice> devices = new ArrayList<ScannedDevice>();

    /**
     * 处理寻卡的应答，通知startCardRead回调
     */
    void dealOpenDevice(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealOpenDevice...");
        // A null answer is reported as 1001 and changes no card state.
        if (tMap == null) {
            CharUtils.logDebugTrace("CAFSwipeController", "dealOpenDevice...tMap is null");
            //应答码错误
            listener.onStatusCode(1001);
        } else {
            String errorCode = tMap.get("0000");
            if ("0001".equals(errorCode)) {
                //应答码错误
                listener.onStatusCode(1001);
            } else if ("0002".equals(errorCode)) {
                listener.onFailure(9003);
            } else if ("0006".equals(errorCode)) {
                listener.onTimeout3();
            } else if ("0007".equals(errorCode)) {
                listener.onCardRemoved();
            } else if ("0000".equals(errorCode)) {
                // The "01" value is a decimal read mode: 1 magnetic stripe, 2 IC card, 3
                // contactless; anything else reports 1001 and returns before startCardRead.
                String readMode = tMap.get("01");
                if (null != readMode) {
                    int readModeValue = Integer.parseInt(readMode);
                    // needPin and cardSubMode are cleared for every answer, but cardMode is not,
                    // so an IC answer with no flag, or a flag outside the listed cases, keeps the
                    // previous cardMode.
                    needPin = 0;
                    cardSubMode = 0;
                    if (readModeValue == 2) {//IC卡
                        cardType = ReadMode.IC_CARD;
                        String expFlag = tMap.get("02");
                        if (null != expFlag) {//是否有异常标识
                            try {
                                int exFlag = Integer.parseInt(expFlag);
                                // 9000 means no further processing; 9080 to 9083 set further
                                // processing, PIN required and sub-mode 0 to 3; 9099 sets further
                                // processing without PIN.
                                switch (exFlag) {
                                    case 9000:
                                        cardMode = 0;
                                        break;
                                    case 9080:
                                        cardMode = 1;
                                        cardSubMode = 0;
                                        needPin = 1;
                                        break;
                                    case 9081:
                                        cardMode = 1;
                                        cardSubMode = 1;
                                        needPin = 1;
                                        break;
                                    case 9082:
                                        cardMode = 1;
                                        cardSubMode = 2;
                                        needPin = 1;
                                        break;
                                    case 9083:
                                        cardMode = 1;
                                        cardSubMode = 3;
                                        needPin = 1;
                                        break;
                                    case 9099:
                                        cardMode = 1;
                                        needPin = 0;
                                        break;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // A non-numeric flag is passed raw to onMessage and the read still
                                // continues to startCardRead.
                                listener.onMessage(expFlag);
                            }
                        }
                    } else if (readModeValue == 1) {//磁条卡
                        cardType = ReadMode.MAGNETIC_CARD;
                        cardMode = 0;
                    } else if (readModeValue == 3) {//非接卡
                        cardType = ReadMode.RF_CARD;
                        cardMode = 1;
                    } else {
                        listener.onStatusCode(1001);
                        return;
                    }

                    // The second argument is true when the card needs further processing, which
                    // for contactless cards is always the case.
                    listener.startCardRead(cardType, cardMode == 1, needPin, cardSubMode);

                    // Only an IC card needing no further processing (message 1025) or a magnetic
                    // card (message 1021) continues at once, and only when no transfer is running;
                    // the other cases continue after the PIN answer in dealPinBlock.
                    if (cardMode == 0 && readModeValue == 2) {
                        if (!isTransfering) {
                            handler.sendEmptyMessage(1025);
                        }
                        //磁条卡
                    } else if (readModeValue == 1) {
                        if (!isTransfering) {
                            handler.sendEmptyMessage(1021);
                        }
                    }
                }
            } else {
                // Any unlisted status, including a missing one passed as null, is forwarded raw to
                // onMessage.
                listener.onMessage(errorCode);
            }

        }
    }

    /**
     * 获取刷卡后的磁道TLV数据
     *
     * @param tMap tMap
     * @return map map
     */
    Map<String, String> dealTrackInfoTLV(Map<String, String> tMap) {
        Map<String, String> cardInfo = new HashMap<String, String>();
        CharUtils.logDebugTrace("CAFSwipeController", "getTrackInfoTLV...");
        String errorCode = tMap.get("0000");
        if ("0001".equals(errorCode)) {
            //应答码错误
            listener.onStatusCode(1001);
            return null;
        } else if ("0002".equals(errorCode)) {
            listener.onFailure(9004);
            return null;
        } else if ("0003".equals(errorCode)) {
            listener.onStatusCode(2005);
            return null;
        } else if ("0005".equals(errorCode)) {
            // Status "0005" returns a map holding only NEEDINSERTICC "1", with no card data,
            // rather than null.
            cardInfo.put("NEEDINSERTICC", "1");
            return cardInfo;
        }

        cardInfo.put("NEEDINSERTICC", "0");
        String unionPayType = tMap.get("01");
        // A card-type field other than "00" is reported as 1002 and returns null.
        if (null != unionPayType && "00".equals(unionPayType)) {
            String expStatus = tMap.get("02");
            if (null != expStatus) {
                // "00" keeps NEEDINSERTICC at "0" and "01" sets it to "1"; any other value is
                // logged and the default "0" stays.
                if ("00".equals(expStatus)) {
                    cardInfo.put("NEEDINSERTICC", "0");
                } else if ("01".equals(expStatus)) {
                    cardInfo.put("NEEDINSERTICC", "1");
                } else {
                    CharUtils.logError("CAFSwipeController", "ERROR-Abnormal response data");
                }
            }
        } else {
            listener.onStatusCode(1002);
            return null;
        }

        String panNo = tMap.get("05");
        if (panNo != null) {

            // Every uppercase F is removed from the card number, so "12345F" becomes "12345"; the
            // stripped number is also kept in cardNumber.
            cardNumber = panNo.replaceAll("F", "");
            cardInfo.put("CARDNUMBER", cardNumber);
            String expireTime = tMap.get("06");
            if (expireTime != null) {
                cardInfo.put("EXPIRED", expireTime);
                String servCode = tMap.get("08");

                // A missing or empty service code, or the values "00" and "FF", is reported as
                // 2002.
                if (servCode == null || servCode.length() == 0 || "00".equals(servCode) || "FF".equals(servCode)) {
                    listener.onStatusCode(2002);
                    return null;
                } else {
                    tMap.get("09");
                    String encryTrackData = tMap.get("0A");
                    if (encryTrackData != null && encryTrackData.length() > 0) {
                        // F characters are stripped before measuring, so "1234D5678F" is stored
                        // with TRACK2LENGTH 9; TRACK2 is added only when the value is non-empty.
                        String track2 = encryTrackData.replaceAll("F", "");
                        cardInfo.put("TRACK2", track2);
                        cardInfo.put("TRACK2LENGTH", String.valueOf(track2.length()));
                    }
                    String track3 = tMap.get("0B");
                    // Unlike track 2, track 3 is stored without removing F characters.
                    if (track3 != null) {
                        cardInfo.put("TRACK3", track3);
                        cardInfo.put("TRACK3LENGTH", String.valueOf(track3.length()));
                    }
                    // 只记录键名，不记录卡号和磁道数据
                    CharUtils.logInfo("CAFSwipeController", "cardInfo：" + cardInfo.keySet().toString());
                    return cardInfo;
                }
            } else {
                listener.onStatusCode(1002);
                return null;
            }
        } else {
            listener.onStatusCode(1002);
            return null;
        }
    }

    /**
     * 获取到的TLV数据 转换成MAC
     *
     * @param map map
     * @return MAC
     */
    String dealMacTLV(Map<String, String> map) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealMacTLV...");
        // Any status other than "0001" or "0002", including a missing one, returns the "01" value,
        // which may itself be null.
        String errorCode = map.get("0000");
        if ("0001".equals(errorCode)) {
            listener.onStatusCode(1001);
            return null;
        } else if ("0002".equals(errorCode)) {
            listener.onFailure(9005);
            return null;
        } else {

            return map.get("01");
        }
    }

    /**
     * 处理屏幕显示命令的应答
     *
     * @param tMap tMap
     */
    void dealScreenDisplayMsgForListener(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealScreenDisplayMsgForListener...");
        if (tMap == null) {
            listener.onStatusCode(1001);
            return;
        }
        String code = tMap.get("0000");
        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9007);
            return;
        } else if ("0006".equals(code)) {
            listener.onTimeout3();
            return;
        } else if ("0007".equals(code)) {
            listener.onCardRemoved();
            return;
        }
        // A successful display answer only logs; no listener callback is made.
        CharUtils.logDebugTrace("CAFSwipeController", "MSG Success........");
        return;
    }


    /**
     * 处理PINBLOCK应答
     */
    final void dealPinBlock(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealPinBlock...");
        if (tMap == null) {
            listener.onStatusCode(1001);
            return;
        }
        Map<String, String> tempMap = new HashMap<String, String>();
        String code = tMap.get("0000");

        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9007);
            return;
        } else if ("0006".equals(code)) {
            listener.onTimeout3();
            return;
        } else if ("0007".equals(code)) {
            listener.onCardRemoved();
            return;
        }

        String pinBlockInfo = tMap.get("01");
        if (pinBlockInfo == null) {
            listener.onStatusCode(1001);
            return;
        } else {


            // The "01" value is delivered under the key PINBLOCK before the flow continues.
            tempMap.put("PINBLOCK", pinBlockInfo);
            listener.onResponseMap( tempMap);
        }


        // Only cards flagged for further processing continue: IC posts 1025 and contactless posts
        // 1069, each only when no transfer is running; magnetic cards and cardMode 0 stop here.
        if (cardMode == 1) {
            switch (cardType) {
                case IC_CARD:
                    if (!isTransfering) {
                        handler.sendEmptyMessage(1025);
                    }
                    break;
                case MAGNETIC_CARD:
                    break;
                case RF_CARD:
                    if (!isTransfering) {
                        handler.sendEmptyMessage(1069);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 金额分量返回
     *
     * @param tMap tMap
     */
    final void dealMoneyBlock(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealMoneyBlock...");

        // Status "0007" is not handled here, unlike dealPinBlock, so it falls through to the "01"
        // lookup.
        String code = tMap.get("0000");
        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9008);
            return;
        } else if ("0006".equals(code)) {
            listener.onTimeout3();
            return;
        }

        String moneyBlockInfo = tMap.get("01");
        if (moneyBlockInfo == null) {
            listener.onStatusCode(1001);
            return;
        } else {
            // The "01" value is delivered through onUid as is.
            listener.onUid( moneyBlockInfo);
        }
    }


    /**
     * 远程响应报文
     */
    final void dealResponseDataMap(Map<String, String> responseDataMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "responseDataMap...");
        String code = responseDataMap.get("0000");
        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9008);
            return;
        } else if ("0006".equals(code)) {
            listener.onTimeout3();
            return;
        }
        // Any status other than the three errors above, including a missing one, is reported as
        // onReset.
        listener.onReset();
    }

    /**
     * 根据签名长度，每次200字节循环获取电子签名数据
     *
     * @param tMap TLV数据
     */
    final void dealGetESignatureLength(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealGetESignatureLength...");
        String code = tMap.get("0000");

        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9008);
            return;
        } else if ("0006".equals(code)) {
            listener.onTimeout3();
            return;
        } else if ("0007".equals(code)) {
            listener.onCardRemoved();
            return;
        }

        int i = 0;
        int signatureLenTag = 0;
        int loopNumber = 0;
        int leftNumber = 0;
        String signatureLen = tMap.get("01");
        String signatureData = "";
        // The length is hex text of at most four characters, so the largest length is 0xFFFF, that
        // is 65535 bytes.
        if (signatureLen == null || signatureLen.length() == 0 || signatureLen.length() > 4) {
            listener.onStatusCode(4001);
        } else {
            signatureLenTag = Integer.parseInt(signatureLen, 16);
            CharUtils.logDebugTrace("CAFSwipeController", "dealGetESignatureLength...iDataLen = " + signatureLenTag);
            // For "01F4" the length is 500: two full reads at offsets 0 and 200, then a remainder
            // of 100 read at offset 400.
            loopNumber = signatureLenTag / 200;
            leftNumber = signatureLenTag % 200;
            for (i = 0; i < loopNumber; i++) {
                if (bluetoothManager != null) {

                    // Each chunk is stored in the responseMap field before being appended; a chunk
                    // whose status is not "0000" reports 1001 and discards what has been
                    // collected.
                    responseMap = bluetoothManager.getESignatureData(i * 200, 200);
                    if ("0000".equals(responseMap.get("0000"))) {
                        signatureData = signatureData + responseMap.get("01");
                    } else {
                        listener.onStatusCode(1001);
                        return;
                    }
                } else {
                    // Without a manager only a log line is written and the listener gets no
                    // callback.
                    CharUtils.logError("CAFSwipeController", "dealGetESignatureLength... mBlueManager is null");
                    return;
                }
            }

            if (leftNumber > 0) {
                if (bluetoothManager != null) {

                    // After the loop i equals the number of full chunks, so the remainder starts
                    // at i times 200.
                    responseMap = bluetoothManager.getESignatureData(i * 200, leftNumber);
                    if ("0000".equals(responseMap.get("0000"))) {
                        signatureData = signatureData + responseMap.get("01");
                    } else {
                        listener.onStatusCode(1001);
                        return;
                    }
                } else {
                    CharUtils.logError("CAFSwipeController", "dealGetESignatureLength... mBlueManager is null");
                    return;
                }
            }

            // A length of "0000" reads nothing and ends here with 1001; otherwise the concatenated
            // data is delivered through onWarning.
            if (signatureData.length() > 0) {
                listener.onWarning(signatureData);
            } else {
                CharUtils.logError("CAFSwipeController", "dealGetESignatureLength... error,signatureData::" + signatureData);
                listener.onStatusCode(1001);
            }


        }

    }

    /**
     * EMV流程交易结果的处理
     *
     * @param tMap tMap
     */
    final void dealPBOCTransTwoTLV(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealPBOCTransTwoTLV...");

        String code = tMap.get("0000");
        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return;
        } else if ("0002".equals(code)) {
            listener.onFailure(9010);
            return;
        } else if ("0003".equals(code)) {
            listener.onStatusCode(2006);
            return;
        }

        String uid = tMap.get("02");

        // "01" and "02" are forwarded as event 1 or 2 with the "02" value; "00" gives 2008, "05"
        // gives 1005, any other value gives 1006, and a key holding null gives no callback.
        if (tMap.containsKey("DF75")) {
            String nextStep = tMap.get("DF75");
            if (nextStep != null) {
                if (nextStep.equals("01")) {
                    listener.onEvent(1, uid);
                } else if (nextStep.equals("02")) {
                    listener.onEvent(2, uid);
                } else if (nextStep.equals("00")) {
                    listener.onStatusCode(2008);
                } else if (nextStep.equals("05")) {
                    listener.onStatusCode(1005);
                } else {
                    listener.onStatusCode(1006);
                }
            }
        } else {

            // An answer with no DF75 entry is reported like "00", as 2008.
            listener.onStatusCode(2008);
        }
    }

    /**
     * 解析EMV交易返回的IC卡数据
     *
     * @param tMap TLV数据
     * @return 卡信息，出错时为null
     */
    final Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
        CharUtils.logDebugTrace("CAFSwipeController", "dealPBOCTransTLV...");
        Map<String, String> cardInfo = new HashMap<String, String>();

        String code = tMap.get("0000");
        if ("0001".equals(code)) {
            listener.onStatusCode(1001);
            return null;
        } else if ("0002".equals(code)) {
            listener.onFailure(9011);
            return null;
        } else if ("0003".equals(code)) {
            listener.onStatusCode(2006);
            return null;
        }

        // Without a DF75 entry all parsing is skipped and an empty, non-null map is returned with
        // no callback.
        String status = tMap.get("DF75");

        if (status != null) {

            int retCode = 0;
            try {
                // The status is parsed as a decimal number, so "9000" gives 9000 and "00" gives 0;
                // non-numeric text is forwarded to onMessage and null is returned.
                retCode = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                listener.onMessage(status);
                return null;
            }
            if (retCode == 9000) {
                String icData = tMap.get("55");
                cardInfo.put("ICDATA", icData); //55
            } else if (retCode == 9099) {
                String icData = tMap.get("55");
                cardInfo.put("ICDATA", icData);
            } else if (retCode == 0) {
                String icData = tMap.get("55");
                cardInfo.put("ICDATA", icData);
            } else {
                // Any other numeric status is forwarded as the status code itself, so "1234" is
                // reported as 1234.
                listener.onStatusCode(retCode);
                return null;
            }
            String track2 = tMap.get("57");
            // The track 2 entry is required; without it the result is 2002 and null.
            if (track2 == null) {
                listener.onStatusCode(2002);
                return null;
            } else {

                // Uppercase F characters are removed before measuring, so TRACK2LENGTH counts the
                // stripped text.
                String newTrack2 = track2.replaceAll("F", "");

                cardInfo.put("TRACK2LENGTH", String.valueOf(newTrack2.length()));
                cardInfo.put("TRACK2", newTrack2);
                String cardNo = tMap.get("5A");
                if (cardNo != null) {

                    cardNumber = cardNo.replaceAll("F", "");
                    // A card number made only of F characters, such as "FFFF", strips to nothing
                    // and is reported as 1002; a missing number is simply left out of the map.
                    if ("".equals(cardNumber)) {
                        listener.onStatusCode(1002);
                        return null;

                    } else {
                        cardInfo.put("CARDNUMBER", cardNumber);
                    }
                }
                String idNo = tMap.get("5F34");
                // A missing or empty sequence number is stored as "00" instead of being left out.
                if (idNo == null || "".equals(idNo)) {
                    cardInfo.put("CRDSQN", "00");
                } else {
                    cardInfo.put("CRDSQN", idNo);
                }
                String expireTime = tMap.get("5F24");
                // Expiry follows the same rule and defaults to "00".
                if (expireTime == null || "".equals(expireTime)) {
                    cardInfo.put("EXPIRED", "00");
                } else {
                    cardInfo.put("EXPIRED", expireTime);
                }
            }
        }
        // 只记录键名，不记录卡号和磁道数据
        CharUtils.logInfo("CAFSwipeController", "cardInfo：" + cardInfo.keySet().toString());
        return cardInfo;
    }

}
