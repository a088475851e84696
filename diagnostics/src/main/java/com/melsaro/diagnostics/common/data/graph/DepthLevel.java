package com.melsaro.diagnostics.common.data.graph;

/**
 * Helper class for ITreeTraverser debugging. Do not use for any real work.
 *
 */
class DepthLevel extends ITreeTraverser.Level {
    /**
     * Depth of the children of this level; the root prints at depth 1.
     */
    int depth;
    public DepthLevel(ITreeNode node, ITreeTraverser.Level parent, int depth) {
        super(node, parent);
        this.depth = depth;
    }
}
