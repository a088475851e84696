/*
 * Represents one trend point: an aggregate record stamped with the start time of its bucket and
 * linked to the next point, so a chain of these forms the trend list of a ProbeTrendRecord.
 * Reading a point also reads the rest of the chain through its next link, and writing it writes
 * the chain the same way, so the owner only needs to serialize the head.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class ProbeTimedRecord extends AggregateTimedRecord implements IProbeTrendPoint {

  static final long serialVersionUID = 4751484200978103893L;

  private IProbeTrendPoint next;
  /**
   * -1 is the value for a point with no time; both reset() and the field default give it.
   */
  private long timestamp = -1;

  public ProbeTimedRecord(long timestamp) {
    super((INode) null);
    this.timestamp = timestamp;
  }

  public ProbeTimedRecord(IWritable.DataIn input, INode node) throws IOException {
    super(input, node);
    input.readAndCheckVersion(this);
    this.timestamp = input.readMillisecondTimestamp();
    this.next = (IProbeTrendPoint) WritableReader.read(input, node);
  }

  // Used by IRecord.createEmptyRecordOfSameType()
  private ProbeTimedRecord() {
  }

  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    output.writeVersion();
    if (output.getTargetRelease() >= 6) {
      output.writeLong(timestamp, "timestamp");
      WritableReader.write(output, next, "trendPoint");
    }
  }

  public void reset() {
    reset(-1);
  }

  public void reset(long timestamp) {
    super.reset();
    this.timestamp = timestamp;
    this.next = null;
  }

  public IRecord createEmptyRecordOfSameType() {
    return new ProbeTimedRecord();
  }

  public long getTimestamp() {
    return timestamp;
  }
 
  public IProbeTrendPoint getNext() {
    return next;
  }
  
  public void setNext(IProbeTrendPoint next) {
    this.next = next;
  }
}
