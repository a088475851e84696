/*
 * Keeps a timed aggregate record that also adds up fragment counts and tracks the highest fragment
 * latency seen, writing its own versioned section after the base record's serialized form. The
 * reading constructor and write must keep the same order: base data, version 1, fragmentCount,
 * then maximumFragmentLatency. The status record and the cross-server link are set only in memory
 * and are neither written nor read.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A timed record that also has an association with a status and the
 * number of fragments
 */
public class TxnInstanceAggregateTimedRecord extends AggregateTimedRecord {
  private int                fragmentCount;
  private int                maximumFragmentLatency;
  /**
   * Transient, so Java serialization drops it as well as write.
   */
  private transient TxnInstanceAggregateTimedRecord crossServerRecord;
  private IStatusRecord statusRecord;

  public TxnInstanceAggregateTimedRecord () {
  }

  public TxnInstanceAggregateTimedRecord (INode node) {
    super(node);
  }

  public TxnInstanceAggregateTimedRecord (IWritable.DataIn in, INode node)
      throws IOException {
    super (in, node);
    // Only one layout follows the version check: the two ints that write puts out under version 1.
    in.readAndCheckVersion (this);
    fragmentCount = in.readInt();
    maximumFragmentLatency = in.readInt();
  }

  public void write (IWritable.DataOut out) throws IOException {
    super.write (out);
    out.writeCycloneVersion (1);
    out.writeInt (fragmentCount, "fragmentCount");
    out.writeInt (maximumFragmentLatency, "maximumFragmentLatency");
  }

  public String toString () {
    return super.toString()
           + ", fragmentCount: " + fragmentCount
           + ", maximumFragmentLatency: " + maximumFragmentLatency;
  }

  public int getFragmentCount () {
    return fragmentCount;
  }

  public int getMaximumFragmentLatency () {
    return maximumFragmentLatency;
  }

  /**
   * Counts add up while latency keeps the maximum, so (2, 40) followed by (3, 25) leaves 5
   * fragments and a latency of 40.
   */
  public void aggregate (int fragmentCount, int maximumFragmentLatency) {
    this.fragmentCount += fragmentCount;
    if (maximumFragmentLatency > this.maximumFragmentLatency) {
      this.maximumFragmentLatency = maximumFragmentLatency;
    }
  }

  public void aggregate (long totalTime,
                         int count,
                         TxnInstanceAggregateTimedRecord previousRecord) {
    // The base aggregate gets zeros and the MAX/MIN sentinels for its other arguments, with the
    // record's own current cpuTime and cpuTimeCount passed back in.
    super.aggregate (totalTime, count,
                     0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, 0.0,
                     cpuTime, cpuTimeCount);
    // The fragment count grows by count, and the latency takes the previous record's maximum only
    // if that is larger.
    aggregate (count, previousRecord.maximumFragmentLatency);
  }

  public void setNode (INode node, IStatusRecord statusRecord) {
    super.setNode (node);
    this.statusRecord = statusRecord;
  }

  public TxnInstanceAggregateTimedRecord getCrossServerRecord () {
    return crossServerRecord;
  }

  public void setCrossServerRecord (TxnInstanceAggregateTimedRecord crossServerRecord) {
    this.crossServerRecord = crossServerRecord;
  }

  public IStatusRecord getStatusRecord () {
    return statusRecord;
  }


  public IRecord createEmptyRecordOfSameType () {
    throw new UnsupportedOperationException ("this class is too " +
                                             "specialized to implement this properly");
  }
}
