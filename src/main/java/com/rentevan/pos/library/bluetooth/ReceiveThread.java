/*
 * Background reader that pulls bytes from the connection's input stream in reads of up to 1024
 * bytes and assembles one frame at a time in the connection's shared buffer. A frame starts with
 * 'A','F' followed by a two-byte big-endian length, and is done once the received bytes reach that
 * length plus six. The thread then publishes the byte count in bufferLength for receiveData and
 * keeps reading. It runs while the connection is connected and receiving; on a read error or end
 * of stream it drops the streams and socket and marks the connection down.
 */
package com.rentevan.pos.library.bluetooth;

import com.rentevan.pos.library.util.CharUtils;

import java.io.IOException;

final class ReceiveThread extends Thread {
    public ReceiveThread(BluetoothConnection connection) {
        this.connection = connection;
        // Priority 10 is Thread.MAX_PRIORITY.
        this.setPriority(10);
    }

    private BluetoothConnection connection;
    private byte[] readBuffer = new byte[1024];

    @Override
    public final void run() {
        // receiving tells receiveData the thread is alive; the counters start from zero for a
        // fresh frame.
        connection.receiving = true;
        connection.bufferLength = 0;
        connection.receivedCount = 0;
        connection.dataLength = 0;

        while ((connection.connected) && (connection.receiving)) {
            try {
                int length = 0;
                while (true) {

                    CharUtils.logDebugTrace("BlueSocket", "starting receive data...");
                    length = connection.inputStream.read(readBuffer, 0, 1024);
                    if (length < 0) {
                        throw new IOException("end of stream");
                    }
                    CharUtils.logDebugTrace("BlueSocket", "len::" + length + ">>>miBufDataSite::" + connection.bufferLength);

                    // Bytes read while a published frame still waits in bufferLength are not
                    // stored, so they are lost.
                    if (length > 0 && connection.bufferLength == 0) {
                        connection.receivedCount += length;

                        // One read adds at most 1024 bytes, so one growth step is enough: with
                        // capacity 3072 and a count of 3500, the 3072 held bytes are copied into a
                        // new 4096-byte buffer.
                        if (connection.receivedCount > connection.bufferSize) {
                            byte[] newBuffer = new byte[BluetoothConnection.bufferSize];
                            System.arraycopy(connection.buffer, 0, newBuffer, 0, BluetoothConnection.bufferSize);

                            connection.bufferSize += 1024;

                            connection.buffer = new byte[BluetoothConnection.bufferSize];
                            System.arraycopy(newBuffer, 0, connection.buffer, 0, newBuffer.length);
                        }

                        // Appends the new bytes after those already held.
                        System.arraycopy(readBuffer, 0, connection.buffer, connection.receivedCount - length, length);

                        // Parsing waits for at least five bytes.
                        if (connection.receivedCount >= 5) {

                            if (connection.dataLength == 0
                                    && CharUtils.byteToChar(connection.buffer[0]) == 'A'
                                    && CharUtils.byteToChar(connection.buffer[1]) == 'F') {

                                char lenH = CharUtils.byteToChar(connection.buffer[2]);

                                char lenL = CharUtils.byteToChar(connection.buffer[3]);
                                CharUtils.logDebugTrace("BlueSocket", "lenH::" + (int) lenH + ">>>lenL::" + (int) lenL);

                                // Big-endian length: lenH 0 and lenL 10 give dataLength 10, so the
                                // frame is complete at 16 bytes.
                                connection.dataLength = ((lenH << 8) + lenL);
                                CharUtils.logDebugTrace("BlueSocket", "dataLen::" + connection.dataLength);

                                if (connection.receivedCount >= connection.dataLength + 6) {
                                    connection.frameComplete = true;
                                } else {
                                    connection.frameComplete = false;
                                }

                            } else if (connection.dataLength == 0) {
                                // No 'A','F' header at the start, so everything read so far is
                                // discarded and assembly starts over.
                                connection.dataLength = 0;
                                connection.receivedCount = 0;
                            }


                            // Either test ends the read loop once the frame is whole; the second
                            // covers frames whose header was parsed on an earlier read.
                            if (connection.frameComplete) {
                                connection.frameComplete = false;
                                break;
                            } else if ((connection.dataLength != 0
                                    && connection.receivedCount >= connection.dataLength + 6)) {
                                connection.dataLength = 0;
                                break;
                            }

                        }
                    }

                }

                // Publishing takes the send lock, which waits while receiveData holds the receive
                // lock during its copy.
                BluetoothConnection.acquireLockFrom(connection, BluetoothConnection.SEND_ACQUIRE_LOCK);
                connection.totalReceived += connection.receivedCount;
                if (connection.buffer != null) {
                    CharUtils.logDebugTrace("BlueSocket", "iReadCnt::" + connection.receivedCount);
                    // A nonzero bufferLength is what ends receiveData's wait.
                    connection.bufferLength = connection.receivedCount;
                    connection.receivedCount = connection.dataLength = 0;

                    BluetoothConnection.releaseLockFrom(connection, BluetoothConnection.SEND_RELEASE_LOCK);
                }
            } catch (IOException io) {
                CharUtils.logError("BlueSocket", "IOException e" + io.toString());
                // Whether or not a callback is set or a close is in progress, the streams and
                // socket are dropped, connected and receiving go false and the loop ends.
                if (connection.callback != null && !connection.closing) {
                    connection.inputStream = null;
                    connection.outputStream = null;
                    connection.socket = null;
                    connection.connected = false;
                    connection.receiving = false;
                    break;
                }
                connection.inputStream = null;
                connection.outputStream = null;
                connection.socket = null;
                connection.connected = false;
                connection.receiving = false;
                break;
            }
        }
    }
}
