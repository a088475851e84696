package com.melsaro.diagnostics.common.data.graph;

public interface IAggregateMetricRecord extends IAggregateRecord {

  /**
   * Returns the granularity based timestamp for this record.
   */
  public long getTimestamp();
  
  /**
   * Returns the granularity based duration for this record.
   */
  public int getDuration();
  
  public interface IMetricContext {
    /**
     * Returns the timestamp used during aggregation.
     */
    public long getAggregationTimestamp();
  }
  
  /**
   * The context supplies the aggregation timestamp used to place the sample.
   */
  public void addSample(double sample, IMetricContext context);

}
