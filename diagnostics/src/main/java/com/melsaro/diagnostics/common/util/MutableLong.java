/*
 * A long counter that is changed in place through increment and set, can be read as any Number
 * type, and is ordered by its value.
 */
package com.melsaro.diagnostics.common.util;

public class MutableLong extends Number implements Comparable {

	static final long serialVersionUID = 5205691912709098193L;
	private long value = 0;

	public int intValue() {
		// Keeps only the low 32 bits, so 4294967297 reads as 1.
		return (int) this.value;
	}

	public float floatValue() {
		return this.value;
	}

	public long longValue() {
		return this.value;
	}

	public double doubleValue() {
		return this.value;
	}

	public long increment(long amount) {
		// Wraps around on overflow, as any long addition does.
		this.value += amount;
		return this.value;
	}

	public void set(long value) {
		this.value = value;
	}

	public String toString() {
		return java.lang.Long.toString(this.value);
	}

	public int compareTo(Object o) {
		long thisVal = this.value;
		// Casts without a check, so comparing with another type throws ClassCastException.
		long anotherVal = ((MutableLong) o).value;

		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}

	public MutableLong(long value) {
		super();
		this.value = value;
	}
}
