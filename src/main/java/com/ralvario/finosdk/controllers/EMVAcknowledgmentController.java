/*
 * Sends the acknowledgement for an EMV card transaction as an Android AsyncTask and reports the
 * outcome to a Handler. RequestBuilder and PbsCommon.buildRequest build the request from three
 * sources. These are the client reference, version and merchant id in the shared StringHolderBean,
 * and the correlation id and RRN saved in PrefsManager. PbsCommon.parseResponse decodes the reply,
 * and ResponseCode 0 counts as success. A success may carry an AvailableBalance, which the handler
 * receives with arg1 1. Any other outcome sends the ApiResponse itself with arg1 0.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.pbs.ApiResponse;
import com.ralvario.finosdk.pbs.PbsCommon;
import com.ralvario.finosdk.pbs.RequestResult;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.api.RequestBuilder;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send emv acknowledgment request to server
 */

public class EMVAcknowledgmentController extends AsyncTask<Object, Void, ApiResponse> {

    private Context context;
    private String url;
    private LoadingDialog progressDialog;
    /**
     * Obtained with getInstance rather than getFreshInstance, so it reads whatever the shared bean
     * holds when the task is built.
     */
    private StringHolderBean stringHolder;

    private String requestData;
    private Handler handler;
    private int methodId;
    /**
     * Set only from Uires.AvailableBalance on success, and stays "" when ResponseData is empty.
     */
    private String availableBalance = "";
    /**
     * Sent as arg2. Nothing in this class changes it, so arg2 is always 0.
     */
    private int status = 0;

    private String tag = "EMVAcknowledgmentController";

    public EMVAcknowledgmentController(Context context, LargeStringBean transactionBean, Handler handler,
                                       String requestData, int methodId) {
        this.context = context;
        this.requestData = requestData;
        this.handler = handler;
        this.methodId = methodId;
        this.availableBalance = "";
        this.stringHolder = StringHolderBean.getInstance();

         this.url = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ProcessRequest/AckEMV";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Dialog failures are only printed, so the request still runs. onPostExecute guards
        // dismissal with null and isShowing checks for that case.
        try {
            this.progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected ApiResponse doInBackground(Object... params) {

        ApiResponse response = sendAckRequest();
        return response;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        try {
            if (progressDialog != null) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the whole ApiResponse is sent as msg.obj, not a String as in
        // ClientValidationController, so the handler has to cast it accordingly.
        if (result.message.equals("success")) {
            Message msg = new Message();
            msg.obj = this.availableBalance;
            msg.arg2 = status;
            msg.arg1 = 1;
            this.handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.obj = result;
            msg.arg1 = 0;
            this.handler.sendMessage(msg);
        }

    }

    private ApiResponse sendAckRequest() {
        ApiResponse ackResponse = new ApiResponse();
        try {
            JSONObject reqPayLoad = RequestBuilder.createBaseRequest(context, this.methodId, false);
            // These getters mirror the setters ClientValidationController uses: pin holds
            // ClientRefID, txnId holds Version and amount holds MerchantId.
            reqPayLoad.put("ClientRefID", stringHolder.getPin());
            reqPayLoad.put("Version", stringHolder.getTxnId());
            reqPayLoad.put("MerchantId", stringHolder.getAmount());
            reqPayLoad.put("ChannelID", AppConstants.CHANNEL_ID);
            reqPayLoad.put("SDKVersion", "1.0.7.6");
            PbsCommon.getInstance().setTransactionDetails("", "", "0", "", "", "", "", "");
            String data = "";
            // The first argument evaluates to 2, whereas EMVBalanceEnquiryController passes 1
            // here.
            RequestResult result = PbsCommon.getInstance().buildRequest(1 + 1, reqPayLoad, buildAckData(), AppConstants.DEFAULT_TXN_TYPE);
            // An invalid build returns its error without contacting the server.
            if (result.valid) {
                Logger.log(tag + " Request :" + result);
                data = HttpPoster.send(this.url, result.request.toString().getBytes());
                ackResponse = parseAckResponse(data);

                Logger.log(tag + " Response :" + data);
            } else {
                ackResponse.message = result.error;
                return ackResponse;
            }
        } catch (JSONException e) {

            ackResponse.message = e.toString();
        }
        return ackResponse;
    }

    private Object buildAckData() {

        JSONObject data = new JSONObject();
        try {
            PrefsManager preferences = PrefsManager.getInstance2(context);
            // A null default makes org.json's put drop the key, so a missing correlation id or RRN
            // is simply absent from the data.
            data.put("X_CORRELATION_ID", preferences.getString(PrefsManager.PrefKey.MICRO_ATM_REQUEST_ID, null));
            data.put("RRN", preferences.getString(PrefsManager.PrefKey.MICRO_ATM_RRN, null));
            data.put("Status", "S");

            Log.e(tag, "getRequestData:" + data.toString());

        } catch (Exception e) {

        }
        return data;
    }

    private ApiResponse parseAckResponse(String msg) {
        ApiResponse response = PbsCommon.getInstance().parseResponse(msg);
        String replyMsg = "";
        String respCode = "";
        String requestID = "";
        String respData = "";
        try {
            JSONObject contentJson = response.data;

            requestID = contentJson.optString("RequestId");
            replyMsg = contentJson.optString("DisplayMessage");
            contentJson.optString("ResponseMessage");

            respCode = contentJson.optString("ResponseCode");
            respData = contentJson.optString("ResponseData");

            // Code "0" is success whether or not ResponseData is present.
            if (respCode.trim().equals("0")) {

                if ((respData == null) || respData.equalsIgnoreCase("null") || (respData.equalsIgnoreCase("")) || (respData.length() == 0)) {

                } else {

                    JSONObject ClientObj = new JSONObject(respData);
                    String uiRes = ClientObj.optString("Uires");

                    // Uires must be a JSON object string. If it is missing, new JSONObject("")
                    // throws and the result becomes the generic error, even though the server
                    // accepted the acknowledgement.
                    JSONObject uiJObj = new JSONObject(uiRes);
                    availableBalance = uiJObj.optString("AvailableBalance");
                }
                response.message = "success";
            } else {
                if ((respData == null) || respData.equalsIgnoreCase("null") || (respData.equalsIgnoreCase("")) || (respData.length() == 0)) {

                } else {

                    // On failure ResponseData is still parsed, so malformed data replaces the
                    // handleFailResponse message with the generic error.
                    JSONObject ClientObj = new JSONObject(respData);
                    ClientObj.optString("Uires");

                    requestID = contentJson.optString("ClientRefID");
                }
                response.message = Utils.handleFailResponse(context, respCode, replyMsg);
            }

        } catch (Exception e) {
            // This also covers a null response.data from PbsCommon.parseResponse, which throws on
            // the first optString call.
            response.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(response.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());

        }
        return response;
    }


}
