package ValdaTor.Driver;

/**
 * Plain value holder that captureImage fills with the sensor's image size, brightness, gain,
 * resolution, firmware version and config bytes.
 */
public class DeviceParams
{
    public int imageWidth;
    public int imageHeight;
    public int brightness;
    public int sensorBufferSize;
    public int gain;
    public int resolution;
    public int portNumber;
    public int deviceType;
    public int version;
    /** 15 config bytes read from the device (request 37), plus one spare. */
    public byte[] sensorData = new byte[16];
    public long result;
}
