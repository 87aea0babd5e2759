package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial port on a device node such as "/dev/ttyS1". portParameters "baud,dataBits,parity,stopBits"
 * (e.g. "115200,8,N,1") are applied with stty on connect; an empty value keeps the line as it is.
 * A receive thread fills a RingBuffer that recv reads from.
 */
class CommSerialPort extends AbstractComm implements ICommSerialPort {

    private static final String TAG = CommSerialPort.class.getSimpleName();
    private final String portName;
    private final String portParameters;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final RingBuffer recvBuffer = new RingBufferEx(10 * 1024);
    private volatile boolean connected;
    private volatile boolean cancelled;

    public CommSerialPort(String portName, String portParameters) {
        this.portName = portName;
        this.portParameters = portParameters;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug(TAG, ">>>connect " + portName);
        try {
            if (portParameters != null && portParameters.trim().length() > 0) {
                configure(portParameters.trim().split("\\s*,\\s*"));
            }
            InputStream opened = new FileInputStream(portName);
            try {
                outputStream = new FileOutputStream(portName);
            } catch (Exception e) {
                opened.close();
                throw e;
            }
            inputStream = opened;
        } catch (Exception e) {
            GLCommDebug.error(TAG, "open failed: " + e);
            throw new CommException(1, e);
        }
        connected = true;
        recvBuffer.reset();
        final InputStream stream = inputStream;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    int n;
                    while (connected && (n = inputStream.read(buf)) >= 0) {
                        recvBuffer.write(buf, n);
                    }
                } catch (Exception e) {
                    GLCommDebug.warn(TAG, "receive stopped: " + e);
                }
                if (inputStream == stream) {
                    connected = false;
                }
            }
        }).start();
    }

    private void configure(String[] p) throws Exception {
        String parity = p.length > 2 ? p[2].toUpperCase() : "N";
        String cmd = "stty -F " + portName + " " + p[0] + " cs" + (p.length > 1 ? p[1] : "8")
                + (parity.startsWith("N") ? " -parenb" : parity.startsWith("O") ? " parenb parodd" : " parenb -parodd")
                + (p.length > 3 && p[3].equals("2") ? " cstopb" : " -cstopb") + " raw -echo";
        if (Runtime.getRuntime().exec(cmd).waitFor() != 0) {
            throw new IllegalArgumentException(cmd);
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return connected ? IComm.EConnectStatus.CONNECTED : IComm.EConnectStatus.DISCONNECTED;
    }

    @Override
    public void disconnect() {
        connected = false;
        cancelled = true;
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        } catch (Exception e) {
            throw new CommException(4, e);
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        if (!connected) {
            throw new CommException(2);
        }
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            throw new CommException(2, e);
        }
    }

    @Override
    public synchronized byte[] recv(int len) throws CommException {
        if (!connected) {
            throw new CommException(3);
        }
        byte[] data = new byte[Math.max(len, 0)];
        int got = 0;
        long end = System.currentTimeMillis() + recvTimeout;
        cancelled = false;
        while (got < len && System.currentTimeMillis() < end) {
            if (cancelled) {
                throw new CommException(7);
            }
            int n = recvBuffer.read(data, got, len - got);
            got += n;
            if (n == 0) {
                Thread.yield();
            }
        }
        byte[] ret = new byte[got];
        System.arraycopy(data, 0, ret, 0, got);
        return ret;
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        if (!connected) {
            throw new CommException(3);
        }
        return recvBuffer.read();
    }

    @Override
    public void reset() {
        recvBuffer.reset();
    }

    @Override
    public void cancelRecv() {
        cancelled = true;
    }
}
