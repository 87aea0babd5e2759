package com.ralvario.finosdk.models;

/**
 * Puts a ResultStatus in first and optional data in second. getFirst must be cast back to
 * ResultStatus.
 */
public class ResultHolder extends PairHolder {

	
	public enum ResultStatus{SUCCESS, FAILED, TXN_SUCCESS, TXN_FAILED,
		// Discovery of Bluetooth devices
		DISCOVER_ONE, SEARCH_COMPLETE,
		// Connection for BT
		CONNECT_SUCCESS_BT, CONNECT_FAILED_BT,
		// Main connection
		CONNECT_MAIN_SUCCESS, CONNECT_MAIN_FAILED,
		// Customer connection
		CONNECT_CUST_SUCCESS, CONNECT_CUST_FAILED,
		// Get HW Serial No over BT
		HWSN_SUCCESS_BT, HWSN_FAILED_BT,
		
		// Download
		DOWNLOAD_SUCCESS, DOWNLOAD_FAILED, DOWNLOAD_STOP
	}

	
	
	/**
	 * Status only; second stays null.
	 */
	public ResultHolder(ResultStatus status)
	{
		super(status);
	}
	public ResultHolder(ResultStatus status, Object data)
	{
		super(status, data);
	}

	public Object getStatus() {
		return getFirst();
	}

	public Object getData() {
		return getSecond();
	}
}
