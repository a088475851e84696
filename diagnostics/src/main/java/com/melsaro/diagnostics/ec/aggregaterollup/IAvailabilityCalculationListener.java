/*
 * Receives the group-by, probe group and probe of incoming data; the aggregator's constructor
 * accepts one as its availability calculator.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

public interface IAvailabilityCalculationListener
{

  void dataReceived(GroupBy groupByData, ProbeGroupData probeGroup, ProbeData probe);

}
