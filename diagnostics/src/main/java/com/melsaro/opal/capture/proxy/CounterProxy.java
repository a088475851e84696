package com.melsaro.opal.capture.proxy;

public class CounterProxy {

	private CounterProxy() {
		// prevent from instantiation - box it into static only
		super();
	}
	
	/**
	 * These counters are updated without synchronisation, so concurrent increments can be lost.
	 */
	private static long totalSocketBytesIn = 0;
	private static long totalSocketBytesOut= 0;
	private static long totalFileBytesIn = 0;
	private static long totalFileBytesOut= 0;
	
	public static void increment_socketBytesIn(int numBytes) {
		// Zero and negative counts, such as a -1 end-of-stream read, are ignored.
		if (numBytes > 0)
			totalSocketBytesIn += numBytes;
	}

	public static long getTotalSocketBytesIn() {
		return totalSocketBytesIn;
	}

	public static void increment_socketBytesOut(int numBytes) {
		if (numBytes > 0)
			totalSocketBytesOut += numBytes;
	}
	public static long getTotalSocketBytesOut() {
		return totalSocketBytesOut;
	}
	
	public static void increment_fileBytesIn(int numBytes) {
		if (numBytes > 0)
			totalFileBytesIn += numBytes;
	}

	public static long getTotalFileBytesIn() {
		return totalFileBytesIn;
	}

	public static void increment_fileBytesOut(int numBytes) {
		if (numBytes > 0)
			totalFileBytesOut += numBytes;
	}
	public static long getTotalFileBytesOut() {
		return totalFileBytesOut;
	}
} // end class
