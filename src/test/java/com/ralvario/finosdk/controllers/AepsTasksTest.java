package com.ralvario.finosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.util.Base64;

import com.ralvario.finosdk.models.AEPSBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AepsTasksTest extends ServerJobTest {

    private static AEPSBean customer(String aadhaar, String nbin) {
        AEPSBean bean = AEPSBean.getFreshInstance();
        bean.setAepsUid(aadhaar);
        bean.setAepsBankNBIN(nbin);
        bean.setAepsBankName("Bank " + nbin);
        String pid = "<PidData><Resp errCode=\"0\" fCount=\"1\"/><Data type=\"X\">captured</Data></PidData>";
        bean.setPidData(Base64.encodeToString(pid.getBytes(), Base64.NO_WRAP));
        return bean;
    }

    private Message run(String serviceId, String amount, String ref, AEPSBean bean) {
        session(serviceId, amount, ref);
        Result result = new Result();
        if (serviceId.equals("151")) {
            return result.await(new AepsCashWithdrawalTask(activity, result, bean));
        }
        return result.await(new AepsBalanceEnquiryTask(activity, result, bean));
    }

    @Test
    public void balanceEnquiry() {
        Message m = run("152", "0", "REF-A1", customer("234567890124", "607094"));
        assertEquals(String.valueOf(m.obj), 1, m.arg1);
        assertEquals("5000.00", ((AEPSBean) m.obj).getAepsAvailableBal());
    }

    /** Withdrawal, then the last-transaction status of the same ClientRefID, then its client response. */
    @Test
    public void cashWithdrawalThenStatusThenClientResponse() throws Exception {
        Message m = run("151", "1200.00", "REF-A2", customer("234567890124", "607094"));
        assertEquals(String.valueOf(m.obj), 1, m.arg1);
        assertEquals("3800.00", ((AEPSBean) m.obj).getAepsAvailableBal());
        assertEquals("3800.00", server.balance("234567890124"));

        session("154", "0", "REF-A2");
        Result status = new Result();
        m = status.await(new AepsTransactionStatusTask(activity, status));
        assertEquals(String.valueOf(m.obj), 1, m.arg1);
        assertEquals("Success", ((AEPSBean) m.obj).getStatus());

        Result posted = new Result();
        m = posted.await(new SendClientResponseTask(activity, posted), 1);
        assertEquals(1, m.arg1);
        assertEquals(1, m.arg2);
        JSONObject body = new JSONObject(server.clientResponses().get(0));
        assertEquals("REF-A2", body.getString("ClientRefID"));
        assertEquals("0", body.getString("ResponseCode"));
        assertEquals("REF-A2", new JSONObject(body.getString("ClientResponse")).getString("ClientRefID"));
    }

    /** A refusal (code 51) reaches the caller as "fail" + DisplayMessage; nothing is debited. */
    @Test
    public void refusedWithdrawalGivesDisplayMessage() {
        Message m = run("151", "500.00", "REF-A3", customer("345678901238", "607027"));
        assertEquals(0, m.arg1);
        assertEquals("failInsufficient balance", m.obj);
        assertEquals("150.00", server.balance("345678901238"));
    }
}
