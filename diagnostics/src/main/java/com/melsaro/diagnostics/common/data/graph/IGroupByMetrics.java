/*
 * Declares callbacks that lower the counts of active tree records and active trends.
 */
package com.melsaro.diagnostics.common.data.graph;

public interface IGroupByMetrics {
  public void decrementActiveTreeRecordCount();

  public void decrementActiveTrendCount();
}
