/*
 * Tests two session rules against the backend server. First, the session key held in PbsCommon
 * changes after each reply, so a request made with an earlier key is refused. Second, a
 * ClientRefID already used for a transaction is refused both by the server's validation and by
 * Utils.isClientRefID_Duplicate. Each test opens a session with session() and then runs an AEPS
 * balance enquiry built by balance().
 */
package com.ralvario.finosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.pbs.PbsCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends ServerJobTest {

    /**
     * Builds a balance enquiry for a fixed UID and bank NBIN. It attaches a minimal PID XML with
     * errCode 0, base64-encoded without line wraps, and waits for the task's message, in which
     * arg1 is 1 on success.
     */
    private Message balance() {
        AEPSBean bean = AEPSBean.getFreshInstance();
        bean.setAepsUid("456789012341");
        bean.setAepsBankNBIN("607094");
        String pid = "<PidData><Resp errCode=\"0\"/><Data>captured</Data></PidData>";
        bean.setPidData(Base64.encodeToString(pid.getBytes(), Base64.NO_WRAP));
        Result result = new Result();
        return result.await(new AepsBalanceEnquiryTask(activity, result, bean));
    }

    /**
     * Every reply brings a new session key; a request signed with the old one is refused (5003)
     * and the refusal is shown in a dialog whose OK ends the activity.
     */
    @Test
    public void sessionKeyRotatesAndStaleKeyIsRefused() {
        session("152", "0", "REF-S1");
        String first = PbsCommon.getInstance().getSessionKey();
        // The reply to the enquiry installs a new key, so the key read before the call must differ
        // afterwards.
        assertEquals(1, balance().arg1);
        assertNotEquals(first, PbsCommon.getInstance().getSessionKey());

        session("152", "0", "REF-S2");
        String stale = PbsCommon.getInstance().getSessionKey();
        assertEquals(1, balance().arg1);
        // Puts back the key from before the last reply, which the server has already replaced.
        PbsCommon.getInstance().setSessionKey(stale);
        AepsBalanceEnquiryTask task = new AepsBalanceEnquiryTask(activity, new Result(), AEPSBean.getInstance());
        // The task's own Result is not inspected; the outcome of this call is read from the dialog
        // it leaves.
        task.execute();
        new Result().loop(task);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The task's parser replaces PbsCommon's refusal text with the generic message.
        assertEquals(AppConstants.GENERIC_ERROR_MESSAGE, shadowOf(dialog).getMessage().toString());
        // The activity stays open until OK is pressed, and the click's work runs on the main
        // looper, hence the idle before the check.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A ClientRefID used for a transaction is refused by the server and by the SDK's own check. */
    @Test
    public void duplicateClientRefIdIsRefused() {
        session("152", "0", "REF-D1");
        // Before any transaction the reference is not recorded, with either value of the flag.
        assertFalse(Utils.isClientRefID_Duplicate(activity, "REF-D1", true));
        assertFalse(Utils.isClientRefID_Duplicate(activity, "REF-D1", false));
        assertEquals(1, balance().arg1);
        // After a successful enquiry the SDK has recorded REF-D1 on the device.
        assertTrue(Utils.isClientRefID_Duplicate(activity, "REF-D1", true));

        // A new validation with the same reference fails with arg1 0, and its message object is
        // the refusal string rather than a StringHolderBean.
        Message m = validate(server.requestData("M0001", "152", "0", "REF-D1"));
        assertEquals(0, m.arg1);
        assertEquals("failDuplicate ClientRefID REF-D1", m.obj);
    }
}
