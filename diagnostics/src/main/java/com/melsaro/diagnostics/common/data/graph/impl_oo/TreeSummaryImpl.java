package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;

public class TreeSummaryImpl implements TreeSummary {
  static final long serialVersionUID = -186604218017261477L;

  private final TreeData data;
  private final long     startTime;
  private final long     totalTime;
  private final long     bucketTime; // the nominal timestamp for bucket.  In millis
  private final IGranularityData granularity;

  public TreeSummaryImpl (IWritable.DataIn in) throws IOException {
    byte version = in.readAndCheckVersion(this);
    data = new TreeData(in);
    // The order of reads must match the order of writes in write(): data, start, total, bucket,
    // then granularity.
    startTime = in.readMicrosecondTimestamp();
    totalTime = in.readLong();
    bucketTime = in.readMillisecondTimestamp();
    // Version 5 streams carry no granularity block, so it stays null for them; newer streams hold
    // a granularity written as a self-describing writable.
    if (5 == version) {
      granularity = null;
    } else {
      granularity = (IGranularityData) WritableReader.read(in, null);
    }
  }

  public TreeSummaryImpl (TreeData data,
                          StoredTreeRecord record,
                          IGranularityData granularity) {
    this.data = data;
    startTime = record.getStartTime();
    totalTime = record.getTotalTime();
    bucketTime = record.getBucketTime();
    this.granularity = granularity;
  }

  public Class getWritableClass() {
    return getClass();
  }

  /**
   * Writes format version 3; granularity is written only for target release 6 and later, so older
   * readers never see the extra block.
   */
  public void write(IWritable.DataOut out) throws IOException {
    out.writeCycloneVersion(3);
    data.write(out);
    out.writeLong(startTime, "startTime");
    out.writeLong(totalTime, "totalTime");
    out.writeLong(bucketTime, "bucketTime");
    if (out.getTargetRelease() >= 6) {
      // Written with its class id, as the reading constructor reads it back; the null granularity
      // of an instance read from a version 5 stream goes out as a null writable.
      WritableReader.write(out, granularity, "granularity");
    }
  }

  public void writeJson(Writer out, JsonSerialization.Context context) throws IOException {

    out.write(JsonUtil.getJsonNameValuePair("bucket_time", getBucketTime()));
    out.write(",");
    // startTime is held in microseconds, so dividing by 1000 gives millis to match bucket_time,
    // e.g. 1500000 becomes 1500.
    out.write(JsonUtil.getJsonNameValuePair("start_time", startTime / 1000));
    out.write(",");
    out.write(JsonUtil.getJsonNameValuePair("total_time", getTotalTime()));
    out.write(",");
    getData().writeJson(out, context);
  }


  /**
   * Returns some meta data about a tree
   */
  public TreeData getData() {
    return data;
  }

  /**
   * the server time at the end of the tree
   */
  public long getEndTime() {
    // startTime is read as a microsecond timestamp, so the sum is in the same units as startTime
    // plus totalTime.
    return startTime + totalTime;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public long getBucketTime() {
    return bucketTime;
  }

  public IGranularityData getGranularityData() {
    return granularity;
  }

  /**
   * returns a string that's good for debugging purposes
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(data.getDisplayName()).append(" tree summary(").append(data.getType()).append("): ");
    sb.append(" latency: ").append(totalTime);
    sb.append(" start time: ").append(startTime);
    sb.append(" bucket time: ").append(bucketTime);
    return sb.toString();
  }

  /**
   * If object is a TreeSummaryImpl and has the same field values, it is
   * considered to be equal.  There is no identity equality for TreeSummarys.
   */
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TreeSummaryImpl)) {
      return false;
    }
    TreeSummaryImpl that = (TreeSummaryImpl) obj;
    // Granularity may be null, so it is compared null-safely; all five fields must match.
    return bucketTime == that.bucketTime
           && data.equals(that.data)
           && (granularity == null ? that.granularity == null : granularity.equals(that.granularity))
           && startTime == that.startTime
           && totalTime == that.totalTime;
  }

}
