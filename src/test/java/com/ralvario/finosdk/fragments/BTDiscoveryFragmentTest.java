package com.ralvario.finosdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.DeviceSettingActivity;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.models.RsmPreferences;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.evolute.StandinEvoluteScanner;
import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/**
 * Pairing through the discovery screen: it enables Bluetooth, scans, lists what it finds and, for
 * the tapped device, reads its serial number (and for a pinpad logs on and loads the keys) before
 * it stores the device under the keys the transaction screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class BTDiscoveryFragmentTest extends ServerJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Static so that the static start can record controllers; tearDown destroys and clears them so
     * that no screen outlives its test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) controller.destroy();
        started.clear();
        StandinEvoluteScanner.switchAllOff();
        StandinReader.switchAllOff();
    }

    /**
     * Polls the condition for up to 30 s of wall time. Between checks it moves the main looper 100
     * ms forward in simulated time and sleeps 10 ms of real time, so background threads also get
     * to progress. It fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Points the screen's static adapter at the default adapter, the same one the tests enable
        // and shadow.
        BTDiscoveryFragment.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The theme is set on the unstarted activity so it is in place before setup creates the
        // views.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        // Recorded before setup, so that a screen which fails during setup is still destroyed in
        // tearDown.
        started.add(controller);
        return controller.setup().get();
    }

    /** Once the scan listens, the device is found and listed, and its row is tapped. */
    static void tap(BTDiscoveryFragment screen, String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // Waits until the screen has registered for ACTION_FOUND; a broadcast sent earlier would
        // reach no receiver and the device would never be listed.
        waitFor(() -> shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).hasReceiverForIntent(found));
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        screen.sendBroadcast(found.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ListView list = screen.findViewById(R.id.lvDevices);
        // Waits for exactly one row, so a second found device would make this time out.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /**
     * Once the reader's link is open, gives the library's receive thread time to start (on a device
     * the library sleeps 200 ms by SystemClock, which Robolectric skips) before the main looper runs
     * the connected event.
     */
    public static void settle(StandinReader reader) {
        try {
            long end = System.currentTimeMillis() + 30000;
            // Reads the reader's private socket field by reflection; it stays null until the link
            // is open.
            while (ReflectionHelpers.getField(reader, "socket") == null) {
                assertTrue("the reader's link did not open within 30 s", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        StandinReader.awaitPhoneListening();
    }

    /** Waits for the "successfully paired" dialog and confirms it. */
    static void confirmPaired(BTDiscoveryFragment screen) {
        // Also requires btncancel and a showing dialog, so that an earlier dialog without that
        // button is not the one clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btncancel) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btncancel).performClick();
        // Confirming the dialog must finish the discovery screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * The host starts the settings in pair mode, with no transaction run before; PAX is chosen and
     * paired through the discovery screen (serial number, log-on, working keys) and the host gets
     * "success" back.
     */
    @Test
    public void settingsPairPaxPinpadAndReportSuccess() {
        session("157", "0", "REF-PAIR1");
        ReflectionHelpers.setStaticField(FinoApplication.class, "instance", null);
        EasyLinkSdkManager pad = EasyLinkSdkManager.getInstance(app);
        pad.setLinkUp(false);
        pad.setLinkUp(true);
        // The pinpad holds the server's master key at index 0x1E before pairing.
        pad.loadMasterKey(0x1E, server.pinpadMasterKey());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // This is the only test here that grants location and enables GPS, both set before the
        // settings screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        DeviceSettingActivity settings = start(DeviceSettingActivity.class,
                new Intent(app, DeviceSettingActivity.class).putExtra("IS_PAIR_DEVICE", true));
        settings.findViewById(R.id.rb_card_pax).performClick();
        settings.findViewById(R.id.btn_pairSunyard).performClick();
        // The settings screen asked for discovery with startActivityForResult; Robolectric does
        // not launch it, so the test starts the recorded intent itself.
        ShadowActivity.IntentForResult pairing = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BTDiscoveryFragment.class.getName(), pairing.intent.getComponent().getClassName());

        BTDiscoveryFragment screen = start(BTDiscoveryFragment.class, pairing.intent);
        tap(screen, "00:11:22:33:44:B0", "PAX D180");
        confirmPaired(screen);

        SharedPreferences bt = app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        assertEquals("00:11:22:33:44:B0", bt.getString("BT_NONPIN_ADDRESS", null));
        PrefsManager prefs = PrefsManager.getInstance(app);
        assertEquals(AppConstants.PINPAD_PAX, prefs.getInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, -1));
        assertTrue(prefs.getString(PrefsManager.PrefKey.USERID_HW_NUMBER, "").endsWith("|PX000001"));
        // A key check value at index 0x25 shows that the log-on's working keys reached the pinpad.
        assertNotNull(pad.getKcv(0x25));

        // Hands RESULT_OK to the settings screen as discovery's result; only then does the update
        // report success to the host.
        shadowOf(settings).receiveResult(pairing.intent, Activity.RESULT_OK, null);
        settings.findViewById(R.id.btn_update).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("success|PAX device paired successfully",
                shadowOf(settings).getResultIntent().getStringExtra("DeviceConnectionDtls"));
    }

    /** An Evolute scanner answers its serial number over SPP; the scanner request keeps it as BTNAME/BTADDRESS. */
    @Test
    @Config(shadows = StandinEvoluteScanner.ShadowEvoluteDevice.class)
    public void pairsEvoluteScannerReadingItsSerialNumber() {
        // The scanner answers on this address with serial EV123456, while the name it is listed
        // under, ESYS-0042, is what is stored as BTNAME.
        StandinEvoluteScanner.switchOn("00:11:22:33:44:C0", "ESYS", "EV123456");
        FinoApplication.init(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BTDiscoveryFragment screen = start(BTDiscoveryFragment.class, new Intent(app, BTDiscoveryFragment.class)
                .putExtra("REQ_CODE", AppConstants.REQUEST_BT_DISCOVERY));
        tap(screen, "00:11:22:33:44:C0", "ESYS-0042");
        confirmPaired(screen);

        SharedPreferences bt = app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE);
        assertEquals("ESYS-0042", bt.getString("BTNAME", null));
        assertEquals("00:11:22:33:44:C0", bt.getString("BTADDRESS", null));
        // The serial read over SPP is kept in RsmPreferences.
        assertEquals("EV123456", RsmPreferences.getSlNo(app));
    }

    /** A WatchData AF60S pinpad: device info gives the serial, the log-on's keys go into the reader. */
    @Test
    @Config(shadows = ShadowReaderDevice.class)
    public void pairsAf60sPinpadLoadingItsKeys() {
        session("157", "0", "REF-PAIR2");
        // Resets the BlueManager singleton and the helper's anfuDevice, so that the reader is set
        // up again for this test and not reused from an earlier one.
        ReflectionHelpers.setStaticField(app.bluetooth2.BlueManager.class, "instance", null);
        WatchTransHelper.getInstance().anfuDevice = null;
        FinoApplication.init(app);
        // The PAX manager's link is off for this test, which pairs the WatchData reader.
        FinoApplication.getEasyLinkSdkManager().setLinkUp(false);
        StandinReader reader = StandinReader.switchOn("00:11:22:33:44:D0");
        // The reader gets the server's pinpad master key, under which it takes the log-on's keys.
        reader.masterKey = server.pinpadMasterKey();
        PrefsManager prefs = PrefsManager.getInstance(app);
        prefs.putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_MEREPOS);
        prefs.putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, AppConstants.WD_DEVICE_MODEL);
        // The AF60S is chosen through these two preferences before Utils.setSelectedDevice reads
        // them.
        Utils.setSelectedDevice(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        BTDiscoveryFragment screen = start(BTDiscoveryFragment.class, new Intent(app, BTDiscoveryFragment.class)
                .putExtra("REQ_CODE", AppConstants.REQUEST_SUNYARD));
        tap(screen, "00:11:22:33:44:D0", reader.name);
        // Must come after tap, which opens the link, and before confirmPaired, which waits for the
        // dialog that follows the connected event.
        settle(reader);
        confirmPaired(screen);

        assertEquals("00:11:22:33:44:D0", app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE).getString("BT_NONPIN_ADDRESS", null));
        assertEquals(reader.serialNumber, prefs.getString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, null));
        // Each working key is 32 hex characters long.
        assertEquals(32, reader.pinKey.length());
        assertEquals(32, reader.dataKey.length());
    }
}
