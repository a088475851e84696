package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.io.Serializable;

/**
 * Marker value for an unset map key or value
 */
class Unset implements Serializable {

	public static final Object UNSET = new Unset();

	public int hashCode() {
		return 0;
	}

	/**
	 * Never equal, not even to itself, so the marker can never match a real key or value.
	 */
	public boolean equals(Object obj) {
		return false;
	}

	public String toString() {
		return getClass().getName();
	}

	/**
	 * A map read back from a stream keeps comparing its empty slots with the one marker.
	 */
	private Object readResolve() {
		return UNSET;
	}
}
