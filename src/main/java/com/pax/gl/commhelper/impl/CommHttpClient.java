package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Plain HTTP client on the Apache HttpClient API. Each get or post builds a new client from the
 * current timeout fields, so setter changes apply from the next request on.
 */
class CommHttpClient implements IHttpClient {
    private static final String TAG = CommHttpClient.class.getSimpleName();

    private Context context;
    private int connTimeout = 20_000;
    private int soTimeout = 20_000;
    private Map<String, String> headers;


    public CommHttpClient(Context context) {
        this.context = context;
    }

    @Override
    public void setConnTimeout(int ms) {
        connTimeout = ms;
    }

    @Override
    public int getConnTimeout() {
        return connTimeout;
    }

    @Override
    public void setSoTimeout(int ms) {
        soTimeout = ms;
    }

    @Override
    public int getSoTimeout() {
        return soTimeout;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }


    @Override
    public HttpResponse get(String url, String querystring) {

        try {

            HttpClient client = createHttpClient();
            HttpGet getRequest = new HttpGet();

            if(querystring != null)
            {
                // The query string is appended as given after "?", so it must already be
                // URL-encoded. A null query string leaves the URL unchanged.
                url += "?" + querystring;
            }
            getRequest.setURI(new URI(url));

            // Headers are applied on every request. setHeader replaces any earlier header of the
            // same name, so each key is sent once.
            if(headers!=null)    //add partial headers
            {
                for(String key:headers.keySet())
                    getRequest.setHeader(key,headers.get(key));
            }

            return client.execute(getRequest);
        }
        catch (Exception e) {
            // Any failure while building or executing the GET is rethrown as CommException code 5,
            // although get declares no checked exception.
            throw sneakyThrow(new CommException(5, e));
        }
    }

    @Override
    public HttpResponse post(String url, byte[] data) {

        try {

            HttpClient client = createHttpClient();
            HttpPost postRequest = new HttpPost(url);

            if(headers!=null)    //add partial headers
            {
                for(String key:headers.keySet())
                    postRequest.setHeader(key,headers.get(key));
            }

            // The length is given as data.length, so the body goes out with a fixed Content-Length
            // rather than chunked.
            InputStreamEntity entity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);

            postRequest.setEntity(entity);

            return client.execute(postRequest);
        }
        catch (Exception e) {
            // POST failures use CommException code 6, so callers can tell them apart from GET
            // failures.
            throw sneakyThrow(new CommException(6, e));
        }
    }

    /**
     * The HTTPS subclass uses these params too, so both clients share HTTP/1.1, the timeouts, the
     * 8192-byte socket buffer and redirect following.
     */
    protected HttpParams createHttpParams() {

        HttpParams params = new BasicHttpParams();
        //HTTP protocol params
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        //Connection parameters
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        //Set how redirects should be handled
        HttpClientParams.setRedirecting(params, true);

        return params;
    }

    protected HttpClient createHttpClient() {

        HttpParams params = createHttpParams();

        return new DefaultHttpClient(params);
    }

    // Throws a checked exception without declaring it in the method signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the given Throwable propagates as it is. The return
        // type only lets callers write "throw sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
