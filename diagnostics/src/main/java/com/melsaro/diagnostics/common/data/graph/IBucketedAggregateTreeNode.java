/*
 * Extends aggregate tree nodes so each holds one record per granularity and bucket index, and
 * supplies the context and matcher used to reach those records during a tree traversal.
 * BucketedRecordMatcher owns one DefaultBucketedRecordContext. For each bucketed node, it resolves
 * its fixed start time to a bucket index, writes that index into the context and passes the
 * context to the listener. The listener's getRecord call then reads that node's record for the
 * granularity and index. Non-bucketed nodes reach the listener with the context unchanged, and its
 * getRecord falls back to the node's plain record.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.util.ArrayList;

public interface IBucketedAggregateTreeNode extends IAggregateTreeNode
{
    /**
     * Returns the record held for this granularity and bucket index; the matcher below treats a
     * null result as no data in that bucket.
     */
    public IRecord getRecord(IGranularity granularity, int bucketIndex);

    public void removeRecord(IGranularity granularity, int bucketIndex);



    /**
     * A record context that also carries a granularity and bucket index, so one listener can read,
     * and drop, per-bucket records.
     */
    public static interface BucketedRecordContext extends INode.RecordContext
    {

        public int getBucketRecordIndex();

        IGranularity getGranularity();

        /**
         * Gets the trend manager for this bucket in this context
         */
        public ITrendManager getTrendManager();

        public void removeRecord(IBucketedAggregateTreeNode node);

        /**
         * Mutable: bucketRecordIndex can change between calls, which lets one context instance be
         * reused across buckets and nodes.
         */
        public static class DefaultBucketedRecordContext extends DefaultRecordContext implements BucketedRecordContext
        {
            protected IGranularity granularity;
            protected int bucketRecordIndex;

            public DefaultBucketedRecordContext(IGranularity granularity, int bucketRecordIndex)
            {
                this.granularity = granularity;
                this.bucketRecordIndex = bucketRecordIndex;
            }

            public int getBucketRecordIndex()
            {
                return bucketRecordIndex;
            }

            public void setBucketRecordIndex(int bucketRecordIndex)
            {
                this.bucketRecordIndex = bucketRecordIndex;
            }

            public IGranularity getGranularity()
            {
                return granularity;
            }

            @Override
            public IRecord getRecord(INode node)
            {
                IRecord record;
                // Bucketed nodes are read by granularity and the current bucket index; any other
                // node gets the default record lookup.
                if (node instanceof IBucketedAggregateTreeNode)
                {
                    IBucketedAggregateTreeNode bucketNode = (IBucketedAggregateTreeNode) node;
                    record = bucketNode.getRecord(getGranularity(), getBucketRecordIndex());
                }
                else
                {
                    record = super.getRecord(node);
                }

                return record;
            }

            public ITrendManager getTrendManager()
            {
                // The trend manager is looked up for the current index on every call, so it
                // follows any later change to bucketRecordIndex.
                return granularity.getTrendManager(bucketRecordIndex);
            }

            public void removeRecord(IBucketedAggregateTreeNode bucketNode)
            {
                bucketNode.removeRecord(granularity, bucketRecordIndex);
            }

            @Override
            public String toString()
            {
                return "granularity: " + granularity + " bucket index: " + bucketRecordIndex;
            }
        }
    }

    /**
     * Traversal listener for trees that contain bucketed nodes; the plain RecordMatcher throws
     * IllegalStateException on such nodes, so this class must be used instead.
     */
    public static class BucketedRecordMatcher<CDT> extends INode.RecordMatcher<CDT>
    {
        protected final IGranularity granularity;
        protected final long bucketStartTime;

        public BucketedRecordMatcher(INode.RecordMatchListener recordMatchListener, IGranularity granularity, long startTime)
        {
            super(recordMatchListener);
            this.granularity = granularity;
            // Index 0 is only the starting value; handleBucketRecord overwrites it before any
            // bucketed node reaches the listener.
            context = new BucketedRecordContext.DefaultBucketedRecordContext(granularity, 0);
            bucketStartTime = startTime;
        }

        @Override
        public void matched(INode node, FindNodesTraverser.DepthLevel level, ArrayList<INode> pathToNode)
        {
            // matchedNode fires for every node, before any record lookup, even when the bucket
            // later turns out to be missing or empty.
            recordMatchListener.matchedNode(node, level, pathToNode);
            if (node instanceof IBucketedAggregateTreeNode)
            {
                IBucketedAggregateTreeNode bucketNode = (IBucketedAggregateTreeNode) node;
                handleBucketedNode(bucketNode, level, pathToNode);
            }
            else
            {
                handleNode(node, level, pathToNode);
            }
        }

        @Override
        public FindNodesTraverser.IMatchListener<CDT> createCachingListener()
        {
            // The copy keeps the same granularity and start time so cached results map to the same
            // bucket. A null caching listener means caching is unsupported.
            INode.RecordMatchListener<INode.RecordContext, CDT> cachingListener = recordMatchListener.createCachingListener();
            if (null == cachingListener)
            {
                return null;
            }
            return new BucketedRecordMatcher<CDT>(cachingListener, granularity, bucketStartTime);
        }

        @Override
        protected void handleNode(INode node, FindNodesTraverser.DepthLevel level, ArrayList<INode> pathToNode)
        {
            // Non-bucketed nodes get the context as it stands, whose getRecord falls back to the
            // node's plain record.
            recordMatchListener.matchedRecord(node, level, pathToNode, context);
        }

        protected void handleBucketedNode(IBucketedAggregateTreeNode node, FindNodesTraverser.DepthLevel level, ArrayList<INode> pathToNode)
        {
            try {
                // The fixed start time is mapped to a bucket index again at each node; when the
                // granularity no longer has that bucket, the exception ends handling for this node
                // only and the traversal goes on.
                int recordIndex = ((BucketedRecordContext.DefaultBucketedRecordContext) context).getGranularity().getBucketRecordIndex(bucketStartTime);
                handleBucketRecord(recordIndex, node, level, pathToNode);
            } catch (IGranularity.NoSuchBucketException e) {
                //ignored - if the bucket is no longer around, no action is required
            }
        }

        /**
         * This method may be over-ridden for instances where you only want to handle nodes
         * which fall within a known set of bucket indices.
         */
        protected void handleBucketRecord(int recordIndex, IBucketedAggregateTreeNode node, FindNodesTraverser.DepthLevel level, ArrayList<INode> pathToNode)
        {
            ((BucketedRecordContext.DefaultBucketedRecordContext)context).bucketRecordIndex = recordIndex;
            // The index was just stored in the shared context, so this lookup and the listener's
            // own context.getRecord read the same bucket; the value stays set until the next
            // bucketed node overwrites it.
            IRecord record = node.getRecord(((BucketedRecordContext)context).getGranularity(), ((BucketedRecordContext.DefaultBucketedRecordContext)context).getBucketRecordIndex());
            // Nodes with no record in this bucket are skipped, so matchedRecord only sees buckets
            // that hold data.
            if (record != null)
            {
                recordMatchListener.matchedRecord(node, level, pathToNode, context);
            }
        }
    }
}
