package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

public interface IAggregationContext {

  public IAggregateRecord createRecord(IAggregateNode node, INode treeNode);
  
  public IAggregateNode createNode(INodeData nodeData, INode parent);
  
  /**
   * The existing level is passed in so that implementations can refuse duplicate aggregation
   * within a level.
   */
  public boolean shouldAggregateNode(ITreeNode treeNode, IAggregateLevel exisitingAggregateLevel);
  
  public IAggregationListener [] getAggregationListeners();
  
  /**
   * Stores the designated current aggregate level. If there are several levels that match an incoming ITreeNode,
   * using this method lets you support the current aggregate level your logic is performing.
   * @param currentAggregateLevel the current aggregate level to set.
   */
  public void setCurrentAggregateLevel(IAggregateLevel currentAggregateLevel);
  
  /**
   * Retrieves the current aggregate level.
   * @return an IAggregateLevel, which can be null.
   */
  public IAggregateLevel getCurrentAggregateLevel();
  
  public interface IAggregationListener {
    public void preAggregation(IAggregationContext context, ITreeNode treeNode, IAggregateTreeNode aggregateTreeNode);
    public void postAggregation(IAggregationContext context, ITreeNode treeNode, IAggregateTreeNode aggregateTreeNode);
  }
  
  public interface IAggregateLevel {
   public IAggregateLevel getParentLevel();
   public ITreeNode getAggregateTreeNode();
  }
}
