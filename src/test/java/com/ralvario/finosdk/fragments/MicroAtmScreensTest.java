/*
 * Drives the Micro ATM screens end to end under Robolectric against a BackendServer and a pinpad
 * set up through FinoApplication. setUp gives every test a fresh backend, a pinpad whose link is
 * up and whose master key comes from that backend, a paired-device record and no logged-on
 * terminal. Each test inserts a card, starts MainTransactionActivity with request data from the
 * backend, then pumps the main looper until the summary's status row or an alert dialog shows. It
 * then checks the screen, the backend's balance and the client response returned on Finish.
 * tearDown must run after each test, because it tears down the activity, switches off every
 * StandinReader and stops the backend.
 */
package com.ralvario.finosdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.activity.DeviceSettingActivity;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.helpers.device.WatchTransHelper;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;
import standin.reader.ShadowReaderDevice;
import standin.reader.StandinReader;

/**
 * Micro ATM (156/157) from the start: MainTransactionActivity validates the request with the
 * stand-in backend and pages in MicroAtmDetailsFragment, which connects the PAX pinpad stand-in,
 * logs on, loads the keys, reads the swiped card and sends the transaction; MicroAtmSummaryFragment
 * shows the result and hands the client response back.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroAtmScreensTest {

    /**
     * CARD starts at 10000.00 in a fresh backend, as the balance enquiry shows; the withdrawal
     * tests take their expected balances from that figure.
     */
    private static final String CARD = "6071520000000016=29122200000000000000";
    /**
     * POOR_CARD holds 75.50, so a withdrawal of 100 is refused and the balance stays at 75.50.
     */
    private static final String POOR_CARD = "6521500000000022=28062200000000000000";

    /**
     * Replaced in every setUp, so no balances or client responses carry over between tests.
     */
    private BackendServer server;
    private EasyLinkSdkManager pad;
    /**
     * Stays null until a test builds the activity; tearDown checks for that.
     */
    private ActivityController<MainTransactionActivity> controller;

    @Before
    public void setUp() {
        server = ServerJobTest.startBackend();
        Context app = RuntimeEnvironment.getApplication();
        FinoApplication.init(app);
        pad = FinoApplication.getEasyLinkSdkManager();
        // Setting the link down and then up leaves it up, whatever an earlier test left, before
        // the master key is loaded over it.
        pad.setLinkUp(false);
        pad.setLinkUp(true);
        pad.loadMasterKey(0x1E, server.pinpadMasterKey());
        // These two BTConnection entries are what count as a paired pinpad;
        // noPairedPinpadOpensTheDeviceSettings clears them to get the pairing dialog.
        app.getSharedPreferences("BTConnection", 0).edit()
                .putString("BT_NONPIN_ADDRESS", "00:11:22:33:44:55").putString("BT_NONPIN_NAME", "PAX D180").commit();
        PrefsManager prefs = PrefsManager.getInstance(app);
        prefs.putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);
        prefs.putString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, "PX000001");
        // each test has its own backend, so no terminal is logged on yet
        Utils.clearLogonDtls(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        StandinReader.switchAllOff();
        server.stop();
    }

    /** Starts the screen for the service with a card swiped and its PIN entered on the pinpad. */
    private MainTransactionActivity start(String serviceId, String amount, String clientRefId, String track2, String pin) {
        // The card and PIN are queued on the pinpad before the activity exists, so they are ready
        // when the details fragment asks for a swipe.
        pad.insertCard(EasyLinkSdkManager.CARD_SWIPE, track2, null, pin, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTransactionActivity.class)
                .putExtra("RequestData", server.requestData("M0001", serviceId, amount, clientRefId))
                .putExtra("ReturnTime", 0);
        // setup() runs create, start and resume, so the request is validated and the first
        // fragment is paged in before this returns.
        controller = Robolectric.buildActivity(MainTransactionActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the summary shows its status row or a dialog comes up. */
    private void runUntilDone(MainTransactionActivity activity) {
        // The limit is wall-clock time, not Robolectric's clock, because the work runs on real
        // threads that post back to the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done(activity)) {
                return;
            }
            try {
                // Sleeping between idles gives those threads time to post their results before the
                // next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("neither the summary nor a dialog came up");
    }

    private static boolean done(MainTransactionActivity activity) {
        View status = activity.findViewById(R.id.lin_status);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without the instanceof check a loading spinner
        // would end the wait early.
        return status != null && status.getVisibility() == View.VISIBLE
                || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the host app gets back when the summary's Finish is pressed. */
    private static String finish(MainTransactionActivity activity) {
        // The click must finish the activity with RESULT_OK; the ClientResponse extra of the
        // result intent is what the host app receives.
        activity.findViewById(R.id.btn_finish).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("ClientResponse");
    }

    @Test
    public void noPairedPinpadOpensTheDeviceSettings() {
        // With no paired address stored, the screen asks to pair instead of connecting.
        RuntimeEnvironment.getApplication().getSharedPreferences("BTConnection", 0).edit().clear().commit();
        MainTransactionActivity activity = start("157", "0", "MATM-P1", CARD, "1234");
        long end = System.currentTimeMillis() + 10000;
        // The pairing dialog is a support AlertDialog, which is not an android.app.AlertDialog, so
        // ShadowDialog is polled instead of ShadowAlertDialog.
        while (!(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)) {
            assertTrue("no pair dialog", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start DeviceSettingActivity for a result, not as a plain start.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void balanceEnquiryFromCardReadToSummary() throws Exception {
        MainTransactionActivity activity = start("157", "0", "MATM-B1", CARD, "1234");
        runUntilDone(activity);

        assertEquals("10000.00", text(activity, R.id.tvAvailableBalance));
        // For a balance enquiry the amount row is relabelled and shows the masked account number
        // instead of an amount.
        assertEquals("Account No.", text(activity, R.id.tv_label_total_amt));
        assertEquals("XXXXXXX0001", text(activity, R.id.tv_total_amt));
        // The transaction number shown is the RRN that the backend stored under the clientRefId
        // passed to start.
        assertEquals(server.transaction("MATM-B1").optString("RRN"), text(activity, R.id.tvTxnNo));
        String clientResponse = finish(activity);
        assertEquals("Balance Enquiry", new JSONObject(clientResponse).getString("TxnType"));
        // Exactly one client response reaches the backend for one transaction.
        assertEquals(1, server.clientResponses().size());
    }

    @Test
    public void withdrawalFromCardReadToSummary() throws Exception {
        MainTransactionActivity activity = start("156", "2500", "MATM-W1", CARD, "1234");
        runUntilDone(activity);

        // 10000.00 minus the 2500 withdrawn gives 7500.00; the backend, the summary and the client
        // response must all agree on it.
        assertEquals("7500.00", server.balance("6071520000000016"));
        assertEquals("7500.00", text(activity, R.id.tvAvailableBalance));
        assertEquals("Amount", text(activity, R.id.tv_label_total_amt));
        assertEquals("2500.00", text(activity, R.id.tv_total_amt));
        assertEquals("7500.00", new JSONObject(finish(activity)).getString("Balance"));
    }

    @Test
    public void insufficientBalanceShowsTheServersMessage() {
        MainTransactionActivity activity = start("156", "100", "MATM-W2", POOR_CARD, "4321");
        runUntilDone(activity);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Insufficient balance", dialog.getMessage().toString());
        assertEquals("75.50", server.balance("6521500000000022"));
        // A refusal ends in the server's message dialog, and the status row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lin_status).getVisibility());
        // A client response is still sent once, even though the withdrawal failed.
        assertEquals(1, server.clientResponses().size());
    }

    /**
     * AF60S (WatchData) reader, paired but not logged on today: the screen connects the reader,
     * reads its serial number, logs on, loads the keys into it, reads the swiped card and its PIN,
     * and the withdrawal of an Amount written with paise ("1500.00") is debited.
     */
    @Test
    @Config(shadows = ShadowReaderDevice.class)
    public void af60sWithdrawalFromCardReadToSummary() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the Bluetooth manager singleton and the helper's anfuDevice makes this test
        // open a new reader connection instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(app.bluetooth2.BlueManager.class, "instance", null);
        WatchTransHelper.getInstance().anfuDevice = null;
        StandinReader reader = StandinReader.switchOn("00:11:22:33:44:E0");
        reader.masterKey = server.pinpadMasterKey();
        // With cardMode "01" the reader reports a swiped card, as in
        // RentevanReaderTest.swipedCardGivesTrackTwoAndPan; otherwise it reports a chip card.
        reader.cardMode = "01";
        reader.pan = "6071520000000016";
        app.getSharedPreferences("BTConnection", 0).edit()
                .putString("BT_NONPIN_ADDRESS", reader.address).putString("BT_NONPIN_NAME", reader.name).commit();
        PrefsManager prefs = PrefsManager.getInstance(app);
        // Selecting this pinpad type and device model sends the screen down the reader path
        // instead of the pinpad used in setUp.
        prefs.putInt(PrefsManager.PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_MEREPOS);
        prefs.putString(PrefsManager.PrefKey.STR_DEVICE_TYPE, AppConstants.WD_DEVICE_MODEL);
        prefs.putString(PrefsManager.PrefKey.PINPAD_HW_NUMBER, reader.serialNumber);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter must be enabled and the reader bonded, or the screen treats it as unpaired.
        shadowOf(adapter.getRemoteDevice(reader.address)).setBondState(BluetoothDevice.BOND_BONDED);

        Intent intent = new Intent(app, MainTransactionActivity.class)
                .putExtra("RequestData", server.requestData("M0001", "156", "1500.00", "MATM-AF1"))
                .putExtra("ReturnTime", 0);
        controller = Robolectric.buildActivity(MainTransactionActivity.class, intent).setup();
        MainTransactionActivity activity = controller.get();
        BTDiscoveryFragmentTest.waitFor(() -> done(activity));

        // 10000.00 minus 1500.00 leaves 8500.00, so the Amount with paise is debited as 1500 and
        // not as 150000.
        assertEquals("8500.00", server.balance("6071520000000016"));
        assertEquals("8500.00", text(activity, R.id.tvAvailableBalance));
        assertEquals("1500.00", text(activity, R.id.tv_total_amt));
        assertEquals("Success", new JSONObject(finish(activity)).getString("TxnStatus"));
    }
}
