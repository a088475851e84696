/*
 * Decides whether a tree node, or a node's data path key, should be matched; NO_FILTER accepts
 * everything.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;

public interface INodeFilter
{

    /**
     * Shared stateless instance whose two shouldMatch methods both return true for any input.
     */
    public static final INodeFilter NO_FILTER = new NonFilteringNodeFilter();

    boolean shouldMatch(ITreeNode node);

    boolean shouldMatch(NodeDataPathKey nodeDataPathKey);

    static class NonFilteringNodeFilter implements INodeFilter
    {
        @Override
        public boolean shouldMatch(NodeDataPathKey nodeDataPathKey)
        {
            return true;
        }

        @Override
        public boolean shouldMatch(ITreeNode node)
        {
            return true;
        }
    }
}
