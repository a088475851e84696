/*
 * An aggregate record that also carries the ProbeData it was built with, and that makes empty
 * records with the same node data and probe data.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;

public class RemoteFlatTimedAggregateRecord extends FlatTimedAggregateRecord {

  private final ProbeData probeData;

  public RemoteFlatTimedAggregateRecord(INodeData data, ProbeData probeData) {
    super(data);
    this.probeData = probeData;
  }

  public ProbeData getProbeData() {
    return probeData;
  }

  /**
   * Passes both along, so the empty copy keeps the probe.
   */
  public IRecord createEmptyRecordOfSameType() {
    return new RemoteFlatTimedAggregateRecord(getData(), getProbeData());
  }
}
