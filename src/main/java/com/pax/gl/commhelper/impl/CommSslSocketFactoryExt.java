/*
 * Builds an Apache HTTP SSLSocketFactory whose sockets come from its own TLS SSLContext, set up
 * from an ISslKeyStore. The key store supplies key managers for client authentication, and trust
 * comes from the trust certificate chain if one is given, otherwise from the trust store. All
 * setup happens in the constructor. The createSocket overrides then take sockets from that
 * context, set TLSv1 to TLSv1.2 by hand when SDK_INT is 19 or lower, and check the host name on
 * layered sockets. From API 24, server trust goes through the nested trust manager, which falls
 * back to its own chain check when the standard check fails.
 */
package com.pax.gl.commhelper.impl;

import android.os.Build;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class CommSslSocketFactoryExt extends SSLSocketFactory {

    private static final String TAG = CommSslSocketFactoryExt.class.getSimpleName();
    /**
     * Set once by the constructor and read by both createSocket overrides. If TLS setup fails, the
     * constructor throws, so no instance exists with this left null.
     */
    SSLContext sslContext = null;

    public CommSslSocketFactoryExt(ISslKeyStore sslKeyStore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent gets the same stores, but sockets below come from sslContext rather than the
        // parent. The parent is still used for getHostnameVerifier.
        super(sslKeyStore==null?null:sslKeyStore.getKeyStore(), sslKeyStore==null?null:sslKeyStore.getKeyStorePassword(),
                sslKeyStore==null?null:sslKeyStore.getTrustStore());

        try {
            sslContext = SSLContext.getInstance("TLS");
            if (sslKeyStore==null) {
                // platform default trust managers
                GLCommDebug.logWarn(TAG, "ssl keyStore is null, using default trust managers!");
                sslContext.init(
                        null, // no KeyManager
                        null, // default TrustManager
                        null
                );

            } else {
                KeyStore keyStore = sslKeyStore.getKeyStore();      // keyStore and its password
                KeyStore trustStore = sslKeyStore.getTrustStore();

                // A non-empty chain replaces the trust store completely. buildTrustStore returns a
                // store holding one certificate, or it throws.
                if (sslKeyStore.getTrustCertificateChain() != null && sslKeyStore.getTrustCertificateChain().length>0) {
                    GLCommDebug.logDebug(TAG, "use puk certchain");
                    // if trust certificate chain is set, use the certificate chain while ignore the trust store
                    trustStore = buildTrustStore(sslKeyStore.getTrustCertificateChain());
                }

                // Reached with both null when there is no key store, no chain and no trust store;
                // the else branch then falls back to platform defaults.
                if (keyStore != null || trustStore != null){
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    boolean hasKeyStore = false;

                    if (keyStore != null) { // server verify client mode
                        GLCommDebug.logDebug(TAG, "get key manager - server verify client");
                        // Reads the key store from sslKeyStore again rather than the local; both
                        // hold the same reference. A null password is passed as a null char array.
                        keyManagerFactory.init(sslKeyStore.getKeyStore(), sslKeyStore.getKeyStorePassword()!=null?
                                sslKeyStore.getKeyStorePassword().toCharArray() : null);
                        hasKeyStore = true;
                    }

                    // createTrustManagers returns null for a null trustStore, which makes init use
                    // the default trust managers, so a key store alone still gets default server
                    // checks.
                    sslContext.init(hasKeyStore?keyManagerFactory.getKeyManagers():null, // server keyStore
                            createTrustManagers(trustStore), // always client verify server
                            null);

                } else {
                    // platform default trust managers
                    GLCommDebug.logWarn(TAG, "key store && trust store are null, using default trust managers!");
                    sslContext.init(
                            null, // no KeyManager
                            null,  // default TrustManager
                            null
                    );
                }
            }
        } catch (Exception e) {
            // Rethrows unwrapped, so checked exceptions the constructor does not declare, such as
            // CertificateException from buildTrustStore, still reach the caller.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        try {
            int version = Build.VERSION.SDK_INT;
            GLCommDebug.logWarn(TAG, "current api version=" + version);

            // A threshold of 19 means API 20 and later use the context's protocol defaults; only
            // 19 and below go through enableTlsProtocols.
            if (version > 19) {
                return verifyHostname(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose), host);
            } else {
                Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port,
                        autoClose);

                // if current android sdk < 5.0, enable TSLv1.2 manually
                return verifyHostname(enableTlsProtocols(sslSocket), host);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Socket createSocket() {
        try {
            int version = Build.VERSION.SDK_INT;
            GLCommDebug.logWarn(TAG, "current api version=" + version);

            if (version > 19) {
                return sslContext.getSocketFactory().createSocket();

            } else {
                Socket sslSocket = sslContext.getSocketFactory().createSocket();

                // if current android sdk < 5.0, enable TSLv1.2 manually
                return enableTlsProtocols(sslSocket);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only SSLSocket results are checked; other sockets pass through untouched. On failure the
     * socket is closed before rethrowing, so a rejected connection does not stay open.
     */
    private Socket verifyHostname(Socket socket, String host) throws IOException {
        if (socket instanceof SSLSocket) {
            try {
                getHostnameVerifier().verify(host, (SSLSocket) socket);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    // Enables TLSv1, TLSv1.1 and TLSv1.2 on older SDK versions
    private Socket enableTlsProtocols(Socket socket) {
        GLCommDebug.logWarn(TAG, "SDK version < 20, enable tls protocols manually");

        // setEnabledProtocols throws IllegalArgumentException for a name the socket does not
        // support. In createSocket that is caught and rethrown unwrapped.
        final String[] SUPPORTED_PROTOCOLS = new String[]{
                "TLSv1",
                "TLSv1.1",
                "TLSv1.2"};

        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(SUPPORTED_PROTOCOLS);
        }

        return socket;
    }

    /**
     * A null result tells SSLContext.init to use the platform defaults. Below API 24 the plain
     * X509 factory managers are returned; from 24 the first default-algorithm manager is wrapped
     * so a failed check can fall back to a self-built chain.
     */
    private TrustManager[] createTrustManagers(KeyStore trustKeyStore) {

        try {
            if (trustKeyStore == null) {
                GLCommDebug.logWarn(TAG, "trustStore == null");
                return null;
            }

            GLCommDebug.logDebug(TAG, "get trust manager - client verify server");

            int version = Build.VERSION.SDK_INT;
            GLCommDebug.logDebug(TAG, "current api version=" + version);

            if (version < 24) {
                GLCommDebug.logDebug(TAG, "api version < 24 - get trust manager from cert");
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(trustKeyStore);    // trust store

                return trustManagerFactory.getTrustManagers();
            } else {
                // verify cert chain if API version >= 24
                GLCommDebug.logWarn(TAG, "api version >= 24, get trust manager from EasyX509TrustManager");
                return new TrustManager[]{new EasyX509TrustManager(trustKeyStore)};
            }

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without wrapping it, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at run time, so the original throwable
        // leaves unchanged and checked. Callers write throw sneakyThrow(e) only to end the path;
        // this method never returns.
        throw (T) thrown;
    }

    /**
     * Delegates every check to the first trust manager built over the given store. Only
     * checkServerTrusted adds the fallback path.
     */
    protected class EasyX509TrustManager implements X509TrustManager {

        private X509TrustManager trustManager = null;

        public EasyX509TrustManager(KeyStore truststore) throws KeyStoreException, NoSuchAlgorithmException {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            TrustManager tms[] = tmf.getTrustManagers();
            // An empty result is rejected here, so trustManager is never null after construction.
            if (tms.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            // Assumes the first manager is an X509TrustManager; any other type ends construction
            // with ClassCastException.
            this.trustManager = (X509TrustManager) tms[0];

        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType)
                throws java.security.cert.CertificateException {
            GLCommDebug.logDebug(TAG, "call checkClientTrusted");
            trustManager.checkClientTrusted(certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType)
                throws java.security.cert.CertificateException {

            try {
                GLCommDebug.logDebug(TAG, "standard trust manager verify");
                trustManager.checkServerTrusted(certificates, authType);
                GLCommDebug.logDebug(TAG, "standard trust manager verify success");

            } catch (java.security.cert.CertificateException e1) {
                // The fallback runs only after the standard check has thrown; success there
                // returns at once.
                GLCommDebug.logWarn(TAG, "standard trust manager verify fail, try self verify...");

                // The trusted certificates from the local store act as the upper part of the chain
                // to be rebuilt.
                X509Certificate[] clientCertificates = trustManager.getAcceptedIssuers();

                // With no local anchors or no server certificates there is nothing to link, so the
                // connection is rejected.
                if (clientCertificates == null || clientCertificates != null && clientCertificates.length == 0) {
                    GLCommDebug.logWarn(TAG, "no client certificates!");
                    throw new java.security.cert.CertificateException();
                }

                if (certificates == null || certificates != null && certificates.length == 0) {
                    GLCommDebug.logWarn(TAG, "no server certificates!");
                    throw new java.security.cert.CertificateException();
                }

                // Server certificates come first, then local ones. For example, server [leaf,
                // intermediate] plus local [root] gives [leaf, intermediate, root], checked pair
                // by pair.
                X509Certificate certChain[] = new X509Certificate[certificates.length + clientCertificates.length];

                GLCommDebug.logDebug(TAG, "clientCertificates length = " + clientCertificates.length);
                GLCommDebug.logDebug(TAG, "server certificates length = " + certificates.length);

                System.arraycopy(certificates, 0, certChain, 0, certificates.length);
                System.arraycopy(clientCertificates, 0, certChain, certificates.length,
                        clientCertificates.length);

                // verify local and server keyStore
                if (!verifyCertChain(certChain)) {
                    // resort cert chain and try again
                    resortCertChain(certChain);
                    // A second check after the in-place reorder; failing again rejects the server.
                    if (verifyCertChain(certChain)) {
                    } else {
                        // verify fail
                        throw new java.security.cert.CertificateException();
                    }
                }

                // A chain that links correctly is still rejected if an issuer in it is not marked
                // as a CA.
                if (!issuersAreCAs(certChain)) {
                    throw new java.security.cert.CertificateException();
                }

                GLCommDebug.logDebug(TAG, "self verify success");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            GLCommDebug.logDebug(TAG, "getAcceptedIssuers");
            return this.trustManager.getAcceptedIssuers();
        }
    }


    /**
     * The caller's array is reordered in place when the first check fails. Elements must be
     * X509Certificate; any other type gives a ClassCastException, which is rethrown.
     */
    private KeyStore buildTrustStore(Certificate[] certInputStreams) {

        try {
            if (certInputStreams == null || (certInputStreams != null && certInputStreams.length == 0)) {
                GLCommDebug.logWarn(TAG, "no certificate, return null ");
                return null;
            }

            GLCommDebug.logDebug(TAG, "verify Input CertChain, certInputStreams length = " + certInputStreams.length);
            if (verifyCertChain(certInputStreams)) {
                GLCommDebug.logDebug(TAG, "#verify Input CertChain success");
                // Only the certificate at index 0, the one signed by the next element, goes into
                // the store; the others serve just to validate the chain.
                return createKeyStoreFromCertificate(certInputStreams[0]);

            } else {
                // resort cert chain and try again
                resortCertChain(certInputStreams);
                if (verifyCertChain(certInputStreams)) {
                    GLCommDebug.logDebug(TAG, "##verify Input CertChain success");
                    return createKeyStoreFromCertificate(certInputStreams[0]);

                } else {
                    GLCommDebug.logError(TAG, "verify Input CertChain fail");
                    throw new java.security.cert.CertificateException();
                }
            }
        }
        catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private KeyStore createKeyStoreFromCertificate(Certificate certificate) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, which must happen before setCertificateEntry.
        keyStore.load(null, null);
        // One fixed alias, so the store holds exactly one entry.
        keyStore.setCertificateEntry("trust", certificate);
        return keyStore;
    }

    /**
     * In a valid order each element is signed by the key of the next one, and every element is
     * within its validity period now. A null, empty or single-element array returns true without
     * any check.
     */
    private boolean verifyCertChain(Certificate[] certInputStreams) {

        GLCommDebug.logDebug(TAG, "verifyCertChain...");
        if (certInputStreams == null || (certInputStreams != null && certInputStreams.length == 1)) {
            return true;
        }

        for (int i = 0; i < certInputStreams.length - 1; i++) {

            GLCommDebug.logDebug(TAG, "[verify " + i + " and " + (i + 1) + "]");

            // start verify
            if (!verifyCertPair((X509Certificate) certInputStreams[i], (X509Certificate) certInputStreams[i + 1])) {
                GLCommDebug.logError(TAG, "verify fail");
                return false;
            }
        }

        return true;
    }

    private boolean issuersAreCAs(Certificate[] certChain) {
        // Starts at index 1 because index 0 issues nothing. A repeat of the previous element, such
        // as a root sent by the server and also held locally, is skipped. An issuer needs basic
        // constraints of 0 or more, and keyCertSign (index 5) when key usage is present.
        for (int i = 1; i < certChain.length; i++) {
            X509Certificate issuer = (X509Certificate) certChain[i];
            if (issuer.equals(certChain[i - 1])) {
                continue;
            }
            boolean[] keyUsage = issuer.getKeyUsage();
            if (issuer.getBasicConstraints() < 0 || (keyUsage != null && !keyUsage[5])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adjacent-swap passes move an element whenever it is not signed by its neighbour. For [root,
     * leaf, intermediate], the first pass swaps twice to give [leaf, intermediate, root], and the
     * second pass keeps it. The result is not promised to be valid, which is why callers check it
     * again.
     */
    private void resortCertChain(Certificate[] certChain) {

        GLCommDebug.logDebug(TAG, "resort cert chain");
        int n = certChain.length;
        int i, j;
        Certificate tmp;

        for (i = 0; i < n - 1; i++) {
            for (j = 0; j < n - 1 - i; j++) {
                if (!verifyCertPair(certChain[j], certChain[j + 1])) {
                    tmp = certChain[j];
                    certChain[j] = certChain[j + 1];
                    certChain[j + 1] = tmp;
                }
            }
        }
    }


    /**
     * Despite the parameter names, true means ca is signed by pu's key, with both certificates
     * currently valid. The listed failures return false; other runtime exceptions such as
     * ClassCastException propagate.
     */
    private boolean verifyCertPair(Certificate ca, Certificate pu) {
        try {
            ((X509Certificate) ca).checkValidity();
            ((X509Certificate) pu).checkValidity();
            ca.verify(pu.getPublicKey());
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (java.security.cert.CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return false;
    }
}
