/*
 * Summary record for an aggregate node that holds no values of its own: both whether it has data
 * and what its summary contains come from the node's children. hasAnyData checks the children,
 * either all of them or only those with MetricData depending on the node data. When there is data,
 * createOrUpdateSummary gathers a summary from each MetricData child's record, looked up in the
 * record context, and wraps them all in one MultipleRecordSummary.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.NonSummaryRecord;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.SummaryRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ChildSummaryRecord extends AggregateRecord
        implements SummaryRecord {

    public ChildSummaryRecord() {
        this((INode) null);
    }

    public ChildSummaryRecord(INode node) {
        super(node);
    }

    /**
     * Load from DataIn and attach to the given node
     */
    public ChildSummaryRecord(IWritable.DataIn in, INode aNode) throws IOException {
        super(in, aNode);

        in.readAndCheckVersion(this);
    }

    /**
     * Writes the base state and then version 1, matching the reading constructor.
     */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeCycloneVersion(1);
    }

    /**
     * Returns aSummary unchanged, possibly null, when there is no data. Only the last status
     * record among the children is kept, and its summary is appended after every metric summary. A
     * given summary absorbs the new one and is returned; otherwise the new one is returned.
     */
    public Summary createOrUpdateSummary(Summary aSummary, IBucketedAggregateTreeNode.BucketedRecordContext recordContext) {
        if (hasAnyData(recordContext)) {
            Iterator<INode> i = getNode().getChildIterator(MetricData.class);
            ArrayList<IRecord> metrics = new ArrayList<IRecord>();
            IStatusRecord statusRecord = null;
            while (i.hasNext()) {
                INode child = i.next();
                IRecord record = recordContext.getRecord(child);
                if (null == record) {
                    continue;
                } else if (record instanceof IStatusRecord) {
                    statusRecord = (IStatusRecord) record;
                } else {
                    Summary summary = getSummary(record, recordContext);
                    if (null != summary) {
                        metrics.add(summary);
                    }
                }
            }
            if (null != statusRecord) {
                Summary statusSummary = getSummary(statusRecord, recordContext);
                if (null != statusSummary) {
                    metrics.add(statusSummary);
                }
            }

            if (aSummary != null) {
                aSummary.aggregate( new MultipleRecordSummary(metrics.iterator(),getData()), null );
                return aSummary;
            } else {
                return new MultipleRecordSummary(metrics.iterator(),getData());
            }
        }
        return aSummary;
    }

    /**
     * Checks Summary before SummaryRecord, so a record that is both is used as is. A nested
     * summary record builds a fresh summary, non-summary records give null, and any other type
     * throws.
     */
    private Summary getSummary(IRecord record, IBucketedAggregateTreeNode.BucketedRecordContext recordContext) {
        if(record instanceof Summary){
            return (Summary) record;
        }
        else if(record instanceof SummaryRecord){
            SummaryRecord sr = (SummaryRecord) record;
            return sr.createOrUpdateSummary(null, recordContext);
        }
        else if(record instanceof NonSummaryRecord){
            return null;
        }

        throw new IllegalStateException("Unable to create a summary from " +
                record.getClass());
    }

    /**
     * The record's node must be an IAggregateNode. Returns true at the first child with data in
     * the given context, and false when there are no children.
     */
    public boolean hasAnyData(INode.RecordContext recordContext) {
        IAggregateNode node = (IAggregateNode) getNode();
        Iterator<INode> children = null;
        INodeData nodeData = getData();
        if (nodeData.checkChildrenForData()) {
            children = node.getChildIterator();
        } else {
            children = node.getChildIterator(MetricData.class);
        }
        while (children.hasNext()) {
            INode child = children.next();
            if (child.hasAnyData(recordContext)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public final IRecord createEmptyRecordOfSameType() {
        throw new UnsupportedOperationException("this class is too specialized to properly implement this method");
    }

}
