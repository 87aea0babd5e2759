/*
 * Bound Android service that owns one BluetoothGatt connection to a BLE serial device. connect
 * starts the link, GattCallback drives discovery and notification setup, and the fields here are
 * the state the two share. Outgoing data goes out through sendPacket in writes of at most 20
 * bytes, with the rest left in pendingData for GattCallback to send after each write completes.
 * Incoming notifications are gathered by broadcastUpdate into rxBuffer until the header's length
 * field shows a whole packet. Unbinding closes the GATT connection.
 */
package com.rentevan.pos.library.bluetooth4;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.rentevan.pos.library.cardswipe.BluetoothCallback;
import com.rentevan.pos.library.util.CharUtils;

public class BluetoothLeService extends Service {
	
    static final String TAG = BluetoothLeService.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    private int connectionState = STATE_DISCONNECTED;
    
    private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
    
	/**
	 * Replaced on each connect call; sendPacket, close and GattCallback all act on this object.
	 */
	BluetoothGatt bluetoothGatt; //后面连接，读写数据，都是通过这个BluetoothGatt对象。
	
	//BLE的服务ID
	public static final String BLE_SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455"; //蓝牙串口服务UUID
	//收发数据特征值ID
	public static final String BLE_WRITE_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3"; //可写可通知特征值UUID[写]
	public static final String BLE_NOTIFY_UUID = "49535343-1e4d-4bd9-ba61-23c647249616"; //可写可通知特征值UUID[通知]
  //描述特征值ID(写描述数据为：0x01 0x00，开启通知；0x00 0x00，关闭通知)
	public static final String BLE_NOTIFY_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"; //属性特征值UUID
	
	/**
	 * Receives connection states from GattCallback (1 ready, 0 setup failed, 2 disconnected) and
	 * must be non-null before those callbacks fire.
	 */
	BluetoothCallback callback;
	
	//写数据的特征值，要定义成全局变量，操作赋，收数据都要用到它。
	BluetoothGattCharacteristic writeCharacteristic = null;
	BluetoothGattCharacteristic notifyCharacteristic = null;
	//缓冲接收到的数据
	byte[] rxBuffer = new byte[2048];
	/**
	 * Number of bytes currently held in rxBuffer; it is reset to 0 on a new frame header or when a
	 * chunk would overflow.
	 */
	int rxLength = 0;
	//接收到的数据包是否完成标记
	boolean packetComplete = false; 
	
	/**
	 * Bytes still to send after the current write of up to 20 bytes; null when nothing remains.
	 */
	byte[] pendingData = null;
	//写特征值是否已就绪
	boolean writeReady = false;
	
	//GATT回调
	private final BluetoothGattCallback gattCallback = new GattCallback(this);
	
    // 创建一个binder_Local的Service～
    private final IBinder binder = new LocalBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // to ensure that the resources are released properly.
        close();
        return super.onUnbind(intent);
    }

	/**
     * Connect to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *   is reported asynchronously through the
     *   {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *   callback.
     */
    public final boolean connect(final String address) {
        // Returns true as soon as connectGatt has been issued with autoConnect false; the real
        // outcome arrives later through gattCallback.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }
    
    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public final void close() {
    	Log.i(TAG, "close");
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
    }
    
	boolean sendPacket(byte[] data) {
		byte[] tempData = null;
		// Example: a 45-byte message writes bytes 0-19 now and leaves 25 in pendingData, and
		// onCharacteristicWrite then sends 20 more and finally 5, after which pendingData is null.
		// Needs writeCharacteristic and bluetoothGatt set by an earlier service discovery.
		if (data.length > 20) {
			tempData = new byte[20];
			System.arraycopy(data, 0, tempData, 0, tempData.length);
			pendingData = new byte[data.length - 20];
			System.arraycopy(data, tempData.length, pendingData, 0, pendingData.length);
		} else {
			tempData = new byte[data.length];
			System.arraycopy(data, 0, tempData, 0, tempData.length);
			pendingData = null;
		}

		CharUtils.logDebugTrace(TAG, "sendPacketData data.length = " + tempData.length);
		CharUtils.logDebugTrace(TAG, "sendPacketData data::< "+ CharUtils.bytesToHex(tempData)+" >");
		writeCharacteristic.setValue(tempData);
		boolean status = bluetoothGatt.writeCharacteristic(writeCharacteristic);
		Log.e(TAG,"writeCharacteristic :" + status);
		return status;
	}
	
	static String bytesToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		String hexString = "";
		for (byte b : data) {
			// Integer.toHexString sign-extends negative bytes, so 0x80 gives "ffffff80" and only
			// the last two characters are kept, while 0x05 gives "5" and is padded to "05".
			String str = Integer.toHexString(b);
			int len = str.length();
			if (len > 2) {
				str = str.substring(len - 2).toUpperCase();
			} else if (len == 1) {
				str = "0" + str.toUpperCase();
			} else {
				str = str.toUpperCase();
			}
			hexString += str;
		}
		return hexString;
	}

	// 收到下位机发送过来的数据时的处理
	void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		byte[] value = characteristic.getValue();
		if (value != null && value.length > 0) {
			Log.i(TAG, "onCharacteristicChanged characteristic = "+ bytesToHexString(value));
			// 缓存数据，进行数据分包、粘包处理，实际处理方法，要根据开发设备进行实际处理
			if (value.length >= 5 && CharUtils.byteToChar(value[0]) == 'A' && CharUtils.byteToChar(value[1]) == 'F'
					&& CharUtils.byteToChar(value[4]) == 'O') {
				// 新数据包头，重置缓冲
				rxLength = 0;
			}
			
			// A chunk that does not fit in the rest of the 2048-byte buffer drops everything
			// buffered so far.
			if (value.length > rxBuffer.length - rxLength) {
				Log.w(TAG, "received data exceeds buffer, discarding");
				rxLength = 0;
				packetComplete = false;
				return;
			}
			
			// 合并数据块
			System.arraycopy(value, 0, rxBuffer, rxLength, value.length);
			// 存储接收到的数据长度
			rxLength += value.length;
			// Header bytes 2 and 3 form the length field, high byte first. The frame counts as
			// complete once rxLength reaches that length plus 6, so a length of 10 needs 16
			// buffered bytes.
			byte lenH = rxBuffer[2];
			byte lenL = rxBuffer[3];

			// 判断数据完整性
			int dataLen = CharUtils.byteToChar(lenH) << 8;
			dataLen += CharUtils.byteToChar(lenL);
			CharUtils.logDebugTrace(TAG, "dataLen::" + dataLen);
			if ((dataLen + 6) <= rxLength) {
				// 数据接收完整
				packetComplete = true;
			} else {
				packetComplete = false;
			}
		}
	}
}
