/*
 * Holds a set of Summary objects as a query result, serializes them as base fields, version 1, a
 * count and then the items, and merges other summary results into itself by unique key. Every
 * merge ends by recomputing latency contribution: when two or more summaries carry a TimedSummary
 * latency contribution record and all share one parent path, each record is given the combined
 * count and total. setContribValues is public and can also be run on its own.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TimedSummary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Trend summary query result contains the set of trend Summaries.
 * Use its <code>getTrendSummaries</code> accessor to get to the
 * resulting summaries.
 */
public class TrendSummaryQueryResult extends QueryResult {
    /** The serialized form's own, kept since setContribValues became public. */
    private static final long serialVersionUID = -2426488829220323675L;
    /**
     * The caller's set, kept by reference; getTrendSummaries exposes it, and collateResult and
     * setContribValues change it and its members.
     */
    private Set<Summary> trendSummaries;
    /** A context useful for collating Summary to Summary */
    private final static IAggregationContext COLLATION_CONTEXT = new Summary.ICollationContext() {

        public IAggregateRecord createRecord(IAggregateNode node, INode parent) {
            throw new UnsupportedOperationException();
        }

        public IAggregateNode createNode(INodeData nodeData, INode parent) {
            throw new UnsupportedOperationException();
        }

        public boolean shouldAggregateNode(ITreeNode treeNode, IAggregationContext.IAggregateLevel parentLevel) {
            throw new UnsupportedOperationException();
        }

        public IAggregationContext.IAggregationListener[] getAggregationListeners() {
            throw new UnsupportedOperationException();
        }

        public void setCurrentAggregateLevel(IAggregationContext.IAggregateLevel level) {
            throw new UnsupportedOperationException();
        }

        public IAggregationContext.IAggregateLevel getCurrentAggregateLevel() {
            throw new UnsupportedOperationException();
        }
    };

    public TrendSummaryQueryResult(Set<Summary> trendSummaries) {
        this.trendSummaries = trendSummaries;
    }

    public TrendSummaryQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        // Checks the version written by write before reading the count and summaries, so the read
        // order matches the write order.
        input.readAndCheckVersion(TrendSummaryQueryResult.this);
        int trendCount = input.readInt();
        trendSummaries = new HashSet<Summary>();
        for (int i = 0; i < trendCount; ++i) {
            trendSummaries.add((Summary) WritableReader.read(input, null));
        }
    }

    /**
     * Lists each summary's data on its own line, in the order the set iterates.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer("TrendSummaryQueryResult: \n");
        for (Summary summary : trendSummaries) {
            ret.append("  summary -> ");
            ret.append(summary.getData());
            ret.append("\n");
        }
        return ret.toString();
    }

    @Override
    public Class getWritableClass() {
        // Returns the runtime class, so a subclass reports itself rather than this class.
        return getClass();
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
        output.writeInt(trendSummaries.size(), "trendSummariesSize");
        if (trendSummaries.size() > 0) {
            for (Summary summary : trendSummaries) {
                WritableReader.write(output, summary, "summary");
            }
        }
    }

    public Set<Summary> getTrendSummaries() {
        return trendSummaries;
    }


    public Serializable getOldSerializedObject() {
        return (Serializable) trendSummaries;
    }

    /**
     * TrendSummaryQueryResults can be collated.
     *
     * @return true
     */
    public boolean isCollatable() {
        return true;
    }

    /**
     * Throws IllegalArgumentException for any other result type. Matching summaries are aggregated
     * in place; unmatched ones go into this set and the map, so a later summary in the other set
     * with the same key aggregates into the one just added.
     */
    public void collateResult(IQueryResult otherResult) {
        if (!(otherResult instanceof TrendSummaryQueryResult)) {
            throw new IllegalArgumentException("Can not collate ' "
                    + otherResult.getClass() + "' into '" + getClass() + "'");
        }
        Set<Summary> otherResults = ((TrendSummaryQueryResult) otherResult).getTrendSummaries();
        //use a map to collate the unique keys .... full key is used.
        HashMap<EntityKey, Summary> trendSummariesHM = new HashMap<EntityKey, Summary>();
        for (Summary summary : this.trendSummaries) {
            trendSummariesHM.put(summary.getUniqueKey(), summary);
        }
        Summary trendSummary;
        for (Summary otherSummary : otherResults) {
            trendSummary = trendSummariesHM.get(otherSummary.getUniqueKey());
            if (trendSummary != null) {
                trendSummary.aggregate(otherSummary, COLLATION_CONTEXT);
            } else {
                this.trendSummaries.add(otherSummary);
                trendSummariesHM.put(otherSummary.getUniqueKey(), otherSummary);
            }
        }
        // Runs after the merge so the sums it builds cover every summary, including the ones just
        // added.
        setContribValues();
    }

    /**
     * Recalculates the latency contribution values of the summaries. If at least two
     * latency contribution records are found and they all share the same parent path,
     * each of them uses the summed totals and counts of all of them.
     */
    public void setContribValues() {
        // foundContrib counts the records seen before any parent mismatch, and the two sums cover
        // those same records.
        int foundContrib = 0;
        long sumOfChildrenTotals = 0;
        long sumOfChildrenCounts = 0;
        boolean sameParents = true;
        String parentPath = "";
        //check all the summaries for the sum of children contribution, its count
        // and the parent for each record
        for (Summary trendSummary : trendSummaries) {
            IRecord recordForContrib = trendSummary.getRecordForMetric(Metric.getMetric(Metric.Type.LATENCY_CONTRIBUTION, "latency"));
            // Only TimedSummary records count; a summary without the latency contribution metric
            // is skipped and plays no part in the parent check.
            if (recordForContrib != null && recordForContrib instanceof TimedSummary) {
                ++foundContrib;
                sumOfChildrenTotals += ((TimedSummary) recordForContrib).getValue();
                sumOfChildrenCounts += ((TimedSummary) recordForContrib).getCount();
                //create the parent key
                NodeDataPathKey parentPathKey = new NodeDataPathKey(trendSummary.getPath(), trendSummary.getPath().size() - 1);
                //and compare it
                if (parentPath.length() == 0) {
                    parentPath = parentPathKey.toString();
                } else if (!parentPath.equals(parentPathKey.toString())) {
                    // The first record under a different parent ends the scan, and the method then
                    // returns without changing any record.
                    sameParents = false;
                    break;
                }
            }
        }
        //all contributions must share the same parent
        if (!sameParents) {
            return;
        }
        //we better have at least two contributions
        if (foundContrib >= 2) {
            // Reached only with two or more records under one parent. Example: values 30 and 70
            // with counts 2 and 3 give every record a count of 5 and a total of 100; the call
            // takes counts before totals. With a single record nothing changes.
            for (Summary trendSummary : trendSummaries) {
                IRecord recordForContrib = trendSummary.getRecordForMetric(Metric.getMetric(Metric.Type.LATENCY_CONTRIBUTION, "latency"));
                if (recordForContrib != null && recordForContrib instanceof TimedSummary) {
                    ((TimedSummary) recordForContrib).useContributionFromSumOfChildren(sumOfChildrenCounts, sumOfChildrenTotals);
                }
            }
        }
    }
}
