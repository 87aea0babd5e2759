/*
 * Watches a connect attempt from its own thread and aborts it if it runs too long. It polls every
 * 100 ms until the link is up, the time since connectStartTime exceeds the timeout in
 * milliseconds, or connect reports connectError. Only on timeout does it close the streams and
 * socket, which makes the blocking socket.connect() fail.
 */
package com.rentevan.pos.library.bluetooth;

import android.os.SystemClock;

import com.rentevan.pos.library.util.CharUtils;

import java.io.IOException;

final class ConnectTimeoutTask implements Runnable {
    private BluetoothConnection mbs;
    private long outTime;

    ConnectTimeoutTask(BluetoothConnection mbs, long outTime) {
        this.mbs = mbs;
        this.outTime = outTime;
    }

    @Override
    public final void run() {
        // Cleared first so that a flag left by an earlier failed attempt does not end this watch
        // at once.
        mbs.connectError = false;
        while ((!mbs.connected)) {
            SystemClock.sleep(100L);
            mbs.connectCheckTime = System.currentTimeMillis();
            // Example: with a 10000 ms timeout, the loop ends on the first 100 ms check that comes
            // more than 10 s after connectStartTime.
            if (((mbs.connectCheckTime - mbs.connectStartTime <= this.outTime))
                    && (!mbs.connectError)) {
                continue;
            }
            CharUtils.logDebugTrace("BlueSocket", "break");
            break;
        }

        CharUtils.logDebugTrace("BlueSocket", "mbConectOk::" + mbs.connected);
        if (mbs.connectError) {
            CharUtils.logDebugTrace("BlueSocket","errortag == true");
            return;
        }
        if (!mbs.connected) {
            try {
                CharUtils.logDebugTrace("BlueSocket", "timerOut");
                mbs.closing = true;
                if (null != mbs.inputStream) {
                    mbs.inputStream.close();
                }
                if (null != mbs.outputStream) {
                    mbs.outputStream.close();
                }
                if (null != mbs.socket) {
                    mbs.socket.close();
                }
                mbs.connected = false;
            } catch (IOException e) {
                CharUtils.logDebugTrace("BlueSocket", "connect e" + e);
                mbs.inputStream = null;
                mbs.outputStream = null;
                mbs.socket = null;
                mbs.connected = false;
            } finally {
                mbs.closeTime = System.currentTimeMillis();
            }
        }
    }
}
