/*
 * TCP server with start and shutdown; its listener gets the local addresses and port on start,
 * shutting down, stop, each peer as an IComm with its Socket, and errors.
 */
package com.pax.gl.commhelper;

import java.net.Socket;
import java.util.List;

public interface ITcpServer {

    interface IListener {
        enum ServerError {
            ERROR_PARAM,
            ERROR_LISTENING,
            ERROR_IS_RUNNING,
            ERROR_IS_SHUTTING_DOWN
        }

        void onServerStarted(List<String> localAddresses, int port);

        void onServerShuttingDown();

        void onServerStopped();

        void onPeerConnected(IComm comm, Socket socket);

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
