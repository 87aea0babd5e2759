package ValdaTor.Driver;

/**
 * Base of drivers that capture through a SmartCapture session: createTemplate is their
 * captureWithSession.
 */
public abstract class SensorBase extends DeviceDriver {
    protected long lastResult;

    public abstract long captureWithSession(byte[] buffer, boolean rotate, boolean smoothed,
	    int[] width, int[] height, boolean[] success);

    @Override
    public long createTemplate(byte[] item, boolean match, boolean personal, int[] flags,
	    int[] quality, boolean[] status) {
	return captureWithSession(item, match, personal, flags, quality, status);
    }
}
