package com.ralvario.finosdk.transaction;

/**
 * Values of the EMV transaction type tag (9C) sent to the Pax reader for the two EMV services:
 * 171 cash withdrawal (01) and 172 balance enquiry (31), the same types the af60s path passes.
 */
public class TransactionCodes {

    public static byte[] getCode171() {
        return new byte[]{0x01};
    }

    public static byte[] getCode172() {
        return new byte[]{0x31};
    }
}
