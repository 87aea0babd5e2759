package com.ralvario.finosdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.controllers.ServerJobTest;
import com.ralvario.finosdk.controllers.AepsCashWithdrawalTask;
import com.ralvario.finosdk.controllers.ClientValidationController;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.AEPSBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** MainTransactionActivity as a client app starts it, against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainTransactionActivityTest {

    private BackendServer server;
    private Context app;

    @Before
    public void startServer() {
        server = ServerJobTest.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainTransactionActivity launch(String requestData) {
        Intent intent = new Intent(app, MainTransactionActivity.class)
                .putExtra("RequestData", requestData).putExtra("HeaderData", "{}").putExtra("ReturnTime", 0);
        return Robolectric.buildActivity(MainTransactionActivity.class, intent).setup().get();
    }

    /** Runs the main looper while the background tasks talk to the server, until done holds. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The message dialog that is up, once the progress dialogs are gone. */
    private static AlertDialog awaitDialog() throws Exception {
        runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A withdrawal recorded at the server under ref, run by the SDK's own tasks (an earlier session). */
    private void earlierWithdrawal(String ref) throws Exception {
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
        Activity host = Robolectric.setupActivity(Activity.class);
        new ClientValidationController(host, handler, server.requestData("M0001", "151", "700.00", ref)).execute();
        runUntil(() -> got[0] != null);
        assertEquals(1, got[0].arg1);
        got[0] = null;
        AEPSBean bean = AEPSBean.getFreshInstance();
        bean.setAepsUid("234567890124");
        bean.setAepsBankNBIN("607094");
        bean.setAepsBankName("Bank 607094");
        bean.setPidData(Base64.encodeToString("<PidData><Resp errCode=\"0\" fCount=\"1\"/><Data type=\"X\">captured</Data></PidData>".getBytes(), Base64.NO_WRAP));
        new AepsCashWithdrawalTask(host, handler, bean).execute();
        runUntil(() -> got[0] != null);
        assertEquals(String.valueOf(got[0].obj), 1, got[0].arg1);
    }

    /** 154: validation, status, client response, status screen; Finish returns the server's ClientRes. */
    @Test
    public void aepsStatusScreenFinishesWithClientResponse() throws Exception {
        earlierWithdrawal("REF-S1");
        MainTransactionActivity activity = launch(server.requestData("M0001", "154", "0", "REF-S1"));
        assertNotNull(FinoApplication.getApp());
        runUntil(() -> activity.findViewById(R.id.btn_finish) != null);

        assertEquals("AEPS Transaction Status", ((TextView) activity.findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals("700.00", ((TextView) activity.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("234567890124", ((TextView) activity.findViewById(R.id.tv_aadhar)).getText().toString());
        assertEquals(activity.getString(R.string.str_aeps_txn_successfully), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        JSONObject posted = new JSONObject(server.clientResponses().get(0));
        assertEquals("REF-S1", posted.getString("ClientRefID"));

        activity.findViewById(R.id.btn_finish).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("REF-S1", new JSONObject(result.getStringExtra("ClientResponse")).getString("ClientRefID"));
    }

    /** 158 and 161 for a ClientRefID the server has no transaction for: the reason is shown, OK finishes with ErrorDtls. */
    @Test
    public void cardStatusOfUnknownTransactionShowsReasonAndFinishes() throws Exception {
        for (String service : new String[]{"158", "161"}) {
            ShadowAlertDialog.reset();
            MainTransactionActivity activity = launch(server.requestData("M0001", service, "0", "REF-U" + service));
            AlertDialog dialog = awaitDialog();
            assertEquals("No transaction found for this ClientRefID", message(dialog));
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(shadowOf(activity).getResultIntent().getStringExtra("ErrorDtls").startsWith("No transaction found"));
        }
        assertEquals(2, server.clientResponses().size());
    }

    /** No network, a refused validation and a ClientRefID already sent: each is shown, and OK finishes with a result. */
    @Test
    public void refusedStartsAreShownAndFinish() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainTransactionActivity offline = launch(server.requestData("M0001", "152", "0", "REF-N1"));
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.network_err), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());
        shadowOf(cm).setActiveNetworkInfo(network);

        ShadowAlertDialog.reset();
        String noRef = new JSONObject(server.requestData("M0001", "152", "0", "x")).put("ClientRefID", "").toString();
        MainTransactionActivity refused = launch(noRef);
        dialog = awaitDialog();
        assertEquals("Invalid client request: ClientRefID missing", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());
        assertTrue(shadowOf(refused).getResultIntent().getStringExtra("ErrorDtls").startsWith("Invalid client request"));

        ShadowAlertDialog.reset();
        Utils.isClientRefID_Duplicate(app, "REF-D1", false);
        MainTransactionActivity duplicate = launch(server.requestData("M0001", "152", "0", "REF-D1"));
        dialog = awaitDialog();
        assertEquals(app.getString(R.string.duplicate_transaction), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(duplicate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(duplicate).getResultCode());
    }

    /** Back asks first: Cancel keeps the flow, OK ends it with RESULT_OK. */
    @Test
    public void backAsksBeforeCancelling() throws Exception {
        MainTransactionActivity activity = launch(server.requestData("M0001", "152", "0", "REF-C1"));
        runUntil(() -> activity.findViewById(R.id.pager) != null);

        activity.onBackPressed();
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.str_are_you_sure_want_to_go_back), message(dialog));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * The toolbar menu opens the device settings; a device chosen there without its RD-service app
     * leaves the reason, which a cancel then returns in ErrorDtls.
     */
    @Test
    public void deviceSettingsFromMenuAndTheirErrorOnCancel() throws Exception {
        MainTransactionActivity activity = launch(server.requestData("M0001", "157", "0", "REF-M1"));
        runUntil(() -> activity.findViewById(R.id.pager) != null);
        shadowOf(activity).clickMenuItem(R.id.blue_tooth);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());

        ShadowAlertDialog.reset();
        DeviceSettingActivity screen = Robolectric.buildActivity(DeviceSettingActivity.class, settings).setup().get();
        screen.findViewById(R.id.rb_scannerMorpho).performClick();
        press(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        screen.onBackPressed();

        activity.onBackPressed();
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("RD service not installed|", shadowOf(activity).getResultIntent().getStringExtra("ErrorDtls"));
    }
}
