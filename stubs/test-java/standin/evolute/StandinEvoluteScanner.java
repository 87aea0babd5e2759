/*
 * Stand-in (test only) for the Evolute Bluetooth fingerprint scanner as the pairing screen meets it:
 * a classic Bluetooth SPP device that answers its serial-number command (8A CD 99 04) with the
 * command's three lead bytes, "SLNO:<model>/<serial>/<batch>" in ASCII and a closing 04. Its other
 * commands (printer mode 8A C9 92 04 5F, reset 8A C8 04) get no answer. It is not the device; it
 * serves the far end of a Robolectric BluetoothSocket opened to its address (ShadowEvoluteDevice).
 */
package standin.evolute;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandinEvoluteScanner {
    private static final Map<String, StandinEvoluteScanner> SCANNERS = new ConcurrentHashMap<>();
    private static final byte[] SERIAL_COMMAND = {(byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04};

    public final String name;
    public final String serialNumber;

    private StandinEvoluteScanner(String name, String serialNumber) {
        this.name = name;
        this.serialNumber = serialNumber;
    }

    /** Switches on a scanner at this Bluetooth address. */
    public static StandinEvoluteScanner switchOn(String address, String name, String serialNumber) {
        StandinEvoluteScanner scanner = new StandinEvoluteScanner(name, serialNumber);
        SCANNERS.put(address, scanner);
        return scanner;
    }

    public static void switchAllOff() {
        SCANNERS.clear();
    }

    /** Answers the commands written to the socket until the phone closes it. */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = Shadow.extract(socket);
        InputStream in = link.getOutputStreamSink();
        OutputStream out = link.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            while (true) {
                int b;
                try {
                    b = in.read();
                } catch (IOException e) {
                    // the phone's writing thread ended; the socket may still be read again
                    if (!socket.isConnected()) return;
                    sleep();
                    continue;
                }
                if (b < 0) return;
                pending.write(b);
                if (endsWith(pending.toByteArray(), SERIAL_COMMAND)) {
                    pending.reset();
                    try {
                        out.write(SERIAL_COMMAND, 0, 3);
                        out.write(("SLNO:" + name + "/" + serialNumber + "/01").getBytes(StandardCharsets.US_ASCII));
                        out.write(0x04);
                        out.flush();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-evolute");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        if (data.length < tail.length) return false;
        for (int i = 0; i < tail.length; i++) {
            if (data[data.length - tail.length + i] != tail[i]) return false;
        }
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone's side: an SPP socket to a switched-on scanner's address reaches that scanner. */
    @Implements(BluetoothDevice.class)
    public static class ShadowEvoluteDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            StandinEvoluteScanner scanner = SCANNERS.get(device.getAddress());
            if (scanner == null) {
                throw new IOException("no scanner at " + device.getAddress());
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            scanner.serve(socket);
            return socket;
        }
    }
}
