/*
 * Holds four session strings (user id, token, device id and session id) in one shared object that
 * getInstance creates on first use. All four start null and are stored unchecked.
 */
package com.ralvario.finosdk.models;

public class FourFieldBean {

	private String userId;
	private String token;
	private String deviceId;
	private String sessionId;

	private static FourFieldBean fourFieldBean = null;

	public static FourFieldBean getInstance() {
		if (fourFieldBean == null)
			fourFieldBean = new FourFieldBean();
		return fourFieldBean;
	}

	// fresh object

	public static FourFieldBean getFreshInstance() {
		if (fourFieldBean != null) {
			deleteInstance();
		}
		fourFieldBean = new FourFieldBean();
		return fourFieldBean;
	}

	/**
	 * This method is private, so outside code can replace the instance only through
	 * getFreshInstance and cannot clear it and leave it empty.
	 */
	private static void deleteInstance() {
		fourFieldBean = null;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
