package com.zenrebex.pos.library.swipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rentevan.pos.library.cardswipe.Crypto;
import com.rentevan.pos.library.cardswipe.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import app.bluetooth.BlueSocket;
import app.bluetooth2.BlueManager;
import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/** The zenrebex ("anfu") reader library's jobs, through its SwipeController, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class ZenrebexReaderTest {
    /**
     * The only address a reader answers at, so the address ending in 66 below finds nothing and
     * reports a failed connect.
     */
    static final String MAC = "00:11:22:33:44:77";
    /**
     * Thirty-two hex digits, a double-length DES key; the test encrypts it under the reader's
     * master key to import it and expects the reader to end up holding it in the clear.
     */
    static final String TPK = "0123456789ABCDEFFEDCBA9876543210";
    private StandinReader reader;
    private Recorder events;
    private SwipeController controller;

    @Before
    public void setUp() {
        // Clearing the static singleton makes each test build a fresh manager, so no connection
        // carries over from an earlier test.
        ReflectionHelpers.setStaticField(BlueManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = StandinReader.switchOn(MAC);
        events = new Recorder();
        controller = new SwipeController(RuntimeEnvironment.getApplication(), events.listener(SwipeListener.class));
    }

    @After
    public void tearDown() {
        StandinReader.switchAllOff();
    }

    private void connect() {
        controller.connectDevice(1, MAC, 10);
        events.await("onConnected");
        // The library gives its receive thread 200 ms to start after connecting, with
        // SystemClock.sleep, which Robolectric's clock skips; wait until it reads the link.
        StandinReader.awaitPhoneListening();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> readCard() {
        // Parameters first, then the transaction; the test awaits the progress call before the
        // card data, and the data map is the first argument of onDataRead.
        controller.setSwiperParameters(1, 0);
        controller.startTransaction("12.50", "0", 30, new int[]{1, 2, 4}, false);
        events.await("onProgress()");
        return (Map<String, String>) events.await("onDataRead")[0];
    }

    @Test
    public void connectReportsConnectedFailedAndDisconnected() {
        connect();
        assertTrue(controller.isConnected());
        // Dropping the link from the reader's side must reach the listener as onDisconnected and
        // clear isConnected.
        reader.dropLink(RuntimeEnvironment.getApplication());
        events.await("onDisconnected");
        assertFalse(controller.isConnected());

        controller.connectDevice(1, "00:11:22:33:44:66", 10);
        events.await("onConnectFailed");
    }

    @Test
    public void malformedAddressReportsConnectFailed() {
        controller.connectDevice(1, "not-a-mac", 10);
        events.await("onConnectFailed");
    }

    @Test
    public void blueSocketConnectsAgainWhileConnected() {
        BlueSocket socket = new BlueSocket(MAC);
        // The second connect runs while the first link is live and the phone is already listening,
        // and it must still return true.
        assertTrue(socket.connect(10000));
        StandinReader.awaitPhoneListening();
        assertTrue(socket.connect(10000));
    }

    @Test
    public void transTypeWhoseHexHasALetterGivesStatus1001() {
        // Transaction type 10 is 0A in hex, and its letter is what draws status 1001.
        controller.setSwiperParameters(2, 10);
        assertEquals(1001, events.await("onStatusCode")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceInfoAndBattery() {
        connect();
        controller.getDeviceInfo();
        Map<String, String> info = (Map<String, String>) events.await("onTagsRead")[0];
        assertEquals("AF60S20230001", info.get("TERMINALSN"));
        assertEquals(reader.ksn, info.get("KSN"));

        controller.getBatteryInfo();
        Map<String, Integer> battery = (Map<String, Integer>) events.await("onNumbersRead")[0];
        assertEquals(Integer.valueOf(3), battery.get("BATTERY_POWER"));
    }

    @Test
    public void swipeThenChipThenPinBlockUnderTheLoadedKey() {
        connect();
        // Both keys are sent encrypted under the reader's master key; pinKey matching TPK shows
        // the reader decrypted and stored the PIN key.
        assertTrue(controller.importWorkingKey(Crypto.des(true, reader.masterKey, TPK), null,
                Crypto.des(true, reader.masterKey, TPK), 0, 1));
        assertEquals(TPK, reader.pinKey);

        reader.cardMode = "01";
        Map<String, String> swiped = readCard();
        assertEquals(CardType.MAGNETIC_CARD, events.await("onSwipeResult")[0]);
        assertEquals(reader.track2(), swiped.get("TRACK2"));

        reader.cardMode = "02";
        // The card carries no tag 42, so the library falls back to the PAN prefix.
        Map<String, String> chip = readCard();
        assertEquals(CardType.IC_CARD, events.await("onSwipeResult")[0]);
        assertEquals("01", chip.get("ICCARDFLAG"));
        assertTrue(chip.get("ICDATA").contains("9F270180"));

        controller.getPinBlock(30, new int[]{4, 6, 12}, 0, true, 1);
        // A second request while the first holds the reader is refused.
        controller.getPinBlock(30, new int[]{4, 6, 12}, 0, true, 1);
        assertEquals(1008, events.await("onStatusCode")[0]);
        @SuppressWarnings("unchecked")
        String block = ((Map<String, String>) events.await("onExtraRead")[0]).get("PINBLOCK");
        // Decrypting with TPK and XORing with the PAN field (four zeros, then PAN digits 3 to 14)
        // leaves the PIN field: 0, length 4, PIN 1234, then F padding.
        byte[] clear = Crypto.unhex(Crypto.des(false, TPK, block));
        byte[] pan = Crypto.unhex("0000" + reader.pan.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("041234FFFFFFFFFF", Crypto.hex(clear));
    }

    @Test
    public void secondGenerateAcApprovesOnlyOnIssuerCodeZero() {
        connect();
        readCard();
        // Tag 91 carries ten bytes of issuer data; tag 8A carries 3030, the ASCII "00", which
        // gives result 1, while 3035, "05", gives result 2.
        controller.sendCommand(0, "910A11223344556677883030" + "8A023030");
        assertEquals(1, events.await("onResult")[0]);
        controller.sendCommand(0, "8A023035");
        assertEquals(2, events.await("onResult")[0]);
    }

    @Test
    public void firmwareUpdateSendsThePayloadWithProgress() throws Exception {
        connect();
        // The reader must receive only the bytes after the first 45056, here 1700 of them; the i*3
        // pattern makes a wrong offset show up as a mismatch.
        byte[] file = new byte[45056 + 1700];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 3);
        }
        File path = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(file);
        }
        controller.updateFirmware(path.getPath());
        events.await("onDone");
        assertTrue((Float) events.await("onProgress")[0] > 0f);
        assertTrue(reader.firmwareInstalled);
        assertArrayEquals(Arrays.copyOfRange(file, 45056, file.length), reader.firmware.toByteArray());
    }
}
