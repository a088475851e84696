package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * Objects of this class are the data references within nodes that actually
 * link them to the hierarchy.
 *
 * @see INode
 * @see IRecord
 */
public class Record implements IRecord {

  private static final long serialVersionUID = -3394923856543086633L;

  /**
   * Records hold a strong reference to their node.
   */
  private INode<?> node;  // TODO Replacement for this is a weak reference, only when it's obviously safe. Otherwise an int/long ID.
  protected double value;

  public Record() {
    this((INode) null);
  }

  public Record(INode<?> node) {
    this(node, 0);
  }

  public Record(IWritable.DataIn input, INode<?> node) throws IOException {
    this(node);
    input.readAndCheckVersion(this);
    value = input.readDouble();
  }

  protected Record(Record toCopy) {
    node = toCopy.node;
    value = toCopy.value;
  }

  public Class<?> getWritableClass() {
    return getClass();
  }

  /**
   * Writes version 1 followed by the value; the reading constructor must read them in the same
   * order.
   */
  public void write(IWritable.DataOut output) throws IOException {
    output.writeCycloneVersion(1);
    output.writeDouble(value, "value");
  }

  public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
    //TODO: does this do anything important? if so, should every subclass do this as well?
  }

  public Record(INode<?> node, double value) {
    this.node = node;
    this.value = value;
  }

  public String toString() {
    return "value: " + value;
  }

  public boolean hasAnyData(INode.RecordContext recordContext) {
    return false;
  }

  public void reset() {
    value = 0.0;
  }

  public INode<?> getNode() {
    return node;
  }

  protected void setNode(INode<?> node) {
    this.node = node;
  }

  /**
   * Needs a node; a record built with the no-argument constructor has none.
   */
  public INodeData getData() {
    return getNode().getData();
  }

  public double getValue() {
    return value;
  }

  public Number getValueForMetric(Metric metric) { // TODO There has to be a better way !
    throw new IllegalArgumentException("Unknown metric (" + metric + ") for class " + getClass().getName());
  }

  // TODO On the topic of better ways, this needs to go. It's not the job of Records to know about Thresholds.
  public Threshold getThresholdForMetric(Metric metric) {
    return null;
  }

  public IRecord getRecordForMetric(Metric metric) {
    return this;
  }

  /**
   * Subclasses add their types through the protected overload; this base record contributes none.
   */
  public final Set<Metric.Type> getMetricTypes() {
    HashSet<Metric.Type> metrics = new HashSet<Metric.Type>();
    getMetricTypes(metrics);
    return metrics;
  }

  protected void getMetricTypes(Set<Metric.Type> metrics) {
  }

  public final Object getValueForKey(String key) {
    throw new UnsupportedOperationException();
  }

}
