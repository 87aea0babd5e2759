/*
 * Runs a Bluetooth RFCOMM server that accepts peers up to a connection limit and hands each one to
 * the listener wrapped in a BtSocketComm. start checks the adapter and may ask for
 * discoverability. An accept thread then opens a server socket, trying the secure call first and
 * the insecure one on failure, creates a pool of maxConnections threads, and loops on accept.
 * registerSocket prunes sockets that are no longer connected and enforces the limit. stop runs on
 * its own thread: it drains the pool, closes the tracked sockets and the server socket, and clears
 * the thread fields. Every listener event goes through postEvent to the main thread.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.impl.CommUtil.ServerEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class BtServer implements IServer {
    private static final String TAG = BtServer.class.getSimpleName();

    private Context context;

    private static BtServer instance;
    private Thread acceptThread;
    private Thread shutdownThread;
    /**
     * Bound to the main Looper, so listener events arrive on the main thread whichever thread
     * raises them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A copy-on-write set: iterators work on a snapshot, so registerSocket can remove entries
     * while iterating and stop can iterate while the accept thread adds.
     */
    private CopyOnWriteArraySet<BluetoothSocket> sockets;
    private IBtServerListener listener;

    private BtServer(Context context, int maxConnections, IBtServerListener listener) {
        sockets = new CopyOnWriteArraySet<BluetoothSocket>();
        this.context = context;
        this.maxConnections = maxConnections;
        this.listener = listener;
    }

    /**
     * Arguments take effect only on the first call; later calls return the existing server and
     * ignore their context, limit and listener.
     */
    public static synchronized BtServer getInstance(Context context, int maxConnections, IBtServerListener listener) {
        if (instance == null) {
            instance = new BtServer(context, maxConnections, listener);
        }

        return instance;
    }

    @Override
    public synchronized void start() {
        // Refuses to start while a shutdown thread still exists; the caller gets
        // ERROR_IS_SHUTTING_DOWN.
        if (shutdownThread != null) {
            postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
            return;
        }
        // Stored in a field because the accept thread uses it to open the listening socket.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            postEvent(ServerEvent.ERROR, null, null, EServerError.ERR_START);
            return;
        }
        if (!adapter.isEnabled()) {//如果蓝牙没有开启就不进行任何操作
            GLCommDebug.info(TAG, "btAdapter isEnabled:false Please turn on Bluetooth");
            postEvent(ServerEvent.ERROR, null, null, EServerError.ERR_START);
            return;
        }
        // When the scan mode is not 23, the system discoverability request is launched for 300
        // seconds. NEW_TASK is needed because the context is not required to be an Activity.
        if (23 != adapter.getScanMode()) {//蓝牙可被扫描
            Intent discoverableIntent =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(discoverableIntent);
        }
        // Checked after the discoverability request, so calling start on a running server still
        // asks for discoverability and then reports ERROR_IS_RUNNING.
        if (acceptThread != null) {
            GLCommDebug.debug(TAG, "server has been started, only request discoverable");
            postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_IS_RUNNING);
            return;
        }

        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Checked before the pool is created, because newFixedThreadPool throws on a size
                // below 1.
                if (maxConnections < 1) {
                    GLCommDebug.error(TAG, "server config error!");
                    postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_PARAM);
                    synchronized (BtServer.this) {
                        acceptThread = null;
                    }
                    return;
                }

                try {
                    // If both listen calls fail, ERROR_LISTENING is posted and acceptThread is
                    // cleared so that start can be retried.
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(adapter.getName(), SPP_UUID);
                }catch (Exception e) {
                    GLCommDebug.info(TAG,"try listenUsingRfcommWithServiceRecord...");
                    try {
                        serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(adapter.getName(), SPP_UUID);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        e.printStackTrace();
                        postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_LISTENING);
                        synchronized (BtServer.this) {
                            acceptThread = null;
                        }
                        return;
                    }
                }

                // The pool size equals maxConnections, which bounds how many CONNECTED tasks run
                // at once.
                executor = Executors.newFixedThreadPool(maxConnections);

                postEvent(ServerEvent.STARTED, null, null, null);

                BluetoothSocket br = null;
                while (true) {
                    GLCommDebug.debug(TAG, "start accept");
                    try {
                        // Blocks until a peer connects; closing serverSocket makes accept throw,
                        // which ends this loop.
                        br = serverSocket.accept();
                    } catch (Exception e) {
                        GLCommDebug.debug(TAG, " accept exception");
                        try {
                            serverSocket.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }

                    GLCommDebug.debug(TAG, "accepted new socket");
                    // Set by stop's executor.shutdown(): the new socket is closed along with the
                    // server socket, and the loop waits for running tasks before quitting.
                    if (executor.isShutdown()) {
                        GLCommDebug.info(TAG, "server is shuting down, do not launch new tasks!");
                        try {
                            serverSocket.close();
                            if (br != null) {
                                br.close();
                            }
                            try {
                                GLCommDebug.info(TAG, "wait executor terminate...");
                                while (!executor.isTerminated()) {
                                    executor.awaitTermination(3, TimeUnit.SECONDS);
                                }
                                GLCommDebug.info(TAG, "executorService terminated, quit!");
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception f) {
                            f.printStackTrace();
                        }
                        break;
                    }
                    // Example: with a limit of 2 and two tracked sockets still connected, a third
                    // peer is closed and ERROR_MAX_CONNECTION is posted. If one of the two has
                    // disconnected, it is pruned first and the third is accepted.
                    if (!registerSocket(br)) {
                        postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_MAX_CONNECTION);
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_COMMON);
                        }
                        continue;
                    }
                    final BluetoothSocket socket = br;
                    // The pooled task only logs and posts CONNECTED; the listener receives the
                    // wrapped comm together with the raw socket.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            GLCommDebug.debug(TAG, "onPeerConnected, name= " + socket.getRemoteDevice().getName());
                            GLCommDebug.debug(TAG, "onPeerConnected, addr= " + socket.getRemoteDevice().getAddress());
                            postEvent(ServerEvent.CONNECTED, new BtSocketComm(context, socket), socket, null);
                        }
                    });

                }

            }

        });
        acceptThread.start();
    }


    @Override
    public synchronized void stop() {
        // Only one shutdown thread exists at a time; repeated calls while it runs do nothing.
        if (shutdownThread != null) {
            return;
        }

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null serverSocket means listening never succeeded, so shutdown ends without
                // posting any event.
                if (serverSocket == null) {
                    synchronized (BtServer.this) {
                        shutdownThread = null;
                    }
                    return;
                }
                GLCommDebug.info(TAG, "shutting down...");

                postEvent(ServerEvent.SHUTTINGDOWN, null, null, null);

                // Blocks new tasks, then waits in 3-second steps until the queued CONNECTED tasks
                // have finished.
                executor.shutdown();
                try {
                    while (!executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (BluetoothSocket socket : sockets) {
                    try {
                        // A failing close posts ERROR_IS_SHUTTING_DOWN and continues with the
                        // remaining sockets.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        postEvent(ServerEvent.ERROR, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
                    }
                }

                sockets.clear();
                try {
                    // Closing the server socket unblocks accept on the accept thread. The finally
                    // block clears both thread fields and posts STOPPED even if the close fails.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    synchronized (BtServer.this) {
                        shutdownThread = null;
                        acceptThread = null;
                    }
                    postEvent(ServerEvent.STOPPED, null, null, null);
                }
            }
        });
        shutdownThread.start();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean registerSocket(BluetoothSocket socket) {
        Iterator<BluetoothSocket> it = sockets.iterator();
        while (it.hasNext()) {
            BluetoothSocket socket1 = it.next();
            if (!socket1.isConnected()) {
                sockets.remove(socket1);
            }
        }

        if (sockets.size() >= maxConnections) {
            return false;
        }

        if (socket.isConnected()) {
            sockets.add(socket);
            return true;
        }

        return false;
    }

    /**
     * Runs on the main thread via postEvent; with no listener, events are dropped.
     */
    private void dispatchEvent(ServerEvent event, IComm comm, BluetoothSocket socket, EServerError error) {
        if (listener == null) {
            return;
        }

        switch (event) {
            case STARTED:
                listener.onStarted();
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
                listener.onError(error);
                break;
            default:
                break;
        }
    }

    // Delivers the event to the listener on the main thread.
    private void postEvent(final ServerEvent event, final IComm comm, final BluetoothSocket socket, final EServerError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event, comm, socket, error);
            }
        });
    }

    /**
     * Written by the accept thread and read by the shutdown thread; a null value tells stop that
     * the server never listened.
     */
    BluetoothServerSocket serverSocket = null;
    private BluetoothAdapter adapter;
    ExecutorService executor = null;
    private int maxConnections;//最大连接数
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

}
