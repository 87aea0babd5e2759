/*
 * Holds transaction strings (amount, reference, type, status, id, card number and pin) in one
 * shared object reached through getInstance. Three extra getters return existing fields under
 * other names.
 */
package com.ralvario.finosdk.models;

public class StringHolderBean
{
	private String amount;
	private String referenceNo;
	private String txnType;
	private String status;
	private String txnId;
	private String cardNo;
	private String pin;

	private static StringHolderBean stringHolderBean = null;
	public static StringHolderBean getInstance()
	{
		if(stringHolderBean == null)
			stringHolderBean = new StringHolderBean();
		return stringHolderBean;
	}

	// fresh object

		public static StringHolderBean getFreshInstance() {
			// Any earlier reference keeps the old object and its values, while later getInstance
			// calls see the new, all-null object.
			if (stringHolderBean != null) {
				deleteInstance();
			}
			stringHolderBean = new StringHolderBean();
			return stringHolderBean;
		}

	public static void deleteInstance()
	{
		stringHolderBean = null;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public String getTxnType() {
		return txnType;
	}

	public void setTxnType(String txnType) {
		this.txnType = txnType;
	}

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * getServiceType, getClientRefId and getUserId return referenceNo, pin and amount
	 * respectively. For example, after setAmount("500"), getUserId() returns "500", so changing
	 * any of those three fields also changes what its alias returns.
	 */
	public String getServiceType() {
		return getReferenceNo();
	}

	public String getClientRefId() {
		return getPin();
	}

	public String getUserId() {
		return getAmount();
	}
}
