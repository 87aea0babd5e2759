/*
 * Drives the USB host created by PaxGLComm against a shadowed UsbDeviceConnection, PaxUsbTerminal,
 * whose static framed flag selects plain bulk replies or framed replies. attach builds a device
 * with one interface and two bulk endpoints and registers it with the shadow UsbManager; each test
 * then lists or selects that device, connects, and sends and receives through assertExchange.
 * TerminalThatStopsTaking adds a budget on outgoing bytes to make a multi-frame send fail partway.
 */
package com.pax.gl.commhelper.impl;

import static com.pax.gl.commhelper.impl.CommTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import standin.usb.PaxUsbTerminal;

/** The USB host against a stand-in device: raw bulk for other vendors, PAX transfer protocol v2 for PAX terminals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxUsbTerminal.class)
public class UsbCommHostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ICommUsbHost host;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance below, so the singleton reset takes effect before this test's
        // host is created.
        CommTestSupport.dropSingletons();
        // The flag is static and tests set it to true, so it is reset here to keep one test's mode
        // from reaching the next.
        PaxUsbTerminal.framed = false;
        // The USB host feature is turned on in the shadow package manager before createUsbHost is
        // called.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        host = PaxGLComm.getInstance(app).createUsbHost();
        host.setRecvTimeout(2000);
    }

    private UsbDevice attach(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 0xFF, 0, 0);
        // Endpoint address 0x01 has the direction bit clear and so is OUT, while 0x81 has it set
        // and is IN; both take 64-byte bulk packets.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
        // Registers the device with permission already granted.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void assertExchange(String sent, String expected) {
        host.connect();
        host.send(sent.getBytes());
        // Reads exactly as many bytes as the expected reply has.
        assertEquals(expected, new String(host.recv(expected.length())));
    }

    @Test
    public void rawBulkDeviceOfAnotherVendor() {
        attach(0x0483, 0x5740);
        List<ICommUsbHost.IUsbDeviceInfo> devices = host.getPeerDevice();
        assertEquals(1, devices.size());
        assertFalse(devices.get(0).isPaxDevice());
        // Selects the first interface and bulk transfer type explicitly, which the non-PAX path is
        // given here.
        host.setUsbDevice(devices.get(0).getDevice(), devices.get(0).getDeviceInterfaces().get(0), UsbConstants.USB_ENDPOINT_XFER_BULK);
        // With framed off, the terminal shadow replies with the bytes upper-cased.
        assertExchange("raw", "RAW");
    }

    @Test
    public void paxTerminalSpeaksTransferProtocolV2AndDetachDisconnects() throws Exception {
        PaxUsbTerminal.framed = true;
        UsbDevice device = attach(0x1234, 0x0101);
        assertTrue(host.getPeerDevice().get(0).isPaxDevice());
        // Unlike the raw case, no interface and a transfer type of 0 are passed.
        host.setUsbDevice(device, null, 0);
        StringBuilder big = new StringBuilder();
        // The request is 630 bytes: ten 7-byte entries for 0 to 9 and seventy 8-byte entries for
        // 10 to 79, more than the 508 data bytes one frame holds.
        for (int i = 0; i < 80; i++) big.append("frame").append(i).append(' ');
        assertExchange(big.toString(), big.toString().toUpperCase());
        // A detach broadcast for this device must move the host to DISCONNECTED on its own.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor(() -> host.getConnectStatus() == IComm.EConnectStatus.DISCONNECTED);
    }

    /** A PAX terminal whose link takes the first outBytesLeft bytes, then fails every transfer out. */
    @Implements(UsbDeviceConnection.class)
    public static class TerminalThatStopsTaking extends PaxUsbTerminal {
        /**
         * Static and unlimited by default, so the shadow passes every transfer until a test lowers
         * it.
         */
        static int outBytesLeft = Integer.MAX_VALUE;

        @Implementation
        @Override
        protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buf, int offset, int length, int timeout) {
            // Only OUT transfers spend the budget; the transfer that takes it below zero returns
            // -1, for example with 512 left a 512-byte frame leaves 0 and passes, and the next
            // frame fails.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && (outBytesLeft -= length) < 0) {
                return -1;
            }
            return super.bulkTransfer(endpoint, buf, offset, length, timeout);
        }
    }

    @Test
    @Config(shadows = TerminalThatStopsTaking.class)
    public void paxSendThatStopsAfterTheFirstFrameFails() {
        PaxUsbTerminal.framed = true;
        host.setUsbDevice(attach(0x1234, 0x0101), null, 0);
        host.connect();
        TerminalThatStopsTaking.outBytesLeft = 512; // one frame: 4-byte header and 508 bytes
        // 600 bytes need two frames, 508 and 92 data bytes, so the first goes through and the
        // second fails, which send must report as a CommException.
        assertThrows(CommException.class, () -> host.send(new byte[600]));
    }
}
