/*
 * Holds the fields of one card transaction as 28 string slots, each reachable by number through
 * getValueN and setValueN. Most slots also have a named accessor that maps to the same field.
 * Because both accessor sets share the fields, setAmount("100") followed by getValue4() returns
 * "100". Every slot starts null and is stored without copying or validation. Slots 19 and 25 to 28
 * have setters only, so their values can be read only through the package-visible fields.
 */
package com.ralvario.finosdk.transaction;

public class DataStore {

    /**
     * Package-private, so classes in this package can read or write the slots directly, bypassing
     * both sets of accessors.
     */
    String value1;
    String value2;
    String value3;
    String value4;
    String value5;
    String value6;
    String value7;
    String value8;
    String value9;
    String value10;
    String value11;
    String value12;
    String value13;
    String value14;
    String value15;
    String value16;
    String value17;
    String value18;
    String value19;
    String value20;
    String value21;
    String value22;
    String value23;
    String value24;
    String value25;
    String value26;
    String value27;
    String value28;

    /**
     * Slot 1; the named accessors below call it the terminal id.
     */
    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue4() {
        return value4;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue5(String value5) {
        this.value5 = value5;
    }

    public String getValue6() {
        return value6;
    }

    public void setValue6(String value6) {
        this.value6 = value6;
    }

    public String getValue7() {
        return value7;
    }

    public void setValue7(String value7) {
        this.value7 = value7;
    }

    public String getValue8() {
        return value8;
    }

    public void setValue8(String value8) {
        this.value8 = value8;
    }

    public String getValue9() {
        return value9;
    }

    public void setValue9(String value9) {
        this.value9 = value9;
    }

    public String getValue10() {
        return value10;
    }

    public void setValue10(String value10) {
        this.value10 = value10;
    }

    public String getValue11() {
        return value11;
    }

    public void setValue11(String value11) {
        this.value11 = value11;
    }

    public String getValue12() {
        return value12;
    }

    public void setValue12(String value12) {
        this.value12 = value12;
    }

    public String getValue13() {
        return value13;
    }

    public void setValue13(String value13) {
        this.value13 = value13;
    }

    public String getValue14() {
        return value14;
    }

    public void setValue14(String value14) {
        this.value14 = value14;
    }

    public String getValue15() {
        return value15;
    }

    public void setValue15(String value15) {
        this.value15 = value15;
    }

    public String getValue16() {
        return value16;
    }

    public void setValue16(String value16) {
        this.value16 = value16;
    }

    public String getValue17() {
        return value17;
    }

    public void setValue17(String value17) {
        this.value17 = value17;
    }

    public String getValue18() {
        return value18;
    }

    public void setValue18(String value18) {
        this.value18 = value18;
    }

    /**
     * There is no getValue19; value19 is written here or through setAppId, and read only through
     * the field.
     */
    public void setValue19(String value19) {
        this.value19 = value19;
    }

    public String getValue20() {
        return value20;
    }

    public void setValue20(String value20) {
        this.value20 = value20;
    }

    public String getValue21() {
        return value21;
    }

    public void setValue21(String value21) {
        this.value21 = value21;
    }

    public String getValue22() {
        return value22;
    }

    public void setValue22(String value22) {
        this.value22 = value22;
    }

    public String getValue23() {
        return value23;
    }

    public void setValue23(String value23) {
        this.value23 = value23;
    }

    public String getValue24() {
        return value24;
    }

    public void setValue24(String value24) {
        this.value24 = value24;
    }

    /**
     * setValue25 to setValue28 have no matching getters; these slots are the reserved ones named
     * further down.
     */
    public void setValue25(String value25) {
        this.value25 = value25;
    }

    public void setValue26(String value26) {
        this.value26 = value26;
    }

    public void setValue27(String value27) {
        this.value27 = value27;
    }

    public void setValue28(String value28) {
        this.value28 = value28;
    }

    // Named accessors of the slots, as the EMV transaction and its reversal use them.
    public String getTerminalId() {
        return value1;
    }

    /**
     * Overwrites slot 1 in place, with no trimming or format check, so callers must pass the
     * terminal id in its final form.
     */
    public void setTerminalId(String value) {
        value1 = value;
    }

    public String getProductCode() {
        return value2;
    }

    public void setProductCode(String value) {
        value2 = value;
    }

    public String getFraudScore() {
        return value3;
    }

    public void setFraudScore(String value) {
        value3 = value;
    }

    /**
     * The amount stays text and is never parsed, so a value such as "100.50" comes back exactly as
     * it was stored.
     */
    public String getAmount() {
        return value4;
    }

    public void setAmount(String value) {
        value4 = value;
    }

    public String getCardAcceptorId() {
        return value5;
    }

    public void setCardAcceptorId(String value) {
        value5 = value;
    }

    public String getCardAcceptorNameLocation() {
        return value6;
    }

    public void setCardAcceptorNameLocation(String value) {
        value6 = value;
    }

    public String getPosDataCode() {
        return value7;
    }

    public void setPosDataCode(String value) {
        value7 = value;
    }

    public String getMerchantPostalCode() {
        return value8;
    }

    public void setMerchantPostalCode(String value) {
        value8 = value;
    }

    public String getMerchantAddress() {
        return value9;
    }

    public void setMerchantAddress(String value) {
        value9 = value;
    }

    /**
     * The PIN data is kept in slot 10 as the given string; this class applies no encoding to it.
     */
    public String getPinData() {
        return value10;
    }

    public void setPinData(String value) {
        value10 = value;
    }

    /**
     * Track 2 data goes into slot 11 unchanged.
     */
    public String getTrack2Data() {
        return value11;
    }

    public void setTrack2Data(String value) {
        value11 = value;
    }

    public String getCreditDebitFlag() {
        return value12;
    }

    public void setCreditDebitFlag(String value) {
        value12 = value;
    }

    public String getTransactionDate() {
        return value13;
    }

    public void setTransactionDate(String value) {
        value13 = value;
    }

    /**
     * The charge amount in slot 14 is kept apart from the transaction amount in slot 4.
     */
    public String getChargeAmount() {
        return value14;
    }

    public void setChargeAmount(String value) {
        value14 = value;
    }

    public String getClientId() {
        return value15;
    }

    public void setClientId(String value) {
        value15 = value;
    }

    public String getCostCenter() {
        return value16;
    }

    public void setCostCenter(String value) {
        value16 = value;
    }

    public String getCurrency() {
        return value17;
    }

    public void setCurrency(String value) {
        value17 = value;
    }

    public String getMobileNumber() {
        return value18;
    }

    public void setMobileNumber(String value) {
        value18 = value;
    }

    /**
     * The named sequence skips slot 19 here: the EMV card sequence number sits in slot 20, and
     * slot 19 holds the app id set near the end.
     */
    public String getCardSequenceNumberEmv() {
        return value20;
    }

    public void setCardSequenceNumberEmv(String value) {
        value20 = value;
    }

    public String getChipDataEmv() {
        return value21;
    }

    public void setChipDataEmv(String value) {
        value21 = value;
    }

    /**
     * The EMV flag is a string in slot 22 rather than a boolean, so callers must compare text.
     */
    public String getIsEmv() {
        return value22;
    }

    public void setIsEmv(String value) {
        value22 = value;
    }

    public String getTransactionComment() {
        return value23;
    }

    public void setTransactionComment(String value) {
        value23 = value;
    }

    /**
     * The transaction date and time are split across slots 13 and 24.
     */
    public String getTransactionTime() {
        return value24;
    }

    public void setTransactionTime(String value) {
        value24 = value;
    }

    /**
     * The app id fills slot 19, the one gap in the named sequence above, and has no named getter.
     */
    public void setAppId(String value) {
        value19 = value;
    }

    /**
     * The reserved slots 25 to 28 can only be written through accessors, the same as setValue25 to
     * setValue28.
     */
    public void setReserved1(String value) {
        value25 = value;
    }

    public void setReserved2(String value) {
        value26 = value;
    }

    public void setReserved3(String value) {
        value27 = value;
    }

    public void setReserved4(String value) {
        value28 = value;
    }

}
