/*
 * Runs the activity under Robolectric with one bonded device and one device announced by
 * discovery. It checks that discovery starts on launch and that both devices are listed once. A
 * tap on the discovered one must save its name and address in the BTConnection preferences and
 * finish the activity.
 */
package com.ralvario.finosdk.helpers.visiontek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothVisionTekTest {

    /** A device found by discovery is listed after the bonded one; tapping it stores it as the pinpad. */
    @Test
    public void tappedDeviceIsBondedAndStoredAsPinpad() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("VT-OLD");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("VT-PINPAD");
        // setCreatedBond(true) makes createBond on this device report success on the shadow.
        shadowOf(found).setCreatedBond(true);

        ActivityController<BluetoothVisionTek> controller = Robolectric.buildActivity(BluetoothVisionTek.class).setup();
        BluetoothVisionTek activity = controller.get();
        // Launching the activity must already have started discovery.
        assertTrue(adapter.isDiscovering());
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
        activity.sendBroadcast(intent);
        // The same device is announced twice; a count of 2 (bonded plus found) shows the repeat is
        // not listed again.
        activity.sendBroadcast(intent);
        // The broadcasts reach the activity's receiver only when the main looper idles.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, activity.getListAdapter().getCount());

        // Position 1 is the discovered device, since the bonded one is listed first.
        activity.getListView().performItemClick(null, 1, 1);

        SharedPreferences prefs = activity.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        assertEquals("VT-PINPAD", prefs.getString("BT_NONPIN_NAME", null));
        assertEquals("00:11:22:33:44:66", prefs.getString("BT_NONPIN_ADDRESS", null));
        assertTrue(activity.isFinishing());
    }
}
