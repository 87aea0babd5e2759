/*
 * Base for USB fingerprint-reader drivers. findDevice picks a matching device from the Android USB
 * manager and stores it in the UsbInterfaceHandle. The protected helpers then talk to that device
 * through the handle's controlMessage, which returns 0 on success and ERROR_NOT_INITIALIZED on
 * failure. The handle needs its UsbManager set before findDevice and an open connection before any
 * transfer succeeds. Subclasses supply the capture, template and mode operations.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public abstract class DeviceDriver {
    private UsbInterfaceHandle Connection = new UsbInterfaceHandle();
    /**
     * Last status stored by findDevice, sendInitCommand, setThreshold and sendControlFlag, and
     * read back through getResult; methods that only return their status leave it unchanged.
     */
    protected long result;
    protected boolean enabled;
    protected boolean verbose;
    protected int length;
    /**
     * While false, sendInitCommand clears the flag it sends, so the device receives value 0.
     */
    protected boolean initialized;
    protected long lastStatus;
    protected int flags, index, reserved;
    protected byte[] buffer;
    protected boolean pendingFlag;

    @Override
    protected void finalize() throws Throwable {
	Connection = null;
	buffer = null;
	super.finalize();
    }

    public void setConnection(UsbInterfaceHandle conn) {
	Connection = conn;
    }

    public UsbInterfaceHandle getConnection() {
	return Connection;
    }

    public long getResult() {
	return result;
    }

    /**
     * Keeps the first attached device whose vendor ID is 0x1162 and whose product ID matches dnum:
     * 4 wants 0x1000, 5 wants 0x2000, 6 wants 0x2200, and 255 accepts any of the three. When
     * several match, the map's iteration order decides. On a match the device is stored in the
     * handle and 0 is returned; otherwise it returns 55 and the handle keeps its previous device.
     * The outcome also lands in result.
     */
    public long findDevice(long dnum) {
	long error = 55L; // NOT FOUND

	HashMap<String, UsbDevice> deviceList = getConnection().getUsbManager()
		.getDeviceList();
	if (deviceList.size() > 0) {

	    Collection<UsbDevice> deviceIterator = deviceList.values();

	    int index = 0;
	    while (index < deviceIterator.size()) {
		UsbDevice tmp = (UsbDevice) deviceIterator.toArray()[index];
		int productId = tmp.getProductId();

		// CHECK FOR SUPPORTED HARDWARE BASED ON FUNCTION CALL
		if (((dnum == 4L) || (dnum == (long) 255))
		    && (tmp.getVendorId() == 0x1162)
		    && (0x1000 == productId)) {
		    Log.d("ValdaTor.Driver.ISensor", "Found SDU03P");
		    error = DeviceDriver.ERROR_NONE;
		    getConnection().setUsbDevice(tmp);
		    break;
		} else if (((dnum == 5L) || (dnum == (long) 255))
			&& (tmp.getVendorId() == 0x1162)
			&& (0x2000 == productId)) {
		    Log.d("ValdaTor.Driver.ISensor", "Found SDU04P");
		    error = DeviceDriver.ERROR_NONE;
		    getConnection().setUsbDevice(tmp);
		    break;
		} else if (((dnum == 6L) || (dnum == (long) 255))
			&& (tmp.getVendorId() == 0x1162)
			&& (0x2200 == productId)) {
		    Log.d("ValdaTor.Driver.ISensor", "Found U20");
		    error = DeviceDriver.ERROR_NONE;
		    getConnection().setUsbDevice(tmp);
		    break;
		}
		index++;
	    }
	}
	result = error;
	return error;
    }

    public long initialize(boolean enableAutoOn) {
	return sendInitCommand(enableAutoOn);
    }

    /**
     * Sends request 17 with wValue 1 or 0 and no data. Example: initialize(true) sends 0 until
     * initialized is set, and 1 afterwards. A missing handle or failed transfer gives
     * ERROR_NOT_INITIALIZED, also kept in result.
     */
    protected long sendInitCommand(boolean useAGTANG) {
	if (getConnection() == null) {
	    result = ERROR_NOT_INITIALIZED;
	    return result;
	}

	result = DeviceDriver.ERROR_NONE;

	if (!initialized) {
	    useAGTANG = false;
	}

	int bUseAGTANG = (useAGTANG == true) ? 1 : 0;

	int nUsbReqInit = 64;
	int nReqInit = 17;
	int iValue = bUseAGTANG;
	int iIndex = 0;
	byte[] lpData = null;
	int iLength = 0;

	long nRet = getConnection().controlMessage(nUsbReqInit, nReqInit,
		iValue, iIndex, lpData, iLength);
	if (nRet != 0) {
	    result = ERROR_NOT_INITIALIZED;
	    return result;
	}

	return result;
    }

    /**
     * Values above 100 return 3 at once without touching result or the device; anything else,
     * negatives included, goes to the subclass's setFlag.
     */
    public long setThreshold(int flags) {
	if (flags > 100) {
	    return 3L;
	}
	result = setFlag(flags, true);
	return result;
    }

    /**
     * Returns bytes 12 and 13 of the info block as one little-endian number, or 0 when the read
     * fails. Example: 0x10 then 0x02 give 0x0210, that is 528.
     */
    protected long getFirmwareVersion() {
	short version = 0;
	CaptureParams cparams = new CaptureParams();
	if (readDeviceInfo(cparams) == DeviceDriver.ERROR_NONE) {
	    version = cparams.length;
	}
	return version;
    }

    /**
     * Two-byte fields load the higher byte sign-extended, shift it up 8 bits, then OR in the lower
     * byte masked with 0xff so a low byte such as 0x80 cannot set the upper bits. On failure
     * cparams is untouched.
     */
    protected long readDeviceInfo(CaptureParams cparams) {
	byte data[] = new byte[18];

	if (getConnection().controlMessage(128, 6, 0x100,
		0, data, 18) != DeviceDriver.ERROR_NONE) {
	    return DeviceDriver.ERROR_NOT_INITIALIZED;
	}

	cparams.mode = data[0];
	cparams.type = data[1];

	cparams.width = data[3];
	cparams.width <<= 8;
	cparams.width |= data[2] & 0xff;

	cparams.level = data[4];
	cparams.format = data[5];
	cparams.quality = data[6];
	cparams.rotation = data[7];

	cparams.threshold = data[9];
	cparams.threshold <<= 8;
	cparams.threshold |= data[8] & 0xff;

	cparams.offset = data[11];
	cparams.offset <<= 8;
	cparams.offset |= data[10] & 0xff;

	cparams.length = data[13];
	cparams.length <<= 8;
	cparams.length |= data[12] & 0xff;

	cparams.depth = data[14];
	cparams.channels = data[15];
	cparams.stride = data[16];
	cparams.padding = data[17];

	return DeviceDriver.ERROR_NONE;
    }

    public long getLastStatus() {
	return lastStatus;
    }

    public long transferData(byte[] params, boolean dir) {
        if (true == dir)
            return writeParams(params);

        return readParams(params);
    }

    public abstract long setMode(long up);

    public abstract long open();

    public abstract long close();

    public abstract long getStatus();

    public abstract void sendCommand(byte cmd, byte arg1);

public abstract long captureImage(DeviceParams dparams);

    public abstract long readImage(byte[] img);

public abstract long readBlock(byte[] block, long index, long nb,
	long profile);

    public abstract long detectFinger(boolean[] present);

    public abstract long extractTemplate(byte[] temp, boolean personal,
	    int[] flags, int[] quality, boolean[] status);

    public abstract long createTemplate(byte[] item, boolean match,
	    boolean personal, int[] flags, int[] quality, boolean[] status);

    public abstract long setParameter(long param, long value);

    public abstract long setFlag(int flag, boolean value);

    public abstract long uploadData(byte[] data, int type, boolean extra);

    /**
     * 4 is the status that isStatusOk recognises; subclasses override this where the call is
     * supported.
     */
    protected long getStatusCodeFor(boolean enable) {
	return 4L;
    }

    public long getStatusCode() {
	return 4L;
    }

    protected long checkEnabled() {
	return getStatusCodeFor(enabled);
    }

    /**
     * Returns 3 for a null array; otherwise copies enabled into slot 0, so the array needs at
     * least one element.
     */
    public long copyEnabled(boolean[] enabledOut) {
	long status = DeviceDriver.ERROR_NONE;
	if (enabledOut == null) {
	    status = 3L;
	}
	if (status == DeviceDriver.ERROR_NONE) {
	    enabledOut[0] = enabled;
	}
	return status;
    }

    protected long sendControlFlag(boolean on) {
	int requestType = 64;
	int request = 18;
	int value = on ? 1 : 0;
	result = getConnection().controlMessage(requestType, request, value,
		0, null, 0);
	return result;
    }

    protected boolean isStatusOk(long status) {
	boolean notSupported = false;
	if (status == 4L) {
	    notSupported = true;
	}
	return notSupported;
    }

    /**
     * sendReset and sendStart differ only in request number, 1 and 2; both send no data and map
     * any transfer failure to ERROR_NOT_INITIALIZED.
     */
    protected long sendReset() {
	if (getConnection().controlMessage(64, 1, 0, 0, null, 0) != 0L) {
	    return DeviceDriver.ERROR_NOT_INITIALIZED;
	}
	return DeviceDriver.ERROR_NONE;
    }

    protected long sendStart() {
	if (getConnection().controlMessage(64, 2, 0, 0, null, 0) != 0L) {
	    return DeviceDriver.ERROR_NOT_INITIALIZED;
	}
	return DeviceDriver.ERROR_NONE;
    }

    /**
     * Keeps bytes 0, 2, ..., 28 of the 30-byte reply as params[0..14], so params needs at least 15
     * slots; on failure params is unchanged.
     */
    protected long readParams(byte[] params) {
	byte[] data = new byte[30];
	if (getConnection().controlMessage(192, 37, 0, 0, data, 30) != DeviceDriver.ERROR_NONE) {
	    return DeviceDriver.ERROR_NOT_INITIALIZED;
	}
	// only every second byte of the reply is used
	for (int i = 0; i < 15; i++) {
	    params[i] = data[i * 2];
	}
	return DeviceDriver.ERROR_NONE;
    }

    /**
     * Builds the layout readParams unpacks, with odd bytes left zero. Example: params {7, 9, ...}
     * gives data {7, 0, 9, 0, ...}.
     */
    protected long writeParams(byte[] params) {
	byte[] data = new byte[30];
	for (int i = 0; i < 30; i++) {
	    data[i] = 0;
	}
	// each value goes into every second byte of the request
	for (int i = 0; i < 15; i++) {
	    data[i * 2] = params[i];
	}
	if (getConnection().controlMessage(64, 37, 0, 0, data, 30) != DeviceDriver.ERROR_NONE) {
	    return DeviceDriver.ERROR_NOT_INITIALIZED;
	}
	return DeviceDriver.ERROR_NONE;
    }

    /**
     * Sends the low 32 bits of value with request 64. Example: 0x12345678 becomes {0x12, 0x34,
     * 0x56, 0x78}. A failed transfer yields 51.
     */
    protected long setLongParameter(long value) {
	long status = DeviceDriver.ERROR_NONE;
	// big-endian byte order
	byte[] data = new byte[4];
	data[0] = (byte) (int) ((value & ~0xffffffL) >> 24);
	data[1] = (byte) (int) ((value & 0xff0000L) >> 16);
	data[2] = (byte) (int) ((value & 0xff00L) >> 8);
	data[3] = (byte) (int) (value & 0xffL);
	if (getConnection().controlMessage(64, 64, 0, 0, data, 4) != 0L) {
	    status = 51L;
	}
	return status;
    }

    /**
     * Returns 1 when pendingFlag is false or the transfer fails. The byte read by request 49 is
     * widened with its sign, so a reply of 0xFF comes back as -1.
     */
    protected int readStatusByte() {
	byte status = 1;
	if (pendingFlag) {
	    byte[] data = new byte[4];
	    data[0] = 0;
	    data[1] = 0;
	    data[2] = 0;
	    data[3] = 0;
	    if (getConnection().controlMessage(192, 49, 0, 0, data, 1) == 0L) {
		status = data[0];
	    }
	}
	return status;
    }

    /**
     * Operation completed successfully.
     */
    public static final long ERROR_NONE = 0L;
    /**
     * Operation failed.
     */
    public static final long ERROR_NOT_INITIALIZED = 2L;

}
