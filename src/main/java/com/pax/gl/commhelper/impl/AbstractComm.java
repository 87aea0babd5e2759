/*
 * Holds the three millisecond timeouts shared by the concrete communication classes and leaves
 * connecting, sending, receiving, cancelling and resetting to them. Each timeout starts at 20 000
 * ms, and the setters store whatever value they are given with no range check.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

abstract class AbstractComm implements IComm {

    /**
     * Twenty seconds. Subclasses read these through the getters; BleConnection.recv, for example,
     * computes its deadline from getRecvTimeout.
     */
    int connectTimeout = 20 * 1000;
    int sendTimeout = 20 * 1000;
    int recvTimeout = 20 * 1000;

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int milliseconds) {
        this.connectTimeout = milliseconds;
    }

    @Override
    public int getSendTimeout() {
        return sendTimeout;
    }

    @Override
    public void setSendTimeout(int milliseconds) {
        this.sendTimeout = milliseconds;

    }

    @Override
    public int getRecvTimeout() {
        return recvTimeout;
    }

    @Override
    public void setRecvTimeout(int milliseconds) {
        this.recvTimeout = milliseconds;
    }


    @Override
    public abstract void connect() throws CommException;

    @Override
    public abstract EConnectStatus getConnectStatus();

    @Override
    public abstract void disconnect();

    @Override
    public abstract void send(byte[] srcData) throws CommException;

    @Override
    public abstract byte[] recv(int size) throws CommException;

    @Override
    public abstract byte[] recvNonBlocking() throws CommException;

    @Override
    public abstract void reset();

    @Override
    public abstract void cancelRecv();
}
