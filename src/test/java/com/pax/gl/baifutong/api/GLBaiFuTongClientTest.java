package com.pax.gl.baifutong.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;
import com.pax.gl.baifutong.proto.inf.IProtoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import standin.baifutong.BaiFuTongPeer;

/** Framing rules of the BaiFuTong link against a scripted peer: sync, split, ACK/NAK, LRC, package numbers. */
@RunWith(RobolectricTestRunner.class)
public class GLBaiFuTongClientTest {

    private static final byte[] SYNC_REQUEST = {2, 1, 0, 1, 0, 1, 0, 0, 3, 3};

    /** Hands out the queued peer bytes (null once they run out) and records what the client sends. */
    static class Link implements IProtoListener {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private final byte[] in;
        private int pos;

        Link(byte[]... frames) {
            in = concat(frames);
        }

        public boolean isConnected() { return true; }
        public void onSend(byte[] data) { sent.write(data, 0, data.length); }
        public byte[] onRecv(int len) {
            if (pos + len > in.length) return null;
            pos += len;
            return Arrays.copyOfRange(in, pos - len, pos);
        }
        public void onReset() { }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] syncResponse(int packSize, int frameSize) {
        return BaiFuTongPeer.frame(1, 1, new byte[]{0, 0, 0, (byte) packSize, 0, 0, 0, (byte) frameSize}, true);
    }

    static byte[] confirm(int frame, int code) {
        return BaiFuTongPeer.frame(0, frame, new byte[]{(byte) code}, true);
    }

    static void assertCode(int code, GLBaiFuTongClient client, byte[] toSend) {
        try {
            if (toSend == null) client.recv(); else client.send(toSend);
            fail();
        } catch (GLBaiFuTongException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }

    @Test
    public void sendSyncsSplitsIntoFramesAndResendsANakedFrame() throws Exception {
        Link link = new Link(syncResponse(16, 4), confirm(1, 0x15), confirm(1, 0x06), confirm(2, 0x06));
        GLBaiFuTongClient client = new GLBaiFuTongClient(link);
        client.send("abcdef".getBytes());
        byte[] first = BaiFuTongPeer.frame(1000, 1, "abcd".getBytes(), false);
        assertArrayEquals(concat(SYNC_REQUEST, first, first, BaiFuTongPeer.frame(1000, 2, "ef".getBytes(), true)),
                link.sent.toByteArray());
        assertCode(-103, client, new byte[17]);
    }

    @Test
    public void recvNaksABadLrcAcksTheResendAndStepsThePackageNumber() throws Exception {
        byte[] bad = BaiFuTongPeer.frame(1000, 1, "hi".getBytes(), true);
        bad[10] ^= 0x55;
        Link link = new Link(bad, BaiFuTongPeer.frame(1000, 1, "hi".getBytes(), true),
                BaiFuTongPeer.frame(1001, 1, "yo".getBytes(), true));
        GLBaiFuTongClient client = new GLBaiFuTongClient(link);
        assertArrayEquals("hi".getBytes(), client.recv());
        assertArrayEquals("yo".getBytes(), client.recv());
        assertArrayEquals(concat(confirm(1, 0x15), confirm(1, 0x06), confirm(1, 0x06)), link.sent.toByteArray());
    }

    @Test
    public void outOfStepFrameSyncsAndFailsAndSilenceIsShortData() {
        Link link = new Link(BaiFuTongPeer.frame(1005, 1, "zz".getBytes(), true), syncResponse(16, 4));
        GLBaiFuTongClient client = new GLBaiFuTongClient(link);
        assertCode(-102, client, null);
        assertArrayEquals(SYNC_REQUEST, link.sent.toByteArray());
        assertCode(-104, client, null);
    }

    @Test
    public void recvAcksAResentFrameWithItsOwnNumber() throws Exception {
        byte[] first = BaiFuTongPeer.frame(1000, 1, "ab".getBytes(), false);
        Link link = new Link(first, first, BaiFuTongPeer.frame(1000, 2, "cd".getBytes(), true));
        GLBaiFuTongClient client = new GLBaiFuTongClient(link);
        assertArrayEquals("abcd".getBytes(), client.recv());
        assertArrayEquals(concat(confirm(1, 0x06), confirm(1, 0x06), confirm(2, 0x06)), link.sent.toByteArray());
    }
}
