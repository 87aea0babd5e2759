/*
 * Stand-in (test only) for the AF60S Bluetooth card reader that the bundled reader libraries
 * (com.rentevan / com.zenrebex / app.*) drive over classic Bluetooth SPP. It is not the device:
 * it holds one card (track 2, PAN, chip data) and its PIN and answers the libraries' "AF" frames
 * on the far end of a Robolectric BluetoothSocket (see ShadowReaderDevice). Request frame:
 * 'A' 'F' L1 L2 (BCD count of '/' C1 C2 SEQ DATA) '/' C1 C2 SEQ DATA 03 LRC; reply frame:
 * 'A' 'F' LH LL (binary count N) 'O' C1 C2 SEQ status(2 ASCII) TLV... 03 LRC, LRC = XOR from the
 * length bytes to the end of the payload. Keys are double-length 3DES (ECB): the master key is
 * loaded in clear, the working keys arrive encrypted under it, and the PIN block is ISO 9564
 * format 0 under the PIN key.
 */
package standin.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandinReader {
    private static final Map<String, StandinReader> READERS = new ConcurrentHashMap<>();

    public final String address;
    public String name = "AF60S-0001";
    public String serialNumber = "AF60S20230001";
    public String ksn = "FFFF0000000001E00001";
    public String firmwareVersion = "AF60S_V1.0.7";
    public int batteryLevel = 3;
    public boolean charging;

    /** Card interface reported for the next read: "01" magnetic, "02" chip, "03" contactless; null = no card. */
    public String cardMode = "02";
    /** Chip answer to the read: 9000 contact EMV, 9080..9083 PIN first, 9099 no PIN. */
    public String chipResult = "9000";
    public String pan = "4761739001010119";
    public String expiry = "2512";
    public String serviceCode = "201";
    /** The card's chip data (tag to value hex) answered to the first chip pass. */
    public final Map<String, String> chipData = new LinkedHashMap<>();
    /** The PIN the holder types, or null to press cancel. */
    public String pin = "1234";

    /** Keys loaded into the reader, clear, hex. */
    public String masterKey = "1218044B057D90EC5D23E88104B77A2A";
    public String pinKey = "";
    public String dataKey = "";
    /** Terminal data written with 1C 02. */
    public final Map<String, String> terminalData = new LinkedHashMap<>();
    /** Firmware received with E1 EB and whether its hash matched. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int firmwareSize = -1;
    public boolean firmwareInstalled;
    /** Command codes (C1C2 hex) received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Faults for the next reply only: a status other than "00", or a wrong LRC. */
    public volatile String nextStatus;
    public volatile boolean corruptNextLrc;

    private volatile BluetoothSocket socket;

    private StandinReader(String address) {
        this.address = address;
        chipData.put("9F26", "1A2B3C4D5E6F7081");
        chipData.put("9F27", "80");
        chipData.put("9F10", "06010A03A00000");
        chipData.put("9F37", "12345678");
        chipData.put("9F36", "0001");
        chipData.put("95", "0000008000");
        chipData.put("82", "3800");
        chipData.put("84", "A0000000031010");
        chipData.put("5F34", "01");
    }

    /** Switches on a reader at this Bluetooth address. */
    public static StandinReader switchOn(String address) {
        StandinReader reader = new StandinReader(address);
        READERS.put(address, reader);
        return reader;
    }

    public static StandinReader at(String address) {
        return READERS.get(address);
    }

    public static void switchAllOff() {
        for (StandinReader reader : READERS.values()) {
            reader.close();
        }
        READERS.clear();
    }

    /**
     * Waits until the reader libraries' receive threads on the phone's side all read the link, i.e.
     * are past the counters they reset when they start. On a device the libraries give them 200 ms
     * (SystemClock.sleep, which Robolectric's clock skips) before they report the connection.
     */
    public static void awaitPhoneListening() {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!phoneListening()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the phone's receive thread did not read the link within 30 s");
            }
            sleep();
        }
    }

    private static boolean phoneListening() {
        boolean any = false;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getClass().getSimpleName().equals("ReceiveThread") || !thread.getKey().isAlive()) {
                continue;
            }
            boolean reading = false;
            for (StackTraceElement frame : thread.getValue()) {
                reading |= frame.getClassName().equals("java.io.PipedInputStream") && frame.getMethodName().equals("read");
            }
            if (!reading) {
                return false;
            }
            any = true;
        }
        return any;
    }

    public String track2() {
        return pan + "D" + expiry + serviceCode + "1010000000000";
    }

    /** Takes the reader's end of a freshly opened socket and answers every frame on it. */
    void serve(BluetoothSocket socket) {
        this.socket = socket;
        ShadowBluetoothSocket link = Shadow.extract(socket);
        InputStream in = link.getOutputStreamSink();
        OutputStream out = link.getInputStreamFeeder();
        Thread thread = new Thread(() -> loop(socket, in, out), "standin-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** The link drops: the reader closes its end and the phone's stack reports ACL_DISCONNECTED. */
    public void dropLink(Context context) {
        close();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * As on a phone, whose Bluetooth socket throws once the link is gone (it never reports an end of
     * stream): the phone's next read fails, so its receive thread ends instead of spinning on -1.
     */
    private void close() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.getInputStream().close();
                ShadowBluetoothSocket link = Shadow.extract(s);
                link.getInputStreamFeeder().close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void loop(BluetoothSocket own, InputStream in, OutputStream out) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (socket == own) {
            int n;
            try {
                n = in.read(buf);
            } catch (IOException e) {
                // A piped stream complains while the thread that last wrote is gone; keep waiting.
                sleep();
                continue;
            }
            if (n < 0) {
                return;
            }
            pending.write(buf, 0, n);
            byte[] data = pending.toByteArray();
            int length = frameLength(data);
            while (length > 0 && data.length >= length) {
                byte[] request = new byte[length];
                System.arraycopy(data, 0, request, 0, length);
                byte[] reply = answer(request);
                if (reply != null) {
                    try {
                        out.write(reply);
                        out.flush();
                    } catch (IOException e) {
                        return;
                    }
                }
                byte[] rest = new byte[data.length - length];
                System.arraycopy(data, length, rest, 0, rest.length);
                data = rest;
                length = frameLength(data);
            }
            pending.reset();
            pending.write(data, 0, data.length);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whole request length from its BCD length field, 0 while the header is incomplete, -1 for garbage. */
    static int frameLength(byte[] data) {
        if (data.length < 4) {
            return 0;
        }
        if (data[0] != 'A' || data[1] != 'F') {
            return -1;
        }
        return Integer.parseInt(hex(new byte[]{data[2], data[3]})) + 6;
    }

    /** Answers one request frame, or null when its LRC is wrong (the reader ignores it). */
    byte[] answer(byte[] request) {
        int count = request.length - 6;
        byte lrc = 0;
        for (int i = 2; i < 4 + count; i++) {
            lrc ^= request[i];
        }
        if (lrc != request[request.length - 1]) {
            return null;
        }
        byte c1 = request[5];
        byte c2 = request[6];
        byte seq = request[7];
        byte[] body = new byte[count - 4];
        System.arraycopy(request, 8, body, 0, body.length);
        String command = hex(new byte[]{c1, c2});
        commands.add(command);
        Map<String, String> req = parseTlv(body);
        StringBuilder reply = new StringBuilder();
        String status = handle(command, body, req, reply);
        if (nextStatus != null) {
            status = nextStatus;
            nextStatus = null;
        }
        return replyFrame(c1, c2, seq, status, unhex(reply.toString()));
    }

    private String handle(String command, byte[] body, Map<String, String> req, StringBuilder reply) {
        switch (command) {
            case "F101":
                if (body.length == 0) {
                    reply.append(tlv("04", String.format("%02d", batteryLevel)))
                            .append(tlv("05", charging ? "01" : "00"));
                } else {
                    reply.append(tlv("01", ascii(serialNumber) + "FFFF"))
                            .append(tlv("02", "01"))
                            .append(tlv("06", ascii(ksn) + "FFFF"))
                            .append(tlv("0C", ascii(firmwareVersion)));
                }
                return "00";
            case "1C02":
                terminalData.putAll(parseTlv(unhex(req.get("01"))));
                reply.append(tlv("01", "01"));
                return "00";
            case "1C01": {
                StringBuilder list = new StringBuilder();
                for (String tag : tags(req.get("01"))) {
                    String value = chipData.containsKey(tag) ? chipData.get(tag) : terminalData.get(tag);
                    if (value != null) {
                        list.append(tlv(tag, value));
                    }
                }
                reply.append(tlv("01", list.toString()));
                return "00";
            }
            case "D121":
                terminalData.putAll(parseTlv(unhex(req.get("08")))); // the transaction's amount, date, type
                if (cardMode == null) {
                    return "07";
                }
                reply.append(tlv("01", cardMode));
                if ("02".equals(cardMode)) {
                    reply.append(tlv("02", chipResult));
                }
                return "00";
            case "D122":
                reply.append(tlv("01", "00")).append(tlv("02", "00"))
                        .append(tlv("05", padF(pan))).append(tlv("06", expiry))
                        .append(tlv("08", "0" + serviceCode)).append(tlv("0A", padF(track2())));
                return "00";
            case "1C05":
            case "1C08": {
                StringBuilder emv = new StringBuilder();
                for (Map.Entry<String, String> e : chipData.entrySet()) {
                    emv.append(tlv(e.getKey(), e.getValue()));
                }
                emv.append(tlv("5A", padF(pan))).append(tlv("57", padF(track2())))
                        .append(tlv("5F24", expiry + "31")).append(tlv("DF75", "9000"));
                reply.append(tlv("01", emv.toString()));
                return "00";
            }
            case "1C06": {
                // Second GENERATE AC: the card approves only when the issuer answered code "00".
                Map<String, String> host = parseTlv(unhex(req.containsKey("01") ? req.get("01") : ""));
                boolean approved = "3030".equals(host.get("8A"));
                // Status of the steps performed (TSI): cardholder verification, card and terminal
                // risk management, issuer authentication when the issuer sent 91, scripts for 71/72.
                int tsi = 0x68 | (host.containsKey("91") ? 0x10 : 0) | (host.containsKey("71") || host.containsKey("72") ? 0x04 : 0);
                chipData.put("9B", String.format("%02X00", tsi));
                reply.append(tlv("01", tlv("DF75", approved ? "01" : "02") + tlv("02", tlv("DF31", "0000000000"))));
                return "00";
            }
            case "1E21":
                if (pin == null) {
                    return "08";
                }
                reply.append(tlv("01", pin.isEmpty() ? "" : pinBlock(pin, pan, pinKey)));
                return "00";
            case "1E03":
                masterKey = des(false, masterKey, req.get("01")); // the new master key comes under the current one, as the backend sends it
                return "00";
            case "1E04":
                pinKey = des(false, masterKey, req.get("01"));
                dataKey = des(false, masterKey, req.get("03"));
                return "00";
            case "1E02": {
                String data = req.get("01");
                while (data.length() % 16 != 0) {
                    data += "F";
                }
                reply.append(tlv("01", des(true, dataKey, data)));
                return "00";
            }
            case "E1EB":
                return firmware(req);
            case "1D08":
                return "00";
            case "D102": // the log: the commands received, each an "S:" record
                for (String sent : new ArrayList<>(commands)) {
                    reply.append(ascii("S:")).append(sent);
                }
                return "00";
            default:
                return "01";
        }
    }

    private String firmware(Map<String, String> req) {
        switch (req.get("01")) {
            case "00":
                firmware.reset();
                firmwareInstalled = false;
                firmwareSize = Integer.parseInt(req.get("02"), 16);
                return "00";
            case "01":
                byte[] block = unhex(req.get("03"));
                firmware.write(block, 0, block.length);
                return "00";
            default:
                try {
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(firmware.toByteArray());
                    firmwareInstalled = hex(hash).equals(req.get("02")) && firmware.size() == firmwareSize;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return firmwareInstalled ? "00" : "01";
        }
    }

    private byte[] replyFrame(byte c1, byte c2, byte seq, String status, byte[] tlv) {
        int n = 6 + tlv.length;
        byte[] frame = new byte[n + 6];
        frame[0] = 'A';
        frame[1] = 'F';
        frame[2] = (byte) (n >> 8);
        frame[3] = (byte) n;
        frame[4] = 'O';
        frame[5] = c1;
        frame[6] = c2;
        frame[7] = seq;
        frame[8] = (byte) status.charAt(0);
        frame[9] = (byte) status.charAt(1);
        System.arraycopy(tlv, 0, frame, 10, tlv.length);
        frame[n + 4] = 0x03;
        byte lrc = 0;
        for (int i = 2; i < n + 4; i++) {
            lrc ^= frame[i];
        }
        if (corruptNextLrc) {
            corruptNextLrc = false;
            lrc ^= 0x55;
        }
        frame[n + 5] = lrc;
        return frame;
    }

    /** ISO 9564 format 0 PIN block, 3DES-ECB under the clear PIN key. */
    static String pinBlock(String pin, String pan, String key) {
        String pinField = String.format("0%d%s", pin.length(), pin);
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String digits = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] a = unhex(pinField);
        byte[] b = unhex("0000" + digits);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return des(true, key, hex(a));
    }

    static String des(boolean encrypt, String keyHex, String dataHex) {
        try {
            byte[] k = unhex(keyHex);
            byte[] k24 = new byte[24];
            System.arraycopy(k, 0, k24, 0, 16);
            System.arraycopy(k, k.length == 24 ? 16 : 0, k24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return hex(cipher.doFinal(unhex(dataHex)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** BER-TLV: one-byte tags, or two bytes after 5F/9F/DF; lengths 1 byte, 81 xx or 82 xx xx. */
    static Map<String, String> parseTlv(byte[] data) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (i + 1 < data.length) { // a lone byte (cancel's 00) is no TLV
            int t = data[i] & 0xFF;
            int tagLength = (t == 0x5F || t == 0x9F || t == 0xDF) ? 2 : 1;
            String tag = hex(java.util.Arrays.copyOfRange(data, i, i + tagLength));
            i += tagLength;
            int len = data[i++] & 0xFF;
            if (len == 0x81) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82) {
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            map.put(tag, hex(java.util.Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return map;
    }

    static String tlv(String tag, String valueHex) {
        int len = valueHex.length() / 2;
        String l = len < 0x80 ? String.format("%02X", len)
                : len < 0x100 ? String.format("81%02X", len) : String.format("82%04X", len);
        return tag + l + valueHex;
    }

    private static List<String> tags(String hexList) {
        List<String> tags = new ArrayList<>();
        byte[] b = unhex(hexList == null ? "" : hexList);
        for (int i = 0; i < b.length; ) {
            int t = b[i] & 0xFF;
            int n = (t == 0x5F || t == 0x9F || t == 0xDF) ? 2 : 1;
            tags.add(hex(java.util.Arrays.copyOfRange(b, i, i + n)));
            i += n;
        }
        return tags;
    }

    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static String ascii(String text) {
        return hex(text.getBytes(StandardCharsets.US_ASCII));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null) {
            return new byte[0];
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
