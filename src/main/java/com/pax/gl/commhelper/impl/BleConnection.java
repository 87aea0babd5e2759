/*
 * Serves one remote BLE client as a byte stream. Outgoing data goes out as characteristic
 * notifications through the GATT server, and incoming bytes are queued with append and later taken
 * by recv or recvNonBlocking. The constructor also opens a GATT client link to the same device
 * over the LE transport. Received bytes stay in receiveBuffer while readPosition marks how many
 * have been handed out. The volatile cancelled and disconnected flags let cancelRecv, reset and
 * disconnect stop a polling recv from another thread.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.Build;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleConnection extends AbstractComm {
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattServer gattServer;
    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    /**
     * Bytes before this index have already been returned by readBytes; append and reset set it
     * back to 0 when they empty the buffer.
     */
    private long readPosition = 0;//use an index to track read value
    /**
     * Upper bound for one notification payload; onUpdateMTU keeps mtu at the smaller of the
     * reported value and this one.
     */
    private final int DEFAULT_MTU = 127;
    /**
     * Growth step for the output array when readBytes reads everything that is left.
     */
    private final int CHUNK_SIZE = 1024;
    private int mtu = DEFAULT_MTU;
    private volatile boolean cancelled = false;
    private volatile boolean disconnected;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BleConnection(Context context, BluetoothGattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        super();
        this.gattServer = server;
        this.device = device;
        this.characteristic = characteristic;
        // createGatt reads the device field, so device must be assigned before this call.
        this.gatt = createGatt(context);
        this.gatt.connect();
    }


    /**
     * Copies bytes starting at readPosition out of a snapshot of receiveBuffer and advances
     * readPosition by the number copied. A positive len reads at most len bytes in one pass; zero
     * or a negative value reads everything left, growing data by CHUNK_SIZE each time a read fills
     * the free space. Example: with 2500 unread bytes and len 0, it reads 1024, then 1024 into the
     * grown array, then 452, which is short and ends the loop.
     */
    private byte[] readBytes(int len)throws CommException {
        // Checked first so that a dropped link reports error 4 instead of returning leftover
        // buffered bytes.
        if (disconnected) {
            GLCommDebug.d("CommBleConnection", "CommBleConnection client disconnect");
            throw new CommException(4, "client disconnect");
        }
        boolean readOnce = len > 0 ? true : false;
        int leftLen = readOnce ? len : CHUNK_SIZE;
        byte[] data = new byte[leftLen];
        int totalLen = 0, one = 0;
        InputStream is = new ByteArrayInputStream(receiveBuffer.toByteArray());
        try {
            is.skip(readPosition);
            while ((one = is.read(data, totalLen, leftLen)) != -1) {
                totalLen += one;
                if (one < leftLen || readOnce) {
                    //finish receive
                    break;
                }
                //grow the byte array then continue to get left data
                data = Arrays.copyOf(data, data.length + CHUNK_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(3);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.readPosition = readPosition + totalLen;
        return Arrays.copyOf(data, totalLen);
    }

    /**
     * Locks on receiveBuffer rather than on this, so it does not block while a synchronized recv
     * is polling for the data that append adds.
     */
    public void append(byte[] data) throws IOException {
        synchronized (receiveBuffer) {
            //if all data has been read, clear the buffer first
            //so that it does not keep growing
            if (readPosition == receiveBuffer.size()) {
                receiveBuffer.reset();
                readPosition = 0;
            }
            try {
                receiveBuffer.write(data);
                receiveBuffer.flush();
            } catch (IOException e) {
                // The write declares IOException, so the exception is rethrown unchecked through
                // sneakyThrow.
                throw sneakyThrow(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onUpdateMTU(int mtu) {
        if (mtu < DEFAULT_MTU) {
            this.mtu = mtu;
        } else {
            this.mtu = DEFAULT_MTU;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGatt createGatt(Context context) {
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {};
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            try {
                Method connectGatt = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                connectGatt.setAccessible(true);
                int transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                return (BluetoothGatt) connectGatt.invoke(device, context, false, gattCallback, transport);
            } catch (Exception e) {
                return device.connectGatt(context, false, gattCallback);
            }
        }
    }

    @Override
    public synchronized void connect() {
           /*
             * do nothing
             *   the remote client is already connected.
             */

    }

    @Override
    public EConnectStatus getConnectStatus() {
        GLCommDebug.b("CommBleConnection", ">>>getConnectStatus");
        return disconnected ? IComm.EConnectStatus.DISCONNECTED : IComm.EConnectStatus.CONNECTED;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void send(byte[] srcData) {
        GLCommDebug.b("CommBleConnection", ">>>send");
        if (disconnected) {
            GLCommDebug.d("CommBleConnection", "client disconnect");
            // The method declares no checked exception, so CommException leaves through
            // sneakyThrow.
            throw sneakyThrow(new CommException(4, "client disconnect"));
        }
        int dataLen = srcData == null ? 0 : srcData.length;
        int sentLen = 0;
        while (sentLen < dataLen) {
            //send one packet of at most mtu bytes at a time
            int trySentLen = sentLen + mtu > dataLen ? dataLen - sentLen : mtu;
            characteristic.setValue(Arrays.copyOfRange(srcData, sentLen, sentLen + trySentLen));
            sentLen += trySentLen;
            if (!gattServer.notifyCharacteristicChanged(device, characteristic, false)) {
                GLCommDebug.d("CommBleConnection", "notifyCharacteristicChanged ERR_WRITE");
                throw sneakyThrow(new CommException(2));
            }
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized byte[] recv(int expectedLen) throws CommException {
        GLCommDebug.b("CommBleConnection", ">>>recv");
        if (expectedLen <= 0) {
            return new byte[0];
        }
        long timeOutEnd = System.currentTimeMillis() + getRecvTimeout();
        byte[] result = null;
        //wait until all of the expected len is in the buffer
        cancelled = false;
        // Example: with readPosition at 10 and expectedLen at 20, the loop waits until the buffer
        // holds 30 bytes.
        while (expectedLen > 0 && receiveBuffer.toByteArray().length < expectedLen + readPosition) {
            if (disconnected) {
                GLCommDebug.d("CommBleConnection", "client disconnect");
                throw new CommException(4, "client disconnect");
            }
            if (cancelled) {
                GLCommDebug.d("CommBleConnection", "recv cancelled! currently recved");
                throw new CommException(7);
            }
            if (System.currentTimeMillis() < timeOutEnd) {
                continue;
            }
            break;
        }
        result = readBytes(expectedLen);
        return result == null ? new byte[0] : result;
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        /*
          *get all data readable now
          */
        GLCommDebug.b("CommBleConnection", ">>>recvNonBlocking");
        // Passing the whole buffer size reads every unread byte, since no more than size minus
        // readPosition remain. An empty buffer passes 0, which also yields an empty array.
        byte[] ret = readBytes(receiveBuffer.size());
        return ret == null ? new byte[0] : ret;
    }

    @Override
    public void reset() {
        GLCommDebug.b("CommBleConnection", ">>>reset");
        // The flag is set before taking the lock, so a recv polling under that lock stops with
        // error 7 and releases it.
        cancelled = true;
        synchronized (this) {
            receiveBuffer.reset();
            readPosition = 0;
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.b("CommBleConnection", ">>>cancelRecv");
        cancelled = true;
    }

    @Override
    public void disconnect() {
        GLCommDebug.b("CommBleConnection", ">>>disconnect");
        // Both flags are raised before locking so that a polling recv exits with error 4. The
        // synchronized part then closes the GATT client, drops the server connection and closes
        // the buffer.
        disconnected = true;
        cancelled = true;
        synchronized (this) {
            if (device != null) {
                GLCommDebug.b("CommBleConnection", "disconnect client:" + device.getAddress());
            }
            if(gatt != null){
                gatt.disconnect();
                gatt.close();
            }
            if(gattServer != null){
                gattServer.cancelConnection(device);
            }
            try {
                receiveBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw sneakyThrow(new CommException(4));
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast never fails and the checked exception propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
