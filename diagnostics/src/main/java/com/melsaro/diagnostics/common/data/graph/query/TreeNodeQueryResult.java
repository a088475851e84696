/*
 * Holds the tree returned for a node query, either as an ITreeNode or as the bytes of an already
 * serialized tree plus the NodeDataFactory needed to decode them, together with the query time
 * range. write emits whichever form is present. getOldSerializedObject decodes the bytes once,
 * keeps the tree and drops the bytes, while getTreeFromOldSerializedObject decodes again on each
 * call without keeping anything. The factory is transient, so a result read from DataIn has a root
 * but no factory.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class TreeNodeQueryResult extends QueryResult
{
    /**
     * Set by the first and DataIn constructors, or later by getOldSerializedObject; null while
     * only the bytes are held.
     */
    private ITreeNode root;
    
    /**
     * Written unchanged in place of the tree, and decoded with WritableReader.read and factory
     * when a tree is requested.
     */
    private byte[] preserializedRoot;
        
    private QueryTimeRange timeRange;
    
    private transient NodeDataFactory factory;
    
    public TreeNodeQueryResult(ITreeNode root)
    {
        this.root = root;
    }

    public TreeNodeQueryResult(byte[] preserializedRoot, 
                               NodeDataFactory factory, 
                               QueryTimeRange timeRange)
    {
        this.preserializedRoot = preserializedRoot;
        this.factory = factory;

        this.timeRange = timeRange;
    }

    public TreeNodeQueryResult(IWritable.DataIn input) throws IOException
    {
        super(input);
    
        final byte version = input.readAndCheckVersion(this);

        root = (ITreeNode) WritableReader.read(input, null);
        
        // The time range is read only when the stream's version is 7 or higher.
        if (version >= 7)
            timeRange = (QueryTimeRange) WritableReader.read(input, null);
    }
    
    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
    
        output.writeCycloneVersion(1);

        // Either the tree itself is written, or the bytes of an already
        // serialized tree are written directly.
        
        if (null != root)
        {
            // The tree has priority, so the bytes are ignored once root is set.
            WritableReader wr = new WritableReader(root);
            
            wr.write(output);
        }
        else if (null != preserializedRoot)
        {
            output.write(preserializedRoot, "preserializedRoot");
        }
        else
        {
            // A result must have either a tree or bytes before it can be written.
            throw new IllegalStateException("Can't write out a result with " +
                                            "no data");
        }
        
        // The time range is written only when the target release is 7 or higher.
        if (output.getTargetRelease() >= 7)
            WritableReader.write(output, timeRange, "timeRange");
    }
    
    public ITreeNode getTree()
    {
    	return root;
    }

    /**
     * Null for a result read from DataIn, since the factory is transient and not restored.
     */
    public NodeDataFactory getNodeDataFactory()
    {
        return factory;
    }
    
    public ITreeNode getTreeFromOldSerializedObject()
    {
        // Decodes without storing the tree, so repeated calls decode again; if decoding throws
        // IOException, root is still null and null is returned.
        if (null == root)
        {
            // The root wasn't deserialized yet, so deserialize it now.
            
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(preserializedRoot));
            
            try
            {
                return ((ITreeNode) WritableReader.read(input, factory, null));
            }
            catch(IOException ioe)
            {
                // Unreadable data falls through to returning the root.
            }
        }
    
        return root;
    }

    @Override
    public Serializable getOldSerializedObject()
	{
        if (null == root)
        {
            // The root wasn't deserialized yet, so deserialize it now.
            
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(preserializedRoot));
            
            try
            {
                root = (ITreeNode) WritableReader.read(input, factory, null);
                // Dropping the bytes once decoded makes later calls and write use the tree.
                preserializedRoot = null;
            }
            catch(IOException ioe)
            {
                // Unreadable data falls through to returning the root.
            }
        }

		return root;
	}

    public QueryTimeRange getTimeRange()
    {
        return timeRange;
    }

    @Override
    public boolean isCollatable()
    {
    	// Tree results are never merged with other results.
    	return false;
    }
    
    @Override
    public String toString()
    {
        return "TreeNodeQueryResult [range: " + getTimeRange() + "]";
    }

}
