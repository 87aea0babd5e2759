/*
 * Exercises the library's HTTP, HTTPS and raw TLS clients against servers that each test starts on
 * the loopback interface, every one answering with a text that echoes what it received. start
 * installs the echo handler and returns the base URL, serverContext builds the server-side TLS
 * context from the PEM resources, trustingTestCertificate builds a client trust store holding only
 * that certificate, and code turns a thrown CommException into its error code. The shared server
 * field lets stop() shut down whatever a test started, even when the test fails midway.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** HTTP, HTTPS and TLS clients against servers on 127.0.0.1; the server key and certificate are test resources. */
@RunWith(RobolectricTestRunner.class)
public class HttpCommTest {

    /**
     * Set by start; it stays null in a test that never starts an HTTP server, which is why stop()
     * checks it.
     */
    private HttpServer server;
    private final PaxGLComm glComm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void stop() {
        // A delay of 0 closes the listener at once instead of waiting for open exchanges to
        // finish.
        if (server != null) server.stop(0);
    }

    private static InputStream res(String name) {
        return HttpCommTest.class.getResourceAsStream("/paxcomm/" + name);
    }

    private String start(HttpServer s) throws Exception {
        server = s;
        // The echo body is the method, URI with query, request body and X-Test header joined by
        // single spaces, so a GET of /a?x=1 with no body and header h reads "GET /a?x=1  h" (two
        // spaces for the empty body), and a missing header prints as null.
        server.createContext("/", (HttpExchange ex) -> {
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes()) + " " + ex.getRequestHeaders().getFirst("X-Test")).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The server was created on port 0, so the system picked the port, read back here; the
        // scheme follows the server type.
        return (s instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort();
    }

    private static SSLContext serverContext() throws Exception {
        ISslKeyStore keys = new SslKeyStoreLoader(RuntimeEnvironment.getApplication());
        assertTrue(keys.setKeyStore(res("key.pem"), res("cert.pem")));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The key store loaded from the PEM pair goes into a SunX509 key manager, so the server
        // presents the certificate from cert.pem.
        kmf.init(keys.getKeyStore(), "123456".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private ISslKeyStore trustingTestCertificate() {
        ISslKeyStore trust = glComm.createSslKeyStore();
        assertTrue(trust.setTrustStore(res("cert.pem")));
        return trust;
    }

    /**
     * Returns 0 when the call does not throw; a CommException must carry a cause, and its error
     * code is returned, while any other exception escapes and fails the test.
     */
    private static int code(Runnable call) {
        try {
            call.run();
        } catch (CommException e) {
            assertNotNull(e.getCause());
            return e.getErrCode();
        }
        return 0;
    }

    @Test
    public void httpGetAndPostWithHeaders() throws Exception {
        String url = start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        IHttpClient client = glComm.createHttpClient();
        client.setHeaders(Collections.singletonMap("X-Test", "h"));
        // The query is passed apart from the path and ends up after '?', and the header set once
        // is sent with both the GET and the POST.
        assertEquals("GET /a?x=1  h", EntityUtils.toString(client.get(url + "/a", "x=1").getEntity()));
        assertEquals("POST /p data h", EntityUtils.toString(client.post(url + "/p", "data".getBytes()).getEntity()));
        server.stop(0);
        // With the server stopped the connection fails; the test expects code 5 from get and code
        // 6 from post.
        assertEquals(5, code(() -> client.get(url, "")));
        assertEquals(6, code(() -> client.post(url, new byte[1])));
    }

    @Test
    public void httpsTrustsOnlyTheGivenCertificate() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        String url = start(https);
        assertEquals("GET /s?q  null",
                EntityUtils.toString(glComm.createHttpsClient(trustingTestCertificate()).get(url + "/s", "q").getEntity()));
        // A client built with a null key store does not trust the test certificate, so the
        // handshake fails and get reports the same code 5.
        assertEquals(5, code(() -> glComm.createHttpsClient(null).get(url, "")));
    }

    @Test
    public void sslClientExchangesBytesAndKeyStoreReportsAFailedPemLoad() throws Exception {
        try (SSLServerSocket ss = (SSLServerSocket) serverContext().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The peer reads exactly 4 bytes, looping because read may return fewer, answers with
            // them upper-cased, then blocks on one more read so the socket stays open until the
            // client disconnects.
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[4];
                    for (int n = 0; n < 4; ) n += in.read(b, n, 4 - n);
                    out.write(new String(b).toUpperCase().getBytes());
                    out.flush();
                    in.read();
                } catch (Exception ignored) {
                }
            }).start();
            IComm client = glComm.createSslClient("localhost", ss.getLocalPort(), trustingTestCertificate());
            Thread clock = CommTestSupport.runClock(); // SocketConnection's ConditionVariable.block(2000) waits on the paused clock
            try {
                client.connect();
            } finally {
                // Stopped in finally so the clock thread never keeps running after connect,
                // whether connect succeeded or threw.
                clock.interrupt();
            }
            client.send("ping".getBytes());
            assertEquals("PING", new String(client.recv(4)));
            client.disconnect();
        }

        ISslKeyStore keys = glComm.createSslKeyStore();
        assertTrue(keys.setKeyStore(res("key.pem"), res("cert.pem")));
        // Passing the certificate in place of the key must make the load report false rather than
        // throw.
        assertFalse(keys.setKeyStore(res("cert.pem"), res("cert.pem")));
        try {
            // Nothing listens on port 1 of the loopback, so the connect fails, and the test
            // expects code 1.
            glComm.createSslClient("127.0.0.1", 1, null).connect();
            fail();
        } catch (CommException e) {
            assertEquals(1, e.getErrCode());
        }
    }
}
