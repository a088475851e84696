/*
 * Online cache seen by the instance tree aggregators. Through it they refresh a run's keep-alive
 * time and submit group-by trees as time buckets along with an aggregation listener. It also
 * exposes the symbol manager used to intern node data and stores per-fragment instance trees at a
 * given aggregation level.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.ec.api.IURIAggregator;

public interface IOnlineCacheAdapter {
  public void updateRunKeepAliveTime(AggregateTreeNode groupBy);
  /**
   * Same inputs as addBucket plus the transaction name.
   */
  public boolean addTxnBucket(long bucketTime, IAggregateTreeNode groupByNode, String dataSource, IAggregationContext.IAggregationListener listener, String txnName);
  boolean addBucket(long bucketTime, IAggregateTreeNode groupByNode, String dataSource, IAggregationContext.IAggregationListener listener);
  public ISymbolManager getSymbolManager();
  public void setInstanceTreeAggregator(BaseInstanceTreeAggregator instanceTreeAggregator);
  boolean addEcInstanceTree(BaseInstanceTreeAggregator.FragmentInstanceData data, ITreeTraverser.Level level, IURIAggregator uriAggregator);
}
