package com.melsaro.diagnostics.common.data.graph;

/**
 * Node interface that can support getting more information about
 * an Instance.
 */
public interface IInstanceNode extends ITreeNode, ITimedRecord, InvocationLocalStorage
{
    /**
     * Single-bit flags combined into one int and handled through addFlagBits, removeFlagBits and
     * isFlagBitOn; new flags need a free bit.
     */
    public static final int TIMED_OUT_BITMASK = 0x00000001;
    public static final int AGGREGATION_ONLY_BITMASK = 0x00000002;
    public static final int IS_CROSS_VM_TAGGED_MASK = 0x00000004;
    /**
     * Unlike its neighbours, this name has no _BITMASK suffix, but it is still a single flag bit.
     */
    public static final int IS_SQL_EXECUTE = 0x00000008;
    public static final int IS_ON_DEMAND_BITMASK = 0x00000010;
    public static final int HAS_INBOUND_COLORING = 0x00000020;
    public static final int HAS_OUTBOUND_COLORING = 0x00000040;
    public static final int ASYNC_CALL_BITMASK = 0x00000080;

    /**
     * The arguments of this invocation, kept as its invocation attribute ARGUMENT_KEY; null when
     * the invocation carries none.
     */
    public default String getArguments() {
        return getInvAttribute(ARGUMENT_KEY);
    }

    public long getStartTime();

    public long getEndTime();

    public boolean wasExceptionThrown();

    public int getNumberOfExceptions();

    public boolean didTimeOut();

    public boolean isCrossVMTagged();

    public String getCrossVMTxnCorrelator();

    public boolean hasInboundColoring();

    public boolean isForAggregationOnly();

    public boolean isSynthetic();

    public boolean hasOutboundColoring();

    public boolean isSqlExecute();

    public String getSqlStatement();

    public String getSqlParameters();

    public void addFlagBits(int flagBits);

    public void removeFlagBits(int flagBits);

    public boolean isFlagBitOn(int flagBit);

    public long getCpuTime();

    /**
     * How many CPU samples were taken; CPU time is not always captured.
     */
    public long getCpuTimeCount();

    /**
     * Records one invocation. The exception may be null, and timedOut sets the timeout state.
     */
    public void instance(long startTime, long endTime, IExceptionToken exception, boolean timedOut, long cpuTime);

    /**
     * Returns the http equivalent of this method invocation.
     *
     * @return the http equivalent of this method invocation
     */
    public String getTargetURL();

    /**
     * Get the type of the technology we think this instance might refer to.
     */
    public String getTechnologyType();

    public String getOriginalQuery();

    public String getStatus();

    public String getStatusDetails();

    public boolean hasSoapFault();

    public String getSoapFaultCode();

    public String getSoapFaultReason();

    public String getSoapFaultDetail();

    public String getSoapPayload();

    public String getInvAttributeForDisplay(String attributeLabel);

    public String getExceptionStackTrace();

    public String getExceptionType();

    public String getExceptionMessage();

    public String getInstanceId();

    /**
     * NA is distinct from UNKNOWN.
     */
    public enum Status
    {
        SUCCESS,
        FAILURE,
        UNKNOWN,
        NA
    }
}
