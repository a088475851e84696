package com.melsaro.diagnostics.ec.api;

/**
 * This interface allows ability to call arbitrary nodes for counting the number of times
 * they have been aggregated
 */
public interface IAggregateNode {

  /**
   * Implementations report how many times this node has had other data aggregated into it.
   */
  public int getAggregateCount();
}
