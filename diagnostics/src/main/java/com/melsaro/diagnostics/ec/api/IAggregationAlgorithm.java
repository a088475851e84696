package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.bucket.BucketSet;

/**
 * The interface which defines the aggregation types and bucket sets supported by
 * this algorithm
 */
public interface IAggregationAlgorithm {

  /**
   * Performs the aggregation of childNode into parentNode.
   * 
   * @param childNode
   * @param parentNode
   */
  void aggregate(Object childNode, Object parentNode);
  
  /**
   * Returns the bucket set supported by this aggregation algorithm
   * @return
   */
  BucketSet[] getBucketSets();
}
