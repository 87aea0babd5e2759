/*
 * Stand-in (test only) for the payments backend the SDK talks to, which can't be had here: the
 * ClientValidationRequest, the ProcessRequest/<operation> calls and the calling client's RETURNURL.
 * A plain JDK HTTP server on 127.0.0.1 that runs the SDK's session protocol for real: it
 * RSA-decrypts the session UUID with its own key pair (backend-key.pem beside this file), checks
 * the hashes, decrypts the AES payloads, issues a SessionId, session key and signature sequence
 * and rotates the key and sequence on every answer. Bank master data (banks.json), accounts
 * (accounts.json) and the pinpads' pre-loaded master key (pinpad-keys.properties) are data files
 * beside it; Ledger does the bank work.
 *
 * RequestData (the client's request the SDK forwards) is plain JSON:
 * {"MerchantId","SERVICEID","RETURNURL","Version","Amount","ClientRefID","ClientInitiatorId"};
 * RETURNURL is normally baseUrl() + "/ClientResponse", which records what the SDK posts there.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Error codes the SDK's PbsCommon knows: unknown session, hash of the transaction fields, security hash. */
    static final String SESSION_EXPIRED = "5001", TXN_HASH_MISMATCH = "5002", SECURITY_MISMATCH = "5003";
    private static final List<String> SIGNED = Arrays.asList("AEPSCashWithdraw", "AckHSM", "HSMDownloadKey",
            "CardTransactionLogOn", "CreditDebitTransaction", "CreditDebitTransactionEMV", "AckEMV", "ReversalEMV");
    private static final List<String> FINANCIAL_SERVICES = Arrays.asList("151", "152", "156", "157", "171", "172");

    /** One SDK session: the UUID it sent, and the key and sequence in force for its next request. */
    private static final class Session {
        String uuid, sessionId, key, sequence;
        JSONObject clientReq;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PrivateKey privateKey;
    private final String publicKey;
    private final String pinpadMasterKey;
    private final JSONObject bankMaster;
    private final Ledger ledger;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> clientResponses = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port) throws Exception {
        privateKey = BackendCrypto.privateKey(read("backend-key.pem"));
        publicKey = BackendCrypto.publicKeyText(privateKey);
        bankMaster = new JSONObject(read("banks.json"));
        bankMaster.remove("_standin");
        Properties keys = new Properties();
        keys.load(new java.io.StringReader(read("pinpad-keys.properties")));
        pinpadMasterKey = keys.getProperty("initialTmk");
        ledger = new Ledger(new JSONObject(read("accounts.json")), pinpadMasterKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The RSA public key, X.509 in Base64 on one line (the form of the SDK's public-key constant). */
    public String publicKey() {
        return publicKey;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The clear master key (3DES, hex) a pinpad holds before any HSM key download: LogOn answers
     * TPK and TLK encrypted under it (3DES-ECB), and PIN blocks are ISO 9564 format 0 under the clear TPK.
     */
    public String pinpadMasterKey() {
        return pinpadMasterKey;
    }

    /** A RequestData text for the SDK whose RETURNURL is this server's client-response route. */
    public String requestData(String merchantId, String serviceId, String amount, String clientRefId) {
        try {
            return new JSONObject().put("MerchantId", merchantId).put("SERVICEID", serviceId)
                    .put("RETURNURL", baseUrl() + "/ClientResponse").put("Version", "1").put("Amount", amount)
                    .put("ClientRefID", clientRefId).put("ClientInitiatorId", "CI-" + merchantId).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bodies the SDK posted to the RETURNURL route, oldest first. */
    public List<String> clientResponses() {
        return new ArrayList<>(clientResponses);
    }

    /** The transaction recorded under this ClientRefID (ClientRefID, RRN, Status, Amount, Balance, ...), or null. */
    public synchronized JSONObject transaction(String clientRefId) {
        try {
            Ledger.Txn t = ledger.txns.get(clientRefId);
            return t == null ? null : t.toJson();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The balance ("1234.50") of the account of this Aadhaar or card number, or null. */
    public synchronized String balance(String aadhaarOrCardNumber) {
        Ledger.Account a = ledger.cards.containsKey(aadhaarOrCardNumber)
                ? ledger.cards.get(aadhaarOrCardNumber) : ledger.aadhaar.get(aadhaarOrCardNumber);
        return a == null ? null : Ledger.money(a.balance);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + server.baseUrl());
        System.out.println("Public key: " + server.publicKey());
        System.out.println("Example RequestData: " + server.requestData("M0001", "152", "0", "REF0001"));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "{}";
            } else if (op.equals("ClientResponse")) {
                clientResponses.add(body);
                answer = "{\"ResponseCode\":\"0\"}";
            } else if (op.equals("ClientValidationRequest")) {
                answer = validate(new JSONObject(body)).toString();
            } else if (path.contains("/ProcessRequest/")) {
                answer = process(op, new JSONObject(body)).toString();
            } else {
                status = 404;
                answer = "{}";
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ session protocol

    private synchronized JSONObject validate(JSONObject envelope) throws Exception {
        String uuid;
        try {
            uuid = BackendCrypto.rsaDecrypt(envelope.optString("sessionId"), privateKey);
        } catch (Exception e) {
            return new JSONObject().put("rc", SECURITY_MISMATCH).put("payloadResponse", "");
        }
        JSONObject inner;
        try {
            if (!BackendCrypto.sha256Hex(uuid + "LOGIN").equals(BackendCrypto.aesDecrypt(envelope.optString("hashValue"), uuid))) {
                return validationRefused(uuid, SECURITY_MISMATCH, "Security Details not matched");
            }
            inner = new JSONObject(BackendCrypto.aesDecrypt(envelope.optString("payloadData"), uuid));
        } catch (Exception e) {
            return validationRefused(uuid, SECURITY_MISMATCH, "Security Details not matched");
        }
        sessions.remove(inner.optString("SessionId"));
        JSONObject req;
        try {
            req = new JSONObject(inner.optString("RequestData"));
        } catch (Exception e) {
            return validationRefused(uuid, "12", "Invalid client request");
        }
        for (String key : new String[]{"MerchantId", "SERVICEID", "RETURNURL", "ClientRefID"}) {
            if (req.optString(key).isEmpty()) {
                return validationRefused(uuid, "12", "Invalid client request: " + key + " missing");
            }
        }
        if (FINANCIAL_SERVICES.contains(req.optString("SERVICEID")) && ledger.isUsed(req.optString("ClientRefID"))) {
            return validationRefused(uuid, "94", "Duplicate ClientRefID " + req.optString("ClientRefID"));
        }
        Session s = new Session();
        s.uuid = uuid;
        s.sessionId = BackendCrypto.randomHex(16);
        s.clientReq = req;
        sessions.put(s.sessionId, s);
        JSONObject data = new JSONObject().put("ClientReq", req);
        if (inner.optInt("Version", 0) < bankMaster.getInt("versionID")) {
            data.put("BankMaster", bankMaster);
        }
        JSONObject p = new JSONObject().put("ResponseCode", "0").put("DisplayMessage", "Success")
                .put("ResponseMessage", "Success").put("SessionId", s.sessionId).put("ResponseData", data);
        return seal(s, "0", p);
    }

    /** A refused validation: the reply is readable with the UUID alone, no session is made. */
    private static JSONObject validationRefused(String uuid, String code, String message) throws Exception {
        JSONObject p = new JSONObject().put("ResponseCode", code).put("DisplayMessage", message)
                .put("ResponseMessage", message).put("SessionId", "").put("ResponseData", "");
        return new JSONObject().put("rc", code).put("payloadResponse", BackendCrypto.aesEncrypt(p.toString(), uuid));
    }

    private synchronized JSONObject process(String op, JSONObject envelope) throws Exception {
        Session s = sessions.get(envelope.optString("sessionId"));
        if (s == null) {
            return new JSONObject().put("rc", SESSION_EXPIRED);
        }
        JSONObject outer;
        JSONObject inner;
        try {
            String hash = BackendCrypto.aesDecrypt(envelope.optString("hashValue"), s.key);
            if (!hash.equals(BackendCrypto.sha256Hex(signature(s, part(s, 0), null, false)))) {
                return new JSONObject().put("rc", SECURITY_MISMATCH);
            }
            outer = new JSONObject(BackendCrypto.aesDecrypt(envelope.optString("payloadData"), s.key));
            inner = new JSONObject(outer.optString("RequestData"));
        } catch (Exception e) {
            return new JSONObject().put("rc", SECURITY_MISMATCH);
        }
        if (SIGNED.contains(op)) {
            String[] fields = ledger.signatureFields(op, inner);
            String txnHash = outer.optString("TxnHash");
            boolean ok = txnHash.equals(BackendCrypto.sha256Hex(signature(s, part(s, 1), fields, true)));
            // AEPS requests use the first field set when the SDK's AEPS txnType constant is "AEPS".
            if (!ok && op.startsWith("AEPS")) {
                ok = txnHash.equals(BackendCrypto.sha256Hex(signature(s, part(s, 1), fields, false)));
            }
            if (!ok || !"1".equals(envelope.optString("rf"))) {
                return new JSONObject().put("rc", TXN_HASH_MISMATCH);
            }
        }
        JSONObject p = answer(op, s, outer, inner);
        if (p == null) {
            return new JSONObject().put("rc", "9999");
        }
        return seal(s, "0".equals(p.optString("ResponseCode")) ? "0" : "1", p);
    }

    private JSONObject answer(String op, Session s, JSONObject outer, JSONObject inner) throws Exception {
        switch (op) {
            case "AEPSBalanceInquiry":
            case "AEPSCashWithdraw":
                return ledger.aeps(op, outer, inner, s.clientReq);
            case "AEPSLastTransactionStatus":
                return ledger.aepsStatus(outer, inner);
            case "CardTransactionLogOn":
                return ledger.logOn(outer, inner);
            case "HSMDownloadKey":
                return ledger.hsmDownloadKey(outer, inner);
            case "AckHSM":
                return ledger.ackHsm(outer, inner);
            case "CardBalanceEnquiry":
            case "CardBalanceEnquiryEMV":
            case "CreditDebitTransaction":
            case "CreditDebitTransactionEMV":
                return ledger.card(op, outer, inner, s.clientReq);
            case "CardTransactionStatus":
            case "CardTransactionStatusEMV":
                return ledger.cardStatus(outer, inner);
            case "AckEMV":
                return ledger.ackEmv(outer, inner);
            case "ReversalEMV":
                return ledger.reversal(outer, inner);
            default:
                return null;
        }
    }

    /**
     * Issues a fresh session key and sequence and answers
     * {"rc", "dk": AES(key, uuid), "seq": AES(sequence, uuid), "payloadResponse": AES(P, key)}.
     * The first sequence part uses only digits 1-3 (the SDK's primary hash is built before a
     * status task sets any transaction fields); the second part draws from all of 1-8.
     */
    private static JSONObject seal(Session s, String rc, JSONObject p) throws Exception {
        s.key = BackendCrypto.randomText(32);
        s.sequence = digits("123", 2 + BackendCrypto.RANDOM.nextInt(2)) + "~" + digits("12345678", 4 + BackendCrypto.RANDOM.nextInt(4));
        return new JSONObject().put("rc", rc).put("dk", BackendCrypto.aesEncrypt(s.key, s.uuid))
                .put("seq", BackendCrypto.aesEncrypt(s.sequence, s.uuid))
                .put("payloadResponse", BackendCrypto.aesEncrypt(p.toString(), s.key));
    }

    private static String digits(String from, int count) {
        List<Character> pool = new ArrayList<>();
        for (char c : from.toCharArray()) {
            pool.add(c);
        }
        Collections.shuffle(pool, BackendCrypto.RANDOM);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(count, pool.size()); i++) {
            sb.append(pool.get(i));
        }
        return sb.toString();
    }

    private static String part(Session s, int index) {
        return s.sequence.split("~")[index];
    }

    /**
     * The SDK's signature text without its last "|": digits 1-3 are uuid, session id and key;
     * 4-8 are fields (name, from, payer, fullName, txnId) in the first set and
     * (txnId, payer, to, amount, mobile) in the second.
     */
    private static String signature(Session s, String sequence, String[] f, boolean second) {
        StringBuilder sb = new StringBuilder();
        for (char c : sequence.toCharArray()) {
            int d = c - '0';
            String value = d == 1 ? s.uuid : d == 2 ? s.sessionId : d == 3 ? s.key
                    : second ? f[new int[]{4, 2, 5, 6, 7}[d - 4]] : f[d - 4];
            sb.append(value).append('|');
        }
        return sb.substring(0, sb.length() - 1);
    }

    // ------------------------------------------------------------------ data files

    /** A data file beside this class: from the class path, else from stubs/test-java/standin/backend
     * under the working directory (or the folder named by -Dstandin.backend.dir). */
    private static String read(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in != null) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        }
        String dir = System.getProperty("standin.backend.dir", "stubs/test-java/standin/backend");
        return new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
