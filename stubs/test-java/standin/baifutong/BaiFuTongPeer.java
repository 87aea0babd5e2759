package standin.baifutong;

import com.pax.gl.commhelper.IComm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the terminal side of the BaiFuTong link (sync, ACK/NAK, LRC framing) over any IComm:
 * it answers sync with its pack and frame sizes, confirms each request frame (NAK on a bad LRC), and
 * answers each whole request with handler.reply(request), sent as frames of the same package number,
 * each resent until it is ACKed.
 */
public class BaiFuTongPeer implements Runnable {

    public interface Handler {
        byte[] reply(byte[] request);
    }

    private final IComm comm;
    private final int packSize;
    private final int frameSize;
    private final Handler handler;

    public BaiFuTongPeer(IComm comm, int packSize, int frameSize, Handler handler) {
        this.comm = comm;
        this.packSize = packSize;
        this.frameSize = frameSize;
        this.handler = handler;
    }

    @Override
    public void run() {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        try {
            while (true) {
                byte[] f = readFrame();
                int pack = u16(f, 2), frame = u16(f, 4);
                if (lrc(f, 0, f.length - 1) != 0) {
                    comm.send(frame(0, frame, new byte[]{0x15}, true));
                } else if (pack == 1) {
                    byte[] sizes = {(byte) (packSize >> 24), (byte) (packSize >> 16), (byte) (packSize >> 8), (byte) packSize,
                            (byte) (frameSize >> 24), (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize};
                    comm.send(frame(1, 1, sizes, true));
                } else if (pack >= 1000) {
                    comm.send(frame(0, frame, new byte[]{0x06}, true));
                    request.write(f, 8, f.length - 10);
                    if (f[f.length - 1] == 0x03) {
                        sendPackage(pack, handler.reply(request.toByteArray()));
                        request.reset();
                    }
                }
            }
        } catch (Exception e) {
            // the link is closed
        }
    }

    private void sendPackage(int pack, byte[] data) {
        int n = Math.max(1, (data.length + frameSize - 1) / frameSize);
        for (int i = 0; i < n; i++) {
            byte[] chunk = Arrays.copyOfRange(data, i * frameSize, Math.min(data.length, (i + 1) * frameSize));
            byte[] out = frame(pack, i + 1, chunk, i == n - 1);
            do {
                comm.send(out);
            } while (readFrame()[8] != 0x06);
        }
    }

    /** Header, data, LRC and ETX of one frame; waits as long as the link is up. */
    private byte[] readFrame() {
        byte[] head = read(8);
        byte[] rest = read(u16(head, 6) + 2);
        byte[] f = Arrays.copyOf(head, 8 + rest.length);
        System.arraycopy(rest, 0, f, 8, rest.length);
        return f;
    }

    private byte[] read(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < n) {
            byte[] got = comm.recv(n - out.size());
            out.write(got, 0, got.length);
        }
        return out.toByteArray();
    }

    public static byte[] frame(int pack, int frame, byte[] data, boolean last) {
        byte[] f = new byte[data.length + 10];
        f[0] = 0x02;
        f[1] = 0x01;
        f[2] = (byte) (pack >> 8);
        f[3] = (byte) pack;
        f[4] = (byte) (frame >> 8);
        f[5] = (byte) frame;
        f[6] = (byte) (data.length >> 8);
        f[7] = (byte) data.length;
        System.arraycopy(data, 0, f, 8, data.length);
        f[f.length - 2] = lrc(f, 0, f.length - 2);
        f[f.length - 1] = last ? (byte) 0x03 : 0x17;
        return f;
    }

    private static byte lrc(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }
}
