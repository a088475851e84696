/*
 * Carries the outcome of a heap diagnostics step: a message held by the inherited sentinel, an
 * error flag, the current tagging level and last snapshot kind chosen from the int constants
 * below, and the creation time.
 */
package com.melsaro.diagnostics.common.io.profiler;

public class HeapDiagnosticsResult extends EndOfListSentinel {

	// Tagging level constants --------------------------------------------------------------

	public static final int NO_TAGS = 0;
	public static final int SINGLE_TAG = 1;
	public static final int MULTI_TAG = 2;
    public static final int REFS_FILED = 3;

	// Snapshot Constants ---------------------------------------------------------------------

	public static final int PLAIN_HEAP_SNAPSHOT = 0;
	public static final int TRACKING_START_SNAPSHOT = 1;
	public static final int TRACKING_STOP_SNAPSHOT = 2;
    public static final int REFERENCE_GRAPH_SNAPSHOT = 3;

	// Global Fields ----------------------------------------------------------------------

	public float requiredCoreMB = 0.0f;
	public boolean error = false;
	public int currentState = NO_TAGS;
	public int lastSnapshot = PLAIN_HEAP_SNAPSHOT;
	public boolean finished = true;
	public boolean usingJVMTI = true;
	/**
	 * Captured once, in milliseconds since the epoch, when the object is built; no setter changes
	 * it.
	 */
	private long timestamp = System.currentTimeMillis();

	public HeapDiagnosticsResult() {
		super();
	}

	public HeapDiagnosticsResult(String message) {
		// Delegates with error set to false.
		this(message,false);
	}

	public HeapDiagnosticsResult(String message, boolean error) {
		super();
		this.message = message;
		this.error = error;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setMessage(String message){
		this.message = message;
	}

	public String toString() {
		return message + " Error: " + error;
	}

}
