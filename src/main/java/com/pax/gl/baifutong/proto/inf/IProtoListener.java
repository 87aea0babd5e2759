package com.pax.gl.baifutong.proto.inf;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;

/**
 * The byte link under GLBaiFuTongClient, supplied by the caller. onRecv returns exactly len bytes,
 * or null or fewer on timeout; onReset drops buffered input.
 */
public interface IProtoListener {

    boolean isConnected();

    void onSend(byte[] data) throws GLBaiFuTongException;

    byte[] onRecv(int len) throws GLBaiFuTongException;

    void onReset();
}
