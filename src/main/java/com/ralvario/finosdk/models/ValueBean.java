/*
 * Holds a label and a value, both starting as the empty string, in one shared object that
 * getInstance creates on first use and getFreshInstance replaces.
 */
package com.ralvario.finosdk.models;

public class ValueBean {
	private String label;
	private String value;

	public ValueBean()
	{
		
		label="";
		value="";
	}

	private static ValueBean valueBean = null;

	public static ValueBean getInstance() {
		if (valueBean == null)
			valueBean = new ValueBean();
		return valueBean;
	}

	// fresh object

	public static ValueBean getFreshInstance() {
		if (valueBean != null) {
			deleteInstance();
		}
		valueBean = new ValueBean();
		return valueBean;
	}

	public static void deleteInstance() {
		valueBean = null;
	}

	/**
	 * Returns "" on a new object rather than null, because the constructor sets the field.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
