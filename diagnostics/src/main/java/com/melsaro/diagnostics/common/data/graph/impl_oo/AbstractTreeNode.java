/*
 * Tree node that keeps its children in a small map keyed by aggregation key; createChildNode and
 * addChildNode keep at most one child per key. Children are added by building a new map and
 * storing it back, which is why every add assigns the result to children. The stream constructor
 * and write() extend the base node's format with their own version marker and, only for release 5,
 * a child count followed by each child. Copy constructors can carry over the source's children
 * map, and a tree traversal serves both debug dumps and counting descendants.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.collections.tinymaps.EmptyTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

public abstract class AbstractTreeNode
        extends AbstractNode
        implements ITreeNode
    {
    private static final long   serialVersionUID = 2468345214283879822L;

    /**
     * Starts as the shared empty map until the first child is added.
     */
    private TinyMap<INodeData, INode> children 
                                    = EmptyTinyMap.EMPTY_MAP;


    
    //////////////////////////////////////////////////////////////
    //
    ///// Construction
    //
    
    public AbstractTreeNode(INodeData nodeData){super(nodeData);}

    public AbstractTreeNode(IWritable.DataIn inStream)
            throws IOException
        {
        super(inStream);
        // Runs after the base constructor has read the node data, so the stream holds the base
        // part first, as write() puts it.
        byte dataVersion = inStream.readAndCheckVersion(this);
        switch(dataVersion)
            {
            // Only version 5 carries children; for any other version the node is rebuilt with no
            // children.
            case 5:
                int numberChildren = inStream.readInt();
                for(int loop = 0; loop < numberChildren; loop++)
                    {
                    INode value = (INode)WritableReader.read(inStream, this);
                    // Each child is added by rebuilding the map and storing the new one back.
                    children = children.recreateMapAdding(value.getData(), value);
                    }
                break;
            default:
                //do nothing
            }
        }

    public Class getWritableClass()
        {
        return getClass();
        }
    
    private final byte CYCLONE_FORMAT_VERSION = 1;

    public void write(IWritable.DataOut outStream)
            throws IOException
        {
        super.write(outStream);

        outStream.writeCycloneVersion(CYCLONE_FORMAT_VERSION);
        // The children block is written only for target release 5, matching the reader's version-5
        // case; other releases write just the version marker after the base data.
        switch(outStream.getTargetRelease())
            {
            case 5:
                outStream.writeInt(children.size(), "childrenSize");
                for(INode childNode : children.allValues())
                    WritableReader.write(outStream, childNode, "childNode");
                break;
            }
        }
    
    
    public AbstractTreeNode(AbstractTreeNode copyNode, boolean includeChildren)
        {
        super(copyNode.nodeData);
        // The copy refers to the same children map object as the source; with includeChildren
        // false it starts with the empty map.
        if (includeChildren) children = copyNode.children;
        }
    
    /**
     * Carries over the source's children unless the three-argument form says otherwise.
     */
    public AbstractTreeNode(AbstractTreeNode toCopy, INodeData newData){this(toCopy, newData, true);}
    
    public AbstractTreeNode(AbstractTreeNode toCopy, INodeData newData, boolean includeChildren)
        {
        super(newData);
        if (includeChildren) children = toCopy.children;
        }
    
    
    //////////////////////////////////////////////////////////////
    //
    ///// Diagnostics
    //
    
    public void debugDumpTree()
        { TreeTraversal.debugDumpTree(this); }

    public void debugDumpTree(boolean dumpRecords)
        { TreeTraversal.debugDumpTree(this, dumpRecords); }

    public void debugDumpTree(PrintStream out)
        { TreeTraversal.debugDumpTree(this, out); }

    public void debugDumpTree(PrintStream out, boolean dumpRecords)
        { TreeTraversal.debugDumpTree(this, out, dumpRecords); }

    //////////////////////////////////////////////////////////////
    //
    ///// Child access 
    //
    
    public int getChildCount() 
        { return children.size(); }

    public long getChildTypes(){return ITreeNode.Helper.getChildTypes(children.allValues());}
    
    public Iterator<INode> getChildIterator()
        { return children.valuesIterator(); }

    public Iterator<INode> getChildIterator(Class childType)
        { return new TypedIterator(getChildIterator(), childType); }
    
    public IAggregateNode getChildNode(INodeData data)
        {
        // Looks up by the data's aggregation key, not by the data object itself.
        return (IAggregateNode)children.get(data.getAggregationKey()); 
        }

    public INode deleteChildNode(INodeData data)
        {
        return children.removeKey(data.getAggregationKey()); 
        }


    //////////////////////////////////////////////////////////////
    //
    ///// Child access - implementing ITreeNode
    //
    
    /** create a new child node for the data */
    public abstract ITreeNode createChildNode(INodeData data);
    
    public ITreeNode createChildNode(INodeData data, IAggregationContext creator)
        {
        // Reuses an existing child with the same aggregation key, so two calls with equal keys
        // return the first node and ask the creator only once.
        ITreeNode ret = (ITreeNode)children.get(data.getAggregationKey());
        if (null == ret)
            {
            ret = (ITreeNode)creator.createNode(data, this);
            // A null from the creator is returned to the caller but not stored in the map.
            if (null != ret)
                children = children.recreateMapAdding__definitelyNotAlreadyInMap(data.getAggregationKey(), ret);
            }
        return ret;
        }

    public boolean addChildNode(INode node)
        {
        ITreeNode ret = (ITreeNode)children.get(node.getData().getAggregationKey());
        // Returns true only when the key was free; if a child with that key exists, it is kept and
        // the given node is not added.
        if (null == ret)
            {
            children = children.recreateMapAdding__definitelyNotAlreadyInMap(node.getData().getAggregationKey(), node);
            return true;
            }
        return false;
        }
    
    /** number of nodes below this one, not counting this node */
    public int getRecursiveChildCount()
        { 
        // A one-element array serves as a mutable counter, since the anonymous traverser can only
        // capture effectively final locals.
        final int[] ret = {0};
        ITreeTraverser traverser = new ITreeTraverser()
            {
            // Counts each node the traversal enters.
            public Level enterNode(ITreeNode node, Level parent)
                { ret[0]++; return null; }

            public boolean exitNode(Level element)
                { return false; }
            };
        new TreeTraversal(this, traverser);
        // Minus one removes this node itself from the count.
        return ret[0] - 1;
        }


    
    //////////////////////////////////////////////////////////////
    //
    ///// Node data id
    //
    
    public short getNodeDataId()
        {
        return WritableReader.getId(nodeData);
        }
    
    }
