/*
 * Holds the data of one card transaction as strings in a single shared object, covering hardware
 * and card details, amount, balance, status and response. getInstance creates the object lazily
 * and returns the same one to every caller, so a value set in one step can be read back in a later
 * one. getFreshInstance replaces it with an object whose fields are all null, and deleteInstance
 * drops the reference so the next getInstance builds one.
 */
package com.ralvario.finosdk.models;

public class MicroAtmBean {
    private String hardwareNumber;
    private String track2Data;
    private String cardNumber;
    private String pinData;
    private String transactionRefID;
    /**
     * amount and avalaibleBal are kept as strings; nothing here parses or compares them.
     */
    private String avalaibleBal;
    private String amount;
    private String ClientRes;
    /**
     * status and transactionStatus are separate fields, so setting one leaves the other unchanged.
     */
    private String status;
    private String transactionType;
    private String txnDateTime;
    private String accountNo;
    private String transactionStatus;

    /**
     * Shared instance. Null until first use or after deleteInstance.
     */
    private static MicroAtmBean microAtmBean = null;

    public static MicroAtmBean getInstance() {
        if (microAtmBean == null)
            microAtmBean = new MicroAtmBean();
        return microAtmBean;
    }

    // fresh object

    public static MicroAtmBean getFreshInstance() {
        if (microAtmBean != null) {
            deleteInstance();
        }
        // Any earlier reference keeps the old object and its values; only later getInstance calls
        // see this new one.
        microAtmBean = new MicroAtmBean();
        return microAtmBean;
    }

    public static void deleteInstance() {
        microAtmBean = null;
    }

    public String getHardwareNumber() {
        return hardwareNumber;
    }

    public void setHardwareNumber(String hardwareNumber) {
        this.hardwareNumber = hardwareNumber;
    }

    public String getTrack2Data() {
        return track2Data;
    }

    public void setTrack2Data(String track2Data) {
        this.track2Data = track2Data;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    public String getTransactionRefID() {
        return transactionRefID;
    }

    public void setTransactionRefID(String transactionRefID) {
        this.transactionRefID = transactionRefID;
    }

    public String getAvalaibleBal() {
        return avalaibleBal;
    }

    public void setAvalaibleBal(String avalaibleBal) {
        this.avalaibleBal = avalaibleBal;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getClientRes() {
        return ClientRes;
    }

    public void setClientRes(String clientRes) {
        ClientRes = clientRes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTxnDateTime() {
        return txnDateTime;
    }

    public void setTxnDateTime(String txnDateTime) {
        this.txnDateTime = txnDateTime;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }
}
