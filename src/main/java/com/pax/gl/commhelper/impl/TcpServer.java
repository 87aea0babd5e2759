/*
 * Runs a TCP listening server on its own thread and calls the listener directly on whichever
 * thread produces each event. Guard errors arrive on the caller of start(), started and setup
 * errors arrive on the server thread, peer connections arrive on pool worker threads, and shutdown
 * notices arrive on the shutdown thread. The server thread binds the socket, publishes it and the
 * fixed worker pool under the object lock, then loops accepting sockets and submits each one as a
 * task that wraps it in a SocketConnection. shutdown() drains the pool on a separate thread,
 * closes the socket to end the accept loop, and clears both thread fields so start() can run
 * again.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ITcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * lan Server, hands accepted socket connections to the listener from worker threads
 */
class TcpServer implements ITcpServer {
    private static final String TAG = TcpServer.class.getSimpleName();

    private Context context;
    ServerSocket serverSocket = null;
    ExecutorService executor = null;
    private int port;
    private int maxThreads;
    private IListener listener;

    /**
     * Set from start() until startup fails or shutdown finishes; while it is set, start() reports
     * ERROR_IS_RUNNING.
     */
    private Thread serverThread;
    /**
     * Set while a shutdown is running; it makes start() report ERROR_IS_SHUTTING_DOWN and makes a
     * repeated shutdown() return at once.
     */
    private Thread shutdownThread;

    public TcpServer(Context c, int port, int threads, IListener listener)
    {
        context = c;
        this.port = port;
        this.maxThreads = threads;
        this.listener = listener;
    }

    /**
     * Guard errors are reported inside this synchronized method, so the listener runs on the
     * caller's thread while the server's lock is held.
     */
    @Override
    public synchronized void start()
    {
        if(shutdownThread != null)
        {
            if(listener != null)
            {
                listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
            }
            return;
        }
        if(serverThread != null)
        {
            if(listener!=null)
            {
                listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
            }
            return;
        }

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked on the server thread, so bad parameters arrive through onError.
                if(port <= 0 || maxThreads <= 0)
                {
                    GLCommDebug.error(TAG, "server config error!");
                    synchronized (TcpServer.this)
                    {
                        serverThread = null;
                    }
                    if(listener!=null)
                    {
                        listener.onError(IListener.ServerError.ERROR_PARAM);
                    }
                    return;
                }

                // Bound into a local first, then published together with the executor under the
                // lock, so the shutdown thread's check of serverSocket under the same lock sees
                // either neither field set or both set.
                ServerSocket ss;
                try
                {
                    ss = new ServerSocket(port);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    synchronized (TcpServer.this)
                    {
                        serverThread = null;
                    }
                    if(listener!=null)
                    {
                        listener.onError(IListener.ServerError.ERROR_LISTENING);
                    }
                    return;
                }

                synchronized (TcpServer.this)
                {
                    serverSocket = ss;
                    executor = Executors.newFixedThreadPool(maxThreads);
                }
                if(listener != null)
                {
                    // Called on the server thread with the non-loopback IPv4 addresses, before the
                    // first accept.
                    listener.onServerStarted(getLocalAddresses(), port);
                }

                while(true)
                {
                    if(serverSocket.isClosed())
                    {
                        GLCommDebug.warn(TAG, "server socket closed!");
                        return;
                    }
                    final Socket socket;
                    try
                    {
                        // Blocks until a peer connects; closing serverSocket from the shutdown
                        // thread makes it throw, and this thread then exits.
                        socket = serverSocket.accept();
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            serverSocket.close();
                        }
                        catch (Exception ee)
                        {
                            ee.printStackTrace();
                            return;
                        }
                        return;
                    }
                    GLCommDebug.debug(TAG, "accepted new socket");

                    // onPeerConnected runs on a pool worker, and the SocketConnection built there
                    // starts its own receive thread; at most maxThreads callbacks run at once, and
                    // the rest wait in the pool's queue.
                    if(!executor.isShutdown())
                    {
                        try
                        {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPeerConnected(new SocketConnection(context, socket), socket);
                            }
                        });
                        }
                        catch (RejectedExecutionException e)
                        {
                            // The pool was shut down between the isShutdown check and execute; the
                            // accepted socket is closed so it is not left open with no owner.
                            GLCommDebug.warn(TAG, "server is shuting down, do not launch new tasks!");
                            try
                            {
                                socket.close();
                            }
                            catch (IOException ee)
                            {
                                ee.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // The pool is already shut down, so both sockets are closed and this
                        // thread waits for the remaining tasks before it ends.
                        GLCommDebug.warn(TAG, "server is shuting down, do not launch new tasks!");
                        try
                        {
                            serverSocket.close();
                            if(socket!=null)
                            {
                                socket.close();
                            }

                            try
                            {
                                GLCommDebug.warn(TAG, "wait executor terminate...");
                                while (!executor.isTerminated()) {
                                    executor.awaitTermination(3, TimeUnit.SECONDS);
                                }
                                GLCommDebug.warn(TAG, "executorService terminated, quit!");
                                return;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                return; //quit work
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }
        });
        serverThread.start();
    }

    /**
     * Returns at once if a shutdown is already running; the blocking steps run on a new thread so
     * the caller is not held up.
     */
    @Override
    public synchronized void shutdown()
    {
        if(shutdownThread != null)
        {
            return ;
        }

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TcpServer.this)
                {
                    // Nothing was ever bound, so only the guard is cleared and no callbacks are
                    // made.
                    if(serverSocket == null)
                    {
                        shutdownThread = null;
                        return;
                    }
                }

                GLCommDebug.warn(TAG, "shutting down...");
                if(listener != null)
                {
                    // Called on the shutdown thread before the pool stops; shutdown() then rejects
                    // new tasks but lets submitted ones finish.
                    listener.onServerShuttingDown();
                }
                executor.shutdown();
                try
                {
                    // Waits in 3-second slices, so any onPeerConnected callback that has not
                    // returned keeps shutdown waiting.
                    while (!executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // Closing the listening socket unblocks accept on the server thread so its
                    // loop exits.
                    serverSocket.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs even if close failed: both guards are cleared under the lock and
                    // onServerStopped follows, after which start() may be called again.
                    synchronized (TcpServer.this)
                    {
                        shutdownThread = null;
                        serverThread = null;
                    }
                    if(listener!=null)
                    {
                        listener.onServerStopped();
                    }
                }
            }
        });
        shutdownThread.start();
    }

    private static List<String> getLocalAddresses()
    {
        List<String> res = new ArrayList();
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(ni.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String addr = inetAddress.getHostAddress();
                        if(InetAddressUtils.isIPv4Address(addr))
                        {
                            res.add(ni.getDisplayName() + "-" + addr);
                        }
                    }
                }
            }
        }
        catch(SocketException e)
        {
            e.printStackTrace();
        }

        return res;
    }
}
