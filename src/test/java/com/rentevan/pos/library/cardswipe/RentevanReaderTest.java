/*
 * Runs the rentevan library's SwipeController jobs against a StandinReader switched on at MAC. A
 * Recorder stands in as the CardSwipeCallback: events.await returns the arguments of the next
 * callback with the given name, and tests compare them with fields of the reader. connect must
 * come before any job that talks to the reader, and readCard before PIN and second generate AC
 * requests. The tests cover connecting, discovery, device and battery info, key loading, card
 * reads, PIN blocks, issuer replies, firmware updates and reply framing.
 */
package com.rentevan.pos.library.cardswipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rentevan.pos.library.blue.BlueManager;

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

import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/** The rentevan ("mantra") reader library's jobs, through its SwipeController, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class RentevanReaderTest {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * The working keys are given in clear here and encrypted under the reader's master key before
     * import, so the reader must decrypt them to match.
     */
    static final String TPK = "0123456789ABCDEFFEDCBA9876543210";
    static final String TDK = "11111111111111112222222222222222";
    private StandinReader reader;
    private Recorder events;
    private SwipeController controller;

    @Before
    public void setUp() {
        // Clearing the singleton makes each test's controller open a new connection instead of
        // reusing the previous test's.
        ReflectionHelpers.setStaticField(BlueManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = StandinReader.switchOn(MAC);
        events = new Recorder();
        controller = new SwipeController(RuntimeEnvironment.getApplication(), events.listener(CardSwipeCallback.class));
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
        // Card reads start only after the swiper parameters are set; onWaitingForCard must come
        // before onCardData.
        controller.setSwiperParameters(1, 0);
        controller.startPos("12.50", "0", 30, new int[]{1, 2, 4}, false);
        events.await("onWaitingForCard");
        return (Map<String, String>) events.await("onCardData")[0];
    }

    @Test
    public void connectReportsConnectedFailedAndDisconnected() {
        connect();
        assertTrue(controller.isDeviceReady());
        // After the link drops the controller reports onDisconnected, and isDeviceReady turns
        // false.
        reader.dropLink(RuntimeEnvironment.getApplication());
        events.await("onDisconnected");
        assertFalse(controller.isDeviceReady());

        controller.connectDevice(1, "00:11:22:33:44:66", 10);
        // No reader listens at this address, so the connect fails and is reported as
        // onSwipeStopped.
        events.await("onSwipeStopped");
        assertFalse(controller.isDeviceReady());
    }

    @Test
    public void malformedAddressReportsConnectFailed() {
        controller.connectDevice(1, "not-a-mac", 10);
        events.await("onSwipeStopped");
    }

    @Test
    public void transTypeWhoseHexHasALetterGivesStatus1001() {
        // The trans type 10 is 0x0A in hex, which contains a letter, so status 1001 is reported
        // without any link.
        controller.setSwiperParameters(2, 10);
        assertEquals(1001, events.await("onStatusCode")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void discoveryListsEachReaderOnce() {
        android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        android.content.Intent found = new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device);
        // The same device is found twice, and the library must still list it once when discovery
        // finishes.
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        events.await("onScanFinished");
        java.util.List<ScannedDevice> devices = (java.util.List<ScannedDevice>) events.await("onDevicesFound")[0];
        assertEquals(1, devices.size());
        assertEquals(MAC, devices.get(0).getAddress());
        // No second onDevicesFound may be left among the recorded names.
        assertFalse(events.names.contains("onDevicesFound"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceInfoAndBattery() {
        connect();
        controller.getDeviceInfo();
        Map<String, String> info = (Map<String, String>) events.await("onKeyInfo")[0];
        assertEquals("AF60S20230001", info.get("TERMINALSN"));
        assertEquals(reader.ksn, info.get("KSN"));
        // The library returns the firmware version as hex, so it is unhexed before comparing with
        // the reader's string.
        assertEquals(reader.firmwareVersion, new String(Crypto.unhex(info.get("FIRMWARE_VERSION"))));

        reader.batteryLevel = 2;
        reader.charging = true;
        controller.getBatteryInfo();
        Map<String, Integer> battery = (Map<String, Integer>) events.await("onCounters")[0];
        assertEquals(Integer.valueOf(2), battery.get("BATTERY_POWER"));
        // A charging reader reports charge status 1, and the level passes through unchanged.
        assertEquals(Integer.valueOf(1), battery.get("BATTERY_CHARGE_STATUS"));
    }

    @Test
    public void workingKeysLoadUnderTheMasterKey() {
        connect();
        assertTrue(controller.importWorkingKey(Crypto.des(true, reader.masterKey, TPK), null,
                Crypto.des(true, reader.masterKey, TDK), 0, 1));
        assertEquals(TPK, reader.pinKey);
        String track = "4761739001010119D25122011010000000000F";
        String enc = controller.getEncTrack(track, 0, 1);
        // The 38 hex digits of the track (19 bytes) are padded with ten F digits to 48 digits,
        // which is 24 bytes or three DES blocks, before encryption under the data key.
        assertEquals(track + "FFFFFFFFFF", Crypto.des(false, TDK, enc));
    }

    @Test
    public void swipedCardGivesTrackTwoAndPan() {
        reader.cardMode = "01";
        connect();
        Map<String, String> card = readCard();
        assertEquals(ReadMode.MAGNETIC_CARD, events.await("startCardRead")[0]);
        assertEquals(reader.pan, card.get("CARDNUMBER"));
        assertEquals(reader.track2(), card.get("TRACK2"));
        // EXPIRED is taken from the reader's track 2.
        assertEquals("2512", card.get("EXPIRED"));
    }

    @Test
    public void chipCardGivesFieldFiftyFive() {
        connect();
        Map<String, String> card = readCard();
        assertEquals(ReadMode.IC_CARD, events.await("startCardRead")[0]);
        assertEquals("01", card.get("ICCARDFLAG"));
        assertEquals(reader.pan, card.get("CARDNUMBER"));
        assertEquals(reader.track2(), card.get("TRACK2"));
        // ICDATA is TLV hex: tag 9F26 with length 08, and below, 9F27 with length 01 and value 80.
        assertTrue(card.get("ICDATA"), card.get("ICDATA").contains("9F26081A2B3C4D5E6F7081"));
        assertTrue(card.get("ICDATA").contains("9F270180"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pinBlockIsIsoFormatZeroUnderTheWorkingKey() {
        connect();
        controller.importWorkingKey(Crypto.des(true, reader.masterKey, TPK), null, Crypto.des(true, reader.masterKey, TDK), 0, 1);
        readCard();
        controller.getPinBlock(30, new int[]{4, 6, 12}, 0, true, 1);
        // A second request while the first holds the reader is refused.
        controller.getPinBlock(30, new int[]{4, 6, 12}, 0, true, 1);
        // Only the second request is answered with 1008; the first one still returns a PINBLOCK.
        assertEquals(1008, events.await("onStatusCode")[0]);
        String block = ((Map<String, String>) events.await("onResponseMap")[0]).get("PINBLOCK");
        byte[] clear = Crypto.unhex(Crypto.des(false, TPK, block));
        // For a 16-digit PAN, substring(3, 15) gives the twelve digits before the check digit,
        // which format 0 puts after four zero digits.
        byte[] pan = Crypto.unhex("0000" + reader.pan.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("041234FFFFFFFFFF", Crypto.hex(clear));

        reader.pin = null;
        controller.getPinBlock(30, new int[]{4, 6, 12}, 0, true, 1);
        // With no PIN on the reader the request times out instead of returning a block.
        events.await("onTimeout3");
    }

    @Test
    public void secondGenerateAcApprovesOnlyOnIssuerCodeZero() {
        connect();
        readCard();
        // Tag 91 with length 0A carries ten bytes of issuer authentication data, and 8A with value
        // 3030 is the ASCII response code "00".
        controller.sendHexData(0, "910A11223344556677883030" + "8A023030");
        Object[] approved = events.await("onEvent");
        assertEquals(1, approved[0]);
        assertTrue(((String) approved[1]).contains("DF31"));
        controller.sendHexData(0, "8A023035");
        // An ASCII code "05" (3035) gives event 2 instead of the approval event 1.
        assertEquals(2, events.await("onEvent")[0]);
    }

    @Test
    public void firmwareUpdateSendsThePayloadWithProgress() throws Exception {
        connect();
        byte[] file = new byte[45056 + 2000];
        for (int i = 0; i < file.length; i++) {
            // Multiplying by 7 makes the bytes vary, so sending from the wrong offset would not
            // match.
            file[i] = (byte) (i * 7);
        }
        File path = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(file);
        }
        controller.updateFirmwareToDevice(path.getPath());
        events.await("onStart");
        assertTrue((Float) events.await("onProgress")[0] > 0f);
        assertTrue(reader.firmwareInstalled);
        // Only the bytes after the first 45056 reach the reader, here the last 2000.
        assertArrayEquals(Arrays.copyOfRange(file, 45056, file.length), reader.firmware.toByteArray());
    }

    @Test
    public void replyFramingRules() {
        connect();
        // A bad LRC on the next reply is reported as status 1001.
        reader.corruptNextLrc = true;
        controller.getDeviceInfo();
        assertEquals(1001, events.await("onStatusCode")[0]);
        reader.nextStatus = "07";
        controller.getDeviceInfo();
        // Status byte "07" is reported as failure 9001, and status "01" on the battery reply as
        // status 1001.
        assertEquals(9001, events.await("onFailure")[0]);
        reader.nextStatus = "01";
        controller.getBatteryInfo();
        assertEquals(1001, events.await("onStatusCode")[0]);
    }
}
