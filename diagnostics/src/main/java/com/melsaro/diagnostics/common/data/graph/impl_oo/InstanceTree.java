/*
 * Holds the root node of one instance tree together with the name of the thread it belongs to;
 * both are set only by the constructor.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceTree;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;

public class InstanceTree implements IInstanceTree
{
    private String threadName;
    private ITreeNode root;
    

    /**
     * Leaves root and threadName null.
     */
    public InstanceTree()
    {
    }
    
    public InstanceTree(IInstanceNode root, String threadName)
    {
        // Stored as ITreeNode, so getRoot exposes only the tree-node view.
        this.root = root;
        this.threadName = threadName;
    }
    

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.IInstanceTree#getRoot()
     */
    public ITreeNode getRoot()
    {
        return root;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.data.graph.IInstanceTree#getThreadName()
     */
    public String getThreadName()
    {
        return threadName;
    }
}
