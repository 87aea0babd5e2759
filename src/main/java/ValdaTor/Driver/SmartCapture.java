/*
 * Runs a fingerprint capture session with finger checks, fake checks and LED caching. It adds
 * three things: optional statistics written into a CaptureStatus, a skipCheck mode fixed by
 * beginCapture, and a per-device choice between setFlag and setParameter for brightness.
 * beginCapture sets skipCheck and the baseline finger state. captureImage then gates on
 * attemptCapture and runs either captureFrame or the two-pass captureWithBrightness, which call
 * processImage up to three times. clearStatus nulls the statistics object, turning every
 * statistics write into a no-op.
 */
package ValdaTor.Driver;

public class SmartCapture {
  private DeviceDriver driver;
    private long deviceId;
    private boolean firstCapture;
    private boolean ledOn;
    private boolean fingerPresent;
    private int fakeBrightness;
    private FakeDetect detector;
    /**
     * Optional statistics sink; every write checks it for null first.
     */
    private CaptureStatus captureStats;
    /**
     * Set by beginCapture. When true, endCaptureIfNeeded makes no getStatus poll and captureFrame
     * keeps timeoutEnabled true.
     */
    private boolean skipCheck;


    public SmartCapture(FakeDetect fakeDetect, CaptureStatus status) {
        init(fakeDetect, status);
    }

    /**
     * Can be called again to rebind to another detector or statistics object. It resets the LED
     * and finger caches to false without sending an LED command, so an LED that is lit stays lit.
     */
    public void init(FakeDetect fakeDetect, CaptureStatus status) {
        this.detector = fakeDetect;
        this.captureStats = status;

        this.fakeBrightness = 0;
        this.ledOn = false;
        this.fingerPresent = false;
        this.skipCheck = false;

        this.driver = this.detector.getSensor();

        this.fakeBrightness = this.detector.GetFakeBrightness();

        this.firstCapture = true;

        this.deviceId = this.detector.GetDeviceId();
    }

    public void clearStatus() {
        this.captureStats = null;
    }

    /**
     * skip is kept for all later captures, and firstCapture forces brightness to be programmed on
     * the next capture. The finger reading is the baseline for spotting a newly placed finger.
     * fakeMode 0 lights the LED now, because attemptCapture does not light it in that mode. Always
     * returns 0.
     */
    public long beginCapture(int fakeMode, boolean skip) {
        this.skipCheck = skip;
        this.firstCapture = true;
        boolean[] fingerOut = new boolean[1];
        this.driver.detectFinger(fingerOut);
        this.fingerPresent = fingerOut[0];
        if (fakeMode == 0) {
            setLed(true);
        } else {
            setLed(false);
        }
        return 0L;
    }

    public long disableLed() {
        setLed(false);
        return 0L;
    }

    /**
     * The driver is called only when the state changes, and the cache is updated even if the
     * driver returns an error.
     */
    public long setLed(boolean enable) {
       long dwError = 0;
        if (enable != this.ledOn) {
            dwError = this.driver.sendInitCommand(enable);
            this.ledOn = enable;
        }

        return dwError;
    }

    /**
     * Returns true only for a finger that is present and, at fakeMode 2 or more, not judged fake.
     * outFlag receives -1 unless detectFake writes landCounter. With fakeMode 0 a finger is
     * assumed without reading the sensor.
     */
    private boolean attemptCapture(int fakeMode, int threshold, boolean retryNeeded, boolean[] outRetry,
                        int[] outFlag, long[] outStatus) {
        long dwError = 0L;
        boolean retry = false;
        boolean finger = false;
        int[] grayQuality = new int[1];
        int[] cropThreshold = new int[1];
        int[] landCounter = new int[1];

        grayQuality[0] = 0;
        cropThreshold[0] = 0;
        landCounter[0] = -1;

        if (fakeMode == 0) {
            finger = true;
            if (retryNeeded) retry = true;
        } else if (fakeMode >= 1) {
            boolean[] detected = new boolean[1];

            dwError = this.driver.detectFinger(detected);
            finger = detected[0];

            if (dwError == 0) {
                if (finger) {
                    dwError = 0L;
                    if (retryNeeded) {
                        retry = true;
                    } else if (finger != this.fingerPresent) {
                        retry = true;
                    }
                } else {
                    // no finger on the sensor
                    dwError = 57L;
                }
            }
            // This is stored even when detectFinger failed, so the next call compares against this
            // reading.
            this.fingerPresent = finger;

            if (dwError == 0) {
                setLed(true);
                if (fakeMode >= 2) {
                    // detectFake returns true for a fake, so finger becomes the live-finger
                    // verdict.
                    finger = !this.detector.detectFake(fakeMode, threshold, grayQuality, cropThreshold, landCounter);
                    if (finger) {
                        retry = true;
                    } else {
                        // fake finger detected
                        dwError = 62L;
                        setLed(false);
                    }
                }
            }
        }

        if (outRetry != null) outRetry[0] = retry;
        if (outFlag != null) outFlag[0] = landCounter[0];
        if (outStatus != null) outStatus[0] = dwError;

        return finger;
    }

    /**
     * With fakeMode 0 or below a finger is reported without reading the sensor; otherwise
     * detectFinger's status is returned.
     */
    public long checkFingerPresent(int fakeMode, boolean[] outFinger) {
        long dwError = 0L;

        boolean[] tmp = new boolean[1];
        tmp[0] = false;

        if (fakeMode >= 1) {
            dwError = this.driver.detectFinger(tmp);
        } else {
            tmp[0] = true;
        }

        if (outFinger != null) outFinger[0] = tmp[0];

        return dwError;
    }

    /**
     * Polls getStatus and, when it is nonzero, fetches the status code, which is not kept; it then
     * reads the image with createTemplate. If the last status is 0x02 the finger counts as
     * present. Otherwise checkFingerPresent decides and its status replaces the read result, and
     * no finger yields 57.
     */
    public long processImage(int fakeMode, byte[] frameData, boolean timeoutEnabled, boolean retryNeeded,
                            int[] width, int[] height, boolean[] imageValid) {

        long status = 0L;
      DebugLog.logInfo("ValdaTor.Driver.SmartCapture3Fdu05", "Enter CaptureImage()");
        boolean fingerPresent = false;
        if (this.driver.getStatus() != 0L) {
            this.driver.getStatusCode();
        }

        status = this.driver.createTemplate(frameData, timeoutEnabled, retryNeeded, width, height, imageValid);
        if (status == 0) {
            int ret2 = 0;
            if (this.driver.getLastStatus() == 0x02) {
                fingerPresent = true;
            } else {
                boolean[] fingerOut = new boolean[1];
                status = checkFingerPresent(fakeMode, fingerOut);
                fingerPresent = fingerOut[0];
            }
            if (!fingerPresent) status = 57L;
        }

        DebugLog.logInfo("ValdaTor.Driver.SmartCapture3Fdu05",
                         new StringBuilder().append("Exit CaptureImage() dwStatus=").append(status).toString());

        return status;
    }

    /**
     * Takes a frame at fixed brightness: device id 6 programs smartBri through setFlag, and other
     * devices program smartBrightness through setParameter. Statistics restart from zero on each
     * call.
     */
    public long captureFrame(int fakeMode, byte[] frameData, int smartBri, long smartBrightness,
                            boolean timeoutEnabled, boolean retryNeeded) {

        long status = 0L;
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] attImage = new boolean[1];

        width[0] = 0;
        height[0] = 0;
        attImage[0] = true;

        long captureStartNS = 0L;
        long captureEndNS = 0L;

        if (this.captureStats != null) {
            this.captureStats.grayQuality = 0;
            this.captureStats.initialBrightness = 0;
            this.captureStats.smartBrightness = 0;
            this.captureStats.sampleCount = 0;
            this.captureStats.resultCode = 0L;
            this.captureStats.linedCount = 0;
        }

        // Brightness is programmed on every call for fakeMode 2 or more. Otherwise it is
        // programmed only while firstCapture is set (by beginCapture, or by captureWithBrightness
        // after applying a gap), and always on device id 4.
        if (fakeMode >= 2) {
            if( this.deviceId==6L){
                this.driver.setFlag(smartBri, false);
            }
            else
                this.driver.setParameter(smartBrightness, 0L);
            timeoutEnabled = true;
        } else if (this.firstCapture
                || this.deviceId == 4L) {
            if( this.deviceId==6L){
                this.driver.setFlag(smartBri, false);
            }
            else
                this.driver.setParameter(smartBrightness, 0L);
            timeoutEnabled = true;
            this.firstCapture = false;
        }

        this.driver.checkEnabled();

        // With skipCheck the flag stays true and no extra poll is made. Otherwise, after
        // brightness was just programmed, one getStatus is issued and the flag is cleared before
        // the read.
        if (this.skipCheck) {
            timeoutEnabled = this.skipCheck;
        } else if (timeoutEnabled) {
            endCaptureIfNeeded();
            timeoutEnabled = false;
        }

        long startTime = System.currentTimeMillis();
        status = processImage(fakeMode, frameData, retryNeeded, timeoutEnabled, width, height, attImage);
        long endTime = System.currentTimeMillis();
        long takenTime = endTime - startTime;

        if (status == 0) {
            int iLinedCount = 0;
            int iMinLineNum = 20;
            int[] output = new int[1];
            output[0] = 0;

            // IsLinedImage is given a minimum line count of 20 and writes the count it found into
            // output. That count is stored whether or not a retake follows, and a true result
            // triggers one retake.
            boolean ret = this.detector.IsLinedImage(width[0], height[0], frameData, iMinLineNum, output);
            iLinedCount = output[0];
            if (this.captureStats != null) {
                this.captureStats.linedCount = iLinedCount;
            }
            if (ret) {
                status = processImage(fakeMode, frameData, retryNeeded, timeoutEnabled, width, height, attImage);
                if(status == 0){
                    if (this.captureStats != null) {
                        // The count was reset to 0 at entry and this is the only timing write
                        // here, so captureFrame records at most one sample.
                        int i = this.captureStats.sampleCount;
                        this.captureStats.sampleTimes[i] = takenTime;
                        this.captureStats.sampleCount += 1;
                    }
                }
            }
        }
        // resultCode mirrors the returned status, including failures.
        if (this.captureStats != null) {
            this.captureStats.resultCode = status;
        }

        return status;
    }

    /**
     * Two-pass brightness tuning with statistics. For fakeMode 0 or 1 a first image at
     * fakeBrightness is measured, and its gray quality replaces brightnessValue. For fakeMode 2 or
     * more no first image is taken, and brightnessValue, the landCounter from fake detection, goes
     * to GetSmartBrightness directly.
     */
    public long captureWithBrightness(int fakeMode, byte[] frameData, int threshold, int brightnessValue,
                                    boolean timeoutEnabled) {
        long status = 0L;
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] attImage = new boolean[1];

        boolean enableProcessImage = true;
        boolean[] retryFlag = new boolean[1];
        retryFlag[0] = true;
        int iInitialBrightness = this.fakeBrightness;

        long captureStartNS = 0L;
        long takenTime = 0;

        width[0] = 0;
        height[0] = 0;
        attImage[0] = true;

        if (this.captureStats != null) {
            this.captureStats.grayQuality = 0;
            // This stores the starting brightness, whereas captureFrame writes 0 here.
            this.captureStats.initialBrightness = this.fakeBrightness;
            this.captureStats.smartBrightness = 0;
            this.captureStats.sampleCount = 0;
            this.captureStats.resultCode = 0L;
            this.captureStats.linedCount = 0;
        }

        if (fakeMode <= 1) {
            // Brightness is programmed only while firstCapture is set, or always on device id 4.
            // copyEnabled then fills retryFlag, which GetSmartBrightness receives later.
            if (this.firstCapture || this.deviceId == 4L) {
                status = this.driver.setFlag(this.fakeBrightness, false);
                if (status == 0) {
                    endCaptureIfNeeded();
                }
            }

            if (status == 0) {
                boolean skip = this.skipCheck;
                this.driver.copyEnabled(retryFlag);

                long startTime = System.currentTimeMillis();
                status = processImage(fakeMode, frameData, timeoutEnabled, skip, width, height, attImage);
                long endTime = System.currentTimeMillis();
                takenTime = endTime - startTime;

            }

            if (status == 0) {
                brightnessValue = this.detector.GetGrayQuality(width[0], height[0], frameData,
                        attImage[0]);
                if (this.captureStats != null) {
                    this.captureStats.grayQuality = brightnessValue;
                    // Each successful timed read appends its duration. At most three succeed per
                    // call (first pass, adjusted pass, lined retake), which matches the three
                    // slots of sampleTimes.
                    int i = this.captureStats.sampleCount;
                    this.captureStats.sampleTimes[i] = takenTime;
                    this.captureStats.sampleCount += 1;
                }
            }
        }

        if (status == 0) {
            int deviceId = 0;
            int iBrightnessGap = this.detector.GetSmartBrightness(brightnessValue, iInitialBrightness, this.fakeBrightness,
                                                    retryFlag[0]);
            this.driver.checkEnabled();

            if (this.captureStats != null) {
                this.captureStats.smartBrightness = iBrightnessGap;
            }

            // A non-negative gap becomes the new brightness and sets firstCapture so the next
            // capture reprograms it. A negative gap keeps the current setting, and for fakeMode 0
            // or 1 the first image stands.
            if (iBrightnessGap >= 0) {
                this.firstCapture = true;
                status = this.driver.setFlag(iBrightnessGap, false);
            } else {
                this.firstCapture = false;
                if (fakeMode <= 1) {
                    enableProcessImage = false;
                }
            }

            // For fakeMode 2 or more this runs even with a negative gap, because no first image
            // exists yet.
            if (enableProcessImage && status == 0) {

                boolean skip = this.skipCheck;
                endCaptureIfNeeded();
                long startTime = System.currentTimeMillis();
                status = processImage(fakeMode, frameData, timeoutEnabled, skip, width, height, attImage);
                long endTime = System.currentTimeMillis();
                takenTime = endTime - startTime;
                if (status == 0) {
                    if (this.captureStats != null) {
                        int i = this.captureStats.sampleCount;
                        this.captureStats.sampleTimes[i] = takenTime;
                        this.captureStats.sampleCount += 1;
                    }
                }
            }

            if (status == 0) {
                int iLinedCount = 0;
                int iMinLineNum = 20;
                int[] output = new int[1];
                output[0] = 0;

                // The line count found is stored in the statistics, and a lined image gets exactly
                // one timed retake, whose status is returned.
                boolean ret = this.detector.IsLinedImage(width[0], height[0], frameData, iMinLineNum,
                        output);
                iLinedCount = output[0];
                if (this.captureStats != null) {
                    this.captureStats.linedCount = iLinedCount;
                }
                if (ret) {
                    boolean skip = this.skipCheck;
                    long startTime = System.currentTimeMillis();
                    status = processImage(fakeMode, frameData, timeoutEnabled, skip, width, height, attImage);
                    long endTime = System.currentTimeMillis();
                    takenTime = endTime - startTime;
                    if (status == 0) {
                        if (this.captureStats != null) {
                            int i = this.captureStats.sampleCount;
                            this.captureStats.sampleTimes[i] = takenTime;
                            this.captureStats.sampleCount += 1;
                        }
                    }
                }
            }
        }
        if (this.captureStats != null) {
            this.captureStats.resultCode = status;
        }

        return status;
    }

    /**
     * Issues one getStatus poll unless skipCheck is set; it is used before reads that follow a
     * brightness change.
     */
    public void endCaptureIfNeeded() {
        if (this.skipCheck == false) {
            this.driver.getStatus();
        }
    }

   /**
    * retryNeeded selects the two-pass brightness path, where isFirstTime is forwarded as
    * timeoutEnabled. The frame path receives threshold as smartBri, attemptCapture's retry flag as
    * timeoutEnabled and isFirstTime as retryNeeded. A failed attemptCapture returns its status
    * unchanged, and for fakeMode 1 or more the LED is switched off after capturing.
    */
   public long captureImage(byte[] frameData, int fakeMode, int threshold,
                            long smartBrightness, boolean forceRetry, boolean isFirstTime, boolean retryNeeded) {

        int[] out = new int[1];
        long[] dwError = new long[1];
        boolean[] retry = new boolean[1];

        retry[0] = false;
        dwError[0] = 0L;
        out[0] = -1;

        if (attemptCapture(fakeMode, threshold, forceRetry, retry, out, dwError)) {
            if (retryNeeded) {
                dwError[0] = captureWithBrightness(fakeMode, frameData, threshold, out[0], isFirstTime);
            } else {
                dwError[0] = captureFrame(fakeMode, frameData, threshold, smartBrightness, retry[0], isFirstTime);
            }
            if (fakeMode >= 1) {
                setLed(false);
            }
        }
        return dwError[0];
    }

    /**
     * Mutable record of one capture. The capture methods write grayQuality, initialBrightness,
     * smartBrightness, sampleCount, sampleTimes, resultCode and linedCount.
     */
    public static class CaptureStatus {
        public byte[] imageData;
        public int imageWidth;
        public int imageHeight;
        public int grayQuality;
        public int smartBrightness;
        public int initialBrightness;
        public int retryCount;
        public int[] histogram = new int[11];
        public int offset;
        public int rotation;
        public int threshold;
        public int flags;
        public int linedCount;
        public int sampleCount;
        public long resultCode;
        /**
         * Three slots, one for each timed read captureWithBrightness can make.
         */
        public long[] sampleTimes = new long[3];
        public long timeoutMillis;

        /**
         * Sums 24 int-sized and 4 long-sized slots, counting the 11 histogram entries and the 3
         * sampleTimes entries one by one.
         */
        public static int computeSize() {
            return TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE
               + TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE * 11
               + TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE + TypeSize.INT_SIZE
               + TypeSize.INT_SIZE + TypeSize.LONG_SIZE + TypeSize.INT_SIZE + TypeSize.LONG_SIZE * 3;
        }


    }
}
