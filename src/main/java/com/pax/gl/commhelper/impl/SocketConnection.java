/*
 * Adapts an already connected java.net.Socket to IComm. A background ReceiveThread keeps reading
 * the socket into a RingBuffer, and recv and recvNonBlocking take bytes from that buffer instead
 * of the socket. setConnectedSocket takes both streams, marks the object connected, starts the
 * receive thread and waits up to 2 s for it to begin. Any read failure, end of stream included,
 * ends the receive thread and is stored in recvError; recv first takes what is left in the ring
 * buffer and throws the stored error only when nothing is left. cancelRecv, reset and disconnect
 * set the volatile recvTerminated flag without the monitor so they can stop a recv that holds it.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketConnection extends AbstractComm{

    private static final String TAG = SocketConnection.class.getSimpleName();
    private Context context;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Socket socket = null;
    private boolean isConnected = false;
    private byte[] buffer = new byte[100 * 1024];
    private ConditionVariable startedSignal;
    private volatile boolean recvTerminated;
    /**
     * Written by the receive thread when it dies and read by recv on the caller's thread, hence
     * volatile; startReceiveThread clears it before starting a replacement.
     */
    private volatile Exception recvError = null;
    private ReceiveThread recvThread = null;
    /**
     * Created by the ReceiveThread constructor, so it stays null until a receive thread exists;
     * recv and recvNonBlocking refuse to run while it is null.
     */
    private RingBuffer ringBuffer;


    public SocketConnection(Context c)
    {
        this.context = c;
    }

    /**
     * If either stream cannot be obtained, the exception is only printed: isConnected stays false
     * and no receive thread is started.
     */
    public void setConnectedSocket(Socket sock)
    {
        socket = sock;
        try
        {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            isConnected = true;
            startReceiveThread();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public SocketConnection(Context c, Socket sock)
    {
        this.context = c;
        setConnectedSocket(sock);
    }

    @Override
    public synchronized void connect()
    {
    }

    @Override
    public IComm.EConnectStatus getConnectStatus()
    {
        if (isConnected)
        {
            return IComm.EConnectStatus.CONNECTED;
        } else
        {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * Shutting down the input makes the receive thread's blocked read end, so that thread records
     * recvError and exits. Failures become CommException(4), but the finally block still clears
     * the socket, both streams and the flag.
     */
    @Override
    public void disconnect()
    {
        try
        {
            GLCommDebug.debug(TAG, ">>>disconnect");
            recvTerminated = true;
            synchronized (this)
            {
                if(isConnected)
                {
                    try
                    {
                        socket.shutdownInput();         //make sure blocked thread terminate
                        socket.shutdownOutput();        //make sure blocked thread terminate
                    }
                    finally
                    {
                        socket.close();
                    }
                    GLCommDebug.debug(TAG, "socket closed");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommException(4);
        }
        finally
        {
            socket = null;
            inputStream = null;
            outputStream = null;
            isConnected = false;
            GLCommDebug.debug(TAG, "close finally");
        }
    }

    /**
     * Writes the whole array through the socket's OutputStream; a null or empty array is a no-op
     * while connected, and code 2 is thrown when not connected.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException
    {
        GLCommDebug.debug(TAG, ">>>send");
        if(isConnected && outputStream != null)
        {
            if(data == null || data.length == 0)
            {
                return;
            }

            try
            {
                outputStream.write(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommException(2);
            }
        }
        else
        {
            GLCommDebug.warn(TAG, "not connected");
            throw new CommException(2);
        }
    }

    /**
     * Polls the ring buffer, yielding between polls, until expLen bytes arrive, the timeout
     * passes, a cancel is seen or the receive thread fails. For example, with expLen 8, if 5 bytes
     * are buffered and the thread then fails, the second read adds nothing, the total is 5, and
     * those 5 bytes are returned. With nothing buffered, recvError is wrapped as code 3.
     */
    @Override
    public synchronized byte[] recv(int expLen) throws CommException
    {
        GLCommDebug.debug(TAG, ">>>recv");
        if(isConnected && ringBuffer != null)
        {
            if(expLen <= 0)
            {
                return new byte[0];
            }

            byte[] resBuf = new byte[expLen];
            int totalRecved = 0;
            try
            {
                long timeout = getRecvTimeout();
                long quitTime = System.currentTimeMillis() + timeout;
                GLCommDebug.debug(TAG, "timeout " + timeout);
                // Cleared per call, so only a cancel raised while this recv is running takes
                // effect.
                recvTerminated = false;                 //init flag

                while(totalRecved < expLen && System.currentTimeMillis() < quitTime)
                {
                    if(recvTerminated)
                    {
                        GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalRecved);
                        throw new CommException(7);
                    }

                    totalRecved += ringBuffer.read(resBuf, totalRecved, expLen - totalRecved);
                    Thread.yield();
                    if (recvError != null) {
                        GLCommDebug.warn(TAG, "recv exception! try check ringbuffer again..., current total " + totalRecved);
                        totalRecved += ringBuffer.read(resBuf, totalRecved, expLen - totalRecved);
                        if (totalRecved > 0) {
                            GLCommDebug.warn(TAG, totalRecved + "bytes in ringbuffer, return data");
                            break;
                        } else {
                            GLCommDebug.error(TAG, "nothing in ringbuffer, throw exception");
                            throw recvError;
                        }
                    }
                }

                // A timeout with no data returns an empty array rather than throwing.
                if(totalRecved == 0)
                {
                    GLCommDebug.warn(TAG, "recv nothing");
                }

                byte[] result = new byte[totalRecved];
                System.arraycopy(resBuf, 0, result, 0, totalRecved);
                return result;
            }
            catch (CommException e)
            {
                e.printStackTrace();
                if(e.getErrCode() == 7)
                {
                    throw e;
                }
                throw new CommException(3, e);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommException(3, e);
            }
        }
        else
        {
            GLCommDebug.error(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }
    }

    /**
     * Returns whatever the ring buffer holds at once; recvError is not checked here, so buffered
     * bytes can still be read after the receive thread has ended.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException
    {
        GLCommDebug.debug(TAG, ">>>recvNonBlocking");
        //first check workable
        if(isConnected && ringBuffer != null)
        {
            if(ringBuffer != null)
            {
                byte [] res = ringBuffer.read();
                return res;
            }
            return new byte[0];
        }
        else
        {
            GLCommDebug.error(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }
    }

    /**
     * The flag is raised first so a running recv leaves and releases the monitor; buffered bytes
     * are then discarded.
     */
    @Override
    public void reset()
    {
        GLCommDebug.debug(TAG, ">>>reset");
        recvTerminated = true;
        synchronized (this)
        {
            if (ringBuffer != null)
            {
                ringBuffer.reset();
            }
        }
    }

    @Override
    public void cancelRecv()
    {
        GLCommDebug.debug(TAG, ">>>cancelRecv");
        recvTerminated = true;
    }

    /**
     * A previous thread that failed is dropped so a fresh thread and ring buffer are built; a
     * thread that has not failed is kept and no new one is started.
     */
    private void startReceiveThread()
    {
        if (recvError != null) {
            recvThread = null;
            recvError = null;
        }
        if(recvThread == null)
        {
            startedSignal = new ConditionVariable();
            recvThread = new ReceiveThread();
            recvThread.start();
            // Created before start(), so run() opens this object and block returns once the
            // thread has started, or after 2000 ms at most.
            startedSignal.block(2000);  //wait for thread start
        }
    }

    // receive thread
    class ReceiveThread extends Thread {
        /**
         * Holds one chunk of up to 10240 bytes per stream read before it is copied into the ring
         * buffer.
         */
        private byte[] readBuffer = new byte[10 * 1024];

        /**
         * Replaces the outer ringBuffer with a new 10 KB one, so starting a replacement thread
         * discards any bytes still buffered.
         */
        public ReceiveThread()
        {
            ringBuffer = new RingBufferEx(10 * 1024);
        }

        @Override
        public void run()
        {
            int numread;
            Looper.prepare();
            try {
                // Opening the signal releases startReceiveThread before the first blocking read.
                if (startedSignal != null) {
                    startedSignal.open();
                }
                while (true)
                {
                    // End of stream (-1) is turned into an IOException so that a peer close
                    // reaches recv through recvError, the same way any other failure does.
                    numread = inputStream.read(readBuffer);
                    if (numread < 0) {
                        throw new IOException("input stream read error: " + numread);
                    }

                    ringBuffer.write(readBuffer, numread);
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Once recvError is set the thread ends, and no more data enters the ring buffer.
                recvError = e;  //notify recv
                readBuffer = null;
                return;
            }
        }
    }
}
