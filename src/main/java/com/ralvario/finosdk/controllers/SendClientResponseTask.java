/*
 * Posts a client response built from a FourFieldBean to the URL held by
 * StringHolderBean.getTxnType() and reports the outcome to a Handler. The first execute parameter
 * is a request code that comes back as arg2, so the receiver can match the reply to its request.
 * Unlike the card tasks, every result, errors included, reaches the Handler.
 */
package com.ralvario.finosdk.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ralvario.finosdk.R;
import com.ralvario.finosdk.pbs.ApiResponse;
import com.ralvario.finosdk.network.HttpPoster;
import com.ralvario.finosdk.customviews.progressbar.LoadingDialog;
import com.ralvario.finosdk.util.DebugLog;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.models.FourFieldBean;
import com.ralvario.finosdk.models.StringHolderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class SendClientResponseTask extends AsyncTask<Object, Void, ApiResponse> {

    private String logTag = "SendClientResponseControllerSDK";
    private Context context;
    private LoadingDialog progressDialog;
    private String url;
    /**
     * Set on the worker thread from params[0] and read in handleResult on the UI thread, which
     * AsyncTask runs after the worker finishes.
     */
    private int requestCode;
    private FourFieldBean clientResponseStore;
    private Handler handler;

    public SendClientResponseTask(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
        url = StringHolderBean.getInstance().getTxnType();
        // Read through getInstance, while the card tasks write through getFreshInstance. The
        // values sent are whatever this instance holds when buildRequestBody runs.
        this.clientResponseStore = FourFieldBean.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context,
                context.getString(R.string.STR_PLEASE_WAIT_SEND_CLIENT_RESPONSE));
        progressDialog.show();
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        return runInBackground(params);
    }

    protected ApiResponse runInBackground(Object... params) {
       // execute must get an Integer as its first argument. With no params this throws
       // ArrayIndexOutOfBoundsException, and with another type ClassCastException, both on the
       // worker thread.
       requestCode=(Integer)params[0];
        return sendClientResponse();
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult(result);
    }


    protected void handleResult( ApiResponse result) {
        super.onPostExecute(result);
        if (progressDialog != null) progressDialog.dismiss();
        // Success sends arg1 1 with obj left null, and anything else sends arg1 0 with the message
        // text. arg2 is the request code in both cases.
        if (result.message.equals("success")) {
            Message message = new Message();
            message.arg1 = 1;
            message.arg2 =requestCode;
            handler.sendMessage(message);
        }
        //if the uires respone is fail
        else{
            Message message = new Message();
            message.obj = result.message;
            message.arg1 = 0;
            message.arg2 =requestCode;
            handler.sendMessage(message);
        }
    }

    private ApiResponse sendClientResponse() {
        ApiResponse apiResult = new ApiResponse();
        Logger.log(logTag+" Request sent");
        // The body comes from buildRequestBody alone, with no PbsCommon build step as in the card
        // tasks.
        String res = HttpPoster.send(url, buildRequestBody().getBytes());
        apiResult = parseResponse(res);
        Logger.log(logTag+" Response received");
        return apiResult;
    }


    private ApiResponse parseResponse(String response){
        ApiResponse apiResult=new ApiResponse();
        try{
            DebugLog.log(logTag,"validateResponse: "+response);
            JSONObject jsonObject=new JSONObject(response);
            String resCode = jsonObject.optString("ResponseCode");
            // "0" or "1" is success. Any other code, including an absent one, is "fail". A reply
            // that is not JSON gives GENERIC_ERROR_MESSAGE.
            if (resCode.equalsIgnoreCase("0")||resCode.equalsIgnoreCase("1")){
                apiResult.message = "success";
            }else{
                apiResult.message = "fail";
            }
        }catch(Exception e){
            apiResult.message = AppConstants.GENERIC_ERROR_MESSAGE;
        }
        return apiResult;
    }

    private String buildRequestBody(){
        JSONObject jsonHeader = null;
        try {
            jsonHeader = new JSONObject();
            // Maps the fields the card tasks fill: userId holds ClientRes, token holds
            // DisplayMessage, deviceId holds ResponseCode and sessionId holds ClientRefID.
            jsonHeader.put("ClientResponse", clientResponseStore.getUserId());
            jsonHeader.put("DisplayMessage", clientResponseStore.getToken());
            jsonHeader.put("ResponseCode", clientResponseStore.getDeviceId());
            jsonHeader.put("ClientRefID", clientResponseStore.getSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // jsonHeader is created before any put, so toString has an object to work on even if a put
        // fails.
        return jsonHeader.toString();
    }

}
