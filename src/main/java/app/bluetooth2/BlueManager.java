package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import app.ble.receiver.BleConnection;
import app.bluetooth.BlueConnector;
import app.pos.protocol.CharUtils;
import app.pos.protocol.PacketBuilder;
import app.util.LogHelper;
import com.zenrebex.pos.library.swipe.BlueDevice;
import com.zenrebex.pos.library.swipe.ManagerListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlueManager
{
    public List<BlueDevice> devices;
    public boolean discovering;
    public BluetoothAdapter adapter;
    public BlueConnector connector;
    public Handler handler;
    private BleConnection session;
    private ManagerListener listener;
    private BlueDevice device;
    private char sequence;
    private byte[] lastFrame;
    public String address;
    public long timeout;
    private int maxLength;
    private int step;
    private int errorCount;
    private int retryCount;
    private int lastStatus;
    private int flags;
    private Map<String, String> results;
    private BroadcastReceiver receiver;
    private boolean isBle;
    private List<String> tags;
    public List<String> keys;
    private boolean receiverRegistered;
    private static BlueManager instance;
    private static WeakReference<Context> context;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    public static BlueManager getInstance(Context context, ManagerListener listener) {
        BlueManager.context = new WeakReference<>(context);
        if (BlueManager.instance == null) {
            CharUtils.logDebugMessage("BlueManager", "blueManager is null and new instance");
            (BlueManager.instance = new BlueManager()).isBle = false;
            CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("isBLE::").append(false).toString());
            BlueManager.instance.connector = new BlueConnector();
            if (BlueManager.instance.receiverRegistered) {
                BlueManager.instance.unregisterBluetoothReceiver();
            }
            CharUtils.logDebugMessage("BlueManager", "regisitBluetoothReceiver...");
            BlueManager.instance.receiverRegistered = true;
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            BlueManager.context.get().registerReceiver(BlueManager.instance.receiver, filter);
        }
        BlueManager.instance.listener = listener;
        return BlueManager.instance;
    }

    public BlueManager() {
        this.tags = null;
        this.keys = null;
        this.receiver = (BroadcastReceiver)new BluetoothEventReceiver(this);
        this.devices = new ArrayList<BlueDevice>();
        this.discovering = false;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = new ManagerHandler(this);
        this.sequence = '\0';
        this.lastFrame = null;
        this.maxLength = 256;
        this.step = 1;
        this.errorCount = 0;
        this.retryCount = 0;
        this.lastStatus = 0;
        this.flags = 0;
        this.results = new HashMap<String, String>();
    }

    public static WeakReference<Context> getContext() {
        return BlueManager.context;
    }

    public static boolean isBleMode(final BlueManager manager) {
        return false;
    }

    public static BlueConnector getConnector(final BlueManager manager) {
        return manager.connector;
    }

    public static BlueDevice setDevice(final BlueManager manager, final BlueDevice device) {
        manager.device = device;
        return device;
    }

    public static BlueDevice getDevice(final BlueManager manager) {
        return manager.device;
    }

    public static ManagerListener getListener(final BlueManager manager) {
        return manager.listener;
    }

    public static BleConnection getSession(final BlueManager manager) {
        return manager.session;
    }

    public static List<BlueDevice> getDevices(final BlueManager manager) {
        return manager.devices;
    }

    public static List<String> getTags(final BlueManager manager) {
        return manager.tags;
    }

    public static List<String> getKeys(final BlueManager manager) {
        return manager.keys;
    }

    public static String getAddress(final BlueManager manager) {
        return manager.address;
    }

    public static long getTimeout(final BlueManager manager) {
        return manager.timeout;
    }

    private static String encodeField(final String tag, final String value) {
        return LogHelper.newBuilder(tag).append(CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)(value.length() / 2)).toString()))).append(value).toString();
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    public final void stopDiscovery() {
        CharUtils.logDebugMessage("BlueManager", "stopDiscovery...");
        if (this.discovering) {
            this.discovering = false;
            CharUtils.logDebugMessage("BlueManager", "\n\n *******************************  stopDiscovery...\u30101\u3011");
            this.adapter.cancelDiscovery();
        }
    }

    public final void startConnect(final String addStr, final long timeout) {
        this.stopDiscovery();
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("startConnect>>>addStr::").append(addStr).toString());
        new Thread(new ConnectTask(this, addStr, timeout)).start();
    }

    private void unregisterBluetoothReceiver() {
        CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("unRegistReceive...isRegist::").append(this.receiverRegistered).toString());
        if (this.receiverRegistered) {
            BlueManager.context.get().unregisterReceiver(this.receiver);
        }
        this.receiverRegistered = false;
    }

    private void nextSequence() {
        if (this.sequence == '\u00ff') {
            this.sequence = '\u0001';
            return;
        }
        this.sequence += '\u0002';
    }

    private static boolean checkResponse(final byte[] response, final char command, final char subCommand) {
        if (response == null || response.length < 6) {
            return false;
        }
        CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("id::").append(CharUtils.bytesToHex(new byte[] { response[1], response[2] })).toString());
        if ((char)(response[1] & 0xFF) != command || (char)(response[2] & 0xFF) != subCommand) {
            return false;
        }
        CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("id::").append(CharUtils.bytesToHex(new byte[] { response[4], response[5] })).toString());
        return (char)(response[4] & 0xFF) == '0' && (char)(response[5] & 0xFF) == '0';
    }

    private byte[] sendAndReceive(final byte[] array, final int waitTime) {
        int actualWait = waitTime;
        if (waitTime <= 0) {
            actualWait = 30;
        }
        if (array != null) {
            LogHelper.logBytes(array, LogHelper.newBuilder("sendBytes::"), "BlueManager");
        }
        else {
            CharUtils.logError("BlueManager", "sendBytes is null...");
        }
        final byte[] sendData = this.connector.sendData(array, actualWait);
        if (sendData == null) {
            return null;
        }
        if (sendData.length == 2 && sendData[0] == 48 && sendData[1] == 55) {
            return sendData;
        }
        LogHelper.logBytes(sendData, LogHelper.newBuilder("revBytes::"), "BlueManager");
        final byte[] verifyReCommand = parseFrame(sendData);
        LogHelper.logBytes(verifyReCommand, LogHelper.newBuilder("verifyReVXXX return::"), "BlueManager");
        return verifyReCommand;
    }

    private static byte[] parseFrame(final byte[] array) {
        byte[] result = null;
        if (array == null || array.length < 4) {
            result = null;
        }
        else {
            final byte lenHigh = array[2];
            final byte lenLow = array[3];
            CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("lenH::").append((int)(char)((char)lenHigh & 0xFF)).append(">>>lenL::").append((int)(char)((char)lenLow & 0xFF)).toString());
            final int high = (char)((char)lenHigh & 0xFF) << 8;
            final int dataLen = (char)((char)lenLow & 0xFF) + high;
            CharUtils.logDebugMessage("BlueManager", new StringBuilder("dataLen::").append(dataLen).toString());
            if (dataLen + 4 > array.length - 2) {
                return null;
            }
            final byte[] frame = new byte[dataLen + 4];
            System.arraycopy(array, 2, frame, 0, frame.length);
            if (!CharUtils.checkLrc(new String(CharUtils.toChars(frame)))) {
                CharUtils.logDebugMessage("BlueManager", "LRC \u6821\u9a8c\u5931\u8d25...");
                result = null;
            }
            else {
                result = new byte[dataLen];
                System.arraycopy(array, 4, result, 0, dataLen);
            }
        }
        return result;
    }

    public final boolean sendPinRequest(final int type, final byte[] array, final int index) {
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", CharUtils.bytesToHex(array)) + encodeTlv("02", String.format("%02d", index)) + encodeTlv("03", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)type).toString()))));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001e', '\u0003', this.sequence, hexToBytes, '\u0003');
        byte[] status = this.sendAndReceive(this.lastFrame, 0);
        CharUtils.logDebugMessage("BlueManager", LogHelper.newBuilder("sendMsg::").append(CharUtils.bytesToHex(this.lastFrame)).toString());
        LogHelper.logBytes(status, new StringBuilder("receiveRes::"), "BlueManager");
        return checkResponse(status, '\u001e', '\u0003');
    }

    public final boolean sendCardCommand(final int type, final byte[] array, final byte[] array2, final byte[] array3, final int index) {
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", CharUtils.bytesToHex(array)) + encodeTlv("02", CharUtils.bytesToHex(array2)) + encodeTlv("03", CharUtils.bytesToHex(array3)) + encodeTlv("04", String.format("%02d", index)) + encodeTlv("05", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)type).toString()))));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001e', '\u0004', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        return checkResponse(status, '\u001e', '\u0004');
    }

    public final Map<String, String> getEncTrack(final byte[] array, final int type) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getEncTrack...");
        final String bytesToHex = CharUtils.bytesToHex(array);
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", bytesToHex) + encodeTlv("02", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)type).toString()))));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001e', '\u0002', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array2 = new byte[status.length - 6];
                System.arraycopy(status, 6, array2, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array2), 2);
                if (buildTlvMap == null) {
                    logAndNewMap.put("0000", "0001");
                    return logAndNewMap;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getDeviceInfo() {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getDeviceInfo...");
        this.nextSequence();
        final String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", format));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00f1', '\u0001', this.sequence, hexToBytes, '\u0003');
        LogHelper.logBytes(this.lastFrame, LogHelper.newBuilder("sendMsg::"), "BlueManager");
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array), 2);
                if (buildTlvMap == null || !buildTlvMap.containsKey("01") || !buildTlvMap.containsKey("06")) {
                    return null;
                }
                final String field01 = ((String)buildTlvMap.get("01")).replace("FF", "");
                buildTlvMap.put("01", new String(CharUtils.toChars(CharUtils.hexToBytes(field01))));
                final String field06 = ((String)buildTlvMap.get("06")).replace("FF", "");
                buildTlvMap.put("06", new String(CharUtils.toChars(CharUtils.hexToBytes(field06))));
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getBatteryInfo() {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getBatteryInfo...");
        this.nextSequence();
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00f1', '\u0001', this.sequence, null, '\u0003');
        LogHelper.logBytes(this.lastFrame, LogHelper.newBuilder("sendMsg::"), "BlueManager");
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array), 2);
                if (buildTlvMap == null || !buildTlvMap.containsKey("04") || !buildTlvMap.containsKey("05")) {
                    return null;
                }
                logAndNewMap.put("04", String.valueOf(buildTlvMap.get("04")));
                logAndNewMap.put("05", String.valueOf(buildTlvMap.get("05")));
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> setEmvTlvData(final String tlvData) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "setEMVTlvData...");
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", tlvData));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\u0002', this.sequence, hexToBytes, '\u0003');
        LogHelper.logBytes(this.lastFrame, LogHelper.newBuilder("sendMsg::"), "BlueManager");
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array), 2);
                if (buildTlvMap == null || !buildTlvMap.containsKey("01")) {
                    return null;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 57) {
                logAndNewMap.put("0000", "0005");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getEmvTlvDataList(final String tagList) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getEMVTlvDataList...");
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", tagList));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\u0001', this.sequence, hexToBytes, '\u0003');
        LogHelper.logBytes(this.lastFrame, LogHelper.newBuilder("sendMsg::"), "BlueManager");
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array), 2);
                if (buildTlvMap == null || !buildTlvMap.containsKey("01")) {
                    return null;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 57) {
                logAndNewMap.put("0000", "0005");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getDeviceLog() {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getDeviceLog...");
        this.nextSequence();
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00d1', '\u0002', this.sequence, null, '\u0003');
        CharUtils.logError("BlueManager", LogHelper.newBuilder("sendMsg::").append(CharUtils.bytesToHex(this.lastFrame)).toString());
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        CharUtils.logError("BlueManager", LogHelper.newBuilder("receiveRes::").append(CharUtils.bytesToHex(status)).toString());
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                if (status.length > 6) {
                    final byte[] array = new byte[status.length - 6];
                    System.arraycopy(status, 6, array, 0, status.length - 6);
                    logAndNewMap.put("LOG_DATA", CharUtils.bytesToHex(array));
                }
                else {
                    logAndNewMap.put("LOG_DATA", "");
                }
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
            logAndNewMap.put("0000", "0001");
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> startCSwiper(final int mode, final String money, final String otherMoney, final int waitTime, int tradeType, final boolean enabled, final int transTypeCase) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "startCSwiper...");
        this.nextSequence();
        String amount = "";
        String transType = "";
        final String date = BlueManager.dateFormat.format(new Date());
        final String time = BlueManager.timeFormat.format(new Date());
        String otherAmount = "000000000000";
        if (transTypeCase == 1) {
            if (tradeType == 4) {
                amount = "000000000000";
                transType = "31";
            }
            else if (tradeType == 2) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "01";
                CharUtils.logDebugMessage("BlueManager", new StringBuilder("dealPBOCStandTrans...v2::").append(amount).toString());
            }
            else if (tradeType == 3) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "20";
            }
        }
        else {
            transType = String.format("%02d", tradeType);
            CharUtils.logDebugMessage("BlueManager", new StringBuilder("transType 02 TAG 9C:").append(transType).toString());
            if (tradeType != 0 && tradeType != 1 && tradeType != 9 && tradeType != 20) {
                if (tradeType == 30) {
                    tradeType = 4;
                    amount = "000000000000";
                }
            }
            else {
                tradeType = 2;
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
            }
        }
        String encodeTlv;
        if (date != null && !"".equals(date)) {
            encodeTlv = encodeTlv("9A", date);
        }
        else {
            encodeTlv = "";
        }
        String encodeTlv2;
        if (time != null && !"".equals(time)) {
            encodeTlv2 = encodeTlv("9F21", time);
        }
        else {
            encodeTlv2 = "";
        }
        String encodeTlv3;
        if (amount != null && !"".equals(amount)) {
            encodeTlv3 = encodeTlv("9F02", amount);
        }
        else {
            encodeTlv3 = "";
        }
        String encodeTlv4;
        if (otherAmount != null && !"".equals(otherAmount)) {
            encodeTlv4 = encodeTlv("9F03", otherAmount);
        }
        else {
            encodeTlv4 = "";
        }
        String encodeTlv5;
        if (transType != null && !"".equals(transType)) {
            encodeTlv5 = encodeTlv("9C", transType);
        }
        else {
            encodeTlv5 = "";
        }
        final String tlvData = encodeTlv + encodeTlv2 + encodeTlv3 + encodeTlv4 + encodeTlv5;
        final String encodeTlv6 = encodeTlv("01", String.format("%02d", mode));
        String hexString = Integer.toHexString(waitTime);
        final int length = hexString.length();
        if (length == 1) {
            hexString = LogHelper.concat("0", hexString);
        }
        else if (length > 2) {
            hexString = hexString.substring(length - 2);
        }
        final String encodeTlv7 = encodeTlv("02", hexString);
        String amount2;
        if (money != null && money.length() != 0) {
            amount2 = CharUtils.formatAmount(money);
        }
        else {
            amount2 = "000000000000";
        }
        final String encodeTlv8 = encodeTlv("03", amount2);
        final String encodeTlv9 = encodeTlv("04", BlueManager.dateFormat.format(new Date()));
        String format5;
        if (tradeType == 4) {
            format5 = "31";
        }
        else {
            format5 = "00";
        }
        final String encodeTlv10 = encodeTlv("05", format5);
        String amount3;
        if (otherMoney != null && otherMoney.length() != 0) {
            amount3 = CharUtils.formatAmount(otherMoney);
        }
        else {
            amount3 = "000000000000";
        }
        final String encodeTlv11 = encodeTlv("06", amount3);
        String option;
        if (enabled) {
            option = "00";
        }
        else {
            option = "01";
        }
        final String encodeTlv12 = encodeTlv("07", option);
        final String encodeTlv13 = encodeTlv("08", tlvData);
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv6 + encodeTlv7 + encodeTlv8 + encodeTlv9 + encodeTlv10 + encodeTlv11 + encodeTlv12 + encodeTlv13);
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00d1', '!', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, waitTime + 10);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte command = status[1];
            final byte subCommand = status[2];
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (command == 29 && subCommand == 8) {
                if (code1 == 48 && code2 == 48) {
                    logAndNewMap.put("0000", "0007");
                    return logAndNewMap;
                }
                logAndNewMap.put("0000", "0001");
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final ArrayList tlv = CharUtils.parseTlv(array);
                if (tlv == null) {
                    return logAndNewMap;
                }
                final Map buildTlvMap = CharUtils.buildTlvMap(tlv, 2);
                if (buildTlvMap == null) {
                    return logAndNewMap;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 56) {
                logAndNewMap.put("0000", "0006");
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 54) {
                logAndNewMap.put("0000", "0006");
                return logAndNewMap;
            }
            final byte[] array2 = new byte[status.length - 4];
            System.arraycopy(status, 4, array2, 0, status.length - 4);
            final ArrayList tlv2 = CharUtils.parseTlv(array2);
            if (tlv2 == null) {
                return logAndNewMap;
            }
            final Map buildTlvMap2 = CharUtils.buildTlvMap(tlv2, 2);
            if (buildTlvMap2 == null || buildTlvMap2.size() <= 1) {
                if (buildTlvMap2 != null && buildTlvMap2.containsKey("DF75")) {
                    logAndNewMap.put("0000", (String)buildTlvMap2.get("DF75"));
                    return logAndNewMap;
                }
                logAndNewMap.put("0000", "0001");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getCardNumber() {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getCardNumber...");
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", "06") + encodeTlv("02", "00000000ffffff000000") + encodeTlv("03", "00"));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00d1', '\"', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(array), 2);
                if (buildTlvMap == null) {
                    logAndNewMap.put("0000", "0001");
                    return logAndNewMap;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            else {
                if (code1 == 48 && code2 == 55) {
                    logAndNewMap.put("0000", "0002");
                    return logAndNewMap;
                }
                if (code1 == 48 && code2 == 54) {
                    logAndNewMap.put("0000", "0003");
                    return logAndNewMap;
                }
                if (code1 == 48 && code2 == 57) {
                    logAndNewMap.put("0000", "0005");
                    return logAndNewMap;
                }
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getPinBlock(final int keyIndex, final int pinMode, final int tradeType, final String money, final int[] pinOptions, final boolean confirm, final int waitTime) {
        CharUtils.logDebugMessage("BlueManager", "getPinBlock...");
        final StringBuffer sb = new StringBuffer();
        int i = 1;
        while (i < pinOptions.length) {
            final String hexString = Integer.toHexString(pinOptions[i]);
            final int length = hexString.length();
            String hexByte;
            if (length == 1) {
                hexByte = LogHelper.concat("0", hexString);
            }
            else if (length > 2) {
                hexByte = hexString.substring(length - 2);
            }
            else {
                hexByte = hexString;
            }
            sb.append(hexByte);
            ++i;
        }
        final Map<String, String> resultMap = new HashMap<String, String>();
        this.nextSequence();
        final byte pinFlag = (pinMode == 1) ? (byte)1 : 0;
        int noAmount;
        if (tradeType == 2 || tradeType == 0 || tradeType == 1) {
            noAmount = 0;
        }
        else {
            noAmount = 1;
        }
        String amount;
        if (noAmount == 1) {
            amount = "000000000000";
        }
        else {
            amount = CharUtils.formatAmount(money);
        }
        final int firstOption = (pinOptions[0] == 0) ? 0 : 1;
        final String encodeTlv = encodeTlv("01", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)keyIndex).toString())));
        final String encodeTlv2 = encodeTlv("02", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)pinFlag).toString())));
        final String encodeTlv3 = encodeTlv("03", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)noAmount).toString())));
        final String encodeTlv4 = encodeTlv("04", amount);
        final String encodeTlv5 = encodeTlv("05", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)firstOption).toString())));
        final String encodeTlv6 = encodeTlv("06", sb.toString());
        sb.setLength(0);
        String confirmFlag;
        if (confirm) {
            confirmFlag = "01";
        }
        else {
            confirmFlag = "00";
        }
        final String encodeTlv7 = encodeTlv("07", confirmFlag);
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv + encodeTlv2 + encodeTlv3 + encodeTlv4 + encodeTlv5 + encodeTlv6 + encodeTlv7 + encodeTlv("08", CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)waitTime).toString()))));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001e', '!', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            resultMap.put("0000", "0001");
            return resultMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            resultMap.put("0000", "0002");
            return resultMap;
        }
        if (status.length > 5) {
            final byte command = status[1];
            final byte subCommand = status[2];
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (command == 29 && subCommand == 8) {
                if (code1 == 48 && code2 == 48) {
                    resultMap.put("0000", "0007");
                    return resultMap;
                }
                resultMap.put("0000", "0001");
                return resultMap;
            }
            else {
                if (code1 == 48 && code2 == 48) {
                    resultMap.put("0000", "0000");
                    final byte[] array2 = new byte[status.length - 6];
                    System.arraycopy(status, 6, array2, 0, status.length - 6);
                    final ArrayList tlv = CharUtils.parseTlv(array2);
                    if (tlv == null) {
                        resultMap.put("0000", "0001");
                        return resultMap;
                    }
                    final Map buildTlvMap = CharUtils.buildTlvMap(tlv, 2);
                    if (buildTlvMap == null) {
                        resultMap.put("0000", "0001");
                        return resultMap;
                    }
                    resultMap.putAll(buildTlvMap);
                    return resultMap;
                }
                else {
                    if (code1 == 48 && code2 == 55) {
                        resultMap.put("0000", "0002");
                        return resultMap;
                    }
                    if (code1 == 48 && code2 == 56) {
                        resultMap.put("0000", "0006");
                        return resultMap;
                    }
                }
            }
        }
        resultMap.put("0000", "0001");
        return resultMap;
    }

    public final Map<String, String> updateFirmwareStart(final int size) {
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("updateFirmwareStart...size = ").append(size).toString());
        final Map<String, String> hashMap = new HashMap<String, String>();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", "00") + encodeTlv("02", String.format("%08x", size)));
        this.nextSequence();
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00e1', '\u00eb', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            hashMap.put("0000", "0001");
            return hashMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            hashMap.put("0000", "0002");
            return hashMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                hashMap.put("0000", "0000");
                return hashMap;
            }
        }
        hashMap.put("0000", "0001");
        return hashMap;
    }

    public final Map<String, String> updateFirmwareDown(final boolean needResponse, final int offset, final byte[] array) {
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("updateFirmwareDown...needResponse = ").append(true).append(", offset = ").append(offset).toString());
        final Map<String, String> hashMap = new HashMap<String, String>();
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", "01") + encodeTlv("02", String.format("%08x", offset)) + encodeTlv("03", CharUtils.bytesToHex(array)));
        this.nextSequence();
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00e1', '\u00eb', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            hashMap.put("0000", "0001");
            return hashMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            hashMap.put("0000", "0002");
            return hashMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 64) {
            hashMap.put("0000", "0002");
            return hashMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                hashMap.put("0000", "0000");
                return hashMap;
            }
        }
        hashMap.put("0000", "0001");
        return hashMap;
    }

    public final Map<String, String> updateFirmwareHash(final byte[] array) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "updateFirmwareHash...");
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", "02") + encodeTlv("02", CharUtils.bytesToHex(array)));
        this.nextSequence();
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u00e1', '\u00eb', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 64) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> getESignatureData(final int first, final int second) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "getESignatureData...");
        this.nextSequence();
        final byte[] array = new byte[2];
        final byte[] array2 = new byte[2];
        array[0] = (byte)(first >> 8);
        array[1] = (byte)first;
        array2[0] = (byte)(second >> 8);
        array2[1] = (byte)second;
        final String bytesToHex = CharUtils.bytesToHex(array);
        final String bytesToHex2 = CharUtils.bytesToHex(array2);
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", bytesToHex) + encodeTlv("02", bytesToHex2));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u0095', '\u0002', this.sequence, hexToBytes, '\u0003');
        LogHelper.logBytes(this.lastFrame, LogHelper.newBuilder("sendMsg::"), "BlueManager");
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array3 = new byte[status.length - 6];
                System.arraycopy(status, 6, array3, 0, status.length - 6);
                final ArrayList tlv = CharUtils.parseTlv(array3);
                if (tlv == null) {
                    return logAndNewMap;
                }
                final Map buildTlvMap = CharUtils.buildTlvMap(tlv, 2);
                if (buildTlvMap == null) {
                    return logAndNewMap;
                }
                logAndNewMap.putAll(buildTlvMap);
                return logAndNewMap;
            }
            else if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
            else {
                if (code1 == 48 && code2 == 56) {
                    logAndNewMap.put("0000", "0006");
                    return logAndNewMap;
                }
                logAndNewMap.put("0000", "0001");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final Map<String, String> dealPbocStandTrans(final int tradeType, final String money, final String otherMoney, final int transTypeCase) {
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("dealPBOCStandTrans...tradeType::").append(tradeType).append("::money::").append(money).append("\tTransTypeCase:").append(transTypeCase).toString());
        final Map<String, String> hashMap = new HashMap<String, String>();
        String amount = "";
        String transType = "";
        String tagList = "";
        final String date = BlueManager.dateFormat.format(new Date());
        final String time = BlueManager.timeFormat.format(new Date());
        String otherAmount = "000000000000";
        if (transTypeCase == 1) {
            if (tradeType == 4) {
                amount = "000000000000";
                transType = "31";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
            else if (tradeType == 2) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "01";
                CharUtils.logDebugMessage("BlueManager", new StringBuilder("dealPBOCStandTrans...v2::").append(amount).toString());
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
            else if (tradeType == 3) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
        }
        else {
            transType = String.format("%02d", tradeType);
            CharUtils.logDebugMessage("BlueManager", new StringBuilder("transType 02 TAG 9C:").append(transType).toString());
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            if (tradeType != 0 && tradeType != 1 && tradeType != 9 && tradeType != 20) {
                if (tradeType == 30) {
                    amount = "000000000000";
                }
            }
            else {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
            }
        }
        String encodeTlv;
        if (date != null && !"".equals(date)) {
            encodeTlv = encodeTlv("9A", date);
        }
        else {
            encodeTlv = "";
        }
        String encodeTlv2;
        if (time != null && !"".equals(time)) {
            encodeTlv2 = encodeTlv("9F21", time);
        }
        else {
            encodeTlv2 = "";
        }
        String encodeTlv3;
        if (amount != null && !"".equals(amount)) {
            encodeTlv3 = encodeTlv("9F02", amount);
        }
        else {
            encodeTlv3 = "";
        }
        String encodeTlv4;
        if (otherAmount != null && !"".equals(otherAmount)) {
            encodeTlv4 = encodeTlv("9F03", otherAmount);
        }
        else {
            encodeTlv4 = "";
        }
        String encodeTlv5;
        if (transType != null && !"".equals(transType)) {
            encodeTlv5 = encodeTlv("9C", transType);
        }
        else {
            encodeTlv5 = "";
        }
        final String encodeTlv6 = encodeTlv("DF7C", "01");
        final String encodeTlv7 = encodeTlv("DF70", "00");
        final String encodeTlv8 = encodeTlv("DF71", "06");
        final String encodeTlv9 = encodeTlv("DF72", "01");
        final String encodeTlv10 = encodeTlv("DF73", "00");
        String encodeTlv11;
        if ("".equals(tagList)) {
            encodeTlv11 = "";
        }
        else {
            encodeTlv11 = encodeTlv("DF35", tagList);
        }
        final String tlvStr = encodeTlv + encodeTlv2 + encodeTlv3 + encodeTlv4 + encodeTlv5 + encodeTlv6 + encodeTlv7 + encodeTlv8 + encodeTlv9 + encodeTlv10 + "" + encodeTlv11;
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("tlvStr::").append(tlvStr).toString());
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", tlvStr));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\u0005', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            hashMap.put("0000", "0001");
            return hashMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            hashMap.put("0000", "0002");
            return hashMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                hashMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final ArrayList tlv = CharUtils.parseTlv(array);
                if (tlv == null) {
                    hashMap.put("0000", "0001");
                    return hashMap;
                }
                final String value = ((TlvEntry)tlv.get(0)).value;
                if (value != null && !"".equals(value)) {
                    final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(CharUtils.hexToBytes(value)), 2);
                    if (buildTlvMap != null && buildTlvMap.size() > 1) {
                        String tag42;
                        if (buildTlvMap.get("5A") == null) {
                            tag42 = "";
                        }
                        else {
                            tag42 = ((String)buildTlvMap.get("5A")).substring(0, 6);
                        }
                        String tag82;
                        if (buildTlvMap.get("82") == null) {
                            tag82 = "";
                        }
                        else {
                            tag82 = (String)buildTlvMap.get("82");
                        }
                        String tag84;
                        if (buildTlvMap.get("84") == null) {
                            tag84 = "";
                        }
                        else {
                            tag84 = (String)buildTlvMap.get("84");
                        }
                        String tag95;
                        if (buildTlvMap.get("95") == null) {
                            tag95 = "";
                        }
                        else {
                            tag95 = (String)buildTlvMap.get("95");
                        }
                        String tag9A;
                        if (buildTlvMap.get("9A") == null) {
                            tag9A = "";
                        }
                        else {
                            tag9A = (String)buildTlvMap.get("9A");
                        }
                        String tag9C;
                        if (buildTlvMap.get("9C") == null) {
                            tag9C = "";
                        }
                        else {
                            tag9C = (String)buildTlvMap.get("9C");
                        }
                        String tag5F2A;
                        if (buildTlvMap.get("5F2A") == null) {
                            tag5F2A = "";
                        }
                        else {
                            tag5F2A = (String)buildTlvMap.get("5F2A");
                        }
                        String tag9F02;
                        if (buildTlvMap.get("9F02") == null) {
                            tag9F02 = "";
                        }
                        else {
                            tag9F02 = (String)buildTlvMap.get("9F02");
                        }
                        String tag9F03;
                        if (buildTlvMap.get("9F03") == null) {
                            tag9F03 = "";
                        }
                        else {
                            tag9F03 = (String)buildTlvMap.get("9F03");
                        }
                        String tag9F10;
                        if (buildTlvMap.get("9F10") == null) {
                            tag9F10 = "";
                        }
                        else {
                            tag9F10 = (String)buildTlvMap.get("9F10");
                        }
                        String tag9F1A;
                        if (buildTlvMap.get("9F1A") == null) {
                            tag9F1A = "";
                        }
                        else {
                            tag9F1A = (String)buildTlvMap.get("9F1A");
                        }
                        String tag9F26;
                        if (buildTlvMap.get("9F26") == null) {
                            tag9F26 = "";
                        }
                        else {
                            tag9F26 = (String)buildTlvMap.get("9F26");
                        }
                        String tag9F27;
                        if (buildTlvMap.get("9F27") == null) {
                            tag9F27 = "";
                        }
                        else {
                            tag9F27 = (String)buildTlvMap.get("9F27");
                        }
                        String tag9F33;
                        if (buildTlvMap.get("9F33") == null) {
                            tag9F33 = "";
                        }
                        else {
                            tag9F33 = (String)buildTlvMap.get("9F33");
                        }
                        String tag9F34;
                        if (buildTlvMap.get("9F34") == null) {
                            tag9F34 = "";
                        }
                        else {
                            tag9F34 = (String)buildTlvMap.get("9F34");
                        }
                        String tag9F36;
                        if (buildTlvMap.get("9F36") == null) {
                            tag9F36 = "";
                        }
                        else {
                            tag9F36 = (String)buildTlvMap.get("9F36");
                        }
                        String tag9F37;
                        if (buildTlvMap.get("9F37") == null) {
                            tag9F37 = "";
                        }
                        else {
                            tag9F37 = (String)buildTlvMap.get("9F37");
                        }
                        String tag9F35;
                        if (buildTlvMap.get("9F35") == null) {
                            tag9F35 = "";
                        }
                        else {
                            tag9F35 = (String)buildTlvMap.get("9F35");
                        }
                        String tag9F41;
                        if (buildTlvMap.get("9F41") == null) {
                            tag9F41 = "";
                        }
                        else {
                            tag9F41 = (String)buildTlvMap.get("9F41");
                        }
                        String tag5F24;
                        if (buildTlvMap.get("5F24") == null) {
                            tag5F24 = "";
                        }
                        else {
                            tag5F24 = (String)buildTlvMap.get("5F24");
                        }
                        String tag9F06;
                        if (buildTlvMap.get("9F06") == null) {
                            tag9F06 = "";
                        }
                        else {
                            tag9F06 = (String)buildTlvMap.get("9F06");
                        }
                        String tag9F07;
                        if (buildTlvMap.get("9F07") == null) {
                            tag9F07 = "";
                        }
                        else {
                            tag9F07 = (String)buildTlvMap.get("9F07");
                        }
                        if (buildTlvMap.get("42") != null && !"".equals(buildTlvMap.get("42"))) {
                            tag42 = (String)buildTlvMap.get("42");
                        }
                        String tag9F08;
                        if (buildTlvMap.get("9F08") == null) {
                            tag9F08 = "";
                        }
                        else {
                            tag9F08 = (String)buildTlvMap.get("9F08");
                        }
                        String tag9F09;
                        if (buildTlvMap.get("9F09") == null) {
                            tag9F09 = "";
                        }
                        else {
                            tag9F09 = (String)buildTlvMap.get("9F09");
                        }
                        buildTlvMap.put("55", encodeField("9F33", tag9F33) + encodeField("95", tag95) + encodeField("9F1A", tag9F1A) + encodeField("9A", tag9A) + encodeField("9F37", tag9F37)
                                + encodeField("82", tag82) + encodeField("9F36", tag9F36) + encodeField("9F26", tag9F26) + encodeField("9F10", tag9F10) + encodeField("9C", tag9C)
                                + encodeField("9F02", tag9F02) + encodeField("5F2A", tag5F2A) + encodeField("9F03", tag9F03) + encodeField("9F34", tag9F34) + encodeField("9F27", tag9F27)
                                + encodeField("84", tag84) + encodeField("9F35", tag9F35) + encodeField("9F41", tag9F41) + encodeField("9F06", tag9F06) + encodeField("9F07", tag9F07)
                                + encodeField("42", tag42) + encodeField("9F08", tag9F08) + encodeField("9F09", tag9F09) + "9F1E083132333435363738");
                        buildTlvMap.put("5F24", tag5F24);
                        hashMap.putAll(buildTlvMap);
                        return hashMap;
                    }
                    if (buildTlvMap != null && buildTlvMap.containsKey("DF75")) {
                        return buildTlvMap;
                    }
                    hashMap.put("0000", "0001");
                    return hashMap;
                }
                hashMap.put("0000", "0001");
                return hashMap;
            }
            if (code1 == 48 && code2 == 55) {
                hashMap.put("0000", "0002");
                return hashMap;
            }
            if (code1 == 48 && code2 == 50 || code1 == 48 && code2 == 54) {
                hashMap.put("0000", "0003");
                return hashMap;
            }
        }
        hashMap.put("0000", "0001");
        return hashMap;
    }

    public final Map<String, String> dealPbocStandTransRfCard(final int tradeType, final String money, final String otherMoney, final int transTypeCase) {
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("dealPBOCStandTrans_RFCard...tradeType::").append(tradeType).append("::money::").append(money).append("\tTransTypeCase:").append(transTypeCase).toString());
        final Map<String, String> hashMap = new HashMap<String, String>();
        String amount = "";
        String transType = "";
        String tagList = "";
        final String date = BlueManager.dateFormat.format(new Date());
        final String time = BlueManager.timeFormat.format(new Date());
        String otherAmount = "000000000000";
        if (transTypeCase == 1) {
            if (tradeType == 4) {
                amount = "000000000000";
                transType = "31";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
            else if (tradeType == 2) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "01";
                CharUtils.logDebugMessage("BlueManager", new StringBuilder("dealPBOCStandTrans...v2::").append(amount).toString());
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
            else if (tradeType == 3) {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
                transType = "20";
                tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            }
        }
        else {
            transType = String.format("%02d", tradeType);
            CharUtils.logDebugMessage("BlueManager", new StringBuilder("transType 02 TAG 9C:").append(transType).toString());
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F069F07429F089F09";
            if (tradeType != 0 && tradeType != 1 && tradeType != 9 && tradeType != 20) {
                if (tradeType == 30) {
                    amount = "000000000000";
                }
            }
            else {
                amount = CharUtils.formatAmount(money);
                otherAmount = CharUtils.formatAmount(otherMoney);
            }
        }
        String encodeTlv;
        if (date != null && !"".equals(date)) {
            encodeTlv = encodeTlv("9A", date);
        }
        else {
            encodeTlv = "";
        }
        String encodeTlv2;
        if (time != null && !"".equals(time)) {
            encodeTlv2 = encodeTlv("9F21", time);
        }
        else {
            encodeTlv2 = "";
        }
        String encodeTlv3;
        if (amount != null && !"".equals(amount)) {
            encodeTlv3 = encodeTlv("9F02", amount);
        }
        else {
            encodeTlv3 = "";
        }
        String encodeTlv4;
        if (otherAmount != null && !"".equals(otherAmount)) {
            encodeTlv4 = encodeTlv("9F03", otherAmount);
        }
        else {
            encodeTlv4 = "";
        }
        String encodeTlv5;
        if (transType != null && !"".equals(transType)) {
            encodeTlv5 = encodeTlv("9C", transType);
        }
        else {
            encodeTlv5 = "";
        }
        final String encodeTlv6 = encodeTlv("DF7C", "01");
        final String encodeTlv7 = encodeTlv("DF70", "00");
        final String encodeTlv8 = encodeTlv("DF71", "06");
        final String encodeTlv9 = encodeTlv("DF72", "01");
        final String encodeTlv10 = encodeTlv("DF73", "00");
        String encodeTlv11;
        if ("".equals(tagList)) {
            encodeTlv11 = "";
        }
        else {
            encodeTlv11 = encodeTlv("DF35", tagList);
        }
        final String tlvStr = encodeTlv + encodeTlv2 + encodeTlv3 + encodeTlv4 + encodeTlv5 + encodeTlv6 + encodeTlv7 + encodeTlv8 + encodeTlv9 + encodeTlv10 + "" + encodeTlv11;
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("tlvStr::").append(tlvStr).toString());
        final byte[] hexToBytes = CharUtils.hexToBytes(encodeTlv("01", tlvStr));
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\b', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            hashMap.put("0000", "0001");
            return hashMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            hashMap.put("0000", "0002");
            return hashMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                hashMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final ArrayList tlv = CharUtils.parseTlv(array);
                if (tlv == null) {
                    hashMap.put("0000", "0001");
                    return hashMap;
                }
                final String value = ((TlvEntry)tlv.get(0)).value;
                if (value != null && !"".equals(value)) {
                    final Map buildTlvMap = CharUtils.buildTlvMap(CharUtils.parseTlv(CharUtils.hexToBytes(value)), 2);
                    if (buildTlvMap != null && buildTlvMap.size() > 1) {
                        String tag42;
                        if (buildTlvMap.get("5A") == null) {
                            tag42 = "";
                        }
                        else {
                            tag42 = ((String)buildTlvMap.get("5A")).substring(0, 6);
                        }
                        String tag82;
                        if (buildTlvMap.get("82") == null) {
                            tag82 = "";
                        }
                        else {
                            tag82 = (String)buildTlvMap.get("82");
                        }
                        String tag84;
                        if (buildTlvMap.get("84") == null) {
                            tag84 = "";
                        }
                        else {
                            tag84 = (String)buildTlvMap.get("84");
                        }
                        String tag95;
                        if (buildTlvMap.get("95") == null) {
                            tag95 = "";
                        }
                        else {
                            tag95 = (String)buildTlvMap.get("95");
                        }
                        String tag9A;
                        if (buildTlvMap.get("9A") == null) {
                            tag9A = "";
                        }
                        else {
                            tag9A = (String)buildTlvMap.get("9A");
                        }
                        String tag9C;
                        if (buildTlvMap.get("9C") == null) {
                            tag9C = "";
                        }
                        else {
                            tag9C = (String)buildTlvMap.get("9C");
                        }
                        String tag5F2A;
                        if (buildTlvMap.get("5F2A") == null) {
                            tag5F2A = "";
                        }
                        else {
                            tag5F2A = (String)buildTlvMap.get("5F2A");
                        }
                        String tag9F02;
                        if (buildTlvMap.get("9F02") == null) {
                            tag9F02 = "";
                        }
                        else {
                            tag9F02 = (String)buildTlvMap.get("9F02");
                        }
                        String tag9F03;
                        if (buildTlvMap.get("9F03") == null) {
                            tag9F03 = "";
                        }
                        else {
                            tag9F03 = (String)buildTlvMap.get("9F03");
                        }
                        String tag9F10;
                        if (buildTlvMap.get("9F10") == null) {
                            tag9F10 = "";
                        }
                        else {
                            tag9F10 = (String)buildTlvMap.get("9F10");
                        }
                        String tag9F1A;
                        if (buildTlvMap.get("9F1A") == null) {
                            tag9F1A = "";
                        }
                        else {
                            tag9F1A = (String)buildTlvMap.get("9F1A");
                        }
                        String tag9F26;
                        if (buildTlvMap.get("9F26") == null) {
                            tag9F26 = "";
                        }
                        else {
                            tag9F26 = (String)buildTlvMap.get("9F26");
                        }
                        String tag9F27;
                        if (buildTlvMap.get("9F27") == null) {
                            tag9F27 = "";
                        }
                        else {
                            tag9F27 = (String)buildTlvMap.get("9F27");
                        }
                        String tag9F33;
                        if (buildTlvMap.get("9F33") == null) {
                            tag9F33 = "";
                        }
                        else {
                            tag9F33 = (String)buildTlvMap.get("9F33");
                        }
                        String tag9F34;
                        if (buildTlvMap.get("9F34") == null) {
                            tag9F34 = "";
                        }
                        else {
                            tag9F34 = (String)buildTlvMap.get("9F34");
                        }
                        String tag9F36;
                        if (buildTlvMap.get("9F36") == null) {
                            tag9F36 = "";
                        }
                        else {
                            tag9F36 = (String)buildTlvMap.get("9F36");
                        }
                        String tag9F37;
                        if (buildTlvMap.get("9F37") == null) {
                            tag9F37 = "";
                        }
                        else {
                            tag9F37 = (String)buildTlvMap.get("9F37");
                        }
                        String tag9F35;
                        if (buildTlvMap.get("9F35") == null) {
                            tag9F35 = "";
                        }
                        else {
                            tag9F35 = (String)buildTlvMap.get("9F35");
                        }
                        String tag9F41;
                        if (buildTlvMap.get("9F41") == null) {
                            tag9F41 = "";
                        }
                        else {
                            tag9F41 = (String)buildTlvMap.get("9F41");
                        }
                        String tag5F24;
                        if (buildTlvMap.get("5F24") == null) {
                            tag5F24 = "";
                        }
                        else {
                            tag5F24 = (String)buildTlvMap.get("5F24");
                        }
                        String tag9F06;
                        if (buildTlvMap.get("9F06") == null) {
                            tag9F06 = "";
                        }
                        else {
                            tag9F06 = (String)buildTlvMap.get("9F06");
                        }
                        String tag9F07;
                        if (buildTlvMap.get("9F07") == null) {
                            tag9F07 = "";
                        }
                        else {
                            tag9F07 = (String)buildTlvMap.get("9F07");
                        }
                        if (buildTlvMap.get("42") != null && !"".equals(buildTlvMap.get("42"))) {
                            tag42 = (String)buildTlvMap.get("42");
                        }
                        String tag9F08;
                        if (buildTlvMap.get("9F08") == null) {
                            tag9F08 = "";
                        }
                        else {
                            tag9F08 = (String)buildTlvMap.get("9F08");
                        }
                        String tag9F09;
                        if (buildTlvMap.get("9F09") == null) {
                            tag9F09 = "";
                        }
                        else {
                            tag9F09 = (String)buildTlvMap.get("9F09");
                        }
                        buildTlvMap.put("55", encodeField("9F33", tag9F33) + encodeField("95", tag95) + encodeField("9F1A", tag9F1A) + encodeField("9A", tag9A) + encodeField("9F37", tag9F37)
                                + encodeField("82", tag82) + encodeField("9F36", tag9F36) + encodeField("9F26", tag9F26) + encodeField("9F10", tag9F10) + encodeField("9C", tag9C)
                                + encodeField("9F02", tag9F02) + encodeField("5F2A", tag5F2A) + encodeField("9F03", tag9F03) + encodeField("9F34", tag9F34) + encodeField("9F27", tag9F27)
                                + encodeField("84", tag84) + encodeField("9F35", tag9F35) + encodeField("9F41", tag9F41) + encodeField("9F06", tag9F06) + encodeField("9F07", tag9F07)
                                + encodeField("42", tag42) + encodeField("9F08", tag9F08) + encodeField("9F09", tag9F09) + "9F1E083132333435363738");
                        buildTlvMap.put("5F24", tag5F24);
                        hashMap.putAll(buildTlvMap);
                        return hashMap;
                    }
                    hashMap.put("0000", "0001");
                    return hashMap;
                }
                hashMap.put("0000", "0001");
                return hashMap;
            }
            if (code1 == 48 && code2 == 55) {
                hashMap.put("0000", "0002");
                return hashMap;
            }
            if (code1 == 48 && code2 == 50 || code1 == 48 && code2 == 54) {
                hashMap.put("0000", "0003");
                return hashMap;
            }
        }
        hashMap.put("0000", "0001");
        return hashMap;
    }

    public final Map<String, String> dealPbocStandTransTwo(final int result, String tlvData) {
        final Map<String, String> logAndNewMap = LogHelper.logAndNewMap("BlueManager", "dealPBOCStandTrans_Two...");
        if (tlvData == null || tlvData.equals("")) {
            tlvData = "";
        }
        if (result != 1 && tlvData.compareTo("") != 0) {
            CharUtils.logDebugMessage("BlueManager", new StringBuilder("tlvStr::").append(tlvData).toString());
            final byte[] hexToBytes = CharUtils.hexToBytes(tlvData);
            String tag8A = "";
            String tag89 = "";
            String tag71 = "";
            String tag72 = "";
            String tag91 = "";
            if (hexToBytes != null) {
                final ArrayList tlv = CharUtils.parseTlv(hexToBytes);
                if (tlv == null) {
                    logAndNewMap.put("0000", "0001");
                    return logAndNewMap;
                }
                final Map buildTlvMap = CharUtils.buildTlvMap(tlv, 2);
                String value = (String)buildTlvMap.get("8A");
                if (value != null && !"".equals(value)) {
                    tag8A = value;
                }
                value = (String)buildTlvMap.get("89");
                if (value != null && !"".equals(value)) {
                    tag89 = value;
                }
                value = (String)buildTlvMap.get("71");
                if (value != null && !"".equals(value)) {
                    tag71 = value;
                }
                value = (String)buildTlvMap.get("72");
                if (value != null && !"".equals(value)) {
                    tag72 = value;
                }
                value = (String)buildTlvMap.get("91");
                if (value != null && !"".equals(value)) {
                    tag91 = value;
                }
            }
            // the encoded fields are not used; the original data is sent as it is
            if (!"".equals(tag8A)) {
                encodeTlv("8A", tag8A);
            }
            if (!"".equals(tag89)) {
                encodeTlv("89", tag89);
            }
            if (!"".equals(tag71)) {
                encodeTlv("71", tag71);
            }
            if (!"".equals(tag72)) {
                encodeTlv("72", tag72);
            }
            if (!"".equals(tag91)) {
                encodeTlv("91", tag91);
            }
            final byte[] body = CharUtils.hexToBytes(encodeTlv("01", tlvData));
            this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\u0006', this.sequence, body, '\u0003');
        }
        else {
            this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001c', '\u0006', this.sequence, null, '\u0003');
        }
        final byte[] status = this.sendAndReceive(this.lastFrame, 0);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        if (status == null) {
            logAndNewMap.put("0000", "0001");
            return logAndNewMap;
        }
        if (status.length == 2 && status[0] == 48 && status[1] == 55) {
            logAndNewMap.put("0000", "0002");
            return logAndNewMap;
        }
        if (status.length > 5) {
            final byte code1 = status[4];
            final byte code2 = status[5];
            if (code1 == 48 && code2 == 48) {
                logAndNewMap.put("0000", "0000");
                final byte[] array = new byte[status.length - 6];
                System.arraycopy(status, 6, array, 0, status.length - 6);
                final ArrayList tlv = CharUtils.parseTlv(array);
                if (tlv == null) {
                    logAndNewMap.put("0000", "0001");
                    return logAndNewMap;
                }
                CharUtils.buildTlvMap(tlv, 2);
                final String value = ((TlvEntry)tlv.get(0)).value;
                if (value != null && !"".equals(value)) {
                    final ArrayList innerTlv = CharUtils.parseTlv(CharUtils.hexToBytes(value));
                    if (innerTlv == null) {
                        logAndNewMap.put("0000", "0001");
                    }
                    else {
                        logAndNewMap.putAll(CharUtils.buildTlvMap(innerTlv, 2));
                    }
                    return logAndNewMap;
                }
                logAndNewMap.put("0000", "0001");
                return logAndNewMap;
            }
            if (code1 == 48 && code2 == 55) {
                logAndNewMap.put("0000", "0002");
                return logAndNewMap;
            }
        }
        logAndNewMap.put("0000", "0001");
        return logAndNewMap;
    }

    public final boolean cancelTrans() {
        CharUtils.logDebugMessage("BlueManager", "cancleTrans()");
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes("00");
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001d', '\b', this.sequence, hexToBytes, '\u0003');
        final byte[] status = this.sendAndReceive(this.lastFrame, 10);
        LogHelper.logBytes(status, LogHelper.newBuilder("receiveRes::"), "BlueManager");
        return checkResponse(status, '\u001d', '\b');
    }

    public final boolean cancelTransSendOnly() {
        this.nextSequence();
        final byte[] hexToBytes = CharUtils.hexToBytes("00");
        this.lastFrame = PacketBuilder.buildPacket('A', 'F', '/', '\u001d', '\b', this.sequence, hexToBytes, '\u0003');
        final byte[] sendBytes = this.lastFrame;
        if (sendBytes != null) {
            LogHelper.logBytes(sendBytes, LogHelper.newBuilder("sendOrder_onlySend::endBytes::"), "BlueManager");
        }
        else {
            CharUtils.logError("BlueManager", "sendBytes is null...");
        }
        final BlueConnector connector = this.connector;
        connector.connected = connector.socket.connected;
        int sendCount;
        if (connector.connected && sendBytes != null) {
            LogHelper.logBytes(sendBytes, LogHelper.newBuilder("orderStr::"), "ConnectDevice");
            final int written = connector.socket.sendData(sendBytes, 30);
            CharUtils.logDebugMessage("ConnectDevice", new StringBuilder("l::").append(written).toString());
            if (written == sendBytes.length) {
                sendCount = written;
            }
            else {
                sendCount = 0;
            }
        }
        else {
            sendCount = 0;
        }
        CharUtils.logDebugMessage("BlueManager", new StringBuilder("cancleTrans_onlySend::sendCount::").append(sendCount).toString());
        return sendCount > 0;
    }

    public static String encodeTlv(final String tag, final String value) {
        final int length = value.length();
        if (length <= 254) {
            return LogHelper.newBuilder(tag).append(CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)(length / 2)).toString()))).append(value).toString();
        }
        if (256 <= length && length <= 510) {
            return tag + "81" + CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)(length / 2)).toString())) + value;
        }
        final int byteLength = length / 2;
        return tag + "82" + CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)(byteLength >> 8)).toString())) + CharUtils.bytesToHex(CharUtils.toBytes(LogHelper.newBuilder("").append((char)(byteLength & 0xFF)).toString())) + value;
    }
}
