package com.ralvario.finosdk.helpers;

/**
 * Tag sets written to and read from the PAX pinpad. Configuration data uses 2-byte tags with a
 * 1-byte length (a set is tag, length, value; a read is a list of tags); transaction data uses
 * EMV tags. A read answers a 2-byte length, then the TLVs, so a configuration value starts at
 * byte 5 and a 2-byte EMV tag's value at byte 5 as well.
 */
public class EmvTagCodes {

    /** PIN key slot 0x20 (the TPK written at logon). */
    public byte[] getTagSetOne() {
        return new byte[]{0x02, 0x01, 0x01, 0x20};
    }

    /** Data key slot 0x25 (the TDK written at logon), used to encrypt track 2. */
    public byte[] getTagSetTwo() {
        return new byte[]{0x02, 0x02, 0x01, 0x25};
    }

    /** Magnetic stripe reading enabled. */
    public byte[] getTagSetThree() {
        return new byte[]{0x02, 0x03, 0x01, 0x01};
    }

    /** Card number read (ASCII). */
    public byte[] getTagSetFour() {
        return new byte[]{0x03, 0x04};
    }

    /** PIN entry reset before a new card read. */
    public byte[] getTagSetFive() {
        return new byte[]{0x02, 0x04, 0x01, 0x01};
    }

    /** Track 2 read. */
    public byte[] getTagSetSix() {
        return new byte[]{0x03, 0x02};
    }

    /** Terminal serial number read. */
    public byte[] getTagSetSeven() {
        return new byte[]{0x01, 0x01};
    }

    /** Card entry type read: 01/02 magnetic stripe, 03 chip, 04 contactless. */
    public byte[] getTagSetEight() {
        return new byte[]{0x03, 0x01};
    }

    /** Transaction result read: cryptogram information data, TVR. */
    public byte[] getTagSetNine() {
        return new byte[]{(byte) 0x9F, 0x27, (byte) 0x95};
    }

    /** Merchant category code 6012. */
    public byte[] getTagSetTen() {
        return new byte[]{(byte) 0x9F, 0x15, 0x02, 0x60, 0x12};
    }

    /** PIN entry timeout of 60 seconds. */
    public byte[] getTagSetEleven() {
        return new byte[]{0x02, 0x05, 0x01, 0x3C};
    }

    /** Field 55 read: the chip data the host needs for the authorisation. */
    public byte[] getTagSetTwelve() {
        return new byte[]{(byte) 0x9F, 0x26, (byte) 0x9F, 0x27, (byte) 0x9F, 0x10, (byte) 0x9F, 0x37,
                (byte) 0x9F, 0x36, (byte) 0x95, (byte) 0x9A, (byte) 0x9C, (byte) 0x9F, 0x02, 0x5F, 0x2A,
                (byte) 0x82, (byte) 0x9F, 0x1A, (byte) 0x9F, 0x34, (byte) 0x9F, 0x33, (byte) 0x9F, 0x35,
                (byte) 0x9F, 0x1E, (byte) 0x84, (byte) 0x9F, 0x09, (byte) 0x9F, 0x41};
    }

    /** PIN block read. */
    public byte[] getTagSetThirteen() {
        return new byte[]{0x03, 0x03};
    }

    /** Read after the second generate AC: cryptogram information data, TVR, TSI, cryptogram. */
    public byte[] getTagSetFourteen() {
        return new byte[]{(byte) 0x9F, 0x27, (byte) 0x95, (byte) 0x9B, (byte) 0x9F, 0x26};
    }

    /** Magnetic stripe reading disabled. */
    public byte[] getTagSetFifteen() {
        return new byte[]{0x02, 0x03, 0x01, 0x00};
    }

    /** Issuer script results read (the value of 9F5B). */
    public byte[] getTagSetSixteen() {
        return new byte[]{0x03, 0x05};
    }

    /** PAN sequence number read. */
    public byte[] getTagSetSeventeen() {
        return new byte[]{0x5F, 0x34};
    }

    public int getTagAmount() {
        return 0x9F02;
    }

    public int getTagTransactionType() {
        return 0x9C;
    }

    public int getTagCurrencyCode() {
        return 0x5F2A;
    }

    public int getTagCurrencyExponent() {
        return 0x5F36;
    }

    /** Prompt shown on the pinpad while the PIN is entered. */
    public String getLabel() {
        return "ENTER PIN";
    }
}
