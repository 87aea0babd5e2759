/*
 * Logs a card terminal on to the server on a background thread and passes the returned key data to
 * a Handler. buildLogOnRequest sends a reference id made from merchantConfig.getAmount(), plus the
 * hardware serial number. parseLogOnResponse fills a KeyValueFlag with TLK as the key, TPK as the
 * value and New_TMK_Flag as the flag. That object is the obj of the success Message.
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
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.api.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Controller class for the card terminal log on. This controller prepares a request object and hits the
 * Card Transaction Log On URL and wait for the response.
 */

public class LogOnTask extends AsyncTask<Object, Void, ApiResponse> {
    private String logTag = "LogOnControllerSDK";
    private Context context;
    private String url;

    private LoadingDialog progressDialog;
    private StringHolderBean merchantConfig;
    private Handler handler;
    /**
     * Passed to RequestBuilder.createBaseRequest when the base request is built.
     */
    private int methodId = 1;
    String hardwareSerialNo;
    /**
     * Created once per task and filled only on a successful parse. An AsyncTask runs only once, so
     * each log-on gets a new object.
     */
    private KeyValueFlag logOnData;
    PrefsManager secureStore;

    public LogOnTask(Context context, Handler handler, String hardwareSerialNo) {
        this.context = context;
        this.handler = handler;
        url = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ProcessRequest/CardTransactionLogOn";
        merchantConfig = StringHolderBean.getInstance();
        this.hardwareSerialNo = hardwareSerialNo;
        logOnData = new KeyValueFlag();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        secureStore = PrefsManager.getInstance2(context);
        // The dialog text is a fixed literal rather than a string resource, so it is not
        // translated.
        progressDialog = new LoadingDialog(context, "Log On Request...");
        progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... objects) {
        return runInBackground(objects);
    }

    @Override
    protected void onPostExecute(ApiResponse apiResponse) {
        handleResult(apiResponse);
    }

    protected ApiResponse runInBackground(Object... params) {
        return buildAndSendRequest();
    }

    protected void handleResult(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);
        // The null check covers a dialog that was never created.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (PbsCommon.getInstance().isSuccess(apiResponse)) {
            if (apiResponse.message.equals("success")) {
                Message message = new Message();
                // On success the handler receives the KeyValueFlag directly. On failure it
                // receives the message text with arg1 = 0.
                message.obj = logOnData;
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
            JSONObject requestJObject = RequestBuilder.createBaseRequest(context, methodId, false);

            requestJObject.put("ClientRefID", merchantConfig.getPin());
            requestJObject.put("Version", merchantConfig.getTxnId());
            requestJObject.put("MerchantId", merchantConfig.getAmount());

            requestJObject.put("ChannelID", AppConstants.CHANNEL_ID);
            requestJObject.put("SDKVersion", "1.0.7.6");

            // "0" is passed as the card number and empty strings for the other seven details, so
            // no card or terminal data from an earlier transaction is passed in.
            PbsCommon.getInstance().setTransactionDetails("", "", "0",
                    "", "", "", "", "");

            RequestResult requestResult = PbsCommon.getInstance().buildRequest(
                    2, requestJObject,
                    buildLogOnRequest(), AppConstants.DEFAULT_TXN_TYPE);

            if (requestResult.valid) {
                String response = HttpPoster.send(url, requestResult.request.toString().getBytes());
                apiResponse = parseLogOnResponse(response);
                Logger.log(logTag+" Response :"+apiResponse.message);
            }else {
                apiResponse.message = requestResult.error;
            }

        } catch (JSONException je) {
            apiResponse.message = je.toString();
        }

        return apiResponse;
    }

    public Object buildLogOnRequest() {
        JSONObject jsonObj = new JSONObject();
        try {

            // The RRN is produced by Utils.generateRefID from merchantConfig.getAmount().
            // TerminalId below is sent empty.
            jsonObj.put("RRN", Utils.generateRefID(merchantConfig.getAmount()));
            jsonObj.put("HwSrNo", hardwareSerialNo);
            jsonObj.put("TerminalId", "");

        } catch (Exception e) {
        }
        return jsonObj;
    }

    private ApiResponse parseLogOnResponse(String responseString) {

        ApiResponse apiResponse = PbsCommon.getInstance().parseResponse(responseString);
        try {
            JSONObject jObject = apiResponse.data;
            String requestID = jObject.optString("RequestId");
            String dispMessage = jObject.optString("DisplayMessage");
            String respMessage = jObject.optString("ResponseMessage");
            String respCode = jObject.optString("ResponseCode");
            String resData = jObject.optString("ResponseData");
            DebugLog.log(logTag,"validateResponse: "+respCode);

            // Only "0" after trim is success here. A "1" that the status task accepts gives a fail
            // text in this task.
            if (respCode.trim().equals("0")) {
                // A success code without ResponseData still fails. The message is "fail" followed
                // directly by the data-not-found string, with no separator.
                if (resData != null && !resData.equals("null") && !resData.equals("") &&
                        resData.length() != 0) {
                    JSONObject resDataObj = new JSONObject(resData);
                    String RRN = resDataObj.optString("RRN");
                    String Response = resDataObj.optString("Response");
                    String newTMKFlag = resDataObj.optString("New_TMK_Flag");

                    // A missing or blank flag becomes "N". For example, "  " trims to empty and
                    // gives "N", while "Y" is kept as it is.
                    if (newTMKFlag != null && !newTMKFlag.trim().isEmpty())
                        logOnData.setFlag(newTMKFlag);
                    else
                        logOnData.setFlag("N");

                    String tlk = resDataObj.optString("TLK");
                    String tpk = resDataObj.optString("TPK");

                    // Missing TLK or TPK keys give "" through optString, so the handler can
                    // receive empty key or value strings even on success.
                    logOnData.setKey(tlk);
                    logOnData.setValue(tpk);
                    apiResponse.message = "success";
                } else {
                    apiResponse.message = "fail" + context.getString(R.string.STR_DATA_NOT_FOUND);
                }
            } else {
                apiResponse.message = Utils.handleFailResponse(context, respCode, dispMessage);
            }

        } catch (Exception e) {
            // Covers a null data object, ResponseData that is not JSON, and a missing context
            // string. All three end in the generic error recorded in ErrorSingletone.
            apiResponse.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResponse.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResponse;
    }
}
