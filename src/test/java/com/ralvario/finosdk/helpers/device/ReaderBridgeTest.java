/*
 * Connects the app's DeviceListener and DeviceCallback, through each reader library's
 * SwipeController, to a StandinReader that is switched on at MAC. Each listener posts message
 * codes to a handler on the main looper, which collects them in a list. await pumps the looper
 * until a given code arrives, while the test reads what the listener stored on the shared
 * WatchTransHelper. setUp clears both libraries' BlueManager singletons so every test opens a new
 * connection, and tearDown switches the readers off.
 */
package com.ralvario.finosdk.helpers.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentevan.pos.library.cardswipe.ReadMode;
import com.zenrebex.pos.library.swipe.CardType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/** The app's reader listeners, handed to the two libraries' controllers, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class ReaderBridgeTest {
    private static final String MAC = "00:11:22:33:44:88";
    private final List<Integer> messages = new ArrayList<>();
    /**
     * The handler callback only records msg.what, so tests can assert the order of codes but not
     * their payloads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
    private final Context context = RuntimeEnvironment.getApplication();
    private StandinReader reader;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(com.rentevan.pos.library.blue.BlueManager.class, "instance", null);
        ReflectionHelpers.setStaticField(app.bluetooth2.BlueManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = StandinReader.switchOn(MAC);
    }

    @After
    public void tearDown() {
        StandinReader.switchAllOff();
    }

    private void await(int what) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Integer.valueOf picks remove(Object) instead of remove(int index), and removing one
            // occurrence lets the same code be awaited again later.
            if (messages.remove(Integer.valueOf(what))) {
                return;
            }
            try {
                // Sleeping gives the library's receive thread time to post before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no message " + what + " in " + messages);
    }

    /** The library gives its receive thread 200 ms (SystemClock, skipped by Robolectric) to start. */
    private static void settle() {
        StandinReader.awaitPhoneListening();
    }

    @Test
    public void mantraListenerGetsConnectFailedConnectedAndDeviceInfo() {
        DeviceListener listener = new DeviceListener(context);
        listener.setHandler(handler);
        WatchTransHelper helper = WatchTransHelper.getInstance();
        // The helper is given the controller directly, so what the listener stores can be read
        // back from the same WatchTransHelper singleton.
        helper.mantraDevice = new com.rentevan.pos.library.cardswipe.SwipeController(context, listener);

        // No reader is switched on at this address, so this first attempt must fail before the
        // real one to MAC succeeds.
        helper.mantraDevice.connectDevice(1, "00:11:22:33:44:99", 10);
        await(1012);
        helper.mantraDevice.connectDevice(1, MAC, 10);
        await(1010);
        settle();
        helper.mantraDevice.getDeviceInfo();
        await(1064);
        // Device info makes the listener store the reader's serial number in terminalSerial.
        assertEquals(reader.serialNumber, helper.terminalSerial);

        helper.mantraDevice.startPos("10.00", "0", 30, new int[]{1, 2, 4}, false);
        await(1022);
        // The reader's cardMode is left at its default here, so it reports a chip card and the
        // listener sends the ICCARDFLAG field.
        assertEquals(ReadMode.IC_CARD, helper.mantraCardMode);
        await(1023);
        assertEquals("01", helper.extraFields.get("ICCARDFLAG"));
    }

    @Test
    public void anfuCallbackGetsCardDetectedAndCardData() {
        DeviceCallback callback = new DeviceCallback(context);
        callback.setHandler(handler);
        WatchTransHelper helper = WatchTransHelper.getInstance();
        helper.anfuDevice = new com.zenrebex.pos.library.swipe.SwipeController(context, callback);

        helper.anfuDevice.connectDevice(1, MAC, 10);
        await(1010);
        settle();
        // The anfu callback is checked for connection state directly, since this test awaits no
        // device-info message.
        assertTrue(helper.anfuDevice.isConnected());
        helper.anfuDevice.startTransaction("10.00", "0", 30, new int[]{1, 2, 4}, false);
        await(1022);
        assertEquals(CardType.IC_CARD, helper.anfuCardMode);
        await(1023);
        // The card data message fills extraFields with the reader's track 2.
        assertEquals(reader.track2(), helper.extraFields.get("TRACK2"));
    }
}
