/*
 * Wraps a BluetoothConnection in a simpler request/response API. connect replaces the current
 * connection with a new one for the given address, and each call re-reads isConnected before
 * acting. sendAndReceive writes a command and then blocks in receiveData for the reply, while
 * sendCommand only writes.
 */
package com.rentevan.pos.library.bluetooth;

import android.content.Context;

import com.rentevan.pos.library.cardswipe.ScannedDevice;
import com.rentevan.pos.library.util.CharUtils;

public final class DeviceConnector extends Thread {
    private boolean connected = false;
    private BluetoothConnection connection = new BluetoothConnection();
    private byte[] response = new byte[5000];

    /**
     * connected records whether the new link opened within connectionTimeout milliseconds.
     */
    public final void connect(String macAddress, Context mainActivityContext, long connectionTimeout) {
        this.connected = this.connection.isConnected();
        CharUtils.logDebugTrace("ConnectDevice", "******connectDevice ---isConnecion:****" + connected);
        if (connected) {
            //Close connection if is connected established
            this.connection.close();
        }
        this.connection = new BluetoothConnection(macAddress);
        this.connected = this.connection.connect(connectionTimeout);
    }

    /**
     * Returns null when not connected, when command is null, when nothing was written, or when
     * receiveData gives null. A timed-out wait returns its two-byte '0','7' result, because that
     * result is not null.
     */
    public final byte[] sendAndReceive(byte[] command, int timeoutInSeconds) {
        this.connected = this.connection.isConnected();
        if (connected) {
            if (command == null) {
                return null;
            }
            int sendCount = this.connection.sendData(command, timeoutInSeconds);
            CharUtils.logDebugTrace("ConnectDevice", "l::" + sendCount);
            this.response = this.connection.receiveData();
            if ((sendCount <= 0) || (this.response == null)) {
                return null;
            }
            return response;
        }
        return null;
    }

    /**
     * Returns the byte count only when the whole command was written, otherwise 0, so the sendData
     * codes -2 and -3 also become 0.
     */
    public final int sendCommand(byte[] command, int outTime) {
        this.connected = this.connection.isConnected();
        if (this.connected) {
            int l;
            if (command == null) {
                return 0;
            }
            CharUtils.logDebugTrace("ConnectDevice", "orderStr::" + CharUtils.bytesToHex(command));
            l = this.connection.sendData(command, outTime);
            CharUtils.logDebugTrace("ConnectDevice", "l::" + l);
            if (l == command.length) {
                return l;
            }
        }


        return 0;
    }

    public final boolean isConnected() {
        this.connected = this.connection.isConnected();
        return this.connected;
    }

    /**
     * Always returns false after closing.
     */
    public final boolean disconnect() {
        this.connection.close();
        this.connected = false;
        return this.connected;
    }

    public final ScannedDevice getDeviceInfo() {
        ScannedDevice deviceInfo = null;
        if (connection.isConnected()) {
            deviceInfo = new ScannedDevice(connection.getDeviceName(),
                    connection.getDeviceAddress(), null);
        }
        return deviceInfo;
    }
}
