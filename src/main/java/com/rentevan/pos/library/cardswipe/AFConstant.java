package com.rentevan.pos.library.cardswipe;

/**
 * Handler message codes for the scan and link-lost states.
 */
public final class AFConstant {
    public static final int STATE_DISCONNECTED = 1004;
    public static final int STATE_SCAN_SUCCESS = 1063;
    public static final int STATE_SCAN_OVER = 1064;

    private AFConstant() {
    }
}
