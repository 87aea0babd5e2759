/*
 * Runs one client-validation call off the UI thread. onPreExecute shows a wait dialog and fetches
 * the preference and database singletons, doInBackground builds and posts the JSON request, and
 * onPostExecute dismisses the dialog and reports to the caller's Handler. The request carries the
 * stored master version, and a reply with a higher BankMaster version replaces the cached bank
 * rows and saves the new version. Session id, key, uuid and sequence live in the shared PbsCommon
 * instance. sendValidationRequest relies on fields set in onPreExecute, so the task must be
 * started through execute.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.pbs.PbsCommon;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.encryption.AES_BC;
import com.ralvario.finosdk.encryption.CryptoHelper;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.ValueBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.sqlite.DatabaseManager;
import com.ralvario.finosdk.models.sqlite.ImpsMapping;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the client validation request to the server and caches the bank master data it returns
 */

public class ClientValidationController extends AsyncTask<Void, Void, String> {

    private Context context;
    private String validationUrl;
    private LoadingDialog progressDialog;

    /**
     * Filled only in the encrypted reply path, with the display message and response code.
     */
    private FourFieldBean responseState;
    /**
     * Created in onPreExecute and filled from ClientReq on success; it is the handler's msg.obj
     * when arg1 is 1.
     */
    private StringHolderBean clientRequest;

    /**
     * Caller-supplied string, sent unchanged as RequestData inside the payload.
     */
    private String requestData;
    private Handler handler;

    private DatabaseManager bankMasterTable;


    /**
     * Holds MasterVersion, which reads as 0 when absent, so a first run reports version 0.
     */
    SharedPreferences masterData;
    SharedPreferences.Editor masterEditor;
    PrefsManager preferenceStore;
    /**
     * Sent as MethodId in every request.
     */
    String methodId = "1";

    private ValueBean configHolder;
    private String tag = "ClientValidationController";

    public ClientValidationController(Context context, Handler handler, String requestData) {

        this.context = context;
        this.handler = handler;
        this.requestData = requestData;

        this.validationUrl = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ClientValidationRequest";
        // The editor is made once here and committed later from the background thread.
        masterData = context.getSharedPreferences("MasterData", Context.MODE_PRIVATE);
        masterEditor = masterData.edit();

        this.responseState = FourFieldBean.getFreshInstance();
        this.configHolder = ValueBean.getFreshInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fetched on the UI thread before doInBackground, which writes bank rows through
        // bankMasterTable.
        preferenceStore = PrefsManager.getInstance2(context);
        bankMasterTable = DatabaseManager.getInstance(context);
        // Shown before the background work and dismissed in onPostExecute for both outcomes.
        this.progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
        this.progressDialog.show();
        this.clientRequest = StringHolderBean.getFreshInstance();
    }

    @Override
    protected String doInBackground(Void... params) {

        String response = sendValidationRequest();
        return response;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        this.progressDialog.dismiss();
        // Only the exact text "success" counts; "fail", exception text and server messages all go
        // out with arg1 0 and the string as obj.
        if (result.equals("success")) {
            Message msg = new Message();
            msg.obj = this.clientRequest;
            msg.arg1 = 1;
            this.handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.obj = result;
            msg.arg1 = 0;
            this.handler.sendMessage(msg);
        }
    }


    public String sendValidationRequest() {
        try {
            JSONObject requestContent = new JSONObject();
            JSONObject reqPayLoad = new JSONObject();
            reqPayLoad.put("IsEncrypt", AppConstants.IS_ENCRYPT);
            reqPayLoad.put("MethodId", methodId);
            // The stored master version lets the reply decide whether to include a BankMaster
            // block.
            reqPayLoad.put("Version", masterData.getInt("MasterVersion", 0));
            // The session id is read before resetInstance, so it comes from the instance that
            // existed before this call.
            reqPayLoad.put("SessionId", PbsCommon.getInstance().getSessionId());
            reqPayLoad.put("ChannelID", AppConstants.CHANNEL_ID);
            reqPayLoad.put("SDKVersion", "1.0.7.6");
            // All later getInstance calls here, including the uuid used as a key, use the instance
            // in place after this reset.
            PbsCommon.resetInstance();
            String finalData = "";
            // In encrypted mode the whole payload is AES-encrypted with the uuid. hashValue is the
            // SHA-256 hex of the uuid plus "LOGIN", encrypted the same way, and the uuid itself
            // goes RSA-encrypted under the name sessionId.
            if (AppConstants.ENCRYPT_PAYLOAD) {
                reqPayLoad.put("RequestData", requestData);
                String payloadData = AES_BC.getInstance().encryptEncode(reqPayLoad.toString(), PbsCommon.getInstance().getUuid());
                // Newlines are removed from each encoded value before it is put into JSON.
                payloadData = Utils.replaceNewLine(payloadData);
                requestContent.put("payloadData", payloadData);
                String hashValue = AES_BC.getInstance().encryptEncode(CryptoHelper.sha256Hex(PbsCommon.getInstance().getUuid() + "LOGIN"), PbsCommon.getInstance().getUuid());
                hashValue = Utils.replaceNewLine(hashValue);
                requestContent.put("hashValue", hashValue);
                String sessionId = CryptoHelper.encryptWithRsa(context, PbsCommon.getInstance().getUuid());
                sessionId = Utils.replaceNewLine(sessionId);
                requestContent.put("sessionId", sessionId);
                finalData = requestContent.toString();
            } else {
                // In plain mode the payload object is posted as is.
                reqPayLoad.put("RequestData", requestData);
                finalData = reqPayLoad.toString();
            }
            Logger.log(tag + " Request: " + finalData);
            // getBytes with no argument uses the platform default charset.
            String response = HttpPoster.send(this.validationUrl, finalData.getBytes());
            Logger.log(tag + " Response :" + response);
            return parseResponse(response);

        } catch (JSONException e) {
            // A JSON build failure returns the exception text, which onPostExecute treats as a
            // failure message.
            return e.toString();
        }
    }

    private String parseResponse(String msg) {

        JSONObject contentJson = null;
        // HttpPoster reports transport failures as text, never as JSON.
        if (msg.startsWith("Error") || msg.startsWith("Issuer Bank is down")) {
            // Returned unchanged, so it becomes the handler's failure message.
            return msg;
        }

        try {
            String sessionId = "";
            String replyMsg = "";
            String respCode = "";
            String respData = "";
            if (AppConstants.ENCRYPT_PAYLOAD) {
                JSONObject responseContent = new JSONObject(msg);
                String payloadResponse = (String) responseContent.opt("payloadResponse");
                String dk = responseContent.optString("dk");
                String seq = responseContent.optString("seq");
                String rc = responseContent.optString("rc");
                // A zero rc means dk and seq are decrypted with the uuid to give the session key
                // and sequence. The key must be stored before the payload is decrypted with it.
                if (PbsCommon.getInstance().parseResponseCode(rc) == 0) {
                    String decryptedKey = AES_BC.getInstance().decryptDecode(Utils.replaceNewLine(dk), PbsCommon.getInstance().getUuid());
                    PbsCommon.getInstance().setSessionKey(decryptedKey);
                    String seqDecrypted = AES_BC.getInstance().decryptDecode(Utils.replaceNewLine(seq), PbsCommon.getInstance().getUuid());
                    PbsCommon.getInstance().setSequence(seqDecrypted);
                    msg = AES_BC.getInstance().decryptDecode(Utils.replaceNewLine(payloadResponse), PbsCommon.getInstance().getSessionKey());
                } else {
                    // Any other rc decrypts the payload with the uuid, since no new session key
                    // was issued.
                    msg = AES_BC.getInstance().decryptDecode(Utils.replaceNewLine(payloadResponse), PbsCommon.getInstance().getUuid());
                }

                contentJson = new JSONObject(msg);
                contentJson.optString("ResponseMessage");
                replyMsg = contentJson.optString("DisplayMessage");
                respCode = contentJson.optString("ResponseCode");
                respData = contentJson.optString("ResponseData");
                // The display message and response code go into responseState's token and device
                // id fields.
                responseState.setToken(replyMsg);
                responseState.setDeviceId(respCode);

            } else {
                contentJson = new JSONObject(msg);
                contentJson.optString("ResponseMessage");
                replyMsg = contentJson.optString("DisplayMessage");
                respCode = contentJson.optString("ResponseCode");
                String encRespData = contentJson.optString("ResponseData");
                // In plain mode ResponseData itself is still encrypted, under the fixed
                // RESPONSE_KEY; in encrypted mode it is already plain after the payload is
                // decrypted.
                respData = AES_BC.getInstance().decryptDecode(encRespData, AppConstants.RESPONSE_KEY);
            }

            // Overwrites the shared session id, with an empty string when the reply has none.
            sessionId = contentJson.optString("SessionId");
            PbsCommon.getInstance().setSessionId(sessionId);
            // trim lets " 0" count as success; any other code goes to Utils.handleFailResponse.
            if (respCode.trim().equals("0")) {

                // A JSON null comes back from optString as the text "null", so it is treated like
                // an empty value.
                if ((respData == null) || respData.equalsIgnoreCase("null") || (respData.equalsIgnoreCase("")) || (respData.length() == 0)) {
                    return "fail";
                } else {

                    JSONObject ClientObj = new JSONObject(respData);
                    // ClientReq is a JSON string nested inside ResponseData and is parsed a second
                    // time. If it is missing, the empty string fails to parse and the generic
                    // error is returned.
                    String ClientReq = ClientObj.optString("ClientReq");
                    JSONObject clientReqJObj = new JSONObject(ClientReq);
                    // The key-to-setter pairing is fixed here: for example MerchantId lands in
                    // amount and Amount in cardNo.
                    clientRequest.setAmount(clientReqJObj.optString("MerchantId"));
                    clientRequest.setReferenceNo(clientReqJObj.optString("SERVICEID"));
                    clientRequest.setTxnType(clientReqJObj.optString("RETURNURL"));
                    clientRequest.setTxnId(clientReqJObj.optString("Version"));
                    clientRequest.setCardNo(clientReqJObj.optString("Amount"));
                    clientRequest.setPin(clientReqJObj.optString("ClientRefID"));
                    clientRequest.setStatus(clientReqJObj.optString("ClientInitiatorId"));

                    String bankUpdate = ClientObj.optString("BankMaster");
                    // Without a BankMaster block the cache stays untouched and the call still
                    // succeeds.
                    if (!bankUpdate.equals("")) {
                        JSONObject jObj = new JSONObject(bankUpdate);
                        int version = jObj.optInt("versionID");
                        int mversion = masterData.getInt("MasterVersion", 0);
                        // For example, stored 3 and server 5 reloads the cache, while server 3 or
                        // 2 skips it. A missing versionID reads as 0 and never reloads.
                        if (version > mversion) {
                            // getJSONArray throws if CacheMaster is missing or is not an array,
                            // which ends in the generic error below.
                            JSONArray jArra = jObj.getJSONArray("CacheMaster");
                            if (jArra != null) {
                                // An empty array leaves the cache and the stored version as they
                                // are, so the next request sends the old version again.
                                if (jArra.length() > 0) {
                                    // 48 is the bank master cache table
                                    bankMasterTable.deleteAll(48);

                                    // One row per array entry; fields missing from an entry
                                    // default to "", 0 or false through the opt getters.
                                    ArrayList cashierMappingList = new ArrayList<>();
                                    for (int i = 0; i < jArra.length(); i++) {
                                        JSONObject jObjItr = jArra.getJSONObject(i);

                                        cashierMappingList.add(new ImpsMapping(jObjItr.optString("IFSC"),
                                                jObjItr.optInt("ImpsStatus"),
                                                jObjItr.optInt("DefaultIFSCStatus"),
                                                jObjItr.optString("BankName"),
                                                jObjItr.optBoolean("IsActive"),
                                                jObjItr.optInt("VerifyStatus"),
                                                jObjItr.optString("DefaultIIFSCCode"),
                                                jObjItr.optBoolean("AEPSStatus"),
                                                jObjItr.optInt("NBIN"),
                                                jObjItr.optBoolean("NBINStatus"),
                                                jObjItr.optInt("IMPSNBIN")));
                                    }

                                    bankMasterTable.insertAll(48, cashierMappingList);

                                    // The version is saved only after the insert. A parse failure
                                    // on any entry comes after deleteAll but before this line, so
                                    // the next request sends the old version and reloads.
                                    masterEditor.putInt("MasterVersion", version);
                                    masterEditor.commit();
                                }
                            }
                        }
                    }
                    return "success";
                }
            } else {
                // Whatever handleFailResponse returns becomes the handler's failure message.
                return Utils.handleFailResponse(context, respCode, replyMsg);
            }

        } catch (Exception e) {
            // Any parsing or decryption error stores its details in ErrorSingletone and sends the
            // generic message to the handler.
            e.printStackTrace();
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
            ErrorSingletone.getInstance().setErrorMessage(AppConstants.GENERIC_ERROR_MESSAGE);
            return AppConstants.GENERIC_ERROR_MESSAGE;
        }
    }

}
