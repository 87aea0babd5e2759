/*
 * HTTP client with connect and socket timeouts in milliseconds and shared headers, doing GET with
 * a query string or POST of raw bytes.
 */
package com.pax.gl.commhelper;

import org.apache.http.HttpResponse;

import java.util.Map;

public interface IHttpClient {

    void setConnTimeout(int ms);

    int getConnTimeout();

    void setSoTimeout(int ms);

    int getSoTimeout();

    void setHeaders(Map<String, String> headers);

    HttpResponse get(String url, String query);

    HttpResponse post(String url, byte[] data);
}
