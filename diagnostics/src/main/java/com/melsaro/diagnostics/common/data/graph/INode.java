package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.query.CachedQueryKey;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Interface any node in the tree needs to implement.
 *
 */
public interface INode<T> extends IWritable
{
    /**
     * Get the data being used by this INode
     *
     * @return the data being used by this INode
     */
    public INodeData getData();

    /**
     * Get the record being used for this INode or null
     *
     * @return
     */
    public IRecord getRecord();

    /**
     * Get the number of children under this INode.
     *
     * @return the total number of children under this INode
     */
    public int getChildCount();

    /**
     * Get all of the types of child nodes for this node.  This value is a compilation of all bits set for all
     * the classes from Class#getFlagBit.
     *
     * @see IGraphNode.Type
     * @see IGraphNode#getChildTypes()
     *
     * @return
     */
    public long getChildTypes();

    /**
     * Get the iterator over the children associated with this INode.
     *
     * @return the iterator over the children associated with this INode
     */
    public Iterator<T> getChildIterator();

    /**
     * Get the child iterator over nodes that are of a certain class (i.e. method invocation)
     *
     * @param childClass the class to iterate over
     * @return the child iterator over nodes that are of a certain class
     */
    public Iterator<INode> getChildIterator(Class childClass);

    /**
     * Add a child to this INode.
     *
     * @param child the child node to add to this INode
     * @return true if we successfully added the child node.
     */
    public boolean addChildNode(INode child);

    /**
     * Return whether or not this INode includes data for the record context.
     * A record for a context can be an inbound coloring record if the node has inbound coloring.
     *
     * @param context
     * @return true if we this INode has data for the record context.
     */
    public boolean hasAnyData(RecordContext context);

    /**
     * Get the time since this node has had any data
     *
     * @return the time since this node has had any data
     */
    public byte timeSinceLastData();

    /**
     * Set the time since this node has had any data
     *
     * @param value
     */
    public void setTimeSinceLastData(byte value);

    /**
     * Check to see if this node should be deleted after a reset.
     *
     * @return true if we this node should be deleted after a reset.
     */
    public boolean shouldDeleteAfterReset();

    /**
     * Get the path key associated with this INode.
     *
     * @return the path key associated with this INode
     */
    public long getPathKey();

    /**
     * Set the path key associated with this INode.
     *
     * @param pathKey the path key associated with this INode.
     */
    public void setPathKey(long pathKey);


    /**
     * The record is the thing in charge of collecting data.  The context allows
     * nodes to have multiple records with active data.  Each node may have 1 record
     * per bucket.  The context will help the node in deciding which of its buckets
     * to give the listener.
     */
    public static interface RecordContext
    {
        /**
         * Matchers do not need context, so this is thread safe.
         */
        public final static RecordContext Default = new DefaultRecordContext();

        /**
         * Get the record of an INode based on this context.  If it is bucketed it will deal with its buckets.
         */
        public IRecord getRecord(INode node);

    }

    /**
     * Callback for matched nodes. C is the context type and CDT is the type of cached data.
     */
    public static abstract class RecordMatchListener<C, CDT>
    {
        protected ISymbolManager symbolManager;

        public RecordMatchListener()
        {
        }

        /**
         * Copies only the symbol manager.
         */
        public RecordMatchListener(RecordMatchListener<C, CDT> toCopy)
        {
            this.symbolManager = toCopy.symbolManager;
        }

        public abstract void matchedRecord(INode node, FindNodesTraverser.DepthLevel depthLevel, ArrayList<INode> pathToNode, C recordContext);

        public void matchedNode(INode node, FindNodesTraverser.DepthLevel depthLevel, ArrayList<INode> pathToNode)
        {
        }

        /**
         * Caching is opt-in: listeners that do not override this throw when handed cached data.
         */
        public void acceptCachedData(CDT cachedData) throws InvalidateCacheException
        {
            throw new UnsupportedOperationException("you must override this method to allow your listener to cache the results");
        }

        public CDT getDataToCache(CachedQueryKey cacheKey)
        {
            return null;
        }

        /**
         * Null means the listener does not support caching.
         */
        public RecordMatchListener<C, CDT> createCachingListener()
        {
            return null;
        }

        public RecordMatcher<CDT> getRecordMatcher()
        {
            throw new UnsupportedOperationException();
        }

        public void setSymbolManager(ISymbolManager symbolManager)
        {
            this.symbolManager = symbolManager;
        }

        /**
         * Return true if the listener is interested in scanning the node, meaning it wants to return
         * the node itself, and the chance of getAccessToNodeChildren() returns
         * children that it wants to know about.
         * The listener may return false here if it isn't possible for it to use the node
         * to get the information it wants.
         *
         * @param node
         */
        public boolean shouldMatch(ITreeNode node)
        {
            return true;
        }
    }

    /**
     * Adapts a RecordMatchListener to traversal; it holds a single context, so each traversal
     * needs its own instance.
     */
    public static class RecordMatcher<CDT> extends FindNodesTraverser.IMatchListener.Default<CDT>
    {
        protected RecordContext context;
        protected RecordMatchListener<RecordContext, CDT> recordMatchListener;

        public RecordMatcher(RecordMatchListener recordMatchListener)
        {
            // The listener is required, since every match is forwarded to it.
            if (null == recordMatchListener)
            {
                throw new NullPointerException();
            }

            this.context = new DefaultRecordContext();
            this.recordMatchListener = recordMatchListener;

        }

        public RecordMatchListener<RecordContext, CDT> getRecordMatchListener()
        {
            return recordMatchListener;
        }

        @Override
        public void matched(INode node, FindNodesTraverser.DepthLevel depthLevel, ArrayList<INode> pathToNode)
        {
            recordMatchListener.matchedNode(node, depthLevel, pathToNode);

            // Bucketed nodes need a bucket index this matcher cannot supply, so it fails fast.
            if (node instanceof IBucketedAggregateTreeNode)
            {
                throw new IllegalStateException("Traversed a BucketedAggregateTreeNode.  You must use BucketedRecordTraverseMatchListener instead.");
            }
            else
            {
                handleNode(node, depthLevel, pathToNode);
            }
        }

        @Override
        public CDT getDataToCache(CachedQueryKey cacheKey)
        {
            return recordMatchListener.getDataToCache(cacheKey);
        }

        @Override
        public void acceptCachedData(CDT cachedData) throws InvalidateCacheException
        {
            recordMatchListener.acceptCachedData(cachedData);
        }

        @Override
        public FindNodesTraverser.IMatchListener<CDT> createCachingListener()
        {
            // The listener's createCachingListener can return null, meaning caching is unsupported.
            RecordMatchListener<RecordContext, CDT> cachingListener = recordMatchListener.createCachingListener();
            if (null == cachingListener)
            {
                return null;
            }
            return new RecordMatcher<CDT>(cachingListener);
        }

        /**
         * This method may be over-ridden
         */
        protected void handleNode(INode node, FindNodesTraverser.DepthLevel depthLevel, ArrayList<INode> pathToNode)
        {
            recordMatchListener.matchedRecord(node, depthLevel, pathToNode, context);
        }

        public void setSymbolManager(ISymbolManager symbolManager)
        {
            recordMatchListener.setSymbolManager(symbolManager);
        }
    }
}
