package com.melsaro.diagnostics.ec.api;

/**
 * This interface defines methods for implementing a cache for instances temporarily before on
 * online update is applied to the data structures
 */
public interface ITxnInstanceOnlineCache {

  /**
   * Adds the instanceTree to the cache
   * @param txnInstanceId
   * @param clonedTree
   * @param topLevel
   */
  public boolean addInstanceTree(long txnInstanceId, ITxnInstanceNode clonedTree, boolean topLevel);

  /**
   * Applies the LWMD to cache data
   * @param txnInstanceId
   * @param lwmd
   */
  public void aggregateLWMD(long txnInstanceId, IAggregateableObject lwmd);
}
