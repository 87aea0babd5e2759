package com.pax.gl.commhelper.exception;

/**
 * Codes: 1 connect, 2 send, 3 recv, 4 disconnect, 5 HTTP GET, 6 HTTP POST, 7 recv cancelled,
 * 8 HTTPS client build.
 */
public class CommException extends RuntimeException {

    private final int errCode;

    public CommException(int errCode) {
        this(errCode, "CommException code " + errCode);
    }

    public CommException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public CommException(int errCode, Throwable cause) {
        super("CommException code " + errCode, cause);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
