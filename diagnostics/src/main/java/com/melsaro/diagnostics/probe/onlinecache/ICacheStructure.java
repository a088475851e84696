package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;

/**
 * Structure of a cache. 
 * Provides rules to get contexts and information about node structure.
 * 
 */
public interface ICacheStructure {

    /**
     * Performs any initialization of the cache structure.
     * @param rootNode the root tree node
     */
    void initialize(ITreeNode rootNode);

    /**
     * Returns the cache context that applies to the given node data.
     */
    ProbeCacheContext getContext(INodeData nodeData);
    
    /**
     * Translates the path of NodeData to the general path.
     * 
     * @param path
     * @param nodeType
     */
    void translatePath( ArrayList path, byte nodeType );

    /**
     * Determines if the passed in node can be deleted. 
     * @param node
     */
    boolean canDelete(INode node);
}
