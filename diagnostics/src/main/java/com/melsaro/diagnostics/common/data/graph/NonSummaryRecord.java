package com.melsaro.diagnostics.common.data.graph;

/**
 * Marker interface for records that are not {@link SummaryRecord}s.
 */
public interface NonSummaryRecord 
{
}
