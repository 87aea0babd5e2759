/*
 * Wraps a native fake-finger detector that borrows a DeviceDriver to take its own test captures.
 * setup must run before detectFake, because it stores the driver, allocates the capture buffer and
 * initialises the native side. terminate drops the buffer, and detectFake then reports fake until
 * setup runs again. detectFake asks the native side for a brightness, captures a frame at that
 * brightness through readImage and lets the native algorithm judge it.
 */
package ValdaTor.Driver;

public class FakeDetect {

	private byte[] buffer;
	private DeviceDriver sensor = null;

	static {
		System.loadLibrary("jnisgfdetect");
	}

	private native void jniFakeDetect_Create();

	private native void jniFakeDetect_Terminate();

	private native long Initialize(int deviceType, int index, int width,
			int height, int defaultBrightness, byte[] params, boolean enable);

	private native boolean FakeAlgoIsFakeDetected(byte[] image, int[] p1,
			int[] p2, int[] p3);

	private native int FakeAlgoGetFakeBrightness();

	public native int GetFakeBrightness();

	public native int GetDeviceId();

	public native int GetGrayQuality(int width, int height, byte[] image,
			boolean isFake);

	public native int GetSmartBrightness(int width, int height,
			int maxBrightness, boolean isFake);

	public native boolean IsLinedImage(int width, int height, byte[] image);

	public native boolean IsLinedImage(int width, int height, byte[] image,
			int threshold, int[] counts);

	public FakeDetect() {
		create();
	}

	public void create() {
		jniFakeDetect_Create();
	}

	public void terminate() {
		buffer = null;
		jniFakeDetect_Terminate();
	}

	public DeviceDriver getSensor() {
		return sensor;
	}

	public boolean detectFake(int imageRaw, int index, int[] p1, int[] p2,
			int[] p3) {
		// Starts as fake, so a capture that returns nonzero is reported as fake.
		boolean fake = true;

		if (buffer == null)
			return true;

		if (imageRaw < 2) {
			return true;
		}

		int gBrightness = FakeAlgoGetFakeBrightness();

		if (gBrightness == 31) {
			return true;
		} else {
			long dwResult = readImage(buffer, gBrightness);
			if (dwResult == 0)
				fake = FakeAlgoIsFakeDetected(buffer, p1, p2, p3);
		}

		// On a fake result the driver's exposure is set to the level for index without storing it
		// as the current level.
		if (fake)
			sensor.setFlag(index, false);

		return fake;
	}

	/**
	 * Sets the exposure for brightness without storing it, then captures with resize on, so the
	 * driver writes a 260x300 frame; setup's width*height for 0x104 by 0x12C gives exactly that
	 * size (78000 bytes).
	 */
	public long readImage(byte[] buffer, int brightness) {
		long dwResult = 0;
		int[] width = new int[1];
		int[] height = new int[1];
		boolean[] bEnabled = new boolean[1];

		sensor.setFlag(brightness, false);
		sensor.getStatusCodeFor(true);
		sensor.getStatus();
		dwResult = sensor.extractTemplate(buffer, true, width, height,
				bEnabled);
		sensor.checkEnabled();
		return dwResult;
	}

	public long setup(DeviceDriver sgDevice, int devicy_type, int index,
			int width, int height, int defaultBrightness, byte[] params,
			boolean enable) {
		long dwResult = 0;
		sensor = sgDevice;
		// The buffer is allocated only once, so a later setup with other dimensions keeps the old
		// buffer.
		if (buffer == null)
			buffer = new byte[width * height];
		Initialize(devicy_type, index, width, height, defaultBrightness,
				params, enable);
		// Returns 0 whatever Initialize returns.
		return dwResult;
	}

}
