package com.melsaro.diagnostics.common.data.graph;

public interface IDataTimeRange {   
  
  /**
   * Returns the start time for the earliest data available.
   */
  long getStartTime();
  
  /**
   * Returns the end time for the most recent data available.
   */
  long getEndTime();
  
  /**
   * Returns the most granular trend data is available on.
   */
  short getTrendResolution();

}
