/*
 * Sends one balance enquiry request in the background and reports the outcome to a Handler.
 * onPreExecute shows a loading dialog. doInBackground builds a base request from the
 * StringHolderBean values and a body from the AEPSBean, posts it with HttpPoster and parses the
 * reply. onPostExecute dismisses the dialog and sends a Message. parseResponse copies reply fields
 * into the FourFieldBean made in the constructor, and for response code 0 with data it replaces
 * this.bean with a bean filled from the reply, which is the object the handler then receives.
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
import com.ralvario.finosdk.models.AEPSBean;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.StringHolderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AepsBalanceEnquiryTask extends AsyncTask<Object, Void, ApiResponse>{

	private LoadingDialog progressDialog;
	private Context context;
	private String logTag = "AEPSBalanceEnquiryControllerSDK";
	private int requestCode = 520;
	private StringHolderBean sdkConfig;
	private FourFieldBean responseStore;
	private String serviceUrl;
	private String rcFlag = "Y";
	private Handler handler;
	/**
	 * Holds the request inputs (UID, bank name, NBIN, PidData) until parseResponse may replace it;
	 * handleResult sends whichever object it holds at that point.
	 */
	private AEPSBean bean ;

	public AepsBalanceEnquiryTask(Context context, Handler handler, AEPSBean bean) {
		this.context = context;
		this.handler = handler;
		this.serviceUrl = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/AEPSBalanceInquiry";
		this.bean = bean;
		sdkConfig = StringHolderBean.getInstance();
		// A FourFieldBean per task; parseResponse writes the reply's DisplayMessage, ResponseCode,
		// ClientRefID and ClientRes into it.
		responseStore = FourFieldBean.getFreshInstance();
	}

	/**
	 * Implement if some UI component and preparation is required before executing request
	 **/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created on the UI thread before the background work starts; handleResult dismisses it on
		// every outcome.
		progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
		progressDialog.show();
	}

	/**
	 * MAIN EXECUTION BLOCK|STEP
	 */
	@Override
	protected ApiResponse doInBackground(Object... args) {
		return runInBackground(args);
	}

	/**
	 * RESULT HANDLING BLOCK|STEP
	 */
	@Override
	protected void onPostExecute(ApiResponse result) {
		handleResult(result);
	}


	/**
	 * Runs the balance enquiry request; the arguments are not used.
	 */
	protected ApiResponse runInBackground(Object... args) {
		return executeRequest();
	}

	/**
	 * Dismisses the progress dialog and passes the result to the handler.
	 */
	protected void handleResult(ApiResponse result) {
		super.onPostExecute(result);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Three outcomes: isSuccess true with message "success" sends this.bean with arg1 1;
		// isSuccess true with any other message sends that text with arg1 0; isSuccess false shows
		// a dialog instead, and the handler gets no message at all.
		if (PbsCommon.getInstance().isSuccess(result)) {
			if (result.message.equals("success")){
				Message msg = new Message();
				// this.bean may have been reassigned in parseResponse on the background thread;
				// AsyncTask makes that write visible here on the main thread.
				msg.obj = bean;
				msg.arg1 = 1;
				handler.sendMessage(msg);}
			else{
				Message msg = new Message();
				msg.obj = result.message;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		} else {
			// Show popup with input error message
			PbsCommon.getInstance().showResponseDialog(context, result);
		}
	}

	private ApiResponse executeRequest() {

		ApiResponse response = new ApiResponse();

		try{
			JSONObject basElement = RequestBuilder.createBaseRequest(context, requestCode, false);
			// ClientRefID, Version and MerchantId come from the sdkConfig getters getPin, getTxnId
			// and getAmount, added to the base request before buildRequest combines it with the
			// body.
			basElement.put("ClientRefID",sdkConfig.getPin());
			basElement.put("Version", sdkConfig.getTxnId());
			basElement.put("MerchantId", sdkConfig.getAmount());
			basElement.put("ChannelID",AppConstants.CHANNEL_ID);
			basElement.put("SDKVersion","1.0.7.6");

			PbsCommon.getInstance().setTransactionDetails("",bean.getAepsUid(), sdkConfig.getCardNo(), bean.getAepsBankNBIN(), "", "", "", "");

			RequestResult requestBin = PbsCommon.getInstance().buildRequest(1, basElement, buildRequestJson(),AppConstants.REQUEST_KEY);
			// If buildRequest marks the request invalid, no network call is made and its error
			// text becomes the message handed to handleResult.
			if(requestBin.valid){
				Logger.log(logTag + " Request :" + requestBin);

				// Blocking post on the background thread; the request JSON is sent as bytes in the
				// platform default charset.
				String responseString = HttpPoster.send(serviceUrl, requestBin.request.toString().getBytes());

				response = parseResponse(responseString);

				Logger.log(logTag +" Response :"+responseString);
			}
			else{
				response.message = requestBin.error;
			}
		}
		catch(JSONException jsex){
			// Only JSONException is caught here; its toString becomes the response message.
			response.message = jsex.toString();
		}



		return response;
	}

	/**
	 * Builds the body: AadharNo, BankName, PidData and NBIN from the bean, TotalAmount from
	 * sdkConfig.getCardNo(), RC fixed to rcFlag "Y", and empty TerminalId and MobileNo. Any
	 * exception is swallowed, so the object returned may hold only the keys put before it.
	 */
	public Object buildRequestJson() {

		JSONObject requestJson = new JSONObject();

		try {

			requestJson.put("AadharNo", bean.getAepsUid());
			requestJson.put("TotalAmount",sdkConfig.getCardNo());
			requestJson.put("BankName", bean.getAepsBankName());
			requestJson.put("PidData", bean.getPidData());
			requestJson.put("RC", rcFlag);
			requestJson.put("NBIN", bean.getAepsBankNBIN());
			requestJson.put("TerminalId","");
			requestJson.put("MobileNo","");

		} catch (Exception e) {
		}
		return requestJson;
	}


	private ApiResponse parseResponse(String responseBin) {

		// If the parsed reply has null data, the first optString call throws a
		// NullPointerException, which the catch below turns into the generic error message.
		ApiResponse response = PbsCommon.getInstance().parseResponse(responseBin);

		String token = "",deviceId = "",sessionId = "",validateResData="",displayMessage="";

		try {

			JSONObject callerResp = response.data;

			callerResp.optString("RequestId");
			displayMessage = callerResp.optString("DisplayMessage");
			// deviceId holds the ResponseCode value and decides which branch runs below.
			deviceId = callerResp.optString("ResponseCode");
			sessionId = callerResp.optString("ClientRefID");
			callerResp.optString("ResponseMessage");
			validateResData = callerResp.optString("ResponseData");

			token = displayMessage;

			// These writes happen before the code check, so failed replies update the store too.
			responseStore.setToken(token);
			responseStore.setDeviceId(deviceId);
			responseStore.setSessionId(sessionId);



			DebugLog.log(logTag, "validateResponse: " + validateResData);

			// trim lets " 0" count as success; any other code, including "" from a missing
			// ResponseCode key, takes the failure branch.
			if (deviceId.trim().equals("0")) {

				/*** Response Data use to PARSE IN JSON ****/

				if(validateResData!=null && !"null".equals(validateResData) && !"".equals(validateResData) && validateResData.length()!=0)
				{
					// The guard treats a missing key, an empty string or the text "null" as no
					// data; then the original bean is kept and the message is still "success".
					JSONObject dataObjNew = new JSONObject(validateResData);

					String bResStr = dataObjNew.optString("UIRes");
					// UIRes is read as text and parsed again; a missing UIRes gives "", the
					// JSONObject constructor throws, and the reply ends as the generic error.
					JSONObject jsonUIRes = new JSONObject(bResStr);

					AEPSBean model = this.bean;
					// From here this.bean is the object getFreshInstance() returns, filled from
					// UIRes. For example, UIRes {"Amount":"0","Newbalence":"1500"} gives an amount
					// of "0" and an available balance of "1500", and this bean, not the
					// constructor's, goes to the handler.
					this.bean = AEPSBean.getFreshInstance();
					this.bean.setAepsAmount(jsonUIRes.optString("Amount"));
					this.bean.setAepsAvailableBal(jsonUIRes.optString("Newbalence"));
					this.bean.setRefrenceNo(jsonUIRes.optString("RefrenceNo"));
					this.bean.setAepsUid(jsonUIRes.optString("AdhaarNo"));
					this.bean.setClientRes(dataObjNew.optString("ClientRes"));
					
					
					//Response Store Save
					responseStore.setUserId(dataObjNew.optString("ClientRes"));

				}
				response.message = "success";

			}
			else {

				/***** Response code other than zero *******/
				if (validateResData != null && !"null".equals(validateResData) && !"".equals(validateResData) && validateResData.length()!=0) {
					JSONObject dataObjNew = new JSONObject(validateResData);
					//Response Store Save
					responseStore.setUserId(dataObjNew.optString("ClientRes"));
				}


				// Utils.handleFailResponse turns the code and DisplayMessage into the text that
				// handleResult sends with arg1 0.
				response.message = Utils.handleFailResponse(context, deviceId, displayMessage);
			}
		}
		catch (Exception e) {
			// Any exception while parsing, such as bad JSON in ResponseData or UIRes, yields
			// AppConstants.GENERIC_ERROR_MESSAGE, and the exception text is kept in
			// ErrorSingletone.
			response.message = AppConstants.GENERIC_ERROR_MESSAGE;
			ErrorSingletone.getInstance().setErrorMessage(response.message);
			ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
		}

		return response;
	}


}
