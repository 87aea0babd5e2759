package com.ralvario.finosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.sqlite.DatabaseManager;
import com.ralvario.finosdk.pbs.PbsCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientValidationControllerTest extends ServerJobTest {

    /** Session set-up: ClientReq in the bean, session id and key, bank master cached in SQLite. */
    @Test
    public void validationSetsUpSessionAndCachesBankMaster() {
        StringHolderBean req = session("152", "0", "REF-V1");
        assertEquals("M0001", req.getAmount());
        assertEquals("152", req.getReferenceNo());
        assertEquals(server.baseUrl() + "/ClientResponse", req.getTxnType());
        assertEquals("REF-V1", req.getPin());
        assertFalse(PbsCommon.getInstance().getSessionId().isEmpty());
        assertFalse(PbsCommon.getInstance().getSessionKey().isEmpty());
        assertFalse(DatabaseManager.getInstance(activity).loadAll(48).isEmpty());
        assertNotEquals(0, activity.getSharedPreferences("MasterData", Context.MODE_PRIVATE).getInt("MasterVersion", 0));
    }

    /** A non-zero ResponseCode comes back as "fail" + its DisplayMessage. */
    @Test
    public void refusedValidationGivesDisplayMessage() {
        Message m = validate("{\"MerchantId\":\"M0001\",\"SERVICEID\":\"152\"}");
        assertEquals(0, m.arg1);
        assertTrue(String.valueOf(m.obj), String.valueOf(m.obj).startsWith("failInvalid client request"));
    }

    /** A server that can't be reached is reported with HttpPoster's own text, not as a parse error. */
    @Test
    public void transportErrorIsReportedAsIs() {
        String data = server.requestData("M0001", "152", "0", "REF-V2");
        server.stop();
        Message m = validate(data);
        assertEquals(0, m.arg1);
        assertTrue(String.valueOf(m.obj), String.valueOf(m.obj).startsWith("Error"));
    }
}
