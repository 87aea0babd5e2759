/*
 * Provides an Android USB host link to one attached peripheral. getPeerDevice lists attached
 * devices, setUsbDevice records the one to use and, by device type, chooses either framed
 * transfers (paxProtocol) or plain bulk transfers cached in a ring buffer. connect then gets
 * permission, claims an interface, finds its endpoints and registers a detach receiver. After
 * that, send, recv, recvNonBlocking and reset move data. Framed paths wrap each chunk in a 4-byte
 * header holding a 4-bit sequence number, a split checksum and a little-endian length, and check
 * every reply. The open connection, the endpoints, sequenceNumber, packetBuffer and the
 * recvInProgress flag are shared by all paths, and setUsbDevice must run before connect.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UsbCommHost extends AbstractComm implements ICommUsbHost {

    /**
     * The same action string is used for the PendingIntent given to UsbManager.requestPermission
     * and for the temporary receiver's filter, so the grant broadcast only reaches
     * requestPermission while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    /**
     * Set only after claimInterface succeeds, and it is the interface released by disconnect or
     * before a reconnect. deviceInterface, by contrast, is the interface chosen by setUsbDevice or
     * connect, and it may be set while nothing is claimed.
     */
    private UsbInterface connectedInterface = null;

    private UsbInterface deviceInterface = null;
    /**
     * Compared with UsbEndpoint.getType() in findEndpoints. connect overwrites it with the bulk
     * type only when it also picks the interface itself; otherwise the packetType given to
     * setUsbDevice is kept.
     */
    private int endpointType;
    private Context context;

    private PermissionWaiter permissionWaiter;

    private UsbEndpoint endpointOut = null;
    private UsbEndpoint endpointIn = null;

    /**
     * Both stay -1 until findEndpoints reads the chosen endpoints. bulkTransferIn and
     * bulkTransferOut split transfers into chunks of these sizes, and recvPacket uses the IN size
     * to decide when a zero-length packet must be drained.
     */
    private int maxInPacketSize = -1;
    private int maxOutPacketSize = -1;

    /**
     * Created only by setUsbDevice for non-traditional device types, and kept across later
     * setUsbDevice calls. readFromCache and readCachedPacket fill it from raw bulk reads and drain
     * it; on the framed path it stays unused.
     */
    private RingBuffer receiveBuffer = null;

    private UsbDeviceConnection connection = null;

    /**
     * True selects the framed routines (sendPaxData, recvPaxData, recvPendingData); false selects
     * raw bulk transfers through receiveBuffer. setUsbDevice decides it from getDeviceType.
     */
    private boolean paxProtocol = true;

    /**
     * cancelRecv, reset and disconnect clear this without taking the object lock. A recv loop
     * running under the lock on another thread therefore sees the change on its next pass and
     * stops with CommException(7).
     */
    private volatile boolean recvInProgress = false;
    private boolean connected = false; // set this var ture when open device successfully

    /**
     * When connect has to pick the interface itself, findInterface matches this class, subclass
     * and protocol triple for the two traditional device types. The paydroid triple below is
     * matched for the two paydroid types.
     */
    private final int traditionalInterfaceClass     = 0xff;
    private final int interfaceSubclass             = 0;
    private final int interfaceProtocol             = 0;

    private final int paydroidInterfaceClass        = 0xA;
    private final int paydroidInterfaceSubclass     = 0;
    private final int paydroidInterfaceProtocol     = 0;

    /**
     * Written into byte 1 of each status query. Byte 1 of every 20-byte send reply or status reply
     * must equal it once verifyChecksum has stripped the byte's high nibble.
     */
    private final int transferProtocolVersion       = 2;
    private final int traditionalUnregProductId     = 0x0101;

    /**
     * When false, recvPaxData first asks the peer how many bytes it has pending, sleeps when none
     * are pending, and clamps its read to that count. When true, it issues the framed read
     * directly.
     */
    private boolean paxSpecialDevice = true;


    private enum UsbDeviceType {
        USB_OTHER_VENDOR,
        USB_PAX_TRADITIONAL_UNREG,
        USB_PAX_PAYDROID_UNREG,
        USB_PAX_TRADITIONAL_REG,
        USB_PAX_PAYDROID_REG;
    }

    /**
     * getDeviceType compares device vendor and product IDs against these values. Products under
     * paxRegVendorId are told apart by the top nibble of the product ID.
     */
    private final int paxVendorId = 0x1234;
    private final int paydroidVendorId = 807; // hex value == 327h;
    private final int paxRegVendorId = 12216;   // hex value == 2FB8h;

    /**
     * Every frame buffer has controlTransferLength bytes. One framed send therefore carries at
     * most 512 - 4 = 508 payload bytes, and one framed read requests at most 507, behind the
     * packetHeaderLength-byte header.
     */
    private final int controlTransferLength = 512;
    private final int packetHeaderLength = 4;

    private BroadcastReceiver usbReceiver = null;

    /**
     * Keeps the application context: every receiver in this class is registered on it and later
     * unregistered from it.
     */
    public UsbCommHost(Context context) {

        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        paxProtocol = true;

    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {

        GLCommDebug.debug("CommUsbHost", ">>>GetPeerDevice");
        ArrayList<IUsbDeviceInfo> deviceInfos = new ArrayList<IUsbDeviceInfo>();

        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST)) {
            GLCommDebug.error("CommUsbHost", "NOT SUPPORT USB HOST!");
            return deviceInfos;
        }

        GLCommDebug.debug("CommUsbHost", "SUPPORT USB HOST!");

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        GLCommDebug.debug("CommUsbHost", "device counts: " + deviceList.size());

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            GLCommDebug.debug("CommUsbHost", "###########################################");
            GLCommDebug.debug("CommUsbHost", device + "");
            UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
            deviceInfo.setDevice(device);

            if (getDeviceType(device) != UsbDeviceType.USB_OTHER_VENDOR)
                deviceInfo.setIsPaxDevice(true);
            else
                deviceInfo.setIsPaxDevice(false);

            deviceInfo.setDeviceInterfaces(listDeviceInterfaces(device));
            deviceInfos.add(deviceInfo);
            GLCommDebug.debug("CommUsbHost", "###########################################");

        }

        return deviceInfos;
    }

    @Override
    public synchronized void setUsbDevice(UsbDevice device,
                                          UsbInterface usbInterface, int packetType) {

        GLCommDebug.debug("CommUsbHost", ">>>setUsbDevice");

        if (device == null)
            return;

        UsbDeviceType deviceVendor = getDeviceType(device);

        if (deviceVendor == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG
                || deviceVendor == UsbDeviceType.USB_PAX_TRADITIONAL_REG) {
            paxProtocol = true;
        } else {
            paxProtocol = false;

            if (receiveBuffer == null)
                receiveBuffer = new RingBufferEx(5 * 1024);
        }

        this.usbDevice = device;
        this.deviceInterface = usbInterface;
        this.endpointType = packetType;
    }

    @Override
    public void setPaxSpecialDevice(boolean isPaxSpecialDevice) {
        this.paxSpecialDevice = isPaxSpecialDevice;
    }

    /**
     * Judge the device is pax traditional device or Paydroid device
     *
     * @param mDevice
     * @return
     */
    private UsbDeviceType getDeviceType(UsbDevice mDevice) {
        // The checks run in order, and vendor 0x1234 matches only together with product 0x0101;
        // any other product from it ends as USB_OTHER_VENDOR. For paxRegVendorId the top nibble
        // decides: product 0x1A05 masks to 0x1000 and gives TRADITIONAL_REG, 0x2003 gives
        // PAYDROID_REG, and 0x3001 matches neither branch and ends as USB_OTHER_VENDOR.
        if ((mDevice.getVendorId() == paxVendorId)
                && (mDevice.getProductId() == traditionalUnregProductId)) {
            GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG "
                    + "(old monitor,prolin or allwinner Paydroid device)");

            return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;
        } else if (mDevice.getVendorId() == paydroidVendorId) {

            GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG "
                    + "(old Qualcomm Paydroid device)");

            return UsbDeviceType.USB_PAX_PAYDROID_UNREG;
        } else if (mDevice.getVendorId() == paxRegVendorId) {
            if ((mDevice.getProductId() & 0xF000) == 0 || (mDevice.getProductId() & 0xF000) == 0x1000) {
                GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG "
                        + "(new monitor, prolin device)");

                return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
            } else if ((mDevice.getProductId() & 0xF000) == 0x2000) {
                GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG "
                        + "(new Paydroid device)");

                return UsbDeviceType.USB_PAX_PAYDROID_REG;
            }
        }

        GLCommDebug.debug("CommUsbHost", "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
        return UsbDeviceType.USB_OTHER_VENDOR;
    }

    /**
     * The steps run in a fixed order because each needs the one before: permission, then the
     * interface choice, then the claim (which opens connection), then the control transfer, then
     * the endpoints, then the detach receiver, and only then the connected flag. Any failure
     * throws CommException(1) through sneakyThrow, even though the method declares no checked
     * exception.
     */
    @Override
    public synchronized void connect() {
        // CommException is thrown without being declared on this method
        try {
            GLCommDebug.debug("CommUsbHost", ">>>connect");
            // create a filter and broadcastreceiver to deal with permiaaion

            if (usbDevice == null) {
                GLCommDebug.error("CommUsbHost", "not set device to be connected");
                throw new CommException(1);
            }

            // connectTimeout comes from the base class and caps the wait for the user's answer. A
            // negative result covers both a denial and a wait that ran out.
            if (requestPermission(usbDevice, connectTimeout) < 0) {
                GLCommDebug.error("CommUsbHost", "requestPermission error");
                throw new CommException(1);
            }

            UsbDeviceType deviceType = getDeviceType(usbDevice);

            // An interface already supplied through setUsbDevice is kept as it is. Only a null
            // interface is searched for, and in that case the endpoint type is forced to bulk.
            if ((deviceType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG) || (deviceType == UsbDeviceType.USB_PAX_TRADITIONAL_REG)) {
                if (deviceInterface == null) {
                    deviceInterface = findInterface(usbDevice, traditionalInterfaceClass, interfaceSubclass, interfaceProtocol);
                    endpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
                }
            } else if ((deviceType == UsbDeviceType.USB_PAX_PAYDROID_UNREG) || (deviceType == UsbDeviceType.USB_PAX_PAYDROID_REG)) {
                if (deviceInterface == null) {
                    deviceInterface = findInterface(usbDevice, paydroidInterfaceClass, paydroidInterfaceSubclass, paydroidInterfaceProtocol);
                    endpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
                }
            }

            if (deviceInterface == null) {
                GLCommDebug.error("CommUsbHost", "invalid device interface");
                throw new CommException(1);
            }

            // claimDeviceInterface closes any earlier connection and sets both connection and
            // connectedInterface. The control transfer, findEndpoints and every later transfer use
            // these, so this step must come first.
            if (!claimDeviceInterface()) {
                GLCommDebug.error("CommUsbHost", "claimInterface error");
                throw new CommException(1);
            }

            // Pax vendor devices use state transfer protocol
            if ((deviceType == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG) || (deviceType == UsbDeviceType.USB_PAX_TRADITIONAL_REG)) {
                GLCommDebug.debug("CommUsbHost", "set pax transfer protocol to v2.00");

                // Sent only to the two traditional types. A negative return is logged as a
                // warning, and connect continues anyway.
                int isSuccess = connection.controlTransfer(64, 1, 512, 0, null, 0, 200);

                if (isSuccess < 0) {
                    GLCommDebug.warn("CommUsbHost", "controlTransfer err:" + isSuccess);
                }
            }

            // findEndpoints walks connectedInterface, which is valid only after the claim above,
            // and it also sets the packet sizes the transfer helpers chunk by.
            if (!findEndpoints()) {
                GLCommDebug.error("CommUsbHost", "findEndpoints error");
                throw new CommException(1);
            }

            /**
             * register usb receiver
             */
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The receiver is registered only once per connection. disconnect unregisters it and
            // clears the field, so the next connect registers a fresh one.
            if (usbReceiver == null) {
                usbReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (device != null) {
                            GLCommDebug.debug("CommUsbHost", "vid=" + device.getVendorId());
                            GLCommDebug.debug("CommUsbHost", "pid=" + device.getProductId());
                            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                GLCommDebug.debug("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
                            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                                GLCommDebug.warn("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                                // Compares id, name, vendor and product with the connected device,
                                // so other devices detaching are only logged. disconnect runs on
                                // the receiver's thread, and since it clears recvInProgress before
                                // locking, a recv blocked in its loop ends first.
                                if (null != usbDevice && device.getDeviceId() == usbDevice.getDeviceId() &&
                                        device.getDeviceName().equals(usbDevice.getDeviceName()) &&
                                        device.getVendorId() == usbDevice.getVendorId() &&
                                        device.getProductId() == usbDevice.getProductId()) {
                                    GLCommDebug.warn("CommUsbHost", ">>>call disconnect");
                                    UsbCommHost.this.disconnect();
                                }
                            }
                        }
                    }
                };
                context.registerReceiver(usbReceiver, filter);
            }

            // Reached only after every step above has succeeded. send, recv and both bulk helpers
            // check this flag before touching the connection.
            connected = true;

            GLCommDebug.debug("CommUsbHost", ">>>connect success");
        } catch (Throwable t) {
            // sneakyThrow always throws, but the compiler cannot see that; the throw statement
            // tells it that control stops here.
            throw sneakyThrow(t);
        }

    }

    /**
     * Safe to call repeatedly. It resets the cache, releases the claimed interface, closes the
     * connection and clears connected, and it unregisters the detach receiver. The endpoints and
     * the chosen device stay recorded, so a later connect can reuse setUsbDevice's choice.
     */
    @Override
    public void disconnect() {
        GLCommDebug.debug("CommUsbHost", ">>>disconnect");
        // Cleared before the lock is requested: a recv holding the lock sees it, throws
        // CommException(7) and releases the monitor, and this method can then proceed.
        recvInProgress = false;

        synchronized (this) {

            GLCommDebug.debug("CommUsbHost", ">disconnect");

            if (receiveBuffer != null)
                receiveBuffer.reset();

            if (connection != null) {
                if (connectedInterface != null) {
                    connection.releaseInterface(connectedInterface);
                    connectedInterface = null;
                    GLCommDebug.debug("CommUsbHost", "release inteface");
                }

                connection.close();
                connected = false;
                GLCommDebug.debug("CommUsbHost", "device connection has been closed");
            }
            //unregister usb receiver
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>send");

        if (connection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "send error - not connected");
            throw new CommException(2);
        }

        if (endpointOut == null) {
            GLCommDebug.error("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        if (data == null || data.length == 0) {
            GLCommDebug.debug("CommUsbHost", "no data, noting to do");
            return;
        }

        GLCommDebug.debug("CommUsbHost", "send data len=" + data.length);
        int bytesSend = 0;


        // if mPaxProtocol is true send by pax protocol
        if (paxProtocol) {
            GLCommDebug.debug("CommUsbHost", ">>>pax protocol send");
            // Splits the data into frames of at most 508 bytes, each of which must be acknowledged
            // by the peer before the next is sent.
            bytesSend = sendPaxData(data);
        } else {
            // Raw path: one bulk write using the base class's send timeout, chunked by the OUT
            // endpoint's packet size.
            bytesSend = bulkTransferOut(data, data.length, getSendTimeout());
        }

        // A framed send that stops after some frames returns the partial count, which throws too.
        if (bytesSend < data.length) {
            GLCommDebug.error("CommUsbHost", "send error " + bytesSend);
            throw new CommException(2);
        } else {
            GLCommDebug.debug("CommUsbHost", "send success, send bytes=" + bytesSend);
        }
    }

    /**
     * Loops until expectedLen bytes arrive or the base class's recv timeout passes, then returns
     * what it has: the full buffer, a trimmed copy, or an empty array. For example, with
     * expectedLen 100 and 60 bytes in by the deadline, it returns a 60-byte copy without throwing.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized byte[] recv(int expectedLen) throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>recv, expLen=" + expectedLen);

        if (connection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "recv error - not connected");
            throw new CommException(3);
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "recv error -mEndpointIn==null");
            throw new CommException(3);
        }

        if (expectedLen <= 0) {
            GLCommDebug.warn("CommUsbHost", "expect len <=0, nothing to do");
            return new byte[0];
        }

        byte[] buf = new byte[expectedLen];
        recvInProgress = true;
        int currentRecvLen = 0;
        long currentTime = System.currentTimeMillis();
        long endTime = currentTime + getRecvTimeout();

        while (currentRecvLen < expectedLen) {

            currentTime = System.currentTimeMillis();
            // The deadline is checked only at the top of a pass. A pass that starts just before
            // the deadline can overrun it by the duration of its own transfers and retries.
            if (currentTime >= endTime)
                break;

            // Set false by cancelRecv, reset or disconnect from another thread; data received so
            // far is dropped and the exception is thrown.
            if (!recvInProgress) {
                GLCommDebug.warn("CommUsbHost", "recv terminated! currently recved " + currentRecvLen);
                throw new CommException(7);
            }

            int recvLen = 0;

            // if mPaxProtocol is true receive by pax protocol
            if (paxProtocol) {
                GLCommDebug.debug("CommUsbHost", ">>>pax protocol recv,remaining data len ="
                        + (expectedLen - currentRecvLen));
                // Each framed pass asks for the whole remainder, and recvPacket later caps the
                // request at 507 bytes.
                recvLen = recvPaxData(buf, currentRecvLen, expectedLen
                        - currentRecvLen, 200);
            } else {
                GLCommDebug.debug("CommUsbHost", ">>>normal recv,remaining data len ="
                        + (expectedLen - currentRecvLen));
                // On a pass that has to fetch from the device, readFromCache returns 0 and caches
                // the data instead. Those bytes are then counted on the following pass.
                recvLen = readFromCache(buf, currentRecvLen, expectedLen
                        - currentRecvLen, 100);
            }

            if (recvLen > 0) {
                currentRecvLen += recvLen;
            }

            // Only -1 aborts. Other negative codes (-2 to -5, -100, -101) are not added to the
            // count, and the loop tries again until the deadline or a cancel.
            if (recvLen == -1) {
                GLCommDebug.error("CommUsbHost", "recv -1 error");
                throw new CommException(3);
            }

        }

        recvInProgress = false;

        if (currentRecvLen > 0) {
            GLCommDebug.debug("CommUsbHost", "recved len=" + currentRecvLen);

            if (currentRecvLen < expectedLen) {
                GLCommDebug.warn("CommUsbHost", "recv not enough data");
                byte[] dataRecv = new byte[currentRecvLen];
                System.arraycopy(buf, 0, dataRecv, 0, currentRecvLen);
                return dataRecv;
            } else {
                return buf;
            }
        } else {
            GLCommDebug.debug("CommUsbHost", "recv nothing ");
            return new byte[0];
        }

    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (connected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * Takes no lock, so it can run while recv holds the monitor; the running recv throws
     * CommException(7) at its next pass.
     */
    @Override
    public void cancelRecv() {

        GLCommDebug.debug("CommUsbHost", ">>>cancelRecv");
        recvInProgress = false;

    }

    /**
     * Discards data the peer has waiting. It returns quietly when there is no connection or no IN
     * endpoint, and it stops any running recv before taking the lock.
     */
    @Override
    public void reset() {

        GLCommDebug.debug("CommUsbHost", ">>>reset");
        if (connection == null || !connected) {
            GLCommDebug.debug("CommUsbHost", "reset - not connected");
            return;
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }

        recvInProgress = false;

        synchronized (this) {
            GLCommDebug.debug("CommUsbHost", ">reset");
            if (!paxProtocol) {
                if (receiveBuffer != null)
                    receiveBuffer.reset();

                // After the ring buffer is reset, each readCachedPacket call makes a 100 ms bulk
                // read. The loop therefore discards incoming packets until one read returns
                // nothing.
                while (true) {
                    byte[] recvData = readCachedPacket();
                    if (recvData.length == 0) { // no data in the peer
                        GLCommDebug.debug("CommUsbHost", "clear cache buffer success");
                        break;
                    }
                }
            } else {
                // The framed path reads and discards everything the peer reports as pending in one
                // status query.
                recvPendingData();
            }
        }
    }

    /**
     * The framed path returns everything the peer reports pending. The raw path returns the ring
     * buffer's read() result when the buffer has data, or else one bulk read of up to 1024 bytes.
     * Both paths still wait on short transfer timeouts, and both return an empty array when
     * nothing is waiting.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>recvNonBlocking");

        if (connection == null || !connected) {
            GLCommDebug.debug("CommUsbHost", "recvNonBlocking - not connected");
            throw new CommException(3);
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            throw new CommException(3);
        }

        if (paxProtocol)
            return recvPendingData();
        else
            return readCachedPacket();
    }

    /**
     * Serves the request from receiveBuffer first, copying min(cached, expectedLen) bytes. Only
     * when the cache is empty does it read one IN packet from the device. Example: expectedLen 10
     * and a 64-byte packet arriving means this call caches 64 and returns 0; the next call copies
     * 10 and leaves 54 cached.
     */
    private int readFromCache(byte[] buf, int offset, int expectedLen, int timeOut) {

        int cachedDataLen = receiveBuffer.available();

        if (cachedDataLen > 0) {
            if (cachedDataLen >= expectedLen) {
                receiveBuffer.read(buf, offset, expectedLen);
                return expectedLen;
            } else {
                receiveBuffer.read(buf, offset, cachedDataLen);
                return cachedDataLen;
            }
        }

        // One read of up to maxInPacketSize bytes, so this path depends on findEndpoints having
        // set the size.
        byte[] readBuf = new byte[maxInPacketSize];

        int rt = bulkTransferIn(readBuf, maxInPacketSize, timeOut);

        if (rt > 0) {
            // cached now, read on the next call
            receiveBuffer.write(readBuf, rt);
        }

        // Data just cached is not copied now; recv counts it on its next pass through the branch
        // above.
        return 0;
    }

    /**
     * Returns the ring buffer's own read() result when it holds data. Otherwise it makes one bulk
     * read of up to 1024 bytes with a 100 ms timeout, returning an exact-length copy or an empty
     * array on zero or error.
     */
    private byte[] readCachedPacket() {

        byte cache[] = null;

        if ((receiveBuffer == null) || (receiveBuffer.available() <= 0)) {
            byte[] readBuf = new byte[1024];

            int rt = bulkTransferIn(readBuf, 1024, 100);

            if (rt > 0) {

                // A read that fills all 1024 bytes is returned without copying.
                if (rt == 1024)
                    cache = readBuf;
                else {
                    cache = new byte[rt];
                    System.arraycopy(readBuf, 0, cache, 0, rt);
                }

            } else {
                cache = new byte[0];
            }

        } else
            cache = receiveBuffer.read();

        return cache;
    }

    /**
     * send data to pax usb device follow pax transfer protocol
     *
     * @param data
     * @return
     */
    private int sendPaxData(byte[] data) {
        // Sends data in frames of at most 508 bytes, and each frame must be acknowledged before
        // the next. Example: 1200 bytes go as 508, 508 and 184. The result is the total sent, a
        // partial total if a later frame fails, or sendPaxCommand's code if the first frame fails.
        int dataSend = 0;

        byte[] buf = new byte[controlTransferLength];

        int currentAllSendLen = 0;

        int currentSendLen = 0;
        int currentSendCmdLen = 0;
        while (currentAllSendLen < data.length) {
            if ((data.length - currentAllSendLen) > (controlTransferLength - packetHeaderLength)) {
                currentSendCmdLen = controlTransferLength - packetHeaderLength;
            } else {
                currentSendCmdLen = data.length - currentAllSendLen;
            }

            // Payload goes after the first 4 bytes, which sendPaxCommand fills with the header.
            // Stale bytes beyond this frame's length are never sent, because only dataLen + 4
            // bytes are written.
            System.arraycopy(data, currentAllSendLen, buf, packetHeaderLength, currentSendCmdLen);

            currentSendLen = sendPaxCommand(buf, currentSendCmdLen, 200);

            if (currentSendLen <= 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut ret:" + currentSendLen + "\n");

                // After a partial send the positive count so far is returned, which send() reports
                // as a failure. Only a failure on the first frame yields a negative result.
                if (currentAllSendLen != 0)
                    return currentAllSendLen;

                return currentSendLen;
            }

            currentAllSendLen += currentSendLen;
        }

        return currentAllSendLen;
    }

    /**
     * One 512-byte frame buffer shared by recvPaxData and recvPendingData. Every caller reaches it
     * while holding the object's monitor, so one framed read finishes before the next one
     * overwrites it.
     */
    private byte[] packetBuffer = new byte[controlTransferLength];

    /**
     * receive data from pax usb device follow pax transfer protocol
     *
     * @param dataBuf
     * @return
     */
    private int recvPaxData(byte[] dataBuf, int currentRecvedLen, int expectLen, int timeOut) {

        // Returns the payload bytes copied into dataBuf at currentRecvedLen. A return of 0 means
        // the peer had no data, and a negative value means a failed query or read. With
        // paxSpecialDevice false, a peer reporting 30 pending bytes turns a request for 100 into
        // 30, and a peer reporting 0 costs a 50 ms sleep.
        if (!paxSpecialDevice) {
            int cmdStatus = queryPeerStatus(timeOut);

            if (cmdStatus < 0) {
                return cmdStatus;

            } else {
                if (peerSendBufferSize <= 0) {
                    SystemClock.sleep(50);
                    return 0;
                }
                if (expectLen > peerSendBufferSize) {
                    expectLen = peerSendBufferSize;
                }
            }
        }

        // recvPacket caps readlen at 507, so offsets 4 to 510 of the 512-byte packetBuffer always
        // hold the payload being copied.
        int readlen = recvPacket(packetBuffer, expectLen, timeOut);
        if (readlen > 0)
            System.arraycopy(packetBuffer, packetHeaderLength,
                    dataBuf, currentRecvedLen, readlen);

        return readlen;
    }

    private byte[] recvPendingData() {

        // Reads exactly the byte count the peer reports pending in one status query, in frames of
        // at most 507 bytes. Example: 1200 pending bytes are read as 507, 507 and 186. A failed
        // frame read stops the loop, and whatever was collected is returned.
        int cmdStatus = queryPeerStatus(200);

        if (cmdStatus < 0) {
            GLCommDebug.error("CommUsbHost", "cmdStatus=" + cmdStatus);
            return new byte[0];
        } else {
            if (peerSendBufferSize <= 0) {
                GLCommDebug.debug("CommUsbHost", "pax_recv_all-no data");
                SystemClock.sleep(10);
                return new byte[0];
            }

            int recvAllLen = peerSendBufferSize;
            ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
            int readlen = 0;
            int currentRecvLen = 0;
            while (currentRecvLen < recvAllLen) {
                readlen = recvPacket(packetBuffer, recvAllLen - currentRecvLen, 200);
                if (readlen <= 0) {
                    break;
                } else {
                    // If a frame carries more bytes than were still owed, only the owed part is
                    // kept and the loop ends with currentRecvLen equal to recvAllLen.
                    if ((currentRecvLen + readlen) <= recvAllLen) {
                        dataBuf.write(packetBuffer, packetHeaderLength, readlen);
                        currentRecvLen += readlen;
                    } else {
                        dataBuf.write(packetBuffer, packetHeaderLength, recvAllLen - currentRecvLen);
                        currentRecvLen += (recvAllLen - currentRecvLen);
                    }
                }
            }

            if (currentRecvLen <= 0) {
                return new byte[0];
            } else {
                return dataBuf.toByteArray();
            }
        }
    }

    /**
     * Requests of 508 bytes or more are cut to 507, so a request for 1000 asks the peer for 507.
     * The header plus payload then never exceeds 511 bytes, which fits packetBuffer and
     * controlTransferLength.
     */
    private int recvPacket(byte[] buf, int maxLen, int timeOut) {
        int actualLen = 0;

        if (maxLen >= controlTransferLength - packetHeaderLength)
            maxLen = controlTransferLength - packetHeaderLength - 1;
        actualLen = recvPaxCommand(buf, maxLen, timeOut);

        // a transfer that is a multiple of the packet size ends with a zero-length packet
        if (actualLen > 0) {
            // Example: with a 64-byte IN packet size, a 60-byte payload makes a 64-byte transfer,
            // so the trailing zero-length packet is drained here and is not mistaken for the next
            // reply.
            if ((actualLen + packetHeaderLength) % maxInPacketSize == 0) {
                GLCommDebug.warn("CommUsbHost", "@@@current packet size=" + (actualLen + packetHeaderLength));
                receiveZeroLengthPacket();
            }
        }

        return actualLen;
    }

    /**
     * A 4-bit counter shared by framed sends, status queries and framed reads. It goes up once per
     * call and wraps from 15 to 0, and the peer's reply must echo it in byte 0.
     */
    private int sequenceNumber = 0;

    /**
     * Sends one frame whose header is the sequence number, type 0 and a little-endian length, then
     * expects a 20-byte acknowledgement. The exchange is tried up to three times. On success the
     * result is dataLen; a closed connection gives -101 at once; and three failed tries give -1,
     * whatever status was recorded.
     */
    @SuppressWarnings("unused")
    private int sendPaxCommand(byte[] buf, int dataLen, int timeOut) {

        byte[] buf2 = new byte[20];
        int result = 0;
        int status = 0;
        int i = 0;

        if (dataLen == 0)
            return 0;

        // Incremented once per call, before the retry loop, so every retry of the same frame
        // carries the same sequence number.
        sequenceNumber = (sequenceNumber + 1) & 0xF;
        for (i = 0; i < 3; i++) {
            buf[0] = (byte) sequenceNumber;
            buf[1] = 0;
            buf[2] = (byte) (dataLen & 0xFF);
            buf[3] = (byte) ((dataLen >> 8) & 0xFF);

            // The checksum reads the length just written into bytes 2 and 3, so the header must be
            // filled in before this call.
            addChecksum(buf);
            GLCommDebug.debug("CommUsbHost",
                    "pax proto-out, send proto cmd (4 bytes head + " + dataLen + " bytes data)");

            result = bulkTransferOut(buf, dataLen + packetHeaderLength, timeOut);
            if (result < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut0 err:" + result + " seq:" + sequenceNumber + "\n");
                if (result == -101)
                    return -101;
                if (status == 0)
                    status = -1;

                resetTransfer();
                continue;
            }
            GLCommDebug.debug("CommUsbHost", "pax proto-out, recv 20 bytes cmd resp");
            result = bulkTransferIn(buf2, 20, timeOut);

            if (result != 20) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut1 err:" + result + " seq:" + sequenceNumber + "\n");
                if (result == -101)
                    return -101;
                if (status == 0)
                    status = -2;
                resetTransfer();
                continue;
            }

            // verifyChecksum must run before the byte 0 and byte 1 comparisons below, because it
            // is what strips the checksum nibbles from those bytes.
            if (verifyChecksum(buf2) < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut verify err! seq:" + sequenceNumber + "\n");
                if (status == 0)
                    status = -3;
                continue;
            }

            if (buf2[1] != transferProtocolVersion) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + buf2[1] + " seq:" + sequenceNumber + "\n");
                if (status == 0)
                    status = -4;
                continue;
            }
            if (buf2[0] != (byte) sequenceNumber) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + buf2[1] + "\n");
                if (status == 0)
                    status = -5;

                resetTransfer();
                continue;
            }

            return dataLen;
        }

        return -1;
    }

    /**
     * @param usbData
     * @return
     */
    @SuppressLint("NewApi")
    private synchronized int bulkTransferOut(byte[] usbData, int dataLen,
                                             int timeOut) {

        int toBeSendTotalLen = 0;
        int realBulkSendLen = 0;
        int alreadySentLen = 0;
        GLCommDebug.debug("CommUsbHost", "bulkTransferOut, to be send data len=" + dataLen);

        while (alreadySentLen < dataLen) {
            if ((dataLen - alreadySentLen) > maxOutPacketSize) {
                toBeSendTotalLen = maxOutPacketSize;
            } else {
                toBeSendTotalLen = dataLen - alreadySentLen;
            }

            // Checked before each chunk, so a disconnect from another thread ends a long write
            // with -101 between chunks.
            if (!connected) {
                GLCommDebug.warn("CommUsbHost", "bulkTransferOut-connection is closed!");
                return -101;
            }

            realBulkSendLen = connection.bulkTransfer(endpointOut, usbData, alreadySentLen,
                    toBeSendTotalLen, timeOut);

            // An error after some chunks still returns -1, so callers never learn how many bytes
            // went out.
            if (realBulkSendLen < 0) {
                GLCommDebug.error("CommUsbHost", "bulkTransfer-out err:" + realBulkSendLen);
                resetTransfer();
                return -1;
            } else {
                alreadySentLen += realBulkSendLen;
            }
        }

        GLCommDebug.debug("CommUsbHost", "bulkTransferOut, has send data len=" + alreadySentLen);

        return alreadySentLen;
    }

    /**
     * Filled by queryPeerStatus from reply bytes 12 to 15: the number of bytes the peer has
     * waiting to send. recvPaxData and recvPendingData size their reads by it.
     */
    @SuppressWarnings("unused")
    private int peerSendBufferSize;

    @SuppressWarnings("unused")
    private int peerRecvBufferSize;

    /**
     * Sends a 4-byte header with protocol byte 2 and no payload, then expects a 20-byte reply
     * carrying the peer's buffer counts. It makes up to three tries. It returns 0 on success, -101
     * at once if the connection closed, or else the code of the first failure kind seen (-1 to
     * -5).
     */
    private int queryPeerStatus(int timeOut) {
        byte[] buf = new byte[65];

        int ret = 0;
        int status = 0;
        sequenceNumber = (sequenceNumber + 1) & 0xF;
        for (int i = 0; i < 3; i++) {

            buf[0] = (byte) sequenceNumber;
            buf[1] = transferProtocolVersion;
            buf[2] = 0;
            buf[3] = 0;

            addChecksum(buf);

            ret = bulkTransferOut(buf, 4, timeOut);

            if (ret != 4) {
                GLCommDebug.error("CommUsbHost", "get status0 err:" + ret + " seq:" + sequenceNumber + "\n");
                if (ret == -101)
                    return -101;
                if (status == 0)
                    status = -1;
                resetTransfer();
                continue;
            }

            // The reply goes into the same 65-byte buffer. verifyChecksum returns -2 if the
            // reply's length field points past those 65 bytes.
            ret = bulkTransferIn(buf, 20, timeOut);
            if (ret != 20) {
                GLCommDebug.error("CommUsbHost", "get status1 err:" + ret + " seq:" + sequenceNumber + "\n");
                if (ret == -101)
                    return -101;
                if (status == 0)
                    status = -2;
                resetTransfer();
                continue;
            }

            if (verifyChecksum(buf) != 0) {
                GLCommDebug.error("CommUsbHost", "status verfiy err seq:" + sequenceNumber + "\n");
                if (status == 0)
                    status = -3;
                continue;
            }

            if (buf[0] != (byte) sequenceNumber) {
                GLCommDebug.error("CommUsbHost", "status seq err:" + sequenceNumber + " " + buf[0] + "\n");
                if (status == 0)
                    status = -4;
                continue;
            }

            if (buf[1] != transferProtocolVersion) {
                GLCommDebug.error("CommUsbHost", "status id err:" + buf[1] + "\n");
                if (status == 0)
                    status = -5;
                continue;
            }

            // Both counts are updated only on a fully validated reply; after a failed query they
            // keep their previous values.
            peerSendBufferSize = 0;
            peerRecvBufferSize = 0;

            // Converted with Convert as little-endian ints starting at offsets 12 and 16 of the
            // 20-byte reply.
            peerSendBufferSize = Convert
                    .getInstance()
                    .intFromByteArray(buf, 12,
                            Convert.EEndian.LITTLE_ENDIAN);
            peerRecvBufferSize = Convert
                    .getInstance()
                    .intFromByteArray(buf, 16,
                            Convert.EEndian.LITTLE_ENDIAN);

            GLCommDebug.debug("CommUsbHost", "peer device send buffer size:" + peerSendBufferSize);
            GLCommDebug.debug("CommUsbHost", "peer device recv buffer size:" + peerRecvBufferSize);
            return 0;
        }

        return status;
    }

    /**
     * XORs bytes 2 through length + 3, then folds in the low nibbles of bytes 0 and 1, and stores
     * the result's high nibble in byte 0's high nibble and its low nibble in byte 1's high nibble.
     * Example: sequence 3, protocol 2, length 0 gives XOR 0, then 3, then 1, so byte 0 stays 0x03
     * and byte 1 becomes 0x12.
     */
    @SuppressWarnings("unused")
    private void addChecksum(byte[] bs) {

        int i = 0;
        byte xor = 0, xorSeqID = 0, xorProID = 0;

        int dataLen = 0 | (bs[3] << 8 & 0xFF00) | (bs[2] & 0xFF);// receive data Lenght  len[0] is 2bytes
        dataLen = dataLen + packetHeaderLength; // len[0,1] is not include

        for (i = 2; i < dataLen; i++)
            xor ^= bs[i];

        xorSeqID = (byte) (xor ^ (bs[0] & 0x0F));// xLOR for the low 4
        // bits of the
        // ConnectionID
        xorProID = (byte) (xorSeqID ^ (bs[1] & 0x0F));// XOR for the low
        // 4 bits of the
        // ProtocolID

        bs[0] = (byte) (bs[0] & 0x0F | xorProID & 0xF0);// splice high 4
        // bits of
        // xorProID to
        // low 4 bits
        // of
        // ConnectionID

        bs[1] |= xorProID << 4 & 0xF0;// splice low 4 bits of xorProID to
        // high 4 bits of ProtocolID
    }

    private int resetTransfer() {
        return 0;
    }

    /**
     * Recomputes the addChecksum value over bytes 2 through length + 3 and compares it with the
     * nibbles stored in bytes 0 and 1. It returns -2 when the length field points past the buffer,
     * -1 on a mismatch, and 0 on a match. On a match it clears those high nibbles so callers
     * compare plain values.
     */
    private int verifyChecksum(byte[] buf) {

        int i = 0;
        byte xor = 0, xorSeqID = 0, xorProID = 0;
        byte tmp1 = 0, tmp2 = 0;

        int dataLen = 0 | (buf[3] << 8 & 0xFF00) | (buf[2] & 0xFF);// 2bytes
        dataLen += 4;
        if (dataLen > buf.length) {
            GLCommDebug.error("CommUsbHost", "verify_checksum:dn=" + dataLen + ",buffer len=" + buf.length
                    + ",dn > buffer len");
            return -2;
        }

        for (i = 2; i < dataLen; i++)
            xor ^= buf[i];

        xorSeqID = (byte) (xor ^ (buf[0] & 0x0F));// xLOR for the low 4
        // bits of the
        // ConnectionID
        xorProID = (byte) (xorSeqID ^ (buf[1] & 0x0F));// XOR for the low 4
        // bits of the
        // ProtocolID

        tmp1 = xorProID;
        // Rebuilds the stored byte from byte 0's high nibble and byte 1's high nibble. For 0x03
        // and 0x12 this gives 0x01, which matches the recomputed XOR.
        tmp2 = (byte) ((buf[1] >> 4) & 0x0F | buf[0] & 0xF0);

        if (tmp1 != tmp2)
            return -1;

        buf[0] = (byte) (buf[0] & 0x0F);
        buf[1] = (byte) (buf[1] & 0x0F);

        return 0;
    }

    /**
     * Sends a 6-byte read request and then reads the peer's reply frame into buf. It returns the
     * payload length, 0 when the peer has no data, -101 if the connection closed, or the code of
     * the first failure kind after three tries. Each retry repeats the whole request with the same
     * sequence number.
     */
    private int recvPaxCommand(byte[] buf, int maxLen, int timeOut) {
        int acturalLen = 0;
        int ret = 0;
        int status = 0;
        sequenceNumber = (sequenceNumber + 1) & 0xF;

        for (int i = 0; i < 3; i++) {

            // Request layout: sequence, type 1, a 2-byte length of 2, then maxLen little-endian in
            // bytes 4 and 5. The checksum therefore covers bytes 2 through 5.
            buf[0] = (byte) sequenceNumber;
            buf[1] = 1;
            buf[2] = 2;
            buf[3] = 0;

            buf[4] = (byte) (maxLen & 0xFF);
            buf[5] = (byte) ((maxLen >> 8) & 0xFF);

            addChecksum(buf);
            GLCommDebug.debug("CommUsbHost", "pax proto-in, send 6 bytes proto cmd");
            ret = bulkTransferOut(buf, 6, timeOut);

            if (ret != 6) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:" + sequenceNumber + "\n");
                if (ret == -101)
                    return -101;

                if (status == 0)
                    status = -1;

                resetTransfer();
                continue;
            }

            // + protocol head
            GLCommDebug.debug("CommUsbHost", "pax proto-in, recv cmd resp" + "(4 bytes head + " + maxLen
                    + " bytes data)");
            int maxCount = maxLen + packetHeaderLength;

            // The read size is raised to at least 20 bytes, because the peer may answer with a
            // 20-byte reply when it has no data.
            if (maxCount < 20) {
                GLCommDebug.debug("CommUsbHost", "pax proto-in, change exp len=20, dev may resp 20 bytes data when no data");
                maxCount = 20;
            }

            acturalLen = bulkTransferIn(buf, maxCount, timeOut);

            if (acturalLen < 0) {
                GLCommDebug.error("CommUsbHost", ">>>cmdBulkIn1 err:" + acturalLen + " seq:" + sequenceNumber
                        + "\n");
                if (acturalLen == -101)
                    return -101;

                if (status == 0)
                    status = -2;

                resetTransfer();
                continue;
            } else if (acturalLen == 0) {
                GLCommDebug.debug("CommUsbHost", ">>>cmdBulkIn1 return 0 " + " seq:" + sequenceNumber + "\n");
                return 0;
            }

            ret = verifyChecksum(buf);
            if (ret < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn verify err! seq:" + sequenceNumber + "\n");
                if (status == 0)
                    status = -3;
                continue;
            }

            // buf[0] has had its checksum nibble stripped by verifyChecksum, and sequenceNumber
            // never exceeds 15, so the byte and the int compare directly.
            if (buf[0] != sequenceNumber) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn id err:" + buf[0] + " seq:" + sequenceNumber + "\n");
                if (status == 0)
                    status = -4;
                resetTransfer();
                continue;
            }

            // Type 2 in the reply means the peer has nothing to send; only type 1 carries data.
            if (buf[1] == 2) {
                GLCommDebug.debug("CommUsbHost", "cmdBulkIn:protocol indicate data len = 0,No data");
                return 0;
            }
            if (buf[1] != 1) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn seq err:" + buf[1] + "\n");
                if (status == 0)
                    status = -5;
                resetTransfer();
                continue;
            }

            int len = 0 | (buf[2] & 0xFF) | (buf[3] << 8 & 0xFF00);
            GLCommDebug.debug("CommUsbHost", "cmdBulkIn:protocol indicate data len:" + len + " real len:"
                    + (acturalLen - packetHeaderLength));
            // The length field wins only when it agrees with the bytes received. Example: a field
            // of 100 with 104 bytes read gives 100, while 90 bytes read gives 86, trusting the
            // transfer.
            if (acturalLen == len + packetHeaderLength) {
                acturalLen = len;
            } else {
                acturalLen -= packetHeaderLength;

            }

            return acturalLen;
        }

        return status;
    }

    /**
     * Reads up to expLen bytes in chunks of the IN packet size, stopping at the first short chunk.
     * It returns 0 when the first read returns 0, -100 when the first read fails, and -101 when
     * not connected. After some data has arrived, a failed or empty read just ends the loop and
     * the count so far is returned.
     */
    @SuppressLint("NewApi")
    private synchronized int bulkTransferIn(byte[] allData, int expLen, int timeOut) {

        GLCommDebug.debug("CommUsbHost", "bulkTransferIn expLen = " + expLen);

        int toBeRecvLen = 0;
        int hasRecvedLen = 0;

        int onceReadLen = 0;

        while (hasRecvedLen < expLen) {

            if (expLen - hasRecvedLen >= maxInPacketSize) {
                toBeRecvLen = maxInPacketSize;
            } else {
                toBeRecvLen = expLen - hasRecvedLen;
            }

            if (!connected) {
                GLCommDebug.warn("CommUsbHost", "bulkTransferIn-connection is closed!");
                return -101;
            }

            onceReadLen = connection.bulkTransfer(endpointIn, allData,
                    hasRecvedLen, toBeRecvLen, timeOut);

            if (onceReadLen <= 0) {
                GLCommDebug.warn("CommUsbHost", "bulkTransfer-in error = " + onceReadLen);
                if (hasRecvedLen <= 0) {
                    if (onceReadLen == 0)
                        return 0;
                    else {
                        return -100;
                    }
                }

                GLCommDebug.debug("CommUsbHost", "#bulkTransferIn hasRecvedLen=" + hasRecvedLen);
                break;
            }

            hasRecvedLen += onceReadLen;

            // A chunk shorter than requested ends the device's transfer, so no further read is
            // made for this call.
            if (onceReadLen < toBeRecvLen) {
                GLCommDebug.debug("CommUsbHost", "bulkTransferIn recved data < toBeRecvLen,break");
                break;
            }
            if (hasRecvedLen >= expLen)
                break;

        }

        GLCommDebug.debug("CommUsbHost", "bulkTransferIn hasRecvedLen=" + hasRecvedLen);

        return hasRecvedLen;
    }

    /**
     * Written from the permission receiver and read by requestPermission after the wait. It stays
     * -1 unless a grant arrives carrying a device.
     */
    int permissionResult = -1;

    /**
     * Returns 0 at once if permission is already held. Otherwise it registers a one-off receiver,
     * asks UsbManager for permission through a broadcast PendingIntent, waits up to timeout ms,
     * and unregisters the receiver. The result is 0 only if a grant with a device arrived in time.
     */
    private int requestPermission(UsbDevice device, int timeout) {
        GLCommDebug.debug("CommUsbHost", ">>>try request permission");

        int result = -1;
        permissionResult = result;
        permissionWaiter = new PermissionWaiter();
        if (usbManager.hasPermission(device) != true) {
            GLCommDebug.warn("CommUsbHost", "No permission, request permission");

            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
                @SuppressLint("InlinedApi")
                @Override
                public void onReceive(Context context, Intent intent) {
                    GLCommDebug.debug("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            UsbDevice usbdevice = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                                if (usbdevice != null) {
                                    GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    permissionResult = 0;
                                }

                            } else {
                                GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
                                permissionResult = -1;
                            }
                        }
                        // Called for grants and denials alike, so a denial ends the wait at once
                        // instead of after the timeout.
                        permissionWaiter.setResultKnown();

                    }
                }
            };
            context.registerReceiver(mUsbPermissionActionReceiver, intentFilter);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, pendingIntent);
            GLCommDebug.debug("CommUsbHost", "wait permation start....");
            permissionWaiter.setResultUnKnown();

            try {
                // An interrupt ends the wait early and restores the thread's interrupt flag; the
                // result then depends on whether a grant had already arrived.
                permissionWaiter.waitForResult(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            context.unregisterReceiver(mUsbPermissionActionReceiver);

            GLCommDebug.debug("CommUsbHost", "request permission end");
        } else {
            result = 0;
            permissionResult = result;
            GLCommDebug.debug("CommUsbHost", "Has permission");
        }

        return permissionResult;
    }

    /**
     * Lists the interfaces in index order, from 0 to getInterfaceCount() - 1.
     */
    private ArrayList<UsbInterface> listDeviceInterfaces(UsbDevice device) {
        ArrayList<UsbInterface> deviceInterfaces = new ArrayList<UsbInterface>();

        deviceInterfaces.clear();

        int count = device.getInterfaceCount();

        for (int i = 0; i < count; i++) {
            deviceInterfaces.add(device.getInterface(i));
        }

        return deviceInterfaces;
    }

    /**
     * Returns the first interface, in index order, whose class, subclass and protocol all match,
     * or null when none does; connect treats null as a failure.
     */
    private UsbInterface findInterface(UsbDevice device, int interfaceClass,
                                       int interfaceSubclass, int interfaceProtocol) {

        UsbInterface specilInterface = null;
        GLCommDebug.debug("CommUsbHost", "try find specilInterface");
        int count = 0;

        count = device.getInterfaceCount();

        GLCommDebug.debug("CommUsbHost", "findInterface-count : " + count);

        for (int i = 0; i < count; i++) {
            specilInterface = device.getInterface(i);
            GLCommDebug.debug("CommUsbHost", "current interface " + i + ":" + specilInterface);
            if ((specilInterface.getInterfaceClass() == interfaceClass)
                    && (specilInterface.getInterfaceSubclass() == interfaceSubclass)
                    && (specilInterface.getInterfaceProtocol() == interfaceProtocol)) {
                GLCommDebug.debug("CommUsbHost",
                        "has found sepcial interface <interfaceClass="
                                + interfaceClass + " interfaceSubclass="
                                + interfaceSubclass + " interfaceProtocol="
                                + interfaceProtocol);
                return specilInterface;
            }
        }
        GLCommDebug.error("CommUsbHost",
                "Not found sepcial interface <interfaceClass="
                        + interfaceClass + " interfaceSubclass="
                        + interfaceSubclass + " interfaceProtocol="
                        + interfaceProtocol);

        return null;
    }

    /**
     * Closes any connection left from an earlier connect before opening a new one. On success
     * connection and connectedInterface are set together; on failure both stay null and the newly
     * opened connection is closed.
     */
    private boolean claimDeviceInterface() {

        if (connection != null) {
            if (connectedInterface != null) {
                connection.releaseInterface(connectedInterface);
                connectedInterface = null;
                GLCommDebug.debug("CommUsbHost", "release intf\n");
            }
            connection.close();
            connection = null;
            GLCommDebug.debug("CommUsbHost", "close device");
        }
        // try specificated InterfaceClass interfaceSubclass and interfaceProtocol

        boolean rt = false;

        UsbDeviceConnection newConnection = usbManager.openDevice(usbDevice);

        if (newConnection != null) {

            // A plain claim is tried first. Only if it fails is the claim retried with force set
            // to true, which lets Android detach a kernel driver holding the interface.
            boolean commFinded = newConnection.claimInterface(deviceInterface,
                    false);

            if (!commFinded) {
                GLCommDebug.error("CommUsbHost", "claim interface-false failed, try claim interface-true");
                commFinded = newConnection.claimInterface(deviceInterface, true);
                if (commFinded) {
                    GLCommDebug.debug("CommUsbHost", "claim interface-true succeeded");
                    connection = newConnection;
                    connectedInterface = deviceInterface;
                    rt = true;
                } else {
                    GLCommDebug.error("CommUsbHost", "claim interface-true failed");
                    newConnection.close();
                }
            } else {
                GLCommDebug.debug("CommUsbHost", "claim interface-false succeeded");
                connection = newConnection;
                connectedInterface = deviceInterface;
                rt = true;
            }
        } else {
            GLCommDebug.error("CommUsbHost", "open usb device failed");
        }

        return rt;

    }

    /**
     * Scans the claimed interface for endpoints of endpointType. The first one with direction OUT
     * becomes epOut, and the first later match that does not take the OUT branch becomes epIn. It
     * succeeds when at least one endpoint was found, so send or recv may later fail on a null
     * endpoint.
     */
    private boolean findEndpoints() {

        GLCommDebug.debug("CommUsbHost", "try findEndpoints");

        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        UsbEndpoint ep = null;

        GLCommDebug.debug("CommUsbHost", "endpoint count = " + connectedInterface.getEndpointCount());

        // find first In and Out endpoint
        for (int i = 0; i < connectedInterface.getEndpointCount(); i++) {
            ep = connectedInterface.getEndpoint(i);

            // The scan stops once both endpoints are set and at least two endpoints have been
            // examined.
            if (((epOut != null) && (epIn != null)) && (i >= 2))
                break;

            GLCommDebug.debug("CommUsbHost", "############" + i + "###########");
            GLCommDebug.debug("CommUsbHost", ep + "");

            if (ep.getType() == endpointType) {
                if ((epOut == null) && (ep.getDirection() == UsbConstants.USB_DIR_OUT)) {
                    GLCommDebug.debug("CommUsbHost", "find Out endpoints success : " + ep.getAddress());

                    epOut = ep;
                    maxOutPacketSize = epOut.getMaxPacketSize();
                    GLCommDebug.debug("CommUsbHost", "Out endpoint MaxPacketSize = " + maxOutPacketSize);
                } else {
                    if (epIn == null) {
                        GLCommDebug.debug("CommUsbHost", "find In endpoints success : " + ep.getAddress());

                        epIn = ep;
                        maxInPacketSize = epIn.getMaxPacketSize();
                        GLCommDebug.debug("CommUsbHost", "In endpoint MaxPacketSize = " + maxInPacketSize);
                    }
                }
            }
        }

        if (epOut == null && epIn == null) {
            GLCommDebug.error("CommUsbHost", "epOut & epIn Not found");
            return false;
        } else {
            if ((epOut != null) && (maxOutPacketSize == -1)) {
                GLCommDebug.error("CommUsbHost", "epOut or epIn max size Not found");
                return false;
            } else if ((epIn != null) && (maxInPacketSize == -1)) {
                GLCommDebug.error("CommUsbHost", "epOut or epIn max size Not found");
                return false;
            } else {
                endpointOut = epOut;
                endpointIn = epIn;
                return true;
            }
        }
    }

    /**
     * Makes a zero-length bulk read with a 5 ms timeout on the IN endpoint; its result is only
     * logged.
     */
    private void receiveZeroLengthPacket() {
        GLCommDebug.warn("CommUsbHost", "@@@processZeroLenPack-need recv the zero-length packet");
        byte[] tmp = new byte[0];
        int ret = connection.bulkTransfer(endpointIn, tmp, 0, 5);
        GLCommDebug.warn("CommUsbHost", "@@@processZeroLenPack-ret=" + ret);
    }

    /**
     * Because T is inferred as RuntimeException at the call site, a checked exception can be
     * thrown without being declared. The return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A plain holder that getPeerDevice fills for each device. The interface list is stored as
     * given, by reference.
     */
    private class UsbDeviceInfo implements IUsbDeviceInfo {
        private UsbDevice device;
        private ArrayList<UsbInterface> deviceInterfaces;
        private boolean paxDevice;

        public UsbDeviceInfo() {

        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        public void setDevice(UsbDevice mDevice) {
            this.device = mDevice;
        }

        @Override
        public ArrayList<UsbInterface> getDeviceInterfaces() {
            return deviceInterfaces;
        }

        public void setDeviceInterfaces(
                ArrayList<UsbInterface> deviceInterfaces) {
            this.deviceInterfaces = deviceInterfaces;
        }

        public void setIsPaxDevice(boolean paxDevice) {
            this.paxDevice = paxDevice;
        }

        @Override
        public boolean isPaxDevice() {
            return paxDevice;
        }

    }

    /**
     * A monitor shared by requestPermission and its receiver. It waits in 1-second slices and
     * checks the deadline only after each slice, so a 2500 ms timeout ends after about 3000 ms
     * unless setResultKnown wakes it sooner.
     */
    class PermissionWaiter {

        private boolean resultKnown = false;

        public synchronized void setResultUnKnown() {
            resultKnown = false;

        }

        public synchronized void setResultKnown() {
            resultKnown = true;
            notifyAll();
        }

        public synchronized void waitForResult(int timeout)
                throws InterruptedException {
            long currentTime = System.currentTimeMillis();

            long endTime = currentTime + timeout;

            while (!resultKnown) {
                wait(1000);
                currentTime = System.currentTimeMillis();

                if (endTime <= currentTime) {
                    // Marks the result known when time runs out, so the loop exits.
                    // requestPermission then returns permissionResult, which is still -1 unless a
                    // grant arrived.
                    resultKnown = true;
                    break;
                }
            }
        }
    }

}
