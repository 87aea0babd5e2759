package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.util.Arrays;

/**
 * BLE GATT client of the serial service that CommBleServer offers: bytes go out as writes to the
 * write characteristic and come in as notifications of the notify characteristic.
 */
class BluetoothLeClient extends AbstractComm implements ICommBt {

    private static final String TAG = "BluetoothLeClient";
    private static final int PACKET = 20;
    private final Context context;
    private final String mac;
    private final ICommBt.IBleClientListener clientListener;
    private final RingBuffer recvBuffer = new RingBufferEx(10 * 1024);
    private final ConditionVariable ready = new ConditionVariable();
    private final ConditionVariable written = new ConditionVariable();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private WriteType writeType = WriteType.WRITE_TYPE_DEFAULT;
    private volatile boolean connected;
    private volatile boolean cancelled;
    private volatile boolean writeOk;

    static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    BluetoothLeClient(Context context, String mac) {
        this(context, mac, null);
    }

    BluetoothLeClient(Context context, String mac, ICommBt.IBleClientListener listener) {
        this.context = context;
        this.mac = mac;
        this.clientListener = listener;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            GLCommDebug.b(TAG, "state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                connected = false;
                ready.open();
                written.open();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(CommBleServer.SERIAL_SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic notify = service.getCharacteristic(CommBleServer.NOTIFY_CHAR_UUID);
                writeChar = service.getCharacteristic(CommBleServer.WRITE_CHAR_UUID);
                if (notify != null && writeChar != null && g.setCharacteristicNotification(notify, true)) {
                    BluetoothGattDescriptor cccd = notify.getDescriptor(CommBleServer.CLIENT_CONFIG_DESCRIPTOR_UUID);
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (g.writeDescriptor(cccd)) {
                            return;
                        }
                    }
                    connected = true;
                }
            }
            ready.open();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            connected = true;
            ready.open();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (CommBleServer.NOTIFY_CHAR_UUID.equals(c.getUuid())) {
                byte[] v = c.getValue();
                recvBuffer.write(v, v.length);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writeOk = status == BluetoothGatt.GATT_SUCCESS;
            written.open();
        }
    };

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.b(TAG, ">>>connect " + mac);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            GLCommDebug.d(TAG, "please enable bt firstly!");
            throw new CommException(1);
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ready.close();
        recvBuffer.reset();
        gatt = device.connectGatt(context, false, callback);
        if (gatt == null || !ready.block(connectTimeout) || !connected) {
            GLCommDebug.d(TAG, "connect failed");
            disconnect();
            throw new CommException(1);
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return connected ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }

    @Override
    public synchronized void disconnect() {
        GLCommDebug.b(TAG, ">>>disconnect");
        connected = false;
        cancelled = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.b(TAG, ">>>send");
        if (!connected) {
            throw new CommException(2);
        }
        writeChar.setWriteType(writeType == WriteType.WRITE_TYPE_NO_RESPONSE
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        for (int off = 0; data != null && off < data.length; off += PACKET) {
            writeChar.setValue(Arrays.copyOfRange(data, off, Math.min(data.length, off + PACKET)));
            written.close();
            writeOk = false;
            if (!gatt.writeCharacteristic(writeChar) || !written.block(sendTimeout) || !writeOk) {
                GLCommDebug.d(TAG, "write failed");
                throw new CommException(2);
            }
        }
    }

    @Override
    public synchronized byte[] recv(int len) throws CommException {
        GLCommDebug.b(TAG, ">>>recv");
        if (!connected) {
            throw new CommException(3);
        }
        byte[] data = new byte[Math.max(len, 0)];
        int got = 0;
        long end = System.currentTimeMillis() + recvTimeout;
        cancelled = false;
        while (got < len && System.currentTimeMillis() < end) {
            if (cancelled) {
                throw new CommException(7);
            }
            got += recvBuffer.read(data, got, len - got);
            Thread.yield();
        }
        return Arrays.copyOf(data, got);
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        if (!connected) {
            throw new CommException(3);
        }
        return recvBuffer.read();
    }

    @Override
    public void reset() {
        recvBuffer.reset();
    }

    @Override
    public void cancelRecv() {
        cancelled = true;
    }

    @Override
    public synchronized void setBleWriteType(WriteType writeType) {
        this.writeType = writeType;
    }

    @Override
    public int getBleWriteTypeSupported() {
        return writeChar == null ? 0 : writeChar.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }
}
