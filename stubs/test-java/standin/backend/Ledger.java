/*
 * Stand-in (test only): the bank side of the payments backend that the SDK's ProcessRequest
 * operations reach. Accounts (Aadhaar-linked and card) come from accounts.json beside this file;
 * balances are debited and restored for real, every balance enquiry and withdrawal is recorded
 * under its ClientRefID with an RRN, and pinpad keys (TMK, TPK, TLK) are kept per terminal.
 * Each method answers the decrypted reply body ("P") the SDK's controllers read.
 */
package standin.backend;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds accounts loaded from the "aadhaar" and "cards" arrays in memory, records AEPS and card
 * operations under their ClientRefID with a generated RRN, moves balances, keeps pinpad keys per
 * terminal and builds each reply body through base. An operation makes its Txn with newTxn and
 * stores it before any account check, so a refused request stays on record as Failed; only a
 * duplicate ClientRefID (94) is refused without touching the stored record. Refusal exceptions
 * become a non-zero ResponseCode through refuse. Card PINs can be checked only after logOn has
 * tied a terminal with a TPK to the MerchantId. Status, acknowledge and reversal calls reach a
 * stored Txn through find, and a reversal adds a debited amount back to its account.
 */
final class Ledger {

    /** One account: an Aadhaar number with its bank, or a card with its track 2 and PIN. */
    static final class Account {
        String id, nbin, accountNo, track2, pin;
        BigDecimal balance;
    }

    /** One recorded balance enquiry or withdrawal. */
    static final class Txn {
        String clientRefId, rrn, operation, type, accountId, status = "Success", code = "0", message = "Success";
        String dateTime, amountText, pinBlock, track2, cardNumber, clientRes, reversalCode;
        BigDecimal amount = BigDecimal.ZERO, balance;
        boolean debited, acknowledged;

        JSONObject toJson() throws Exception {
            return new JSONObject().put("ClientRefID", clientRefId).put("RRN", rrn).put("Operation", operation)
                    .put("TxnType", type).put("Account", accountId).put("Status", status).put("ResponseCode", code)
                    .put("DisplayMessage", message).put("Amount", money(amount)).put("Balance", money(balance))
                    .put("DateTime", dateTime).put("Acknowledged", acknowledged).put("ReversalCode", reversalCode);
        }
    }

    /** Keys of one pinpad (clear hex); the TMK starts as the pre-loaded one. */
    static final class Terminal {
        String tmk, pendingTmk, tpk, tlk;
        boolean tmkDownloaded;
    }

    /** A refusal: answered as a non-zero ResponseCode with its DisplayMessage. */
    static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Map<String, Account> aadhaar = new HashMap<>();
    final Map<String, Account> cards = new HashMap<>();
    final Map<String, Txn> txns = new HashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, Terminal> merchantTerminal = new HashMap<>();
    private final String initialTmk;
    private int rrnCounter;

    Ledger(JSONObject accounts, String initialTmk) throws Exception {
        this.initialTmk = initialTmk;
        for (int i = 0; i < accounts.getJSONArray("aadhaar").length(); i++) {
            JSONObject o = accounts.getJSONArray("aadhaar").getJSONObject(i);
            Account a = account(o);
            a.id = o.getString("AadharNo");
            a.nbin = o.getString("NBIN");
            aadhaar.put(a.id, a);
        }
        for (int i = 0; i < accounts.getJSONArray("cards").length(); i++) {
            JSONObject o = accounts.getJSONArray("cards").getJSONObject(i);
            Account a = account(o);
            a.id = o.getString("CardNumber");
            a.track2 = o.getString("Track2");
            a.pin = o.getString("PIN");
            cards.put(a.id, a);
        }
    }

    private static Account account(JSONObject o) throws Exception {
        Account a = new Account();
        a.accountNo = o.getString("AccountNo");
        a.balance = new BigDecimal(o.getString("Balance")).setScale(2, RoundingMode.HALF_UP);
        return a;
    }

    static String money(BigDecimal value) {
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The eight signature fields (name, from, payer, fullName, txnId, to, amount, mobile) the SDK sets before a signed request. */
    String[] signatureFields(String op, JSONObject inner) {
        switch (op) {
            case "AEPSCashWithdraw":
                return new String[]{"", field(inner, "AadharNo"), field(inner, "TotalAmount"), field(inner, "NBIN"), "", "", "", ""};
            case "CreditDebitTransaction":
            case "CreditDebitTransactionEMV":
                return new String[]{"", "", field(inner, "Amount"), "", "", field(inner, "PIN_Data"),
                        field(inner, "Track_2_data"), field(inner, "card_Num")};
            case "ReversalEMV":
                Txn t = find(inner, null);
                return t == null ? new String[]{"", "", field(inner, "Amount"), "", "", field(inner, "PIN_Data"),
                        field(inner, "Track_2_data"), ""}
                        : new String[]{"", "", t.amountText, "", "", t.pinBlock, t.track2, t.cardNumber};
            default:
                return new String[]{"", "", "0", "", "", "", "", ""};
        }
    }

    /** A key the SDK left out (org.json drops null values) is signed by the SDK as "null". */
    private static String field(JSONObject o, String key) {
        return o.has(key) ? o.optString(key) : "null";
    }

    /** True when a transaction is already recorded under this ClientRefID. */
    boolean isUsed(String clientRefId) {
        return txns.containsKey(clientRefId);
    }

    // ------------------------------------------------------------------ AEPS

    JSONObject aeps(String op, JSONObject outer, JSONObject inner, JSONObject clientReq) throws Exception {
        boolean withdraw = op.equals("AEPSCashWithdraw");
        Txn t = newTxn(outer, op, withdraw ? "Cash Withdrawal" : "Balance Enquiry");
        Account a = aadhaar.get(inner.optString("AadharNo"));
        t.accountId = inner.optString("AadharNo");
        try {
            if (txns.containsKey(t.clientRefId)) {
                throw new Refusal("94", "Duplicate ClientRefID " + t.clientRefId);
            }
            txns.put(t.clientRefId, t);
            if (a == null) {
                throw new Refusal("14", "Aadhaar number not found");
            }
            if (!a.nbin.equals(inner.optString("NBIN"))) {
                throw new Refusal("52", "Aadhaar number not linked to the selected bank");
            }
            checkFingerprint(inner.optString("PidData"));
            if (withdraw) {
                debit(t, a, inner.optString("TotalAmount"));
            }
            t.balance = a.balance;
            JSONObject ui = new JSONObject().put("Amount", money(t.amount)).put("Newbalence", money(a.balance))
                    .put("RefrenceNo", t.rrn).put("AdhaarNo", t.accountId);
            return reply(outer, t, new JSONObject().put("UIRes", ui).put("ClientRes", clientRes(t, clientReq)));
        } catch (Refusal r) {
            return refuse(outer, t, r, clientReq, null);
        }
    }

    private static void checkFingerprint(String pidData) throws Refusal {
        String xml;
        try {
            xml = new String(Base64.getMimeDecoder().decode(pidData), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            xml = "";
        }
        if (!xml.matches("(?s).*<Resp[^>]*errCode=\"0\".*") || !xml.matches("(?s).*<Data[^>]*>[^<]+</Data>.*")) {
            throw new Refusal("17", "Fingerprint data missing or not captured");
        }
    }

    JSONObject aepsStatus(JSONObject outer, JSONObject inner) throws Exception {
        Txn t = find(inner, outer);
        if (t == null) {
            return base(outer, "25", "No transaction found for this ClientRefID", null);
        }
        JSONObject ui = new JSONObject().put("Status", t.status).put("TxnAmount", money(t.amount))
                .put("DateTime", t.dateTime).put("RefrenceNo", t.rrn).put("TxnType", t.type).put("AddharNo", t.accountId);
        return base(outer, t.status.equals("Success") ? "0" : "1", t.message,
                new JSONObject().put("LastTxnUIRes", ui).put("LastTxnClientRes", t.clientRes));
    }

    // ------------------------------------------------------------------ pinpad keys

    private Terminal terminal(JSONObject outer, JSONObject inner) {
        String hw = inner.optString("HwSrNo", "");
        String id = hw.isEmpty() ? "merchant:" + outer.optString("MerchantId") : hw;
        Terminal t = terminals.get(id);
        if (t == null) {
            t = new Terminal();
            t.tmk = initialTmk;
            terminals.put(id, t);
        }
        return t;
    }

    JSONObject logOn(JSONObject outer, JSONObject inner) throws Exception {
        Terminal t = terminal(outer, inner);
        t.tpk = BackendCrypto.randomHex(16);
        t.tlk = BackendCrypto.randomHex(16);
        merchantTerminal.put(outer.optString("MerchantId"), t);
        JSONObject data = new JSONObject().put("RRN", inner.optString("RRN")).put("Response", "00")
                .put("New_TMK_Flag", t.tmkDownloaded ? "Y" : "N")
                .put("TLK", BackendCrypto.tdes(true, t.tmk, t.tlk)).put("TPK", BackendCrypto.tdes(true, t.tmk, t.tpk));
        return base(outer, "0", "Log on successful", data);
    }

    JSONObject hsmDownloadKey(JSONObject outer, JSONObject inner) throws Exception {
        Terminal t = terminal(outer, inner);
        t.pendingTmk = BackendCrypto.randomHex(16);
        return base(outer, "0", "Key downloaded",
                new JSONObject().put("New_Master_Key", BackendCrypto.tdes(true, t.tmk, t.pendingTmk)));
    }

    JSONObject ackHsm(JSONObject outer, JSONObject inner) throws Exception {
        Terminal t = terminal(outer, inner);
        if (t.pendingTmk == null) {
            return base(outer, "12", "No key download to acknowledge", null);
        }
        t.tmk = t.pendingTmk;
        t.pendingTmk = null;
        t.tmkDownloaded = true;
        return base(outer, "0", "Key acknowledged", null);
    }

    // ------------------------------------------------------------------ cards (Micro ATM and EMV)

    JSONObject card(String op, JSONObject outer, JSONObject inner, JSONObject clientReq) throws Exception {
        boolean withdraw = op.startsWith("CreditDebit");
        boolean emv = op.endsWith("EMV");
        Txn t = newTxn(outer, op, withdraw ? "Cash Withdrawal" : "Balance Enquiry");
        t.amountText = field(inner, "Amount");
        t.pinBlock = field(inner, "PIN_Data");
        t.track2 = field(inner, "Track_2_data");
        t.cardNumber = field(inner, "card_Num");
        t.accountId = inner.optString("card_Num");
        Terminal term = merchantTerminal.get(outer.optString("MerchantId"));
        try {
            if (txns.containsKey(t.clientRefId)) {
                throw new Refusal("94", "Duplicate ClientRefID " + t.clientRefId);
            }
            txns.put(t.clientRefId, t);
            String trackPan = BackendCrypto.track2Pan(inner.optString("Track_2_data"), term == null ? null : term.tlk);
            Account a = cards.get(inner.optString("card_Num"));
            if (a == null && trackPan != null) {
                a = cards.get(trackPan);
            }
            if (a == null || (trackPan != null && !trackPan.equals(a.id))) {
                throw new Refusal("14", "Invalid card");
            }
            t.accountId = a.id;
            if (inner.optString("PIN_Data").isEmpty()) {
                throw new Refusal("55", "PIN block missing");
            }
            if (term == null || term.tpk == null) {
                throw new Refusal("91", "Terminal not logged on");
            }
            if (!a.pin.equals(BackendCrypto.pinFromBlock(inner.optString("PIN_Data"), a.id, term.tpk))) {
                throw new Refusal("55", "Incorrect PIN");
            }
            if (withdraw) {
                debit(t, a, inner.optString("Amount"));
            }
            t.balance = a.balance;
            String[] dt = stamp(t);
            JSONObject ui = new JSONObject().put("RRN", t.rrn).put("CardNumber", t.cardNumber)
                    .put("AvailableBalance", money(a.balance)).put("TransactionDatetime", dt[0]);
            if (withdraw) {
                ui.put("TxnStatus", "Success").put("TxnAmt", money(t.amount)).put("X_CORRELATION_ID", t.clientRefId)
                        .put("TransactionDate", dt[1]).put("TransactionTime", dt[2]);
            } else {
                ui.put("BalanceEnquiryStatus", "Success").put("AccountNo", a.accountNo);
            }
            if (emv) {
                ui.put("RupayFailed", "n").put("ChipData", "910A" + BackendCrypto.randomHex(8) + "3030")
                        .put("AuthCode", String.format("%06d", BackendCrypto.RANDOM.nextInt(1000000))).put("returnCode", "00");
            }
            return reply(outer, t, new JSONObject().put("Uires", ui).put("ClientRes", clientRes(t, clientReq)));
        } catch (Refusal r) {
            JSONObject ui = new JSONObject().put("TxnStatus", "Failed").put("X_CORRELATION_ID", t.clientRefId)
                    .put("RupayFailed", "n").put("ChipData", "").put("AuthCode", "").put("returnCode", r.code);
            return refuse(outer, t, r, clientReq, ui);
        }
    }

    JSONObject cardStatus(JSONObject outer, JSONObject inner) throws Exception {
        Txn t = find(inner, outer);
        if (t == null) {
            return base(outer, "25", "No transaction found for this ClientRefID", null);
        }
        JSONObject ui = new JSONObject().put("status", t.status).put("Amount", money(t.amount))
                .put("Localdate", t.dateTime).put("RRN", t.rrn).put("TransactionType", t.type);
        return base(outer, t.status.equals("Success") ? "0" : "1", t.message,
                new JSONObject().put("Uires", ui).put("ClientRes", t.clientRes));
    }

    JSONObject ackEmv(JSONObject outer, JSONObject inner) throws Exception {
        Txn t = find(inner, outer);
        if (t == null) {
            return base(outer, "25", "No transaction found to acknowledge", null);
        }
        t.acknowledged = true;
        return base(outer, "0", "Acknowledged",
                new JSONObject().put("Uires", new JSONObject().put("AvailableBalance", money(t.balance))));
    }

    JSONObject reversal(JSONObject outer, JSONObject inner) throws Exception {
        Txn t = find(inner, outer);
        if (t == null) {
            return base(outer, "25", "No transaction found to reverse",
                    new JSONObject().put("Uires", new JSONObject()).put("ClientRes", ""));
        }
        if (t.debited) {
            Account a = cards.containsKey(t.accountId) ? cards.get(t.accountId) : aadhaar.get(t.accountId);
            a.balance = a.balance.add(t.amount);
            t.balance = a.balance;
            t.debited = false;
        }
        t.status = "Reversed";
        t.message = "Transaction reversed";
        t.reversalCode = inner.optString("reversalCode");
        return base(outer, "0", "Transaction reversed",
                new JSONObject().put("Uires", new JSONObject().put("RRN", t.rrn).put("status", t.status)).put("ClientRes", t.clientRes));
    }

    // ------------------------------------------------------------------ helpers

    /** The recorded transaction named by X_CORRELATION_ID, else by RRN, else by the request's ClientRefID. */
    Txn find(JSONObject inner, JSONObject outer) {
        Txn t = txns.get(inner.optString("X_CORRELATION_ID"));
        if (t == null && !inner.optString("RRN").isEmpty()) {
            for (Txn x : txns.values()) {
                if (x.rrn.equals(inner.optString("RRN"))) {
                    t = x;
                }
            }
        }
        return t == null && outer != null ? txns.get(outer.optString("ClientRefID")) : t;
    }

    private Txn newTxn(JSONObject outer, String op, String type) {
        Txn t = new Txn();
        t.clientRefId = outer.optString("ClientRefID");
        t.operation = op;
        t.type = type;
        // RRN: last digit of the year, day of the year, hour, then a 6-digit sequence number
        t.rrn = new SimpleDateFormat("yyDDDHH").format(new Date()).substring(1) + String.format("%06d", ++rrnCounter);
        t.dateTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        return t;
    }

    private static String[] stamp(Txn t) {
        Date now = new Date();
        return new String[]{new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(now),
                new SimpleDateFormat("yyyy-MM-dd").format(now), new SimpleDateFormat("HH:mm:ss").format(now)};
    }

    private static void debit(Txn t, Account a, String amountText) throws Refusal {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            throw new Refusal("13", "Invalid amount");
        }
        t.amount = amount;
        if (a.balance.compareTo(amount) < 0) {
            throw new Refusal("51", "Insufficient balance");
        }
        a.balance = a.balance.subtract(amount);
        t.debited = true;
    }

    /** The text the calling client gets back (ClientRes): a JSON object written as a string. */
    private static String clientRes(Txn t, JSONObject clientReq) throws Exception {
        return new JSONObject().put("ClientRefID", t.clientRefId).put("SERVICEID", clientReq.optString("SERVICEID"))
                .put("MerchantId", clientReq.optString("MerchantId")).put("ResponseCode", t.code)
                .put("DisplayMessage", t.message).put("TxnStatus", t.status).put("TxnType", t.type)
                .put("Amount", money(t.amount)).put("Balance", money(t.balance)).put("RRN", t.rrn)
                .put("DateTime", t.dateTime).toString();
    }

    private JSONObject reply(JSONObject outer, Txn t, JSONObject data) throws Exception {
        t.clientRes = data.getString("ClientRes");
        return base(outer, "0", t.message, data);
    }

    private JSONObject refuse(JSONObject outer, Txn t, Refusal r, JSONObject clientReq, JSONObject ui) throws Exception {
        JSONObject data = new JSONObject();
        if (!r.code.equals("94")) {
            t.status = "Failed";
            t.code = r.code;
            t.message = r.getMessage();
            t.clientRes = clientRes(t, clientReq);
            data.put("ClientRes", t.clientRes);
        }
        if (ui != null) {
            data.put("Uires", ui);
        }
        return base(outer, r.code, r.getMessage(), data);
    }

    static JSONObject base(JSONObject outer, String code, String message, JSONObject data) throws Exception {
        JSONObject p = new JSONObject().put("RequestId", BackendCrypto.randomHex(8)).put("ResponseCode", code)
                .put("DisplayMessage", message).put("ResponseMessage", message)
                .put("ClientRefID", outer.optString("ClientRefID"));
        return p.put("ResponseData", data == null ? "" : data);
    }
}
