/*
 * Abstract base that keeps two untyped objects. ResultHolder stores a status as first and optional
 * data as second.
 */
package com.ralvario.finosdk.models;

public abstract class PairHolder {

	private Object first, second=null;
	
	/**
	 * With this constructor, second stays null.
	 */
	public PairHolder(Object first)
	{
		setFirst(first);
	}
	public PairHolder(Object first, Object second)
	{
		setFirst(first);
		setSecond(second);
	}
	public Object getFirst() {
		return first;
	}
	public void setFirst(Object first) {
		this.first = first;
	}
	public Object getSecond() {
		return second;
	}
	public void setSecond(Object second) {
		this.second = second;
	}
}
