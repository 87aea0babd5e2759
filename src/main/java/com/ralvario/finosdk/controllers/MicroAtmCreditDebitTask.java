/*
 * Sends a card credit or debit transaction as an Android AsyncTask. A loading dialog is shown on
 * the UI thread, the request is built and posted on a worker thread, and the outcome goes to the
 * caller's Handler on the UI thread. Card data comes from the MicroAtmBean passed to the
 * constructor, and session values come from the shared StringHolderBean. PbsCommon wraps the
 * request and HttpPoster sends it. parseResponse copies the reply's transaction fields back into
 * that MicroAtmBean and the reply's status fields into a FourFieldBean, which handleResult then
 * relies on when it reports success.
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
 * The params of execute are not used, and the ApiResponse result is what onPostExecute receives.
 */
public class MicroAtmCreditDebitTask extends AsyncTask<Object, Void, ApiResponse> {

    private String logTag = "MAtmCreditDebitTransactionControllerSDK";
    private Context context;
    private LoadingDialog progressDialog;
    private String url;

    /**
     * The value 2 is used both in createBaseRequest and as the MethodId field.
     */
    private int methodId = 2;
    private Handler handler;
    MicroAtmBean microAtmBean;
    private StringHolderBean sessionConfig;
    PrefsManager paymentSession;
    /**
     * Filled in parseResponse with DisplayMessage, ResponseCode, ClientRefID and, when present,
     * ClientRes.
     */
    private FourFieldBean transactionState;

    public MicroAtmCreditDebitTask(Context context,Handler handler,MicroAtmBean microAtmBean){

        this.context = context;
        this.handler = handler;
        // Set api url
        url = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/CreditDebitTransaction";

        this.microAtmBean=microAtmBean;
        // sessionConfig's getters are only called later, when the request is built in the
        // background.
        this.sessionConfig = StringHolderBean.getInstance();
        this.transactionState = FourFieldBean.getFreshInstance();

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        paymentSession = PrefsManager.getInstance2(context);

        // The dialog exists from here until handleResult dismisses it after the request ends.
        progressDialog = new LoadingDialog(context,
                context.getString(R.string.STR_PLEASE_WAIT));
        progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        return runInBackground(params);
    }

    /**
     * All inputs come from constructor fields, so the params are ignored.
     */
    protected  ApiResponse runInBackground(Object... params) {

        return sendCreditDebitRequest();
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult(result);
    }

    /**
     * On the UI thread, an accepted "success" result sends the updated MicroAtmBean with arg1 = 1.
     * Any other accepted message is sent as a String with arg1 = 0. A result PbsCommon does not
     * accept is shown in a dialog and nothing reaches the handler.
     */
    protected void handleResult( ApiResponse result) {
        super.onPostExecute(result);
        // The dialog is null only if onPreExecute did not run first.
        if (progressDialog != null) progressDialog.dismiss();
        if (PbsCommon.getInstance().isSuccess(result)) {
            if (result.message.equals("success")) {
                Message message = new Message();
                message.obj = microAtmBean;
                message.arg1 = 1;
                handler.sendMessage(message);
            }
            //if the uires respone is fail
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

    private ApiResponse sendCreditDebitRequest() {
        ApiResponse apiResult = new ApiResponse();
        try{
            JSONObject dataJson = RequestBuilder.createBaseRequest(context, methodId, false);

            // ClientRefID gets getPin, Version gets getTxnId and MerchantId gets getAmount from
            // sessionConfig.
            dataJson.put("ClientRefID",sessionConfig.getPin());
            dataJson.put("Version", sessionConfig.getTxnId());
            dataJson.put("MerchantId", sessionConfig.getAmount());

            dataJson.put("MethodId",methodId);
            dataJson.put("ChannelID",AppConstants.CHANNEL_ID);
            dataJson.put("SDKVersion","1.0.7.6");


            // The third value is sessionConfig.getCardNo(), the same value buildRequestJson sends
            // as Amount, followed by the card's PIN data, track 2 data and card number.
            PbsCommon.getInstance().setTransactionDetails("","",sessionConfig.getCardNo(),"","",microAtmBean.getPinData(),
                    microAtmBean.getTrack2Data(), microAtmBean.getCardNumber());
            // The first argument here is 2. An invalid result leaves the request unsent and makes
            // its error the message.
            RequestResult result = PbsCommon.getInstance().buildRequest(2, dataJson, buildRequestJson(),AppConstants.DEFAULT_TXN_TYPE);

            if(result.valid) {
                Logger.log(logTag+" Request sent");
                // The request string is sent as bytes in the platform default charset.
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
     * Exceptions from put are swallowed and the partial object is returned. With org.json a null
     * value removes its key rather than storing it.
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
     * Possible results are "success", "fail", a failure message, or GENERIC_ERROR_MESSAGE for any
     * exception. That includes a null data or a Uires that is not JSON.
     */
    private ApiResponse parseResponse(String response){


        // Only data from PbsCommon's decoding is read here, and message is always replaced below.
        ApiResponse apiResult = PbsCommon.getInstance().parseResponse(response);
        try {
            JSONObject jsonObject = apiResult.data;
            String requestId=jsonObject.optString("RequestId");
            String displayMessage = jsonObject.optString("DisplayMessage");
            String resCode = jsonObject.optString("ResponseCode");
            String clientRefID = jsonObject.optString("ClientRefID");
            String responseMessage = jsonObject.optString("ResponseMessage");
            // A missing key yields "" and a JSON null yields the text null, and both are rejected
            // by the check below.
            String responseData = jsonObject.optString("ResponseData");



            // Set for client response
            transactionState.setToken(displayMessage);
            // These values are stored before the response code decides the branch.
            transactionState.setDeviceId(resCode);
            transactionState.setSessionId(clientRefID);


            DebugLog.log(logTag,"validateResponse: "+responseData);

            // After trim, only "0" counts as success, so " 0 " passes but "" from a missing code
            // does not.
            if (resCode.trim().equals("0")){


                // For example, code 0 with an empty ResponseData gives "fail" without touching the
                // bean.
                if(responseData!=null &&!responseData.equalsIgnoreCase("null") && !responseData.equalsIgnoreCase("")&&responseData.length()!=0) {

                    JSONObject responseJson = new JSONObject(responseData);
                    String uires = responseJson.optString("Uires");

                    JSONObject uiResponseJson = new JSONObject(uires);
                    microAtmBean.setStatus(uiResponseJson.optString("TxnStatus"));
                    // The transaction amount is taken from the reply's TxnAmt, not from the amount
                    // that was sent.
                    microAtmBean.setAmount(uiResponseJson.optString("TxnAmt"));
                    microAtmBean.setTransactionRefID(uiResponseJson.optString("RRN"));
                    microAtmBean.setCardNumber(uiResponseJson.optString("CardNumber"));
                    microAtmBean.setAvalaibleBal(uiResponseJson.optString("AvailableBalance"));
                    microAtmBean.setTxnDateTime(uiResponseJson.optString("TransactionDatetime"));
                    // The status is set to "success" here regardless of the TxnStatus value stored
                    // just above.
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
            }
            else{

                // A failed reply still records ClientRes in transactionState when ResponseData can
                // be parsed.
                if(responseData!=null && !responseData.equalsIgnoreCase("null") && !responseData.equalsIgnoreCase("")&&responseData.length()!=0) {
                    JSONObject responseJson = new JSONObject(responseData);
                    /*
              This is used to send ClientResponse
           */
                    transactionState.setUserId(responseJson.optString("ClientRes"));
                }

                // The message comes from Utils.handleFailResponse with the code and
                // DisplayMessage, and handleResult passes it on with arg1 = 0.
                apiResult.message = Utils.handleFailResponse(context, resCode, displayMessage);
            }

        } catch (Exception e) {
            // Besides the message, the exception text goes to ErrorSingletone, and values set
            // before the throw stay set.
            apiResult.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResult.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResult;

    }

}
