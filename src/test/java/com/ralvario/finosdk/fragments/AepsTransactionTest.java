/*
 * Runs the AEPS flow of MainTransactionActivity against the backend server and an RD-service
 * activity that answers capture intents. Each test picks a fingerprint device through preferences,
 * starts the screen with a client request and fills the details page. It then presses Next,
 * answers the capture and waits on the pager or a dialog. The assertions compare what the screens
 * show with the balance and transaction the server recorded and with the result returned to the
 * host.
 */
package com.ralvario.finosdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.backend.BackendServer;
import standin.rdservice.RdServiceStandIn;

/**
 * The AEPS screens as the host app reaches them: MainTransactionActivity started with the
 * client's request, validated by the stand-in backend, the details page filled in, Next, the
 * fingerprint captured by the RD-service stand-in, the transaction sent, the summary page.
 */
@RunWith(RobolectricTestRunner.class)
public class AepsTransactionTest {

    /**
     * Static, so the test clock only moves forward across all tests in the class.
     */
    private static long clock;
    private BackendServer server;
    /**
     * The application context, where preferences and the RD-service packages are set up before a
     * screen starts.
     */
    private Context app;

    @Before
    public void setUp() {
        // The SDK's double-tap guards keep the time of the last tap in static fields; every test
        // starts a minute later on the test clock so its first tap is not taken for a repeat.
        clock += 60000;
        // The first test runs at 60000 ms on the test clock, the next at 120000 ms, and so on.
        SystemClock.setCurrentTimeMillis(clock);
        server = ServerJobTest.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Reset before every test because failedCaptureIsShownAndNextComesBack sets it to false.
        RdServiceStandIn.fingerOnScanner = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Evolute (the default scanner, paired over Bluetooth): cash withdrawal debits the account; the finger turns green. */
    @Test
    public void cashWithdrawalFromDetailsToSummary() throws Exception {
        // The device is chosen before the screen starts, because start() already runs the
        // validation and opens the details page.
        pairEvolute();
        MainTransactionActivity screen = start("151", "100.00", "REF-W1");
        fill(screen, "345678901238", "PUNJAB NATIONAL BANK");
        next(screen);
        answerCapture(screen);
        waitForSummary(screen);

        // The account starts at 150.00, as the balance test shows, so a withdrawal of 100.00
        // leaves 50.00 both on screen and on the server.
        assertEquals("100.00", text(screen, R.id.tv_total_amt));
        assertEquals("50.00", text(screen, R.id.tvAvailableBalance));
        // Only the last four digits of the number are shown.
        assertEquals("XXXXXXXX1238", text(screen, R.id.tv_uid));
        assertEquals(ContextCompat.getColor(screen, R.color.green),
                ((ColorDrawable) screen.findViewById(R.id.lay_index_value).getBackground()).getColor());
        assertEquals("50.00", server.balance("345678901238"));
        // The transaction number on screen is the RRN the server stored for this reference.
        assertEquals(server.transaction("REF-W1").getString("RRN"), text(screen, R.id.tvTxnNo));

        screen.findViewById(R.id.btn_finish).performClick();
        assertTrue(screen.isFinishing());
        // Finish returns RESULT_OK with the client response JSON, which carries the request's
        // ClientRefID.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String clientResponse = shadowOf(screen).getResultIntent().getStringExtra("ClientResponse");
        assertEquals("REF-W1", new JSONObject(clientResponse).getString("ClientRefID"));
    }

    /** Morpho (chosen in the device settings): balance enquiry, amount hidden, nothing debited. */
    @Test
    public void balanceEnquiryFromDetailsToSummary() {
        // The chosen device and its installed RD-service package decide which package the capture
        // intent names, as checked below.
        PrefsManager.getInstance(app).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.FP_MORPHO);
        RdServiceStandIn.install(app, "com.scl.rdservice");
        MainTransactionActivity screen = start("152", "0", "REF-B1");
        // For service 152 the amount is hidden on the details page, and the total is hidden on the
        // summary.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_amount).getVisibility());
        fill(screen, "345678901238", "PUNJAB NATIONAL BANK");
        next(screen);
        assertEquals("com.scl.rdservice", answerCapture(screen).getPackage());
        waitForSummary(screen);

        assertEquals("150.00", text(screen, R.id.tvAvailableBalance));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_total_amt).getVisibility());
        // Nothing is debited, so the account stays at its starting 150.00.
        assertEquals("150.00", server.balance("345678901238"));
    }

    /** A capture backed out of, then one with no finger on the scanner: each shows Next again. */
    @Test
    public void failedCaptureIsShownAndNextComesBack() {
        pairEvolute();
        MainTransactionActivity screen = start("151", "100.00", "REF-F1");
        fill(screen, "345678901238", "PUNJAB NATIONAL BANK");
        View nextButton = screen.findViewById(R.id.bt_nxt);

        next(screen);
        // Next is hidden while a capture is pending, and a cancelled result must bring it back so
        // the capture can be tried again.
        assertEquals(View.INVISIBLE, nextButton.getVisibility());
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // Delivers a cancelled result without running the RD-service activity, as when the capture
        // is backed out of.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, nextButton.getVisibility());

        // The second Next comes two seconds of looper time after the first; the double-tap guards
        // described in setUp compare tap times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RdServiceStandIn.fingerOnScanner = false;
        next(screen);
        answerCapture(screen);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // With no finger on the scanner, the RD-service activity's result is shown as this dialog
        // message.
        assertEquals("Capture timed out", shadowOf(shown).getMessage().toString());
        assertEquals(View.VISIBLE, nextButton.getVisibility());
        // A failed capture sends nothing: the server has no transaction for the reference and the
        // balance is unchanged.
        assertNull(server.transaction("REF-F1"));
        assertEquals("150.00", server.balance("345678901238"));
    }

    private void pairEvolute() {
        // DEVICE_NONE together with a paired address and name under BTConnection chooses the
        // Bluetooth scanner, and its RD-service package is installed so the capture intent has a
        // target.
        PrefsManager.getInstance(app).putInt(PrefsManager.PrefKey.SELECTED_FP_DEVICE, AppConstants.DEVICE_NONE);
        app.getSharedPreferences("BTConnection", Context.MODE_PRIVATE).edit()
                .putString("BTADDRESS", "00:11:22:33:44:55").putString("BTNAME", "ESYS0001").commit();
        RdServiceStandIn.install(app, "com.evolute.rdservice");
    }

    /** The host app's call: the client request for this service, validated before the pages show. */
    private MainTransactionActivity start(String serviceId, String amount, String clientRefId) {
        // RequestData is built by the server for this merchant, service, amount and reference, so
        // the validation the activity runs on start is accepted.
        Intent intent = new Intent(app, MainTransactionActivity.class)
                .putExtra("RequestData", server.requestData("M0001", serviceId, amount, clientRefId))
                .putExtra("HeaderData", "")
                .putExtra("ReturnTime", 0);
        MainTransactionActivity screen = Robolectric.buildActivity(MainTransactionActivity.class, intent).setup().get();
        // The details page appears only after that validation returns, so the test waits for the
        // first box to exist.
        waitUntil(() -> screen.findViewById(R.id.txtUidNumber1) != null);
        return screen;
    }

    /** Aadhaar in its three boxes, the bank picked from the drop-down, consent, left index finger. */
    private static void fill(MainTransactionActivity screen, String aadhaar, String bank) {
        ((EditText) screen.findViewById(R.id.txtUidNumber1)).setText(aadhaar.substring(0, 4));
        ((EditText) screen.findViewById(R.id.txtUidNumber2)).setText(aadhaar.substring(4, 8));
        ((EditText) screen.findViewById(R.id.txtUidNumber3)).setText(aadhaar.substring(8));
        // Chooses the bank: setText with filtering off fills the field without opening the
        // drop-down. The item listener is then called by hand with a ListView over the same
        // adapter, as a tap on the row would call it.
        AutoCompleteTextView bankName = screen.findViewById(R.id.autoCompleteTextBankName);
        ListAdapter banks = bankName.getAdapter();
        ListView dropDown = new ListView(screen);
        dropDown.setAdapter(banks);
        // If no entry equals the name, the listener is never called and no bank is chosen.
        for (int i = 0; i < banks.getCount(); i++) {
            if (bank.equals(banks.getItem(i))) {
                bankName.setText(bank, false);
                bankName.getOnItemClickListener().onItemClick(dropDown, null, i, i);
            }
        }
        ((CheckBox) screen.findViewById(R.id.cb_user_consent)).setChecked(true);
        // This click chooses the finger, and the first test later checks that the same strip's
        // index value turned green.
        screen.findViewById(R.id.lay_upper_strip2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(MainTransactionActivity screen) {
        screen.findViewById(R.id.bt_nxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The RD-service app answers the capture intent the details page started. */
    private static Intent answerCapture(MainTransactionActivity screen) {
        // Takes the intent the details page started for a result; a wrong action fails here,
        // before any RD-service activity runs.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RdServiceStandIn.ACTION_CAPTURE, capture.intent.getAction());
        // Runs the RD-service activity on a copy of the intent, hands its result code and data
        // back to the screen, and idles so the screen processes them.
        Activity rdService = Robolectric.buildActivity(RdServiceStandIn.class, new Intent(capture.intent)).setup().get();
        shadowOf(screen).receiveResult(capture.intent, shadowOf(rdService).getResultCode(),
                shadowOf(rdService).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the started intent so a caller can check the package it named.
        return capture.intent;
    }

    private static void waitForSummary(MainTransactionActivity screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // The summary is the pager's second page, at index 1.
        waitUntil(() -> pager.getCurrentItem() == 1);
    }

    private static String text(MainTransactionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper (and its clock) while the SDK's tasks talk to the server. */
    private static void waitUntil(Condition condition) {
        // Thirty seconds of real time, measured with nanoTime.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.holds()) {
            if (System.nanoTime() > end) {
                fail("screen did not get there");
            }
            // Each pass moves the looper clock 100 ms so delayed posts run, and the sleep gives
            // the SDK's background threads real time to reach the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
