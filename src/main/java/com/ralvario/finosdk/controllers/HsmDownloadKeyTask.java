/*
 * Requests a new master key for a hardware serial number off the UI thread and passes it to a
 * Handler. The flow matches AckHsmTask: a progress dialog in onPreExecute, a JSON request built
 * from the StringHolderBean singleton and buildRequestData and wrapped by PbsCommon, a post
 * through HttpPoster, then validateResponse. Here validateResponse also parses ResponseData as
 * JSON and keeps New_Master_Key in newMasterKey. deliverResult sends that key with arg1 1 when the
 * message equals "success" ignoring case, or the message text with arg1 0.
 */
package com.ralvario.finosdk.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.pbs.ApiResponse;
import com.ralvario.finosdk.pbs.PbsCommon;
import com.ralvario.finosdk.pbs.RequestResult;
import com.ralvario.finosdk.api.RequestBuilder;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.ErrorSingletone;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.StringHolderBean;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HsmDownloadKeyTask extends AsyncTask<Object, Void, ApiResponse> {

	private Context context;
	private Handler handler;
	private int requestType = 41;
	private String url;
	private String logTag = "TMKTwoRequestController";
	private StringHolderBean merchantConfig;
	private ProgressDialog progressDialog;
	private String serialNo;
	private KeyValueFlag keyHolder;
	/**
	 * Written by validateResponse during doInBackground and read in deliverResult on the UI
	 * thread; AsyncTask runs these in that order.
	 */
	private String newMasterKey;

	public HsmDownloadKeyTask(Context context, Handler handler,
			String serialNo) {
		this.context = context;
		this.handler = handler;
		this.serialNo = serialNo;
		url = AppConstants.BASE_URL + "/BCAPI/UIService.svc/ProcessRequest/HSMDownloadKey";
		merchantConfig = StringHolderBean.getInstance();
		keyHolder = new KeyValueFlag();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Log On Request...");
		progressDialog.show();
	}

	@Override
	protected ApiResponse doInBackground(Object... params) {
		return sendRequest();
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		deliverResult(result);
	}

	protected void deliverResult(ApiResponse result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// Case-insensitive, so "SUCCESS" also counts as success.
		if (result.message.equalsIgnoreCase("success")) {
			Message msg = new Message();
			msg.obj = newMasterKey;
			msg.arg1 = 1;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.obj = result.message;
			msg.arg1 = 0;
			handler.sendMessage(msg);
		}
	}

	private ApiResponse sendRequest() {
		ApiResponse apiResponse = new ApiResponse();
		try {

			JSONObject mainJo = RequestBuilder.createBaseRequest(context, requestType,
					false);
			mainJo.put("ClientRefID", merchantConfig.getPin());
			mainJo.put("Version", merchantConfig.getTxnId());
			mainJo.put("MerchantId", merchantConfig.getAmount());
			mainJo.put("ChannelID", AppConstants.CHANNEL_ID);
			mainJo.put("SDKVersion", "1.0.7.6");
			mainJo.put("TxnHash", "");

			// Clears the shared PbsCommon transaction details, with "0" third, before buildRequest
			// runs on the same singleton.
			PbsCommon.getInstance().setTransactionDetails("", "", "0", "", "", "", "", "");
			RequestResult requestResult = PbsCommon.getInstance()
					.buildRequest(2, mainJo, buildRequestData(),
							AppConstants.DEFAULT_TXN_TYPE);

			// A rejected request skips the network call and reports requestResult.error with arg1
			// 0.
			if (requestResult.valid) {
				Logger.log(logTag + " Request :" + requestResult);
				byte[] reqBytes = requestResult.request.toString().getBytes();
				String strRespose = HttpPoster.send(url, reqBytes);
				apiResponse = validateResponse(strRespose);
				Logger.log(logTag + " Response :" + strRespose);
			} else {
				apiResponse.message = requestResult.error;
			}

		} catch (JSONException e) {
			// Only JSON errors are caught; their text becomes the failure message.
			apiResponse.message = e.toString();
		}
		return apiResponse;
	}

	/**
	 * RRN is generated from the config's amount value and TerminalId is sent empty; a swallowed
	 * exception leaves only the keys put before it.
	 */
	public Object buildRequestData() {
		JSONObject data = new JSONObject();
		try {

			data.put("RRN",
					Utils.generateRefID(merchantConfig.getAmount()));
			data.put("HwSrNo", serialNo);
			data.put("TerminalId", "");

		} catch (Exception e) {

		}
		return data;
	}

	private ApiResponse validateResponse(String strResponse) {
		ApiResponse apiResponse = PbsCommon.getInstance()
				.parseResponse(strResponse);

		try {
			JSONObject mainJo = apiResponse.data;
			String requestId = mainJo.optString("RequestId");
			String displayMessage = mainJo.optString("DisplayMessage");
			String responseMessage = mainJo.optString("ResponseMessage");
			String responseCode = mainJo.optString("ResponseCode");
			String responseData = mainJo.optString("ResponseData");

			// the response data carries the new master key, so it is not logged
			DebugLog.log(logTag, "validateResponse");

			// Only a trimmed ResponseCode of "0" leads to key extraction; any other code is turned
			// into a message by Utils.handleFailResponse from the code and DisplayMessage.
			if (responseCode.trim().equals("0")) {

				// A missing key reads back as "" and a JSON null as the text "null", so both give
				// "fail" plus STR_DATA_NOT_FOUND.
				if (responseData == null || "null".equals(responseData)
						|| "".equals(responseData) || responseData.length() == 0) {
					apiResponse.message = "fail"
							+ context.getString(R.string.STR_DATA_NOT_FOUND);
				} else {
					// ResponseData is itself JSON text; if it fails to parse, the catch below
					// returns the generic error. A parsed object without New_Master_Key still
					// gives "success" with an empty key.
					JSONObject decryptedDataJo = new JSONObject(responseData);
					newMasterKey = decryptedDataJo.optString("New_Master_Key");
					apiResponse.message = "success";
				}
			} else {
				apiResponse.message = Utils.handleFailResponse(context,
						responseCode, displayMessage);
			}

		} catch (Exception e) {
			apiResponse.message = AppConstants.GENERIC_ERROR_MESSAGE;
			ErrorSingletone.getInstance().setErrorMessage(apiResponse.message);
			ErrorSingletone.getInstance()
					.setErrorDtlsMessage(e.toString());
		}
		return apiResponse;
	}
}
