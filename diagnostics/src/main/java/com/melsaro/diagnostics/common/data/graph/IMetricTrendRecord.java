package com.melsaro.diagnostics.common.data.graph;

public interface IMetricTrendRecord 
    extends IAggregateMetricRecord, SummaryRecord, TrendRecord, PersistedRecord
{
  /**
   * Called when adding a sample to this record. This <b>MUST</b> be called in
   * the proper increasing order of resolution (IE: minute resolution before
   * daily resolution)
   */
  void addSample(int indexToAddSample, double value, IMetricContext context);

  /**
   * Resets the record at 'entryIndex'.
   * 
   * It is your responsibility to call this only when the index is new.
   */
  void reset(int entryIndex);
}
