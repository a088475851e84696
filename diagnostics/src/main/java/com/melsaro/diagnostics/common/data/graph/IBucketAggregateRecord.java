package com.melsaro.diagnostics.common.data.graph;

/**
 * This is a marker interface for a record. Mainly used for casting to ensure the correct type of
 * record is placed into a specific bucket.
 */
public interface IBucketAggregateRecord extends IAggregateRecord {
}
