/*
 * Keeps a classic Bluetooth link to a card reader through one BlueSocket and mirrors that socket's
 * state in the connected flag, refreshing it from the socket at the start of connect, sendData and
 * isConnected. connect replaces the socket each time, sendData writes one command and reads one
 * reply, and getDevice reports the peer.
 */
package app.bluetooth;

import android.content.Context;

import com.zenrebex.pos.library.swipe.BlueDevice;

import app.pos.protocol.CharUtils;

/**
 * Holds the classic Bluetooth link to the reader: connects, sends one request and returns its
 * response, and reports the connected device.
 */
public final class BlueConnector {
    /**
     * Cached copy of socket.connected, refreshed by most methods before use, so it can lag behind
     * a link dropped between calls.
     */
    public boolean connected = false;
    public BlueSocket socket = new BlueSocket();

    /**
     * Any open link is closed first, then a new BlueSocket for macAddress replaces the old one,
     * and the connect result, within timeout, becomes the connected state; the context argument is
     * not used here.
     */
    public final void connect(String macAddress, Context context, long timeout) {
        this.connected = this.socket.connected;
        CharUtils.logDebug("ConnectDevice", "******connectDevice ---isConnecion:****" + connected);
        if (connected) {
            this.socket.closeConnection();
        }
        this.socket = new BlueSocket(macAddress);
        this.connected = this.socket.connect(timeout);
    }

    /**
     * Null when not connected or the send failed; {'0','7'} when no response came in time.
     */
    public final byte[] sendData(byte[] command, int timeoutInSeconds) {
        // Read again from the socket so that a link that dropped since the last call stops the
        // send.
        this.connected = this.socket.connected;
        if (!connected || command == null) {
            return null;
        }
        int sendCount = this.socket.sendData(command, timeoutInSeconds);
        CharUtils.logDebug("ConnectDevice", "l::" + sendCount);
        byte[] response = this.socket.receiveData();
        // Both a non-positive send count and a missing reply give null, so callers cannot tell a
        // failed send from a silent device.
        if (sendCount <= 0 || response == null) {
            return null;
        }
        return response;
    }

    public final boolean isConnected() {
        this.connected = this.socket.connected;
        return this.connected;
    }

    /**
     * Returns false.
     */
    public final boolean disconnect() {
        this.socket.closeConnection();
        this.connected = false;
        return this.connected;
    }

    /**
     * Null unless the socket is connected and knows its device; only name and address are copied.
     */
    public final BlueDevice getDevice() {
        if (socket.connected && socket.device != null) {
            return new BlueDevice(socket.device.getName(), socket.device.getAddress(), null);
        }
        return null;
    }
}
