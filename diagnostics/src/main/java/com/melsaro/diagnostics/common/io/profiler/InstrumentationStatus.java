package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

/**
 * Method instrumentation status bean.  Used to represent status of a call to install instrumentation within a live JVM.
 */
public class InstrumentationStatus implements Serializable {

    // Instrumentation status.  Summarizes result of requested instrumentation.
    public static final int MISCONFIGURED = 0;  // Instrumentation config rejected by agent
    /**
     * The constants are ordered so that a larger value means a more complete result; code
     * comparing statuses numerically relies on this order.
     */
    public static final int INSTRUMENTATION_FUTILE = 1;   // Instrumentation value already set, no need to repeat
    public static final int INSTRUMENTATION_FAILURE = 2;  // Some serious error occured, typically there are no matches.
    public static final int INSTRUMENTATION_PARTIAL = 3;  // Instrumentation was partially successful, but some methods could not be instrumented.
    public static final int INSTRUMENTATION_SUCCESS = 4;  // All methods for requested pattern were instrumented.

    /** Instrumentation operation status.  One of the above constants. */
    public int status;

    /** Total number of instrumented methods */
    public int instrCount;

    /** Total number of classes instrumented by current request */
    public int classCount;

    /** The instrumentation point that was used to match the entry points that were instrumented. */
    public String instrumentationPoint;

}
