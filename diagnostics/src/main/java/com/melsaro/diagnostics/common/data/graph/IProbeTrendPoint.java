/*
 * Declares a timestamped aggregate record that forms a chain through a settable reference to the
 * next point.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface IProbeTrendPoint extends IAggregateRecord {
  public long getTimestamp();

  public IProbeTrendPoint getNext();
  
  public void setNext(IProbeTrendPoint aNext);
}
