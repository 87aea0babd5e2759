package com.paxsz.easylink.api;

/**
 * Stand-in for the PAX EasyLink SDK's result codes (served by no registry): the codes the
 * EasyLinkSdkManager stand-in returns, with the message the app shows for each. The numbers are
 * the ones this project's callers test for; the rest are the stand-in's own.
 */
public class ResponseCode {

    public static final int OK = 0;
    /** No card was presented: the app asks to insert or swipe again. */
    public static final int NO_CARD = 95;
    public static final int KEY_MISSING = 2001;
    public static final int KEY_LENGTH_BAD = 2002;
    public static final int DATA_FORMAT_BAD = 2003;
    public static final int FILE_BAD = 2004;
    public static final int NO_TRANSACTION = 2005;
    /** The card answered the second generate AC with a decline (AAC). */
    public static final int CARD_DECLINED = 4043;
    public static final int CONNECT_FAILED = 9002;
    /** The Bluetooth link to the pinpad is lost. */
    public static final int DISCONNECTED = 9003;
    /** The card's application is not in the EMV parameters downloaded to the pinpad. */
    public static final int EMV_PARAMS_MISSING = 0x9999;

    public static String getRespCodeMsg(int code) {
        switch (code) {
            case OK:
                return "Success";
            case NO_CARD:
                return "No card read, please insert or swipe the card again";
            case KEY_MISSING:
                return "Key not found in the pinpad";
            case KEY_LENGTH_BAD:
                return "Key length error";
            case DATA_FORMAT_BAD:
                return "Data format error";
            case FILE_BAD:
                return "File cannot be read";
            case NO_TRANSACTION:
                return "No transaction in progress";
            case CARD_DECLINED:
                return "Transaction declined by card";
            case CONNECT_FAILED:
                return "Connect to pinpad failed";
            case DISCONNECTED:
                return "Pinpad disconnected";
            case EMV_PARAMS_MISSING:
                return "EMV parameter files are not downloaded to the pinpad";
            default:
                return "Pinpad error " + code;
        }
    }
}
