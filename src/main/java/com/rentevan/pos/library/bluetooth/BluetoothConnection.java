/*
 * Maintains one RFCOMM client link to a Bluetooth device by address and exchanges request and
 * response byte frames over it. connect opens the socket, sets up the streams and starts a
 * ReceiveThread that fills the shared buffer. sendData clears that buffer, stamps the send time
 * and writes. receiveData then polls until the thread publishes a frame length in bufferLength or
 * the send-based deadline passes, and copies the bytes out. Buffer, counters and flags are
 * package-visible fields shared with the receive thread, which uses acquireLock and releaseLock so
 * copying out and publishing do not overlap.
 */
package com.rentevan.pos.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;

import com.rentevan.pos.library.util.CharUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BluetoothConnection {
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Lock codes for acquireLock and releaseLock: 1 and 2 take and drop the receive side, 3 and 4
     * the send side, which the receive thread uses when it publishes a frame.
     */
    private static final byte RECEIVE_ACQUIRE_LOCK = 1;
    private static final byte RECEIVE_RELEASE_LOCK = 2;
    static final byte SEND_ACQUIRE_LOCK = 3;
    static final byte SEND_RELEASE_LOCK = 4;
    private static ExecutorService executorService = Executors
            .newCachedThreadPool();
    ConnectionCallback callback;
    private int mode = 1;
    private String address;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;
    /**
     * Set by receiveData when the deadline passes with no data; sendData resets it on every send.
     */
    private boolean timedOut = false;
    BluetoothSocket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean connected = false;
    long totalReceived = 0L;
    private long totalSent = 0L;
    private long connectTime = 0L;
    long connectStartTime = 0L;
    private long sendTime = 0L;
    long connectCheckTime = 0L;
    /**
     * Reply timeout in seconds, set by sendData and cleared to 0 after each successful
     * receiveData, so a later receiveData without a new send works to a zero deadline.
     */
    private int outTimeSeconds = 0;
    long closeTime = 0L;
    boolean frameComplete = false;
    boolean connectError = false;
    int receivedCount = 0;
    /**
     * Frame payload length parsed from bytes 2 and 3 of an 'A','F' header; 0 means no header has
     * been parsed yet.
     */
    int dataLength = 0;
    boolean receiving = false;
    private volatile boolean receiveLocked = false;
    private volatile boolean sendLocked = false;
    /**
     * Static, so all instances share the current capacity; sendData and receiveData reset it to
     * 3072 and the receive thread grows it by 1024 when a frame overflows.
     */
    static int bufferSize = 3072;
    byte[] buffer = new byte[bufferSize];
    /**
     * Length of a complete frame waiting for receiveData; while it is nonzero the receive thread
     * drops new reads, and receiveData sets it back to 0 after copying.
     */
    int bufferLength = 0;
    boolean closing = false;
    private boolean pendingReset = false;
    private ReceiveThread receiveThread = new ReceiveThread(this);

    /**
     * Only records the address; the socket is opened later by connect.
     */
    public BluetoothConnection(String address) {
        outTimeSeconds = 0;
        sendTime = 0L;
        connectCheckTime = 0L;
        CharUtils.logDebugTrace("BlueSocket", "BlueSocket::");
        this.address = address;
    }

    /**
     * Leaves address null.
     */
    public BluetoothConnection() {
    }

    /**
     * Null is skipped and any IOException from close is ignored.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Does nothing unless connected. closing is raised before the streams close, so a read failing
     * in the receive thread as a result can tell it was a requested shutdown. If any close throws,
     * the output stream and socket are closed quietly and all three references dropped, so
     * connected ends false either way; closeTime records when the attempt finished.
     */
    public final void close() {
        CharUtils.logDebugTrace("BlueSocket", "closeConn");
        CharUtils.logDebugTrace("BlueSocket",
                "Bluetooth Connect State ：		" + connected);

        if (connected) {
            outTimeSeconds = 0;
            sendTime = 0L;
            connectCheckTime = 0L;
            try {
                closing = true;
                if (null != inputStream) {
                    inputStream.close();
                    CharUtils.logDebugTrace("BlueSocket",
                            "closeConn::this.misIn.close()");
                }
                if (null != outputStream) {
                    outputStream.close();
                }
                if (null != socket) {
                    socket.close();
                }
                connected = false;
            } catch (IOException e) {
                CharUtils.logDebugTrace("BlueSocket",
                        "**************Bluetooth Connect IOException**************");
                closeQuietly(outputStream);
                closeQuietly(socket);
                inputStream = null;
                outputStream = null;
                socket = null;
                connected = false;
            } finally {
                closeTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns false at once if the adapter is off, and closes an existing link first. On success
     * the streams are set, connected becomes true and a new ReceiveThread runs before true is
     * returned; an IOException from socket creation or connect returns false with connectError
     * set.
     */
    public final boolean connect(final long timeout) {

        if (!adapter.isEnabled()) {
            return false;
        }
        if (connected) {
            CharUtils.logDebugTrace("BlueSocket", "createConn::closeConn");
            close();
        }
        CharUtils.logDebugTrace("BlueSocket", "outTime::" + timeout);
        CharUtils.logDebugTrace("BlueSocket", "MAC::" + address);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try {
            CharUtils.logDebugTrace("BlueSocket", "start outTimetask...");
            // Stamped before the ConnectTimeoutTask thread starts; that task is given this
            // connection and the caller's timeout.
            connectStartTime = System.currentTimeMillis();

            (new Thread(new ConnectTimeoutTask(this, timeout))).start();
            CharUtils.logDebugTrace("BlueSocket",
                    "SDK_VER::" + sdkVersion);
            adapter.cancelDiscovery();
            // Insecure RFCOMM sockets exist from API level 10; older releases use the secure call
            // with the same service UUID.
            if (sdkVersion >= 10) {
                socket = device
                        .createInsecureRfcommSocketToServiceRecord(uuid);
            } else {
                socket = device.createRfcommSocketToServiceRecord(uuid);
            }
            CharUtils.logDebugTrace("BlueSocket",
                    "mbsSocket.connect()...");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Blocks until the link is up or throws IOException, which the catch below turns into
            // a false return.
            socket.connect();
            CharUtils.logDebugTrace("BlueSocket",
                    "mbsSocket.connect()...End");
            // Cleared before the new receive thread starts so its read errors are not taken as
            // part of a shutdown.
            closing = false;
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            connected = true;
            connectTime = System.currentTimeMillis();
            // A fresh thread is needed because a Thread object can be started only once.
            receiveThread = new ReceiveThread(this);
            receiveThread.start();
            outputStream.flush();
            SystemClock.sleep(200L);

            return true;
        } catch (IOException e) {
            CharUtils.logError("BlueSocket",
                    "createConn IOException e::closeConn::" + e);
            // If the failure came before connected was set, only the socket is closed here;
            // close() below acts only when connected is already true, for example when the flush
            // after starting the thread fails.
            if (!connected && null != socket) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            close();
            connectError = true;
            return false;
        } finally {
            // Runs on both success and failure, clearing the time left by any earlier close.
            closeTime = 0L;
        }

    }

    public final boolean isConnected() {
        return connected;
    }

    /**
     * Returns the number of bytes written, -2 if not connected, or -3 after a write error, which
     * also closes the link. Before writing it discards any buffered reply and resets the buffer to
     * 3072 bytes so the next frame belongs to this request, and stamps sendTime and outTimeSeconds
     * for receiveData's deadline: outTime 5 lets receiveData wait until 5000 ms after sendTime.
     */
    protected final int sendData(byte[] data, final int outTime) {
        if (connected) {

            try {
                bufferLength = receivedCount = dataLength = 0;
                bufferSize = 3072;
                buffer = new byte[bufferSize];
                outTimeSeconds = outTime;
                sendTime = System.currentTimeMillis();
                CharUtils.logDebugTrace("BlueSocket", "sendTime.in.SendData::" + sendTime);
                timedOut = false;
                frameComplete = false;

                SystemClock.sleep(100L);
                outputStream.flush();
                outputStream.write(data);
                outputStream.flush();
                totalSent += data.length;
                return data.length;
            } catch (IOException e) {
                CharUtils.logDebugTrace("BlueSocket",
                        "SendData IOException e::closeConn");
                close();
            }
            return -3;
        }

        return -2;

    }

    /**
     * Returns null if not connected or if the link drops while waiting, the two bytes '0','7' if
     * no frame arrives before the deadline, and otherwise a copy of the published frame.
     */
    protected final byte[] receiveData() {
        if (connected) {
            CharUtils.logDebugTrace("BlueSocket", "mbReceiveThread::" + receiving);
            // Restarts the receive thread when it has stopped, replacing a finished Thread since
            // it cannot be started again; this is done only from API level 11.
            if (!receiving) {
                if (sdkVersion >= 11) {
                    if (receiveThread.getState() == Thread.State.TERMINATED) {
                        receiveThread = new ReceiveThread(this);
                    }
                    if (receiveThread.getState() == Thread.State.NEW) {
                        receiveThread.start();
                    }
                }
                SystemClock.sleep(50L);
            }
            CharUtils.logDebugTrace("BlueSocket", "outTime* 1000::" + (outTimeSeconds * 1000));

            pendingReset = false;
            // Polls every 500 ms and checks the deadline after each sleep, so with outTimeSeconds
            // 0 the wait ends after one 500 ms pause unless a frame has already come in.
            while (bufferLength <= 0) {
                SystemClock.sleep(500);

                long curTime = System.currentTimeMillis();
                CharUtils.logDebugTrace("BlueSocket", "curTime::" + curTime);
                if (curTime - sendTime > (outTimeSeconds * 1000)) {
                    CharUtils.logDebugTrace("BlueSocket", "超时(curTime - sendTime)>outTime * 1000::" + (curTime - sendTime) + ">" + (outTimeSeconds * 1000));
                    CharUtils.logDebugTrace("BlueSocket", "curTime::" + curTime);
                    CharUtils.logDebugTrace("BlueSocket", "sendTime.in.while::" + sendTime);
                    timedOut = true;
                    break;
                }
            }
            CharUtils.logDebugTrace("BlueSocket", "isTimeOut::" + timedOut);
            if (timedOut) {
                return new byte[]{'0', '7'};
            }
            // Repeats only while connected, returning null once the link is lost.
            while (connected) {
                if (bufferLength > 0) {
                    CharUtils.logDebugTrace("BlueSocket", "miBufDataSite::" + bufferLength);

                    // The receive lock waits while the receive thread holds the send lock, so this
                    // copy never overlaps its publishing step.
                    acquireLock(RECEIVE_ACQUIRE_LOCK);
                    byte[] retBuf = new byte[bufferLength];
                    int i = 0;
                    while (i < bufferLength) {
                        retBuf[i] = buffer[i++];
                    }
                    // Resetting bufferLength to 0 lets the receive thread store the next frame;
                    // outTimeSeconds is zeroed so the next wait needs a new deadline from
                    // sendData.
                    bufferLength = receivedCount = dataLength = 0;
                    bufferSize = 3072;
                    buffer = new byte[bufferSize];
                    releaseLock(RECEIVE_RELEASE_LOCK);
                    CharUtils.logDebugTrace("BlueSocket", "set outTime = 0");
                    outTimeSeconds = 0;
                    return retBuf;
                }
                SystemClock.sleep(100L);
            }

            return null;
        }
        return null;
    }

    /**
     * Sleeps in 2 ms steps until the opposite flag clears, then sets its own. Being synchronized,
     * two callers cannot pass the check at once; releaseLock is not synchronized and only clears a
     * flag. Unknown codes do nothing.
     */
    private synchronized void acquireLock(byte lock) {
        if (RECEIVE_ACQUIRE_LOCK == lock) {
            while (sendLocked) {
                SystemClock.sleep(2);
            }
            receiveLocked = true;
        } else if (SEND_ACQUIRE_LOCK == lock) {
            while (receiveLocked) {
                SystemClock.sleep(2);
            }
            sendLocked = true;
        }
    }

    final void releaseLock(byte lock) {
        if (RECEIVE_RELEASE_LOCK == lock) {
            receiveLocked = false;
        } else if (SEND_RELEASE_LOCK == lock) {
            sendLocked = false;
        }
    }

    // Lets the receive thread take the shared buffer lock
    static void acquireLockFrom(BluetoothConnection connection, byte lock) {
        connection.acquireLock(lock);
    }

    // Lets the receive thread release the shared buffer lock
    static void releaseLockFrom(BluetoothConnection connection, byte lock) {
        connection.releaseLock(lock);
    }

    /**
     * Both getters return null unless connected, reading the device that connect looked up from
     * the address.
     */
    public final String getDeviceName() {
        String deviceName = null;
        if (connected) {
            deviceName = device.getName();
        }
        return deviceName;
    }

    public final String getDeviceAddress() {
        String deviceAddress = null;
        if (connected) {
            deviceAddress = device.getAddress();
        }
        return deviceAddress;
    }

}
