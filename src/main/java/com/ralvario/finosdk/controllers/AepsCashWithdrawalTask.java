/*
 * Sends one cash withdrawal request in the background and passes the result to a Handler. The
 * constructor picks the AEPSCashWithdraw URL and keeps the caller's AEPSBean. onPreExecute shows a
 * loading dialog. doInBackground adds header values from StringHolderBean to a base request,
 * builds the body from the bean, posts it and parses the reply. onPostExecute dismisses the dialog
 * and sends either the reply bean or a failure text. Reply fields also land in a FourFieldBean
 * made per task.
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
import com.ralvario.finosdk.models.prefs.PrefsManager;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.StringHolderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AepsCashWithdrawalTask extends AsyncTask<Object, Void, ApiResponse>{


	private LoadingDialog progressDialog;
	private Context context;
	private String logTag = "AEPSCashWithdrawalController";
	private int requestCode = 2;
	private StringHolderBean sdkConfig;
	private FourFieldBean responseStore;
	private String serviceUrl;
	private String rcFlag = "Y";
	private Handler handler;
	/**
	 * Carries the withdrawal inputs in; parseResponse may swap it for a bean built from the reply,
	 * and handleResult sends whatever it references then.
	 */
	private AEPSBean bean ;
	PrefsManager aepsHelper;

	public AepsCashWithdrawalTask(Context context, Handler handler, AEPSBean bean) {
		this.context = context;
		this.handler = handler;
		this.serviceUrl = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/AEPSCashWithdraw";
		this.bean = bean;
		sdkConfig = StringHolderBean.getInstance();
		// Fresh store per task; parseResponse fills token, deviceId, sessionId and userId from the
		// reply.
		responseStore = FourFieldBean.getFreshInstance();
	}

	/**
	 * Implement if some UI component and preparation is required before executing request
	 **/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// aepsHelper and the dialog are both set up on the UI thread before doInBackground runs.
		aepsHelper = PrefsManager.getInstance2(context);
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
	 * Runs the cash withdrawal request; the arguments are not used.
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

		// When isSuccess rejects the result, only showResponseDialog runs and the handler is never
		// messaged; otherwise arg1 is 1 for "success" and 0 for any other message.
		if (PbsCommon.getInstance().isSuccess(result)) {
			if (result.message.equals("success")){
				Message msg = new Message();
				// Reads the bean that parseResponse may have reassigned on the worker thread;
				// AsyncTask publishes that write to onPostExecute.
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
			basElement.put("ClientRefID",sdkConfig.getPin());
			basElement.put("Version", sdkConfig.getTxnId());
			basElement.put("MerchantId", sdkConfig.getAmount());
			basElement.put("ChannelID",AppConstants.CHANNEL_ID);
			basElement.put("SDKVersion","1.0.7.6");

			// Records the UID, the getCardNo() value and the NBIN on the PbsCommon singleton
			// before buildRequest runs.
			PbsCommon.getInstance().setTransactionDetails("",bean.getAepsUid(), sdkConfig.getCardNo(), bean.getAepsBankNBIN(), "", "", "", "");

			RequestResult requestBin = PbsCommon.getInstance().buildRequest(2, basElement, buildRequestJson(),AppConstants.REQUEST_KEY);
			// An invalid build skips the network call, and buildRequest's error text becomes the
			// message.
			if(requestBin.valid){
				Logger.log(logTag + " Request :" + requestBin);

				// Runs on the background thread and blocks until HttpPoster returns the reply
				// text.
				String responseString = HttpPoster.send(serviceUrl, requestBin.request.toString().getBytes());

				response = parseResponse(responseString);

				Logger.log(logTag +" Response :"+responseString);
			}
			else{
				response.message = requestBin.error;
			}
		}

		catch(JSONException jsex){
			// Other exception types are not caught here; for a JSONException its text is the
			// message.
			response.message = jsex.toString();
		}
		return response;
	}

	/**
	 * Same body keys as the balance enquiry: bean fields, TotalAmount from getCardNo(), RC "Y" and
	 * empty TerminalId and MobileNo. A thrown exception is swallowed, so a partly filled object
	 * may be returned.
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

		// A null data object makes the optString below throw, and the catch turns that into the
		// generic error message.
		ApiResponse response = PbsCommon.getInstance().parseResponse(responseBin);

		String token = "",deviceId = "",sessionId = "",validateResData="",displayMessage="";

		try {

			JSONObject callerResp = response.data;

			callerResp.optString("RequestId");
			displayMessage = callerResp.optString("DisplayMessage");
			deviceId = callerResp.optString("ResponseCode");
			sessionId = callerResp.optString("ClientRefID");
			callerResp.optString("ResponseMessage");
			validateResData = callerResp.optString("ResponseData");

			token = displayMessage;

			// Written before the code check, so these values are stored whether or not the
			// withdrawal succeeded.
			responseStore.setToken(token);
			responseStore.setDeviceId(deviceId);
			responseStore.setSessionId(sessionId);



			DebugLog.log(logTag, "validateResponse: " + validateResData);

			// Only ResponseCode "0" after trimming is success; for example "05" or a missing code
			// leads to handleFailResponse.
			if (deviceId.trim().equals("0")) {

				/*** Response Data use to PARSE IN JSON ****/

				if(validateResData!=null && !"null".equals(validateResData) && !"".equals(validateResData) && validateResData.length()!=0)
				{
					// Reached only when ResponseData is not missing, "", or the text "null";
					// without data, the caller's bean is sent back unchanged with "success".
					JSONObject dataObjNew = new JSONObject(validateResData);

					String bResStr = dataObjNew.optString("UIRes");
					// UIRes is fetched as a string and parsed separately; an absent UIRes yields
					// "" and a JSONException, which the outer catch maps to the generic message.
					JSONObject jsonUIRes = new JSONObject(bResStr);

					AEPSBean model = this.bean;
					// Replaces this.bean with the getFreshInstance() object, filled with Amount,
					// Newbalence, RefrenceNo, AdhaarNo and ClientRes from the reply.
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
					// On failure codes ClientRes is still saved when ResponseData parses; a parse
					// error here sends the generic message instead of the failure text.
					JSONObject dataObjNew = new JSONObject(validateResData);
					//Response Store Save
					responseStore.setUserId(dataObjNew.optString("ClientRes"));
				}

				// The failure text comes from the response code and DisplayMessage.
				response.message = Utils.handleFailResponse(context, deviceId, displayMessage);
			}
		}
		catch (Exception e) {
			// Any parsing exception becomes AppConstants.GENERIC_ERROR_MESSAGE, with details saved
			// in ErrorSingletone.
			response.message = AppConstants.GENERIC_ERROR_MESSAGE;
			ErrorSingletone.getInstance().setErrorMessage(response.message);
			ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());
		}
		return response;
	}
}
