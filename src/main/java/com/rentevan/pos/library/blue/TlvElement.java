/*
 * Mutable holder for one parsed TLV element. The setters do no checking, so the code that fills it
 * keeps tagLength, secondTag, length and value consistent with each other.
 */
package com.rentevan.pos.library.blue;

/**
 * One BER-TLV element: a one- or two-byte tag, the value length in bytes and the value as hex.
 */
public class TlvElement {
    private int tagLength;
    private char tag;
    /**
     * Second tag byte, read only when tagLength is 2.
     */
    private char secondTag;
    /**
     * Counts value bytes, so the hex value is twice as long; for example, value "0100" has length
     * 2.
     */
    private int length;
    private String value;

    public int getTagLength() {
        return tagLength;
    }

    public void setTagLength(int tagLength) {
        this.tagLength = tagLength;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public char getSecondTag() {
        return secondTag;
    }

    public void setSecondTag(char secondTag) {
        this.secondTag = secondTag;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
