package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * TLS client: a TCP connect within the connect timeout, then a handshake through
 * CommSslSocketFactoryExt (client certificate and trust from the key store, host name verified).
 * The connected socket is handed to SocketConnection for send and receive.
 */
class SslClient extends SocketConnection implements ICommSslClient {

    private static final String TAG = SslClient.class.getSimpleName();
    private final String host;
    private final int port;
    private final ISslKeyStore sslKeyStore;

    public SslClient(Context context, String host, int port, ISslKeyStore sslKeyStore) {
        super(context);
        this.host = CommUtil.getInstance().formatIpAddress(host);
        this.port = port;
        this.sslKeyStore = sslKeyStore;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug(TAG, ">>>connect");
        Socket plain = new Socket();
        try {
            plain.connect(PaxGLComm.resolveSocketAddress(host, port), connectTimeout);
            plain.setSoTimeout(connectTimeout);
            SSLSocket ssl = (SSLSocket) new CommSslSocketFactoryExt(sslKeyStore).createSocket(plain, host, port, true);
            ssl.startHandshake();
            ssl.setSoTimeout(0);
            setConnectedSocket(ssl);
        } catch (Exception e) {
            GLCommDebug.error(TAG, "connect failed: " + e);
            try {
                plain.close();
            } catch (Exception ignored) {
            }
            throw new CommException(1, e);
        }
    }
}
