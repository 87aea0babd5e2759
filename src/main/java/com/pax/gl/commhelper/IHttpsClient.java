/*
 * IHttpClient whose HTTPS host names are checked by a caller-supplied verifier.
 */
package com.pax.gl.commhelper;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public interface IHttpsClient extends IHttpClient {

    void setHostnameVerifier(X509HostnameVerifier verifier);
}
