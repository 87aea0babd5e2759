/*
 * Drives one fingerprint capture through a DeviceDriver taken from a FakeDetect. It switches the
 * sensor LED on and off and checks for a finger, and at higher fakeMode values for a fake finger,
 * before reading an image. prepare resets firstCapture and records whether a finger is already on
 * the sensor. captureImage then calls attemptCapture and, if it reports a usable finger, calls
 * either captureFrame or captureWithBrightness; both end in processImage. The fields ledOn,
 * fingerPresent and firstCapture carry state between calls, so prepare is expected before a series
 * of captureImage calls.
 */
package ValdaTor.Driver;

public class LegacyCapture {
   private DeviceDriver driver;
    private long deviceId;
    private boolean firstCapture;
    private boolean ledOn;
    private boolean fingerPresent;
    private int fakeBrightness;
    private FakeDetect detector;

    /**
     * Reads the sensor, starting brightness and device id from the detector once. fakeBrightness
     * is never reassigned afterwards, so each brightness-tuning pass starts from this value.
     */
    public LegacyCapture(FakeDetect fakeDetect) {
        this.detector = fakeDetect;
        this.driver = this.detector.getSensor();

        this.fakeBrightness = this.detector.GetFakeBrightness();

        this.firstCapture = true;

        this.deviceId = this.detector.GetDeviceId();
    }

    /**
     * Does nothing, so firstCapture and the LED state are reset only by prepare and setLed.
     */
    public void reset() {
    }

    /**
     * firstCapture is set so the next capture programs brightness again, and the finger reading
     * taken here is the baseline attemptCapture compares against to spot a newly placed finger.
     * With fakeMode 0 the LED is lit now, because attemptCapture never lights it in that mode. The
     * detectFinger status is ignored and 0 is always returned.
     */
    public long prepare(int fakeMode) {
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
     * The command is sent only when the requested state differs from the cached ledOn, so repeated
     * calls return 0 without touching the driver. Because ledOn starts false, an early
     * setLed(false) sends nothing. The cache is updated even when the driver returns an error.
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
     * Returns true when a live finger is usable, and hands back a retry flag, the landCounter from
     * fake detection (-1 if untouched) and a status. With fakeMode 0 no sensor is read and a
     * finger is assumed. A negative fakeMode matches neither branch, so false comes back with
     * status 0.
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
                    // detectFake returns true for a fake, so finger stays true only for a live
                    // finger. The call also fills landCounter, which captureImage later passes to
                    // captureWithBrightness as grayQuality.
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
     * With fakeMode 0 or below the sensor is not read and a finger is reported. Otherwise the
     * detectFinger status is returned, with the flag as it was written.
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
     * Reads an image into frameData and fills width, height and allow. If the driver's last status
     * is 0x02, the finger counts as present without another read; otherwise checkFingerPresent
     * decides, and its status replaces the extract result. A missing finger turns the result into
     * 57 whatever status came before.
     */
    public long processImage(int fakeMode, byte[] frameData, boolean retryNeeded,
                            int[] width, int[] height, boolean[] allow) {

        long status = 0L;
        boolean fingerPresent = false;
        status = this.driver.extractTemplate(frameData, retryNeeded, width, height, allow);

        if (status == 0) {
            int ret = 0;
            if (this.driver.getLastStatus() == 0x02) {
                fingerPresent = true;
            } else {
                boolean[] fingerOut = new boolean[1];
                status = checkFingerPresent(fakeMode, fingerOut);
                fingerPresent = fingerOut[0];
            }
            if (!fingerPresent) status = 57L;
        }

        return status;
    }

    /**
     * Captures a single frame at the given smartBrightness without measuring quality; captureImage
     * passes attemptCapture's retry flag as isFirstTime.
     */
    public long captureFrame(int fakeMode, byte[] outImage, long smartBrightness,
                            boolean isFirstTime, boolean retryNeeded) {

        long dwError = 0L;
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] attImage = new boolean[1];

        width[0] = 0;
        height[0] = 0;
        attImage[0] = true;

        // With fakeMode 2 or more the parameter is set on every call; otherwise it is set only on
        // the first capture after prepare, or always on device id 4. Whenever it is set,
        // isFirstTime is forced true so the two getStatus calls run before the read.
        if (fakeMode >= 2) {
            this.driver.setParameter(smartBrightness, 0L);
            isFirstTime = true;
        } else if (this.firstCapture
                || this.deviceId == 4L) {
            this.driver.setParameter(smartBrightness, 0L);
            isFirstTime = true;
            this.firstCapture = false;
        }

        this.driver.checkEnabled();

        if (isFirstTime) {
           this.driver.getStatus();
            this.driver.getStatus();
        }
         dwError = processImage(fakeMode, outImage, retryNeeded, width, height, attImage);

        return dwError;
    }

    /**
     * Two-pass brightness tuning. For fakeMode 0 or 1 a first image is taken at fakeBrightness and
     * its GetGrayQuality result replaces the grayQuality argument. For fakeMode 2 or more no first
     * image is taken, and the landCounter value from fake detection is used as grayQuality.
     */
    public long captureWithBrightness(int fakeMode, byte[] outImage, int threshold,
                                    int grayQuality, boolean retryNeeded) {

        long status = 0L;
        int[] width = new int[1];
        int[] height = new int[1];
        boolean[] isGood = new boolean[1];

        boolean enableProcessImage = true;
        boolean[] retryFlag = new boolean[1];
        retryFlag[0] = true;
        int iInitialBrightness = this.fakeBrightness;

        width[0] = 0;
        height[0] = 0;
        isGood[0] = true;

        if (fakeMode <= 1) {
            if (this.firstCapture || this.deviceId == 4L) {
                status = this.driver.setFlag(this.fakeBrightness, false);
                if (status == 0) {
                    this.driver.getStatus();
                    this.driver.getStatus();
                }
            }

            if (status == 0) {
                this.driver.copyEnabled(retryFlag);
                status = processImage(fakeMode, outImage, retryNeeded, width, height, isGood);
            }

            if (status == 0) {
                grayQuality = this.detector.GetGrayQuality(width[0], height[0], outImage, isGood[0]);
            }
        }

        if (status == 0) {
            int deviceId = 0;
            int iBrightnessGap = this.detector.GetSmartBrightness(grayQuality, iInitialBrightness,
                    this.fakeBrightness, retryFlag[0]);
            this.driver.checkEnabled();

            // A non-negative gap is written as the new brightness, and firstCapture is set so the
            // next capture programs it again. A negative gap keeps the current setting, and for
            // fakeMode 0 or 1 the first image is kept. For higher modes enableProcessImage stays
            // true, because no image exists yet.
            if (iBrightnessGap >= 0) {
                this.firstCapture = true;
                status = this.driver.setFlag(iBrightnessGap, false);
            } else {
                this.firstCapture = false;
                if (fakeMode <= 1) {
                    enableProcessImage = false;
                }
            }

            if (enableProcessImage && status == 0) {
               this.driver.getStatus();
                this.driver.getStatus();

                status = processImage(fakeMode, outImage, retryNeeded, width, height, isGood);
            }

            if (status == 0) {
                // retake the image if it shows line artifacts
                if (this.detector.IsLinedImage(width[0], height[0], outImage)) {
                    status = processImage(fakeMode, outImage, retryNeeded, width, height, isGood);
                }
            }
        }

        return status;
    }
    /**
     * useSmartBrightness picks the two-pass path instead of one frame at smartBrightness. If
     * attemptCapture returns false, its status (57, 62, a detectFinger error, or 0) is returned
     * with no image read. For fakeMode 1 or more the LED is switched off after capturing; with
     * fakeMode 0 it stays lit as prepare left it.
     */
    public long captureImage(byte[] outImage, int fakeMode, int threshold, long smartBrightness,
                            boolean forceRetry, boolean retryNeeded, boolean useSmartBrightness) {
        long status = 0L;
        int[] out = new int[1];
        long[] dwError = new long[1];
        boolean[] retry = new boolean[1];
        retry[0] = false;
        dwError[0] = 0L;
        out[0] = -1;

        if (attemptCapture(fakeMode, threshold, forceRetry, retry, out, dwError)) {
            if (useSmartBrightness) {
                dwError[0] = captureWithBrightness(fakeMode, outImage, threshold, out[0], retryNeeded);
            } else {
                dwError[0] = captureFrame(fakeMode, outImage, smartBrightness, retry[0], retryNeeded);
            }
            if (fakeMode >= 1) {
                setLed(false);
            }
        }
        return dwError[0];
    }
}
