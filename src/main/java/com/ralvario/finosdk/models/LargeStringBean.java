/*
 * Holds one set of customer, bank and location details as plain strings, shared through a single
 * static instance. getInstance creates that instance on its first call and returns the same object
 * afterwards, so values set through it are seen by every caller that uses getInstance.
 * getFreshInstance swaps in a new, empty object, and deleteInstance drops the shared one so that
 * the next getInstance call builds a new one. Each getter and setter reads or writes its field
 * with no checks, so any field may be null until it is set.
 */
package com.ralvario.finosdk.models;

public class LargeStringBean {
    private String clientName;
    private String clientCode;
    private String terminalId;
    private String city;
    private String state;
    private String pincode;
    private String dob;
    private String gender;
    private String panNo;
    private String aadhaarNo;
    private String bankAccount;
    private String mobileNo;
    private String email;
    private String address;
    private String ifsc;
    private String latitude;
    private String longitude;

    /**
     * The shared instance is null until getInstance or getFreshInstance is first called, and null
     * again after deleteInstance.
     */
    private static LargeStringBean largeStringBean = null;

    /**
     * Creates the shared object on first use. Later calls return that same object, with whatever
     * field values earlier callers set on it.
     */
    public static LargeStringBean getInstance() {
        if (largeStringBean == null)
            largeStringBean = new LargeStringBean();
        return largeStringBean;
    }

    // fresh object

    public static LargeStringBean getFreshInstance() {
        // Clears any existing shared object before replacing it. A caller still holding the old
        // reference keeps its values, but getInstance no longer returns that object.
        if (largeStringBean != null) {
            deleteInstance();
        }
        // Every field of the new object is null, so all earlier values are gone from the shared
        // instance.
        largeStringBean = new LargeStringBean();
        return largeStringBean;
    }

    /**
     * After this call, the next getInstance call creates a new empty object.
     */
    public static void deleteInstance() {
        largeStringBean = null;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPanNo() {
        return panNo;
    }

    public void setPanNo(String panNo) {
        this.panNo = panNo;
    }

    public String getAadhaarNo() {
        return aadhaarNo;
    }

    public void setAadhaarNo(String aadhaarNo) {
        this.aadhaarNo = aadhaarNo;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the same value as getIfsc, so it stays null until setIfsc is called.
     */
    public String getFreshSafe() {
        return getIfsc();
    }
}
