/*
 * A fragment node in a transaction trace: timing, CPU and counters, an aggregation token, its
 * identifying method node, and fault and exception details.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;

/**
 * Fragment Node Interface
 */

public interface IFragmentNode extends INode {

  public int getFragmentNameId();

  public long getLatency();

  public long getCpuTime();

  public LongCounterMetric getEventCount();

  public LongCounterMetric getNodeCount();

  public String getAggregationToken();

  public IMethodNode getIdentifyingNode();

  public boolean traceInstanceTree();

  public boolean isUserTagged();

  public SOAPFaultData getSoapFaultData();

  public String getFirstExceptionType();

  public long getFragmentStartTime();

}
