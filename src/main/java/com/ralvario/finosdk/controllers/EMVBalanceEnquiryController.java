/*
 * Runs an EMV card balance enquiry as an Android AsyncTask and reports to a Handler. The request
 * combines the shared StringHolderBean values with card data carried in the caller's
 * LargeStringBean, and PbsCommon.buildRequest wraps it. On reply, parseBalanceResponse writes the
 * status, RRN, balance, chip data and related fields back into that same LargeStringBean.
 * onPostExecute first checks PbsCommon.isSuccess. If that check fails, a PbsCommon dialog is shown
 * and the handler is not called. Otherwise the handler gets arg1 1 with the bean, 2 when the
 * RupayFailed flag is "y", or 0 with the message.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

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
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send emv balance enquiry request to server
 */

public class EMVBalanceEnquiryController extends AsyncTask<Object, Void, ApiResponse> {

    private Context context;
    private String url;
    private LoadingDialog progressDialog;

    /**
     * Records the display message, response code, ClientRefID and ClientRes of the last reply.
     */
    private FourFieldBean responseState;
    private StringHolderBean clientRequest;

    private Handler handler;
    /**
     * Sent both to createBaseRequest and explicitly as MethodId.
     */
    private int methodId = 5;
    private String tag = "EMVBalanceEnquiryController";
    PrefsManager preferenceStore;

    /**
     * Serves as input and output at once. Its getters supply card data for the request, and
     * parseBalanceResponse overwrites several of the same fields with the reply.
     */
    LargeStringBean cardTransaction;

    public EMVBalanceEnquiryController(Context context, Handler handler, LargeStringBean cardTransaction) {
        this.context = context;
        this.handler = handler;
        this.url = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ProcessRequest/CardBalanceEnquiryEMV";
        this.clientRequest = StringHolderBean.getInstance();
        this.cardTransaction = cardTransaction;
        this.responseState = FourFieldBean.getFreshInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.preferenceStore = PrefsManager.getInstance2(context);
        this.progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
        this.progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {

        ApiResponse response = sendBalanceRequest();
        return response;
    }


    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);

        if (this.progressDialog != null)
            this.progressDialog.dismiss();

        // When isSuccess rejects the result, the handler gets no message at all and PbsCommon
        // shows its own dialog instead.
        if (PbsCommon.getInstance().isSuccess(result)) {
            if (result.message.equals("success")) {
                Message msg = new Message();
                msg.obj = this.cardTransaction;
                msg.arg1 = 1;
                this.handler.sendMessage(msg);
            } else {
                // Longitude holds RupayFailed from the last parsed Uires; e.g. " Y " trims and
                // matches, giving arg1 2. If ResponseData was empty, it keeps whatever value the
                // caller set.
                if (cardTransaction.getLongitude() != null && cardTransaction.getLongitude().trim().equalsIgnoreCase("y")) {
                    Message msg = new Message();
                    msg.obj = result.message;
                    msg.arg1 = 2;
                    this.handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.obj = result.message;
                    msg.arg1 = 0;
                    this.handler.sendMessage(msg);
                }
            }
        } else {
            PbsCommon.getInstance().showResponseDialog(this.context, result);
        }
    }


    private ApiResponse sendBalanceRequest() {
        ApiResponse ackResponse = new ApiResponse();
        try {
            JSONObject reqPayLoad = RequestBuilder.createBaseRequest(context, this.methodId, false);
            reqPayLoad.put("ClientRefID", clientRequest.getPin());
            reqPayLoad.put("Version", clientRequest.getTxnId());
            reqPayLoad.put("MerchantId", clientRequest.getAmount());
            reqPayLoad.put("MethodId", this.methodId);
            reqPayLoad.put("ChannelID", AppConstants.CHANNEL_ID);
            reqPayLoad.put("SDKVersion", "1.0.7.6");
            // The card bean's terminal id, client name and client code are passed here too. These
            // are the same values buildRequestData sends as PIN_Data, Track_2_data and card_Num.
            PbsCommon.getInstance().setTransactionDetails("", "", "0", "",
                    "",  cardTransaction.getTerminalId(),cardTransaction.getClientName(),
                    cardTransaction.getClientCode());
            String data = "";
            // Passes 1 here, against 2 in the acknowledgement controller.
            RequestResult result = PbsCommon.getInstance().buildRequest(1, reqPayLoad, buildRequestData(), AppConstants.DEFAULT_TXN_TYPE);
            if (result.valid) {
                Logger.log(tag + " Request :" + result);
                data = HttpPoster.send(this.url, result.request.toString().getBytes());
                ackResponse = parseBalanceResponse(data);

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
    /**
     * Maps bean getters to the server keys as they stand. Amount comes from
     * clientRequest.getCardNo(), which ClientValidationController filled from Amount. mobileNumber
     * comes from getAmount(), which was filled from MerchantId.
     */
    public Object buildRequestData() {

        JSONObject data = new JSONObject();
        try {
            data.put("TerminalId","" );
            data.put("Amount", clientRequest.getCardNo());
            data.put("PIN_Data", cardTransaction.getTerminalId());
            data.put("Track_2_data", cardTransaction.getClientName());
            data.put("card_Num", cardTransaction.getClientCode());
            data.put("card_Sequence_Number_EMV", cardTransaction.getEmail());
            data.put("chip_Data_EMV", cardTransaction.getMobileNo());
            data.put("mobileNumber", clientRequest.getAmount());
            data.put("IsEMV", cardTransaction.getAddress());
            data.put("Merchant_Address", "");
        } catch (Exception e) {

        }
        return data;
    }



    private ApiResponse parseBalanceResponse(String msg) {
        ApiResponse response = PbsCommon.getInstance().parseResponse(msg);
        String replyMsg = "";
        String respCode = "";
        String requestID = "";
        String respData = "";
        try {
            JSONObject contentJson = response.data;

            requestID = contentJson.optString("RequestId");
            replyMsg = contentJson.optString("DisplayMessage");
            respCode = contentJson.optString("ResponseCode");
            // Overwrites the RequestId read above, so responseState's session id ends up as
            // ClientRefID.
            requestID = contentJson.optString("ClientRefID");
            contentJson.optString("ResponseMessage");
            respData = contentJson.optString("ResponseData");


            this.responseState.setToken(replyMsg);
            this.responseState.setDeviceId(respCode);
            this.responseState.setSessionId(requestID);

            if (respCode.trim().equals("0")) {

                if ((respData == null) || respData.equalsIgnoreCase("null") || (respData.equalsIgnoreCase("")) || (respData.length() == 0)) {

                    // Code "0" with empty ResponseData gives "fail". onPostExecute routes it like
                    // any other failure, to arg1 2 or 0.
                    response.message = "fail";

                } else {

                    JSONObject ClientObj = new JSONObject(respData);
                    String uiRes = ClientObj.optString("Uires");

                    JSONObject uiJObj = new JSONObject(uiRes);
                    cardTransaction.setGender(uiJObj.optString("BalanceEnquiryStatus"));
                    cardTransaction.setCity(uiJObj.optString("RRN"));  // RRN
                    // CardNumber replaces the client code here, and ChipData below replaces the
                    // mobile number. buildRequestData reads these fields as card_Num and
                    // chip_Data_EMV, so a reused bean sends the reply values in its next request.
                    cardTransaction.setClientCode(uiJObj.optString("CardNumber"));
                    cardTransaction.setState(uiJObj.optString("AvailableBalance"));
                    cardTransaction.setPanNo(uiJObj.optString("TransactionDatetime"));
                    cardTransaction.setAadhaarNo(uiJObj.optString("AccountNo"));
                    // Stored as a success marker alongside the parsed fields.
                    cardTransaction.setBankAccount("success");

                    cardTransaction.setDob(ClientObj.optString("ClientRes"));
                    cardTransaction.setLongitude(uiJObj.optString("RupayFailed"));
                    cardTransaction.setMobileNo(uiJObj.optString("ChipData"));
                    cardTransaction.setLatitude(uiJObj.optString("AuthCode"));
                    cardTransaction.setIfsc(uiJObj.optString("returnCode"));

                    this.responseState.setUserId(ClientObj.optString("ClientRes"));
                    response.message = "success";
                }

            } else {

                // Failure replies that carry data still update the RupayFailed flag, chip data,
                // auth code and return code. The flag then decides between arg1 2 and 0.
                if ((respData == null) || respData.equalsIgnoreCase("null") || (respData.equalsIgnoreCase("")) || (respData.length() == 0)) {

                } else {

                    JSONObject ClientObj = new JSONObject(respData);
                   this.responseState.setUserId(ClientObj.optString("ClientRes"));
                    String uiRes = ClientObj.optString("Uires");

                    // A missing Uires makes new JSONObject("") throw, so the generic error
                    // replaces the handleFailResponse message.
                    JSONObject uiJObj = new JSONObject(uiRes);
                    cardTransaction.setLongitude(uiJObj.optString("RupayFailed"));
                    cardTransaction.setMobileNo(uiJObj.optString("ChipData"));
                    cardTransaction.setLatitude(uiJObj.optString("AuthCode"));
                    cardTransaction.setIfsc(uiJObj.optString("returnCode"));
                }
                response.message = Utils.handleFailResponse(this.context, respCode, replyMsg);
            }

        } catch (Exception e) {
            // Parse failures, including a null response.data, end here with the generic message
            // recorded in ErrorSingletone.
            response.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(response.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());

        }
        return response;
    }


}
