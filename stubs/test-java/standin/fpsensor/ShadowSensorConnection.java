package standin.fpsensor;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's UsbDeviceConnection shadow only echoes control transfers and swallows bulk data;
 * this one hands both to the {@link FingerprintSensor} stand-in of the connection's device, so the driver's own
 * UsbInterfaceHandle runs unchanged. Use with {@code @Config(shadows = ShadowSensorConnection.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSensorConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    private FingerprintSensor sensor() {
	UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
	return FingerprintSensor.at(device.getDeviceName());
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
	    int length, int timeout) {
	return sensor().control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
	return sensor().bulkRead(buffer, length);
    }
}
