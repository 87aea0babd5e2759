/*
 * Wraps a BluetoothSocket that was already connected elsewhere, so connect() does nothing and the
 * link state comes from setConnectedSocket. The first recv starts a ReceiveThread, which fills a
 * RingBuffer that recv polls until expLen bytes arrive, the receive timeout passes, or cancelRecv
 * is called. send writes directly to the socket's output stream. disconnect closes the socket and
 * clears the streams and the connected flag.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BtSocketComm extends AbstractComm {

    private final static String TAG = BtSocketComm.class.getSimpleName();

    private BluetoothSocket socket;

    private Context context;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean connected;
    private volatile boolean cancelled;

    private ReceiveThread recvThread;
    private ConditionVariable conditionVariable;
    private RingBuffer recvBuffer;
    private volatile Exception recvException = null;

    /**
     * connected becomes true only if both streams are obtained; when either call throws, the
     * failure is only logged.
     */
    public void setConnectedSocket(BluetoothSocket socket) {
        this.socket = socket;
        try {
            this.outputStream = this.socket.getOutputStream();
            this.inputStream = this.socket.getInputStream();
            this.connected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     */
    public BtSocketComm(Context context, BluetoothSocket socket) {
        recvThread = null;
        this.context = context;
        this.socket = null;

        setConnectedSocket(socket);
    }

    /**
     * Connect.
     */
    @Override
    public synchronized void connect() {
    }

    /**
     * Get current connection status
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        return this.connected ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }


    /**
     * A failing thread only records recvException and keeps its buffer; the next recv then
     * replaces both the thread and the buffer through startReceiveThread.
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
                    int bytesRead = inputStream.read(readBuffer);
                    if (bytesRead < 0) {
                        throw new IOException("input stream read error: " + bytesRead);
                    }
                    recvBuffer.write(this.readBuffer, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recvException = e;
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
        if (data == null || data.length == 0) {
            return;
        }
        try {
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.logDebug(TAG, ">>>reccv");
        // Checks the stream rather than the buffer because no reader or buffer exists until the
        // first recv starts one.
        if (!connected || inputStream == null) {
            GLCommDebug.logWarn(TAG, "not connected");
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
            // Like the connected-link version, a timeout returns the bytes gathered so far; for
            // example, 3 of 8 requested bytes yields a 3-byte array.
            long end = System.currentTimeMillis() + getRecvTimeout();
            cancelled = false;

            while (nRecvLen < expLen) {
                if (System.currentTimeMillis() >= end)
                    break;

                if (cancelled) {
                    GLCommDebug.logWarn(TAG, "recv cancelled! currently recved " + nRecvLen);
                    throw new CommException(7);
                }

                // Non-blocking copy from the ring buffer; recv loops on it with Thread.yield until
                // done, timed out, cancelled or the reader fails.
                nRecvLen += recvBuffer.read(recvData, nRecvLen, expLen - nRecvLen);

                // wait for next incoming data
                Thread.yield();

                if(recvException != null) {
                    throw recvException; //NOSONAR
                }
            }

            if (nRecvLen == 0) {
                GLCommDebug.logWarn(TAG, "recv nothing");
            }

            byte[] rtData = new byte[nRecvLen];
            System.arraycopy(recvData, 0, rtData, 0, nRecvLen);
            return rtData;
        } catch (CommException e) {
            e.printStackTrace();
            // Code 7 from a cancel is passed on unchanged; every other failure becomes 3.
            if(e.getErrCode() == 7) {
                throw e;
            }
            throw new CommException(3);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    private void startReceiveThread() {
        // Clearing a dead thread's exception lets a new reader start on the same socket.
        if(recvException != null) {
            recvThread = null;
            recvException = null;
        }
        if (recvThread == null) {
            conditionVariable = new ConditionVariable();
            recvThread = new ReceiveThread();
            recvThread.start();

            // Waits at most 2000 ms for the new thread to start running.
            conditionVariable.block(2000);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.logDebug(TAG, ">>>recvNonBlocking");
        if (!connected || inputStream == null) {
            GLCommDebug.logWarn(TAG, "not connected");
            throw new CommException(3);
        }
        // Before the first recv there is no buffer, so an empty array is returned.
        return (recvBuffer != null) ? recvBuffer.read() : new byte[0];
    }

    /**
     * terminate recv()
     */
    @Override
    public void cancelRecv() {
        GLCommDebug.logDebug(TAG, ">>>cancelRecv");
        cancelled = true;
    }

    @Override
    public void disconnect() {
        try {
            GLCommDebug.logDebug(TAG, ">>>disconnect");
            // Set outside the lock so a polling recv can exit and release the monitor.
            cancelled = true;

            synchronized (this) {
                try {
                    GLCommDebug.logDebug(TAG, "closing...");
                    // The socket is closed only while connected; the finally block clears the
                    // socket and streams either way.
                    if (connected) {
                        socket.close();
                        GLCommDebug.logDebug(TAG, "socket closed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new CommException(4);
                } finally {
                    socket = null;
                    inputStream = null;
                    outputStream = null;
                    connected = false;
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
        // Cancels any in-progress recv so the lock frees, then empties the buffer.
        cancelled = true;
        synchronized (this) {
            if (recvBuffer != null) {
                recvBuffer.reset();
            }
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so disconnect's CommException(4) leaves
     * it undeclared.
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
