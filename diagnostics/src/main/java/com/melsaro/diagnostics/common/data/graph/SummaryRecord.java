package com.melsaro.diagnostics.common.data.graph;

/**
 * Implemented by records that can fold their data into a per-node summary, one bucket at a time.
 */
public interface SummaryRecord {

    /**
     * Creates or updates an existing summary with data from this record.
     *
     * @param existingSummary previously created summary for the corresponding node.
     * May be null for uninitialized nodes.
     * @param ctx a bucket level context object
     * @return a new or updated summary object
     */
    Summary createOrUpdateSummary(Summary existingSummary,
                                  IBucketedAggregateTreeNode.BucketedRecordContext ctx);
}
