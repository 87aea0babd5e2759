/*
 * Drives one USB fingerprint sensor through an Android USB connection and native image helpers.
 * setMode (through open2), or the first captureImage, opens the device. For product id 4096 it
 * allocates the 640x480 raw buffer, derives the sensor type from the firmware version and creates
 * the calibrator. initDevice then runs register setup, parameter reads, brightness-table
 * calibration and fake-detect setup in a fixed order. Captures go through a LegacyCapture
 * processor, while extractTemplate pulls a raw frame in bulk chunks and has native code resize and
 * mark it. Many methods also store their status code in the inherited result field.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.util.Log;

public class Fdu03ISensor extends DeviceDriver {

	/**
	 * Raw frame size in bytes, set by allocateBuffers to 640*480 = 307200.
	 */
	private long imageSize;
	private int imageWidth;
	private int imageHeight;
	private boolean smoothResize = true;
	private boolean imageReady;
	private boolean locked;
	private boolean deviceInitialized;
	private byte[] rawImage;
	private int selectedLevel;
	/**
	 * readImage takes the fast path only while both this and useFast are true.
	 */
	private boolean useNewProtocol;
	private boolean opened;
	private boolean useFast;
	private long exposure;
	protected boolean busy;
	private int sensorType;
	private int deviceMode;
	private BrightnessCalibrator calibrator;
	private int currentMode;
	private LegacyCapture processor;
	/**
	 * Holds 101 entries; loadBrightnessTable fills it from the native range lookup, and it stays
	 * all zero until that succeeds.
	 */
	private int[] brightnessTable;
	private long productId;
	private long elapsedMs;
	private FakeDetect fakeDetect;
	private DeviceParams imageBuffer;
	private boolean firstCapture;
	/**
	 * Twenty-one descending exposure levels; updateCalibrator uses entry 5 as selectedLevel.
	 */
	private int[] exposureTable;

	public long handle;

	static {
		System.loadLibrary("jnisgfdu03");
	}

	private native long Isensor_Create();

	private native long Isensor_Terminate();

	public native long jniResizeImage(byte[] src, int srcWidth, int srcHeight,
			byte[] dest, int destWidth, int destHeight, int paramInt1,
			boolean flag);

	public native void jniSetLTWaterM(byte[] image, int width, int height);

	public native void jniSetRTWaterM(byte[] image, int width, int height);

	public native void jniSetLBWaterM(byte[] image, int width, int height);

	public native void jniSetRBWaterM(byte[] image, int width, int height);

	public native long jniGetExposureTime(int index);

	private native long jniBrightnessUtilGetDefaultExposure(int p1, int p2);

	private native boolean jniBrightnessUtilGetBrightnessRange(int p1, int p2,
			int expTime, int[] table);

	private native void jniSetBrightnessTable(int[] table);

	private native long jniInitDevice(int p1, int p2);

	public long createHandle() {
		return Isensor_Create();
	}

	@Override
	public long createTemplate(byte[] template, boolean b1, boolean resize,
			int[] iSize, int[] iOrientation, boolean[] bEnabled) {
		return extractTemplate(template, b1, iSize, iOrientation, bEnabled);
	}

	@Override
	public long close() {
		// open() sends the init command and closes the USB connection before any state is
		// released; references are then dropped, and the native handle is ended last.
		open();
		calibrator = null;

		if (processor != null)
			processor.reset();

		processor = null;
		exposureTable = null;
		imageBuffer = null;
		brightnessTable = null;
		rawImage = null;

		if (fakeDetect != null)
			fakeDetect.terminate();

		fakeDetect = null;
		exposureTable = null;
		buffer = null;
		System.gc();

		return Isensor_Terminate();
	}

	/**
	 * Sets defaults for a closed device and creates the native handle; nothing touches USB until
	 * setMode or captureImage runs.
	 */
	public Fdu03ISensor() {

		index = 50;
		flags = 10;
		length = 1;
		result = 0;
		initialized = true;
		useFast = true;
		useNewProtocol = true;
		rawImage = null;
		buffer = null;
		opened = false;
		deviceInitialized = false;
		deviceMode = 2;
		sensorType = 4;
		currentMode = -1;
		calibrator = null;
		processor = null;
		exposureTable = new int[21];
		exposureTable[0] = 3145728;
		exposureTable[1] = 1572864;
		exposureTable[2] = 1179648;
		exposureTable[3] = 917504;
		exposureTable[4] = 720896;
		exposureTable[5] = 524288;
		exposureTable[6] = 368640;
		exposureTable[7] = 278528;
		exposureTable[8] = 176128;
		exposureTable[9] = 98304;
		exposureTable[10] = 65536;
		exposureTable[11] = 32768;
		exposureTable[12] = 24576;
		exposureTable[13] = 20480;
		exposureTable[14] = 16384;
		exposureTable[15] = 12288;
		exposureTable[16] = 9216;
		exposureTable[17] = 7168;
		exposureTable[18] = 5120;
		exposureTable[19] = 3072;
		exposureTable[20] = 1024;
		imageBuffer = new DeviceParams();
		reserved = 1;
		brightnessTable = new int[101];
		for (int i = 0; i < 101; i++)
			brightnessTable[i] = 0;

		elapsedMs = 0;
		firstCapture = true;
		busy = false;
		locked = false;
		handle = createHandle();
	}

	/**
	 * The requested mode is not used; every call goes through open2.
	 */
	@Override
	public long setMode(long iMode) {
		long err = 0;
		err = open2();
		return err;
	}

	public long open2() {
		if (getConnection() == null) {
			result = ERROR_NOT_INITIALIZED;
			return result;
		}

		getConnection().initialize();
		int nPID = getConnection().getUsbDevice().getProductId();

		// Only product id 4096 is brought up; any other device has its connection closed through
		// open() and gets 61.
		if (nPID == 4096) {
			deviceMode = 2;
			deviceInitialized = false;
			// Buffers and opened are set before initDevice because writeBrightness and setFlag
			// require opened and captures need rawImage; productId is read before
			// detectSensorType, which compares it with 0x1000.
			allocateBuffers();
			opened = true;
			productId = getFirmwareVersion();
			sensorType = detectSensorType();
			updateCalibrator(deviceMode, sensorType);

			pendingFlag = isStatusOk(sensorType);
			result = initDevice(true);
			initialize(false);
			return result;
		} else {
			open();
			result = 61L;
			return result;

		}
	}

	/**
	 * Sends the init command with false and then closes the connection; it returns 0 whenever a
	 * connection exists.
	 */
	@Override
	public long open() {
		if (getConnection() == null) {
			result = ERROR_NOT_INITIALIZED;
			return result;
		}

		sendInitCommand(false);
		getConnection().close();
		result = 0;
		return result;
	}

	/**
	 * Runs the full bring-up unless it is already done and force is false; any nonzero step code
	 * ends the sequence, so deviceInitialized becomes true only after every step succeeds.
	 */
	private long initDevice(boolean force) {
		long err = 0;

		if (!force && deviceInitialized) {
			return err;
		}

		jniInitDevice(deviceMode, sensorType);

		err = checkDevice();

		if (err != 0) {
			return err;
		}

		err = getStatusCodeFor(false);

		if (err != 0) {
			return err;
		}

		err = sendInitCommand(false);

		if (err != 0) {
			return err;
		}

		// setBrightness returns 4 for sensor type 4 in mode 2, where no gain is written, so the
		// check below accepts 4 as success.
		err = setBrightness(length);

		if (err != 0) {
			if (err == 4)
				err = 0;
			else
				return err;
		}

		// applyParams calls captureImage, which fills imageBuffer and chooses useNewProtocol
		// before any capture.
		applyParams(imageBuffer);
		getStatus();

		// The status byte becomes reserved, which is the fake detector's default brightness and is
		// passed to the processor on every capture.
		reserved = readStatusByte();
		err = setupFakeDetect(sensorType, reserved);

		if (err != 0) {
			return err;
		}

		// Applies the exposure for the stored index and keeps it as the current level.
		err = setFlag(index, true);

		if (err != 0) {
			return err;
		}

		deviceInitialized = true;
		return err;
	}

	/**
	 * Only sensor type 4 gets a detector and processor; other types return 0 without them, and
	 * captureFrame then returns 2.
	 */
	private long setupFakeDetect(int sensorType, int bright) {

		long err = 0;

		/* create fake detect object */
		if (sensorType == 4) {
			if (fakeDetect == null)
				fakeDetect = new FakeDetect();

			// Calibration captures a frame, so it must follow register setup; if it fails, the
			// detector is left unset up, but the processor is still created.
			err = loadBrightnessTable(4, sensorType);

			if (err == 0) {

				// 0x104 by 0x12C is 260 by 300, the same size as extractTemplate's resized output.
				err = fakeDetect.setup(this, 4, sensorType, 0x104,
						0x12C, bright, imageBuffer.sensorData, false);
			}

			if (null == processor)
				processor = new LegacyCapture(fakeDetect);

		}

		return err;

	}

	private long checkDevice() {

		result = initRegisters();
		return result;
	}

	@Override
	public long readImage(byte imageBuffer[]) {
		long err = 0;

		// Both branches reach captureFrame and differ only in the fastMode flag they pass.
		if (useFast && useNewProtocol) {
			err = readImageFast(imageBuffer);
		} else {
			err = readFrameAlt(imageBuffer);
		}

		result = err;
		return result;
	}

	private long readImageFast(byte imageBuffer[]) {
		long err = 0;
		err = readFrame(imageBuffer);
		return err;
	}

	private long readFrame(byte imageBuffer[]) {
		return captureFrame(imageBuffer, true);
	}

	private long captureFrame(byte imageBuffer[], boolean fastMode) {
		long err = 0;

		// calibrator and processor exist only after open2 has handled mode 2 with sensor type 4.
		if (null == calibrator || null == processor)
			return 2;

		processor.prepare(reserved);
		err = processor.captureImage(imageBuffer, reserved, index, exposure,
				true, firstCapture, fastMode);
		// Runs after every capture attempt, whatever its result.
		processor.disableLed();

		return err;
	}

	private long readFrameAlt(byte imageBuffer[]) {
		return readFrameUnchecked(imageBuffer);
	}

	long readFrameUnchecked(byte image[]) {
		return captureFrame(image, false);
	}

	/**
	 * Reads one raw 640x480 frame, has native code scale it into template and, on success, applies
	 * the four corner marks; template must hold width*height bytes for the chosen size.
	 */
	@Override
	public long extractTemplate(byte[] template, boolean resize,
			int[] outWidth, int[] outHeight, boolean[] bEnabled) {
		int width;
		int height;

		if (template == null) {
			return 3;
		}

		long status = 0;
		long err = 0;
		status = readImageChunks(rawImage, imageSize, 3000);
		status = readImageChunks(rawImage, imageSize, 3000);

		// Only the status of the second read is checked.
		if (status != 0) {
			return 52;
		}

		// With resize, the output is 260x300 (78000 bytes); without it, the raw 640x480 size
		// (307200 bytes).
		if (resize) {
			width = 260;
			height = 300;
		} else {
			width = imageWidth;
			height = imageHeight;
		}

		if (null != outWidth)
			outWidth[0] = width;
		if (null != outHeight)
			outHeight[0] = height;
		// Reports whether resizing was requested.
		if (null != bEnabled)
			bEnabled[0] = resize;

		err = 0;
		err = jniResizeImage(rawImage, imageWidth, imageHeight, template,
				width, height, sensorType, smoothResize);

		if (err == 0) {
			jniSetLTWaterM(template, width, height);
			jniSetRTWaterM(template, width, height);
			jniSetLBWaterM(template, width, height);
			jniSetRBWaterM(template, width, height);
		}
		return err;
	}

	/**
	 * The block arguments are not used; one whole image is read.
	 */
	@Override
	public long readBlock(byte imageBuffer[], long block_number,
			long block_size, long block_count) {
		long err = 0;

		err = readImage(imageBuffer);
		return err;
	}

	@Override
	public long uploadData(byte imageBuffer[], int bufferSize, boolean flag) {
		return 4;
	}

	/**
	 * Opens the device on first use, then fills params with fixed geometry, the current index,
	 * flags and length values, the device-info length as version and the sensor data. Once the
	 * device is open it returns 0, whatever readDeviceInfo returns.
	 */
	@Override
	public long captureImage(DeviceParams imageBuffer) {
		long err = 0;

		if (!opened) {
			err = setMode(957);

			if (err != 0)
				return err;
		}

		imageBuffer.imageWidth = 0x104;
		imageBuffer.imageHeight = 0x12C;
		imageBuffer.brightness = index;
		imageBuffer.sensorBufferSize = flags;
		imageBuffer.gain = length;
		imageBuffer.resolution = 0x1f4;
		imageBuffer.portNumber = 0;
		imageBuffer.deviceType = 957;

		CaptureParams iParams = new CaptureParams();
		err = (readDeviceInfo(iParams) == 0) ? err
				: err;
		imageBuffer.version = iParams.length;

		readParams(imageBuffer.sensorData);
		imageBuffer.result = 0;
		return 0;
	}

	/**
	 * Looks up the exposure for level iParam1 and writes it. index and exposure change only when
	 * bParam2 is true and the write succeeds, so passing false applies a level temporarily, as
	 * FakeDetect does; when not opened it returns 2.
	 */
	@Override
	public long setFlag(int iParam1, boolean bParam2) {
		long exp = jniGetExposureTime(iParam1);
		result = 0;

		if (opened)
			result = writeBrightness(exp);
		else
			result = 2;

		if (result == 0) {
			if (bParam2) {
				index = iParam1;
				exposure = exp;
			}
		}
		return result;
	}

	/**
	 * Writes paramIndex as a raw exposure value; value is not used, and any failure becomes 2.
	 */
	@Override
	public long setParameter(long paramIndex, long value) {
		long err = 0;

		err = writeBrightness(paramIndex);

		if (err != 0)
			err = 2;

		result = err;
		return result;
	}

	/**
	 * Picks gain 16 for mode 2 or 40 for mode 1 and writes it; type 4 in mode 2 returns 4 with
	 * length unchanged, and an unknown mode returns 2.
	 */
	private long setBrightness(int value) {
		int brightness;

		if (deviceMode == 2) {
			if (sensorType == 4) {
				result = 4;
				return result;
			}
			brightness = 16;
		} else if (deviceMode == 1)
			brightness = 40;
		else {
			result = 2;
			return result;
		}

		length = brightness;
		result = writeGain(length);

		if (result != 0)
			result = 2;

		return result;
	}

	@Override
	public long getStatus() {
		if (getConnection() == null) {
			result = ERROR_NOT_INITIALIZED;
			return result;
		}

		// Vendor OUT request 8 with no data; any nonzero reply becomes 2.
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
				8, 0, 0, null, 0);
		if (result != 0)
			result = 2;
		return result;
	}

	/**
	 * Command 0 reruns fake-detect setup with value as the brightness; command 5 sets the fast
	 * path on with 1 or off with 0, only under the new protocol; other commands and values change
	 * nothing.
	 */
	@Override
	public void sendCommand(byte command, byte value) {

		switch (command) {
		case 0:
			setSensorMode(value);
			break;
		case 5:
			if (!useNewProtocol)
				break;

			if (value == 1)
				useFast = true;
			else if (value == 0)
				useFast = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Sizes are fixed at 640x480; existing arrays are kept, so reopening reuses them.
	 */
	private void allocateBuffers() {
		imageSize = 307200;
		imageWidth = 640;
		imageHeight = 480;
		imageReady = true;

		if (rawImage == null)
			rawImage = new byte[(int) imageSize];

		if (buffer == null)
			buffer = new byte[160000];
	}

	private long applyParams(DeviceParams params) {
		long err = 0;
		err = captureImage(params);

		// Mode 2 always uses the new protocol; other modes use it only for a version from 0x22A to
		// 0x22F inclusive.
		if (deviceMode == 2) {
			useNewProtocol = true;
		} else {
			int devId = params.version;

			if (params.version >= 0x22A && params.version <= 0x22F)
				useNewProtocol = true;
			else
				useNewProtocol = false;
		}
		return err;
	}

	/**
	 * Measures the wall-clock milliseconds of one raw frame read; loadBrightnessTable passes this
	 * time to the native range lookup.
	 */
	private long captureTimed(long[] elapsed) {
		long startMs = 0;
		long err = 0;
		getStatus();
		startMs = System.currentTimeMillis();
		err = readImageChunks(rawImage, imageSize, 3000);
		elapsed[0] = System.currentTimeMillis() - startMs;
		return err;
	}

	@Override
	protected long getStatusCodeFor(boolean bParam) {
		result = 0;

		// Only sensor type 4 sends the control flag; every other type gets 4.
		if (sensorType == 4)
			result = sendControlFlag(bParam);
		else
			result = 4;

		return result;
	}

	private long updateCalibrator(int devMode, int devType) {
		int brightnessMode = -1;

		// Only mode 2 with type 4 selects brightness mode 3; other pairs leave the calibrator as
		// it is.
		if (devMode == 2 && devType == 4) {
			selectedLevel = exposureTable[5];
			brightnessMode = 3;
		}

		// currentMode is not updated here, so a matching pair replaces the calibrator on each
		// call.
		if (brightnessMode != -1 && brightnessMode != currentMode) {
			releaseCalibrator();
			calibrator = new BrightnessCalibrator(brightnessMode);
		}

		return 0;
	}

	private long releaseCalibrator() {
		if (calibrator != null) {
			calibrator.refresh();
			calibrator = null;
		}

		return 0;
	}

	@Override
	public long detectFinger(boolean bParam[]) {
		long err = 0;

		err = readFlag(bParam);
		// Any transfer failure becomes 2.
		err = (err == 0) ? err
				: 2;

		return err;
	}

	/**
	 * Calibrates brightness by setting the native default exposure, timing one raw frame read and
	 * asking native code for a 101-entry table for that time. The table is copied into
	 * brightnessTable and pushed back to native code. A failed lookup gives 3, and elapsedMs
	 * records the time even on failure.
	 */
	private long loadBrightnessTable(int captureMode, int devicetype) {
		long err = 0;
		long[] elapsed = new long[1];
		elapsed[0] = 0;

		int[] brightnessRange = new int[101];

		long bright = jniBrightnessUtilGetDefaultExposure(4, devicetype);
		err = setParameter(bright, 0);

		if (err == 0) {
			err = captureTimed(elapsed);
		}

		if (err == 0) {

			if (jniBrightnessUtilGetBrightnessRange(captureMode, devicetype,
					(int) elapsed[0], brightnessRange)) {
				for (int i = 0; i <= 100; i++)
					brightnessTable[i] = brightnessRange[i];

				jniSetBrightnessTable(brightnessTable);
			} else {
				err = 3;
			}
		}

		elapsedMs = elapsed[0];
		return err;
	}

	/**
	 * Without a detector it returns 2; FakeDetect.setup returns 0, so with a detector reserved
	 * always takes the new mode.
	 */
	private long setSensorMode(byte mode) {
		long err = 0;

		if (null != fakeDetect)
			err = fakeDetect.setup(this, 4, sensorType, 0x104,
					0x12C, mode, imageBuffer.sensorData, false);
		else
			err = 2;

		if (err == 0)
			reserved = mode;

		return err;
	}

	// Writes the sensor's startup register values, stopping at the first
	// failed transfer
	private long initRegisters() {
		// Each write is a one-byte vendor OUT transfer with request 0x22 and value 0x6E, the
		// register number as index; data has four bytes, but only the first is sent.
		result = 2;
		byte[] data = new byte[4];

		data[0] = (byte) 0x00;

		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x3, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x01;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x67, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x02;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x3, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x9D;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x4, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x48, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x49, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x01;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x05, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x02;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x3, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x12, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x05;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x13, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x80;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x14, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x15, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x01;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x3, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x35;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x4, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0xBB;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x5, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x44;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x4E, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x01;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0xB7, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x4C;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0xB8, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x3, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x59, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x00;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x68, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x47;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 106, data, 1);
		if (result != 0)
			return result;
		data[0] = (byte) 0x80;
		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 0x22,
				0x6E, 0x1B, data, 1);
		// The last transfer's code, 0 when every write succeeded.
		return result;
	}

	/**
	 * Mode 2 gives type 4 for productId 0x1000 or above and 2 below it; mode 1 gives 1; any other
	 * mode gives 0. The field is set as well as returned.
	 */
	private int detectSensorType() {

		int sensortype = 0x00;

		if (deviceMode == 2) {
			if (productId >= 0x1000) {
				sensortype = 4;
			} else {
				sensortype = 2;
			}
		} else if (deviceMode == 1) {
			sensortype = 1;
		}

		sensorType = sensortype;

		return sensortype;
	}

	// Reads the image in 4096-byte bulk chunks
	private long readImageChunks(byte[] picture, long length, long timeout) {
		long i, j, n, bytesRead, err, offset, last;
		byte[] buf;
		int bufSize = 4096;

		if (null == picture)
			return 3;

		// Prefills with 0xFF, so bytes not overwritten keep that value; picture must hold length
		// bytes.
		for (i = 0; i < length; i++)
			picture[(int) i] = (byte) 0xFF;

		if (getConnection() == null) {
			return ERROR_NOT_INITIALIZED;
		}

		buf = new byte[4096];
		offset = 0;
		// For 307200 bytes, n = 75 and last = 0, so 75 full chunks are read, and the final pass
		// breaks without a read.
		n = length / bufSize;
		last = length % bufSize;
		// The reset goes out before reading and the start command after it; the start command is
		// sent on the failure path too.
		err = sendReset();

		if (err != 0) {
			return err;
		}

		for (j = 0; j <= n; j++) {
			if (j == n) {
				bufSize = (int) last;

				if (bufSize == 0)
					break;
			}

			bytesRead = getConnection().bulkRead(bufSize, buf);

			if (bytesRead < 0) {
				Log.e("ValdaTor.Driver.Fdu03ISensor",
						"readData() fduUSBBulkRead() failed - exit");
				sendStart();
				return 2;
			}

			for (i = 0; i < bufSize; i++) {
				picture[(int) (offset + i)] = buf[(int) i];
			}

			offset += bufSize;
		}

		// A failed closing start command becomes 2.
		err = sendStart();

		if (err != 0)
			return 2;

		return (0);
	}

	/**
	 * For mode 2 with type 4, firmware from 0x1003 on passes the value to setLongParameter. Older
	 * firmware gets five one-byte register writes: a fixed 0x02, then the value's low four bytes,
	 * most significant first (for example, 0x00012345 gives 0x02, 0x00, 0x01, 0x23, 0x45). Every
	 * write is attempted, and any failure yields 51. Type 2 or any other mode gives 61, and other
	 * types in mode 2 give 2.
	 */
	private long writeBrightness(long brightness) {
		int i;
		byte data[] = new byte[1];
		byte value[] = new byte[5];
		byte reg[] = new byte[5];
		long err = 0;

		if (deviceMode == 2) {
			if (sensorType == 4) {

				if (productId < 0x1003)
					i = reg.length;
				else
					return setLongParameter(brightness);

				reg[0] = 0x03;
				reg[1] = 0x12;
				reg[2] = 0x13;
				reg[3] = 0x14;
				reg[4] = 0x15;
				value[0] = 0x02;
				value[1] = (byte) ((brightness & 0xFF000000) >> 24);
				value[2] = (byte) ((brightness & 0x00FF0000) >> 16);
				value[3] = (byte) ((brightness & 0x0000FF00) >> 8);
				value[4] = (byte) ((brightness & 0x000000FF));
				for (i = 0; i < reg.length; i++) {
					data[0] = value[i];

					if (getConnection().controlMessage(
							UsbConstants.USB_TYPE_VENDOR
									| UsbConstants.USB_DIR_OUT, 0x22, 0x6E,
							reg[i], data, 1) != 0)
						err = 51;
				}

				return err;
			} else if (sensorType == 2) {
				return 61;
			}
		} else {
			return 61;
		}

		return 2;
	}

	/**
	 * Type 4 in mode 2 returns 4 with nothing written. Otherwise mode 2 writes to index 0x30,
	 * while other modes raise a gain below 30 to 30 and write to index 0x32; a failed transfer
	 * gives 56.
	 */
	private long writeGain(int curGain) {
		byte[] data = new byte[4];

		if (deviceMode == 2) {
			if (sensorType == 4) {
				return 4;
			}

			data[0] = (byte) curGain;

			if (getConnection().controlMessage(
					UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
					0x22, 0x11, 0x30, data, 1) != 0)
				return 56;
		} else {
			if (curGain < 30)
				curGain = 30;

			data[0] = (byte) curGain;

			if (getConnection().controlMessage(
					UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
					0x22, 0x11, 0x32, data, 1) != 0)
				return 56;
		}

		return 0;
	}

	/**
	 * Vendor IN request 0x16 reading four bytes. Only the first byte is checked, and a value other
	 * than 0 or 1 leaves flag[0] unchanged; the transfer code is returned.
	 */
	private long readFlag(boolean flag[]) {
		byte value[] = new byte[4];

		result = getConnection().controlMessage(
				UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, 0x16, 1,
				0, value, 4);

		if (value[0] == 0x01)
			flag[0] = true;
		else if (value[0] == 0x00)
			flag[0] = false;

		return result;
	}

}
