/*
 * Keeps an error message, a detail message and a Boolean flag in one shared object that
 * getInstance creates lazily. getFreshInstance replaces it with a new object in which both
 * messages are the empty string and the flag is null.
 */
package com.ralvario.finosdk.models;

public class ErrorSingletone {
	private String errorMessage = "";
	/**
	 * Boxed Boolean with no initializer, so getEncryptFag returns null until set. Unboxing that
	 * result into a boolean throws NullPointerException.
	 */
	private Boolean isEncryptFag;
	private String errorDtlsMessage = "";

	private static ErrorSingletone errorInstance = null;

	public static ErrorSingletone getInstance() {
		if (errorInstance == null)
			errorInstance = new ErrorSingletone();
		return errorInstance;
	}

	// fresh object

	public static ErrorSingletone getFreshInstance() {
		if (errorInstance != null) {
			deleteInstance();
		}
		errorInstance = new ErrorSingletone();
		return errorInstance;
	}

	/**
	 * Only clears the static reference; the next getInstance call builds a new object.
	 */
	public static void deleteInstance() {
		errorInstance = null;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the errorDtlsMessage
	 */
	public String getErrorDtlsMessage() {
		return errorDtlsMessage;
	}

	/**
	 * @param errorDtlsMessage
	 *            the errorDtlsMessage to set
	 */
	public void setErrorDtlsMessage(String errorDtlsMessage) {
		this.errorDtlsMessage = errorDtlsMessage;
	}

	public Boolean getEncryptFag() {
        return isEncryptFag;
    }

    public void setEncryptFag(Boolean encryptFag) {
        isEncryptFag = encryptFag;
    }
}
