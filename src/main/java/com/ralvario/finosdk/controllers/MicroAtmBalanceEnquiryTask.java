/*
 * Runs a card balance enquiry as an Android AsyncTask. onPreExecute shows a loading dialog on the
 * UI thread, doInBackground builds and posts the request on a worker thread, and onPostExecute
 * passes the outcome to the caller's Handler. The request joins a base request, values from the
 * shared StringHolderBean and the card data in the MicroAtmBean given to the constructor, and
 * PbsCommon wraps it before HttpPoster sends it. parseResponse writes the reply into that same
 * MicroAtmBean and into a FourFieldBean, so the caller reads the balance from the bean it
 * supplied. An instance can be executed only once, as with any AsyncTask.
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
import com.ralvario.finosdk.models.MicroAtmBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.StringHolderBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The execute params are ignored, and ApiResponse carries the message and data from the worker
 * thread to the UI thread.
 */
public class MicroAtmBalanceEnquiryTask extends AsyncTask<Object, Void, ApiResponse> {

    private String logTag = "MAtmBalanceEnquiryControllerSDK";
    private Context context;
    private LoadingDialog progressDialog;
    private String url;
    /**
     * The value 3 goes both into createBaseRequest and into the MethodId field of the request
     * body.
     */
    private int methodId = 3;
    private Handler handler;
    private StringHolderBean sessionConfig;
    PrefsManager paymentSession;
    MicroAtmBean microAtmBean;
    /**
     * Gets the reply's DisplayMessage, ResponseCode, ClientRefID and ClientRes through its setters
     * in parseResponse.
     */
    private FourFieldBean transactionState;


    public MicroAtmBalanceEnquiryTask(Context context,Handler handler,MicroAtmBean microAtmBean){

        this.context = context;
        this.handler = handler;
        // Set api url
        url = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/CardBalanceEnquiry";
        // Nothing is read from sessionConfig here; its getters are called only when
        // sendBalanceRequest builds the request on the worker thread.
        this.sessionConfig = StringHolderBean.getInstance();
        this.microAtmBean = microAtmBean;
        this.transactionState = FourFieldBean.getFreshInstance();

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        paymentSession = PrefsManager.getInstance2(context);

        // The dialog is shown before doInBackground starts, and handleResult dismisses it.
        progressDialog = new LoadingDialog(context,
                context.getString(R.string.STR_PLEASE_WAIT));
        progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        return runInBackground(params);
    }

    /**
     * Every input comes from fields set in the constructor, so the params passed to execute have
     * no effect.
     */
    protected ApiResponse runInBackground(Object... params) {
        return sendBalanceRequest();
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult( result);
    }

    /**
     * Runs on the UI thread with three outcomes. If PbsCommon accepts the result and the message
     * is "success", the filled MicroAtmBean is sent with arg1 = 1. If it accepts the result and
     * the message is anything else, that message String is sent with arg1 = 0. If it rejects the
     * result, a dialog is shown and the handler gets no message, so callers cannot count on a
     * reply through the handler.
     */
    protected void handleResult( ApiResponse result) {
        super.onPostExecute(result);
        // The null check lets handleResult run even when onPreExecute has not created a dialog.
        if (progressDialog != null) progressDialog.dismiss();
        if (PbsCommon.getInstance().isSuccess(result)) {
            // "success" is the text parseResponse sets when ResponseCode is 0 and ResponseData is
            // present, while "fail" and failure texts take the else branch.
            if (result.message.equals("success")) {
                Message message = new Message();
                message.obj = microAtmBean;
                message.arg1 = 1;
                handler.sendMessage(message);
            }//if the uires respone is fail
            else {
                Message message = new Message();
                message.obj = result.message;
                message.arg1 = 0;
                handler.sendMessage(message);
            }

        } else {
            PbsCommon.getInstance().showResponseDialog(context, result);
        }


    }

    /**
     * This builds the base request, adds the session fields, signs it with DEFAULT_TXN_TYPE and posts
     * it. Only JSONException is turned into a result here. Reply errors are handled in
     * parseResponse.
     */
    private ApiResponse sendBalanceRequest(){
        ApiResponse apiResult = new ApiResponse();
        try {
            JSONObject dataJson = RequestBuilder.createBaseRequest(context, methodId, false);

            // The values come from sessionConfig as follows: ClientRefID from getPin, Version from
            // getTxnId and MerchantId from getAmount.
            dataJson.put("ClientRefID", sessionConfig.getPin());
            dataJson.put("Version", sessionConfig.getTxnId());
            dataJson.put("MerchantId", sessionConfig.getAmount());

            dataJson.put("MethodId", methodId);
            dataJson.put("ChannelID", AppConstants.CHANNEL_ID);
            dataJson.put("SDKVersion", "1.0.7.6");


            // Passes "0" as the third value and the card's PIN data, track 2 data and card number
            // as the last three, and buildRequestJson sends those same three card values.
            PbsCommon.getInstance().setTransactionDetails("","","0","","",microAtmBean.getPinData(),
                    microAtmBean.getTrack2Data(), microAtmBean.getCardNumber());
            // The first argument is 1. If the result is not valid, its error text becomes the
            // result message and nothing is posted.
            RequestResult result = PbsCommon.getInstance().buildRequest(1, dataJson, buildRequestJson(),AppConstants.DEFAULT_TXN_TYPE);

            if (result.valid) {
                Logger.log(logTag+" Request sent");
                // getBytes() without a charset encodes the request with the platform default
                // charset.
                String res = HttpPoster.send(url, result.request.toString().getBytes());
                apiResult = parseResponse(res);
                Logger.log(logTag+" Response received");

            } else {
                apiResult.message = result.error;
            }
        } catch (JSONException e) {
            apiResult.message = e.toString();
        }
        return apiResult;
    }


    /**
     * Any exception from put is swallowed, so the object keeps whatever keys were added before it.
     * With org.json, putting a null value removes the key, so a null getter leaves that key out.
     * Amount takes sessionConfig.getCardNo().
     */
    public Object buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TerminalId", "");
            jsonObject.put("Amount", sessionConfig.getCardNo());
            jsonObject.put("PIN_Data", microAtmBean.getPinData());
            jsonObject.put("Track_2_data", microAtmBean.getTrack2Data());
            jsonObject.put("card_Num", microAtmBean.getCardNumber());

        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * This maps the raw reply to "success", "fail", a failure message or GENERIC_ERROR_MESSAGE. A null
     * data throws a NullPointerException, which lands in the catch below.
     */
    private ApiResponse parseResponse(String response) {

        // PbsCommon does the first decoding, and this method reads only apiResult.data and then
        // overwrites apiResult.message.
        ApiResponse apiResult = PbsCommon.getInstance().parseResponse(response);
        try {
            JSONObject jsonObject = apiResult.data;
            // optString returns "" for a missing key and the text null for a JSON null value,
            // which is why ResponseData is also compared with "null" below.
            String requestId = jsonObject.optString("RequestId");
            String displayMessage = jsonObject.optString("DisplayMessage");
            String resCode = jsonObject.optString("ResponseCode");
            String clientRefID = jsonObject.optString("ClientRefID");
            String responseMessage = jsonObject.optString("ResponseMessage");
            String responseData = jsonObject.optString("ResponseData");


            // Set for client response
            transactionState.setToken(displayMessage);
            // These setters run before the code is checked, so transactionState holds the reply's
            // values on failure as well as on success.
            transactionState.setDeviceId(resCode);
            transactionState.setSessionId(clientRefID);


            DebugLog.log(logTag, "validateResponse: " + responseData);


            // trim lets a code such as " 0 " count as success, while any other code, including ""
            // from a missing key, takes the failure branch.
            if (resCode.trim().equals("0")) {


                // For example, ResponseCode 0 with ResponseData "null" or "" gives message "fail"
                // and leaves the bean as it was.
                if (responseData != null && !responseData.equalsIgnoreCase("null") && !responseData.equalsIgnoreCase("")&&responseData.length()!=0) {
                    JSONObject responseJson = new JSONObject(responseData);
                    String uires = responseJson.optString("Uires");

                    // Uires is a JSON string nested inside ResponseData, so it is parsed a second
                    // time. A missing Uires gives "", which throws and ends in GENERIC_ERROR_MESSAGE
                    // before any bean field is set.
                    JSONObject uiResponseJson = new JSONObject(uires);
                    microAtmBean.setStatus(uiResponseJson.optString("BalanceEnquiryStatus"));
                    microAtmBean.setTransactionRefID(uiResponseJson.optString("RRN"));
                    // The card number that was sent is overwritten with the one the reply returns.
                    microAtmBean.setCardNumber(uiResponseJson.optString("CardNumber"));
                    microAtmBean.setAvalaibleBal(uiResponseJson.optString("AvailableBalance"));
                    microAtmBean.setTxnDateTime(uiResponseJson.optString("TransactionDatetime"));
                    microAtmBean.setAccountNo(uiResponseJson.optString("AccountNo"));
                    // TransactionStatus is set to "success" by this code, not read from the reply.
                    microAtmBean.setTransactionStatus("success");
                    microAtmBean.setClientRes(responseJson.optString("ClientRes"));

            /*
              This is used to send ClientResponse
             */
                    transactionState.setUserId(responseJson.optString("ClientRes"));

                    apiResult.message = "success";
                }//If response data is null then
                else {
                    apiResult.message = "fail";
                }
            } else {

                // On failure ClientRes is still stored when ResponseData is present, but the bean
                // is not touched.
                if (responseData != null && !responseData.equalsIgnoreCase("null") && !responseData.equalsIgnoreCase("")&&responseData.length()!=0) {
                    JSONObject responseJson = new JSONObject(responseData);
            /*
              This is used to send ClientResponse
           */
                    transactionState.setUserId(responseJson.optString("ClientRes"));
                }



                // Utils.handleFailResponse builds the message from the code and DisplayMessage,
                // and handleResult sends it with arg1 = 0 if PbsCommon accepts the result.
                apiResult.message = Utils.handleFailResponse(context, resCode, displayMessage);
            }

        } catch (Exception e) {
            // Any exception, including a parse error in ResponseData, replaces the message and
            // stores the exception text in ErrorSingletone. Setters that ran before the throw keep
            // their values.
            apiResult.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResult.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResult;

    }


}
