package com.melsaro.diagnostics.common.util;

/**
 * An int that can be changed in place, for example a counter passed down a recursion.
 */
public class MutableInteger extends Number {

	static final long serialVersionUID = 1L;
	private int value;

	public MutableInteger(int value) {
		this.value = value;
	}

	public int intValue() {
		return this.value;
	}

	public long longValue() {
		return this.value;
	}

	public float floatValue() {
		return this.value;
	}

	public double doubleValue() {
		return this.value;
	}

	public void set(int value) {
		this.value = value;
	}

	public String toString() {
		return Integer.toString(this.value);
	}
}
