/*
 * Runs the TCP client and both TCP server kinds from PaxGLComm against real sockets on the
 * loopback interface, plus one RingBufferEx check. Server listener callbacks run on other threads
 * and append to the shared events list, while the test thread polls it with waitFor. Each server
 * test follows the same order: create with a listener, start, wait for the started event, exchange
 * data, stop, then wait for the stopped event. A clock thread runs for the length of every test.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.pax.gl.commhelper.impl.CommTestSupport.waitFor;

import com.pax.gl.baifutong.api.GLBaiFuTongClient;
import com.pax.gl.baifutong.proto.inf.IProtoListener;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ITcpServer;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.baifutong.BaiFuTongPeer;

/** The TCP client and both TCP servers on loopback; the servers bind the port on every interface (ServerSocket(port)). */
@RunWith(RobolectricTestRunner.class)
public class TcpCommTest {

    /**
     * Written by listener callbacks on server threads and read by the test thread inside waitFor,
     * so it is a copy-on-write list that can be scanned while another thread adds to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Kept so stopClock interrupts the same thread that runClock started for this test.
     */
    private Thread clock;

    @Before
    public void runClock() { // SocketConnection waits in ConditionVariable.block(2000) on pool threads
        clock = CommTestSupport.runClock();
    }

    @After
    public void stopClock() {
        clock.interrupt();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port on loopback; the socket is closed on return,
        // so the number is handed to a server or client that binds or dials it afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Adapts an IComm to the protocol client's listener: isConnected is true only while the status
     * is CONNECTED, and send, recv and reset are passed straight to the comm.
     */
    static IProtoListener over(final IComm comm) {
        return new IProtoListener() {
            public boolean isConnected() { return comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED; }
            public void onSend(byte[] data) { comm.send(data); }
            public byte[] onRecv(int len) { return comm.recv(len); }
            public void onReset() { comm.reset(); }
        };
    }

    @Test
    public void clientAndServerExchangeBaiFuTongPackages() throws Exception {
        PaxGLComm glComm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        int port = freePort();
        IServer server = glComm.createTcpServer(port, 2, new IServer.ITcpServerListener() {
            public void onStarted(List<String> addrs, int p) { events.add("started " + p); }
            public void onPeerConnected(IComm comm, Socket socket) {
                events.add("peer");
                // Each accepted peer is served on a new thread, so the accept path is not held up;
                // the handler answers every request with the request prefixed by "OK ".
                new Thread(new BaiFuTongPeer(comm, 1024, 100, new BaiFuTongPeer.Handler() {
                    public byte[] reply(byte[] request) { return ("OK " + new String(request)).getBytes(); }
                })).start();
            }
            public void onShuttingDown() { events.add("shutting down"); }
            public void onStopped() { events.add("stopped"); }
            public void onError(IServer.EServerError error) { events.add(error.name()); }
        });
        server.start();
        // start() reports through onStarted, so the client must not dial until that event carries
        // this test's port.
        waitFor(() -> events.contains("started " + port));

        // The host string has surrounding spaces and a zero-padded octet, and the exchange below
        // only succeeds if the client still reaches the loopback server with it.
        IComm client = glComm.createTcpClient(" 127.000.0.1 ", port);
        client.setRecvTimeout(3000);
        client.connect();
        // Waiting for the peer callback makes sure the server side has its reply thread running
        // before the first package is sent.
        waitFor(() -> events.contains("peer"));
        GLBaiFuTongClient bft = new GLBaiFuTongClient(over(client));
        StringBuilder big = new StringBuilder();
        // Builds a 320-byte request: ten 10-byte items for 0 to 9, then twenty 11-byte items for
        // 10 to 29.
        for (int i = 0; i < 30; i++) big.append("payload-").append(i).append(';');
        for (String request : new String[]{big.toString(), "second"}) {
            bft.send(request.getBytes());
            assertEquals("OK " + request, new String(bft.recv()));
        }
        client.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, client.getConnectStatus());

        server.stop();
        waitFor(() -> events.contains("stopped"));
        // onShuttingDown must be the event just before onStopped, with nothing logged between
        // them.
        assertEquals("shutting down", events.get(events.size() - 2));
    }

    @Test
    public void serversStoppedBeforeStartStillStart() throws Exception {
        int port = freePort();
        IServer server = new LegacyTcpServer(RuntimeEnvironment.getApplication(), port, 1, new IServer.ITcpServerListener() {
            public void onStarted(List<String> addrs, int p) { events.add("started"); }
            public void onPeerConnected(IComm comm, Socket socket) { }
            public void onShuttingDown() { }
            public void onStopped() { events.add("stopped"); }
            public void onError(IServer.EServerError error) { events.add(error.name()); }
        });
        // Stops a server that was never started.
        server.stop();
        // the stop runs on a thread of its own, and start() refuses while it does
        waitFor(() -> ReflectionHelpers.getField(server, "shutdownThread") == null);
        server.start();
        // Waits for either outcome so a refused start fails the assertion below instead of hanging
        // the wait.
        waitFor(() -> events.contains("started") || events.contains("ERROR_IS_SHUTTING_DOWN"));
        assertEquals("started", events.get(0));
        server.stop();
        waitFor(() -> events.contains("stopped"));
    }

    @Test
    public void serversWithBadParametersSayWhyOnEveryStart() throws Exception {
        PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        // A zero for the second argument must be rejected, and both listener styles must report it
        // through onError.
        IServer server = comm.createTcpServer(freePort(), 0, new IServer.ITcpServerListener() {
            public void onStarted(List<String> addrs, int p) { }
            public void onPeerConnected(IComm c, Socket socket) { }
            public void onShuttingDown() { }
            public void onStopped() { }
            public void onError(IServer.EServerError error) { events.add(error.name()); }
        });
        ITcpServer deprecated = comm.createTcpServer(freePort(), 0, new ITcpServer.IListener() {
            public void onServerStarted(List<String> addrs, int p) { }
            public void onServerShuttingDown() { }
            public void onServerStopped() { }
            public void onPeerConnected(IComm c, Socket socket) { }
            public void onError(ServerError error) { events.add("deprecated " + error.name()); }
        });
        for (int i = 1; i <= 2; i++) {
            server.start();
            deprecated.start();
            // Each round adds one event from each server, so round 1 waits for 2 events and round
            // 2 for 4; the counts below then show the error is reported on every start, not only
            // the first.
            final int n = 2 * i;
            waitFor(() -> events.size() == n);
        }
        assertEquals(2, events.stream().filter("ERROR_PARAM"::equals).count());
        assertEquals(2, events.stream().filter("deprecated ERROR_PARAM"::equals).count());
    }

    @Test
    public void deprecatedServerHandsPeerToListenerAndShutsDown() throws Exception {
        int port = freePort();
        ITcpServer server = PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createTcpServer(port, 1,
                new ITcpServer.IListener() {
                    public void onServerStarted(List<String> addrs, int p) { events.add("started"); }
                    public void onServerShuttingDown() { }
                    public void onServerStopped() { events.add("stopped"); }
                    public void onPeerConnected(IComm comm, Socket socket) {
                        // Runs inside the callback: it reads exactly 5 bytes from the peer and
                        // writes them back before logging.
                        comm.send(comm.recv(5));
                        events.add("echoed");
                    }
                    public void onError(ServerError error) { events.add(error.name()); }
                });
        server.shutdown();
        // the stop runs on a thread of its own, and start() refuses while it does
        waitFor(() -> ReflectionHelpers.getField(server, "shutdownThread") == null);
        server.start();
        waitFor(() -> events.contains("started"));
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write("hello".getBytes());
            byte[] back = new byte[5];
            // A single read may return fewer bytes than asked, so it keeps reading into the
            // remaining part of the array until all 5 have arrived.
            for (int n = 0; n < 5; ) n += s.getInputStream().read(back, n, 5 - n);
            assertArrayEquals("hello".getBytes(), back);
        }
        server.shutdown();
        waitFor(() -> events.contains("stopped"));
    }

    @Test
    public void refusedConnectFailsAtOnceNotAtTheTimeout() throws Exception {
        // freePort closed its socket, so nothing listens on this port and the connect is refused.
        IComm client = PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createTcpClient("127.0.0.1", freePort());
        // A long timeout makes the timing check meaningful: finishing well under it shows the
        // refusal was reported without waiting the timeout out.
        client.setConnectTimeout(10000);
        long start = System.nanoTime();
        try {
            client.connect();
            fail();
        } catch (CommException e) {
            assertEquals(1, e.getErrCode());
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        // Allows 3000 ms against the 10000 ms timeout.
        assertTrue("refused connect took " + ms + " ms", ms < 3000);
    }

    @Test
    public void ringBufferKeepsItsDataOverAZeroLengthRead() {
        RingBufferEx buffer = new RingBufferEx(16);
        buffer.write("abcdef".getBytes(), 6);
        byte[] out = new byte[6];
        // A zero-length read must return 0 and leave all 6 stored bytes in place for the next
        // read.
        assertEquals(0, buffer.read(out, 0, 0));
        assertEquals(6, buffer.read(out, 0, 6));
        assertArrayEquals("abcdef".getBytes(), out);
    }
}
