/*
 * Declares a record that reports total, descendant and exclusive times as long values.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface ITimedRecord extends IRecord {
  public long getTotalTime();

  public long getDescendantTime();

  public long getExclusiveTime();
}
