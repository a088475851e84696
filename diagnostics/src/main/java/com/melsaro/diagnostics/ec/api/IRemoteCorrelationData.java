/*
 * Holds an aggregation token and transaction ids for remote correlation, and can write itself to
 * an IWritable.DataOut.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public interface IRemoteCorrelationData {
  
  public String getAggregationToken();
  
  public int getTxnId();
  
  public long getTxnInstanceId();

  public void write(IWritable.DataOut o) throws IOException;
}
