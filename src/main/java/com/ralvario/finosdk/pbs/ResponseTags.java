package com.ralvario.finosdk.pbs;

/**
 * Keys of the encrypted reply envelope.
 */
public class ResponseTags {
    public static final String PAYLOAD = "payloadResponse";
    public static final String DYNAMIC = "dk";
    public static final String SEQUENCE = "seq";
    public static final String RESPONSE_CODE = "rc";
}
