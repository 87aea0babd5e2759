/*
 * Holds one BLE GATT connection and moves raw bytes over it: outgoing data is cut into 20-byte
 * characteristic writes, and incoming chunks are gathered into one buffer until a length-prefixed
 * frame is complete. GattCallback, built with this instance, handles the connection events and
 * reaches the private state through the static bridge methods. During service discovery it sets
 * the notify and write characteristics, and each time a write completes it sends the next pending
 * chunk. Clients bind to get this instance through LocalBinder, and unbinding closes the GATT.
 */
package com.zenrebex.pos.library.bluetooth4;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.pos.protocol.CharUtils;
import com.zenrebex.pos.library.swipe.ManagerListener;

/**
 *  蓝牙4.0低功耗后台服务，通过GATT特征值发送/接收数据
 */
public class BluetoothLeService extends Service {
    public static final String tag = BluetoothLeService.class.getSimpleName();
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    public int status = 0;
    public String address;

    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;

    /**
     * Reassembly buffer for one incoming frame; each chunk is appended at receivedLength.
     */
    private byte[] receiveBuffer = new byte[2048];
    private int receivedLength = 0;
    private boolean packetComplete = false;

    /**
     * Bytes still to send after the current 20-byte write; null once the last chunk has gone out.
     */
    private byte[] pendingData = null;

    private boolean notificationEnabled = false;

    public ManagerListener bleSession;

    /**
     * Holds this instance so the callbacks can drive sending and receiving.
     */
    public final BluetoothGattCallback gattCallback = new GattCallback(this);

    /**
     * Sends at most the first 20 bytes and keeps the rest in pendingData, which
     * GattCallback.onCharacteristicWrite passes back here. E.g. 45 bytes go out as 20, 20 and 5,
     * and pendingData is null after the third. Needs gatt and writeCharacteristic to be set, and
     * returns only whether this one write was started.
     */
    private boolean sendPacket(byte[] data) {
        byte[] sendPacketTemp;
        if (data.length > 20) {
            sendPacketTemp = new byte[20];
            System.arraycopy(data, 0, sendPacketTemp, 0, 20);
            pendingData = new byte[data.length - 20];
            System.arraycopy(data, 20, pendingData, 0, data.length - 20);
        } else {
            sendPacketTemp = new byte[data.length];
            System.arraycopy(data, 0, sendPacketTemp, 0, data.length);
            pendingData = null;
        }

        CharUtils.logDebugMessage(tag, "sendPacketData data.length = " + sendPacketTemp.length);
        CharUtils.logDebugMessage(tag, "sendPacketData data::< " + CharUtils.bytesToHex(sendPacketTemp) + " >");

        writeCharacteristic.setValue(sendPacketTemp);
        boolean ret = gatt.writeCharacteristic(writeCharacteristic);
        Log.e(tag, "writeCharacteristic :" + ret);
        return ret;
    }

    private void handleCharacteristicData(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            Log.i(tag, "onCharacteristicChanged characteristic = " + bytesToHex(data));

            // A chunk that starts with 'A','F' and has 'O' at index 4 begins a new frame, so any
            // partial data gathered before it is discarded.
            if (data.length >= 5 && (char) (data[0] & 0xff) == 'A' && (char) (data[1] & 0xff) == 'F' && (char) (data[4] & 0xff) == 'O') {
                receivedLength = 0;
            }

            // If the chunk cannot fit in the space left, the whole partial frame is dropped
            // instead of being written past the 2048-byte buffer.
            if (data.length > receiveBuffer.length - receivedLength) {
                Log.e(tag, "received data exceeds buffer size, discarding");
                receivedLength = 0;
                packetComplete = false;
                return;
            }

            System.arraycopy(data, 0, receiveBuffer, receivedLength, data.length);
            receivedLength += data.length;

            // Bytes 2 and 3 hold the payload length, high byte first; e.g. 0x01 0x0A gives 266,
            // and the frame counts as complete once 266 + 6 = 272 bytes have arrived.
            byte hi, lo;
            hi = receiveBuffer[2];
            lo = receiveBuffer[3];
            int dataLen = 0;
            int tmp = 0;
            tmp = (char) (hi & 0xff) << 8;
            dataLen = tmp + ((char) (lo & 0xff));
            CharUtils.logDebugMessage(tag, "dataLen::" + dataLen);

            if (receivedLength >= dataLen + 6) {
                packetComplete = true;
            } else {
                packetComplete = false;
            }
        }
    }

    private IBinder binder = new LocalBinder(this);

    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }


    /**
     * 断开连接
     */
    public final void close() {
        // Releases the GATT client; called on unbind and by GattCallback after a disconnect.
        Log.i(tag, "close");
        if (gatt == null) {
            return;
        }
        gatt.close();
    }

    /**
     * Formats each byte as two uppercase hex digits: -1 widens to "ffffffff" and keeps "FF", 5
     * gives "5" padded to "05", and 0x1a gives "1A". Null gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        String result = "";
        for (byte b : bytes) {
            String hex = Integer.toHexString(b);
            int len = hex.length();
            String suffix = "";
            if (len > 2) {
                suffix = hex.substring(len - 2).toUpperCase();
            } else if (len == 1) {
                suffix = "0" + hex.toUpperCase();
            } else {
                suffix = hex.toUpperCase();
            }
            result = result + suffix;
        }
        return result;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * These static bridges let GattCallback read and set this service's private state.
     */
    public static byte[] getPendingData(BluetoothLeService service) {
        return service.pendingData;
    }

    public static boolean sendPacketData(BluetoothLeService service, byte[] data) {
        return service.sendPacket(data);
    }

    public static BluetoothGatt getGatt(BluetoothLeService service) {
        return service.gatt;
    }

    public static ManagerListener getBleSession(BluetoothLeService service) {
        return service.bleSession;
    }

    public static void processCharacteristicData(BluetoothLeService service, String s, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        service.handleCharacteristicData(s, bluetoothGattCharacteristic);
    }

    public static boolean isNotificationEnabled(BluetoothLeService service) {
        return service.notificationEnabled;
    }

    public static boolean setNotificationEnabled(BluetoothLeService service, boolean enable) {
        return service.notificationEnabled = enable;
    }

    public static BluetoothGattCharacteristic setNotifyCharacteristic(BluetoothLeService service, BluetoothGattCharacteristic gattCharacteristic) {
        return service.notifyCharacteristic = gattCharacteristic;
    }

    public static BluetoothGattCharacteristic setWriteCharacteristic(BluetoothLeService service, BluetoothGattCharacteristic gattCharacteristic) {
        return service.writeCharacteristic = gattCharacteristic;
    }
}
