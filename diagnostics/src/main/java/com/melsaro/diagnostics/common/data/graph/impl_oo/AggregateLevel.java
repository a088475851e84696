package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;

/**
 * Traversal level that remembers the aggregate node matching the traversed node.
 */
class AggregateLevel extends ITreeTraverser.Level implements
    IAggregationContext.IAggregateLevel {
  /**
   * This is the tree whose aggregation created the level. It stays fixed for all levels of one
   * traversal.
   */
  final BucketedAggregateTreeNode owner;

  /**
   * This is the node in the aggregate tree that matches the traversed node. Child levels create
   * their children beneath it.
   */
  ITreeNode aggregateNode;

  /**
   * @param owner
   * @param treeNode
   * @param parent
   * @param aggregateNode
   */
  public AggregateLevel(BucketedAggregateTreeNode owner, ITreeNode treeNode, ITreeTraverser.Level parent,
      ITreeNode aggregateNode) {
    super(treeNode, parent);
    this.owner = owner;
    this.aggregateNode = aggregateNode;
  }

  public ITreeNode getAggregateTreeNode() {
    return aggregateNode;
  }

  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.common.data.graph.IAggregationContext.IAggregateLevel#getParentLevel()
   */
  public IAggregationContext.IAggregateLevel getParentLevel() {
    // The cast holds because aggregateChildren only nests AggregateLevel instances.
    return (IAggregationContext.IAggregateLevel) getParent();
  }

}
