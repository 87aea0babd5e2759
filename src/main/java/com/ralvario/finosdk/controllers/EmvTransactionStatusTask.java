/*
 * Asks the server for the status of an EMV card transaction on a background thread and passes the
 * result to a Handler. The validateFully flag given to the constructor picks the parser. Both
 * parsers accept response codes "0" and "1". The full parser also treats a Uires status of Failed
 * or Fail, or a missing ResponseData, as failure, while the plain one reports success for any 0 or
 * 1 code. Parsed fields go into the shared MicroAtmBean singleton, which becomes the obj of the
 * success Message. The task follows the same sequence as the other controllers: a dialog, then
 * request and parse in the background, then a Message or a response dialog.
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
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.MicroAtmBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.api.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Controller class for the EMV card transaction status check.
 * This controller prepares a request object and hits the Card Transaction Status URL and
 * wait for the response.
 */

public class EmvTransactionStatusTask extends AsyncTask<Object, Void, ApiResponse> {
    private String logTag = "EMVTransactionStatusControllerSDK";
    private Context context;
    private String url;
    private LoadingDialog progressDialog;
    private StringHolderBean merchantConfig;
    private Handler handler;
    /**
     * Passed to RequestBuilder.createBaseRequest as the method id. Unlike the reversal task, it is
     * not added to the header here.
     */
    private int methodId = 0;
    private boolean validateFully = false;
    /**
     * Stays null until a parser assigns it a fresh FourFieldBean.
     */
    private FourFieldBean secureStore;
    /**
     * Taken from MicroAtmBean.getInstance, so the values the parsers write are seen by every
     * holder of that instance, not only by the handler.
     */
    MicroAtmBean microAtmBean;


    public EmvTransactionStatusTask(Context context, Handler handler, boolean validateFully) {
        this.context = context;
        this.handler = handler;
        this.validateFully = validateFully;
        url = AppConstants.BASE_URL + "/PaymentBankBCAPI/UIService.svc/ProcessRequest/CardTransactionStatusEMV";
        merchantConfig = StringHolderBean.getInstance();
        microAtmBean = MicroAtmBean.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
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
        // The null check covers a dialog that was never created, so dismiss is not called on null.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (PbsCommon.getInstance().isSuccess(apiResponse)) {
            if (apiResponse.message.equals("success")) {
                Message message = new Message();
                // A successful status hands the shared MicroAtmBean to the handler, which then
                // reads the fields the parser wrote.
                message.obj =  microAtmBean;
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

            // Version is written again from the same getter. JSONObject.put replaces the existing
            // value, so the request still carries one Version key.
            requestJObject.put("Version", merchantConfig.getTxnId());
            requestJObject.put("ChannelID", AppConstants.CHANNEL_ID);
            requestJObject.put("SDKVersion", "1.0.7.6");

            RequestResult requestResult = PbsCommon.getInstance().buildRequest(
                    1, requestJObject,
                    buildRequestData(), AppConstants.DEFAULT_TXN_TYPE);

            if (requestResult.valid) {
                String response = HttpPoster.send(url, requestResult.request.toString().getBytes());
                // The flag was fixed when the task was constructed. true selects the stricter
                // parser.
                if (validateFully)
                    apiResponse = parseFullStatusResponse(response);
                else
                    apiResponse = parseStatusResponse(response);

                Logger.log(logTag+" Response :"+apiResponse.message);
            }else {
                apiResponse.message = requestResult.error;
            }

        } catch (JSONException je) {
            apiResponse.message = je.toString();
        }

        return apiResponse;
    }

    /**
     * X_CORRELATION_ID carries merchantConfig.getPin(), the same value sent as ClientRefID in the
     * header. TerminalId is sent empty.
     */
    public Object buildRequestData() {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("TerminalId", "");
            jsonObj.put("X_CORRELATION_ID", merchantConfig.getPin());
        } catch (Exception e) {
        }
        return jsonObj;
    }

    private ApiResponse parseStatusResponse(String responseString) {

        ApiResponse apiResponse = PbsCommon.getInstance().parseResponse(responseString);
        try {
            JSONObject jObject = apiResponse.data;
            String requestID = jObject.optString("RequestId");
            String dispMessage = jObject.optString("DisplayMessage");
            String respCode = jObject.optString("ResponseCode");
            String refID = jObject.optString("ClientRefID");
            String respMessage = jObject.optString("ResponseMessage");
            String resData = jObject.optString("ResponseData");

            // The store is replaced before the code is checked. Every response that gets this far
            // therefore resets the display message, code and ClientRefID, while userId is set only
            // when ResponseData is present.
            secureStore = FourFieldBean.getFreshInstance();
            secureStore.setToken(dispMessage);
            secureStore.setDeviceId(respCode);
            secureStore.setSessionId(refID);

            DebugLog.log(logTag,"validateResponse: "+respCode);

            // For example, a code of " 1" trims to "1" and is treated as success, while "2" goes
            // to Utils.handleFailResponse.
            if (respCode.trim().equals("0") || respCode.trim().equals("1")) {

                // Without ResponseData the result is still "success", and the MicroAtmBean keeps
                // whatever values it held from earlier.
                if (resData != null && !resData.equals("null") && !resData.equals("") &&
                        resData.length() != 0) {

                    JSONObject resDataObj = new JSONObject(resData);
                    String uires = resDataObj.optString("Uires");
                    // If Uires is missing or is not JSON, this throws and the catch sets the
                    // generic error, even though the code said success.
                    JSONObject uiresObj = new JSONObject(uires);

                    // Maps status, Amount, Localdate as the date and time, RRN as the reference
                    // id, and TransactionType from Uires. ClientRes comes from the outer
                    // ResponseData instead.
                    microAtmBean.setStatus(uiresObj.optString("status"));
                    microAtmBean.setAmount(uiresObj.optString("Amount"));
                    microAtmBean.setTxnDateTime(uiresObj.optString("Localdate"));
                    microAtmBean.setTransactionRefID(uiresObj.optString("RRN"));
                    microAtmBean.setTransactionType(uiresObj.optString("TransactionType"));
                    microAtmBean.setClientRes(resDataObj.optString("ClientRes"));
                    secureStore.setUserId(resDataObj.optString("ClientRes"));

                }

                apiResponse.message = "success";
            } else {

                apiResponse.message = Utils.handleFailResponse(context, respCode, dispMessage);
            }

        } catch (Exception e) {
            apiResponse.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResponse.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResponse;
    }

    /**
     * Unlike the plain parser, this one touches secureStore only on failure paths and writes the
     * MicroAtmBean only for a status that is not a failure.
     */
    private ApiResponse parseFullStatusResponse(String responseString) {

        ApiResponse apiResponse = PbsCommon.getInstance().parseResponse(responseString);
        try {
            JSONObject jObject = apiResponse.data;
            String requestID = jObject.optString("RequestId");
            String dispMessage = jObject.optString("DisplayMessage");
            String respCode = jObject.optString("ResponseCode");
            String refID = jObject.optString("ClientRefID");
            String respMessage = jObject.optString("ResponseMessage");
            String resData = jObject.optString("ResponseData");
            Logger.log(logTag+" validateResponse: "+respCode);

            if (respCode.trim().equals("0") || respCode.trim().equals("1")) {
                if (resData != null && !resData.equals("null") && !resData.equals("") &&
                        resData.length() != 0) {

                    JSONObject resDataObj = new JSONObject(resData);
                    String uires = resDataObj.optString("Uires");
                    JSONObject uiresObj = new JSONObject(uires);

                    // The compare ignores case, so "FAILED" or "fail" return the fail text early
                    // and leave the MicroAtmBean unchanged. Any other status, such as "Pending",
                    // goes on to success.
                    if (uiresObj.optString("status").equalsIgnoreCase("Failed") ||
                            uiresObj.optString("status").equalsIgnoreCase("Fail")) {

                        secureStore = FourFieldBean.getFreshInstance();
                        secureStore.setUserId(resDataObj.optString("ClientRes"));
                        secureStore.setToken(dispMessage);
                        secureStore.setDeviceId(respCode);
                        secureStore.setSessionId(refID);
                        apiResponse.message = Utils.handleFailResponse(context, respCode, dispMessage);
                        return apiResponse;
                    }

                    microAtmBean.setStatus(uiresObj.optString("status"));
                    microAtmBean.setAmount(uiresObj.optString("Amount"));
                    microAtmBean.setTxnDateTime(uiresObj.optString("Localdate"));
                    microAtmBean.setTransactionRefID(uiresObj.optString("RRN"));
                    microAtmBean.setTransactionType(uiresObj.optString("TransactionType"));
                    microAtmBean.setClientRes(resDataObj.optString("ClientRes"));

                    apiResponse.message = "success";
                } else {
                    apiResponse.message = Utils.handleFailResponse(context, respCode, dispMessage);
                }
            } else {
                // Here ResponseData is parsed but Uires is not. A failure reply that has no Uires
                // still gives the server's fail text, and only ResponseData that is not JSON falls
                // to the generic error.
                if (resData != null && !resData.equals("null") && !resData.equals("") &&
                        resData.length() != 0) {
                    JSONObject resDataObj = new JSONObject(resData);
                    secureStore = FourFieldBean.getFreshInstance();
                    // ClientRes is copied only when the key exists, so userId is left unset rather
                    // than set to "".
                    if (resDataObj.has("ClientRes")) {
                        secureStore.setUserId(resDataObj.optString("ClientRes"));
                    }
                    secureStore.setToken(dispMessage);
                    secureStore.setDeviceId(respCode);
                    secureStore.setSessionId(refID);
                }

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
