/*
 * Holds TLS key material: a trust store, a client key store with its password, and an optional
 * array of trusted certificates, each filled by a setter and returned by a getter. A trust store
 * can come from one X.509 certificate or from a serialized store of a named type. A key store can
 * come from a serialized store with a password, or from PEM text holding an RSA PKCS#8 private key
 * plus its certificate chain. Setters report failure by returning false and printing the stack
 * trace instead of throwing.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.util.Base64;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

class SslKeyStoreLoader implements ISslKeyStore {

    private Context context;
    private KeyStore trustStore = null;
    private KeyStore keyStore = null;
    private String keyStorePassword = null;
    private Certificate[] trustCertificateChain;

    public SslKeyStoreLoader(Context context) {
        this.context = context;
    }

    @Override
    public boolean setTrustStore(InputStream trustStream) {
        try {

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = certificateFactory.generateCertificate(trustStream);

            this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must happen before any
            // entry can be set.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("trust", cert);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean setTrustStore(InputStream trustStream, String keyStoreType) {

        try {
            KeyStore store = KeyStore.getInstance(keyStoreType);
            store.load(trustStream, null);
            trustStore = store;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setKeyStore(InputStream keyStoreStream, String keyStoreType, String keyStorePassword) {

        try {

            KeyStore store = KeyStore.getInstance(keyStoreType);
            // A null password is passed on as null rather than an empty array; both fields change
            // only after the load succeeds.
            store.load(keyStoreStream, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
            keyStore = store;
            this.keyStorePassword = keyStorePassword;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public KeyStore getTrustStore() {
        return trustStore;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @Override
    public Certificate[] getTrustCertificateChain() {
        return trustCertificateChain;
    }

    @Override
    public boolean setTrustCertificateChain(InputStream[] trustStreams) {

        // Null or empty input clears any earlier chain and reports false.
        if (trustStreams == null || trustStreams.length <= 0) {
            trustCertificateChain = null;
            return false;
        }

        // 将所有的证书放入数组中
        trustCertificateChain = new Certificate[trustStreams.length];
        Certificate cert;
        try {
            for (int i = 0; i < trustStreams.length; i++) {

                // Array order follows the input streams; if any one stream fails to parse, the
                // whole chain is discarded.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                cert = certificateFactory.generateCertificate(trustStreams[i]);
                trustCertificateChain[i] = cert;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            trustCertificateChain = null;
            return false;
        }
    }


    @Override
    public boolean setKeyStore(InputStream keyStoreStream, InputStream certificateStream) {
        // keyStoreStream holds the PEM private key and certificateStream the PEM certificate
        // chain.
        if (keyStoreStream == null || certificateStream == null) {
            return false;
        } else {
            // Cleared first so that an exception below leaves keyStore null, and the null check
            // then returns false.
            keyStore = null;
            try {
                keyStore = buildKeyStore(keyStoreStream, certificateStream);

            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (keyStore == null)
                return false;
            else
                return true;
        }

    }

    /**
     * Reads the chain before the key and builds an in-memory PKCS12 store with one key entry,
     * using a fixed alias and a fixed entry password. keyStorePassword is not updated here, so it
     * keeps whatever an earlier setter stored.
     */
    private KeyStore buildKeyStore(InputStream privateKeyPath, InputStream certPath)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        char[] PRIVATE_KEY_PASSWORD = "123456".toCharArray();
        String PRIVATE_KEY_ALIAS = "pax";

        X509Certificate[] certChain = readCertificateChain(certPath);
        RSAPrivateKey privateKey = readPrivateKey(privateKeyPath);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        keyStore.load(null);
        keyStore.setKeyEntry(PRIVATE_KEY_ALIAS, privateKey, PRIVATE_KEY_PASSWORD, certChain);

        return keyStore;
    }

    private RSAPrivateKey readPrivateKey(InputStream privateKeyFileStream)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Uses the platform default charset to read the text.
        BufferedReader reader = new BufferedReader(new InputStreamReader(privateKeyFileStream));

        String line = reader.readLine();

        // The very first line must contain BEGIN; unlike readCertificateChain, leading text is not
        // skipped.
        if (line == null || !line.contains("BEGIN")) {
            reader.close();
            throw new InvalidKeySpecException("No PRIVATE KEY found");
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Collects body lines up to the first line containing END and drops armor lines starting
        // with "----". Example: header, two base64 lines, footer gives the two lines joined. Only
        // the first key block is read.
        while (line != null && !line.contains("END")) {
            if (!line.startsWith("----")) {
                stringBuilder.append(line);
            }

            line = reader.readLine();
        }

        reader.close();

        return parsePrivateKey(Base64.decode(stringBuilder.toString(), Base64.DEFAULT));
    }

    private X509Certificate[] readCertificateChain(InputStream certificateChainFile)
            throws IOException, CertificateException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(certificateChainFile));

        String line = reader.readLine();

        // Skips any text before the first BEGIN line.
        while (line != null && !line.contains("BEGIN")) {
            line = reader.readLine();
        }

        if (line == null) {
            reader.close();
            throw new CertificateException("No CERTIFICATE found");
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Each END line closes one certificate: the base64 gathered since the previous block is
        // decoded and parsed, and the buffer starts again. Two PEM blocks give a two-element array
        // in file order.
        while (line != null) {
            if (line.contains("END")) {
                certificates.add(parseCertificate(Base64.decode(stringBuilder.toString(), Base64.DEFAULT)));
                stringBuilder = new StringBuilder();
            } else if (!line.startsWith("----")) {
                stringBuilder.append(line);
            }

            line = reader.readLine();
        }

        reader.close();

        //Convert to array
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }

    /**
     * Expects an unencrypted PKCS#8 DER encoding, and the cast only succeeds for an RSA key.
     */
    private RSAPrivateKey parsePrivateKey(byte[] privateKeyBuff) throws NoSuchAlgorithmException, InvalidKeySpecException {

        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBuff);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Parses a single DER-encoded certificate decoded from one PEM block.
     */
    private X509Certificate parseCertificate(byte[] certBuff) throws CertificateException {

        Certificate certificate = null;

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        certificate = certFactory.generateCertificate(new ByteArrayInputStream(certBuff));

        return (X509Certificate) certificate;
    }

}
