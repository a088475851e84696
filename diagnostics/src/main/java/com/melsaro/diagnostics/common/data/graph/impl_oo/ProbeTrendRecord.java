/*
 * Keeps a metric aggregate for a node together with a trend: a singly linked list of time buckets,
 * newest at the head and oldest at the tail, each trendResolution units wide. Samples and counts
 * go only to the bucket for the context's aggregation timestamp, while merged records update both
 * the record totals and the buckets; getPointForTime finds or inserts the bucket in each case.
 * Points are handed out and taken back by an IProbeTrendContext. releaseStaleData drops old
 * buckets and subtracts them from the totals. trendTail is kept in step with the list, so the
 * start time and bucket indexes need no walk.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IDataTimeRange;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class ProbeTrendRecord extends AggregateRecord implements IAggregateMetricRecord, IDataTimeRange {

  static final long serialVersionUID = -5257154911728000513L;

  /**
   * Width of each bucket, in the same units as the timestamps; also returned as the record's
   * duration.
   */
  private final short trendResolution;
  private IProbeTrendPoint trend;
  /**
   * Oldest point, the last in the list; only the head is serialized, so this is rebuilt after
   * reading.
   */
  private IProbeTrendPoint trendTail;

  /**
   * Supplies the aggregation timestamp and pools trend points: getTrendPoint gives a point for a
   * timestamp, and returnTrendPoint takes discarded points back.
   */
  public interface IProbeTrendContext extends IAggregationContext, IAggregateMetricRecord.IMetricContext {

    int getDataRetention();
    long getAggregationTimestamp();

    void returnTrendPoint(IProbeTrendPoint trendPoint);

    IProbeTrendPoint getTrendPoint(INodeData data, long timestamp);

  }

  public ProbeTrendRecord(INode node, short resolution) {
    super(node);
    trendResolution = resolution;
  }

  public ProbeTrendRecord(IWritable.DataIn input, INode node) throws IOException {
    super(input, node);
    input.readAndCheckVersion(this);
    trendResolution = input.readShort();
    trend = (IProbeTrendPoint) WritableReader.read(input, node);
    // Follows the next links to the last point, which becomes the tail.
    for (IProbeTrendPoint ptr = trend; null != ptr; ptr = ptr.getNext()) {
      trendTail = ptr;
    }
  }

  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    output.writeVersion();
    // Target releases below 6 cannot hold the trend, so writing to them fails rather than dropping
    // it.
    if (output.getTargetRelease() >= 6) {
      output.writeShort(trendResolution, "trendResolution");
      WritableReader.write(output, trend, "trend");
    } else {
      throw new IllegalStateException("Releases before Tornado don't know how to read this!");
    }
  }

  public String toString() {
    StringBuffer ret = new StringBuffer();

    IProbeTrendPoint record = trend;
    while (null != record) {
      ret.append(" | ").append(record.getTimestamp()).append(" ").append(record).append("\n");
      record = record.getNext();
    }

    return ret.toString();
  }

  public boolean hasAnyData(INode.RecordContext recordContext) {
    return null != trend;
  }

  public long getStartTime() {
    // Start is the oldest bucket's time, read from a local copy of the tail; it is 0 when there
    // are no points.
    IProbeTrendPoint localTrendTail = trendTail;
    if (null != localTrendTail) {
      return localTrendTail.getTimestamp();
    } else {
      return 0;
    }
  }

  public long getEndTime() {
    // Return the end of the last trend point.
    if (null != trend) {
      // Example: a head at 120 with resolution 10 gives 129, the last instant of the newest
      // bucket.
      return trend.getTimestamp() + trendResolution - 1;
    } else {
      return 0;
    }
  }

  public void reset() {
    reset(null);
  }

  /**
   * With a context, the points are handed back to it starting from the head; reset() passes null,
   * so the points are just dropped.
   */
  public void reset(IProbeTrendContext context) {
    super.reset();
    if (null != trend) {
      if (null != context) {
        context.returnTrendPoint(trend);
      }
      trend = trendTail = null;
    }
  }

  /**
   * A trend spans many buckets and has no single timestamp; getStartTime and getEndTime give the
   * covered range.
   */
  public long getTimestamp() {
    throw new UnsupportedOperationException();
  }

  public int getDuration() {
    return getTrendResolution();
  }

  public void addSample(double val, IMetricContext context) {
    // Only an IProbeTrendContext provides the aggregation timestamp that picks the bucket, so
    // other contexts are rejected. The sample goes to that point only, and the record's own totals
    // are left unchanged.
    if (!(context instanceof IProbeTrendContext)) {
      throw new IllegalArgumentException("Invalid aggregation context: "
          + ((null == context) ? "null" : context.getClass().getName()));
    }
    IProbeTrendContext probeContext = (IProbeTrendContext) context;
    long timestamp = probeContext.getAggregationTimestamp();
    IProbeTrendPoint target = getPointForTime(timestamp, probeContext);
    if (target instanceof IAggregateMetricRecord) {
      IAggregateMetricRecord metric = (IAggregateMetricRecord) target;
      metric.addSample(val, context);
    } else {
      throw new IllegalArgumentException("Can't add a sample to a non-metric trend");
    }
  }

  public void addCount(long val, IMetricContext context) {
    if (!(context instanceof IProbeTrendContext)) {
      throw new IllegalArgumentException("Invalid aggregation context: "
          + ((null == context) ? "null" : context.getClass().getName()));
    }
    IProbeTrendContext probeContext = (IProbeTrendContext) context;
    long timestamp = probeContext.getAggregationTimestamp();
    IProbeTrendPoint target = getPointForTime(timestamp, probeContext);
    if (target instanceof IAggregateMetricRecord) {
      IAggregateMetricRecord metric = (IAggregateMetricRecord) target;
      // Adds val as a count with no value, in the value, count, min, max argument order that
      // unaggregatePoints also uses.
      metric.aggregate(0, val, 0, 0);
    } else {
      throw new IllegalArgumentException("Can't set the count to a non-metric trend");
    }
  }

  public void aggregate(IRecord record, IAggregationContext context) {
    if (!(context instanceof IProbeTrendContext)) {
      throw new IllegalArgumentException("Invalid aggregation context: "
          + ((null == context) ? "null" : context.getClass().getName()));
    }
    IProbeTrendContext probeContext = (IProbeTrendContext) context;

    if (record instanceof ProbeTrendRecord) {
      // Let's trust that this really aggregating a deeper tree of same node type
      // with same resolution.
      ProbeTrendRecord aggregatedTrend = (ProbeTrendRecord) record;
      for (IProbeTrendPoint otherPoint = aggregatedTrend.trend;
           null != otherPoint;
           otherPoint = otherPoint.getNext()) {
        // Each incoming point is merged into the local bucket covering its timestamp, and the
        // bucket is created if it is missing.
        IProbeTrendPoint target = getPointForTime(otherPoint.getTimestamp(), probeContext);
        target.aggregate(otherPoint, probeContext);
      }
      // The per-point merges above only update the points; the record totals are added once here.
      super.aggregate((AggregateRecord) aggregatedTrend, context);
    } else {
      // Just treat it like a regular record.
      aggregate(record, probeContext.getAggregationTimestamp(), probeContext);
    }
  }

  /**
   * Adds the record to the totals, then to the bucket for timestamp. The bucket is looked up even
   * when record is null, so a point for that time is created either way.
   */
  private void aggregate(IRecord record, long timestamp, IProbeTrendContext context) {
    super.aggregate(record, context);

    IProbeTrendPoint target = getPointForTime(timestamp, context);

    if (null != record) {
      target.aggregate(record, context);
    }
  }

  /**
   * Walks from the newest point past every point newer than timestamp. If none is left, a new
   * point goes at the tail. If the point found has a bucket that ends at or before timestamp, a
   * new point is inserted ahead of it. Otherwise the point found covers timestamp. Example with
   * resolution 10 and points 30 then 20: 25 stops at 20 and gets it back, since 25 < 30; 45 stops
   * at 30 and, being at or past 40, gets a new head; 5 runs off the end and is appended.
   */
  private IProbeTrendPoint getPointForTime(long timestamp, IProbeTrendContext probeContext) {
    IProbeTrendPoint previous = null;
    IProbeTrendPoint target = trend;

    while ((null != target) && (timestamp < target.getTimestamp())) {
      previous = target;
      target = target.getNext();
    }

    if (null == target) {
      target = probeContext.getTrendPoint(getData(), timestamp);
      if (null == trend) {
        trend = target;
        trendTail = target;
      } else {
        // Every existing point is newer than timestamp, so the new point becomes the oldest.
        trendTail.setNext(target);
        trendTail = target;
      }
    } else if (timestamp >= target.getTimestamp() + trendResolution) {
      IProbeTrendPoint insert =
          probeContext.getTrendPoint(getData(), timestamp);
      if (null == previous) {
        trend = insert;
      } else {
        previous.setNext(insert);
      }

      // The new point takes target's place in the chain and keeps the newest-first order;
      // trendTail is unchanged because target still follows it.
      insert.setNext(target);
      target = insert;
    }
    return target;
  }

  // Remove trend points older than staleTime and return the timestamp of the oldest
  // remaining point, or Long.MAX_VALUE if no points remain.
  public long releaseStaleData(IProbeTrendContext context, long staleTime) {
    if (null == trendTail) {
      // There is no data anyway.
      return Long.MAX_VALUE;  // Inf
    }
    // The tail is the oldest point, so if it is not stale, none are.
    long startTime = trendTail.getTimestamp();
    if (startTime >= staleTime) {
      // There is resolution data that is not stale.
      return startTime;  // time of last resolution data
    }
    IProbeTrendPoint target = trend;
    // Walks from the newest point; each non-stale point becomes the new tail, and the loop stops
    // at the first stale one, since everything after it is older.
    while (null != target) {
      if (target.getTimestamp() < staleTime) { // Stale!
        break;
      }
      trendTail = target;
      target = target.getNext();
    }
    // The old tail was already found stale, so with a non-empty list the loop breaks at that point
    // at the latest.
    if (null == target) {
      throw new IllegalStateException("Null target!");
    }
    if (trend == target) {
      // The first trend point is stale now, get rid of everything.
      context.returnTrendPoint(trend);
      trend = trendTail = null;

      // Subtracts the removed points' values and counts from the record totals, so the totals
      // match the points that remain.
      unaggregatePoints(target);

      return Long.MAX_VALUE;  // No resolution data
    } else {
      // Recycle the stale points starting at target.
      context.returnTrendPoint(target);
      // Cuts the list after the oldest kept point; target and the points after it are then
      // subtracted.
      trendTail.setNext(null);
      unaggregatePoints(target);

      return trendTail.getTimestamp();
    }
  }

  /**
   * Subtract the values and counts of the given point and all points after it
   * from this aggregate.
   */
  private void unaggregatePoints(IProbeTrendPoint point) {
    while (null != point) {
      // The negated value and count undo an earlier aggregate. Integer.MAX_VALUE as minimum and
      // Integer.MIN_VALUE as maximum are the ends of the int range, and hasNegativeValues treats a
      // maximum of Integer.MIN_VALUE as unset.
      super.aggregate(-point.getValue(), -point.getCount(), Integer.MAX_VALUE, Integer.MIN_VALUE);
      point = point.getNext();
    }
  }

  public short getTrendResolution() {
    return trendResolution;
  }

  public int getNumberOfPoints() {
    if (null != trend) {
      // Counts bucket slots from tail to head, gaps included: points at 100 and 130 with
      // resolution 10 give 4.
      return getIndex(trend) + 1;
    } else {
      return 0;
    }
  }

  private int getIndex(IProbeTrendPoint point) {
    // Bucket number counted from the oldest point. Example: tail at 100, resolution 10 and a point
    // at 130 give index 3.
    return (int) ((point.getTimestamp() - trendTail.getTimestamp()) / trendResolution);
  }

  public IProbeTrendPoint[] getTrendRecords() {
    IProbeTrendPoint[] retTrend = new IProbeTrendPoint[getNumberOfPoints()];

    IProbeTrendPoint current = trend;
    while (null != current) {
      int index = getIndex(current);

      // Index 0 is the oldest bucket; slots with no point stay null.
      retTrend[index] = current;
      current = current.getNext();
    }

    return retTrend;
  }

  public IProbeTrendPoint getTrendHead() {
    return trend;
  }

  public IRecord createEmptyRecordOfSameType() {
    throw new UnsupportedOperationException("this class is too specialized to properly implement this method");
  }

  public boolean hasNegativeValues() {
    if (getEndTime() < 0 ||
        getStartTime() < 0 ||
        getCount() < 0 ||
        getMinimum() < 0 ||
        (getMaximum() < 0 && getMaximum() != Integer.MIN_VALUE)) {
      return true;
    }
    return false;
  }

}
