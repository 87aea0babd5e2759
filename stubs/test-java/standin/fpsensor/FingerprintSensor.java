package standin.fpsensor;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the USB fingerprint sensor (vendor 0x1162) that the ValdaTor driver talks to: a
 * plain device model that answers the driver's control transfers and serves a test image on its
 * bulk endpoint. Reached through {@link ShadowSensorConnection}, by the device's name.
 */
public class FingerprintSensor {
    public static final int VENDOR_ID = 0x1162;

    private static final Map<String, FingerprintSensor> plugged = new HashMap<>();

    public final int productId;
    public final int firmware;
    /** Finger on the glass. */
    public boolean finger = true;
    /** A flat, ridgeless image, as a printed or silicone finger gives. */
    public boolean fake = false;
    /** Reply of the status request (49), which the driver takes as its fake-check mode. */
    public int statusByte = 1;
    /** A control request that fails (stalls), or -1. */
    public int failRequest = -1;
    public boolean failBulk = false;

    /** Register writes (request 34), by register. */
    public final Map<Integer, Integer> registers = new HashMap<>();
    /** Last 32-bit value of request 64 (exposure), as the driver packs it. */
    public long exposure = -1;
    public boolean ledOn;
    public final Set<Integer> requestsSeen = new HashSet<>();
    /** Memory read with request 9 (Fdu04) or uploaded with request 8 (Fdu05), by address. */
    private final Map<Integer, byte[]> memory = new HashMap<>();
    private final byte[] params = new byte[15];
    private int readOffset;

    public FingerprintSensor(int productId, int firmware) {
	this.productId = productId;
	this.firmware = firmware;
	for (int i = 0; i < params.length; i++) {
	    params[i] = (byte) (i + 1);
	}
	memory.put(0x1C24, new byte[40]);
	memory.put(0x1C04, new byte[32]);
	memory.put(0x1C00, new byte[] {40, 30, 20, 10});
	memory.put(0x2000, calibrationBlock(100, 50, 400, 500));
	plugged.put(name(), this);
    }

    /**
     * The calibration block (version 3, little-endian) with the capture window left, top, width,
     * height: header, 16 codes 0..15, the 41 x 31 grid, a 100 x 150 grey image, a LUT 0..255,
     * quality 6/10/30, extension, extra length 8 and checksum.
     */
    public static byte[] calibrationBlock(int left, int top, int width, int height) {
	ByteBuffer b = ByteBuffer.allocate(22942).order(ByteOrder.LITTLE_ENDIAN);
	b.putShort((short) 3).putInt(22942);
	b.putShort((short) left).putShort((short) top).putShort((short) width).putShort((short) height);
	for (int i = 0; i < 16; i++) {
	    b.putShort((short) i);
	}
	for (int i = 0; i < 41 * 31; i++) {
	    b.putShort((short) (i % 41)).put((byte) 50).putShort((short) (i / 41)).put((byte) 25);
	}
	for (int i = 0; i < 150 * 100; i++) {
	    b.put((byte) 0x80);
	}
	b.putShort((short) 100).putShort((short) 150);
	for (int i = 0; i < 256; i++) {
	    b.put((byte) i);
	}
	b.put((byte) 6).put((byte) 10).put((byte) 30).putShort((short) -56).put((byte) 5);
	b.putShort((short) 8).putShort((short) 0x1234);
	return b.array();
    }

    /** The sensor behind the device of this name. */
    public static FingerprintSensor at(String deviceName) {
	return plugged.get(deviceName);
    }

    public String name() {
	return "/dev/bus/usb/001/" + productId;
    }

    /** Puts a block into the device memory that request 8/9 reads from address on. */
    public void putMemory(int address, byte[] data) {
	memory.put(address, data);
    }

    /** The UsbDevice to attach: one interface with one bulk IN endpoint. */
    public UsbDevice usbDevice() {
	UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
	UsbInterface iface = new UsbInterface(0, 0, "sensor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
	iface.setEndpoints(new Parcelable[] {in});
	UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
	config.setInterfaces(new Parcelable[] {iface});
	return new UsbDevice.Builder(name(), VENDOR_ID, productId, 0, 0, 0,
		"stand-in", "fingerprint sensor", "1.0", new UsbConfiguration[] {config}, null,
		false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Grey value of byte offset i of the frame: diagonal ridges of period 9, or flat grey. */
    public int pixel(int i) {
	return fake ? 128 : (int) Math.round(128 + 120 * Math.sin(2 * Math.PI * i / 9.0));
    }

    public int control(int requestType, int request, int value, int index, byte[] buf, int length) {
	requestsSeen.add(request);
	if (request == failRequest) {
	    return -1;
	}
	if ((requestType & UsbConstants.USB_DIR_IN) != 0) {
	    return read(request, value, index, buf, length);
	}
	switch (request) {
	case 1: // start of a frame (3: the same in idle power mode)
	case 3:
	    readOffset = 0;
	    break;
	case 17:
	    ledOn = value == 1;
	    break;
	case 34:
	    registers.put(index, buf[0] & 0xFF);
	    break;
	case 64:
	    exposure = ((buf[0] & 0xFFL) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8)
		    | (buf[3] & 0xFF);
	    break;
	default: // stop (2), switch (18), stream (5), enable (20), gain, params: accepted
	    break;
	}
	return length;
    }

    private int read(int request, int value, int index, byte[] buf, int length) {
	switch (request) {
	case 6: // device descriptor
	    byte[] d = {18, 1, 0, 2, 0, 0, 0, 64, (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
		    (byte) productId, (byte) (productId >> 8), (byte) firmware, (byte) (firmware >> 8),
		    1, 2, 0, 1};
	    System.arraycopy(d, 0, buf, 0, Math.min(length, d.length));
	    return Math.min(length, d.length);
	case 0x16: // finger flag: 1 = finger on the first model, 0 = finger on the later ones
	    buf[0] = (byte) ((finger == (productId == 0x1000)) ? 1 : 0);
	    return length;
	case 37:
	    for (int i = 0; i < params.length && 2 * i < length; i++) {
		buf[2 * i] = params[i];
	    }
	    return length;
	case 49:
	    buf[0] = (byte) statusByte;
	    return length;
	case 8: // memory upload, from 0x2000 on
	case 9: // memory read; with value 1, raw image bytes at offset index
	    if (request == 9 && value == 1) {
		for (int i = 0; i < length; i++) {
		    buf[i] = (byte) pixel(index + i);
		}
		return length;
	    }
	    return readMemory(index, buf, length);
	default:
	    return -1;
	}
    }

    private int readMemory(int address, byte[] buf, int length) {
	for (Map.Entry<Integer, byte[]> block : memory.entrySet()) {
	    int offset = address - block.getKey();
	    if (offset >= 0 && offset + length <= block.getValue().length) {
		System.arraycopy(block.getValue(), offset, buf, 0, length);
		return length;
	    }
	}
	return -1;
    }

    /** The next bytes of the current frame. */
    public int bulkRead(byte[] buf, int length) {
	if (failBulk) {
	    return -1;
	}
	for (int i = 0; i < length; i++) {
	    buf[i] = (byte) pixel(readOffset + i);
	}
	readOffset += length;
	return length;
    }
}
