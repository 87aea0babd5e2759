/*
 * Holds the state of one AEPS transaction with its customer and remitter details as mutable
 * fields, kept in a single static instance that is created lazily. Callers reach that shared
 * object with getInstance, which builds it on first use. getFreshInstance swaps in a new object
 * with initial values. deleteInstance only drops the static reference, so the next getInstance
 * builds a new one. Every instance field is read and written through plain getters and setters
 * that do no checking or conversion, so amounts, dates and balances stay exactly as the caller
 * stored them.
 */
package com.ralvario.finosdk.models;

public class AEPSBean {

	/**
	 * The constructor sets the twelve fields from here to aepstransactionType to the empty string,
	 * so their getters return "" on a new object. customerName, customerMobileNo and txnDate are
	 * not set there and stay null until a setter runs.
	 */
	private String aepsMenuName;
	private String aepsTerminalId;
	private String aepsAmount;
	private String aepsUid;
	private String aepsCharges;
	private String aepsBankName;
	private String aepsTotalAmt;
	private String aepsBankNBIN;
	private String aepsTxnNo;
	private String aepsRRN;
	private String aepsAvailableBal;
	private String aepstransactionType;
	private String customerName;
	private String customerMobileNo;
	private String txnDate;

	public AEPSBean() {
		aepsMenuName = "";
		aepsTerminalId = "";
		aepsAmount = "";
		aepsUid = "";
		aepsCharges = "";
		aepsBankName = "";
		aepsTotalAmt = "";
		aepsBankNBIN = "";
		aepsTxnNo = "";
		aepsRRN = "";
		aepsAvailableBal = "";
		aepstransactionType = "";
	}
	/**
	 * Fields below that have an initializer start as the empty string. The other strings start
	 * null, productId and aepsTransactionID start at 0, and isLTstatus starts false, as Java
	 * defaults them.
	 */
	private String PidData = "";
	private String RefrenceNo;
	private String ClientRes;
	private String localDate;
	private String transactionType;
	private String status;
	private String responseStatus;
	private String authCode;
	private String aepsToBankName = "";
	private String aepsToBankNBIN = "";
	private int aepsTransactionID;
	private String aepsfromUid = "";
	private String remitterMobileNo = "";
	private String remitterAccNo = "";
	private String remitterAadharNo = "";
	private String remitterName = "";
	private String responseMsz;
	private boolean isLTstatus;
	private int productId;

	/**
	 * Shared instance returned by getInstance and replaced by getFreshInstance. Null means none
	 * has been created yet or deleteInstance has dropped it.
	 */
	private static AEPSBean aepsBean = null;
	public static AEPSBean getInstance() {
		// Creates the object only on the first call and returns the same object afterwards, so a
		// value set by one caller is seen by every caller reading through getInstance.
		if (aepsBean == null)
			aepsBean = new AEPSBean();
		return aepsBean;
	}

	// fresh object

	public static AEPSBean getFreshInstance() {
		// The static reference is cleared and a new object assigned. Any caller still holding the
		// old reference keeps its old values, while later getInstance calls see the new object.
		if (aepsBean != null) {
			deleteInstance();
		}
		aepsBean = new AEPSBean();
		return aepsBean;
	}

	public static void deleteInstance() {
		// Only drops the static reference without resetting the object's fields; the next
		// getInstance call builds a new one.
		aepsBean = null;
	}


public String getCustomerName() {
	return customerName;
}

public void setCustomerName(String customerName) {
	this.customerName = customerName;
}

	/**
	 * @return the remitterAadharNo
	 */
	public String getRemitterAadharNo() {
		return remitterAadharNo;
	}

	/**
	 * @param remitterAadharNo the remitterAadharNo to set
	 */
	public void setRemitterAadharNo(String remitterAadharNo) {
		this.remitterAadharNo = remitterAadharNo;
	}

	/**
	 * @return the remitterName
	 */
	public String getRemitterName() {
		return remitterName;
	}

	/**
	 * @param remitterName the remitterName to set
	 */
	public void setRemitterName(String remitterName) {
		this.remitterName = remitterName;
	}

	/**
	 * @return the responseStatus
	 */
	public String getResponseStatus() {
		return responseStatus;
	}

	/**
	 * @param responseStatus
	 *            the responseStatus to set
	 */
	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	/**
	 * @return the authCode
	 */
	public String getAuthCode() {
		return authCode;
	}

	/**
	 * @param authCode
	 *            the authCode to set
	 */
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * @return the aepsToBankName
	 */
	public String getAepsToBankName() {
		return aepsToBankName;
	}

	/**
	 * @param aepsToBankName
	 *            the aepsToBankName to set
	 */
	public void setAepsToBankName(String aepsToBankName) {
		this.aepsToBankName = aepsToBankName;
	}

	/**
	 * @return the aepsToBankNBIN
	 */
	public String getAepsToBankNBIN() {
		return aepsToBankNBIN;
	}

	/**
	 * @param aepsToBankNBIN
	 *            the aepsToBankNBIN to set
	 */
	public void setAepsToBankNBIN(String aepsToBankNBIN) {
		this.aepsToBankNBIN = aepsToBankNBIN;
	}

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * @return the aepsTransactionID
	 */
	public int getAepsTransactionID() {
		return aepsTransactionID;
	}

	/**
	 * @param aepsTransactionID
	 *            the aepsTransactionID to set
	 */
	public void setAepsTransactionID(int aepsTransactionID) {
		this.aepsTransactionID = aepsTransactionID;
	}

	/**
	 * @return the remitterMobileNo
	 */
	public String getRemitterMobileNo() {
		return remitterMobileNo;
	}

	/**
	 * @param remitterMobileNo
	 *            the remitterMobileNo to set
	 */
	public void setRemitterMobileNo(String remitterMobileNo) {
		this.remitterMobileNo = remitterMobileNo;
	}

	/**
	 * @return the remitterAccNo
	 */
	public String getRemitterAccNo() {
		return remitterAccNo;
	}

	/**
	 * @param remitterAccNo
	 *            the remitterAccNo to set
	 */
	public void setRemitterAccNo(String remitterAccNo) {
		this.remitterAccNo = remitterAccNo;
	}

	public String getAepsfromUid() {
		return aepsfromUid;
	}

	public void setAepsfromUid(String aepsfromUid) {
		this.aepsfromUid = aepsfromUid;
	}

	public String getAepsMenuName() {
		return aepsMenuName;
	}

	public void setAepsMenuName(String aepsMenuName) {
		this.aepsMenuName = aepsMenuName;
	}

	public String getAepsTerminalId() {
		return aepsTerminalId;
	}

	public void setAepsTerminalId(String aepsTerminalId) {
		this.aepsTerminalId = aepsTerminalId;
	}

	/**
	 * The amount is kept as a string. Nothing here parses it or relates it to aepsCharges or
	 * aepsTotalAmt, so a caller must keep those three values consistent itself.
	 */
	public String getAepsAmount() {
		return aepsAmount;
	}

	public void setAepsAmount(String aepsAmount) {
		this.aepsAmount = aepsAmount;
	}

	public String getAepsUid() {
		return aepsUid;
	}

	public void setAepsUid(String aepsUid) {
		this.aepsUid = aepsUid;
	}

	public String getAepsCharges() {
		return aepsCharges;
	}

	public void setAepsCharges(String aepsCharges) {
		this.aepsCharges = aepsCharges;
	}

	public String getAepsBankName() {
		return aepsBankName;
	}

	public void setAepsBankName(String aepsBankName) {
		this.aepsBankName = aepsBankName;
	}

	public String getAepsTotalAmt() {
		return aepsTotalAmt;
	}

	public void setAepsTotalAmt(String aepsTotalAmt) {
		this.aepsTotalAmt = aepsTotalAmt;
	}

	public String getAepsBankNBIN() {
		return aepsBankNBIN;
	}

	public void setAepsBankNBIN(String aepsBankNBIN) {
		this.aepsBankNBIN = aepsBankNBIN;
	}

	public String getAepsTxnNo() {
		return aepsTxnNo;
	}

	public void setAepsTxnNo(String aepsTxnNo) {
		this.aepsTxnNo = aepsTxnNo;
	}

	public String getAepsRRN() {
		return aepsRRN;
	}

	public void setAepsRRN(String aepsRRN) {
		this.aepsRRN = aepsRRN;
	}

	public String getAepsAvailableBal() {
		return aepsAvailableBal;
	}

	public void setAepsAvailableBal(String aepsAvailableBal) {
		this.aepsAvailableBal = aepsAvailableBal;
	}

	public String getAepstransactionType() {
		return aepstransactionType;
	}

	public void setAepstransactionType(String aepstransactionType) {
		this.aepstransactionType = aepstransactionType;
	}

	public String getCustomerMobileNo() {
		return customerMobileNo;
	}

	public void setCustomerMobileNo(String customerMobileNo) {
		this.customerMobileNo = customerMobileNo;
	}

	/**
	 * txnDate is stored as the string given, with no parsing or format check.
	 */
	public String getTxnDate() {
		return txnDate;
	}

	public void setTxnDate(String txnDate) {
		this.txnDate = txnDate;
	}

	/**
	 * Returns false until setLTstatus(true) is called, since the field takes Java's boolean
	 * default.
	 */
	public boolean isLTstatus() {
		return isLTstatus;
	}

	public void setLTstatus(boolean isLTstatus) {
		this.isLTstatus = isLTstatus;
	}

	public String getResponseMsz() {
		return responseMsz;
	}

	public void setResponseMsz(String responseMsz) {
		this.responseMsz = responseMsz;
	}

	/**
	 * PidData has an empty-string initializer, so this returns "" on a new object rather than
	 * null.
	 */
	public String getPidData() {
		return PidData;
	}

	public void setPidData(String pidData) {
		PidData = pidData;
	}

	/**
	 * RefrenceNo and ClientRes have no initializer, so their getters return null until set.
	 */
	public String getRefrenceNo() {
		return RefrenceNo;
	}

	public void setRefrenceNo(String refrenceNo) {
		RefrenceNo = refrenceNo;
	}

	public String getClientRes() {
		return ClientRes;
	}

	public void setClientRes(String clientRes) {
		ClientRes = clientRes;
	}

	public String getLocalDate() {
		return localDate;
	}

	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
