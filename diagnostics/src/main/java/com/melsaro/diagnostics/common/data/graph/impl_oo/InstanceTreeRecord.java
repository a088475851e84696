/*
 * Holds one captured instance tree together with its start time, its total time (kept in the
 * inherited value field) and an integer tag that setInstance derives from the tree's "ffe+"
 * attribute. setInstance fills all of these from an IInstanceNode, and reset clears them. write
 * and the reading constructor move the same fields in the same order: superclass fields, a version
 * marker, startTime, treeTag, then the tree. The tree-type queries cast the backing node's data to
 * TreeData. Every aggregation, statistics and selection method throws
 * UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceSelection;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.NonSummaryRecord;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * Record holding a single instance tree. The tree type queries expect the backing node's data to be a
 * TreeData; the aggregation methods are not supported.
 */
public class InstanceTreeRecord
        extends Record
        implements NonSummaryRecord, IAggregateTimedRecord, IInstanceSelection {

    /**
     * Zero means the record is empty: reset sets it to 0, and hasAnyData and releaseStaleData both
     * test it.
     */
    protected long startTime;
    /**
     * Code returned by ExceptionEncoder.codeFor for the tree's "ffe+" attribute; it is exposed
     * through getFragmentFirstExceptionCode.
     */
    protected int treeTag;

    /** The actual tree. **/
    protected IInstanceNode actualTree;

    public InstanceTreeRecord(INode node) {
        super(node);
    }

    /**
     * The field order here must match the reading constructor exactly, or every field after a
     * mismatch is read from the wrong bytes.
     */
    public void write(IWritable.DataOut output)
        throws IOException {

        super.write(output);
        // The version marker comes after the superclass fields and before this class's own fields,
        // so the reading constructor can check it at the same position.
        output.writeVersion();
        output.writeLong(startTime, "startTime");

        // cross-vm context start
        output.writeInt(treeTag, "treeTag");
        // cross-vm context end

        output.getTokenizer().writeStructure(output, actualTree, "actualTree");
    }


    public InstanceTreeRecord(IWritable.DataIn input, INode node)
        throws IOException {

        super(input, node);
        // The version that is read back decides which optional fields follow in the stream.
        byte version = input.readAndCheckVersion(this);
        startTime = input.readMicrosecondTimestamp();

        // Streams below version 11 carry no tag, so treeTag keeps its default of 0.
        if (version >= 11) {
            // cross-vm context start
            treeTag = input.readInt();
            // cross-vm context end
        }

        // The cast assumes the stream holds an IInstanceNode at this position; any other type
        // fails with ClassCastException.
        actualTree = (IInstanceNode) WritableReader.read(input, node);
    }


    /**
     * The context is ignored; a record counts as holding data only when startTime is positive.
     */
    public boolean hasAnyData(INode.RecordContext recordContext) {
        return startTime > 0;
    }


    public void reset() {
        super.reset();
        startTime = 0;
        treeTag = 0;
        actualTree = null;
    }


    /**
     * Returns the larger of startTime and timestamp, and clears the record when it is the older
     * one. For example, startTime 500 with timestamp 1000 resets the record and returns 1000,
     * while startTime 1500 returns 1500 and keeps the record.
     */
    public long releaseStaleData(long timestamp) {
        if (startTime < timestamp) {
            reset();
            return timestamp;
        }
        return startTime;
    }


    public long getStartTime() {
        return startTime;
    }


    public long getTotalTime() {
        // The total time is the inherited value, which setInstance takes from the tree; any
        // fractional part is dropped by the cast.
        return (long) getValue();
    }


    public long getEndTime() {
        // The end time is inclusive: a start of 100 with a total of 50 gives 149.
        return getStartTime() + getTotalTime() - 1;
    }


    public IRecord createEmptyRecordOfSameType() {
        throw new java.lang.UnsupportedOperationException("this class is too specialized to implement this properly");
    }


    // cross-vm context start
    public boolean isCrossVMTagged() {
        // Throws ClassCastException if the node's data is not a TreeData; this holds for every
        // tree-type query below.
        TreeData treeData = (TreeData)getData();
        return treeData.getType() == Metric.Type.TAGGED_TREE;
    }

    /**
     * instance tree records take the type of the backing node's metric data.
     * 
     * @return true if that type is the on-demand tree type
     */
    public boolean isOnDemandTagged() {
    	TreeData treeData = (TreeData)getData();
        return treeData.getType() == Metric.Type.ON_DEMAND_TREE;
    }

    public boolean hasSoapFault() {
        TreeData treeData = (TreeData)getData();
        // The metric type itself decides whether it counts as a SOAP fault tree type.
        return treeData.getType().isSoapFaultTreeType();
    }

    public String getSoapFaultCode() {
        TreeData treeData = (TreeData)getData();
        // The fault code is the metric type's key; nothing checks hasSoapFault first.
        return treeData.getType().getKey();
    }
    
    public int getFragmentFirstExceptionCode() {
        // Returns 0 after reset, and also when the record was read from a stream below version 11.
        return treeTag;
    }


    public void instanceSelected(InstanceTreeRecord instanceTree, boolean crossVM, IInstanceNode instanceTreeData) {
        // Selection has to go through an external selector, because this record lacks the
        // surrounding context.
        throw new UnsupportedOperationException("This record doesn't have enough context to handle this properly, InstanceTreeSelector should be handling this.");
    }


    public void postProcessSelectedInstance(long timeAdjustment, IDBConnectionStringMask dbConnectionStringMask) {
        throw new UnsupportedOperationException("This record doesn't have enough context to handle this properly, InstanceTreeSelector should be handling this.");
    }


    /**
     * Set the actual tree.
     */
    public void setActualTree(IInstanceNode actualTree) {
        this.actualTree = actualTree;
    }


    public void setInstance(IInstanceNode instanceTreeData) {
        // The total time is stored as the record's value, which getTotalTime and getEndTime later
        // read back.
        value = instanceTreeData.getTotalTime();
        startTime = instanceTreeData.getStartTime();
        String exceptionType = instanceTreeData.getInvAttribute("ffe+");

        // The encoder's result for the attribute value is stored unchanged, so write and the
        // reading constructor carry the same tag.
        treeTag = ExceptionEncoder.codeFor(exceptionType);
        actualTree = instanceTreeData;
    }
    // cross-vm context end


    public IInstanceNode getInstance() {
        return actualTree;
    }


    // AggregateTimedRecord
    public void incrementTimeouts(long value) {
        // This and every aggregation or statistics accessor below throw, so callers must not treat
        // this record as a real aggregate.
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public void aggregate(IRecord record, IAggregationContext ctx) {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public void aggregate(double value, long count, double min, double max) {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getAverage() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getMaximum() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getMinimum() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getCount() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public void aggregate(long time, long count, long exceptionCount, long totalTimeouts, int minimumInstanceTime,
                            int maximumInstanceTime, double sumTimesSquared, long cpuTime, long cpuTimeCount) {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public void aggregateInstance(long time, long exceptionCount, long totalTimeouts, long cpuTime, long cpuTimeCount) {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getAverageCpuTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getCpuTimeCount() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getStdDev() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getRelativeStdDev() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getSumTimesSquared() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getTotalTimeouts() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getExceptionCount() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public double getAverageExclusiveCpuTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getExclusiveCpuTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getDescendantCpuTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public long getTotalCpuTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }
    
    public long getExclusiveTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }
    
    public long getDescendantTime() {
        throw new java.lang.UnsupportedOperationException("Not implemented.");
    }


    public INode getActualTree() {
        // Returns the same tree as getInstance, but typed as an INode.
        return actualTree;
    }
}
