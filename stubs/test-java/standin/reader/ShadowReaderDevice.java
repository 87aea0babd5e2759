/*
 * Stand-in (test only): the phone's side of the RFCOMM link to an AF60S card reader. Under
 * Robolectric, opening the SPP socket to an address for which a StandinReader is switched on hands
 * that reader the other end of the socket; any other address fails to connect, as an absent
 * reader does.
 */
package standin.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandinReader reader = StandinReader.at(device.getAddress());
        if (reader == null) {
            throw new IOException("no reader at " + device.getAddress());
        }
        setName(reader.name);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        reader.serve(socket);
        return socket;
    }
}
