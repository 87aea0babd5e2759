package com.ralvario.finosdk.helpers.watch.pad;

/**
 * Receives the signature captured by SignatureDialog: the cropped Bitmap, or null when cancelled.
 */
public interface SignatureCallback {
    void onSigned(Object signature);
}
