/*
 * Accepts Bluetooth RFCOMM connections under a fixed service name and hands each peer to the
 * listener wrapped in a BtSocketComm. It does not check the adapter state, request discoverability
 * or track connections. Listener callbacks are called directly on whichever thread raises them:
 * the caller of start, the accept thread, a pool thread or the shutdown thread. The accept thread
 * runs onPeerConnected for each socket on a pool of maxConnections threads. shutdown drains that
 * pool and then closes the server socket, which ends the accept loop.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class BtSimpleServer implements IBtServer {

    private static final String TAG = BtSimpleServer.class.getSimpleName();
    /**
     * Service name advertised for the listening RFCOMM record.
     */
    private final String NAME = "CommBterver";
    private int maxConnections;
    private Context context;
    private Thread acceptThread;
    private Thread shutdownThread;
    // SPP uuid
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private IListener listener;

    /**
     * Not a singleton: each instance keeps its own threads, server socket and pool.
     */
    public BtSimpleServer(Context context, int maxConnections, IListener listener) {
        this.context = context;
        this.maxConnections = maxConnections;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {

        // These rejections call listener.onError synchronously on the thread that called start.
        if (shutdownThread != null) {
            if (listener != null)
                listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
            return;
        }

        if (acceptThread != null) {
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
            }
            return;
        }

        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Checked before creating the pool, because newFixedThreadPool throws on a size
                // below 1.
                if (maxConnections < 1) {
                    GLCommDebug.error(TAG, "server config error!");
                    synchronized (BtSimpleServer.this) {
                        acceptThread = null;
                    }
                    if (listener != null)
                        listener.onError(IListener.ServerError.ERROR_PARAM);
                    return;
                }

                try {
                    // If there is no default adapter, the call on null throws inside this try, so
                    // the listener gets ERROR_LISTENING rather than a crash.
                    adapter = BluetoothAdapter.getDefaultAdapter();
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (BtSimpleServer.this) {
                        acceptThread = null;
                    }
                    if (listener != null)
                        listener.onError(IListener.ServerError.ERROR_LISTENING);
                    return;
                }

                // Each accepted peer runs onPeerConnected on this pool, so at most maxConnections
                // callbacks run at once and further peers wait in the queue.
                executor = Executors.newFixedThreadPool(maxConnections);

                if (listener != null)
                    listener.onServerStarted();

                BluetoothSocket br = null;
                while (true) {
                    GLCommDebug.debug(TAG, "start accept");
                    try {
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
                    // Set after shutdown has called executor.shutdown(): the new socket is closed
                    // and the loop exits once running callbacks finish.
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
                    final BluetoothSocket socket = br;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPeerConnected(new BtSocketComm(context, socket), socket);
                        }
                    });

                }

            }

        });
        acceptThread.start();
    }

    @Override
    public synchronized void shutdown() {
        if (shutdownThread != null) {
            return;
        }

        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null serverSocket means listening never succeeded; shutdown just clears its
                // thread field.
                if (serverSocket == null) {
                    synchronized (BtSimpleServer.this) {
                        shutdownThread = null;
                    }
                    return;
                }
                GLCommDebug.info(TAG, "shutting down...");
                if (listener != null) {
                    listener.onServerShuttingDown();
                }

                // Waits in 3-second steps for running onPeerConnected callbacks before closing the
                // server socket.
                executor.shutdown();
                try {
                    while (!executor.isTerminated()) {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Unblocks accept on the accept thread. The finally block clears both thread
                    // fields and reports onServerStopped even if the close fails.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    synchronized (BtSimpleServer.this) {
                        shutdownThread = null;
                        acceptThread = null;
                    }
                    if (listener != null) {
                        listener.onServerStopped();
                    }
                }
            }
        });
        shutdownThread.start();
    }

    /**
     * Written by the accept thread and read by the shutdown thread; null until listening succeeds.
     */
    BluetoothServerSocket serverSocket = null;
    private BluetoothAdapter adapter;
    ExecutorService executor = null;
}
