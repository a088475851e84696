package com.melsaro.diagnostics.common.data.captureevents;

/**
 * Captured events implementing this interface are considered
 * demand diagnosis (DD) data.
 * <br>
 * getDDRecordType() returns the DD record type of the event, one
 * of the constants defined here, or NOT_REPRESENTATIVE.
 *
 * @see IDDMethodStartEvent
 * @see IDDMethodEndEvent
 */
public interface IDDEvent {

    /**
     * NOT_REPRESENTATIVE specifies that the subject data
     * is not a representative sample.
     */
    public static final int NOT_REPRESENTATIVE = -1;

    /**
     * JAVA_METHOD_LOG_ID is for DD Java method data.
     */
    public static final int JAVA_METHOD_LOG_ID = 100;

    /**
     * DD Record Type for HTTP to Java mapping
     */
    public static final int HTTP_JAVA_MAPPING_LOG_ID = 107;

    /**
     * DD Record Type for Java monitors
     */
    public static final int JAVA_MONITOR_LOG_ID = 108;

    /**
     * DD Record Type for RMI to Java mapping
     */
    public static final int RMI_JAVA_MAPPING_LOG_ID = 109;

    /**
     * DD Record Type for deallocation events.
     */
    public static final int DEALLOCATION_ENTRY = 110;

    /**
     * DD Record Type - Probe Location
     */
    public static final int PROBE_LOCATION_ENTRY = 901;

    /**
     * DD Record Type - Probe Event
     */
    public static final int PROBE_EVENT_ENTRY = 902;

    /**
     * DD Record Type - Cached SQL
     */
    public static final int PROBE_CACHED_SQL = 903;

    /**
     * Returns the DD record type of the subject event, or
     * NOT_REPRESENTATIVE
     * @return record type indicating data type
     */
    int getDDRecordType();

    /**
     * Returns the time of the event in microseconds.
     *
     * @return the time in microseconds
     */
    long getTimeInMicroseconds();
}
