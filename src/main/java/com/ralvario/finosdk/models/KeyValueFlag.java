/*
 * A key, a value and a flag that starts as "N". Each instance is separate, not shared.
 */
package com.ralvario.finosdk.models;

public class KeyValueFlag {
	String key, value;
	String flag = "N";

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * getKeyFlag returns the same string as getFlag, and getTwk the same as getValue.
	 */
	public String getKeyFlag() {
		return getFlag();
	}

	public String getTwk() {
		return getValue();
	}
}
