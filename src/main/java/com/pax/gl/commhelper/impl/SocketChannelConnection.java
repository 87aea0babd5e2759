/*
 * Adapts an already connected NIO SocketChannel to IComm; connect() does nothing, so the object
 * only works after a channel is given through the constructor or setConnectedSocketChannel. send
 * writes the whole array, and recv reads into a buffer of the expected length until it is full,
 * the receive timeout passes, the peer closes or a cancel is seen. recvNonBlocking does a single
 * read into a reused 10 KB buffer. cancelRecv, reset and disconnect set the volatile
 * recvTerminated flag before taking the monitor, so a recv loop that holds the monitor sees it on
 * its next pass. Failures surface as CommException codes: 2 for send, 3 for receive, 4 for
 * disconnect, 7 for a cancelled recv.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class SocketChannelConnection extends AbstractComm
{
    public static final String TAG = SocketChannelConnection.class.getSimpleName();
    private Context context;

    private SocketChannel socketChannel;
    /**
     * Volatile because it is written by threads that do not hold the monitor while recv spins
     * holding it.
     */
    private volatile boolean recvTerminated;
    /**
     * True from setConnectedSocketChannel until disconnect, or until recvNonBlocking sees end of
     * stream; send and recv also require a non-null channel.
     */
    private boolean isConnected;

    /**
     * Reused by every recvNonBlocking call, so one call returns at most 10240 bytes.
     */
    private ByteBuffer recvBuffer = ByteBuffer.allocate(10 * 1024);

    public SocketChannelConnection(Context c)
    {
        this.context = c;
    }

    public void setConnectedSocketChannel(SocketChannel sc)
    {
        socketChannel = sc;
        try
        {
            isConnected = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public SocketChannelConnection(Context c, SocketChannel sc)
    {
        this.context = c;
        setConnectedSocketChannel(sc);
    }

    @Override
    public synchronized void connect() throws CommException
    {
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (isConnected)
        {
            return IComm.EConnectStatus.CONNECTED;
        } else
        {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * The flag is raised before locking so a running recv throws code 7 and releases the monitor.
     * The channel's input and output are shut down to end blocked operations, then the channel is
     * closed in finally. Any failure becomes CommException(4), but the outer finally still clears
     * the channel and the flag, so the object always ends disconnected.
     */
    @Override
    public void disconnect() {
        recvTerminated = true;
        synchronized (this)
        {
            try
            {
                if(isConnected)
                {
                    try
                    {
                        socketChannel.socket().shutdownInput();         //make sure blocked thread terminate
                        socketChannel.socket().shutdownOutput();        //make sure blocked thread terminate
                    }
                    finally
                    {
                        socketChannel.close();
                    }
                    GLCommDebug.debug(TAG, "socket closed");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommException(4);
            }
            finally
            {
                socketChannel = null;
                isConnected = false;
                GLCommDebug.debug(TAG, "close finally");
            }
        }
    }

    /**
     * A null or empty array is a no-op only while connected; otherwise code 2 is thrown.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException
    {
        GLCommDebug.debug(TAG, ">>>send");
        if(socketChannel != null && isConnected)
        {
            if(data == null || data.length == 0)
            {
                GLCommDebug.debug(TAG, "no data, noting to do");
                return;
            }

            try
            {
                ByteBuffer sndBuffer = ByteBuffer.allocate(data.length);
                sndBuffer.clear();
                sndBuffer.put(data);
                sndBuffer.flip();
                // A single write may take only part of the buffer, so the loop repeats until every
                // byte has been written.
                while (sndBuffer.hasRemaining())
                    socketChannel.write(sndBuffer);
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
     * May return fewer than expLen bytes. For example, with expLen 100, if the peer sends 60 bytes
     * and closes, the next read returns -1 with a total of 60, so the loop breaks and returns
     * those 60. If the peer closes before any byte arrives, the IOException becomes code 3.
     */
    @Override
    public synchronized byte[] recv(int expLen) throws CommException
    {
        GLCommDebug.debug(TAG, ">>>recv, expLen=" + expLen);
        if(socketChannel != null && isConnected)
        {
            if(expLen <= 0)
            {
                return new byte[0];
            }

            ByteBuffer readBuffer = ByteBuffer.allocate(expLen);
            readBuffer.clear();
            int totalRecved = 0;
            try
            {
                long timeout = getRecvTimeout();
                GLCommDebug.debug(TAG, "getRecvTimeout=" + timeout);
                long quitTime = System.currentTimeMillis() + timeout;
                // Cleared at the start of each call, so a cancelRecv made before recv starts has
                // no effect; only a recv already in progress can be cancelled.
                recvTerminated = false;                 //init flag

                while(totalRecved < expLen && System.currentTimeMillis() < quitTime)
                {
                    if(recvTerminated)
                    {
                        GLCommDebug.warn(TAG, "recv terminated! currently recved " + totalRecved);
                        throw new CommException(7);
                    }

                    int cnt = socketChannel.read(readBuffer);
                    if(cnt < 0)
                    {
                        //connection closed by peer
                        GLCommDebug.warn(TAG, "connection was closed by peer!");
                        if(totalRecved <= 0)
                            throw new IOException("Conntection reset");
                        break;
                    }
                    else if(cnt == 0)
                    {
                        // A read of 0 bytes just loops again; the clock check in the loop
                        // condition ends the spin at quitTime.
                        continue;
                    }
                    totalRecved += cnt;
                    readBuffer.position(totalRecved);
                    GLCommDebug.debug(TAG, "recved " + cnt + ", total " + totalRecved);
                }

                byte[] resBuf = new byte[totalRecved];
                // flip sets the limit to the bytes stored and rewinds, so exactly totalRecved
                // bytes are copied out.
                readBuffer.flip();
                readBuffer.get(resBuf, 0, totalRecved);

                return resBuf;
            }
            catch (CommException e)
            {
                e.printStackTrace();
                // Code 7 is rethrown unchanged so the caller can tell a cancel from a failure; any
                // other code becomes 3.
                if(e.getErrCode() == 7)
                {
                    throw e;
                }
                throw new CommException(3);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommException(3);
            }
        }
        else
        {
            GLCommDebug.warn(TAG, "not connected");
            throw new CommException(3);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException
    {
        GLCommDebug.debug(TAG, ">>>recvNonBlocking");
        byte[] result;
        try
        {
            if (socketChannel != null && isConnected)
            {
                recvBuffer.clear();
                int count = socketChannel.read(recvBuffer);
                // 0 gives an empty array; end of stream (-1) closes the channel and is an error.
                if (count < 0)
                {
                    GLCommDebug.warn(TAG, "connection was closed by peer!");
                    isConnected = false;
                    socketChannel.close();
                    throw new CommException(3);
                }
                if (count > 0)
                {
                    result = new byte[count];
                    recvBuffer.flip();
                    recvBuffer.get(result, 0, count);
                    return result;
                }

                return new byte[0];
            }
            else {
                GLCommDebug.warn(TAG, "not connected");
                throw new CommException(3);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    /**
     * The flag is raised before locking so a running recv exits and this call can take the monitor
     * to discard unread bytes.
     */
    @Override
    public void reset()
    {
        GLCommDebug.debug(TAG, ">>>reset");
        recvTerminated = true;
        synchronized (this)
        {
            try
            {
                // Discards pending bytes until a read returns 0 or -1. tmpBuf is cleared after each
                // read so it never fills. A null channel only prints the
                // exception.
                ByteBuffer tmpBuf = ByteBuffer.allocate(10 * 1024);
                int cnt;
                while ((cnt = socketChannel.read(tmpBuf)) > 0)
                    tmpBuf.clear();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes no lock, so it can run while recv holds the monitor; recv notices the flag on its next
     * loop check and throws code 7.
     */
    @Override
    public void cancelRecv()
    {
        GLCommDebug.debug(TAG, ">>>cancelRecv");
        recvTerminated = true;
    }
}
