/*
 * Keeps one shared set of session state (a random UUID, session ID, session key, a sequence string
 * and transaction details) and uses it to wrap outgoing requests and unwrap incoming responses.
 * With encryption enabled, parseResponse has to succeed before buildRequest can be used.
 * parseResponse decrypts the session key and sequence with the UUID, stores them, and then
 * decrypts the payload with that key. buildRequest validates the request, encrypts the outer JSON
 * with the stored session key and attaches SHA-256 hashes that computeHash builds from fields
 * chosen by the sequence digits. Failed responses can be shown with showResponseDialog, which
 * finishes the hosting Activity with an error extra.
 */
package com.ralvario.finosdk.pbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.encryption.AES_BC;
import com.ralvario.finosdk.encryption.CryptoHelper;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.ErrorSingletone;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PbsCommon {
    public final int TYPE_PRIMARY = 1;
    /**
     * Splits the stored sequence into two parts: part 0 drives the primary hash and part 1 drives
     * the secondary hash.
     */
    private final String SEPARATOR = "~";
    public final int TYPE_SECONDARY = 2;
    private static PbsCommon instance;
    /**
     * sessionId starts as an empty string, so it goes into hashes and requests as empty until it
     * is set. The other three start as null.
     */
    private String uuid, sessionKey, sessionId = "", sequence;
    /**
     * Stays null until setTransactionDetails runs. Signature digits 4 to 8 read its fields.
     */
    private TransactionDetails transactionDetails = null;
    private ApiResponse response;
    private RequestResult requestResult;
    private String errorMessage;
    /**
     * Each new instance gets a fresh UUID. parseResponse uses that UUID as the key for the dynamic
     * and sequence fields, so a new instance cannot read fields encrypted for an old one.
     */
    private PbsCommon() {
        generateUuid();
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards, so
     * session state carries over between requests.
     */
    public static PbsCommon getInstance() {
        if (instance == null) {
            instance = new PbsCommon();
        }
        return instance;
    }
    /**
     * Drops the old instance and builds a new one. The result has a new UUID and no session key,
     * sequence or transaction details.
     */
    public static PbsCommon resetInstance() {
        if (instance != null) {
            instance.release();
        }
        instance = new PbsCommon();
        return instance;
    }
    /**
     * Release PbsCommon instance
     */
    public void release() {
        // Only the static reference is cleared; the object's fields are left as they are. The next
        // getInstance call builds a fresh instance.
        if (instance != null) {
            instance = null;
        }
    }

    private void generateUuid() {
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * Returns the key it was given, so the caller can use the value straight away.
     */
    public String setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setTransactionDetails(String name, String from, String payer, String fullName, String txnId, String to, String amount, String mobile) {
        transactionDetails = new TransactionDetails(
                name,
                from,
                payer,
                fullName,
                txnId,
                to,
                amount,
                mobile
        );
    }

    public ApiResponse parseResponse(String result) {
        response = new ApiResponse();
        Logger.log("PBSCommonServer Response :" + result);
        JSONObject json = null;
        try {
            if (AppConstants.ENCRYPTION_ENABLED) {
                json = new JSONObject(result);
                String payload = json.optString(ResponseTags.PAYLOAD);
                String dynamic = json.optString(ResponseTags.DYNAMIC);
                String seq = json.optString(ResponseTags.SEQUENCE);
                String responseCode = json.optString(ResponseTags.RESPONSE_CODE);
                // parseResponseCode gives -1 for a missing or non-numeric code. The response then
                // takes the error branch and gets "Service is currently unavailable."
                response.code = parseResponseCode(responseCode);
                if (response.code != 0 && response.code != 1) {

                    response = buildErrorResponse(parseResponseCode(responseCode));
                    ErrorSingletone.getInstance().setEncryptFag(false);
                } else {

                    // Replaces the response object. If a tag is missing, success is false, data
                    // stays unset and message names the first missing tag.
                    response = validateResponse(response.code, result);
                    if (response.success) {
                        dynamic = Utils.replaceNewLine(dynamic);
                        String sessionKey = AES_BC.getInstance().decryptDecode(dynamic, getInstance().getUuid());
                        // the payload is encrypted with the session key just received
                        setSessionKey(sessionKey);
                        seq = Utils.replaceNewLine(seq);
                        String sequence = AES_BC.getInstance().decryptDecode(seq, getInstance().getUuid());
                        payload = Utils.replaceNewLine(payload);
                        payload = AES_BC.getInstance().decryptDecode(payload, getInstance().getSessionKey());
                        // The decrypted sequence is stored here; computeHash splits it during the
                        // next buildRequest call.
                        setSequence(sequence);
                        json = new JSONObject(payload);
                        Logger.log("PBSCommon parseResponse: Decrypted :" + payload);
                        response.data = json;
                        ErrorSingletone.getInstance().setEncryptFag(true);

                    }
                }
            } else {

                // Without encryption, ResponseData is decrypted with the fixed RESPONSE_KEY and
                // written back as a string. Success is set without checking any response code.
                json = new JSONObject(result);
                String response_data = json.optString("ResponseData");
                response_data = AES_BC.getInstance().decryptDecode(response_data, AppConstants.RESPONSE_KEY);
                json.put("ResponseData", response_data);
                response.success = true;
                response.data = json;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Marks failure on whichever response object is current when the parse fails; its
            // other fields keep the values they already had.
            response.success = false;
        }
        return response;
    }

    /**
     * type 1 (primary) puts rf "0" in the envelope; type 2 (secondary) puts rf "1" and adds
     * TxnHash inside the payload. The encrypted envelope holds rf, payloadData, hashValue and
     * sessionId. If validation fails, request stays unset and error explains why.
     */
    public RequestResult buildRequest(int type, JSONObject outerRequest, Object innerRequest, String txnType) {
        requestResult = new RequestResult();
        JSONObject jsonEncrypted = new JSONObject();
        String rf = "";
        try {
            requestResult = validateRequest(type, outerRequest, innerRequest);
            if (requestResult.valid) {
                if (AppConstants.ENCRYPTION_ENABLED) {
                    // outerRequest is changed in place: IsEncrypt and RequestData (the inner
                    // request as a string) are added before it is encrypted.
                    outerRequest.put("IsEncrypt", AppConstants.IS_ENCRYPT);
                    Logger.log("RequestData: " + innerRequest.toString());
                    outerRequest.put("RequestData", innerRequest.toString());
                    Logger.log("RequestData Outer : " + outerRequest.toString());
                    if (type == TYPE_SECONDARY){
                        // TxnHash comes from sequence part 1 and the transaction details, so
                        // setTransactionDetails must run before a secondary request. It is placed
                        // as plain hex inside the payload that gets encrypted.
                        String hashEncrypted = computeHash(type, txnType);
                        hashEncrypted = Utils.replaceNewLine(hashEncrypted);
                        outerRequest.put("TxnHash", hashEncrypted);
                        rf = "1";
                        jsonEncrypted.put("rf", rf);
                    }else {
                        rf = "0";
                        jsonEncrypted.put("rf", rf);
                    }

                    String requestData = AES_BC.getInstance().encryptEncode(outerRequest.toString(), getInstance().getSessionKey());
                    requestData = Utils.replaceNewLine(requestData);
                    jsonEncrypted.put("payloadData", requestData);

                    // hashValue always uses the primary hash from sequence part 0. It is then
                    // encrypted on its own with the session key and sent beside the payload.
                    String hashValue = computeHash(TYPE_PRIMARY, AppConstants.DEFAULT_TXN_TYPE);
                    hashValue = AES_BC.getInstance().encryptEncode(hashValue, getInstance().getSessionKey());
                    hashValue = Utils.replaceNewLine(hashValue);

                    jsonEncrypted.put("hashValue", hashValue);
                    jsonEncrypted.put("sessionId", sessionId);

                    requestResult.request = jsonEncrypted;
                } else {
                    // A JSONObject inner request is encrypted with the fixed REQUEST_KEY. A String
                    // inner request is sent as it is. Any other type leaves RequestData unset.
                    if (innerRequest instanceof JSONObject) {
                        String requestData = AES_BC.getInstance().encryptEncode(innerRequest.toString(), AppConstants.REQUEST_KEY);
                        outerRequest.put("RequestData", requestData);
                    } else if (innerRequest instanceof String) {
                        String requestData = innerRequest.toString();
                        outerRequest.put("RequestData", requestData);
                    }
                    requestResult.request = outerRequest;
                }
            }
            Logger.log("PBSCommon Request: " + requestResult.request);
        } catch (JSONException e) {
            // Only the error text is set here. The valid flag from validateRequest and any request
            // already assigned are left unchanged.
            requestResult.error = "Request not in JSON format.";
        }
        return requestResult;
    }

    /**
     * Splits the sequence on "~". Primary uses part 0 with buildSignatureOne. Secondary uses part
     * 1, with buildSignatureOne for "AEPS" and buildSignatureTwo for any other type. Example: part
     * "132" gives "uuid|sessionKey|sessionId|", which is trimmed to "uuid|sessionKey|sessionId"
     * and then SHA-256 hex-encoded.
     */
    public String computeHash(int type, String transactionType) {
        String hashEncrypted = null;
        String seq[] = Utils.Split(sequence, SEPARATOR);
        switch (type) {
            case TYPE_PRIMARY:
                hashEncrypted = buildSignatureOne(seq[0]);
                break;
            case TYPE_SECONDARY:
                if (transactionType.equals("AEPS")) {
                    hashEncrypted = buildSignatureOne(seq[1]);
                } else {
                    hashEncrypted = buildSignatureTwo(seq[1]);
                }
                break;
        }
        // the plain signature contains the session key, so it is not logged
        Logger.log("PBSCommon hashEncrypted built");
        // Removes the '|' that follows the last field, so the digest covers the fields joined by
        // '|' with no separator at the end.
        hashEncrypted = hashEncrypted.substring(0, hashEncrypted.length() - 1);
        hashEncrypted = CryptoHelper.sha256Hex(hashEncrypted);
        hashEncrypted = Utils.replaceNewLine(hashEncrypted);
        Logger.log("PBSCommon hashEncrypted after : " + hashEncrypted);
        return hashEncrypted;
    }

    /**
     * Each digit adds one field followed by '|', in the order the digits appear. 1 adds uuid, 2
     * sessionId, 3 sessionKey, 4 name, 5 from, 6 payer, 7 fullName, 8 txnId. Any other character
     * adds nothing.
     */
    private String buildSignatureOne(String sequence) {
        StringBuilder hashSB = new StringBuilder();
        char[] array = sequence.toCharArray();
        Logger.log("PBSCommon seq: " + sequence);
        for (int i = 0; i < array.length; i++) {
            String part = String.valueOf(array[i]);
            switch (part) {
                case "1":
                    hashSB.append(String.valueOf(array[i]).replace("1", uuid + "|"));
                    break;
                case "2":
                    hashSB.append(String.valueOf(array[i]).replace("2", sessionId + "|"));

                    break;
                case "3":
                    hashSB.append(String.valueOf(array[i]).replace("3", sessionKey + "|"));

                    break;
                case "4":
                    hashSB.append(String.valueOf(array[i]).replace("4", transactionDetails.name + "|"));

                    break;
                case "5":
                    hashSB.append(String.valueOf(array[i]).replace("5", transactionDetails.from + "|"));

                    break;
                case "6":
                    hashSB.append(String.valueOf(array[i]).replace("6", transactionDetails.payer + "|"));

                    break;
                case "7":
                    hashSB.append(String.valueOf(array[i]).replace("7", transactionDetails.fullName + "|"));

                    break;
                case "8":
                    hashSB.append(String.valueOf(array[i]).replace("8", transactionDetails.txnId + "|"));

                    break;

            }

        }
        return hashSB.toString();
    }

    /**
     * Digits 1 to 3 add the same fields as buildSignatureOne. 4 adds txnId, 5 payer, 6 to, 7
     * amount and 8 mobile; other characters are skipped.
     */
    private String buildSignatureTwo(String sequence) {
        StringBuilder hashSB = new StringBuilder();
        char[] array = sequence.toCharArray();
        Logger.log("PBSCommon seq: " + sequence);
        for (int i = 0; i < array.length; i++) {
            String part = String.valueOf(array[i]);
            switch (part) {
                case "1":
                    hashSB.append(String.valueOf(array[i]).replace("1", uuid + "|"));
                    break;
                case "2":
                    hashSB.append(String.valueOf(array[i]).replace("2", sessionId + "|"));

                    break;
                case "3":
                    hashSB.append(String.valueOf(array[i]).replace("3", sessionKey + "|"));

                    break;
                case "4":
                    hashSB.append(String.valueOf(array[i]).replace("4", transactionDetails.txnId + "|"));

                    break;
                case "5":
                    hashSB.append(String.valueOf(array[i]).replace("5", transactionDetails.payer + "|"));

                    break;

                case "6":
                    hashSB.append(String.valueOf(array[i]).replace("6", transactionDetails.to + "|"));

                    break;
                case "7":
                    hashSB.append(String.valueOf(array[i]).replace("7", transactionDetails.amount + "|"));

                    break;
                case "8":
                    hashSB.append(String.valueOf(array[i]).replace("8", transactionDetails.mobile + "|"));

                    break;

            }

        }
        return hashSB.toString();
    }

    /**
     * Returns -1 for null, empty or non-numeric input, because Integer.parseInt throws
     * NumberFormatException for all of them.
     */
    public int parseResponseCode(String code) {
        int value = -1;
        try {
            value = Integer.parseInt(code);
        } catch (NumberFormatException e) {

        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Checks run in order and only the first failure is reported. A JSONObject inner has to be
     * non-empty and, with encryption enabled, needs the sequence set; any other inner always needs
     * the sequence set.
     */
    private RequestResult validateRequest(int type, JSONObject outerRequest, Object innerRequest) {
        RequestResult requestResult = new RequestResult();
        requestResult.valid = true;
        // Any type other than 1 or 2 fails before the requests are looked at.
        if ((type == TYPE_SECONDARY) || (type == TYPE_PRIMARY)) {
            if (outerRequest == null) {
                requestResult.error = "Request(Outer) can not be Null";
                requestResult.valid = false;
            } else {
                // An outer object with no keys counts as not set, even though it is not null.
                if ((outerRequest.length() == 0) || (TextUtils.isEmpty((outerRequest.toString())))) {
                    requestResult.error = "Request(Outer) not set";
                    requestResult.valid = false;
                } else {
                    if (innerRequest == null) {
                        requestResult.error = "Request(Inner) can not be Null";
                        requestResult.valid = false;
                    } else {
                        if (innerRequest instanceof JSONObject) {
                            JSONObject inner = (JSONObject) innerRequest;
                            if ((inner.length() == 0) || (TextUtils.isEmpty((innerRequest.toString())))) {
                                requestResult.error = "Request(Inner) not set";
                                requestResult.valid = false;
                            } else if (AppConstants.ENCRYPTION_ENABLED && TextUtils.isEmpty(sequence)) {
                                requestResult.error = "Sequence not set";
                                requestResult.valid = false;
                            }
                        } else if (TextUtils.isEmpty(sequence)) {
                            requestResult.error = "Sequence not set";
                            requestResult.valid = false;
                        }
                    }
                }

            }
        } else {
            requestResult.error = "Transaction type not set";
            requestResult.valid = false;
        }
        return requestResult;
    }

    /**
     * JSONObject.isNull is true both for an absent key and for an explicit JSON null. The tags are
     * checked in order and only the first missing one is reported. code stays -1 unless all four
     * tags are present.
     */
    private ApiResponse validateResponse(int code, String result) {
        ApiResponse response = new ApiResponse();
        response.code = -1;
        JSONObject json = null;
        try {
            response.success = false;
            json = new JSONObject(result);
            if (json.isNull(ResponseTags.RESPONSE_CODE)) {
                response.message = "ResponseCode TAG not found";
            } else if (json.isNull(ResponseTags.PAYLOAD)) {
                response.message = "Payload TAG not found";
            } else if (json.isNull(ResponseTags.DYNAMIC)) {
                response.message = "Dynamic TAG not found";
            } else if (json.isNull(ResponseTags.SEQUENCE)) {
                response.message = "Sequence TAG not found";
            } else {
                response.success = true;
                response.code = code;
            }

        } catch (JSONException e) {
            response.message = "Response is not in JSON format.";
        }
        return response;
    }



    /**
     * 5000 and 5001 share the session-expired message. Any other code, including -1, gets the
     * generic message. The code is kept so the dialog can branch on it.
     */
    private ApiResponse buildErrorResponse(int code) {
        ApiResponse response = new ApiResponse();
        Logger.log("PBSCommon response code :" + code);
        switch (code) {
            case 5000:
            case 5001:
                response.message = "Session Expired.";
                break;
            case 5002:
                response.message = "Hash Txn Details not matched";
                break;
            case 5003:
                response.message = "Security Details not matched";
                break;
            default:
                response.message = "Service is currently unavailable.";
                break;
        }
        response.code = code;
        return response;
    }



    /**
     * The dialog cannot be cancelled, so OK is the only way to close it. OK finishes the Activity
     * with RESULT_OK and an ErrorDtls extra, so context must be an Activity.
     */
    public void showResponseDialog(final Context context, final ApiResponse response) {
        Logger.log("PBSCommon response code :" + response.code);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The session-expired codes and all other codes currently take identical steps.
                switch (response.code) {
                    case 5000:
                    case 5001:
                        Intent i = new Intent();
                        String msgS = ErrorSingletone.getInstance().getErrorMessage() + " | " + ErrorSingletone.getInstance().getErrorDtlsMessage();

                        // ErrorDtls is empty when both stored messages are empty. Otherwise it is
                        // "message | details".
                        if (ErrorSingletone.getInstance().getErrorMessage().equalsIgnoreCase("") && ErrorSingletone.getInstance().getErrorDtlsMessage().equalsIgnoreCase("")) {
                            i.putExtra("ErrorDtls", "");
                        } else {
                            i.putExtra("ErrorDtls", msgS);
                        }
                        ((Activity) context).setResult(Activity.RESULT_OK, i);
                        ((Activity) context).finish();
                        break;
                    default:
                        String msg = ErrorSingletone.getInstance().getErrorMessage() + " | " + ErrorSingletone.getInstance().getErrorDtlsMessage();
                        Intent j = new Intent();
                        if (ErrorSingletone.getInstance().getErrorMessage().equalsIgnoreCase("") && ErrorSingletone.getInstance().getErrorDtlsMessage().equalsIgnoreCase("")) {
                            j.putExtra("ErrorDtls", "");
                        } else {
                            j.putExtra("ErrorDtls", msg);
                        }
                        ((Activity) context).setResult(Activity.RESULT_OK, j);
                        ((Activity) context).finish();
                        break;
                }
            }
        });
        builder.setMessage(getErrorText(response));
        AlertDialog alert = builder.create();
        alert.setTitle(context.getString(R.string.INFO));
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Stores the text in errorMessage as well as returning it. An empty message becomes the
     * generic text. A message starting with "fail" or "Fail" loses its first four characters, so
     * "Failed: timeout" becomes "ed: timeout".
     */
    private String getErrorText(ApiResponse response) {
        errorMessage = response.message;
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Service is currently unavailable.";
        } else {
            if (response.message.startsWith("fail") || response.message.startsWith("Fail")) {
                errorMessage = response.message.substring(4);
            }
        }

        return errorMessage;
    }

    /**
     * True only when success is set and the code is 0 or 1, the same two codes parseResponse
     * accepts.
     */
    public boolean isSuccess(ApiResponse response) {
        if (response.success) {
            if ((response.code == 0) || (response.code == 1)) {
                return true;
            }
        }
        return false;
    }

}
