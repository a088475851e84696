package com.melsaro.diagnostics.ec.api;

/**
 * Interface to LWMD Aggregateable Objects
 * 
 */
public interface IAggregateableObject {

  /**
   * Values returned by getAggregationAlgorithmType; each constant selects a different aggregation
   * path, so they must stay distinct.
   */
  public static final int TXNNODE_AGGREGATION = 0;
  public static final int MEMORYDIAGNOSTICS_AGGREGATION = 1;

  /**
   * Returns the type of aggregation that this class supports
   * 
   * @return
   */
  public int getAggregationAlgorithmType();
}
