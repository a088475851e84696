/*
 * List-style tree node that owns one aggregate record, created by the aggregation context when the
 * node is built. Child creation asks the context for a node and appends it without the key lookup
 * the tree nodes use, while key-based lookup, deletion and aggregation throw
 * UnsupportedOperationException. Serialization writes the parent's form, then a version marker,
 * then the record, and the stream constructor reads them back in that order.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.PrintStream;

/** a node with a hybrid aggregate record */
public class AggregateListNode
        extends    NodeImpl
        implements IAggregateTreeNode
    {
    /**
     * Set once, from the context or from the stream; it may be null.
     */
    private final IAggregateRecord      record;

    
    //////////////////////////////////////////////////////////////
    //
    ///// Construction
    //
    
    public AggregateListNode(INodeData nodeData, IAggregationContext creator)
        { this(nodeData, null, creator); }
    
    public AggregateListNode(IWritable.DataIn inStream)
            throws IOException
        {
        super(inStream);
        // Version marker written by write() before the record; it must be read first to keep the
        // stream aligned.
        inStream.readAndCheckVersion(this);
        
        record = (IAggregateRecord)WritableReader.read(inStream, this);
        }

    public void write(IWritable.DataOut outStream)
            throws IOException
        {
        super.write(outStream);
        outStream.writeVersion();

        WritableReader.write(outStream, record, "record");
        }

    public AggregateListNode(INodeData nodeData, INode parent, IAggregationContext creator)
        {
        super(nodeData);
        // Without a context no record is made, so getRecord() returns null for this node.
        if (null == creator) record = null;
        else record = creator.createRecord(this, parent);
        }


    //////////////////////////////////////////////////////////////
    //
    ///// Data
    //

    public IRecord getRecord() { return record; }

    /**
     * add nodes as the child of this node, but don't add children to the children
     * of this node - represent it as a list
     *
     * @see ITreeNode.Helper#addChildNodes
     */
    public ITreeNode addChildNodes(ITreeNode ... datas) { return ITreeNode.Helper.addChildNodes(this, datas); }

    //////////////////////////////////////////////////////////////
    //
    ///// Child access
    //

    public ITreeNode createChildNode(INodeData data)
        { throw new UnsupportedOperationException("Not implemented."); }
    
    public ITreeNode createChildNode(INodeData data, IAggregationContext context)
        {
        // No lookup by aggregation key is done first, so each call asks the context for a node and
        // adds whatever it returns, even when a child with equal data already exists.
        ITreeNode ret = (ITreeNode)context.createNode(data, this);
        // Uses the superclass add, which appends the node to the child list.
        super.addChildNode(ret);
        return ret;
        }

    public short getNodeDataId()
        {
        // The id comes from WritableReader for the data object returned by getData().
        return WritableReader.getId(getData());
        }

    //////////////////////////////////////////////////////////////
    //
    ///// Child access (generic) 
    //
    
    public IAggregateNode getChildNode(INodeData data)
        { throw new UnsupportedOperationException("Not implemented."); }

    public INode deleteChildNode(INodeData data)
        { throw new UnsupportedOperationException("Not implemented."); }

    
    //////////////////////////////////////////////////////////////
    //
    ///// Aggregation
    //

    public void aggregate(ITreeNode aNode, IAggregationContext context)
        { throw new UnsupportedOperationException("Not implemented."); }

    /**
     * Like aggregate() above, this rejects every call.
     */
    public void aggregateChildren(ITreeNode aNode, IAggregationContext context)
        { throw new UnsupportedOperationException("Not implemented."); }

    /**
     * Each dump variant walks this node's subtree through TreeTraversal, optionally to a given
     * stream and with records.
     */
    public void debugDumpTree() {TreeTraversal.debugDumpTree(this); }

    public void debugDumpTree(boolean dumpRecords) {TreeTraversal.debugDumpTree(this, dumpRecords);}

    public void debugDumpTree(PrintStream out) {TreeTraversal.debugDumpTree(this, out); }

    public void debugDumpTree(PrintStream out, boolean dumpRecords) {TreeTraversal.debugDumpTree(this, out, dumpRecords); }


}
