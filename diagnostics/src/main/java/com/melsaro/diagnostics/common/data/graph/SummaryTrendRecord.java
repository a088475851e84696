package com.melsaro.diagnostics.common.data.graph;

/**
 * Interface to represent records that can provide aggregate summary, timed
 * summary, and trend info/objects out of their internal state.
 */
public interface SummaryTrendRecord
        extends SummaryRecord, TrendRecord, IAggregateTimedRecord, PersistedRecord {


}
