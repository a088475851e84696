package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * Impl-OO implementation of <code>IAggregateTreeNode</code> interface.
 * 
 */
public final class AggregateTreeNode extends AbstractTreeNode 
  implements IAggregateTreeNode
{
    /**
     * AggregationContext used by default. Used when no
     * IAggregationContext is provided to the AggregateTreeNode.
     * Each IAggregateNode or IRecord create its own record.
     */
    public static class DefaultAggregationContext implements
      IAggregationContext
    {

        /**
         * @see IAggregationContext#createRecord(IAggregateNode,INode)
         */
        public IAggregateRecord createRecord(final IAggregateNode owner,
            final INode parent)
        {
            // Every node gets a fresh timed record owned by that node; the parent argument is
            // ignored, so records are never shared between nodes.
            return new AggregateTimedRecord(owner);
        }

        /**
         * @see IAggregationContext#createNode(INodeData, INode)
         */
        public IAggregateNode createNode(final INodeData data,
            final INode parent)
        {
            // Passing this context on means child nodes created through it make their records with
            // the same rules as their parent.
            return new AggregateTreeNode(data, parent, this);
        }

        /**
         * @see IAggregationContext#shouldAggregateNode(ITreeNode,
         *      IAggregateLevel)
         */
        public boolean shouldAggregateNode(final ITreeNode thisNode,
            final IAggregateLevel parentAggregate)
        {
            // Every node is aggregated at every depth, so a traversal using this context is never
            // cut off with TOO_DEEP.
            return true;
        }

        /**
         * @see IAggregationContext#getAggregationListeners()
         */
        public IAggregationListener[] getAggregationListeners()
        {
            // Null here means no listeners; the traverser checks for null before notifying, so no
            // array has to be allocated.
            return null;
        }

        /**
         * @see IAggregationContext#setCurrentAggregateLevel
         *      (IAggregateLevel)
         */
        public void setCurrentAggregateLevel(final IAggregateLevel level)
        {
            // do nothing
        }

        /**
         * @see IAggregationContext#getCurrentAggregateLevel()
         */
        public IAggregateLevel getCurrentAggregateLevel()
        {
            // Nothing is stored by setCurrentAggregateLevel, so this always returns null even
            // during a traversal.
            return null;
        }
    }

    /**
     * Aggregation context that creates metric records for metric data
     * nodes (except for one data type) and timed records otherwise.
     */
    public static class MetricDataAwareAggregationContext
      extends DefaultAggregationContext
    {
        public IAggregateRecord createRecord(final IAggregateNode owner, final INode parent)
        {
            INodeData data = owner.getData();
            // MetricData of node data type LATENCY_METRIC_TYPE falls through to the default timed record, as
            // does any node data that is not MetricData.
            if(data instanceof MetricData && data.getNodeDataType() != INodeData.LATENCY_METRIC_TYPE)
                return new AggregateMetricRecord(owner);
            return super.createRecord(owner, parent);
        }
    }

    /** A default IAggregationContext used when none is provided. */
    public static final IAggregationContext DEFAULT_CREATOR =
      new DefaultAggregationContext();

    /** The aggregate record associated with this AggregateTreeNode. */
    private final IAggregateRecord record;

    /** Version for serialization */
    private static final long serialVersionUID = 1192012080342603748L;

    /**
     * Reads this node from the given input.
     */
    public AggregateTreeNode(IWritable.DataIn in) throws IOException {
       // The read order must mirror write(): superclass state, then the version check, then the
       // record.
       super(in);
       in.readAndCheckVersion(this);
       record = (IAggregateRecord) WritableReader.read(in, this);
    }

    /**
     * @see IWritable#write(IWritable.DataOut) 
     */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        // Version 1 is what the reading constructor checks through readAndCheckVersion; the two
        // must be changed together.
        out.writeCycloneVersion(1);
        WritableReader.write(out, record, "record");
    }

    /**
     * Constructor for AggregateTreeNode.
     * @param data INodeData of the node.
     * @param creator the IAggregationContext to use in creating
     * this nodes record. Might be null if this node will never be
     * sent over the wire.
     */
    public AggregateTreeNode(final INodeData data,
      final IAggregationContext creator)
    {
        // With no parent, the context builds the record with a null parent; the default context
        // ignores it.
        this(data, null, creator);
    }

    /**
     * Constructor for AggregateTreeNode.
     * @param data INodeData of the node.
     * @param parent the parent of this node. Might be null if
     * creator == null or if this node is the root node.
     * @param creator the IAggregationContext to use in creating
     * this nodes record. Might be null if this node will never
     * be sent over the wire.
     */
    public AggregateTreeNode(final INodeData data,
      final INode parent, final IAggregationContext creator)
    {
        super(data);
        // A null creator leaves the record null; aggregate() and the traverser then skip record
        // merging for this node but still walk its children.
        if(null == creator)
            record = null;
        else
            record = creator.createRecord(this, parent);
    }

    /**
     * Copy constructor for AggregateTreeNode. Will copy the record
     * of <code>ditto</code>. Used if a copy/display node is needed.
     * Note: this method will copy <b>all</b> children.
     */
    public AggregateTreeNode(final AggregateTreeNode ditto,
      final INodeData data)
    {
        this(ditto, data, true);
    }

    /**
     * Copy constructor for AggregateTreeNode. Will copy the record
     * of <code>ditto</code>. Used if a copy/display node is needed.
     */
    public AggregateTreeNode(final AggregateTreeNode ditto,
      final INodeData data, final boolean copyChildren)
    {
        super(ditto, data, copyChildren);
        // The record reference is shared with ditto, not cloned, so aggregating into either node
        // changes the other's totals.
        record = ditto.record;
    }

    /**
     * Copy constructor for AggregateTreeNode. Will copy the data and record
     * of <code>ditto</code>. Used if a copy/display node is needed.
     */
    public AggregateTreeNode(final AggregateTreeNode ditto,
      final boolean copyChildren)
    {
        super(ditto, copyChildren);
        // Same sharing as above: data and record both come from ditto, so both nodes see later
        // aggregation into the record.
        record = ditto.record;
    }

    /**
     * @see ITreeNode#getRecord()
     */
    public IRecord getRecord()
    {
        return record;
    }

    /**
     * @see IAggregateNode#aggregate(ITreeNode,IAggregationContext)
     */
    public void aggregate(
      final ITreeNode node,
      IAggregationContext context)
    {
        // Aggregation is refused before anything changes when the data says the two nodes cannot
        // be combined, so a failed call leaves this node untouched.
        if(!getData().canAggregate(node.getData()))
            throw new IllegalArgumentException("Aggregating non-equal " +
              "nodes: \"" + node.getData().getDisplayName() + "\" " +
              "(" + node.getData().getClass().getName() + ") " +
              "into \"" + getData().getDisplayName() + " (" +
              getData().getClass().getName() + ")");
        // A null context falls back to the shared default, which makes a fresh timed record for
        // each child it creates.
        if(null == context)
            context = DEFAULT_CREATOR;
        // Record merging is skipped when either side has no record, but the children are still
        // aggregated below.
        if(getRecord() != null && node.getRecord() != null) {
	        ((IAggregateRecord)getRecord()).aggregate(node.getRecord(), context);
        }
        // Children are walked even when neither node has a record, so a record-less root can still
        // collect a full tree.
        aggregateChildren(node, context);
    }

    /**
     * @see IAggregateNode#aggregateChildren(ITreeNode, IAggregationContext)
     */
    public void aggregateChildren(
      final ITreeNode node, final IAggregationContext context)
    {
        // The traversal runs inside the TreeTraversal constructor; the object is not kept, only
        // its effect on this node's children.
        new TreeTraversal(node,
          new AggregateChildTreeTraverser(this, context));
    }
    
    /**
     * @see IAggregateNode#createChildNode(INodeData)
     */
    public ITreeNode createChildNode(final INodeData childData)
    {
        // Children created without a context get the default one, so they receive timed records
        // whatever record type this node has.
        return createChildNode(childData, DEFAULT_CREATOR);
    }

    /**
     * Extension of Level which stores a reference to the
     * AggregateTreeNode currently being created during traversal.
     */
    public static class AggregateLevel extends ITreeTraverser.Level
      implements IAggregationContext.IAggregateLevel
    {
        /**
         * Reference to the aggregate node.
         */
        public IAggregateTreeNode aggregateNode;

        /**
         * Constructor for AggregateLevel.
         * @param node the current ITreeNode being evaluated for traversal.
         * @param parent the parent Level which represents the last valid
         * ITreeNode traversed.
         * @param aggregate the current IAggregateTreeNode being evaluated.
         */
        public AggregateLevel(final ITreeNode node,
          final ITreeTraverser.Level parent, final IAggregateTreeNode aggregate)
        {
            super(node, parent);
            this.aggregateNode = aggregate;
        }

        /**
         * @see IAggregationContext.IAggregateLevel#getAggregateTreeNode()
         */
        public IAggregateTreeNode getAggregateTreeNode()
        {
            return aggregateNode;
        }

        /**
         * @see IAggregationContext.IAggregateLevel#getParentLevel()
         */
        public IAggregationContext.IAggregateLevel getParentLevel()
        {
            // The cast holds only while every level in the chain is an AggregateLevel, as the
            // traverser below creates them.
            return (IAggregationContext.IAggregateLevel)getParent();
        }
    }

    /**
     * An <code>ITreeTraverser</code> which aggregate a node into
     * the current <code>IAggregateNode</code> using the provided
     * <code>IAggregationContext</code>.
     */
    public static class AggregateChildTreeTraverser
      implements ITreeTraverser
    {
        /** IAggregationContext to use in aggregation and creation. */
        protected final IAggregationContext context;

        /** The IAggregateTreeNode at the top of the child tree. */
        private IAggregateTreeNode thisTreeNode;

        /**
         * Constructor for AggregateChildTreeTraverser.
         * @param aggregateTreeNode the IAggregateTreeNode to use as the top
         * of the child tree.
         * @param context the IAggregationContext to use in aggregation
         * and creation.
         */
        public AggregateChildTreeTraverser(
          final IAggregateTreeNode aggregateTreeNode,
            final IAggregationContext context)
        {
            this.thisTreeNode = aggregateTreeNode;
            this.context = context;
        }

        /**
         * @see ITreeTraverser#enterNode(ITreeNode, Level)
         */
        public Level enterNode(final ITreeNode thisNode, final Level parent)
        {
            final IAggregateTreeNode newAggregateNode;
            // The cast assumes any non-null parent level was made by this traverser; a null parent
            // marks the root of the traversed tree.
            if(!context.shouldAggregateNode(
              thisNode, (AggregateLevel)parent))
                return TOO_DEEP;
            // The root of the traversed tree maps onto the node that started the aggregation; it
            // is not copied, and its record was already merged by aggregate().
            if(null == parent)
            {
                newAggregateNode = thisTreeNode;
            }
            else
            {
                final AggregateLevel parentAggLevel =
                  (AggregateLevel)parent;

                // The level is published first so the context can see where the new child goes
                // while creating it.
                context.setCurrentAggregateLevel(parentAggLevel);
                newAggregateNode =
                  (IAggregateTreeNode)
                    parentAggLevel.aggregateNode.createChildNode(
                      thisNode.getData(), context);

                // A null child means the context declined this node; SKIP leaves its subtree out
                // rather than failing.
                if(null == newAggregateNode)
                    return SKIP;
                // else we have a child to aggregate into

                aggregateRecord(newAggregateNode, thisNode);
            }

            // notify listeners
            final IAggregationContext.IAggregationListener listeners[] =
              context.getAggregationListeners();
            // Listeners run after the child record has been merged, so preAggregation sees the
            // updated record.
            if(null != listeners)
                for(int i=0;i<listeners.length;i++)
                    listeners[i].preAggregation(
                      context, thisNode, newAggregateNode);
            // The new level carries the aggregate node so the children of thisNode are created
            // under it.
            return new AggregateLevel(thisNode, parent, newAggregateNode);
        }

        protected void aggregateRecord(IAggregateTreeNode newAggregateNode, ITreeNode thisNode) {
            IAggregateRecord iar = (IAggregateRecord)newAggregateNode.getRecord();
	        // Merging is skipped when either side has no record; the child node is still created.
	        if(iar != null && thisNode.getRecord() != null)
	            iar.aggregate(
	              thisNode.getRecord(),
	              context);
        }

        /**
         * @see ITreeTraverser#exitNode(Level)
         */
        public boolean exitNode(final Level level)
        {
            // The context is reset to the level being left, so listeners see this level as current
            // while postAggregation runs.
            context.setCurrentAggregateLevel((AggregateLevel)level);
            // notify listeners that we have aggregated
            // a child into our tree
            final IAggregationContext.IAggregationListener listeners[] =
              context.getAggregationListeners();
            if(null != listeners)
                for(int i=0;i<listeners.length;i++)
                    listeners[i].postAggregation(
                      context,
                      level.getNode(),
                      ((AggregateLevel)level).getAggregateTreeNode());
            // Returning false on every node means exitNode never ends the traversal early.
            return false;
        }
    }

    /**
     * Returns this so calls can be chained while building trees.
     */
    public AggregateTreeNode addChildNodes(AggregateTreeNode ... nodes) {
        ITreeNode.Helper.addChildNodes(this, nodes);
        return this;
    }

}
