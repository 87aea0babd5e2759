package com.ralvario.finosdk.api;

import android.content.Context;

import com.ralvario.finosdk.pbs.PbsCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the outer request skeleton every server call starts from; the callers add the client
 * fields to it.
 */
public class RequestBuilder {

    public static JSONObject createBaseRequest(Context context, int methodId, boolean isEncrypt) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("IsEncrypt", isEncrypt);
        request.put("MethodId", methodId);
        request.put("SessionId", PbsCommon.getInstance().getSessionId());
        return request;
    }
}
