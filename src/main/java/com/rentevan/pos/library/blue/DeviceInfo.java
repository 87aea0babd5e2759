/*
 * Mutable holder with a getter and setter for each of its five fields, with no checks on the
 * values set.
 */
package com.rentevan.pos.library.blue;

public final class DeviceInfo {
	
    /**
     * status, prefix and suffix start at zero and length at 0; label stays null until it is set.
     */
    private int status = 0;
    private char prefix = 0x00;
    private char suffix = 0x00;
    private int length;
    private String label;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public char getPrefix() {
		return prefix;
	}

	public void setPrefix(char prefix) {
		this.prefix = prefix;
	}

	public char getSuffix() {
		return suffix;
	}

	public void setSuffix(char suffix) {
		this.suffix = suffix;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
    
}
