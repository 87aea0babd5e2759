package com.ralvario.finosdk.fragments;

import static com.ralvario.finosdk.fragments.BTDiscoveryFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.BackendServer;
import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/**
 * The EMV chip-card screens with a paired WatchData AF60S reader: the day's first transaction
 * logs the reader on (master key download, working keys), reads the chip card (field 55, track 2)
 * and the PIN block, and completes the card with the host's issuer data (second generate-AC)
 * before the acknowledgement and the summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderDevice.class)
public class MicroAtmEMVAf60sTest {
    private static final String MAC = "00:11:22:33:44:E0";
    private static final String CARD = "6071520000000016";

    private BackendServer server;
    private ActivityController<MainTransactionActivity> screen;

    @After
    public void tearDown() {
        // screen stays null if the test failed before building it.
        if (screen != null) screen.pause().stop().destroy();
        StandinReader.switchAllOff();
        WatchTransHelper.getInstance().anfuDevice = null;
        server.stop();
    }

    @Test
    public void chipWithdrawalCompletedByTheCardIsAcknowledged() {
        server = ServerJobTest.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(app.bluetooth2.BlueManager.class, "instance", null);
        // Cleared along with BlueManager's instance so that the reader switched on below is the
        // one used.
        WatchTransHelper.getInstance().anfuDevice = null;
        FinoApplication.init(app);
        // The PAX link is off, so the WatchData reader set by the preferences below is the one in
        // play.
        FinoApplication.getEasyLinkSdkManager().setLinkUp(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        // The reader paired in the device settings, holding the terminal's initial master key.
        StandinReader reader = StandinReader.switchOn(MAC);
        reader.masterKey = server.pinpadMasterKey();
        reader.pan = CARD;
        // The PAN, expiry and service code are what the reader gives as the card's track 2.
        reader.expiry = "2912";
        reader.serviceCode = "220";
        PrefsManager prefs = PrefsManager.getInstance(app);
        prefs.putInt(PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_MEREPOS);
        prefs.putString(PrefKey.STR_DEVICE_TYPE, AppConstants.WD_DEVICE_MODEL);
        prefs.putString(PrefKey.PINPAD_HW_NUMBER, reader.serialNumber);
        // Clearing the log-on details makes this the day's first transaction, so master key
        // download and working keys run first.
        Utils.clearLogonDtls(app);
        app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE).edit()
                .putString("BT_NONPIN_ADDRESS", MAC).putString("BT_NONPIN_NAME", reader.name).commit();

        Intent intent = new Intent(app, MainTransactionActivity.class)
                .putExtra("RequestData", server.requestData("M0001", "171", "250.50", "REF-AF-W1"))
                .putExtra("HeaderData", "").putExtra("ReturnTime", 0);
        screen = Robolectric.buildActivity(MainTransactionActivity.class, intent).setup();
        MainTransactionActivity activity = screen.get();
        // Page 1 of the pager is reached only once the flow has ended; the checks below all run
        // after that.
        waitFor(() -> activity.pager != null && activity.pager.getCurrentItem() == 1);

        // 250.50 becomes the 12-digit amount in minor units: 25050 padded to 000000025050.
        assertEquals("000000025050", reader.terminalData.get("9F02"));
        assertTrue(reader.commands.contains("1C06"));
        JSONObject txn = server.transaction("REF-AF-W1");
        assertEquals("Success", txn.optString("Status"));
        assertEquals(true, txn.optBoolean("Acknowledged"));
        // The card starts at 10000.00, so 10000.00 - 250.50 = 9749.50 shows a single debit.
        assertEquals("9749.50", server.balance(CARD));
        assertEquals(txn.optString("RRN"), ((TextView) activity.findViewById(R.id.tvTxnNo)).getText().toString());
        // Exactly one response goes back to the client app.
        assertEquals(1, server.clientResponses().size());
    }
}
