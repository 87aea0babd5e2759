/*
 * Runs a TCP listening server on its own thread and reports each lifecycle event (started, peer
 * connected, shutting down, stopped, error) to the listener on the Android main thread. start()
 * spawns the server thread, which checks the config, binds the ServerSocket, creates a fixed pool
 * of maxThreads workers, then loops accepting sockets. Each accepted socket becomes a pool task
 * that wraps it in a SocketConnection and posts a CONNECTED event. stop() spawns a separate thread
 * that drains the pool, closes the server socket and clears both thread fields so start() can run
 * again. Every event goes through postEvent, so the listener never runs on the server, worker or
 * shutdown threads.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.impl.CommUtil.ServerEvent;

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
 * lan Server, deliver socket connection to main thread
 */
class LegacyTcpServer implements IServer {
    private static final String TAG = LegacyTcpServer.class.getSimpleName();

    private Context context;
    ServerSocket serverSocket = null;
    ExecutorService executor = null;
    private int port;
    private int maxThreads;
    private ITcpServerListener listener;
    /**
     * Bound to the main looper, so every posted event runs on the main thread in the order it was
     * posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());     //to send callback in main thread

    /**
     * Set from start() until startup fails or the shutdown thread finishes; while it is set,
     * start() reports ERROR_IS_RUNNING instead of starting twice.
     */
    private Thread serverThread;
    /**
     * Set while a stop is in progress; it makes start() report ERROR_IS_SHUTTING_DOWN and makes a
     * repeated stop() return at once.
     */
    private Thread shutdownThread;

    public LegacyTcpServer(Context c, int port, int threads, ITcpServerListener listener) {
        context = c;
        this.port = port;
        this.maxThreads = threads;
        this.listener = listener;
    }

    /**
     * Guard failures are posted rather than thrown, so the caller learns of them on the main
     * thread after start() has already returned.
     */
    @Override
    public synchronized void start() {
        if (shutdownThread != null) {
            postEvent(ServerEvent.ERROR, null, 0, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
            return;
        }
        if (serverThread != null) {
            postEvent(ServerEvent.ERROR, null, 0, null, null, EServerError.ERROR_IS_RUNNING);
            return;
        }

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked on the server thread, so bad parameters arrive as an ERROR event.
                if (port <= 0 || maxThreads <= 0) {
                    GLCommDebug.error(TAG, "server config error!");
                    synchronized (LegacyTcpServer.this) {
                        serverThread = null;
                    }
                    postEvent(ServerEvent.ERROR, null, 0, null, null, EServerError.ERROR_PARAM);
                    return;
                }

                // If the port cannot be bound, serverThread is cleared before the ERROR event so a
                // later start() is not refused as already running.
                try {
                    serverSocket = new ServerSocket(port);
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (LegacyTcpServer.this) {
                        serverThread = null;
                    }
                    postEvent(ServerEvent.ERROR, null, 0, null, null, EServerError.ERROR_LISTENING);
                    return;
                }

                // The pool bounds how many connection tasks run at once; with maxThreads = 2 and
                // three sockets accepted together, the third task waits in the pool's queue.
                executor = Executors.newFixedThreadPool(maxThreads);
                // STARTED carries the non-loopback IPv4 addresses and the port, so the listener
                // can show where peers should connect.
                postEvent(ServerEvent.STARTED, getLocalAddresses(), port, null, null, null);

                while (true) {
                    if (serverSocket.isClosed()) {
                        GLCommDebug.warn(TAG, "server socket closed!");
                        return;
                    }
                    final Socket socket;
                    try {
                        // Blocks until a peer connects; when the shutdown thread closes the server
                        // socket, accept throws and this thread ends through the catch.
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        try {
                            serverSocket.close();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            return;
                        }
                        return;
                    }
                    GLCommDebug.debug(TAG, "accepted new socket");

                    // Building the SocketConnection on a worker keeps the accept loop free; that
                    // constructor also starts the connection's receive thread.
                    if (!executor.isShutdown()) {
                        try {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                postEvent(ServerEvent.CONNECTED, null, 0,
                                        new SocketConnection(context, socket), socket, null);
                            }
                        });
                        } catch (RejectedExecutionException e) {
                            // The pool was shut down between the isShutdown check and execute; the
                            // accepted socket is closed so it is not left open with no owner.
                            GLCommDebug.warn(TAG, "server is shuting down, do not launch new tasks!");
                            try {
                                socket.close();
                            } catch (IOException ee) {
                                ee.printStackTrace();
                            }
                        }
                    } else {
                        // The pool is already shut down, so the listening socket and the new
                        // socket are closed, and this thread waits for queued tasks before it
                        // ends.
                        GLCommDebug.warn(TAG, "server is shuting down, do not launch new tasks!");
                        try {
                            serverSocket.close();
                            if (socket != null) {
                                socket.close();
                            }

                            try {
                                GLCommDebug.warn(TAG, "wait executor terminate...");
                                // awaitTermination is repeated in 3-second slices until every
                                // submitted task has finished.
                                while (!executor.isTerminated()) {
                                    executor.awaitTermination(3, TimeUnit.SECONDS);
                                }
                                GLCommDebug.warn(TAG, "executorService terminated, quit!");
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return; //quit work
                            }
                        } catch (Exception e) {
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
     * Returns at once if a shutdown thread is already running; otherwise the blocking steps run on
     * a new thread so the caller is not held up.
     */
    @Override
    public synchronized void stop() {
        if (shutdownThread != null) {
            return;
        }

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing was ever bound, so only the guard is cleared and no SHUTTINGDOWN or
                // STOPPED event is posted.
                if (serverSocket == null) {
                    shutdownThread = null;
                    return;
                }

                GLCommDebug.warn(TAG, "shutting down...");
                postEvent(ServerEvent.SHUTTINGDOWN, null, 0, null, null, null);
                if (executor != null) {
                    // shutdown() lets tasks already submitted finish but rejects new ones; the
                    // accept loop then closes any further socket it gets.
                    executor.shutdown();
                }
                try {
                    while (executor != null && !executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Closing the listening socket unblocks accept on the server thread, which
                    // then exits.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if close failed: both guards are cleared and STOPPED is posted,
                    // after which start() may be called again.
                    shutdownThread = null;
                    serverThread = null;
                    postEvent(ServerEvent.STOPPED, null, 0, null, null, null);
                }
            }
        });
        shutdownThread.start();
    }

    private static List<String> getLocalAddresses() {
        List<String> res = new ArrayList();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(ni.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String addr = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(addr)) {
                            res.add(ni.getDisplayName() + "-" + addr);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Runs on the main thread; a null listener drops the event, and each event type calls exactly
     * one listener method.
     */
    private void notifyListener(ServerEvent event, List<String> addrs, int port, IComm comm, Socket socket,
                                EServerError err) {
        if (listener == null)
            return;

        switch (event) {
            case STARTED:
                listener.onStarted(addrs, port);
                break;
            case CONNECTED:
                listener.onPeerConnected(comm, socket);
                break;
            case SHUTTINGDOWN:
                listener.onShuttingDown();
                break;
            case STOPPED:
                listener.onStopped();
                break;
            case ERROR:
                listener.onError(err);
                break;
            default:
                break;
        }
    }

    /**
     * The arguments are captured in final variables and dispatched later on the main thread, so
     * this returns without waiting for the listener.
     */
    private void postEvent(final ServerEvent event, final List<String> addrs, final int port,
                           final IComm comm, final Socket socket, final EServerError err) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(event, addrs, port, comm, socket, err);
            }
        });
    }
}
