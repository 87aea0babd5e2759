/*
 * Bluetooth server with start and shutdown; its listener is told of start, shutting down, stop,
 * each peer connection as an IComm with its BluetoothSocket, and errors.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

public interface IBtServer {

    interface IListener {
        enum ServerError {
            ERROR_PARAM,
            ERROR_LISTENING,
            ERROR_IS_RUNNING,
            ERROR_IS_SHUTTING_DOWN
        }

        void onServerStarted();

        void onServerShuttingDown();

        void onServerStopped();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
