package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB device behind a UsbDeviceConnection (a Robolectric shadow): bulk OUT transfers reach the
 * device, bulk IN transfers take its answers. The device answers the data it gets with the data upper-cased.
 * With framed set it speaks the PAX transfer protocol v2 (4-byte header: sequence, protocol id, little-endian
 * length, XOR check folded into the high nibbles): a data frame (id 0) is answered with a 20-byte status (id 2),
 * a read request (id 1) with the waiting data (id 1) or a status, a status query (id 2) with a status that
 * carries the waiting byte count at bytes 12..15 and the free space at 16..19. Otherwise it is a raw bulk device.
 */
@Implements(UsbDeviceConnection.class)
public class PaxUsbTerminal extends ShadowUsbDeviceConnection {

    public static volatile boolean framed;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private byte[] waiting = new byte[0];
    private byte[] answers = new byte[0];

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buf, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int n = Math.min(length, answers.length);
            System.arraycopy(answers, 0, buf, offset, n);
            answers = Arrays.copyOfRange(answers, n, answers.length);
            return n;
        }
        byte[] data = Arrays.copyOfRange(buf, offset, offset + length);
        if (!framed) {
            answer(new String(data).toUpperCase().getBytes());
            return length;
        }
        frame.write(data, 0, length);
        byte[] f = frame.toByteArray();
        int len;
        while (f.length >= 4 && f.length >= 4 + (len = (f[2] & 0xFF) | (f[3] & 0xFF) << 8)) {
            int seq = f[0] & 0x0F, id = f[1] & 0x0F;
            byte[] payload = Arrays.copyOfRange(f, 4, 4 + len);
            if (id == 0) {
                waiting = concat(waiting, new String(payload).toUpperCase().getBytes());
            }
            int max = id == 1 ? Math.min((payload[0] & 0xFF) | (payload[1] & 0xFF) << 8, waiting.length) : 0;
            if (max > 0) {
                answer(packet(seq, 1, Arrays.copyOf(waiting, max)));
                waiting = Arrays.copyOfRange(waiting, max, waiting.length);
            } else {
                byte[] status = new byte[16];
                status[8] = (byte) waiting.length;
                status[9] = (byte) (waiting.length >> 8);
                status[13] = 0x10;
                answer(packet(seq, 2, status));
            }
            f = Arrays.copyOfRange(f, 4 + len, f.length);
        }
        frame.reset();
        frame.write(f, 0, f.length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buf, int length, int timeout) {
        return bulkTransfer(endpoint, buf, 0, length, timeout);
    }

    private void answer(byte[] bytes) {
        answers = concat(answers, bytes);
    }

    private static byte[] packet(int seq, int id, byte[] payload) {
        byte[] p = concat(new byte[]{(byte) seq, (byte) id, (byte) payload.length, (byte) (payload.length >> 8)}, payload);
        int x = 0;
        for (int i = 2; i < p.length; i++) {
            x ^= p[i];
        }
        x ^= seq ^ id;
        p[0] = (byte) (seq | (x & 0xF0));
        p[1] = (byte) (id | ((x << 4) & 0xF0));
        return p;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
