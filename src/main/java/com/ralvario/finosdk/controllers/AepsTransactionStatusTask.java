/*
 * Fetches the status of the last transaction in the background and reports it to a Handler.
 * onPreExecute shows a loading dialog. doInBackground sends a base request whose body holds only
 * an X_CORRELATION_ID and parses the reply. onPostExecute dismisses the dialog and sends a
 * Message. The task takes no bean; parseResponse writes the LastTxnUIRes fields into the object
 * AEPSBean.getInstance() returned, and that object is what the handler receives on success. Reply
 * codes and ClientRes also go into a FourFieldBean made per task.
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

public class AepsTransactionStatusTask extends AsyncTask<Object, Void, ApiResponse>{

	private LoadingDialog progressDialog;
	private Context context;
	private String logTag = "AEPSTransactionStatusControllerSDK";
	private int requestCode = 520;
	private StringHolderBean sdkConfig;
	private FourFieldBean responseStore;
	private String serviceUrl;
	private AEPSBean bean;
	private Handler handler;
	PrefsManager aepsHelper;

	public AepsTransactionStatusTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.serviceUrl = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/AEPSLastTransactionStatus";
		sdkConfig = StringHolderBean.getInstance();
		// parseResponse sets fields on this object in place rather than replacing it, so the
		// handler receives the same reference taken here.
		this.bean=AEPSBean.getInstance();
		responseStore = FourFieldBean.getFreshInstance();
	}

	/**
	 * Implement if some UI component and preparation is required before executing request
	 **/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		aepsHelper = PrefsManager.getInstance2(context);
		progressDialog = new LoadingDialog(context, context.getString(R.string.STR_PLEASE_WAIT));
		// The dialog is shown before the background request and dismissed in handleResult.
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
	 * Runs the last transaction status request; the arguments are not used.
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

		// With isSuccess true, arg1 1 carries the bean and arg1 0 carries the failure text; with
		// isSuccess false, a dialog is shown and no message is sent.
		if (PbsCommon.getInstance().isSuccess(result)) {
			if (result.message.equals("success")){
				Message msg = new Message();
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
		JSONObject basElement = null;
		RequestResult requestBin;
		try {

			basElement = RequestBuilder.createBaseRequest(context, requestCode, false);
			basElement.put("ClientRefID",sdkConfig.getPin());
			basElement.put("Version", sdkConfig.getTxnId());
			basElement.put("MerchantId", sdkConfig.getAmount());
			basElement.put("Version", sdkConfig.getTxnId());
			basElement.put("ChannelID", AppConstants.CHANNEL_ID);
			basElement.put("SDKVersion","1.0.7.6");

			// When buildRequest reports an invalid request, its error text is returned and nothing
			// is posted.
			requestBin = PbsCommon.getInstance().buildRequest(1, basElement, buildRequestJson(),AppConstants.REQUEST_KEY);
			if (requestBin.valid) {

				Logger.log(logTag + " Request :" + requestBin);

				// Blocking call on the worker thread; the request JSON is encoded with the
				// platform default charset.
				String responseString = HttpPoster.send(serviceUrl, requestBin.request.toString().getBytes());

				response = parseResponse(responseString);

				Logger.log(logTag + " Response :" + responseString);
			}
			else{
				response.message = requestBin.error;
			}
		}catch (JSONException e) {
			// On JSONException only the stack trace is printed, and the ApiResponse created above
			// is returned without a message set here.
			e.printStackTrace();
		}

		return response;
		}

	public Object buildRequestJson() {

		JSONObject requestJson = new JSONObject();

		try {
				// The body's only key takes sdkConfig.getPin(), the same value sent as ClientRefID
				// in the base request; a failed put leaves the body empty.
				requestJson.put("X_CORRELATION_ID",sdkConfig.getPin());

		} catch (Exception e) {
		}
		return requestJson;
	}
	private ApiResponse parseResponse(String responseBin) {

		// A reply whose data is null makes the next optString throw, and the catch reports the
		// generic error.
		ApiResponse response = PbsCommon.getInstance().parseResponse(responseBin);

		String validateResData="",deviceId="",displayMessage="",sessionId="";

		try {

			JSONObject callerResp = response.data;

			callerResp.optString("RequestId");
			displayMessage = callerResp.optString("DisplayMessage");
			deviceId = callerResp.optString("ResponseCode");
			sessionId = callerResp.optString("ClientRefID");

			callerResp.optString("ResponseMessage");
			validateResData = callerResp.optString("ResponseData");

			// Stored before the code check, so a failed status reply also updates the store.
			responseStore.setToken(displayMessage);
			responseStore.setDeviceId(deviceId);
			responseStore.setSessionId(sessionId);

			DebugLog.log(logTag, "validateResponse: " + validateResData);

			// Response codes 0 and 1 both carry the last transaction details
		    if (deviceId.trim().equals("0")||deviceId.trim().equals("1")) {
				// With no usable ResponseData (missing, "", or the text "null"), the bean keeps
				// its previous values and the message is still "success".
				if(validateResData!=null && !"null".equals(validateResData) && !"".equals(validateResData) && validateResData.length()!=0){
				JSONObject dataObjNew = new JSONObject(validateResData);

				String bResStr=dataObjNew.optString("LastTxnUIRes");
				// LastTxnUIRes is parsed as a separate JSON string; if it is absent, "" fails to
				// parse and the reply ends as the generic error.
				JSONObject jsonUIRes=new JSONObject(bResStr);

					// Maps TxnAmount, DateTime, RefrenceNo, TxnType and AddharNo onto the bean;
					// for example, a TxnAmount of "250" becomes the bean's amount "250".
					this.bean.setAepsAmount(jsonUIRes.optString("TxnAmount"));
					this.bean.setLocalDate(jsonUIRes.optString("DateTime"));
					this.bean.setAepsTxnNo(jsonUIRes.optString("RefrenceNo"));
					this.bean.setTransactionType(jsonUIRes.optString("TxnType"));
					this.bean.setAepsUid(jsonUIRes.optString("AddharNo"));
					// "Status" wins; a reply with only the lowercase key keeps that value.
					this.bean.setStatus(jsonUIRes.optString("Status", jsonUIRes.optString("status")));
					this.bean.setClientRes(dataObjNew.optString("LastTxnClientRes"));

				// ClientRes is stored only on this branch; a failing code does not read
				// ResponseData at all.
				responseStore.setUserId(dataObjNew.optString("LastTxnClientRes"));
				}
				response.message = "success";
			} else {
				// Any code other than 0 or 1 after trimming becomes the failure text from
				// handleFailResponse.
				response.message = Utils.handleFailResponse(context, deviceId, displayMessage);
			}
		} catch (Exception e) {
			// Covers every parsing exception, including bad JSON in ResponseData or LastTxnUIRes,
			// and keeps the exception text in ErrorSingletone.
			response.message = AppConstants.GENERIC_ERROR_MESSAGE;
			ErrorSingletone.getInstance().setErrorMessage(response.message);
			ErrorSingletone.getInstance().setErrorDtlsMessage(e.toString());

		}

		return response;
	}

}
