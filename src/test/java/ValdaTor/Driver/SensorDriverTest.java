package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.fpsensor.FingerprintSensor;
import standin.fpsensor.ShadowSensorConnection;

/**
 * The driver's jobs against the sensor stand-in and the native stand-ins (stubs/native). All
 * driver tests stay in this class: a JVM binds a native library to one class loader, so they
 * must share one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorConnection.class)
public class SensorDriverTest {
    private UsbManager usb;

    @Before
    public void setUp() {
	usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private FingerprintSensor plug(int productId, int firmware, boolean permission) {
	FingerprintSensor device = new FingerprintSensor(productId, firmware);
	shadowOf(usb).addOrUpdateUsbDevice(device.usbDevice(), permission);
	return device;
    }

    private <T extends DeviceDriver> T open(T driver, long model) {
	driver.getConnection().setUsbManager(usb);
	assertEquals(0, driver.findDevice(model));
	assertEquals(0, driver.setMode(0));
	return driver;
    }

    private static boolean flat(byte[] image, int from, int to) {
	for (int i = from + 1; i < to; i++) {
	    if (image[i] != image[from]) {
		return false;
	    }
	}
	return true;
    }

    @Test
    public void findDeviceTakesOnlyTheModelAskedFor() {
	plug(0x2200, 0x2203, true);
	Fdu05ISensor driver = new Fdu05ISensor();
	driver.getConnection().setUsbManager(usb);

	assertEquals(55, driver.findDevice(4));
	assertEquals(0, driver.findDevice(255));
	assertEquals(0x2200, driver.getConnection().getUsbDevice().getProductId());
    }

    @Test
    public void openInitialisesTheSensor() {
	FingerprintSensor device = plug(0x1000, 0x1003, true);
	Fdu03ISensor driver = open(new Fdu03ISensor(), 4);

	assertEquals(Integer.valueOf(0x80), device.registers.get(0x1B));
	assertEquals(driver.jniGetExposureTime(50), device.exposure);
	// the status byte is read (request 49) and becomes the fake-check mode
	assertTrue(device.requestsSeen.contains(49));
	assertEquals(1, driver.reserved);
    }

    @Test
    public void openRefusesAnotherModelAndAMissingConnection() {
	plug(0x2200, 0x2203, true);
	Fdu03ISensor driver = new Fdu03ISensor();
	driver.getConnection().setUsbManager(usb);
	driver.findDevice(255);
	assertEquals(61, driver.setMode(0));

	plug(0x1000, 0x1003, false);
	driver.findDevice(4);
	// all handles share one connection: with none open and no permission to open one, no
	// transfer may pass for a success
	driver.getConnection().close();
	assertEquals(2, driver.setMode(0));
    }

    @Test
    public void fdu03CaptureResizesAndWatermarks() {
	plug(0x1000, 0x1003, true);
	Fdu03ISensor driver = open(new Fdu03ISensor(), 4);
	byte[] image = new byte[260 * 300];

	assertEquals(0, driver.readImage(image));
	assertArrayEquals(new byte[] {0, (byte) 0xFF, 0, (byte) 0xFF}, java.util.Arrays.copyOf(image, 4));
	assertFalse(flat(image, 150 * 260, 151 * 260));
    }

    @Test
    public void fdu04CaptureCropsTheFrame() {
	plug(0x2000, 0x2007, true);
	Fdu04ISensor driver = open(new Fdu04ISensor(), 5);
	byte[] image = new byte[258 * 336];

	assertEquals(0, driver.readImage(image));
	assertFalse(flat(image, 0, 258));
	assertFalse(flat(image, 335 * 258, 336 * 258));
    }

    @Test
    public void fdu04FailedBulkReadIsReported() {
	FingerprintSensor device = plug(0x2000, 0x2007, true);
	Fdu04ISensor driver = open(new Fdu04ISensor(), 5);
	device.failBulk = true;

	assertEquals(52, driver.readImage(new byte[258 * 336]));
    }

    @Test
    public void fdu04FirmwareWithAHighLowByteIsItsOwnModel() {
	// 0x2081: the descriptor's low byte 0x81 must not be sign-extended into the high byte
	plug(0x2000, 0x2081, true);
	Fdu04ISensor driver = open(new Fdu04ISensor(), 5);
	byte[] image = new byte[258 * 336];

	assertEquals(0, driver.readImage(image));
	assertFalse(flat(image, 0, 258));
    }

    @Test
    public void fdu04OpenWritesRegistersAbove127() {
	FingerprintSensor device = plug(0x2000, 0x2007, true);
	open(new Fdu04ISensor(), 5);

	assertEquals(Integer.valueOf(1), device.registers.get(183));
    }

    @Test
    public void fdu05CaptureAndQualityCapture() {
	FingerprintSensor device = plug(0x2200, 0x2203, true);
	Fdu05ISensor driver = open(new Fdu05ISensor(), 6);
	byte[] image = new byte[300 * 400];

	assertEquals(0, driver.readImage(image));
	// the calibration block's 400 x 500 window fills the frame down to its last row, at the
	// ridges' mean grey (128, less the black level of 10)
	assertFalse(flat(image, 399 * 300, 400 * 300));
	long sum = 0;
	for (byte grey : image) {
	    sum += grey & 0xFF;
	}
	assertEquals(118, sum / image.length, 10);
	assertEquals(0, driver.readBlock(image, 2000, 0, 80));

	// a flat image never reaches the quality asked for
	device.fake = true;
	assertEquals(54, driver.readBlock(image, 0, 0, 80));
    }

    @Test
    public void fingerDetectFollowsEachModelsFlag() {
	FingerprintSensor device = plug(0x1000, 0x1003, true);
	Fdu03ISensor fdu03 = open(new Fdu03ISensor(), 4);
	boolean[] present = new boolean[1];

	assertEquals(0, fdu03.detectFinger(present));
	assertTrue(present[0]);
	device.finger = false;
	assertEquals(0, fdu03.detectFinger(present));
	assertFalse(present[0]);
	assertEquals(57, fdu03.readImage(new byte[260 * 300]));

	device = plug(0x2200, 0x2203, true);
	Fdu05ISensor fdu05 = open(new Fdu05ISensor(), 6);
	assertEquals(0, fdu05.detectFinger(present));
	assertTrue(present[0]);
	device.finger = false;
	fdu05.detectFinger(present);
	assertFalse(present[0]);
    }

    @Test
    public void fakeFingerIsRejected() {
	FingerprintSensor device = plug(0x1000, 0x1003, true);
	device.statusByte = 2;
	Fdu03ISensor driver = open(new Fdu03ISensor(), 4);
	byte[] image = new byte[260 * 300];

	assertEquals(0, driver.readImage(image));
	device.fake = true;
	assertEquals(62, driver.readImage(image));
    }

    @Test
    public void brightnessLevelSetsTheExposure() {
	FingerprintSensor device = plug(0x1000, 0x1003, true);
	Fdu03ISensor driver = open(new Fdu03ISensor(), 4);

	assertEquals(0, driver.setFlag(20, true));
	long bright = device.exposure;
	assertEquals(0, driver.setFlag(80, false));
	assertTrue(device.exposure < bright);
	assertEquals(20, driver.index);
    }

    @Test
    public void calibrationBlockSetsTheCaptureWindow() {
	FingerprintSensor device = plug(0x2200, 0x2203, true);
	Fdu05ISensor driver = open(new Fdu05ISensor(), 6);
	TemplateParser.TemplateData template = driver.calibrator.fetchTemplate();

	assertEquals(3, template.version);
	assertEquals(400, template.header.width);
	assertEquals(500, template.header.height);
	assertEquals(15, template.codes[15]);
	assertEquals((byte) 255, template.lookupTable[255]);
	assertEquals(0x1234, template.checksum);
	assertEquals(22942, template.dataLength);
	assertEquals(8, template.extraLength);
	boolean[] status = new boolean[1];
	assertTrue(new TemplateParser(driver, new byte[16]).loadTemplate(status));
	assertTrue(status[0]);
	// window register pairs hold width + 3 and height + 3
	assertEquals(403, device.registers.get(67) << 8 | device.registers.get(68));
	assertEquals(503, device.registers.get(71) << 8 | device.registers.get(72));

	device.failRequest = 8;
	TemplateParser parser = new TemplateParser(driver, new byte[16]);
	assertFalse(parser.loadTemplate(null));
	assertEquals(0, parser.fetchTemplate().version);
    }

    @Test
    public void closeSwitchesOffAndDropsTheConnection() {
	FingerprintSensor device = plug(0x2200, 0x2203, true);
	Fdu05ISensor driver = open(new Fdu05ISensor(), 6);
	driver.sendInitCommand(true);
	assertTrue(device.ledOn);

	assertEquals(0, driver.close());
	assertFalse(device.ledOn);
	assertNotEquals(0, driver.getConnection().controlMessage(0xC0, 0x16, 0, 0, new byte[4], 4));
    }
}
