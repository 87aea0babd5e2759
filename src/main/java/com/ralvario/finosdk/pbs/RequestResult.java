package com.ralvario.finosdk.pbs;

import org.json.JSONObject;

/**
 * A request built by PbsCommon.buildRequest: valid with the body to post, or the error that
 * stopped it.
 */
public class RequestResult {
    public boolean valid;
    public JSONObject request;
    public String error;

    @Override
    public String toString() {
        return "RequestResult{valid=" + valid + ", request=" + request + ", error=" + error + "}";
    }
}
