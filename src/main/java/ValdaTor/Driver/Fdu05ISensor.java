/*
 * Drives a USB fingerprint sensor over a connection inherited from SensorBase, combining register
 * writes and control transfers in Java with native image routines from the jnisgfdu05 library.
 * setMode checks the device and then initDevice runs a fixed chain: default registers, a
 * TemplateParser built from the device parameters, native device init, a brightness table measured
 * from a timed capture, a FakeDetect detector, a frame buffer and a SmartCapture session, the
 * capture window, and the saved brightness and gain. The imageConfig object is the shared state:
 * it sizes the image buffers and holds the window, exposure and gain that later captures read
 * back. readImage and readBlock use the session made by initCapture, so they need that chain to
 * have succeeded; close releases buffers and ends the native handle.
 */
package ValdaTor.Driver;

import android.util.Log;

public class Fdu05ISensor extends SensorBase
{
	static
	{ 
		// The library loads when the class initializes, so the native methods below can be called
		// before any instance exists, including the jniIsensor_Create call in the field
		// initializer.
		System.loadLibrary("jnisgfdu05"); 
	}
	
	/**
	 * Instance field initializers run after super() and before the constructor body, so the native
	 * handle exists before initFields and applyImageConfig run.
	 */
	public long handle = createHandle();
	private boolean ready;
	/**
	 * mode is passed unchanged to the detector setup and to every session capture; brightnessIndex
	 * and gain are the limit and bit arguments for the native brightness lookup in
	 * loadBrightnessTable.
	 */
	private int mode, brightnessIndex, gain;
	private boolean autoCapture, autoExposure, calibrated, useLevelTable, fingerDetected;

	private DeviceInfo deviceInfo;
	private ImageConfig imageConfig;
	/**
	 * size is the block size for each bulk read in readImageData (76800 bytes as set here).
	 */
	ImageBuffer imageSize;
	/**
	 * Filled by captureImage during initDevice; its sensorData is handed to both the
	 * TemplateParser and the detector.
	 */
	DeviceParams params;	
	byte[] header;
	/**
	 * Wall-clock milliseconds of the last timed capture in measureCaptureTime, later copied into
	 * the frame buffer timeout.
	 */
	private long exposureTime;
	/**
	 * 101 entries, indexes 0 to 100, filled by loadBrightnessTable; setFlag and restoreSettings
	 * index it directly, so their index must stay in that range.
	 */
	private int[] brightnessTable;

	private SmartCapture session;
	/**
	 * Bounds of levelTable: computeLevelTable spreads values between them, and setParameter falls
	 * back to minLevel.
	 */
	private byte minLevel, maxLevel;
	private FakeDetect detector;
	/**
	 * 50 level values, largest at index 0, paired with the first 50 entries of brightnessTable in
	 * setParameter.
	 */
	byte[] levelTable;
	
	Settings timeouts;
	TemplateParser calibrator;
	SmartCapture.CaptureStatus frameBuffer;
	private boolean deviceInitialized; 
	
	private class DeviceInfo
	{
		int state;
		long vendorId, productId;
		/**
		 * Compared with 0x2203 in writeBrightness to choose between the two-byte parameter message
		 * and the register pair.
		 */
		long firmwareVersion;
		
		byte[] serialNumber = new byte[16];
	
	}
	
	/**
	 * Central capture configuration: the capture window (exposureLow and exposureHigh are used as
	 * the left and top margins), the frame size used for rotated output, exposure and gain, and
	 * the buffers sized from these.
	 */
	private class ImageConfig 
	{
		int bufferSize, captureWidth, captureHeight, frameWidth, frameHeight;
		long dataSize, exposureLow, exposureHigh;
		long timeout;
		int scale, flags, type;
		int pixelCount, offset, gain, exposure;
		
		/**
		 * imageBuffer holds captureWidth times captureHeight bytes; rawBuffer and workBuffer hold
		 * frameWidth times frameHeight bytes.
		 */
		byte[] imageBuffer, rawBuffer, workBuffer;
	}
	
	private class Settings
	{
		int delay;
	}
	
	private class ImageBuffer
	{
		int size;
	}
	
	private native long jniIsensor_Create();
	private native long jniIsensor_Terminate();
    private native long jniDoModify(byte[] imageIn, byte[] imageOut);
	private native long jniInitDevice(byte[] template, int type, long dataSize, int scale, int flags, long timeout, int gain, long exposureLow, long exposureHigh, int pixelCount, int captureWidth, int captureHeight, int bufferSize, int frameWidth, int frameHeight, int offset, int exposure);
    private native long jniBrightnessUtilGetDefaultExposure(int limit, int targetBits);
    private native boolean jniBrightnessUtilGetBrightnessRange(int targetBits, int formatBits, int sensorBits, int bufferSize, int[] result);
    private native void BlcPixelCompensation(byte[] imageBuffer, int channelCount, int lineStride, long exposureTime);
    private native int IprocUtilCheckImageQuality2(int averageValue, int blackLevel, byte[] imageBuffer);

	
	public Fdu05ISensor() 
	{
		super();
		initFields();
		// Runs after initFields, so gain ends at 5 here, not the 0 that initFields set.
		brightnessIndex = 6;
		gain = 5;
		timeouts = new Settings();
		// Passed as the value argument of every register write in writeRegister.
		timeouts.delay = 0x37; // 55
		
		imageSize = new ImageBuffer();
		imageSize.size = 0x12c00; // 76800
		ImageConfig setting = new ImageConfig();
		setting.exposure = 0x32; // 50
		setting.offset = 0;
		setting.gain = 8;
		setting.timeout = 500;
		setting.imageBuffer = null;
		setting.rawBuffer = null;
		// 1100 by 800 capture window and 300 by 400 frame, so applyImageConfig allocates 880000
		// bytes for imageBuffer and 120000 bytes each for rawBuffer and workBuffer.
		setting.captureWidth = 0x44c;
		setting.captureHeight = 0x320;
		setting.frameWidth = 0x12c;
		setting.frameHeight = 0x190;
		applyImageConfig(setting);
		initialized = true; 
	}
	
	public long createHandle()
	{
		return jniIsensor_Create();
	}
	
	@Override
	public long close()
	{
		// open() sends the init command with false and closes the USB connection before buffers
		// and fields are dropped. After close most fields are null, so the object cannot capture
		// again.
		open();
		releaseBuffers();
		releaseResources();
		timeouts = null;
		imageSize = null;
		return jniIsensor_Terminate();
	}
	
	@Override
	protected void finalize() 
	throws Throwable 
	{
		super.finalize();
	}
	
	/**
	 * Resets all driver state to defaults; the constructor calls it before applying its own image
	 * configuration.
	 */
	private void initFields()
	{
		deviceInfo = new DeviceInfo();
		// A state of -1 is the value before any device has been read.
		deviceInfo.state = -1;
		imageConfig = new ImageConfig();
		params = new DeviceParams();
		
		header = new byte[4];
		for (int j=0; j<4; j++) {
			header[j] = 0;
		}
		
		// Sized 0x65 (101) so indexes 0 to 100 are valid; initFrameBuffer reads up to index 100.
		brightnessTable = new int[0x65];
		for (int i=0; i<0x65; i++) {
			brightnessTable[i] = 0;
		}

		levelTable = new byte[0x32];
		autoExposure = true;
		ready = true;
		calibrated = false;
		exposureTime = 0;

		brightnessIndex = 6;
		gain = 0;
		
		detector = new FakeDetect();
		session = null;
		mode = 1;
		
		fingerDetected = false;
		autoCapture = true;
		lastResult = 0;
		
		calibrator = null;
		useLevelTable = true;
		minLevel = 0x08;
		maxLevel = 0x46;
		deviceInitialized = true;
		
		frameBuffer = null;
		
		imageSize = new ImageBuffer(); 
		imageSize.size = 0x12C00;
	}
	
	/**
	 * Session and detector are cleared or terminated before their references are dropped, so their
	 * own resources are released first.
	 */
	private void releaseResources() 
	{
		deviceInfo=null;
		imageConfig=null;
		params=null;
		header=null;
		brightnessTable=null;
		levelTable=null;
		if (session != null) {
			session.clearStatus();	
		}
		session=null;
		if (detector != null) {
			detector.terminate();	
		}
		detector=null;		
		imageSize=null;
		System.gc();
	}
	
	/**
	 * Returns 3 for a null config and 0 otherwise. Derived sizes override the copied ones:
	 * bufferSize becomes frameWidth times frameHeight and pixelCount becomes captureWidth times
	 * captureHeight, whatever the caller set.
	 */
	private long applyImageConfig(ImageConfig config) 
	{
		long result = 0;	
		if(config == null) 
		{
			result = 3;
		} else {
			imageConfig.type = config.type;
			imageConfig.timeout = config.timeout;
			imageConfig.offset = config.offset;
			imageConfig.exposure = config.exposure;
			imageConfig.dataSize = config.dataSize;
			imageConfig.gain = config.gain;
			imageConfig.exposureLow = config.exposureLow;
			imageConfig.exposureHigh = config.exposureHigh;
			imageConfig.pixelCount = config.pixelCount;
			imageConfig.captureWidth = config.captureWidth;
			imageConfig.captureHeight = config.captureHeight;
			imageConfig.bufferSize = config.bufferSize;
			imageConfig.frameWidth = config.frameWidth;
			imageConfig.frameHeight = config.frameHeight;	
			imageConfig.scale = config.scale;
			imageConfig.flags = config.flags;
			imageConfig.bufferSize = (imageConfig.frameWidth * imageConfig.frameHeight);
			
			imageConfig.rawBuffer = new byte[(imageConfig.bufferSize)];
			imageConfig.workBuffer = new byte[(imageConfig.bufferSize)];
			imageConfig.pixelCount = (imageConfig.captureWidth * imageConfig.captureHeight);
			imageConfig.imageBuffer = new byte[(imageConfig.pixelCount)];
		}
		return result;
	}
	
	private void releaseBuffers()
	{
		if (imageConfig != null) {
			imageConfig.workBuffer = null;
			imageConfig.rawBuffer = null;
			imageConfig.imageBuffer = null;
		}
		System.gc();		
	}
	
	/**
	 * Every step runs only while status is still 0, and the order matters. calibrator must exist
	 * before jniInitDevice and before loadBrightnessTable and setParameter fetch its template, and
	 * applyTemplateSize must change the window before applySensorSize writes it. initRegisters
	 * always returns 0, so the first check always passes.
	 */
	private long initDevice() 
	{
		long status = initRegisters();
		if (status == 0L) {
			this.captureImage(this.params);
		}
		if (status == 0L) {
			// Its return value is not checked here, so a failed template load still continues into
			// jniInitDevice.
			openDriver();
			status = jniInitDevice(calibrator.getRawBytes(), imageConfig.type, imageConfig.timeout, imageConfig.offset, imageConfig.exposure, imageConfig.dataSize, imageConfig.gain, imageConfig.exposureLow, imageConfig.exposureHigh, imageConfig.pixelCount, imageConfig.captureWidth, imageConfig.captureHeight, imageConfig.bufferSize, imageConfig.frameWidth, imageConfig.frameHeight, imageConfig.scale, imageConfig.flags);			
			if(status == 0L) {
				TemplateParser.TemplateData templateData = calibrator.fetchTemplate();
				applyTemplateSize(templateData);
			}
		}
		if (status == 0L) {
			status = initCapture();
		}
		if (status == 0L) {
			status = applySensorSize();
		}
		if (status == 0L) {
			reset();
		}
		if (status == 0L) {
			restoreSettings();
		}
		return status;
	}

	/**
	 * For exposure 50 the brightness comes from brightnessTable[50]. Any exposure below 50 also
	 * uses index 50 for the brightness register, while setFlag still receives the raw exposure as
	 * its table index.
	 */
	private long restoreSettings()
	{
		long result = 0;
		int exposure = imageConfig.exposure;
		long brightness;
		if (exposure < 0x32) {
			brightness = (long) (brightnessTable[0x32]);
		} else {
			brightness = (long) (brightnessTable[exposure]);
		}
		// the gain is read before setFlag, which may change it
		int gainValue = imageConfig.gain;
		this.setFlag(exposure, false);
		this.setLevelThreshold(gainValue);
		writeBrightness(brightness, true);
		writeExposure(gainValue, true);
		return result;
	}

	/**
	 * Builds the parser from params.sensorData, so captureImage must have filled params first.
	 * Returns 2 when loadTemplate fails.
	 */
	private long openDriver()
	{
		long result = 0L;
		boolean[] buffer = new boolean[1];
		buffer[0] = false;
		calibrator = new TemplateParser(this, params.sensorData);
		if ( calibrator.loadTemplate(buffer) ) {
			result = 0;
		} else {
			result = 2;
		}
		return result;
	}
	
	/**
	 * Steps run in order and each needs the one before: the brightness table feeds the detector
	 * setup and the frame buffer histogram, and the session wraps the detector and frame buffer.
	 * An existing session is kept, not replaced.
	 */
	private long initCapture() 
	{
		long result = 0;
		if (result == 0) {
			computeLevelTable();
			result = loadBrightnessTable(brightnessIndex, gain);			
		}
		if (result == 0) {
			result = detector.setup(this, brightnessIndex, gain, imageConfig.frameWidth, imageConfig.frameHeight, mode, params.sensorData, false);
		}
		if (result == 0) {
			result = initFrameBuffer();			
		}
		if(result == 0) {
			if (session == null) { 
				session = new SmartCapture(detector, frameBuffer);
			}
		}	
		return result;
	}
	
	/**
	 * With bufferSize 120000 (300 by 400), imageData gets 360000 bytes and imageWidth becomes
	 * computeSize() + 360000 - 1. imageHeight is fixed at 2.
	 */
	private long initFrameBuffer() 
	{
		long result = 0;
		int width = imageConfig.bufferSize * 3;
		int height = SmartCapture.CaptureStatus.computeSize();
		height += width;
		height = height - 1;
		width = 2;
		frameBuffer = new SmartCapture.CaptureStatus();
		frameBuffer.imageData = new byte[(imageConfig.bufferSize * 3)];
		frameBuffer.imageWidth = height;
		frameBuffer.imageHeight = width;
		frameBuffer.timeoutMillis = exposureTime;
		frameBuffer.retryCount = 11;
		// Samples every tenth table entry, indexes 0, 10, up to 100, which fits the 101-entry
		// table.
		for (int i=0; i<frameBuffer.retryCount; i++) {
			frameBuffer.histogram[i] = brightnessTable[i * 10];
		}
		frameBuffer.threshold = imageConfig.frameHeight;
		frameBuffer.rotation = imageConfig.frameWidth;
		frameBuffer.offset = imageConfig.bufferSize;
		frameBuffer.flags = 3;
		return result;
	}
	
	/**
	 * Replaces the window origin and size with the template header, and recomputes pixelCount.
	 * imageBuffer keeps its earlier length.
	 */
	private void applyTemplateSize(TemplateParser.TemplateData template)
	{
		imageConfig.exposureLow = template.header.left;
		imageConfig.exposureHigh = template.header.top;
		imageConfig.captureWidth = template.header.width;
		imageConfig.captureHeight = template.header.height;
		imageConfig.pixelCount = (imageConfig.captureWidth * imageConfig.captureHeight);
	}
	
	private long applySensorSize()
	{
		long result = 0;		
		setWindow((int) imageConfig.exposureLow, (int) imageConfig.exposureHigh, imageConfig.captureWidth, imageConfig.captureHeight);
		return result;
	}

	/**
	 * Copies the current frame size, offset, exposure, gain and timeout into params and writes the
	 * gain register. The status returned is that of writeGain; the readDeviceInfo status is
	 * overwritten.
	 */
	@Override
	public long captureImage(DeviceParams params)
	{
		long result = 0;
		params.deviceType = 0x3BD;
		params.portNumber = 0;
		params.imageWidth = imageConfig.frameWidth;
		params.imageHeight = imageConfig.frameHeight;
		params.sensorBufferSize = imageConfig.offset;
		params.brightness = imageConfig.exposure;
		params.gain = imageConfig.gain;
		params.resolution = (int) imageConfig.timeout;
		CaptureParams captureParams = new CaptureParams();
		result = readDeviceInfo(captureParams);
		params.version = captureParams.length;
		result = writeGain(params.gain);
		params.result = 0;
		return result;
	}
	
	private long setExposure(long exposure)
	{
		long result = 0;
		result = setExposureValue(exposure);
		return result;
	}

	private long setExposureValue(long exposureTime)
	{
		long result = 0;
		result = setLongParameter(exposureTime);
		return result;
	}
	
	/**
	 * With minLevel 8 and maxLevel 70 the step is 62 / 50 = 1.24. Index 49 gets 8 + 1.24 = 9 after
	 * the byte cast, and index 0 gets 8 + 62 = 70, so values fall as the index rises.
	 */
	private void computeLevelTable()
	{		
		int level = 0x32; // 50
		int j = 1;
		float diffLevel = maxLevel - minLevel;
		diffLevel = diffLevel / level;
		
		for(int i = (level-1); i >= 0; i--) {
			float targetLevel = diffLevel * j;
			levelTable[i] = (byte) (minLevel + targetLevel);
			j++;
		}
	}
	
	/**
	 * Asks the native code for a default exposure, writes it, times one capture, then asks for a
	 * 101-entry brightness range from that time and the template width. Returns 3 if the range
	 * lookup fails. exposureTime is set on every path, to 0 if the capture was never timed.
	 */
	private long loadBrightnessTable(int limit, int targetBits)
	{
		long result = 0L;
		long[] outputBits = new long[1];
		outputBits[0] = (long)(0);
		int[] brightnessRange = new int[0x65];
		long exposureValue = jniBrightnessUtilGetDefaultExposure(limit, targetBits);
		long status = setExposureValue(exposureValue);
		if (status == 0) {
			status = measureCaptureTime(outputBits);
		}
		if (status == 0 ) {
			boolean flag = jniBrightnessUtilGetBrightnessRange(limit, targetBits, (int)outputBits[0], calibrator.fetchTemplate().width, brightnessRange);
			if (flag) {
				for (int i=0; i<=0x64; i++) {
					brightnessTable[i] = brightnessRange[i];				
				}	
				
			} else {
				status = 3L;
			}
		}
		exposureTime = outputBits[0];
		return status;
	}

	/**
	 * Returns 3 for a null array. getStatus is sent before the first capture. The time stored is
	 * that of the last capture only.
	 */
	private long measureCaptureTime(long[] outputBits)
	{
		if (outputBits == null) {
			return 3;
		}
		long status = 0;
		long captureTime = 0;
		int attempts = 0;
		getStatus();
		// a lined image is captured once more, at most two captures in all
		do {
			attempts++;
			long startTime = System.currentTimeMillis();
			status = captureRawImage(imageConfig.imageBuffer, imageConfig.pixelCount, false);
			long endTime = System.currentTimeMillis();
			captureTime = endTime - startTime;
			if ( detector != null ) {
				boolean flag2 = detector.IsLinedImage(imageConfig.captureWidth, imageConfig.captureHeight, imageConfig.imageBuffer);
				if (!flag2) {
					attempts = 2;
				}					
			} else {
				attempts = 2;					
			}
		} while (attempts < 2);
		outputBits[0] = captureTime;
		return status;
	}

	/**
	 * opt is the exposure value and value is unused. When opt exceeds the template width, opt is
	 * capped at that width and the level is taken from the first of the first 50 table entries
	 * that is at or below the original opt. Otherwise the level stays minLevel. dataSize keeps the
	 * uncapped value.
	 */
	@Override
	public long setParameter(long opt, long value)
	{
		long result = 0;
		long exposureLevel = opt;
		if (useLevelTable) {
			byte level = minLevel;
			TemplateParser.TemplateData templateData = calibrator.fetchTemplate();
			// calibrator must be set, so this is only reachable after openDriver.
			if(opt > templateData.width) {
				opt = templateData.width;
				int i = 0;
				while(true) {
					if(i < 0x32) {
						if(exposureLevel < (long)brightnessTable[i]) {
							i++;
							continue;
						} else {
							level = levelTable[i];
						}
					}
					break;
				}
			}
			result = setLevelThreshold(level);
		}
		if(result == 0) {
			result = setExposure(opt);
		}
		if(result == 0) {
			imageConfig.dataSize = exposureLevel;
		}
		return result;
	}

	@Override
	public long copyEnabled(boolean[] ready)
	{
		long result = 0;
		if(ready == null) {
			result = 3;
		}
		if(result == 0) {
			ready[0] = fingerDetected;
		}
		return result;
	}
	
	@Override
	public long setFlag(int parameter, boolean updateConfig)
	{
		long result = 0;
		long exposure = this.lookupBrightness(parameter);
		result = setParameter(exposure, -1L);
		if (result == 0 && updateConfig) {
			imageConfig.exposure = parameter;
		}
		return result;
	}
	
	private long lookupBrightness(int index)
	{
		long result = 0L;
		result = (long) brightnessTable[index];
		return result;
	}
	
	@Override
	public long captureWithSession(byte[] buffer, boolean rotate, boolean smoothed, int[] width, int[] height, boolean[] success)
	{
		if (buffer == null) {
			return 3;
		}
		long result = 0L;			
		long status = processImage(imageConfig.imageBuffer, smoothed ,false);
		if (status != 0) {
			return 52;
		}
		int widthResult;
		int heightResult;
		if (!rotate) {
			widthResult = (imageConfig.captureWidth);
			heightResult = (imageConfig.captureHeight);			
			int bufSize = (imageConfig.pixelCount);
			if (buffer.length < bufSize) {
				bufSize = buffer.length; 	
			}
			for (int i=0; i<bufSize; i++) {
				buffer[i] = imageConfig.imageBuffer[i]; 
			}
			status = result;	
		} else {
			widthResult = (imageConfig.frameWidth);
			heightResult = (imageConfig.frameHeight);
			status = modifyImage(imageConfig.imageBuffer, buffer);
		}
		if (width != null) {
			width[0] = widthResult;
		}
		if (height != null) {
			height[0] = heightResult;
		}
		if (success != null) {
			success[0] = rotate; 
		}
		return status;
	}

	@Override
	public long extractTemplate(byte[] input, boolean ghosting, int[] width, int[] height, boolean[] success)
	{
		return captureWithSession(input, ghosting, false, width, height, success);
	}

	void reset() 
	{
	}
	
	/**
	 * Writes register 50 and records the value as imageConfig.gain only when the write returned 0.
	 */
	public long setLevelThreshold(int gain)
	{
		long status = writeGain(gain);
		long result = status;
		if (status == 0) {
			imageConfig.gain = gain;
			result = 0;
		}
		return result;
	}

	@Override
	public long setMode(long deviceParams)
	{
		if(getConnection() == null) {
			lastResult = ERROR_NOT_INITIALIZED;
			return ERROR_NOT_INITIALIZED;
		}
		lastResult = getConnection().initialize();
		if(lastResult == 0) {
			// only product id 0x2200 is accepted; any other device is closed again and returns 61
			// before its setup is read.
			if(getConnection().getUsbDevice().getProductId() != 0x2200) {
				open();
				lastResult = 61L;
				return 61L;
			}
			deviceInfo.firmwareVersion = getFirmwareVersion();
			deviceInfo.vendorId = getConnection().getUsbDevice().getVendorId();
			deviceInfo.productId = getConnection().getUsbDevice().getProductId();
			lastResult = initDevice();
			if(lastResult != 0)
				open();
		} else {
			open();
		}
		if(getStatus() != 0L)
			getStatusCode();
		return lastResult;
	}
	
	@Override
	public long open()
	{
		if(getConnection() == null) {
			lastResult = ERROR_NOT_INITIALIZED;
			return ERROR_NOT_INITIALIZED;
		} else {
			sendInitCommand(false);
			getConnection().close();
			lastResult = 0L;
			return 0L;
		}
	}

	@Override
	public long getStatus()
	{
		return startCapture();
	}
	
	@Override
	public long getStatusCode()
	{
		enableSensor();
		initRegisters();
		return applySensorSize();
	}

	@Override
	public long readImage(byte[] image)
	{
		lastResult =  captureSessionImage(image, autoCapture);
		return lastResult;
	}

	/**
	 * session is created in initCapture, so this needs a successful initDevice. disableLed runs
	 * after every capture, whatever its status.
	 */
	public long captureSessionImage(byte[] output, boolean autoRotate)
	{
		long status = 0;
		session.beginCapture(mode, true);
		status = session.captureImage(output, mode, imageConfig.exposure, imageConfig.dataSize, true, autoExposure, autoRotate);
		session.disableLed();
		return status;
	}
	
	@Override
	public void sendCommand(byte command, byte value)
	{
		long result = 4L;
		switch(command) {
			case 0:
			case 1:
			case 6:
			case 7:
			case 8:
			case 20:
            	break;

			case 2:
				break;
		
			case 3:
				break;
		
			case 4:
				break;
			
			case 5:
				if(value != 0)
					autoCapture = true;
				else
					autoCapture = false;
				break;
		
			case 119:
				getStatusCode();
				break;
		
			default:
				result = 3L;
				break;
		}
	}

	@Override
	public long readBlock(byte[] block, long size, long output, long input)
	{
		return captureImageEx(block, size, output, input, true);
	}	

	private long captureImageEx(byte[] image, long timeout, long dataSize, long quality, boolean autoRotate)
	{

		Log.d("ValdaTor.Driver.Fdu05ISensor2", "getImageEx()");
		DeviceParams params = new DeviceParams();
		// quality is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
		if(quality > 0x64)
			quality = 0x64;
		if(quality < 0L)
			quality = 0L;
		
		captureImage(params);
		long frameWidth = params.imageWidth;
		long frameHeight = params.imageHeight;
		if(!autoExposure) {
			frameWidth = (long) imageConfig.captureWidth;
			frameHeight = (long) imageConfig.captureHeight;
		}
		
		long status = 0;
		session.beginCapture(mode, false);
		long startTime = System.currentTimeMillis();
		boolean timeouted = false;
		// Repeats until a capture scores at least quality or the elapsed time reaches timeout.
		// With timeout 0, one failing attempt ends the loop and returns 0x36 (54).
		do {
			status = session.captureImage(image, mode, imageConfig.exposure, imageConfig.dataSize, false, autoExposure, autoRotate);
			if(status == 0L) { 
				int qualityValue = IprocUtilCheckImageQuality2((int)frameWidth, (int)frameHeight, image);
				if(qualityValue >= (int)quality) {
					status = 0L;
					break;
				}
			}
			long endTime = System.currentTimeMillis();
			timeouted = ((endTime - startTime) >= timeout)? true : false;
		} while ( ! timeouted );
		session.disableLed();
		if(timeouted) {
			status = 0x36L;
		}
		return status;
	}

	private long initRegisters()
	{
		return writeDefaultRegisters();
	}

	private long processImage(byte[] output, boolean smoothed, boolean modify)
	{
		long result = 0;
		// Below a dataSize of 0x2bc (700) the smoothed capture is forced. For example, a dataSize
		// of 500 makes smoothed true even when the caller passed false.
		if(imageConfig.dataSize < 0x2bcL || smoothed) {
			smoothed = true;
		} else {
			smoothed = false;			
		}
		if (result == 0) {
			result = captureBlock( imageConfig.imageBuffer, (long) imageConfig.pixelCount, smoothed );
		}
		if (result == 0) {
			BlcPixelCompensation(imageConfig.imageBuffer, imageConfig.captureWidth, imageConfig.captureHeight, imageConfig.dataSize);
			if (modify) {
				modifyImage(imageConfig.imageBuffer, output);				
			} else {
				for (int i=0; i < (long) imageConfig.pixelCount; i++) {
					output[i] = imageConfig.imageBuffer[i];
				}
			}
		}
		return result;		
	}
	
	private long modifyImage(byte[] imageIn, byte[] imageOut)
	{
		return jniDoModify(imageIn, imageOut);
	}

	private long captureBlock(byte[] image, long length, boolean smoothed)
	{
		long result = 0;
		result = captureRawImage(image, length, smoothed);
		return result;
	}

	/**
	 * The left register counts from the far edge of a 1600-wide sensor. For a margin of 0 and
	 * width 1100 it writes 1600 - 1100 = 500.
	 */
	public void setWindow(int leftMargin, int topMargin, int width, int height)
	{
		int left = 1600 - (leftMargin + width);
		writeWindowRegisters(left, topMargin, width, height);
		getStatus();
	}

	/**
	 * Shift binds tighter than &, so each pair holds the high then low byte. 500 gives 1 and 0xF4,
	 * and width 1100 + 3 = 1103 gives 4 and 0x4F. The default registers 67 and 68 (0x643 = 1603)
	 * and 71 and 72 (0x4B3 = 1203) follow the same plus-3 rule for 1600 by 1200.
	 */
	void writeWindowRegisters(int leftMargin, int topMargin, int width, int height)
	{
		writeRegister(65, 255 & leftMargin >> 8);
		writeRegister(66, 255 & leftMargin >> 0);
		width += 3;
		writeRegister(67, 255 & width >> 8);
		writeRegister(68, 255 & width >> 0);
		writeRegister(69, 255 & topMargin >> 8);
		writeRegister(70, 255 & topMargin >> 0);
		height += 3;
		writeRegister(71, 255 & height >> 8);
		writeRegister(72, 255 & height >> 0);
	}
	
	@Override
	public long detectFinger(boolean[] buffer)
	{
		long result = 0;
		long status = readStatus(buffer);
		if (status != 0) {
			result = 2;
		}
		return result;
	}
	
	/**
	 * Writes a fixed register sequence and always returns 0, whatever each write reported.
	 * Register 3 is written at the start with 2 and near the end with 5.
	 */
	private long writeDefaultRegisters()
	{
		writeRegister( 3, 2);
		writeRegister( 4, 0x81);
		writeRegister( 5, 0xa);
		writeRegister( 8, 0);
		writeRegister( 9, 0x11);
		writeRegister( 10, 0x11);
		writeRegister( 16, 0x11);
		writeRegister( 17, 0x23);
		writeRegister( 18, 0x85);
		writeRegister( 19, 0);
		writeRegister( 20, 0x27);
		writeRegister( 22, 0xb6);
		writeRegister( 48, 1);
		writeRegister( 49, 0xc0);
		writeRegister( 50, 8);
		writeRegister( 65, 0);
		writeRegister( 66, 0);
		writeRegister( 67, 6);
		writeRegister( 68, 0x43);
		writeRegister( 69, 0);
		writeRegister( 70, 0);
		writeRegister( 71, 4);
		writeRegister( 72, 0xb3);
		writeRegister( 73, 0);
		writeRegister( 74, 0x20);
		writeRegister( 75, 0);
		writeRegister( 76, 0);
		writeRegister( 77, 0);
		writeRegister( 78, 0);
		writeRegister( 96, 0xb);
		writeRegister( 97, 0x16);
		writeRegister( 98, 0x32);
		writeRegister( 99, 0x80);
		writeRegister( 113, 8);
		writeRegister( 128, 0xf8);
		writeRegister( 129, 6);
		writeRegister( 144, 0xaa);
		writeRegister( 145, 8);
		writeRegister( 146, 0x10);
		writeRegister( 147, 0x40);
		writeRegister( 148, 4);
		writeRegister( 149, 1);
		writeRegister( 150, 2);
		writeRegister( 151, 8);
		writeRegister( 152, 0x10);
		writeRegister( 153, 8);
		writeRegister( 154, 3);
		writeRegister( 155, 0xb0);
		writeRegister( 156, 8);
		writeRegister( 157, 0x24);
		writeRegister( 158, 0x30);
		writeRegister( 183, 0x15);
		writeRegister( 184, 0x28);
		writeRegister( 185, 4);
		writeRegister( 3, 5);
		writeRegister( 165, 0);
		writeRegister( 166, 0);
		writeRegister( 167, 0);
		writeRegister( 168, 0);
		
		return 0L;
	}

	/**
	 * Sends request code 34 with request type 64, the register number as index and one data byte.
	 * The result is kept in lastResult too. getConnection() must be non-null.
	 */
	private long writeRegister(int index, int param)
	{
		lastResult = 2L;
		byte[] params = new byte[4];
		params[0] = (byte)param;
		lastResult = getConnection().controlMessage(64, 34, timeouts.delay, index, params,1);
		return lastResult;
	}
	
	private long enableSensor() 
	{
		long status = getConnection().controlMessage(64, 20, 0, 0, null, 0);
		if ( status != 0L ) {
			return 2L;			
		}
		return 0L;
	}
	
	private void saveRawImage(String name, byte[] image)
	{
	}
	
	/**
	 * Returns 3 for a null image, else the power-mode or sendStart status if nonzero, else the
	 * read status. length + 511 rounded down to a multiple of 512 rounds length up. For example,
	 * 880000 becomes 880128.
	 */
	private long captureRawImage(byte[] image, long length, boolean imageQuality)
	{
		long result = 0L;
		long imageSize = length + 511;
		if (image == null) {
			return 3L;			
		}
		long status = setPowerMode(imageQuality);
		if (status != 0L ) {
			return status;
		}
		status = readImageData(image, (int) (imageSize - (imageSize%0x200)), this.imageSize.size);
        String fileKey = "finger_" + imageConfig.captureWidth +"_"+ imageConfig.captureHeight + "_" + System.currentTimeMillis() +".raw";		
        saveRawImage(fileKey, image);
		long stopStatus = sendStart();
		if (stopStatus != 0L) {
			return stopStatus;
		}
		return status;
	}
	
	/**
	 * true sends request 3 and false request 1; any nonzero transfer status becomes 2.
	 */
	protected long setPowerMode(boolean isIdle)
	{
		int value = isIdle ? 3 : 1;
		long status = getConnection().controlMessage(0x40, value, 0, 0, null, 0);
		if (status != 0L) {
			return 2L;
		}
		return 0L;
	}

	/**
	 * Reads in blocks until length bytes arrive. With length 880128 and blockSize 76800 that is
	 * eleven full blocks and one of 35328 bytes, if every read is full.
	 */
	private long readImageData(byte[] output, int length, int blockSize)
	{
		long result = 0L;
		int offset = 0;
		byte[] buf = new byte[blockSize];
		int size = length;
		do {
			if (size <= 0)
				break;
			int readSize = size;
			// each read asks for at most blockSize bytes; a count of 0 or less stops with 0x35 (53),
			// and data already read stays in output.
			if (readSize >= blockSize) {
				readSize = blockSize;
			}
			int bytesRead = (int)getConnection().bulkRead(readSize, buf);
			if (bytesRead <= 0) {
				result = 0x35L;
				break;
			}
			for (int i=0; i<bytesRead; i++) {
				output[offset + i] = buf[i];
			}
			offset += bytesRead;
			size -= bytesRead;			
		} while (true);
		return result;
	}
	
	/**
	 * Byte 0 equal to 0 sets true and 1 sets false; any other value leaves buffer[0] unchanged.
	 * The returned value is the transfer status.
	 */
	private long readStatus(boolean[] buffer)
	{
		byte[] params = new byte[4];
		lastResult = getConnection().controlMessage(0xC0, 0x16, 0, 0, params, 4);
		if(params[0] == 0)
			buffer[0] = true;
		else if(params[0] == 1)
			buffer[0] = false;
		return lastResult;
	}

	/**
	 * forceWrite is not used; the value goes to register 50 exactly as writeGain writes it.
	 */
	private long writeExposure(int exposure, boolean forceWrite)
	{
		long result = 0;
		result = writeGain(exposure);
		return result;
	}
	
	private long writeGain(int value)
	{
		long result = 0;
		result = writeRegister(50, 0xff & value);
		return result;
	}

	/**
	 * forceUseOldWay true always uses the register pair. Otherwise firmware 0x2203 or later sends
	 * a two-byte parameter message instead. Brightness 0x1C0 writes 1 to register 48 and 0xC0 to
	 * register 49, the values the default registers set.
	 */
	private long writeBrightness(long brightness, boolean forceUseOldWay)
	{
		long result = 0;
		int msb, lsb;
		if (!forceUseOldWay) {			
			if(deviceInfo.firmwareVersion >= 0x2203L) {
				result = setLongParameter(brightness);
				return result;
			}
		}
		msb = (byte)((brightness & 0xFFFF) >> 8);
		lsb = (byte)(brightness & 0xFF);
		long status = writeRegister(48, msb);
		if (status == 0) {
			status = writeRegister(49, lsb);
		}
		result = status;
		return result;
	}

	/**
	 * Sends the low 16 bits as high byte then low byte in a 4-byte payload with request 64. Any
	 * nonzero status becomes 0x33 (51).
	 */
	@Override
	protected long setLongParameter(long brightness)
	{
		long result = 0L;
		long status = 0;
		byte[] parameters = new byte[4];
		parameters[0] = (byte) ((brightness & 0xFFFF) >> 8);
		parameters[1] = (byte) (brightness & 0xFF);
		status = getConnection().controlMessage(0x40, 64, 0, 0, parameters, 4);
		if (status != 0) {
			result = 0x33L;
		}
		return result;
	}

	/**
	 * Sends request 5 with value 1; any nonzero status becomes 0x33 (51).
	 */
	public long startCapture()
	{
		long status = 0L;	
		status = getConnection().controlMessage(0x40, 5, 1, 0, null, 0);
		if (status != 0) {
			status = 0x33L;
		}			
		return status;
	}	

	@Override
	public long uploadData(byte[] dest, int length, boolean finalize)
	{
		return readFrameBlocks(0, dest, length, finalize);
	}

	/**
	 * Moves size bytes in chunks of at most 0x1000, with index offset + count + 0x2000. A size of
	 * 10000 gives chunks of 4096, 4096 and 1808 at indexes 0x2000, 0x3000 and 0x4000. The first
	 * failing transfer returns 0x33. A size of 0 still makes one empty transfer.
	 */
	public long readFrameBlocks(int count, byte[] buffer, int size, boolean adjust)
	{
		boolean finished = false;
		int offset = 0;
		int offset1 = 0;
		while (!finished) {
			// adjust chooses request type 0x40 or 0xc0 for every chunk.
			int requestType = adjust ? 0x40 : 0xc0;
			int value = 8;
			int readSize;
			if (size > 0x1000) {
				readSize = 0x1000;
				offset1 = offset1 + 0x1000;
				size = size - 0x1000;
			} else {
				readSize = size;
				offset1 = offset1 + size;
				size = 0;
				finished = true;
			}			
			byte[] data = new byte[readSize];			
			int index = 0;
			int systemOffset = offset + count + 0x2000;
			lastResult = getConnection().controlMessage(requestType, value, index, systemOffset, data, readSize);
			if (lastResult != 0) {
				return 0x33;
			}			
			for (int i=0; i<readSize; i++) {
				buffer[offset + i] = data[i];
			}
			offset += readSize;
		}
		return 0;
	}
}
