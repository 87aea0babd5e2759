package com.pax.gl.baifutong.exception;

/**
 * Codes: -100 not connected, -101 frame send failed, -102 frame receive retries exhausted,
 * -103 data longer than the pack size, -104 short or no data, -105 LRC error,
 * -106 bad STX/version/ETX, -108 sync failed.
 */
public class GLBaiFuTongException extends Exception {

    private final int exceptionCode;

    public GLBaiFuTongException(int exceptionCode) {
        super("GLBaiFuTongException code " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
