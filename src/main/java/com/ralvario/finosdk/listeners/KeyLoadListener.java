package com.ralvario.finosdk.listeners;

/**
 * Told when the pinpad holds the keys of a finished key load, so the card flow can go on.
 */
public interface KeyLoadListener {
    void onKeyLoadSuccess();
}
