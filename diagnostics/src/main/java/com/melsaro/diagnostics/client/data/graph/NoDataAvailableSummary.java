/*
 * Placeholder aggregate record standing for the absence of data: its name is the
 * "no_data_available" string from the client resource bundle, held in dummy node data, and
 * toString returns that name. Every metric query answers null, an empty set, -1 or 0, the setters
 * do nothing, and createEmptyRecordOfSameType yields another placeholder.
 */
package com.melsaro.diagnostics.client.data.graph;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatAggregateRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class NoDataAvailableSummary extends AggregateRecord implements Summary {

  /**
   * Shared by every instance and returned directly from getMetrics, so callers must not add to it.
   */
  private static final Set<Metric> EMPTY_METRICS = new HashSet<Metric>();
  /**
   * Likewise shared and returned from getPath; it must stay empty for all instances.
   */
  private static final ArrayList<INodeData> EMPTY_PATH = new ArrayList<INodeData>();

  private final INodeData data;

  public NoDataAvailableSummary() {
    // Looked up on each construction, including every createEmptyRecordOfSameType call.
    IResourceManager resources = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
    String noData = resources.getString("no_data_available");
    this.data = new FlatAggregateRecord.DummyAbstractNodeData(noData);
  }

  public String toString() {
    return getName();
  }

  public INodeData getDataForMetric(Metric metric) {
    return null;
  }

  public MetaDataFlags getMetaDataFlags() {
    // Every flag set; setMetaDataFlags ignores its argument, so this value never changes.
    return MetaDataFlags.FLAGS_NOT_AVAILABLE;
  }

  public long getMetaDataFlagsForMetric(Metric selectedMetric) {
    // -1 as a long has all 64 bits set, so every per-metric flag reads as set.
    return -1;
  }

  public Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric) {
    return null;
  }

  public Set<Metric> getMetrics() {
    return EMPTY_METRICS;
  }

  public String getName() {
    return this.data.getDisplayName();
  }

  public INodeData getData() {
    return this.data;
  }

  public ArrayList<INodeData> getPath() {
    return EMPTY_PATH;
  }

  public EntityKey getUniqueKey() {
    return null;
  }

  public void setMetaDataFlags(MetaDataFlags newMetaData) {}

  public void setParentPath(ArrayList<INode> parentPath) {}

  public void addChildTypes(long childTypes) {}

  public long getChildTypes() {
    return 0;
  }

  public void updateContributionValues(ITimedRecord parentRecord, IAggregateRecord breakDownRecord, ITimedRecord parentChildrenRecord) {}

  public void updateDurationBasedValues(long durationSeconds) {}

  public IRecord createEmptyRecordOfSameType() {
    // A new instance rather than this, so it loads the resource string again.
    return new NoDataAvailableSummary();
  }

}
