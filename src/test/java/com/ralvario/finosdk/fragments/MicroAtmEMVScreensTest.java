package com.ralvario.finosdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.paxsz.easylink.device.DeviceInfo;
import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.prefs.PrefsManager.PrefKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * The EMV chip-card screens as the client app starts them: MainTransactionActivity with the
 * client's request validates it, pages to MicroAtmEMVFragment, which logs the paired PAX pinpad
 * on, loads its keys, reads the chip card and sends the transaction to the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroAtmEMVScreensTest {

    private static final String CARD = "6071520000000016";
    private static final String RUPAY_AID = "A0000005241010";

    private BackendServer server;
    private EasyLinkSdkManager pad;
    private ActivityController<MainTransactionActivity> screen;
    private MainTransactionActivity activity;

    @Before
    public void setUp() throws Exception {
        server = ServerJobTest.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // The client app starts the SDK's application part before the screens.
        FinoApplication.init(app);
        // The PAX pinpad paired in the device settings, holding its master key and the EMV parameters.
        PrefsManager.getInstance(app).putInt(PrefKey.SELECTED_PINPAD_DEVICE, AppConstants.PINPAD_PAX);
        PrefsManager.getInstance(app).putString(PrefKey.PINPAD_HW_NUMBER, "PX000001");
        // Each test's backend is new: the day's first transaction logs the terminal on again.
        Utils.clearLogonDtls(app);
        app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE).edit()
                .putString("BT_NONPIN_ADDRESS", "00:11:22:33:44:55").putString("BT_NONPIN_NAME", "PAX D180").commit();
        pad = FinoApplication.getEasyLinkSdkManager();
        pad.setLinkUp(true);
        assertEquals(0, pad.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "PAX D180", "00:11:22:33:44:55")));
        pad.loadMasterKey(0x1E, server.pinpadMasterKey());
        File aids = new File(app.getFilesDir(), "emv_aids.txt");
        try (FileWriter writer = new FileWriter(aids)) {
            writer.write("AID=" + RUPAY_AID + "\n");
        }
        assertEquals(0, pad.downloadFile(aids.getPath()));
        pad.insertCard(EasyLinkSdkManager.CARD_CHIP, CARD + "D29122200000000000", "01", "1234", RUPAY_AID);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        server.stop();
    }

    private void start(String serviceId, String amount, String clientRefId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTransactionActivity.class)
                .putExtra("RequestData", server.requestData("M0001", serviceId, amount, clientRefId))
                .putExtra("HeaderData", "").putExtra("ReturnTime", 0);
        screen = Robolectric.buildActivity(MainTransactionActivity.class, intent).setup();
        activity = screen.get();
    }

    /** Runs the screens (main looper, delays, background work) until the condition holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("flow did not get there", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Like runUntil, but checks before each main-looper task, so that the screens stop at the first
     * state where the condition holds (the host's answer, for one, is not taken on yet).
     */
    private void runStepsUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.call()) {
            assertTrue("flow did not get there", System.currentTimeMillis() < end);
            long next = main.getNextScheduledTaskTime().toMillis();
            long now = SystemClock.uptimeMillis();
            if (next != 0 && next <= now) {
                main.runOneTask();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(next == 0 ? 100 : Math.min(100, next - now)));
                Thread.sleep(20);
            }
        }
    }

    private String summaryText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Withdrawal 171: the card is completed with the host's answer, acknowledged, and the summary shows. */
    @Test
    public void chipWithdrawalIsAcknowledgedAndSummaryShown() throws Exception {
        start("171", "1500", "REF-EMV-W1");
        runUntil(() -> activity.pager != null && activity.pager.getCurrentItem() == 1);

        assertEquals("8500.00", server.balance(CARD));
        JSONObject txn = server.transaction("REF-EMV-W1");
        assertEquals(true, txn.getBoolean("Acknowledged"));
        assertEquals(txn.getString("RRN"), summaryText(R.id.tvTxnNo));
        assertEquals("8500.00", summaryText(R.id.tvAvailableBalance));
        assertEquals("1500.00", summaryText(R.id.tv_total_amt));
        assertEquals(1, server.clientResponses().size());
    }

    /** Balance enquiry 172: the summary shows the masked account and the balance, nothing is debited. */
    @Test
    public void chipBalanceEnquiryShowsBalance() throws Exception {
        start("172", "0", "REF-EMV-B1");
        runUntil(() -> activity.pager != null && activity.pager.getCurrentItem() == 1);

        assertEquals("10000.00", summaryText(R.id.tvAvailableBalance));
        assertEquals("XXXXXXX0001", summaryText(R.id.tv_total_amt));
        assertEquals("10000.00", server.balance(CARD));
    }

    /** The pinpad is lost before the card completes the approved withdrawal: it is reversed ("E1") and refunded. */
    @Test
    public void cardNotCompletedIsReversed() throws Exception {
        start("171", "1500", "REF-EMV-R1");
        // The host has approved: the link drops before the card takes the host's answer.
        runStepsUntil(() -> server.transaction("REF-EMV-R1") != null);
        pad.setLinkUp(false);
        String failed = activity.getString(R.string.err_emv_card_validation_failed);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        JSONObject txn = server.transaction("REF-EMV-R1");
        assertEquals("E1", txn.getString("ReversalCode"));
        assertEquals("Reversed", txn.getString("Status"));
        assertEquals("10000.00", server.balance(CARD));
    }

    /** The card declines the host-approved withdrawal at completion: it is reversed ("21") and refunded. */
    @Test
    public void cardDeclineIsReversed() throws Exception {
        pad.setCardDeclines(true);
        start("171", "1500", "REF-EMV-D1");
        String failed = activity.getString(R.string.err_emv_card_validation_failed);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        JSONObject txn = server.transaction("REF-EMV-D1");
        assertEquals("21", txn.getString("ReversalCode"));
        assertEquals("Reversed", txn.getString("Status"));
        assertEquals(false, txn.getBoolean("Acknowledged"));
        assertEquals("10000.00", server.balance(CARD));
    }

    /** The card reader reports that it could not connect: the screen says so. */
    @Test
    public void readerConnectFailureIsReported() throws Exception {
        start("172", "0", "REF-EMV-C1");
        runStepsUntil(() -> activity.microAtmEmvFragment != null && activity.microAtmEmvFragment.isAdded());
        activity.microAtmEmvFragment.new MantraDeviceCallback(activity).onConnectFailed();
        String unable = activity.getString(R.string.af60s_unable_to_connect);
        runStepsUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && unable.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
