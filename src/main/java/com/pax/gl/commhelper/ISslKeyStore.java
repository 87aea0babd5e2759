/*
 * SSL key material setup: a trust store from a stream with an optional store type, a key store
 * from a typed password-protected stream or from PEM key and certificate streams, or a trusted
 * certificate chain; setters report success, getters return what was set.
 */
package com.pax.gl.commhelper;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

public interface ISslKeyStore {

    boolean setTrustStore(InputStream trustStream);

    boolean setTrustStore(InputStream trustStream, String keyStoreType);

    boolean setKeyStore(InputStream keyStoreStream, String keyStoreType, String keyStorePassword);

    boolean setKeyStore(InputStream pemKeyStream, InputStream pemCertificateStream);

    boolean setTrustCertificateChain(InputStream[] trustStreams);

    KeyStore getTrustStore();

    KeyStore getKeyStore();

    String getKeyStorePassword();

    Certificate[] getTrustCertificateChain();
}
