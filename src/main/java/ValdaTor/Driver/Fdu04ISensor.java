/*
 * Drives a USB image capture device through vendor control transfers and bulk reads, and uses a
 * native library (loaded in the static block) for image geometry, device init and cropping.
 * setMode has to run first. It initializes the connection and accepts only product id 8192. It
 * then reads the firmware version into deviceId and classifies it into modelType, which selects
 * the register script, the brightness path and the read path everywhere else. initCapture sends
 * that script, reads the sensor info and calibration, runs the native device init and, for model
 * 4, builds brightnessTable plus a LegacyCapture around a FakeDetect. Most methods store their
 * last status in the shared result field, and brightness levels 0..100 are mapped to exposure
 * values before they reach the device.
 */
package ValdaTor.Driver;

import java.nio.ByteBuffer;

public class Fdu04ISensor extends DeviceDriver 
{
  static {
    // This must load before any instance exists, because the sensorHandle field initializer calls
    // a native method.
    System.loadLibrary("jnisgfdu04");
  } 
  private native long jniIsensor_Create();
  private native long jniIsensor_Terminate();
  private native long jniInitParametersOfImage(int model);
  private native long jniSetImageCoordinates(int model);
  private native long jniSetImageWidthHeight(int model);
  private native long jniDoModify(byte[] data_in, byte[] data_out);
  private native long jniInitDevice(byte[] data_in);
  private native long BrightnessUtilGetDefaultExposure(int model, int i );
  private native boolean BrightnessUtilGetBrightnessRange(int model, int iExp, int acquireTime, int[] lTable);
    
  /**
   * Field initializers run before the constructor body, so the native sensor is created before any
   * of the defaults below are set.
   */
  public long sensorHandle = createSensor();
  /**
   * When true, readImage takes the readFrameRaw path; otherwise it takes readFrameData. Only
   * sendCommand with command 5 changes it.
   */
  private boolean fastRead = true;
  private int vendorId;
  private int productId;
  /**
   * Gets the 40 bytes read by readBytes in initCapture. Only the first 20 entries are filled, one
   * per byte pair. The non-model-4 branch of getBrightnessValue turns them into a level ladder.
   */
  private byte[] infoBuffer;
  /**
   * Byte size of a full 640x480 frame, 307200. readFrameBlock and extractTemplate read and copy
   * this many bytes.
   */
  private int frameSize;
  private int sensorWidth;
  private int sensorHeight;
  /**
   * Stays true in the shown code, so initCapture always loads calibration and runs jniInitDevice.
   * It is also passed to the capture and template paths.
   */
  private boolean needsDeviceInit;
  private int cropWidth;
  private int cropHeight;
  /**
   * Allocated once in initCapture at frameSize bytes. Every readFrameBlock call in this class
   * reads into it.
   */
  private byte[] imageBuffer;
  /**
   * 64*96 = 6144 bytes per bulk read, so a 307200-byte frame takes exactly 50 reads.
   */
  private int chunkSize;
  private int fullWidth;
  private int fullHeight;
  private DeviceParams deviceParams;
  private Calibration calibration;
  private LegacyCapture link;
  private long lastElapsed;
  /**
   * Four bytes read by readCalibration. setBrightnessLevel scales each one by a fraction before
   * writing it back.
   */
  private byte[] brightnessBytes;
  /**
   * Set only when loadBrightnessBytes reads the four bytes successfully. While it is false,
   * setBrightnessLevel writes nothing and returns 0.
   */
  private boolean brightnessValid;
  /**
   * Holds one exposure value per brightness level 0..100, filled by calibrateExposure. It stays
   * all zero until calibration succeeds.
   */
  private int[] brightnessTable;
  /**
   * Used as wValue of the gain transfer in writeGain. 0x6e equals the 110 that writeRegister sends
   * as wValue.
   */
  private byte addressByte;
  private FakeDetect detector;
  /**
   * The exposure last sent successfully through setParameter or setFlag. readBulk passes it to the
   * capture object.
   */
  private long exposureValue;
  /**
   * Firmware version read in setMode. classifyModel, isBulkCapable, getStatus and configureModel
   * all compare it against thresholds around 8192..8200.
   */
  private long deviceId;

  /* Record Type */
  private class Range {
    private int min;
    private int max;
    Range(){
      min = 0;
      max = 0;
    }
  }
  
  /**
   * Holds four min/max pairs. initCapture passes it to loadCalibration, which overwrites all eight
   * values from the device, so the constructor defaults apply only until that read succeeds.
   */
  private class Calibration {
    private Range first;
    private Range second;
    private Range third;
    private Range fourth;
    Calibration(){
      first = new Range();
      second = new Range();
      third = new Range();
      fourth = new Range();
    }
  }
  
  private int modelType;
  /**
   * Sets driver defaults only and does no device I/O. index starts at 50, the middle of the 0..100
   * brightness range, and initCapture later applies it through setFlag.
   */
  public Fdu04ISensor() {
    initialized = true;
    modelType = 0;
    result = 0;

    imageBuffer = null;
    buffer = null;

    index = 50;
    length = 0;
    flags = 0;
    vendorId = 0;
    productId = 0;
    pendingFlag = false;
    deviceId = 0;
    reserved = 1;

    // Its length of 40 also bounds the copy into the 26-slot level ladder in getBrightnessValue.
    infoBuffer = new byte[40];       // Sensor Information
    frameSize = (640*480);           // Full Image Size
    fullWidth = 640;                 // FULL Image Width
    fullHeight = 480;                // FULL Image Height
    sensorWidth = 258;               // Sensor Width
    sensorHeight = 336;              // Sensor Height
    needsDeviceInit = true;          // Need Device Init ( calibration )
    cropWidth = 258;                 // CROP Image Width
    cropHeight = 336;                // CROP Image Height
    // 6144 divides 307200 exactly, which readChunks relies on to end with total at zero.
    chunkSize = (64*96);             // Chunk Size 
    
    deviceParams = new DeviceParams();

    // These defaults are replaced by loadCalibrationData whenever needsDeviceInit is set and the
    // 32-byte read succeeds.
    calibration = new Calibration();  // DeviceInit Parameters
    calibration.first.min = 193;
    calibration.first.max = 92;
    calibration.second.min = 1131;
    calibration.second.max = 94;
    calibration.third.min = 175;
    calibration.third.max = 884;
    calibration.fourth.min = 1142;
    calibration.fourth.max = 877;

    link = null;
    lastElapsed = 0;
    
    brightnessBytes = new byte[4];
    brightnessBytes[0] = 0;
    brightnessBytes[1] = 0;
    brightnessBytes[2] = 0;
    brightnessBytes[3] = 0;
    brightnessValid = false;
    // 101 entries so that levels 0 through 100 inclusive can index it directly.
    brightnessTable = new int[101];
    for (int i=0; i<101 ; i++) 
    	brightnessTable[i] = 0;
    
    enabled = false;
    addressByte = 0x6e;        // wValue of the gain control transfer
    detector = null;
    lastStatus = 1;
    verbose = false;
  }

  public long createSensor() {
	  return jniIsensor_Create();
  }

  /**
   * Tears down in order: open() first sends sendInitCommand(false) and closes the connection. It
   * then drops buffers, resets the capture link, terminates the detector, requests a GC and
   * finally releases the native sensor. Its return value is that of the native terminate call.
   */
  @Override
  public long close() {
    open();

    // The references are cleared only after open() has used the connection, so the teardown order
    // matters.
    infoBuffer = null;
    deviceParams = null;
    buffer = null;
    calibration = null;
    if ( link != null ) {
      link.reset();
    }
    link = null;
    if ( detector != null ) {
      detector.terminate();
    }
    detector = null;
    imageBuffer = null;
    
    System.gc();   // for FULL Image Buffer

	return jniIsensor_Terminate();
  }
 
  /**
   * Brings the device up and returns 0 on success. On any failure it calls open(), which closes
   * the connection. A product id other than 8192 yields 61, and an initialize failure returns the
   * initialize status.
   */
  @Override
  public long setMode(long mode) {
    if (getConnection() == null) {
      result = ERROR_NOT_INITIALIZED;
      return ERROR_NOT_INITIALIZED;
    }
    result = getConnection().initialize();
    if (result == 0) {
      // Only product id 8192 continues; any other closes the connection and returns 61. The
      // firmware version is read first because classifyModel sets modelType, which initCapture
      // dispatches on.
      if (getConnection().getUsbDevice().getProductId() == 8192) {
        deviceId = getFirmwareVersion();
        vendorId = getConnection().getUsbDevice().getVendorId();
        productId = getConnection().getUsbDevice().getProductId();
        modelType = classifyModel(deviceId);
        // Computed from modelType, so it must follow classifyModel.
        pendingFlag = isStatusOk(modelType);     //boolean value
        // reserved later gates the finger check in readFrameLegacy and is passed to the detector
        // and capture link.
        reserved = readStatusByte();
        
        // initCapture needs modelType, deviceId and reserved to be set already, because it
        // dispatches on them.
        result = initCapture();
        // Its result is discarded; result still holds the initCapture status tested next.
        getStatus();
        if (result != 0) {
          open();
        }
      } else {
        open();
        result = 61;
        return 61;
      }
    } else {
      open();
    }
    return result;
  }
  
  /**
   * The fastRead choice only matters for model 4: readFrameRaw asks readBulk for size=true,
   * readFrameData for size=false. Other models go to readFrameStub or readFrameLegacy.
   */
  @Override
  public long readImage(byte[] buffer) {
    if (fastRead) {
      result = readFrameRaw(buffer);
    } else {
      result = readFrameData(buffer);
    }
    return result;
  }
  
  /**
   * Fills deviceParams from current driver state: crop size, index as brightness, flags as buffer
   * size, length (the last gain set) as gain, and fixed resolution, port and type values. It also
   * reads device info to get version. The return value is that of setBrightnessLevel for the
   * stored brightness.
   */
  @Override
  public long captureImage(DeviceParams deviceParams) {
    long retCode = 0;  
    CaptureParams captureParams;
    deviceParams.imageWidth = cropWidth;
    deviceParams.imageHeight = cropHeight;
    deviceParams.brightness = index;
    deviceParams.sensorBufferSize = flags;
    deviceParams.gain = this.length;
    deviceParams.resolution = 508;
    deviceParams.portNumber = 0;
    deviceParams.deviceType = 957;
    
    captureParams = new CaptureParams();
    // readDeviceInfo is inherited; only its length field is used here.
    readDeviceInfo(captureParams);
    deviceParams.version = captureParams.length;
    retCode = setBrightnessLevel(deviceParams.brightness);
    deviceParams.result = 0;
    
    return retCode;
  }

  /**
   * Only command 5 changes driver state: a nonzero parameter selects the fast read path. Commands
   * 0..4, 7 and 8 are accepted, any other value falls to default, and nothing is sent to the
   * device.
   */
  @Override
  public void sendCommand(byte command, byte parameter) {
    long retCode = 0;
    switch (command) {
    case 0: 
   	  break;
    case 1:
      break;
    case 2:
      retCode = 4;
      break;
    case 3:
      retCode = 4;
      break;
    case 4:
      retCode = 4;
      break;
    case 5:
      this.fastRead = (parameter != 0);
      break;
    case 7: 
      break;
    case 8:
      break;
    default:
      retCode = 3;
      break;
    }
    return;
  }

  /**
   * Returns ERROR_NOT_INITIALIZED without a connection. Otherwise it sends sendInitCommand(false),
   * closes the connection and returns 0. setMode and close both use it as their teardown step.
   */
  @Override
  public long open() {
    if (getConnection() == null) {
      result = ERROR_NOT_INITIALIZED;
      return ERROR_NOT_INITIALIZED;
    }

    sendInitCommand(false);
	getConnection().close();
    result = 0;
    return 0;
  }
  
  /**
   * Runs the device setup in a fixed order. First come the native geometry setup for modelType and
   * the register script. Then it reads sensor info, loads calibration, fetches the init buffer and
   * runs the native device init. After that it does warm-up frame reads, prepareMode and finally
   * setFlag, which applies the current brightness index without storing it.
   */
  private long initCapture() {
    long retCode = 0;
    byte[] temp;

    // Init Parameters Of Image
    jniInitParametersOfImage(modelType);
    
    // Set Image Coordinates
    jniSetImageCoordinates(modelType);
    
    // Set Image Width/Height
    jniSetImageWidthHeight(modelType);
    
    // Initial Modules
    retCode = configureModel();

    // Sensor Information
    temp = new byte[40];
    // 0x28 = 40 bytes, read through sendRead from wIndex 0x1C24.
    retCode = readBytes(temp, 0x28);
    if ( retCode == 0 ) {
      // Entry i is built from the pair temp[2i], temp[2i+1], and only the low 8 bits survive the
      // byte cast.
      for ( int i=0; i<20; i++ ) {
    	infoBuffer[i] = (byte)(((temp[i*2]<<8)&0xFF00) + temp[i*2+1]);  
      }
    }

    // Allocated only once, so a repeated setMode reuses the same frame buffer.
    if ( imageBuffer == null ) {
      this.imageBuffer = new byte[this.frameSize];           //640*480
    }

    // SENDING Calibration ( Device Init )
    if (needsDeviceInit) {
      retCode = loadCalibration(this.calibration);
      // (258/2)*(336/2) = 129*168 = 21672 bytes. readRaw moves them in five 4096-byte transfers
      // plus one of 1192.
      temp = new byte[(sensorWidth/2)*(sensorHeight/2)];
      if (retCode == 0) retCode = readAll(temp, (sensorWidth/2)*(sensorHeight/2));
      // DeviceInit
      if (retCode == 0) retCode = jniInitDevice(temp);
    }

    // INITIAL CROP BUFFER
    if ( this.buffer != null ) {
      // The crop buffer is reallocated at 258*336 only if one already exists; a null buffer stays
      // null.
      buffer = null;
      buffer = new byte[cropWidth*cropHeight];
    }
    
    // At this point retCode reflects the last step that ran: the sensor-info read, or the
    // device-init chain if needsDeviceInit is set.
    if (retCode != 0) {
      return retCode;
    }

    
    // initialize deviceParams
    captureImage(this.deviceParams);

    // Two frame reads whose statuses are overwritten by prepareMode. Only their effect on the
    // device and on imageBuffer remains.
    retCode = this.readFrameBlock(this.imageBuffer, this.frameSize, 3000);
    retCode = this.readFrameBlock(this.imageBuffer, this.frameSize, 3000);

    retCode = prepareMode(modelType, reserved);
    if (retCode != 0) {
      return retCode;
    } 
    // store=false applies the exposure for index without changing index or exposureValue.
    setFlag(index, false);
    return retCode;
  }
  
  /**
   * Only model 4 is supported; every other model returns 61. The detector and link are created
   * once and kept across calls. Brightness bytes are read before calibrateExposure, and the
   * detector is set up only if exposure calibration succeeded.
   */
  private long prepareMode(int model, int type) {
    long retCode = 0;
    if (model == 4) {
      loadBrightnessBytes();
      if (this.detector == null) {
        this.detector = new FakeDetect();
      }
      retCode = calibrateExposure(5, model);
      if (retCode == 0) {
        // 258x336 matches sensorWidth and sensorHeight, and type is the reserved value passed in
        // from initCapture.
        retCode = this.detector.setup(this, 5, model, 258, 336, type, this.deviceParams.sensorData, false);
      }
      // The link is created even when setup failed, so readBulk can still find it on model 4.
      if (this.link == null) {
        this.link = new LegacyCapture(this.detector);
      }
    } else {
      retCode = 61;
    }
    return retCode;
  }
  
  /**
   * Applies the native default exposure for exposure model 5, times one frame read with
   * measureLatency, and asks the native code for 101 exposure values given that latency. On
   * success brightnessTable is replaced entry by entry. A false native result gives 3. lastElapsed
   * is updated in every case, and stays 0 when an earlier step failed.
   */
  public long calibrateExposure(int exposureModel, int exposurelLimit) {
    long retCode = 0;
    long[] latencyMs;
    // 0x65 = 101, one slot per brightness level 0..100, the same length as brightnessTable.
    int[] channelRange = new int[0x65];
    latencyMs = new long[1];
    latencyMs[0] = 0;
    retCode = applyBrightness(BrightnessUtilGetDefaultExposure(5, exposurelLimit));
    if (retCode == 0) {
      retCode = measureLatency(latencyMs);
    }
    if (retCode == 0) {
      // The measured latency in milliseconds is narrowed to int and passed as the acquire time.
      if(BrightnessUtilGetBrightnessRange(exposureModel, exposurelLimit, (int)latencyMs[0], channelRange)) {
    	  for (int i=0; i<=100 ; i++) {
    		  this.brightnessTable[i] = channelRange[i];
    	  }
      } else {
        retCode = 3;
      }
    }
    lastElapsed = latencyMs[0];
    return retCode;
  }
  
  /**
   * Model 4 reads through the capture link with size=false; other models use the finger-checked
   * legacy path.
   */
  private long readFrameData(byte[] buffer) {
    
    long retCode = 0;
    if (this.modelType == 4) {
      retCode = readBulk(buffer, false);
    } else {
      retCode = readFrameLegacy(buffer);
    }
    return retCode;
  }

  /**
   * When reserved is 1 or more, a finger must be reported first: a transfer status above 0 gives
   * 2, and no finger gives 57. The template read is bracketed by sendInitCommand(true) and
   * sendInitCommand(false), and needsDeviceInit is passed as the doModify flag.
   */
  private long readFrameLegacy(byte[] buffer) {
    long retCode = 0;
    int[] retWidth = new int[1];
    int[] retHeight = new int[1];
    boolean[] retModifed = new boolean[1];
    if (this.reserved >= 1) {
      boolean[] checkFp = new boolean[1];
      checkFp[0] = false;
      // readFingerFlag leaves the flag untouched for a first byte other than 0 or 1, so such a
      // reply counts as no finger here.
      retCode = readFingerFlag(checkFp);
      if (retCode > 0) {
        return 2;
      }
      if (!checkFp[0]) {
        return 57;
      }
    }
    sendInitCommand(true);
    getStatus();

    retCode = extractTemplate(buffer, this.needsDeviceInit, retWidth, retHeight, retModifed);

    sendInitCommand(false);

    return retCode;
  }
  
  /**
   * Requires link, which only prepareMode creates, and is reached only when modelType is 4. The
   * LED is switched off after capture whatever captureImage returned.
   */
  private long readBulk(byte[] buffer, boolean size) {
    
    long retCode = 0;

    this.link.prepare(this.reserved);
    // Passes the current brightness index and the last applied exposure, so setFlag with
    // store=true changes what later captures use.
    retCode = this.link.captureImage(buffer, this.reserved, this.index, this.exposureValue, true, this.needsDeviceInit, size);
    this.link.disableLed();
    return retCode;
  }
  
  private long readFrameRaw(byte[] buffer) {
    long retCode = 0;

    if (this.modelType == 4) {
      retCode = readBulk(buffer, true);
    } else {
      retCode = readFrameStub(buffer);
    }
    return retCode;
  }
  
  /**
   * Returns 0 and does not touch the buffer.
   */
  private long readFrameStub(byte[] buffer) {
    return 0;
  }

  @Override
  public long createTemplate (byte[] buf, boolean doModify, boolean fpDetect, int[] retWidth, int[] retHeight, boolean[] retModified)
  {
 	    return extractTemplate(buf, doModify, retWidth, retHeight, retModified);
  }
  
  /**
   * Reads one full frame into imageBuffer, then either copies it raw (640x480) or crops it
   * natively into buf (258x336). The optional out arrays receive the size and mode. A null buf
   * gives 3 and a failed frame read gives 52. The jniDoModify status is not part of the return
   * value.
   */
  @Override
  public long extractTemplate(byte[] buf, boolean doModify, int[] retWidth, int[] retHeight, boolean[] retModified ) {
    long retCode = 0;
    int width = 0;
    int height = 0;

    if (buf == null) {
      retCode = 3;
      return retCode;
    }

    retCode = readFrameBlock(this.imageBuffer, this.frameSize, 3000);
    if (retCode != 0) {
      return 52;
    }

    if (!doModify) {
      width = this.fullWidth;
      height = this.fullHeight;
      // Copies at most buf.length bytes, so a buffer smaller than 307200 gets a truncated frame
      // rather than an exception.
      int size = this.frameSize < buf.length ? this.frameSize : buf.length;
      for (int i=0 ; i<size ; i++) {
        buf[i] = this.imageBuffer[i];
      }
    } else {
      width = this.cropWidth;
      height = this.cropHeight;
      modifyImage(this.imageBuffer, buf);
    }
    if (retWidth != null) {
      retWidth[0] = width;
    }
    if (retHeight != null) {
      retHeight[0] = height;
    }
    if (retModified != null) {
      retModified[0] = doModify;
    }
    return retCode;
  }

  private long modifyImage(byte[] imageBuffer, byte[] buf) {
    return jniDoModify(imageBuffer, buf);
  }
  
  /**
   * Converts a 0..100 brightness level into an exposure value and applies it through setParameter.
   * Only when that succeeds and store is true does it remember val as index and the exposure as
   * exposureValue.
   */
  @Override
  public long setFlag(int val, boolean store) {

    long level = getBrightnessValue(val);
    this.result = 0;
    this.result = setParameter(level, -1);
    if ((this.result == 0) && (store)) {
      this.index = val;
      this.exposureValue = level;
    }
    return this.result;
  }

  /**
   * Model 4 looks the level up in brightnessTable. Other models build a 26-slot ladder: slots
   * 5..25 copy infoBuffer[0..20], and slots 4 down to 0 extend slot 5 by steps of 3*(slot5-slot6).
   * The value is then picked as slot level/5.
   */
  private long getBrightnessValue(int level) {
    long result = 0;
    long exposure = 0;
    if (modelType == 4) {
      exposure = brightnessTable[level];
    } else {
      int[] levelBuffer = new int[26];
      // Stops at whichever is shorter: infoBuffer's 40 entries or the 21 free slots from index 5,
      // so 21 entries are copied.
      for (int i=0; i< this.infoBuffer.length && i + 5 < levelBuffer.length ; i++) {
    	  levelBuffer[i+5] = this.infoBuffer[i];
      }
      // Example: infoBuffer[0]=100 and [1]=90 give range 30, so slots 4..0 become 130, 160, 190,
      // 220 and 250. Level 3 then maps to slot 0 (250), and level 50 to slot 10, which is
      // infoBuffer[5].
      int range = (levelBuffer[5] - levelBuffer[6]) * 3;
      levelBuffer[4] = (levelBuffer[5] + range);
      levelBuffer[3] = (levelBuffer[5] + (range * 2));
      levelBuffer[2] = (levelBuffer[5] + (range * 3));
      levelBuffer[1] = (levelBuffer[5] + (range * 4));
      levelBuffer[0] = (levelBuffer[5] + (range * 5));

      result = levelBuffer[(level / 5)];
      return result;
    }

    return exposure;
  }
  
  /**
   * Model 4 goes through adjustBrightness, which can also change gain and the scaled calibration
   * bytes. Other models write the value straight to registers.
   */
  public long setBrightness(long level) {
    long retCode = 0;
    if (this.modelType == 4) {
      retCode = adjustBrightness(level);
    } else {
      retCode = applyBrightness(level);
    }
    return retCode;
  }
  
  /**
   * Other models receive the 16-bit exposure as two register writes, high byte to 26 and low byte
   * to 27. Example: 843 = 0x034B sends 3 and then 75. The low write is skipped if the high write
   * fails.
   */
  public long applyBrightness(long level) {
    long retCode = 0;
    if (this.modelType == 4) {
      retCode = setLongParameter(level);
    } else {
      retCode = writeRegister(26, (int) ((level&0xFF00)>>8));
      if (retCode == 0) retCode = writeRegister(27, (int) (level&0xFF));
    }
    return retCode;
  }
  
  /**
   * When the measured frame latency exceeds 250 ms, the exposure is applied as is. Otherwise an
   * exposure below 122880 is raised to 122880 and gain is scaled down in proportion, while a
   * higher exposure gets full gain 64. On success the level also drives setBrightnessLevel.
   * Non-model-4 devices get 3.
   */
  private long adjustBrightness(long level) {
    long retCode = 0;
    int use40mSeries = 250;
    boolean limitReached = lastElapsed > (long) use40mSeries;
    if (modelType == 4) {
      if (limitReached) {
        retCode = applyBrightness(level);
      }
      else {

        //adjust exposure/gain 
        long minTh = 122880;
        int maxGain = 64;
        if (level < minTh) {
          retCode = applyBrightness(minTh);
          if (retCode == 0) {
            // Example: level 61440 is half of 122880, so the gain is 64*0.5 = 32. The setGain
            // status is not checked.
            setGain((int) (maxGain * (level / (double) minTh)));
          }
        } else {
          setGain(maxGain);
          retCode = applyBrightness(level);
        }
      }
    } else {
      retCode = 3;
      return retCode;
    }
    if (retCode == 0) {
      setBrightnessLevel(level);
    }
    return retCode;
  }
  
  /**
   * Returns 2 when the flag transfer reports a nonzero status, and 0 otherwise. fpDetected is
   * filled only for first-byte replies 0 or 1.
   */
  @Override
  public long detectFinger(boolean[] fpDetected) {
    long retCode = 0;

    if (readFingerFlag(fpDetected) != 0) {
      retCode = 2;
    }
    return retCode;
  }

  /**
   * The gain argument is not consulted. On success exposureValue takes the new level.
   */
  @Override
  public long setParameter(long level, long gain) {
    long retCode = 0;

    retCode = setBrightness(level);
    if (retCode == 0) {
      this.exposureValue = level;
    }
    return retCode;
  }

  /**
   * On success the gain is kept in length, which captureImage later reports as deviceParams.gain.
   * Any failure, including 61 for non-model-4, is mapped to 4.
   */
  public long setGain(int gain) {
    long retCode = 0;

    retCode = setGainLevel(gain);
    if (retCode == 0) this.length = gain;
    else {
      retCode = 4;
    }
    return retCode;
  }
  
  /**
   * Model 4 first sends the stream-start request. Firmware 8199 or below then reads one frame, and
   * later firmware returns 2 without reading. Other models just read one frame.
   */
  @Override
  public long getStatus()
  {
    long retCode = 0;
    if (this.modelType == 4) {
      retCode = startStream();
      if (retCode == 0) {
        if (this.deviceId <= 8199) {
          retCode = readFrameBlock(this.imageBuffer, this.frameSize, 3000);
        } else {
          retCode = 2;
        }
      }
    } else {
      retCode = readFrameBlock(this.imageBuffer, this.frameSize, 3000);
    }
    return retCode;
  }
  
  /**
   * Times one frame read with the wall clock and stores the milliseconds in stateBuffer[0]. A
   * second read happens only when a detector exists and reports the first frame as lined. The
   * value stored is from the last read, and the status returned is that read's status.
   */
  public long measureLatency(long[] stateBuffer) {
    long retCode = 0;
    int tries = 0;
    // This local shadows the field of the same name; calibrateExposure copies the result into the
    // field.
    long lastElapsed = 0;
    
    // A null output array gives 3 before any device access.
    if (stateBuffer == null) {
      retCode = 3;
      return retCode;
    }
    getStatus();
    // read at most twice, repeating only while the detector reports a lined image
    do 
    {
      tries++;
      lastElapsed = System.currentTimeMillis();
      retCode = readFrameBlock(this.imageBuffer, this.frameSize, 3000);
      lastElapsed = System.currentTimeMillis() - lastElapsed;
      if (this.detector != null) {
        if (!this.detector.IsLinedImage(this.fullWidth, this.fullHeight, this.imageBuffer)) {
          tries = 2;
        }
      } else {
        tries = 2;
      }
    } while (tries < 2);
    stateBuffer[0] = lastElapsed;
    return retCode;
  }
  	  	
  	  /**
  	   * size, blkIndex and timeout are not consulted; this always reads one image through
  	   * readImage.
  	   */
  	  @Override
  	  public long readBlock ( byte[] buf, long size, long blkIndex, long timeout)
  	  {
	    return readImage(buf);
    	  }
  	  	  
  	  /**
  	   * Returns 3 for a null array, otherwise copies the enabled flag into flag[0] and returns 0.
  	   */
  	  @Override
  	  public long copyEnabled ( boolean[] flag)
  	  {
  	    long retCode = 0;
  	    if (flag == null) {
  	      retCode = 3;
  	    }
  	    if (retCode == 0) {
  	      flag[0] = this.enabled;
  	    }
  	    return retCode;
  	  }
  
	/**
	 * True only for model 4 with firmware 8199 or later. The calibration-byte methods check it
	 * before any transfer.
	 */
	public boolean isBulkCapable() {
	    boolean retCode  = false;
	    if ((modelType == 4) && (this.deviceId >= 8199)) {
	      retCode = true;
	    }
	    return retCode;
	  }
	
	/**
	 * Starts at 2, so a device that is not bulk capable leaves brightnessValid unchanged and
	 * reports 2 in both the return value and result.
	 */
	public long loadBrightnessBytes() {
	    long retCode = 2;
	    if (isBulkCapable()) {
	      retCode = readCalibration(brightnessBytes);
	      brightnessValid = (retCode == 0);
	    }
	    this.result = retCode;
	    return retCode;
	  }
	
	  /**
	   * Reads four bytes from wIndex 0x1C00 into a 5-byte scratch buffer and copies the first four
	   * into bytes, which needs room for at least four. On devices that are not bulk capable it
	   * returns 0 and leaves bytes untouched.
	   */
	  public long readCalibration(byte[] bytes) {
	    this.result = 0;
	    if (isBulkCapable()) {
	      long retCode = 0;
	      byte[] commBuf = new byte [5];
		  commBuf[0] = 0;
		  commBuf[1] = 0;
		  commBuf[2] = 0;
		  commBuf[3] = 0;
		  commBuf[4] = 0;
	      retCode = readSensorInfo(commBuf, false);
	      if (retCode == 0) {
	        for (int i = 0; i < 4; i++) {
	        	bytes[i] = commBuf[i];
	        }
	      }
	      else {
	        this.result = 2;
	      }
	    }
	    return this.result;
	  }
	  
	  /**
	   * Sends the first four bytes of bytes as wValue/wIndex of one control request through
	   * writeWordPair. Any transfer error, and any device that is not bulk capable, gives 2.
	   */
	  public long writeCalibration(byte[] bytes) {
	    this.result = 0;
	    if (isBulkCapable()) {
	      long retCode = 0;
	      byte[] commBuf = new byte[5];
	      for (int i = 0; i < 4; i++) {
	    	  commBuf[i] = bytes[i];
	      }
	      retCode = writeWordPair(commBuf);
	      if (retCode != 0) this.result = 2;
	    }
	    else {
	      this.result = 2;
	    }
	    return this.result;
	  }
	  
	  /**
	   * Clamps level between the exposures at brightness 70 and brightness 10, and turns its
	   * position into a fraction from 0 (at level 10's value) to 1 (at level 70's value). Each
	   * stored brightness byte is then scaled by that fraction before writing. Example: with table
	   * values 1000 and 400, level 700 gives 0.5, and a stored byte of 200 is written as 100.
	   */
	  public long setBrightnessLevel(long level) {
	    long brightestLevel = 10;
	    long darkestLevel = 70;
	    long minValue = brightnessTable[(int)brightestLevel];
	    long maxValue = brightnessTable[(int)darkestLevel];
	    // Without valid brightness bytes nothing is written and 0 is returned.
	    if (brightnessValid) {
	      if (level > minValue) {
	        level = minValue;
	      }
	      if (level < maxValue) {
	        level = maxValue;
	      }
	      double fraction = 1.0 * (minValue - level) / (minValue - maxValue);
	      byte[] scaledBytes = new byte[4];
	      for (int i = 0; i < 4; i++) {
	    	  // scale and round to nearest
	    	  scaledBytes[i] = (byte)((fraction * (brightnessBytes[i] & 0xFF)) + 0.5);
	      }
	      return writeCalibration(scaledBytes);
	    }
	    return 0;
	  }
	
    /**
     * Maps firmware version to model: 8192 and above give 4, 304..8191 give 2, and anything lower
     * gives 1. Example: 8195 gives 4, 500 gives 2, 100 gives 1.
     */
    private int classifyModel(long deviceId) {
      int type = 0;
      if (deviceId >= 8200) {
	    type = 4;
        return type;
      }
      if (deviceId >= 8192) {
	    type = 4;
        return type;
      }
      if (deviceId >= 304) {
        type = 2;
      } else {
        type = 1;
      }
      return type;
    }
    
    /**
     * Picks the register script for modelType; any model other than 1, 2 or 4 gives 61. The return
     * value is that of the script only, so the extra model 4 writes do not affect it.
     */
    private long configureModel() {
      long retCode = 0;
      switch (modelType) {
      case 1:
    	  retCode = configureModelA();
    	  break;
      case 2:
    	  retCode = configureModelB();
    	  break;
      case 4:
    	  retCode = configureModelC();
          // Firmware 8200 and later get two extra register writes after the model 4 script, in
          // this order.
          if (this.deviceId >= 8200L) {
              writeRegister(3, 0);
              writeRegister(104, 17);
          }
    	  break;
      default:
    	  retCode = 61;
      }
      return retCode;
    }
    
    /**
     * Sends a fixed register script. Each write's status lands in result but is not checked, so
     * this always returns 0. The three blocks for registers 115..126 are each preceded by a
     * different value in register 214, so their order must be kept.
     */
    private long configureModelA()
    {
      writeRegister(29, 21);
      writeRegister(30, 133);
      writeRegister(76, 124);
      writeRegister(77, 34);
      writeRegister(163, 5);

      writeRegister(18, 8);
      writeRegister(18, 6);
      writeRegister(163, 12);

      writeRegister(68, 32);
      writeRegister(69, 0);
      writeRegister(70, 156);
      writeRegister(71, 17);
      writeRegister(72, 103);
      writeRegister(73, 14);
      writeRegister(74, 128);

      writeRegister(33, 0);
      writeRegister(51, 55);
      writeRegister(54, 192);
      writeRegister(55, 200);
      writeRegister(59, 54);
      writeRegister(75, 254);

      writeRegister(81, 28);
      writeRegister(82, 1);
      writeRegister(85, 10);
      writeRegister(89, 111);
      writeRegister(90, 4);
      writeRegister(112, 104);

      writeRegister(214, 34);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 5);
      writeRegister(118, 9);
      writeRegister(119, 14);
      writeRegister(120, 27);
      writeRegister(121, 42);
      writeRegister(122, 76);
      writeRegister(123, 111);
      writeRegister(124, 147);
      writeRegister(125, 184);
      writeRegister(126, 220);

      writeRegister(214, 98);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 5);
      writeRegister(118, 9);
      writeRegister(119, 14);
      writeRegister(120, 27);
      writeRegister(121, 42);
      writeRegister(122, 76);
      writeRegister(123, 111);
      writeRegister(124, 147);
      writeRegister(125, 184);
      writeRegister(126, 220);

      writeRegister(214, 162);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 5);
      writeRegister(118, 9);
      writeRegister(119, 14);
      writeRegister(120, 27);
      writeRegister(121, 42);
      writeRegister(122, 76);
      writeRegister(123, 111);
      writeRegister(124, 147);
      writeRegister(125, 184);
      writeRegister(126, 220);

      writeRegister(128, 113);
      writeRegister(129, 8);
      writeRegister(130, 0);
      writeRegister(131, 85);
      writeRegister(132, 6);
      writeRegister(133, 6);

      writeRegister(170, 63);
      writeRegister(171, 68);
      writeRegister(176, 104);
      writeRegister(181, 16);
      writeRegister(184, 32);
      writeRegister(185, 160);
      writeRegister(188, 4);

      writeRegister(139, 64);
      writeRegister(140, 145);
      writeRegister(141, 143);
      writeRegister(142, 145);
      writeRegister(143, 67);
      writeRegister(144, 146);
      writeRegister(145, 137);
      writeRegister(146, 157);
      writeRegister(147, 70);

      writeRegister(92, 16);
      writeRegister(93, 16);
      writeRegister(94, 16);
      writeRegister(95, 16);

      writeRegister(97, 0);
      writeRegister(98, 24);
      writeRegister(99, 48);

      writeRegister(134, 19);
      writeRegister(135, 24);

      writeRegister(76, 108);
      writeRegister(31, 31);
      writeRegister(209, 8);

      writeRegister(18, 3);
      writeRegister(19, 3);
      writeRegister(21, 0);
      writeRegister(22, 69);
      writeRegister(23, 69);
      writeRegister(24, 69);
      writeRegister(25, 69);

      writeRegister(173, 8);
      writeRegister(174, 0);
      writeRegister(175, 0);

      writeRegister(26, 3);
      writeRegister(27, 75);
      writeRegister(28, 0);

      writeRegister(86, 8);
      writeRegister(87, 8);
      writeRegister(88, 8);
      writeRegister(89, 111);
      writeRegister(90, 4);

      return 0;
    }
    
    /**
     * Has the same layout as configureModelA but different values for registers 117..126, 18/19
     * and 86..88, plus an extra write to register 126 and to register 153. It also always returns
     * 0 whatever the individual writes return.
     */
    private long configureModelB()
    {
      writeRegister(29, 21);
      writeRegister(30, 133);
      writeRegister(76, 124);
      writeRegister(77, 34);
      writeRegister(163, 5);

      writeRegister(18, 8);
      writeRegister(18, 6);
      writeRegister(163, 12);

      writeRegister(68, 32);
      writeRegister(69, 0);
      writeRegister(70, 156);
      writeRegister(71, 17);
      writeRegister(72, 103);
      writeRegister(73, 14);
      writeRegister(74, 128);

      writeRegister(33, 0);
      writeRegister(51, 55);
      writeRegister(54, 192);
      writeRegister(55, 200);
      writeRegister(59, 54);
      writeRegister(75, 254);

      writeRegister(81, 28);
      writeRegister(82, 1);
      writeRegister(85, 10);
      writeRegister(89, 111);
      writeRegister(90, 4);
      writeRegister(112, 104);

      writeRegister(214, 34);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 8);
      writeRegister(118, 14);
      writeRegister(119, 22);
      writeRegister(120, 39);
      writeRegister(121, 57);
      writeRegister(122, 93);
      writeRegister(123, 128);
      writeRegister(124, 162);
      writeRegister(125, 196);
      writeRegister(126, 227);

      writeRegister(214, 98);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 8);
      writeRegister(118, 14);
      writeRegister(119, 22);
      writeRegister(120, 39);
      writeRegister(121, 57);
      writeRegister(122, 93);
      writeRegister(123, 128);
      writeRegister(124, 162);
      writeRegister(125, 196);
      writeRegister(126, 227);

      writeRegister(214, 162);
      writeRegister(115, 0);
      writeRegister(116, 3);
      writeRegister(117, 8);
      writeRegister(118, 14);
      writeRegister(119, 22);
      writeRegister(120, 39);
      writeRegister(121, 57);
      writeRegister(122, 93);
      writeRegister(123, 128);
      writeRegister(124, 162);
      writeRegister(125, 196);
      writeRegister(126, 227);

      writeRegister(128, 113);
      writeRegister(129, 8);
      writeRegister(130, 0);
      writeRegister(131, 85);
      writeRegister(132, 6);
      writeRegister(133, 6);

      writeRegister(170, 63);
      writeRegister(126, 227);
      writeRegister(171, 68);
      writeRegister(176, 104);
      writeRegister(181, 16);
      writeRegister(184, 32);
      writeRegister(185, 160);
      writeRegister(188, 4);

      writeRegister(139, 64);
      writeRegister(140, 145);
      writeRegister(141, 143);
      writeRegister(142, 145);
      writeRegister(143, 67);
      writeRegister(144, 146);
      writeRegister(145, 137);
      writeRegister(146, 157);
      writeRegister(147, 70);

      writeRegister(92, 16);
      writeRegister(93, 16);
      writeRegister(94, 16);
      writeRegister(95, 16);

      writeRegister(97, 0);
      writeRegister(98, 24);
      writeRegister(99, 48);

      writeRegister(134, 19);
      writeRegister(135, 24);

      writeRegister(76, 108);
      writeRegister(31, 31);
      writeRegister(209, 8);

      writeRegister(18, 4);
      writeRegister(19, 2);
      writeRegister(21, 0);
      writeRegister(22, 69);
      writeRegister(23, 69);
      writeRegister(24, 69);
      writeRegister(25, 69);

      writeRegister(173, 8);
      writeRegister(174, 0);
      writeRegister(175, 0);

      writeRegister(26, 3);
      writeRegister(27, 75);
      writeRegister(28, 0);

      writeRegister(86, 15);
      writeRegister(87, 15);
      writeRegister(88, 15);
      writeRegister(89, 111);
      writeRegister(90, 4);
      writeRegister(153, 144);

      return 0;
    }
    
    /**
     * Register 3 is written before each group, and registers 4 and 5 are written again under
     * different register 3 values. Reordering the groups therefore changes what the device
     * receives. It always returns 0.
     */
    private long configureModelC()
    {
      writeRegister(3, 0);

      writeRegister(103, 1);

      writeRegister(3, 2);
      writeRegister(4, 157);
      writeRegister(72, 0);
      writeRegister(73, 0);

      writeRegister(5, 1);

      writeRegister(3, 2);
      writeRegister(18, 0);
      writeRegister(19, 5);
      writeRegister(20, 128);
      writeRegister(21, 0);

      writeRegister(3, 1);
      writeRegister(4, 53);
      writeRegister(5, 187);
      writeRegister(94, 10);
      writeRegister(78, 68);
      writeRegister(183, 1);
      writeRegister(184, 76);

      writeRegister(3, 0);
      writeRegister(89, 0);
      writeRegister(104, 0);
      writeRegister(106, 71);
      writeRegister(27, 64);

      return 0;
    }
    
    /**
     * Writes one byte to a register with vendor request 34 and wValue 110. Only the low 8 bits of
     * index and value are sent, so index 256 would address register 0. The transfer status becomes
     * both result and the return value.
     */
    private long writeRegister(int index, int value) {
    	result = 2;
    	byte[] tmpBuf = new byte[4]; 
        int bmRequestType = 0x40;         // host-to-device vendor request
        int bRequest = 34;         
        int wValue = 110;
        int wIndex = index & 0xFF;
        tmpBuf[0] = (byte)value;
        int wLength = 1;
        result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, tmpBuf, wLength);
        return result;
    }

    /**
     * Shares the request layout with loadCalibrationData and readSensorInfo: request 0x08 writes,
     * 0x09 reads, and wIndex selects the area. This one uses area 0x1C24.
     */
    private long sendRead(byte[] tmpBuf, int length, boolean write) {
        int bmRequestType = write ? 0x40: 0xc0;
        int bRequest = write ? 0x08: 0x09;         
        int wValue = 0x0;       
        int wIndex = 0x1C24;
        int wLength = length;
        byte[] inData = tmpBuf;
        result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, inData, wLength);
        return result;
    }
    
    /**
     * Always a device-to-host transfer of paramCt bytes into paramAry.
     */
    private long readBytes(byte[] paramAry, int paramCt) {
      return sendRead(paramAry, paramCt, false);
    }

    /**
     * paramAry is passed a timeout value at every call site but is not consulted. A null buffer
     * gives 3, and a failed sendReset returns its status without reading.
     */
    private long readFrameBlock(byte[] buffer, long paramCt, long paramAry) {
      long retCode = 0;

      if (buffer == null) {
        retCode = 3;
        return retCode;
      }

      retCode = sendReset();
      if (retCode != 0L) {
        return retCode;
        
      }

      // The call returns the reset error, 51 if sendStart fails, and otherwise the status of
      // readChunks.
      retCode = readChunks(buffer, (int) paramCt, this.chunkSize);
      // sendStart runs even after a failed chunk read, so the device is restarted before any
      // return.
      if (sendStart() != 0L)
        return 51;
      return retCode;
    }
    
    /**
     * Copies each bulk read to the running offset until imageSize bytes have arrived.
     */
    private long readChunks(byte[] imageBuffer, int imageSize, int chunksize) {
      long retCode = 0;
      int offset = 0;
      int tmp = 0;
      byte[] chunks = new byte[chunksize];

      int total = imageSize;
      // A 307200-byte frame read in 6144-byte chunks takes exactly 50 bulk reads. A count of 0 or
      // less stops the loop with 53.
      while (total > 0) {
        // Each read asks for a full chunk. Because 6144 divides 307200, a frame ends with total
        // exactly zero when every read returns full chunks.
        tmp = (int) getConnection().bulkRead(chunksize, chunks);
        if ( tmp <= 0) {
          retCode = 53;
          break;
        }
        for (int i=0 ; i<tmp ; i++) {
          imageBuffer[(offset + i)] = chunks[i];
        }
        offset += tmp;
        total -= tmp;
      }
      return retCode;
    }

    /**
     * Always reads, since send is false.
     */
    private long loadCalibration(Calibration calibration) {
      long retCode = 0;
      retCode = loadCalibrationData(calibration, false);
      return retCode;                 //returned value 
    }
    
    /**
     * Reads 32 bytes from wIndex 0x1C04 and decodes them as eight ints into this.calibration,
     * which is the object initCapture passes in. A transfer error gives 51 and leaves the previous
     * values in place.
     */
    private long loadCalibrationData(Calibration calibration, boolean send) {
      long retCode = 0;
      
      int bmRequestType = send ? 0x40 : 0xc0;
      int bRequest = send ? 0x08 : 0x09;         
      int wValue = 0x0;
      int wIndex = 0x1C04;
      int dataSize = 0x20;
      byte[] commBuf = new byte[dataSize];
      retCode = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, commBuf, dataSize);
      if (retCode != 0) {
        retCode = 51;
        return retCode;
      }
      
      // eight little-endian ints
      byte[] data1 = new byte[4];
      // ByteBuffer reads big-endian by default, so the bytes are reversed. Example: C1 00 00 00
      // becomes 00 00 00 C1, which is 193.
      data1[0] = commBuf[3];
      data1[1] = commBuf[2];
      data1[2] = commBuf[1];
      data1[3] = commBuf[0];
      this.calibration.first.min = ByteBuffer.wrap(data1).getInt();
      
      data1[0] = commBuf[7];
      data1[1] = commBuf[6];
      data1[2] = commBuf[5];
      data1[3] = commBuf[4];
      this.calibration.first.max = ByteBuffer.wrap(data1).getInt();
      
      data1[0] = commBuf[11];
      data1[1] = commBuf[10];
      data1[2] = commBuf[9];
      data1[3] = commBuf[8];
      this.calibration.second.min = ByteBuffer.wrap(data1).getInt();
      
      data1[0] = commBuf[15];
      data1[1] = commBuf[14];
      data1[2] = commBuf[13];
      data1[3] = commBuf[12];
      this.calibration.second.max = ByteBuffer.wrap(data1).getInt();
      
      data1[0] = commBuf[19];
      data1[1] = commBuf[18];
      data1[2] = commBuf[17];
      data1[3] = commBuf[16];
      this.calibration.third.min = ByteBuffer.wrap(data1).getInt();

      data1[0] = commBuf[23];
      data1[1] = commBuf[22];
      data1[2] = commBuf[21];
      data1[3] = commBuf[20];
      this.calibration.third.max = ByteBuffer.wrap(data1).getInt();

      data1[0] = commBuf[27];
      data1[1] = commBuf[26];
      data1[2] = commBuf[25];
      data1[3] = commBuf[24];
      this.calibration.fourth.min = ByteBuffer.wrap(data1).getInt();

      data1[0] = commBuf[31];
      data1[1] = commBuf[30];
      data1[2] = commBuf[29];
      data1[3] = commBuf[28];
      this.calibration.fourth.max = ByteBuffer.wrap(data1).getInt();
      
      return retCode;
    }

    /**
     * The first reply byte 0 sets the flag true and 1 sets it false; any other value leaves it as
     * it was. The transfer status is returned whatever the reply.
     */
    private long readFingerFlag(boolean[] flag) {
      byte[] commBuf = new byte[4];
      int dataSize = commBuf.length;
      int bmRequestType = 0xC0;            //IN Command
      int bRequest = 0x16;                 //0x16 Read Finger-On flag
      int wValue = 0x00;
      int wIndex = 0x00;
      result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, commBuf, dataSize);
      if (commBuf[0] == 0)
    	  flag[0] = true ;       //checkFp
      else if (commBuf[0] == 1)
    	  flag[0] = false ;  //checkFp   
      return result;
    }
    
    private long writeWordPair(byte[] commData) {
      int bmRequestType = 0x40;         //REQTYPE_HOST_TO_DEVICE;
      int bRequest = 0xa;
      // mask to avoid sign extension of the bytes
      int wValue = (  (commData[0]&0x00FF) + ((commData[1]<<8)&0xFF00) );
      // Example: bytes 34 12 78 56 (hex) give wValue 0x1234 and wIndex 0x5678. No data stage is
      // sent.
      int wIndex = (  (commData[2]&0x00FF) + ((commData[3]<<8)&0xFF00) );
      result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, null, 0);
      return result;
    }
    
    /**
     * With direction false this reads 4 bytes from area 0x1C00; with true it writes them. The
     * buffer needs at least four bytes.
     */
    private long readSensorInfo(byte[] len, boolean direction) {
      int bmRequestType = direction ? 0x40 : 0xc0;   // 0x40 control WR direction
      int bRequest = 0x08 + (direction?0x0:0x01);         
      int wValue = 0x0;
      int wIndex = 0x1C00;
      int wLength = 0x4;
      byte[] commBuf = len;
      result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, commBuf, wLength);
      return result;
    }
    
    /**
     * Only model 4 has a gain register path; other models get 61.
     */
    private long setGainLevel(int level) {
      long retCode = 0;
      if (this.modelType == 4) {
        retCode = writeGain(level);
      } else {
        retCode = 61;
      }
      return retCode;
    }

    /**
     * Sends the low byte of gain with request 0x41, wValue from addressByte and wIndex 0x1B. It
     * repeats the model 4 check of setGainLevel and returns 61 otherwise.
     */
    private long writeGain(int gain) {
      long retCode = 0;
      int bmRequestType = 0x40;
      int bRequest = 0x41;
      int wValue = (addressByte & 0xFF);
      int wIndex = 0x1B;
      int wLength = 1;
      byte[] value = new byte[1];
      value[0] = (byte)gain;
      if (this.modelType != 4) {
        retCode = 61;
          return retCode;
      }
      result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, value, wLength);
      return result;
    }


    /**
     * On model 4 this sends vendor request 5 with wValue 1 and no data, and returns the transfer
     * status. Other models get 4 without any transfer.
     */
    public long startStream() {
      if (this.modelType == 4) {
        int bmRequestType = 0x40;
        int bRequest = 0x05;
        int wValue = 0x1;
        int wIndex = 0x0;
        int wLength = 0x0;
        result = getConnection().controlMessage(bmRequestType, bRequest, wValue, wIndex, null, wLength);
      } else {
          return 4;
      }
      return result;
    }
    
    /**
     * Never cancels, so the only failure exit of readRaw is a transfer error (2).
     */
    public long readAll(byte[] imageBuffer, int imageSize) {
      return readRaw(imageBuffer, imageSize, false);
    }
    
    /**
     * Reads imageSize bytes in transfers of at most 4096 and copies each into imageBuffer at a
     * running offset. The last, possibly shorter, transfer ends the loop. isCancelled is read once
     * per pass; when true the method returns 4 before any transfer. A failed transfer gives 2 with
     * a partly filled buffer.
     */
    public long readRaw(byte[] imageBuffer, int imageSize, boolean isCancelled) {
      long cReadLen = 0x1000;
      boolean endOfRead = false;
      int offset = 0;
      int sendValue;
      int sendLength;
      int sendIndex;
      byte[] retData = new byte[(int)cReadLen];
      
      while (endOfRead == false) {
        if (imageSize > cReadLen) {
        	sendLength = (int) cReadLen;
        } else {
        	sendLength = imageSize;
        	endOfRead = true;
        }
        if (isCancelled) {
          return 4;
        }
        
        int bmRequestType = 0xC0; //IN Command
        int bRequest = 0x09;
        // Offsets below 64 KiB are sent as wIndex with wValue 1. Higher offsets switch to wValue 0
        // and wIndex 0x2000 plus the excess, so offset 0x10400 becomes wIndex 0x2400.
        if (offset < 0x10000) {
        	sendValue = 1;
        	sendIndex = offset;
        } else {
        	sendValue = 0;
        	sendIndex = 0X2000 + (offset - 0x10000);
        }
        
        result = getConnection().controlMessage(bmRequestType, bRequest, sendValue, sendIndex, retData, sendLength);
        if (result != 0  ) {
          return 2;
        }
        for (int i = 0; i < sendLength; i++) {
        	imageBuffer[offset + i] = retData[i];
        }

        offset += (sendLength);
	    imageSize -= sendLength;        
      }
      return 0;
    }

    /**
     * Always returns 4 and touches neither the buffer nor the device.
     */
    @Override
    public long uploadData(byte[] buffer, int indexedRecord, boolean reboot) {
      return 4;
    }


}
