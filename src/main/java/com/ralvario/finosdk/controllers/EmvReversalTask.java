/*
 * Sends an EMV reversal request on a background thread and reports the outcome to the Handler
 * passed in. The constructor stores the reversal code, method id and terminal bean, and reads the
 * shared StringHolderBean. Call setIssuerTag before execute if the tag should be sent.
 * onPreExecute shows a loading dialog on the UI thread. doInBackground builds the header and
 * payload, posts them with HttpPoster and parses the reply, and onPostExecute dismisses the dialog
 * and then either posts a Message or shows PbsCommon's response dialog. The payload is read from
 * the context's dataStore, so the context is expected to be a MainTransactionActivity.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.pbs.ApiResponse;
import com.ralvario.finosdk.pbs.PbsCommon;
import com.ralvario.finosdk.pbs.RequestResult;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.api.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Controller class for the EMV transaction reversal.
 * This controller prepares a request object and hits the EMV Reversal URL and
 * wait for the response.
 */

public class EmvReversalTask extends AsyncTask<Object, Void, ApiResponse> {
    private String logTag = "EMVReversalController";
    private Context context;
    private String url;
    private LoadingDialog progressDialog;
    private StringHolderBean merchantConfig;
    private Handler handler;
    private int methodId;
    private String reversalCode;
    /**
     * Filled by parseResponse only when a failure code arrives with usable ResponseData. It then
     * holds the display message, the response code, the outer ClientRefID and ClientRes.
     */
    private FourFieldBean secureStore;
    private String issuerTag;
    /**
     * Supplies the terminal id, client name and client code passed to
     * PbsCommon.setTransactionDetails. A null bean throws NullPointerException in
     * buildAndSendRequest, and the JSONException catch there does not handle it.
     */
    private LargeStringBean microATMBean;

    public EmvReversalTask(Context context, Handler handler, String reversalCode, int methodId, LargeStringBean microATMBean) {
        this.context = context;
        this.reversalCode = reversalCode;
        this.handler = handler;
        this.methodId = methodId;
        this.microATMBean = microATMBean;
        merchantConfig = StringHolderBean.getInstance();
        // The endpoint is fixed when the task is constructed, so a later change to
        // AppConstants.BASE_URL does not affect a task that already exists.
        url = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ProcessRequest/ReversalEMV";
        secureStore = FourFieldBean.getFreshInstance();
    }

    public void setIssuerTag(String issuerTag){
        // Read only when buildRequestData runs in doInBackground, so it must be set before
        // execute. If it is left null, JSONObject.put drops the issuerTag key instead of sending
        // it.
        this.issuerTag = issuerTag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the dialog fails to build or show, the error is printed and the request still runs.
        // The dismiss in handleResult is also wrapped, so a null progressDialog does no harm
        // there.
        try {
            progressDialog = new LoadingDialog(context,
                    context.getString(R.string.STR_PLEASE_WAIT));
            progressDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected ApiResponse doInBackground(Object... objects) {
        return runInBackground(objects);
    }

    @Override
    protected void onPostExecute(ApiResponse apiResponse) {
        handleResult(apiResponse);
    }

    /**
     * doInBackground and onPostExecute only delegate to these two protected hooks. A subclass can
     * replace the work or the result handling without touching the AsyncTask overrides.
     */
    protected ApiResponse runInBackground(Object... params) {
        return buildAndSendRequest();
    }

    protected void handleResult(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);
        try {
            progressDialog.dismiss();
        }catch(Exception e){e.printStackTrace();}

        // When PbsCommon.isSuccess rejects the response, no Message is sent at all. The handler
        // hears nothing and the user sees PbsCommon's dialog instead.
        if (PbsCommon.getInstance().isSuccess(apiResponse)) {
            // Only the exact text "success" gives arg1 = 1, and that message has no obj. Any other
            // text, including a fail text from Utils.handleFailResponse, is sent as obj with arg1
            // = 0.
            if (apiResponse.message.equals("success")) {
                Message message = new Message();
                message.arg1 = 1;
                handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.obj = apiResponse.message;
                message.arg1 = 0;
                handler.sendMessage(message);
            }
        } else {
            PbsCommon.getInstance().showResponseDialog(context, apiResponse);
        }
    }

    private ApiResponse buildAndSendRequest() {
        ApiResponse apiResponse = new ApiResponse();

        try {
            // The header fields come from the StringHolderBean singleton and are read at send time
            // on the worker thread. Whatever values it holds at that moment are the ones sent.
            JSONObject requestJObject = RequestBuilder.createBaseRequest(context, methodId, false);
            requestJObject.put("ClientRefID", merchantConfig.getPin());
            requestJObject.put("Version", merchantConfig.getTxnId());
            requestJObject.put("MerchantId", merchantConfig.getAmount());

            requestJObject.put("MethodId", methodId);
            requestJObject.put("ChannelID", AppConstants.CHANNEL_ID);
            requestJObject.put("SDKVersion", "1.0.7.6");

            // Records the card number from merchantConfig and the terminal and client data from
            // microATMBean on the shared PbsCommon instance before the request is built. Empty
            // strings fill the other four slots.
            PbsCommon.getInstance().setTransactionDetails("", "", merchantConfig.getCardNo(),
                    "", "", microATMBean.getTerminalId(), microATMBean.getClientName() ,microATMBean.getClientCode());

            // Combines the header and buildRequestData's payload into one request. The result
            // carries either a valid request or an error text.
            RequestResult requestResult = PbsCommon.getInstance().buildRequest(
                    2,requestJObject,
                    buildRequestData(), AppConstants.DEFAULT_TXN_TYPE);

            // An invalid build skips the network call, and the builder's error becomes the message
            // shown by handleResult.
            if (requestResult.valid) {
                // The send blocks, which is allowed here because this runs inside doInBackground.
                // getBytes uses the platform default charset.
                String response = HttpPoster.send(url, requestResult.request.toString().getBytes());
                apiResponse = parseResponse(response);
                Logger.log(logTag+" Response :"+apiResponse.message);

            }else {
                apiResponse.message = requestResult.error;
            }

        } catch (JSONException je) {
            // Only JSONException is turned into a message here. Any other exception leaves
            // doInBackground.
            apiResponse.message =  je.toString();
        }

        return apiResponse;
    }

    /**
     * A failing put or cast ends the fill early, and the catch hides the failure, so the payload
     * keeps only the keys added before it. For example, a context that is not a
     * MainTransactionActivity stops the fill after issuerTag. Preferences are read with a null
     * default, and JSONObject.put with null drops the key, so a missing preference means an absent
     * key.
     */
    private Object buildRequestData() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("X_CORRELATION_ID", PrefsManager.
                    getInstance2(context).getString(PrefsManager.
                    PrefKey.MICRO_ATM_REQUEST_ID, null));
            jsonObj.put("RRN", PrefsManager.getInstance2(context).
                    getString(PrefsManager.PrefKey.MICRO_ATM_RRN, null));
            jsonObj.put("reversalCode", reversalCode);
            jsonObj.put("issuerTag", issuerTag);
            jsonObj.put("TerminalId", ((MainTransactionActivity)context).dataStore.getTerminalId());
            jsonObj.put("Product_Code", ((MainTransactionActivity)context).dataStore.getProductCode());
            jsonObj.put("Fraud_Score", ((MainTransactionActivity)context).dataStore.getFraudScore());
            jsonObj.put("Amount", ((MainTransactionActivity)context).dataStore.getAmount());
            jsonObj.put("card_acceptor_ID", ((MainTransactionActivity)context).dataStore.getCardAcceptorId());
            jsonObj.put("card_acceptor_namelocation", ((MainTransactionActivity)context).dataStore.getCardAcceptorNameLocation());
            jsonObj.put("PoS_Data_Code", ((MainTransactionActivity)context).dataStore.getPosDataCode());
            jsonObj.put("Merchant_Postal_Code", ((MainTransactionActivity)context).dataStore.getMerchantPostalCode());
            jsonObj.put("Merchant_Address", ((MainTransactionActivity)context).dataStore.getMerchantAddress());
            jsonObj.put("PIN_Data", ((MainTransactionActivity)context).dataStore.getPinData());
            jsonObj.put("Track_2_data", ((MainTransactionActivity)context).dataStore.getTrack2Data());
            jsonObj.put("creditDebitFlag", ((MainTransactionActivity)context).dataStore.getCreditDebitFlag());
            jsonObj.put("TransactionDate", ((MainTransactionActivity)context).dataStore.getTransactionDate());
            jsonObj.put("TransactionTime", ((MainTransactionActivity)context).dataStore.getTransactionTime());
            jsonObj.put("chargeAmount", ((MainTransactionActivity)context).dataStore.getChargeAmount());
            jsonObj.put("ClientId", ((MainTransactionActivity)context).dataStore.getClientId());
            jsonObj.put("costCenter", ((MainTransactionActivity)context).dataStore.getCostCenter());
            jsonObj.put("currency", ((MainTransactionActivity)context).dataStore.getCurrency());
            jsonObj.put("TransactionComment", ((MainTransactionActivity)context).dataStore.getTransactionComment());
            jsonObj.put("mobileNumber", ((MainTransactionActivity)context).dataStore.getMobileNumber());
            jsonObj.put("chip_Data_EMV", ((MainTransactionActivity)context).dataStore.getChipDataEmv());
            jsonObj.put("IsEMV", ((MainTransactionActivity)context).dataStore.getIsEmv());
            jsonObj.put("card_Sequence_Number_EMV", ((MainTransactionActivity)context).dataStore.getCardSequenceNumberEmv());
            // referenceNo repeats the stored RRN preference that is also sent under RRN.
            jsonObj.put("referenceNo", PrefsManager.
                    getInstance2(context).getString(PrefsManager.
                    PrefKey.MICRO_ATM_RRN, null));

        } catch (Exception e) {
        }
        return jsonObj;
    }

    /**
     * Only ResponseCode "0" (after trim) yields "success". Any other code returns the text from
     * Utils.handleFailResponse. A parse result without data throws here and ends in the
     * generic error, which is also recorded in ErrorSingletone.
     */
    private ApiResponse parseResponse(String responseString) {

        ApiResponse apiResponse = PbsCommon.getInstance().parseResponse(responseString);
        try {
            JSONObject jObject = apiResponse.data;
            String requestID = jObject.optString("RequestId");
            String dispMessage = jObject.optString("DisplayMessage");
            String respMessage = jObject.optString("ResponseMessage");
            String respCode = jObject.optString("ResponseCode");
            String resData = jObject.optString("ResponseData");
            DebugLog.log(logTag,"validateResponse: "+respCode);

            // The code is trimmed before the compare, so " 0 " counts as success, while "00" or
            // "1" go down the failure path.
            if (respCode.trim().equals("0")) {
                apiResponse.message = "success";
            } else {

                // optString gives "" for a missing key and "null" for a JSON null, so both skip
                // the block.
                if (resData != null && !resData.equalsIgnoreCase("null")
                        && !resData.equalsIgnoreCase("") &&
                        resData.length() != 0){
                    // ResponseData is JSON text that holds Uires, itself JSON text. If either one
                    // fails to parse, for example because Uires is absent and optString gives "",
                    // the catch replaces the fail text with the generic error.
                    JSONObject resDataObj = new JSONObject(resData);
                    String uires = resDataObj.optString("Uires");
                    JSONObject uiresObj = new JSONObject(uires);
                    String refID = jObject.optString("ClientRefID");

                    secureStore.setToken(dispMessage);
                    secureStore.setDeviceId(respCode);
                    secureStore.setSessionId(refID);
                    secureStore.setUserId(resDataObj.optString("ClientRes"));

                }
                // The fail text is set whether or not ResponseData was recorded into secureStore
                // above.
                apiResponse.message = Utils.handleFailResponse(context, respCode, dispMessage);
            }

        } catch (Exception e) {
            apiResponse.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResponse.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResponse;
    }
}
