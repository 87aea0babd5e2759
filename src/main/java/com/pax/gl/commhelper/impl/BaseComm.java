/*
 * Opens and runs a Bluetooth RFCOMM link to one MAC address. connect() gets the default adapter
 * and bonds the device if it has no bond, waiting on bond broadcasts through BondWaiter. It then
 * retries secure and insecure socket connects until connectTimeout, while a Timer closes a
 * still-unconnected socket at the deadline. Once connected, a ReceiveThread copies socket input
 * into a RingBuffer that recv() and recvNonBlocking() drain, and send() writes straight to the
 * socket. A BluetoothStateReceiver registered after connecting calls disconnect() when this
 * address loses its link or the adapter turns off.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/*package*/class BaseComm extends AbstractComm implements ICommBt { //NOSONAR

    private final static String TAG = BaseComm.class.getSimpleName();

    /**
     * Fixed at construction; once connected to it, a repeated connect() returns at once.
     */
    private final String address;
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // for spp connection //NOSONAR

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice remoteDevice;
    private String pin = "0000"; //NOSONAR

    private Context context;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set only after both socket streams are obtained, and cleared by every disconnect().
     */
    private boolean connected = false;
    /**
     * Set by cancelRecv, disconnect and reset, and cleared at the start of each recv, whose loop
     * checks it on every pass; volatile because those callers do not hold the lock that recv
     * holds.
     */
    private volatile boolean cancelled;

    private BluetoothSocket socket;
    /**
     * Written by the connect loop and read by the timer thread, so the timer closes a socket only
     * while no attempt has succeeded.
     */
    private volatile boolean socketConnected = false;  // whether the socket connect succeeded
    private volatile Timer timeoutTimer = null;  // closes the socket when connecting times out

    private ReceiveThread recvThread;
    private ConditionVariable conditionVariable;
    /**
     * Replaced by each new ReceiveThread and nulled by the current thread when it dies; recv and
     * recvNonBlocking treat null as "no reader".
     */
    private RingBuffer recvBuffer;
    /**
     * The exception that ended the receive thread; recv rethrows it, and startReceiveThread clears
     * it before starting a replacement thread.
     */
    private volatile Exception recvException = null;

    private BondWaiter bondResult;
    /**
     * One receiver instance serves both the bonding broadcasts and the later link-loss broadcasts;
     * null means it is not registered.
     */
    private BroadcastReceiver bondReceiver;

    /**
     * Both addresses are compared against ACL_DISCONNECTED broadcasts so that only this instance's
     * device triggers disconnect().
     */
    private String lastConnectedAddress = null; //NOSONAR lastConnectedAddress is for bluetooth link loss detect purpose
    private String connectingAddress = null; //NOSONAR

    /**
     * @param context
     * @param address bluetooth mac address
     */
    public BaseComm(Context context, String address) {
        recvThread = null;
        bluetoothAdapter = null;
        remoteDevice = null;
        bondReceiver = null;
        bondResult = new BondWaiter();
        // Keeps the application context rather than the caller's; a null context leaves the field
        // null.
        if (null != context) {
            this.context = context.getApplicationContext();
        }
        this.address = address;
    }

    /**
     * Connect.
     */
    @Override
    public synchronized void connect() {
        try {
            GLCommDebug.logDebug(TAG, ">>>connect");

            // Connected to the same address: nothing to do. Connected elsewhere: the old link is
            // dropped first, and any failure from that is ignored so the new connect still
            // proceeds.
            if (connected) {
                if(address.equals(lastConnectedAddress)) {
                    return;
                }
                GLCommDebug.logDebug(TAG, lastConnectedAddress +"-->" + address+", close previous link with: "+lastConnectedAddress);
                try{
                    disconnect();
                } catch(Exception e) {
                    GLCommDebug.logDebug(TAG, "ignoring disconnect exception!");
                }
            }

            try {
                GLCommDebug.logDebug(TAG, "connecting bt mac :" + address);
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter == null) {
                    throw new IOException("No bluetooth available!");
                }
                // Clearing the adapter here makes the later disconnect() in the catch block skip
                // cancelDiscovery.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter = null;
                    throw new IOException("bluttooth is not enabled!");
                }

                remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                // An active discovery scan slows RFCOMM connects, so it is stopped before any bond
                // or socket attempt.
                bluetoothAdapter.cancelDiscovery();

                int tries = 1;
                IntentFilter intent = new IntentFilter();
                // Bonding runs only for BOND_NONE; a device already bonding or bonded goes
                // straight to the socket connect.
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    int maxTries = 3;
                    // prepare wait bond broadcast
                    if (bondReceiver == null) {
                        bondReceiver = new BluetoothStateReceiver();
                    }
                    intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                    context.registerReceiver(bondReceiver, intent);
                    // do bond
                    GLCommDebug.logDebug(TAG, "try bond...");
                    // The post-increment makes the body run with tries 1, 2 and 3: 0<3, 1<3 and
                    // 2<3 pass, 3<3 fails, and the loop exits with tries at 4.
                    for (tries = 0; tries++ < maxTries; ) {
                        // Reset before each createBond so the wait below ends on this attempt's
                        // broadcast, not an earlier one.
                        bondResult.setResultUnKnown();
                        try {
                            // A false return or a reflection failure costs one of the three tries
                            // after a 1 s pause.
                            if (!createBondWithPin(address, pin)) {
                                SystemClock.sleep(1000);
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SystemClock.sleep(1000);
                            continue;
                        }
                        try {
                            // keeps the catch clause below legal when waitForResult declares no InterruptedException
                            if (false) {
                                throw (InterruptedException) null;
                            }
                            GLCommDebug.logDebug(TAG, "waiting for bond result....");
                            // Waits up to 60 000 ms; the receiver calls setResultKnown on
                            // BOND_BONDED or BOND_NONE.
                            bondResult.waitForResult(1000 * 60, remoteDevice);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A device still in BOND_BONDING after the wait starts the next try at
                        // once, without the 1 s pause.
                        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            break;
                        }
                        if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            GLCommDebug.logWarn(TAG, "bt bond none,try again : " + tries);
                            SystemClock.sleep(1000);
                        }
                    }
                    GLCommDebug.logDebug(TAG, "waked up...");

                    intent = null;
                    context.unregisterReceiver(bondReceiver);
                    bondReceiver = null;
                    // The IOException is caught at the outer handler, which disconnects and throws
                    // CommException(1).
                    if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        GLCommDebug.logWarn(TAG, "bt not bonded");
                        bluetoothAdapter = null;
                        remoteDevice = null;
                        throw new IOException("bluetooth not bonded");
                    }

                    // wait a while after bonding before connecting
                    SystemClock.sleep(5000);
                }

                connectingAddress = address;

                //try connect using two different methods several times
                int totalAttempts = 0;
                GLCommDebug.logDebug(TAG, "connectTimeout:" + getConnectTimeout());
                // Arms the timer for connectTimeout ms, so a socket.connect() still blocking at
                // the deadline is cut short by closing the socket.
                checkResult();
                // Each pass tries a secure socket and then an insecure one until the deadline. For
                // example, with connectTimeout 20000 and a secure failure at 18500 ms, 1500 ms
                // remain (≤ 3000). The code sleeps those 1500 ms and gives up without an insecure
                // try.
                for (long deadLineTime, now = System.currentTimeMillis(), deadLine = System.currentTimeMillis() + connectTimeout; now < deadLine; now = System
                        .currentTimeMillis()) {
                    // try first method:createRfcommSocketToServiceRecord
                    totalAttempts++;
                    try {
                        GLCommDebug.logDebug(TAG, "trying createRfcommSocketToServiceRecord : " + totalAttempts);
                        socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
                        socket.connect();
                        socketConnected = true;
                        break;
                    } catch (Exception e) {
                        GLCommDebug.logError(TAG, "createRfcommSocketToServiceRecord connect failed!");
                        e.printStackTrace();

                        // if fails, try another method:createInsecureRfcommSocketToServiceRecord
                        socketConnected = false;
                        closeSocketQuietly();
                        now = System.currentTimeMillis();
                        deadLineTime = deadLine - now;
                        if (deadLineTime <= 0) {
                            break;
                        }
                        // With 3 s or less left, the rest of the time is slept away instead of
                        // starting another connect that could not finish.
                        if (deadLineTime <= 3000) {
                            SystemClock.sleep(deadLineTime);
                            break;
                        }

                        try {
                            GLCommDebug.logDebug(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + totalAttempts);
                            socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                            socket.connect();
                            socketConnected = true;
                            GLCommDebug.logDebug(TAG, "createInsecureRfcommSocketToServiceRecord success");
                            break;
                        } catch (Exception e2) {
                            GLCommDebug.logError(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
                            e2.printStackTrace();
                            socketConnected = false;
                            closeSocketQuietly();
                        }
                    }
                    // The same remaining-time rule is applied after both methods have failed in
                    // this pass.
                    deadLineTime = deadLine - System.currentTimeMillis();
                    if(deadLineTime <= 0) {
                        break;
                    } else if(deadLineTime <= 3000) {
                        SystemClock.sleep(deadLineTime);
                        break;
                    }
                }

                // cancel timer
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                connectingAddress = null;
                // This CommException is caught below, which runs disconnect() and throws a new
                // CommException(1).
                if (!socketConnected) {
                    bluetoothAdapter = null;
                    remoteDevice = null;
                    throw new CommException(1);
                }

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                connected = true;
                lastConnectedAddress = address;

                GLCommDebug.logDebug(TAG, "BT connected.");

                // prepare bluetooth disconnect broadcast
                if (bondReceiver == null) {
                    bondReceiver = new BluetoothStateReceiver();
                }
                intent = new IntentFilter();
                intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(bondReceiver, intent);

                // The reader starts before connect returns, so bytes that arrive before the first
                // recv are buffered.
                startReceiveThread();
            } catch (Exception e) {
                e.printStackTrace();
                // disconnect() closes the socket, unregisters the receiver and clears the state;
                // if disconnect itself fails, its CommException(4) is thrown instead of
                // CommException(1).
                connectingAddress = null;
                GLCommDebug.logError(TAG, "BT connect fail...");
                disconnect();
                throw new CommException(1);
            }
        } catch (Throwable thrown) {
            // passes CommException on without declaring it
            throw rethrow(thrown);
        }
    }

    // closes the socket if it is still not connected when the connect timeout expires
    public void checkResult() {
        // Reuses an existing timer. The task fires once after connectTimeout ms and closes
        // whatever socket the field holds at that moment, but only if socketConnected is still
        // false.
        if(timeoutTimer == null) {
            timeoutTimer = new Timer();
        }
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (socket != null) {
                    if(!socketConnected) {
                        GLCommDebug.logError(TAG, "bt socket connect timeout,socket#close");
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }, connectTimeout);
    }

    /**
     * Get current connection status
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        return this.connected ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }


    private void startReceiveThread() {
        // A thread that died with an exception is discarded so a new one starts; a live thread is
        // kept as is.
        if(recvException != null) {
            recvThread = null;
            recvException = null;
        }
        if (recvThread == null) {
            conditionVariable = new ConditionVariable();
            recvThread = new ReceiveThread();
            recvThread.start();

            // Blocks for at most 2000 ms until the new thread opens the condition from inside
            // run().
            conditionVariable.block(2000);
        }
    }

    /**
     * Nulling the field stops the timer task and disconnect() from closing a socket that has
     * already been discarded.
     */
    private void closeSocketQuietly() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /**
     * The constructor runs on the caller's thread and installs a fresh 10 KB ring buffer, which
     * drops any bytes an earlier thread had left unread.
     */
    class ReceiveThread extends Thread {
        private byte[] readBuffer;

        public ReceiveThread() {
            this.readBuffer = new byte[10 * 1024];
            recvBuffer = new RingBufferEx(10 * 1024);
        }

        @Override
        public void run() {
            Looper.prepare();
            try {
                if (conditionVariable != null) {
                    conditionVariable.open();
                }

                while (true) {
                    // The read blocks until data arrives. End of stream (-1) is turned into an
                    // IOException, and a read on a closed socket throws, so either case ends the
                    // loop and sets recvException.
                    int bytesRead = inputStream.read(readBuffer);
                    if (bytesRead < 0) {
                        throw new IOException("input stream read error: " + bytesRead);
                    }
                    recvBuffer.write(this.readBuffer, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recvException = e;

                readBuffer = null;
                // Only the current thread clears the shared buffer, so a stale thread dying late
                // cannot wipe a newer thread's buffer.
                if (recvThread == this) {
                    recvBuffer = null;
                }
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.logDebug(TAG, ">>>send");

        if (!connected || outputStream == null) {
            GLCommDebug.logWarn(TAG, "not connected");
            throw new CommException(2);
        }
        // Null or empty data succeeds without touching the stream.
        if (data == null || data.length == 0) {
            GLCommDebug.logDebug(TAG, "no data, noting to do");
            return;
        }
        try {
            // The write happens on the caller's thread while the lock is held; any failure becomes
            // CommException(2).
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.logDebug(TAG, ">>>recv, expLen=" + expLen);
        // recvBuffer is null after the reader thread has died, and recv then fails without
        // restarting it.
        if (!connected || recvBuffer == null) {
            GLCommDebug.logError(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }

        if (expLen <= 0) {
            return new byte[0];
        }

        // (re)start the receive thread if it is not running
        startReceiveThread();

        byte[] recvData = new byte[expLen];
        try {
            int nRecvLen = 0;
            // A timeout returns the partial data rather than failing. For example, with expLen 10
            // and only 4 bytes received by the deadline, a 4-byte array is returned.
            long end = System.currentTimeMillis() + getRecvTimeout();
            // Clearing the flag here means an earlier cancelRecv does not abort this call; only
            // one made during the loop does.
            cancelled = false;

            while (nRecvLen < expLen) {
                if (System.currentTimeMillis() >= end)
                    break;

                if (cancelled) {
                    GLCommDebug.logWarn(TAG, "recv terminated! currently recved " + nRecvLen);
                    throw new CommException(7);
                }

                // Polls the buffer without blocking; with Thread.yield this loop spins until the
                // length, deadline, cancel or reader failure ends it.
                nRecvLen += recvBuffer.read(recvData, nRecvLen, expLen - nRecvLen);

                // wait for next incoming data
                Thread.yield();

                // A reader failure ends recv with CommException(3), even when some bytes have
                // already been copied.
                if(recvException != null) {
                    throw recvException; //NOSONAR
                }
            }

            if (nRecvLen == 0) {
                GLCommDebug.logWarn(TAG, "recv nothing");
            }

            byte[] nRetData = new byte[nRecvLen];
            System.arraycopy(recvData, 0, nRetData, 0, nRecvLen);
            return nRetData;
        } catch (CommException e) {
            e.printStackTrace();
            // Code 7 comes from a cancel and passes through unchanged; every other failure is
            // reported as 3.
            if(e.getErrCode() == 7) {
                throw e;
            }
            throw new CommException(3);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.logDebug(TAG, ">>>recvNonBlocking");

        if (!connected || recvBuffer == null) {
            GLCommDebug.logError(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }

        try {
            // Returns at once with whatever the ring buffer's read() yields, without waiting for
            // more data.
            return (recvBuffer != null) ? recvBuffer.read() : new byte[0];
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    /**
     * terminate recv()
     */
    @Override
    public void cancelRecv() {
        GLCommDebug.logDebug(TAG, ">>>cancelRecv");
        // Not synchronized, so it can set the flag while recv holds the lock and is polling.
        cancelled = true;
    }

    @Override
    public void disconnect() {
        try {
            GLCommDebug.logDebug(TAG, ">>>disconnect");
            // Set before taking the lock so that a recv loop holding the monitor sees the flag,
            // throws, and releases it.
            cancelled = true;

            synchronized (this) {
                try {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    if (socket != null) {
                        // Closing the socket makes the reader's blocking read throw, which ends
                        // the receive thread.
                        socket.close();
                        socket = null;
                        GLCommDebug.logDebug(TAG, "bt closed");
                    }

                    if (bondReceiver != null) {
                        context.unregisterReceiver(bondReceiver);
                        bondReceiver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new CommException(4);
                } finally {
                    // The state is cleared even when closing or unregistering failed, so
                    // getConnectStatus reports DISCONNECTED either way.
                    inputStream = null;
                    outputStream = null;
                    connected = false;
                    lastConnectedAddress = null;

                    bondReceiver = null;
                    bluetoothAdapter = null;
                    GLCommDebug.logDebug(TAG, "close finally");
                }
            }
        } catch (Throwable thrown) {
            // passes CommException on without declaring it
            throw rethrow(thrown);
        }
    }

    @Override
    public void reset() {
        GLCommDebug.logDebug(TAG, ">>>reset");
        // Cancels any recv in progress first so the lock becomes free, then empties the buffer.
        cancelled = true;

        synchronized (this) {
            try {
                if (recvBuffer != null) {
                    recvBuffer.reset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private boolean createBondWithPin(String remoteMac, String pin) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        GLCommDebug.logDebug(TAG, "try to bond to " + remoteMac + " with pin " + pin);
        // A false result makes connect() count a failed try and pause.
        if(!BluetoothReflect.createBond(remoteDevice.getClass(), remoteDevice)) {
            GLCommDebug.logError(TAG, "createBond failed");
            return false;
        }
        return true;
    }


    /**
     * T is inferred as RuntimeException at each call site, so a checked CommException passes
     * through a method that declares none. The RuntimeException return type lets callers write
     * "throw rethrow(...)".
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Receives broadcasts about every Bluetooth device, so address filtering happens in the
     * link-loss branch.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Both BONDED and NONE end the bond wait; connect() then reads the bond state
                // itself to choose between retrying and proceeding.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        GLCommDebug.logDebug(TAG, "state bonding");
                        break;

                    case BluetoothDevice.BOND_BONDED:
                        GLCommDebug.logDebug(TAG, "state bonded");
                        bondResult.setResultKnown();
                        break;

                    case BluetoothDevice.BOND_NONE:
                        GLCommDebug.logDebug(TAG, "state bond_none");
                        bondResult.setResultKnown();
                        break;

                    default:
                        break;
                }
            } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                GLCommDebug.logDebug(TAG, "received paring request");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                GLCommDebug.logDebug(TAG, "bluetootch disconnected broadcast received for " + device.getAddress());
                GLCommDebug.logDebug(TAG, "btLastConnectedAddr is " + lastConnectedAddress + ", btConnectingAddr is " + connectingAddress);

                // only react to the device this instance is connected or connecting to
                if (!device.getAddress().equals(lastConnectedAddress) && !device.getAddress().equals(connectingAddress)) {
                    GLCommDebug.logDebug(TAG, "ignored, i'm " + lastConnectedAddress);
                } else {
                    // close connect
                    try {
                        disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                GLCommDebug.logDebug(TAG, "bluetooth state is changed");

                // A missing extra yields 0, which matches no case, so nothing happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GLCommDebug.logError(TAG, "bluetooth is off or is turning off");
                        try {
                            // keeps the catch clause below legal, disconnect() throws CommException undeclared
                            if (false) {
                                throw (CommException) null;
                            }
                            disconnect();
                        } catch (CommException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Ignored; this link has no write types to configure.
     */
    @Override
    public synchronized void setBleWriteType(ICommBt.WriteType writeType) {

    }

    @Override
    public int getBleWriteTypeSupported() {
        // Reports 0 on every call.
        return 0;
    }
}
