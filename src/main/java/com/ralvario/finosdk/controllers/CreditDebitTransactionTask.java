/*
 * Sends card transaction data held in a LargeStringBean to the CreditDebitTransactionEMV endpoint,
 * writes what the reply returns back into that bean and into shared stores, and reports the
 * outcome through a Handler. doInBackground goes through runInBackground to sendRequest.
 * sendRequest builds the request with RequestBuilder and PbsCommon using buildRequestBody, which
 * also records a DataStore on the activity, then posts it with HttpPoster and decodes the reply in
 * parseResponse. onPostExecute hands the ApiResponse to handleResult on the UI thread, which
 * either sends a Handler message or shows a dialog. onPreExecute clears the saved RRN, so a call
 * that does not succeed leaves it empty.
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
import com.ralvario.finosdk.activity.MainTransactionActivity;
import com.ralvario.finosdk.api.RequestBuilder;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.LargeStringBean;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.transaction.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditDebitTransactionTask extends AsyncTask<Object, Void, ApiResponse> {
    private String TAG = "EMVCreditDebitTransactionController";
    private Handler handler;
    private LoadingDialog progressDialog;
    private Context context;
    /**
     * Passed to createBaseRequest and to buildRequest, and also put into the base request as
     * MethodId.
     */
    private int methodId = 2;
    LargeStringBean transactionDetails;
    /**
     * Singleton whose getters fill several request keys whose names differ from the getters, for
     * example getAmount fills MerchantId and getCardNo fills Amount.
     */
    private StringHolderBean merchantConfig;
    /**
     * parseResponse writes the reply's DisplayMessage, ResponseCode, ClientRefID and ClientRes
     * into this store.
     */
    private FourFieldBean responseStore;
    private String url;
    PrefsManager sessionManager;

    public CreditDebitTransactionTask(Context context, Handler handler, LargeStringBean transactionDetails) {
        this.context = context;
        this.handler = handler;
        url = AppConstants.BASE_URL + "/PartnerBCAPI/UIService.svc/ProcessRequest/CreditDebitTransactionEMV";
        this.transactionDetails = transactionDetails;
        this.merchantConfig = StringHolderBean.getInstance();
        this.responseStore = FourFieldBean.getFreshInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sessionManager = PrefsManager.getInstance(context);
        // parseResponse writes the RRN only on its success branch, so after this reset the value
        // stays empty for any other outcome.
        sessionManager.putString(PrefsManager.PrefKey.MICRO_ATM_RRN, "");
        progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
        progressDialog.show();
    }

    protected ApiResponse runInBackground(Object... params) {
        return sendRequest();
    }

    /**
     * The handler gets a message only when PbsCommon judges the response a success. It gets arg1 1
     * with the bean when the message is "success"; otherwise arg1 2 when longitude is "y" and arg1
     * 0 in all other cases, both with the message text. Longitude holds RupayFailed from
     * parseResponse, so a "fail" reply whose RupayFailed was "Y" yields arg1 2. result.message
     * must be non-null for the equals check.
     */
    protected void handleResult(ApiResponse result) {
        super.onPostExecute(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (PbsCommon.getInstance().isSuccess(result)) {
            // success
            // callback data to caller thread
            if (result.message.equals("success")) {
                Message msg = new Message();
                // obj will have the transaction details, arg1=1
                msg.arg1 = 1;
                msg.obj = transactionDetails;

                // sending the transaction details to caller thread
                handler.sendMessage(msg);
            } else // success with result fail (result failure case)
            {
                if (transactionDetails.getLongitude() != null && transactionDetails.getLongitude().trim().equalsIgnoreCase("y")) {
                    Message msg = new Message();
                    // obj will have message string to display, arg1=2
                    msg.arg1 = 2;
                    msg.obj = result.message;
                    // sending string msg result to caller thread
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    // obj will have message string to display, arg1=0
                    msg.arg1 = 0;
                    msg.obj = result.message;
                    // sending string msg result to caller thread
                    handler.sendMessage(msg);
                }
            }
        } else {
            // In this branch no message is sent, so the caller's handler hears nothing.
            PbsCommon.getInstance().showResponseDialog(context, result);
        }
    }

    /**
     * Never lets a JSONException reach its caller: a build error or a JSON error becomes the
     * message of an otherwise empty ApiResponse. The HTTP post happens only when buildRequest
     * marks the request valid.
     */
    private ApiResponse sendRequest() {
        ApiResponse apiRresponse = new ApiResponse();
        try {
            JSONObject baseRequest = RequestBuilder.createBaseRequest(context, methodId, false);
            baseRequest.put("ClientRefID", merchantConfig.getPin());
            baseRequest.put("Version", merchantConfig.getTxnId());
            baseRequest.put("MerchantId", merchantConfig.getAmount());
            baseRequest.put("MethodId", methodId);
            baseRequest.put("ChannelID", AppConstants.CHANNEL_ID);
            baseRequest.put("SDKVersion", "1.0.7.6");

            // These are the same bean fields that buildRequestBody sends as PIN_Data, Track_2_data
            // and card_Num, together with merchantConfig.getCardNo, which the body sends as
            // Amount.
            PbsCommon.getInstance().setTransactionDetails("", "",
                    merchantConfig.getCardNo(), "",
                    "",
                    transactionDetails.getTerminalId(), transactionDetails.getClientName(),
                    transactionDetails.getClientCode());

            // build the request with basic values and data
            RequestResult requestResult = PbsCommon.getInstance().buildRequest(methodId, baseRequest,
                    buildRequestBody(), AppConstants.DEFAULT_TXN_TYPE);
            if (requestResult.valid) {
                Logger.log(TAG + " Request sent");
                // The raw reply goes straight to parseResponse, which turns any failure inside it
                // into a message.
                String post = HttpPoster.send(url, requestResult.request.toString().getBytes());
                apiRresponse = parseResponse(post);
                Logger.log(TAG + " Response received");
            } else
                apiRresponse.message = requestResult.error;
        } catch (JSONException ex) {
            apiRresponse.message = ex.toString();
        }
        return apiRresponse;
    }

    /**
     * A failing put is ignored, so a partly filled object can still be returned. Each call also
     * replaces the activity's DataStore through saveRequestDetails, and that happens on the worker
     * thread.
     */
    public Object buildRequestBody() {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("TerminalId", "");
            dataJson.put("Amount", merchantConfig.getCardNo());
            dataJson.put("PIN_Data", transactionDetails.getTerminalId());
            dataJson.put("Track_2_data", transactionDetails.getClientName());
            dataJson.put("card_Num", transactionDetails.getClientCode());
            dataJson.put("card_Sequence_Number_EMV", transactionDetails.getEmail());
            dataJson.put("chip_Data_EMV", transactionDetails.getMobileNo());
            dataJson.put("mobileNumber", merchantConfig.getAmount());
            dataJson.put("IsEMV", transactionDetails.getAddress());
            dataJson.put("Merchant_Address", "");
        } catch (Exception e) {

        }
        saveRequestDetails(dataJson);

        return dataJson;
    }

    /**
     * ResponseCode "0" with non-empty ResponseData gives "success" and copies the Uires fields
     * into the bean, the preferences and the activity's DataStore. "0" with empty ResponseData
     * gives "fail". Any other code copies only the chip data, auth code, return code and
     * RupayFailed, and takes its message from Utils.handleFailResponse. responseStore receives
     * DisplayMessage, ResponseCode and ClientRefID before the branch, so it holds them in all
     * three cases.
     */
    private ApiResponse parseResponse(String json) {
        ApiResponse apiResponse = PbsCommon.getInstance().parseResponse(json);
        try {
            // Any exception below, including a missing json object or an Uires value that is not
            // JSON, ends in GENERIC_ERROR_MESSAGE with details in ErrorSingletone. Fields already copied
            // before the exception keep their new values.
            JSONObject jObj = apiResponse.data;
            String RequestId = jObj.optString("RequestId");
            String DisplayMessage = jObj.optString("DisplayMessage");
            String ResponseCode = jObj.optString("ResponseCode");
            String ClientRefID = jObj.optString("ClientRefID");
            String ResponseMessage = jObj.optString("ResponseMessage");

            String responseData = jObj.optString("ResponseData");

            responseStore.setToken(DisplayMessage);
            responseStore.setDeviceId(ResponseCode);
            responseStore.setSessionId(ClientRefID);
            DebugLog.log(TAG, "validateResponse: " + responseData);
            // The value is trimmed first, so " 0 " also counts as success.
            if (ResponseCode.trim().equals("0")) {
                // optString gives "" for a missing key, so the emptiness checks cover that case;
                // the literal text "null" is treated as empty too.
                if (responseData != null && !responseData.equalsIgnoreCase("null")
                        && !responseData.equalsIgnoreCase("") && responseData.length() != 0) {

                    // ResponseData and the Uires value inside it are each JSON carried as a
                    // string, so each level is parsed again.
                    JSONObject jObj_resData = new JSONObject(responseData);
                    String Uires = jObj_resData.optString("Uires");
                    JSONObject jObj_Uires = new JSONObject(Uires);
                    String TxnStatus = jObj_Uires.optString("TxnStatus");
                    String TxnAmt = jObj_Uires.optString("TxnAmt");
                    String RRN = jObj_Uires.optString("RRN");

                    // Bean fields are reused as slots here: TxnStatus goes into gender, TxnAmt
                    // into pincode and RRN into city.
                    transactionDetails.setGender(TxnStatus);
                    transactionDetails.setPincode(TxnAmt);
                    transactionDetails.setCity(RRN);

                    sessionManager.putString(PrefsManager.PrefKey.MICRO_ATM_RRN, RRN);
                    sessionManager.putString(PrefsManager.PrefKey.MICRO_ATM_REQUEST_ID,
                            jObj_Uires.optString("X_CORRELATION_ID"));

                    String TransactionTime = jObj_Uires.optString("TransactionTime");
                    String TransactionDate = jObj_Uires.optString("TransactionDate");

                    // This dataStore is the one saveRequestDetails assigned while this request was
                    // built, because buildRequestBody runs before the reply is parsed; other
                    // contexts get no time or date.
                    if (context instanceof MainTransactionActivity) {
                        if (((MainTransactionActivity) context).dataStore != null) {
                            ((MainTransactionActivity) context).dataStore.setTransactionTime(TransactionTime);
                            ((MainTransactionActivity) context).dataStore.setTransactionDate(TransactionDate);
                        }
                    }


                    String CardNumber = jObj_Uires.optString("CardNumber");
                    String AvailableBalance = jObj_Uires.optString("AvailableBalance");
                    String TransactionDatetime = jObj_Uires.optString("TransactionDatetime");

                    String IssuanceVal = jObj_Uires.optString("RupayFailed");

                    String chip_data_emv = jObj_Uires.optString("ChipData");
                    String auth_authcode = jObj_Uires.optString("AuthCode");
                    String authCodeValue = jObj_Uires.optString("returnCode");

                    transactionDetails.setClientCode(CardNumber);
                    transactionDetails.setState(AvailableBalance);
                    transactionDetails.setPanNo(TransactionDatetime);
                    // Set to the fixed text "success" only on this path.
                    transactionDetails.setBankAccount("success");
                    transactionDetails.setDob(jObj_resData.optString("ClientRes"));
                    transactionDetails.setLongitude(IssuanceVal);
                    // CompleteTransactionTask.performCompletion reads these three fields for tags
                    // 91, 89 and 8A, and handleResult uses longitude to choose arg1 2.
                    transactionDetails.setMobileNo(chip_data_emv);
                    transactionDetails.setLatitude(auth_authcode);
                    transactionDetails.setIfsc(authCodeValue);

                    responseStore.setUserId(jObj_resData.optString("ClientRes"));

                    apiResponse.message = "success";
                } else {
                    apiResponse.message = "fail";
                }
            } else {
                // Even for a failed code, the chip data, auth code, return code and RupayFailed
                // are copied, so they can still be sent to the reader. RRN, amount and status keep
                // their earlier values.
                if (responseData != null && !responseData.equalsIgnoreCase("null")
                        && !responseData.equalsIgnoreCase("") && responseData.length() != 0) {

                    JSONObject jObj_resData = new JSONObject(responseData);
                    responseStore.setUserId(jObj_resData.optString("ClientRes"));

                    String Uires = jObj_resData.optString("Uires");
                    JSONObject jObj_Uires = new JSONObject(Uires);
                    String chip_data_emv = jObj_Uires.optString("ChipData");
                    String auth_authcode = jObj_Uires.optString("AuthCode");
                    String authCodeValue = jObj_Uires.optString("returnCode");
                    String RupayFailedVal = jObj_Uires.optString("RupayFailed");

                    transactionDetails.setMobileNo(chip_data_emv);
                    transactionDetails.setLatitude(auth_authcode);
                    transactionDetails.setIfsc(authCodeValue);
                    transactionDetails.setLongitude(RupayFailedVal);

                    sessionManager.putString(PrefsManager.PrefKey.MICRO_ATM_REQUEST_ID,
                            jObj_Uires.optString("X_CORRELATION_ID"));
                }
                // Runs whether or not ResponseData was present.
                apiResponse.message = Utils.handleFailResponse(context, ResponseCode, DisplayMessage);
            }
        } catch (Exception e) {
            apiResponse.message = AppConstants.GENERIC_ERROR_MESSAGE;
            ErrorSingletone.getInstance().setErrorMessage(apiResponse.message);
            ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
        }
        return apiResponse;
    }

    /**
     * Keys that buildRequestBody never puts, such as Product_Code or Fraud_Score, come back as
     * empty strings from optString. The new DataStore is kept only when context is a
     * MainTransactionActivity, where it replaces any earlier one.
     */
    private void saveRequestDetails(JSONObject dataJson) {
        DataStore dataStore = new DataStore();

        try {
            JSONObject dataJsonObj = null;
            if (dataJson != null) {
                dataJsonObj = dataJson;

                dataStore.setTerminalId(dataJsonObj.optString("TerminalId"));
                dataStore.setProductCode(dataJsonObj.optString("Product_Code"));
                dataStore.setFraudScore(dataJsonObj.optString("Fraud_Score"));
                dataStore.setAmount(dataJsonObj.optString("Amount"));
                dataStore.setCardAcceptorId(dataJsonObj.optString("card_acceptor_ID"));
                dataStore.setCardAcceptorNameLocation(dataJsonObj.optString("card_acceptor_namelocation"));
                dataStore.setPosDataCode(dataJsonObj.optString("PoS_Data_Code"));
                dataStore.setMerchantPostalCode(dataJsonObj.optString("Merchant_Postal_Code"));
                dataStore.setMerchantAddress(dataJsonObj.optString("Merchant_Address"));
                dataStore.setPinData(dataJsonObj.optString("PIN_Data"));
                dataStore.setTrack2Data(dataJsonObj.optString("Track_2_data"));
                dataStore.setCreditDebitFlag(dataJsonObj.optString("creditDebitFlag"));
                dataStore.setTransactionDate(dataJsonObj.optString("TransactionDate"));
                dataStore.setChargeAmount(dataJsonObj.optString("chargeAmount"));
                dataStore.setClientId(dataJsonObj.optString("ClientId"));
                dataStore.setCostCenter(dataJsonObj.optString("costCenter"));
                dataStore.setCurrency(dataJsonObj.optString("currency"));
                dataStore.setMobileNumber(dataJsonObj.optString("mobileNumber"));
                dataStore.setCardSequenceNumberEmv(dataJsonObj.optString("card_Sequence_Number_EMV"));
                dataStore.setChipDataEmv(dataJsonObj.optString("chip_Data_EMV"));
                dataStore.setIsEmv(dataJsonObj.optString("IsEMV"));
                dataStore.setAppId(dataJsonObj.optString("AppId"));
                // No key "" is put into the body, so optString returns an empty string for each
                // reserved field.
                dataStore.setReserved1(dataJsonObj.optString(""));
                // The key comes from a string resource, so this field is filled only if that
                // resource text equals a key put in buildRequestBody.
                dataStore.setTransactionComment(dataJsonObj.optString(context.getString(R.string.str_transactionComment)));
                dataStore.setReserved2(dataJsonObj.optString(""));
                dataStore.setReserved3(dataJsonObj.optString(""));
                dataStore.setReserved4(dataJsonObj.optString(""));

                if (context instanceof MainTransactionActivity) {
                    ((MainTransactionActivity) context).dataStore = dataStore;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread after doInBackground returns.
     */
    @Override
    protected void onPostExecute(ApiResponse o) {
        handleResult(o);
    }

    /**
     * Runs on a worker thread, including the HTTP post and the bean and DataStore updates.
     */
    @Override
    protected ApiResponse doInBackground(Object... params) {
        return runInBackground(params);
    }
}
