/*
 * Holds an error response text and its code in one shared object that is created lazily. Both
 * fields start as the empty string. getInstance returns the same object until getFreshInstance
 * replaces it or deleteInstance drops it, and the setters store values unchecked.
 */
package com.ralvario.finosdk.models;

public class ErrorResponseBean
{
	private String errorResponse;
	private String errorResponseCode;

	public ErrorResponseBean() {
		errorResponse = "";
		errorResponseCode = "";
	}

	private static ErrorResponseBean errorResponseBean = null;

	public static ErrorResponseBean getInstance() {
		if (errorResponseBean == null)
			errorResponseBean = new ErrorResponseBean();
		return errorResponseBean;
	}

	// fresh object

	public static ErrorResponseBean getFreshInstance() {
		if (errorResponseBean != null) {
			deleteInstance();
		}
		// A reference obtained before this call still points to the old object and keeps its old
		// values.
		errorResponseBean = new ErrorResponseBean();
		return errorResponseBean;
	}

	public static void deleteInstance() {
		errorResponseBean = null;
	}

	/**
	 * @return the errorResponse
	 */
	public String getErrorResponse() {
		return errorResponse;
	}

	/**
	 * @param errorResponse
	 *            the errorResponse to set
	 */
	public void setErrorResponse(String errorResponse) {
		this.errorResponse = errorResponse;
	}

	/**
	 * @return the errorResponseCode
	 */
	public String getErrorResponseCode() {
		return errorResponseCode;
	}

	/**
	 * @param errorResponseCode
	 *            the errorResponseCode to set
	 */
	public void setErrorResponseCode(String errorResponseCode) {
		this.errorResponseCode = errorResponseCode;
	}
}
