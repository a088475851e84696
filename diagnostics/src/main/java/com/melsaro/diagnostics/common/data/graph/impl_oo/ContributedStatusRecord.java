package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.IContributingNodes;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.util.List;

/**
 * Status record whose status is taken from the worst child or, when a level with a parent is
 * given, from the worst contributing node, which is recorded along with it.
 */
public class ContributedStatusRecord extends StatusRecord implements Summary
{
    private static final long serialVersionUID = 6595149510342056509L;

    public ContributedStatusRecord(final INode node)
    {
        super( node );
    }

    public ContributedStatusRecord(final IWritable.DataIn input, final INode node) throws IOException
    {
        super( input, node );
    }
    
    public ContributedStatusRecord(final INode node, final byte status)
    {
        super( node, status );
    }
    
    public ContributedStatusRecord(final StatusRecord other)
    {
        super( other );
    }

    /**
     * The status is only evaluated for the base granularity.
     * 
     * @param parent Current node to which the record is attached
     * @param granularity The current graph granularity. The base granularity is index zero.
     * @param level The current level. When level is null or has no parent,
     * there is no specific child explicitly contributing to the rollup.
     * 
     * @return the updated or current status, or -1 if the status was not evaluated
     */
    @Override
    public byte evaluate(final INode parent, final IGranularity granularity, final ITreeTraverser.Level level)
    {
        final int granularityIndex = granularity.getIndex();
        
        if(0 != granularityIndex)
        {
            return -1; // ignore
        }
        
        // This value is the starting point for both branches, so a contributing node replaces
        // worstNode only when it makes the status strictly worse.
        byte newStatus = getWorstChildStatus(parent);
        if (null != level && null != level.getParent())
        {
            /*
             * if there is a level argument,
             * the status is adopted from the worst contributing node.
             */
            if (parent.getData() instanceof IContributingNodes)
            {
                final IContributingNodes nodeData = (IContributingNodes) parent.getData();
                final List<INode> contributingNodes = nodeData.getContributingNodes(level);
                // nothing is set when there are no contributing nodes
                if (null != contributingNodes && !contributingNodes.isEmpty())
                {
                    // adopt node...
                    INode worstNode = parent;
                    byte usingStatus = newStatus;
                    for (final INode contributingNode : contributingNodes)
                    {
                        // Assumes every contributing node is an IAggregateTreeNode; any other node
                        // throws ClassCastException.
                        final IAggregateTreeNode<?> rollupNode = (IAggregateTreeNode<?>) contributingNode;
                        final INode statusNode = (INode) rollupNode.getChildNode( MetricData.STATUS_METRIC );
                        
                        if (statusNode != null)
                        {
                            final IRecord record = statusNode.getRecord();
                            if (!(record instanceof IStatusRecord))
                            {
                                continue;
                            }
                            final IStatusRecord statusRecord = (IStatusRecord) record;
                            newStatus = StatusRecord.worst(newStatus, statusRecord.getStatus());
                            // Ties keep the earlier node, so the first node to reach the worst
                            // status is the one recorded.
                            if (usingStatus != newStatus)
                            {
                                usingStatus = newStatus;
                                worstNode = contributingNode;
                            }
                        }
                    }
                    // record the worst contributing node along with the status
                    this.setStatus( newStatus, parent, granularity, worstNode);
                    return newStatus;
                }
            }
            else
            {
                final String key = "Unsupported ContributedStatusRecord for class " + parent.getData().getClass();
                final String msg = "Cannot evaluate adopted status record for parent " + parent.getData().getDisplayName()
                        + " of type " + parent.getData().getClass();
                InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.THRESHOLDING, key).severe(msg);
            }
        }
        else
        {
            /*
             * update only if the worst child status differs from
             * the current status and is worse than it
             */
            final byte currentStatus = getStatus();
            // Status only gets worse here; a better child status never lowers the current one.
            if (newStatus != currentStatus && newStatus == StatusRecord.worst( currentStatus, newStatus ) )
            {
                this.setStatus( newStatus, parent, granularity );
                return newStatus;
            }
            return currentStatus;
        }
        
        // Reached when the node data contributes nothing, or lists no contributing nodes, for this
        // level.
        return -1;
    }

    @Override
    public IRecord createEmptyRecordOfSameType()
    {
        return new ContributedStatusRecord(this);
    }

}
