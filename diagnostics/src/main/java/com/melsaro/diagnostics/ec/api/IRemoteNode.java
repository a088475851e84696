package com.melsaro.diagnostics.ec.api;

/**
 * Interface to a remote node for correlation purpose
 */
public interface IRemoteNode {

  /**
   * Returns the raw token bytes used to match this node with the other side of a call.
   */
  public byte[] getCorrelationToken();

  /**
   * Returns the aggregation token for this remote node
   * @return
   */
  public String getAggregationToken();
}
