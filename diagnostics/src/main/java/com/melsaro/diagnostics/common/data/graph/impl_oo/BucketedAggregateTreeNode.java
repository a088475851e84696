/*
 * Holds one node of an aggregate tree whose data is split into buckets. The buckets are kept per
 * granularity in a two-dimensional array, indexed first by granularity index and then by bucket
 * index. Aggregating an incoming tree node first checks that the two nodes' data can combine. It
 * then feeds the incoming record into this node's single inner record, which spreads it over the
 * buckets named by the context's getBucketIndices and creates bucket records on demand. The
 * incoming node's descendants are walked next, creating matching child nodes here and aggregating
 * each source record into its counterpart. The current granularity and bucket indices are read
 * from the context during each call.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

public final class BucketedAggregateTreeNode extends AbstractTreeNode implements
        IBucketedAggregateTreeNode {
    /**
     * Base context that lets every node be aggregated and supplies no listeners; granularities,
     * bucket indices and record creation are left to subclasses.
     */
    public static abstract class DefaultAggregationContext implements IAggregationContext,
            IBucketedAggregationContext {
        // Only the current granularity gets its bucket array up front
        public IAggregateRecord[][] createRecords(IAggregateNode node, INode lookupNode) {
            List<IGranularity> allGranularities = getGranularities();
            IAggregateRecord[][] recordArray = new IAggregateRecord[allGranularities.size()][];

            IGranularity currentGranularity = getCurrentAggregationGranularity();
            int index = currentGranularity.getIndex();
            // Example: three granularities, with the current one at index 1 holding 60 buckets,
            // give [null, array of 60 nulls, null]; the other rows stay null until aggregate,
            // createRecords or createRecord allocates them.
            recordArray[index] = new IAggregateRecord[currentGranularity.getNumberOfBuckets()];

            return recordArray;
        }

        public IAggregateNode createNode(INodeData nodeData, INode lookupNode) {
            return new BucketedAggregateTreeNode(nodeData, lookupNode, this);
        }

        /**
         * Every source node is accepted, so under this context the traverser never answers
         * TOO_DEEP.
         */
        public boolean shouldAggregateNode(ITreeNode treeNode,
                IAggregateLevel parent) {
            return true;
        }

        /**
         * No listeners are supplied; the result is null rather than an empty array.
         */
        public IAggregationListener[] getAggregationListeners() {
            return null;
        }
    }

    /**
     * Contract the bucketed node relies on; any context not implementing it is ignored by the
     * bucket logic.
     */
    public interface IBucketedAggregationContext extends
            IAggregationContext {

        IAggregateRecord[][] createRecords(final IAggregateNode node,
                final INode lookupNode);

        List<IGranularity> getGranularities();

        IGranularity getCurrentAggregationGranularity();

        /**
         * Bucket positions, within the current granularity's row, that the record being aggregated
         * belongs to; each must be below that granularity's bucket count.
         */
        int[] getBucketIndices();

        /**
         * Receives the position in the getBucketIndices array of the bucket being aggregated, and
         * -1 once that bucket is done.
         */
        void setBucketArrayIndex(int bucketArrayIndex);
    }

    /**
     * Single inner record returned by getRecord; aggregating into it fans the data out to the
     * bucket records.
     */
    private final IRecord record;

    /**
     * Laid out as [granularity index][bucket index]; a row is null until its granularity is first
     * used, and a cell is null until a record is created there.
     */
    private final IAggregateRecord[][] records;

    public BucketedAggregateTreeNode(INodeData nodeData,
            IBucketedAggregationContext aggContext) {
        this(nodeData, null, aggContext);
    }

    /**
     * Restores only the base node state and checks the version written by write; bucket records
     * are not stored, so records is null on a node read this way.
     */
    public BucketedAggregateTreeNode(IWritable.DataIn in) throws IOException {
        super(in);
        in.readAndCheckVersion(this);
        records = null;
        // always make an inner aggregate record, even if we have no data.
        record = createFakeRecord(null, null, null);
    }

    /**
     * Writes the base state and then version 1, the order in which the stream constructor reads
     * them back.
     */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeCycloneVersion(1);
    }

    /**
     * Creates the inner record first, then asks the context for the bucket array, passing this
     * node and the lookup node.
     */
    public BucketedAggregateTreeNode(INodeData nodeData, INode lookupNode,
            IBucketedAggregationContext aggContext) {
        super(nodeData);
        record = createFakeRecord(nodeData, lookupNode, aggContext);
        records = aggContext.createRecords(this, lookupNode);
    }

    /**
     * Shares the inner record and the bucket array with copyNode rather than copying them; the
     * inner record stays bound to copyNode, and a bucket written through either node is seen by
     * both.
     */
    public BucketedAggregateTreeNode(BucketedAggregateTreeNode copyNode,
            boolean copyChildren) {
        super(copyNode, copyChildren);
        record = copyNode.record;
        this.records = copyNode.records;
    }

    /**
     * Scratch bit set reused across aggregate calls to mark buckets whose record was created
     * during the current call.
     */
    private BitSet newRecordsFlags = null;

    /**
     * nodeData and the context are not used; the inner record needs only this node and the lookup
     * node.
     */
    private IRecord createFakeRecord(final INodeData nodeData,
            final INode aLookupNode,
            final IBucketedAggregationContext someAggContext) {
        return new InnerAggregateTimedRecord(this, aLookupNode);
    }

    /**
     * Its aggregate does not call the superclass, so incoming data goes only into the enclosing
     * node's bucket records.
     */
    public class InnerAggregateTimedRecord extends
            AggregateTimedRecord {
        /**
         * Passed to the context whenever a bucket record is created; its data also decides whether
         * empty new buckets are dropped.
         */
        public final INode lookupNode ;
        InnerAggregateTimedRecord(final BucketedAggregateTreeNode aNode,
                                  final INode aLookupNode) {
            super(aNode);
            lookupNode = aLookupNode;
        }

        public void aggregate(IRecord aRecord,
                              IAggregationContext aggregationContext) {

            // A context without bucket support leaves the buckets untouched.
            if (aggregationContext instanceof IBucketedAggregationContext) {
                IBucketedAggregationContext aggContext = (IBucketedAggregationContext) aggregationContext;
                IGranularity currentGranularity = aggContext
                        .getCurrentAggregationGranularity();
                int granularityIndex = currentGranularity.getIndex();

                if (records[granularityIndex] == null) {
                    records[granularityIndex] = new IAggregateRecord[currentGranularity
                            .getNumberOfBuckets()];
                }

                // Example: with granularity index 1 and bucket indices {3, 4}, the incoming record
                // is aggregated into records[1][3] and then into records[1][4]; a null incoming
                // record touches neither.
                int[] bucketIndices = aggContext.getBucketIndices();

				BitSet recordsFlags = getNewRecordsFlags(
                        currentGranularity.getNumberOfBuckets());

                for (int i = 0; i < bucketIndices.length; i++) {

                    if(aRecord != null){
                        // create a new bucket if we have no record in that bucket yet.
                        if (records[granularityIndex][bucketIndices[i]] == null) {
                            records[granularityIndex][bucketIndices[i]] = aggContext
                                    .createRecord(BucketedAggregateTreeNode.this, lookupNode);
                            recordsFlags.set(bucketIndices[i], true);
                        }

                        // Lets the bucket record know which entry of bucketIndices it is being
                        // aggregated for.
                        aggContext.setBucketArrayIndex(i);
                            records[granularityIndex][bucketIndices[i]].aggregate(aRecord,
                                    aggregationContext);
                        // if the record is still empty and it was created in this aggregation
                        // for a fragment, purge it to save memory.
                        if (recordsFlags.get(bucketIndices[i]) &&
                            lookupNode != null &&
                            lookupNode.getData() instanceof FragmentData &&
                            records[granularityIndex][bucketIndices[i]] != null &&
                            records[granularityIndex][bucketIndices[i]].getCount() == 0) {
                            records[granularityIndex][bucketIndices[i]] = null;
                        }
                        aggContext.setBucketArrayIndex(-1);
                    }
                }
            }
        }

        /**
         * Reports data presence for the whole enclosing node, not for this record alone.
         */
        public String toString(){
            StringBuffer toString = new StringBuffer("BucketedRecord, has any data: ");
            toString.append(BucketedAggregateTreeNode.this.hasAnyData(null));
            return toString.toString();
        }

        public IRecord createEmptyRecordOfSameType() {
            throw new UnsupportedOperationException("this class is too specialized to implement this properly");
        }

    }

    /**
     * Returns a cleared bit set. BitSet.length() is the highest set bit plus one, so the old set
     * is reused only when it had a bit set at or above length - 1; otherwise a new one is
     * allocated.
     */
    private BitSet getNewRecordsFlags(int length) {
        if(newRecordsFlags != null && length <= newRecordsFlags.length()){
            newRecordsFlags.clear();
        }
        else{
            newRecordsFlags = new BitSet(length);
        }
        return newRecordsFlags;
    }

    /**
     * Makes sure a bucket record exists for each given index in the current granularity,
     * allocating the row if needed and keeping existing records. Unlike the inner record, it
     * passes this node as the lookup node.
     */
    public void createRecords(IAggregationContext aggregationContext,
            int[] bucketIndices) {

        if (aggregationContext instanceof IBucketedAggregationContext) {
            IBucketedAggregationContext aggContext = (IBucketedAggregationContext) aggregationContext;
            IGranularity currentGranularity = aggContext
                    .getCurrentAggregationGranularity();
            int granularityIndex = currentGranularity.getIndex();

            if (records[granularityIndex] == null) {
                records[granularityIndex] = new IAggregateRecord[currentGranularity
                        .getNumberOfBuckets()];
            }

            for (int i = 0; i < bucketIndices.length; i++) {
                if (records[granularityIndex][bucketIndices[i]] == null) {
                    records[granularityIndex][bucketIndices[i]] = aggContext
                            .createRecord(this, this);
                }
            }
        }
    }

    /**
     * Works like createRecords for a single bucket. Returns true if the row or the bucket record
     * was created, and false if both already existed or the context is not bucketed.
     */
    public boolean createRecord(IAggregationContext aggregationContext, int bucketIndex) {

        boolean recordCreated = false;
        if (aggregationContext instanceof IBucketedAggregationContext) {
            IBucketedAggregationContext aggContext = (IBucketedAggregationContext) aggregationContext;
            IGranularity currentGranularity = aggContext
                    .getCurrentAggregationGranularity();
            int granularityIndex = currentGranularity.getIndex();

            if (records[granularityIndex] == null) {
                records[granularityIndex] = new IAggregateRecord[currentGranularity
                        .getNumberOfBuckets()];
                recordCreated = true;
            }

            if (records[granularityIndex][bucketIndex] == null) {
                records[granularityIndex][bucketIndex] = aggContext
                        .createRecord(this, this);
                recordCreated = true;
            }
        }

        return recordCreated;
    }

    public IRecord getRecord() {
        return record;
    }

    /**
     * Returns null when the granularity's row is unallocated or the bucket is empty; bucketIndex
     * must lie inside the row.
     */
    public IRecord getRecord(IGranularity granularity, int bucketIndex) {
        int index = granularity.getIndex();

        if (records[index] != null) {
            return records[index][bucketIndex];
        }
        return null;
    }

    /**
     * Expects the granularity's row to exist already.
     */
    public void removeRecord(IGranularity granularity, int bucketIndex) {
        records[granularity.getIndex()][bucketIndex] = null;
    }

    /**
     * With a null context, scans each allocated row in order and returns true at the first bucket
     * record that has data. A non-null ChildSummaryRecord without data ends the whole scan with
     * false, so later buckets and rows are not checked. With a context, only the record the
     * context gives for this node is asked.
     */
    public boolean hasAnyData(INode.RecordContext context) {
        if (context == null) {
            for (int g = 0; g < records.length; g++) {
                IRecord[] granularity = records[g];
                // granularities without buckets yet have no array
                if (granularity == null) {
                    continue;
                }
                for (int i = 0; i < granularity.length; ++i) {
                    if (null != granularity[i]) {
                        if (granularity[i].hasAnyData(context)) {
                            return(true);
                        }
                        // if this is a summary, ignore the child nodes
                        // and only look at ourself
                        if(granularity[i] instanceof ChildSummaryRecord){
                            return(false);
                        }
                    }
                }
            }
            // no record has any data
            return(false);
        }

        IRecord record = context.getRecord(this);
        if (record != null) {
            return record.hasAnyData(context);
        }
        return false;
    }

    /**
     * Rejects incoming nodes whose data cannot combine with this node's, then aggregates the root
     * record before the children; the traverser maps the root to this node without aggregating it
     * again.
     */
    public void aggregate(ITreeNode inTreeNode,
            IAggregationContext aggregationContext) {
        if (!getData().canAggregate(inTreeNode.getData())) {
            throw new IllegalArgumentException(
                    "Aggregating non-equal nodes: \""
                            + inTreeNode.getData()
                            + "\" ("
                            + inTreeNode.getData().getClass().getName()
                            + ") into \""
                            + getData()
                            + " ("
                            + getData().getClass().getName() + ")");
        }

        ((IAggregateRecord) getRecord()).aggregate(inTreeNode.getRecord(),
                aggregationContext);

        aggregateChildren(inTreeNode, aggregationContext);
    }

    public void aggregateChildren(ITreeNode inTreeNode,
            IAggregationContext aggregationContext) {
        new TreeTraversal(inTreeNode,
                new AggregateChildrenTreeTraverser(aggregationContext));
    }

    /**
     * Tracks, for each visited source node, its counterpart in this tree, so every new child is
     * created under the right parent.
     */
    class AggregateChildrenTreeTraverser implements ITreeTraverser {
        final IAggregationContext context;

        AggregateChildrenTreeTraverser(IAggregationContext context) {
            this.context = context;
        }

        public Level enterNode(ITreeNode treeNode, Level parent) {
            ITreeNode aggregateTreeNode = null;
            // A rejected node gets TOO_DEEP instead of a level, so no counterpart is created for
            // it.
            if (!context.shouldAggregateNode(treeNode, (AggregateLevel) parent)) {
                return TOO_DEEP;
            }
            if (null == parent) {
                // this is the root of the tree, use the target as the aggregate root.
                aggregateTreeNode = BucketedAggregateTreeNode.this;
            }
            else{
                // The parent level carries the counterpart of the source node's parent, and the
                // new child is created under it with the source node's data.
                AggregateLevel level = (AggregateLevel)parent;
                // create a new node in our tree
                aggregateTreeNode = level.aggregateNode.createChildNode(
                        treeNode.getData(), context);
                IAggregateRecord iar = (IAggregateRecord) aggregateTreeNode.getRecord();
                // only aggregate when both nodes have a record
                if (iar != null && treeNode.getRecord() != null) {
                    iar.aggregate(treeNode.getRecord(), context);
                }
            }

            return new AggregateLevel(treeNode, parent, aggregateTreeNode);
        }

        public boolean exitNode(Level level) {
            return false;
        }
    }

    /**
     * Pairs a source-tree level with its counterpart node in this tree; the context sees it
     * through IAggregateLevel.
     */
    class AggregateLevel extends ITreeTraverser.Level implements IAggregationContext.IAggregateLevel {
        ITreeNode aggregateNode;

        public AggregateLevel(ITreeNode treeNode, ITreeTraverser.Level parent, ITreeNode aggregateTreeNode) {
            super(treeNode, parent);
            this.aggregateNode = aggregateTreeNode;
        }

        public ITreeNode getAggregateTreeNode() {
            return aggregateNode;
        }

        public IAggregationContext.IAggregateLevel getParentLevel() {
            return (IAggregationContext.IAggregateLevel) getParent();
        }
    }

    /**
     * Creates a child without an aggregation context.
     */
    public ITreeNode createChildNode(INodeData data) {
        return createChildNode(data, null);
    }

}
