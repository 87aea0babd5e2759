package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * HTTPS variant. Only connection setup differs from the parent. Only the "https" scheme is
 * registered, so a plain http URL has no scheme to connect through.
 */
class CommHttpsClient extends CommHttpClient implements IHttpsClient {
    private static final String TAG = CommHttpsClient.class.getSimpleName();

    private ISslKeyStore keyStore;
    private X509HostnameVerifier hostnameVerifier;

    public CommHttpsClient(Context context, ISslKeyStore keyStore) {
        super(context);
        this.keyStore = keyStore;
        this.hostnameVerifier = null;
    }

    @Override
    protected HttpClient createHttpClient() {

        HttpParams params = createHttpParams();

        try {

            CommSslSocketFactoryExt sslFactory = new CommSslSocketFactoryExt(keyStore);

            // With no verifier set, the socket factory keeps its own default hostname check.
            if (hostnameVerifier != null) {
                sslFactory.setHostnameVerifier(hostnameVerifier);
            }

            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("https", sslFactory, 443));
            // The thread-safe manager lets one client serve concurrent requests, but a new manager
            // is still built for every request.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // Failures building the SSL factory or connection manager become CommException code 8,
            // thrown unchecked.
            throw sneakyThrow(new CommException(8, e));
        }
    }

    @Override
    public void setHostnameVerifier(X509HostnameVerifier verifier) {
        // The verifier is read when each client is built, so it affects later requests only.
        hostnameVerifier = verifier;
    }

    // Throws a checked exception without declaring it in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
