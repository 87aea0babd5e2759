package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * A byte link: connect, send, receive (waits up to the receive timeout), reset, cancel, disconnect.
 */
public interface IComm {

    enum EConnectStatus {
        CONNECTED,
        DISCONNECTED
    }

    int getConnectTimeout();

    void setConnectTimeout(int milliseconds);

    int getSendTimeout();

    void setSendTimeout(int milliseconds);

    int getRecvTimeout();

    void setRecvTimeout(int milliseconds);

    void connect() throws CommException;

    EConnectStatus getConnectStatus();

    void disconnect();

    void send(byte[] data) throws CommException;

    byte[] recv(int len) throws CommException;

    byte[] recvNonBlocking() throws CommException;

    void reset();

    void cancelRecv();
}
