/*
 * Server with start and stop whose events come through one of three listener kinds, for TCP,
 * classic Bluetooth or BLE. Each listener hears of start, shutting down, stop and errors as
 * EServerError, and gets every connected peer as an IComm together with the underlying socket or
 * GATT server and device.
 */
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothSocket;

import java.net.Socket;
import java.util.List;

public interface IServer {

    /**
     * Errors shared by all three listener kinds, including a cap on connections.
     */
    enum EServerError {
        ERR_START,
        ERROR_PARAM,
        ERROR_LISTENING,
        ERROR_IS_RUNNING,
        ERROR_IS_SHUTTING_DOWN,
        ERROR_MAX_CONNECTION,
        ERROR_COMMON
    }

    interface ITcpServerListener {
        /**
         * Gives the local addresses and the port that peers can connect to.
         */
        void onStarted(List<String> localAddresses, int port);

        void onPeerConnected(IComm comm, Socket socket);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    interface IBtServerListener {
        void onStarted();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    /**
     * Unlike the other two, also reports a peer leaving, with the same IComm it was connected as.
     */
    interface IBleServerListener {
        void onStarted();

        void onPeerConnected(IComm comm, BluetoothGattServer gattServer, BluetoothDevice device);

        void onPeerDisconnected(IComm comm, BluetoothGattServer gattServer, BluetoothDevice device);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    void start();

    void stop();
}
