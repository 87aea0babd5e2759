package com.ralvario.finosdk.pbs;

import org.json.JSONObject;

/**
 * Outcome of one server call as PbsCommon parses it: the reply code, whether the reply was
 * accepted, the outcome text and the decrypted payload.
 */
public class ApiResponse {
    public int code;
    public boolean success;
    public String message;
    public JSONObject data;

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", success=" + success + ", message=" + message + "}";
    }
}
