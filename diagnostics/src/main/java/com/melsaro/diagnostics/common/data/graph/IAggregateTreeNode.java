package com.melsaro.diagnostics.common.data.graph;

/**
 * Marker interface for nodes created in the aggregate tree.
 */
public interface IAggregateTreeNode<T extends ITreeNode> extends IAggregateNode, ITreeNode {}
