/*
 * Queries the status of a card transaction as an Android AsyncTask, with a loading dialog on the
 * UI thread, the request on a worker thread and the outcome sent to the caller's Handler. Unlike
 * the balance and credit tasks, it takes no bean argument and writes the reply into the bean
 * returned by MicroAtmBean.getInstance(). The request carries only session values from
 * StringHolderBean plus a small body from buildRequestJson, and PbsCommon wraps it before
 * HttpPoster posts it.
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
import com.ralvario.finosdk.models.StringHolderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroAtmStatusTask extends AsyncTask<Object, Void, ApiResponse> {

    private String logTag = "MAtmTransactionStatusControllerSDK";
    private Context context;
    private LoadingDialog progressDialog;
    private String url;

    /**
     * The value 0 is passed to createBaseRequest, and no MethodId field is added to the body.
     */
    private int methodId = 0;
    private StringHolderBean sessionConfig;
    private Handler handler;
    MicroAtmBean microAtmBean;
    private FourFieldBean transactionState;

    public MicroAtmStatusTask(Context context,Handler handler){

        this.context = context;
        this.handler = handler;
        // Set api url
        url = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/CardTransactionStatus";
        this.sessionConfig = StringHolderBean.getInstance();
        // The bean comes from MicroAtmBean.getInstance() at construction, and handleResult sends
        // that same object on success.
        this.microAtmBean = MicroAtmBean.getInstance();
        this.transactionState = FourFieldBean.getFreshInstance();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context,
                context.getString(R.string.STR_PLEASE_WAIT));
        progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        return runInBackground(params);
    }

    /**
     * The params passed to execute are ignored.
     */
    protected ApiResponse runInBackground(Object... params) {
        return sendStatusRequest();
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult(result);
    }

    /**
     * An accepted "success" result sends the bean with arg1 = 1, and any other accepted message is
     * sent as a String with arg1 = 0. A rejected result is only shown in a dialog.
     */
    protected void handleResult( ApiResponse result) {
        super.onPostExecute(result);
        if (progressDialog != null) progressDialog.dismiss();
        if (PbsCommon.getInstance().isSuccess(result)) {
            if (result.message.equals("success")) {
                Message message = new Message();
                message.obj = microAtmBean;
                message.arg1 = 1;
                handler.sendMessage(message);
            }//if the uires respone is fail
            else{
                Message message = new Message();
                message.obj = result.message;
                message.arg1 = 0;
                handler.sendMessage(message);
            }

        } else {
            PbsCommon.getInstance().showResponseDialog(context, result);
        }


    }

    private ApiResponse sendStatusRequest(){

        ApiResponse apiResult = new ApiResponse();
        try{
            JSONObject dataJson = RequestBuilder.createBaseRequest(context, methodId, false);

            // ClientRefID takes getPin, Version takes getTxnId and MerchantId takes getAmount from
            // sessionConfig.
            dataJson.put("ClientRefID",sessionConfig.getPin());
            dataJson.put("Version", sessionConfig.getTxnId());
            dataJson.put("MerchantId", sessionConfig.getAmount());
            // The second put of Version replaces the first with the same value, so the key appears
            // once.
            dataJson.put("Version",sessionConfig.getTxnId());
            dataJson.put("ChannelID",AppConstants.CHANNEL_ID);
            dataJson.put("SDKVersion","1.0.7.6");

            // No setTransactionDetails call comes before buildRequest here, and the first argument
            // is 1.
            RequestResult result = PbsCommon.getInstance().buildRequest(1, dataJson, buildRequestJson(),AppConstants.DEFAULT_TXN_TYPE);

            if(result.valid) {
                Logger.log(logTag+" Request sent");
                String res = HttpPoster.send(url,result.request.toString().getBytes());
                apiResult = parseResponse(res);
                Logger.log(logTag+" Response received");
            }else{
                apiResult.message = result.error;
            }
        } catch (JSONException e) {
            apiResult.message = e.toString();
        }
        return apiResult;
    }


    /**
     * Only TerminalId and X_CORRELATION_ID are sent, and X_CORRELATION_ID carries getPin(), the
     * same value as ClientRefID. Exceptions from put are swallowed.
     */
    public Object buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TerminalId", "");
            jsonObject.put("X_CORRELATION_ID", sessionConfig.getPin());

        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * A null data, or a Uires that is not JSON, ends in GENERIC_ERROR_MESSAGE through the catch.
     */
    private ApiResponse parseResponse(String response){
        ApiResponse apiResult = PbsCommon.getInstance().parseResponse(response);
        try {
            JSONObject jsonObject = apiResult.data;
            String requestId=jsonObject.optString("RequestId");
            String displayMessage = jsonObject.optString("DisplayMessage");
            String resCode = jsonObject.optString("ResponseCode");
            String clientRefID = jsonObject.optString("ClientRefID");
            String responseMessage = jsonObject.optString("ResponseMessage");
            // optString gives "" for a missing key and the text null for a JSON null.
            String responseData = jsonObject.optString("ResponseData");


            // Set for client response
            transactionState.setToken(displayMessage);
            // The status fields are stored before the code is checked, on every reply that has
            // data.
            transactionState.setDeviceId(resCode);
            transactionState.setSessionId(clientRefID);


            DebugLog.log(logTag,"validateResponse: "+responseData);

            // Both "0" and "1" after trim count as success, so code 1 is reported to the handler
            // with arg1 = 1 just like code 0.
            if (resCode.trim().equals("0")||resCode.trim().equals("1")){


                // If ResponseData is "null" or "", the bean is left unchanged but the message is
                // still "success", so the handler gets whatever values the bean held before.
                if(responseData!=null && !"null".equals(responseData) && !"".equals(responseData) &&responseData.length()!=0) {

                    JSONObject responseJson = new JSONObject(responseData);
                    String uires = responseJson.optString("Uires");

                    JSONObject uiResponseJson = new JSONObject(uires);
                    // The reply's lowercase status key fills the bean's status, and Localdate
                    // fills its date and time.
                    microAtmBean.setStatus(uiResponseJson.optString("status"));
                    microAtmBean.setAmount(uiResponseJson.optString("Amount"));
                    microAtmBean.setTxnDateTime(uiResponseJson.optString("Localdate"));
                    microAtmBean.setTransactionRefID(uiResponseJson.optString("RRN"));
                    microAtmBean.setTransactionType(uiResponseJson.optString("TransactionType"));
                    microAtmBean.setClientRes(responseJson.optString("ClientRes"));

            /*
              This is used to send ClientResponse
             */
                    transactionState.setUserId(responseJson.optString("ClientRes"));
                }

                apiResult.message = "success";

            } else{
                // Failure replies do not store ClientRes, unlike the other two tasks.
                apiResult.message = Utils.handleFailResponse(context, resCode, displayMessage);
            }

        } catch (Exception e) {
            // Any exception makes the message GENERIC_ERROR_MESSAGE and stores its text in
            // ErrorSingletone, and fields already set keep their values.
            apiResult.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResult.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResult;
    }

}
