package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;

/**
 * A metric trend record which keeps summary information together with
 * one <code>AggregateMetricRecord</code> per trend point.
 */
public class AppCriticMetricTrendRecord extends AggregateMetricRecord
  implements IMetricTrendRecord
{
  private static final long serialVersionUID = -5257154911728000513L;
  
  /** The element associated with this trend. */
  private INodeData data;
  /** the sample trend. */
  private AggregateMetricRecord[] trend;

  /**
   * Creates a AppCriticMetricTrendRecord.
   */
  public AppCriticMetricTrendRecord()
  {
    // nothing
  }
  
  /**
   * Constructs a AppCriticMetricTrendRecord.
   *
   * @param data The element this is associated with.
   */
  public AppCriticMetricTrendRecord(INodeData data)
  {
    this();
    this.data   = data;
  }
  /**
   * Creates a AppCriticMetricTrendRecord.
   *
   * @param dataPoints The number of data points the trend is supposed to have.
   * @param node the node this record will belong to.
   */
  public AppCriticMetricTrendRecord(
    int dataPoints, INode node)
  {
    super(node);

    if (node != null)
      data = node.getData();

    // Each trend point starts as an empty record with no owner; dataPoints must not be negative.
    trend = new AggregateMetricRecord[dataPoints];
    for (int i = 0; i<dataPoints; i++)
      trend[i] = new AggregateMetricRecord(null);
  }

  /**
   * Creates a AppCriticMetricTrendRecord to read itself from the
   * DataIn;
   * @param in DataIn to read itself from, can be read more
   *   then one IWritable at a time.
   * @param node the IAggregateNode this record will belong to.
   * @throws IOException if an problem occurrs reading its data.
   */
  public AppCriticMetricTrendRecord(
    final IWritable.DataIn in,
    final INode node)
  throws IOException
  {
    super(in, node);
    in.readAndCheckVersion(this);
    // The trend length travels as a short, so write() cannot carry more than 32767 points.
    short trendLen = in.readShort();
    trend = new AggregateMetricRecord[trendLen];
    for(int i=0;i < trendLen;i++)
      trend[i] =
        new AggregateMetricRecord(in, node);
    // data comes last, after the trend points, matching the order in write().
    data = (INodeData) WritableReader.read(in, null);
  }

  /**
   * Writes itself out to the DataOut. No assumption is made
   * that the DataOut will be read from immediately.
   * @param out DataOut to write itself to.
   * @throws IOException if an problem occurrs writing its data.
   */
  public void write(final IWritable.DataOut out)
    throws IOException
  {
    super.write(out);
    out.writeCycloneVersion(1);
    // The cast truncates lengths above 32767, and the reader would then see a wrong count.
    out.writeShort((short)trend.length, "trendLength");
    out.writeElementStart("trends");
    for(int i=0;i < trend.length;i++)
    {
      out.writeElementStart("AggregateMetricRecord");
      trend[i].write(out);
      out.writeElementEnd("AggregateMetricRecord");
    }
    out.writeElementEnd("trends");
    WritableReader.write(out, data, "data");
  }

  /**
   * @see Object#toString()
   */
  public String toString() {
    StringBuffer s = new StringBuffer(super.toString());
    s.append("\n");
    NumberFormat fmt = NumberFormat.getInstance();
    fmt.setMaximumFractionDigits(2);
    for (int i=0; i<trend.length; i++) {
      s.append(" |");
      s.append(new Date(trend[i].getTimestamp()));
      s.append(" ");
      s.append(fmt.format(trend[i].getValue()));
    }

    return s.toString();
  }

  /**
   * @see MetricRecord#getName()
   */
  public String getName()
  {
    // Throws NullPointerException when the record was built with no data or with a null node.
    return data.getName();
  }
  /**
   * @see IMetricTrendRecord#getNumberOfPoints()
   */
  public int getNumberOfPoints() {
    return trend.length;
  }
  /**
   * @see IMetricTrendRecord#getTrendRecords()
   */
  public AggregateMetricRecord[] getTrendRecords() {
    return trend;
  }
  /**
   * @see IMetricTrendRecord#getTrend()
   */
  public Trend getTrend() {
    // This finds the point with the smallest positive timestamp; points at 0 are empty and never
    // picked as the start.
    long x = Long.MAX_VALUE;
    int startIndex = 0;
    for (int i=0; i<trend.length; i++) {
      long time = trend[i].getTimestamp();
      if (time > 0 && time < x) {
        x = time;
        startIndex = i;
      }
    }

    long[] xValues = new long[trend.length];
    double[] yValues = new double[trend.length];
    // The array is read as a ring starting at the oldest point; for length 4 and start 2 the order
    // is 2, 3, 0, 1.
    for (int i=0, j=startIndex; i<trend.length; i++, j++) {
      if (j>=trend.length) {
        j =0;
      }

      xValues[i] = trend[j].getTimestamp();
      // Empty points become NaN so a gap is not drawn as a zero average.
      if (0 == trend[j].getCount()) {
        yValues[i] = Double.NaN;
      } else {
        yValues[i] = trend[j].getAverage();
      }
    }

    TrendImpl retTrend = 
        new TrendImpl( getData(), getData(), Metric.Type.AVERAGE, Long.MIN_VALUE);
    retTrend.add(xValues, yValues);
    return retTrend;
  }

  /**
   * @see AggregateMetricRecord#reset()
   */
  public void reset() {
    super.reset();
    for (int i=0; i<trend.length; i++)
      trend[i].reset();
  }
  /**
   * @see IMetricTrendRecord#reset(int)
   */
  public void reset(int index) {
    // Only this point is cleared; the summary keeps its contribution, unlike clearTrendIndex with
    // removeFromSummary set.
    trend[index].reset();
  }
  /**
   * Resets the index and the value it replaces from the summary value.
   *
   *@see IMetricTrendRecord#clearTrendIndex(int, boolean)
   */
  public long clearTrendIndex(int index, boolean removeFromSummary) {
    trend[index].reset();
    if (removeFromSummary) {
      // The summary is rebuilt from the remaining points, so samples kept only in the summary and
      // in no point are lost.
      super.reset();
      for (int i=0; i<trend.length; i++) {
        super.aggregate(trend[i], null);
      }
    }
    return getCount();
  }
  /**
   * @see IMetricTrendRecord#addSample(int, double, com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord.IMetricContext)
   */
  public void addSample(int index, double value, IAggregateMetricRecord.IMetricContext context) {
    // A sample goes into both the summary and one trend point; index must be within the trend
    // length.
    super.addSample(value, context);
    trend[index].addSample(value, context);
  }
  /**
   * @see IRecord#aggregate(IRecord, IAggregationContext)
   */
  public void aggregate(IRecord record, IAggregationContext context) {
    if (record instanceof ProbeTrendRecord) {
      aggregateTrendRecord((ProbeTrendRecord)record, context);
    } else if (record instanceof AggregateMetricRecord) {
      super.aggregate(record, context);
      AggregateMetricRecord amRecord = (AggregateMetricRecord)record;
      // In this branch the context must be a summary trend context, or the cast throws
      // ClassCastException.
      int[] indeces =
        ((SummaryTrendRecordImpl.ISummaryTrendAggregationContext)context).getTrendIndices();
      // One record can feed several trend points; each listed index receives the whole record.
      for (int i=indeces.length - 1; i>= 0; i--)
        trend[indeces[i]].aggregate(amRecord, context);
    } else {
      throw new IllegalArgumentException(
        "only AggregateMetricRecord can be aggregated into MetricTrendRecord, "
        + "trying to aggregate a " + record.getClass().getName() +
        " [" + record.getData() + ']');
    }
  }
  /**
   * Aggregates a set of trend records into a set of points.
   *
   * @param record the ProbeTrendRecord to aggregate into this.
   * @param context the IAggregationContext performing the aggregation.
   */
  public void aggregateTrendRecord(ProbeTrendRecord record,
                                   IAggregationContext context) {
    // Any other context type makes this a silent no-op.
    if (context instanceof SummaryTrendRecordImpl.ISummaryTrendAggregationContext) {
      SummaryTrendRecordImpl.ISummaryTrendAggregationContext ssrContext =
        (SummaryTrendRecordImpl.ISummaryTrendAggregationContext)context;
      ITrendManager currentTrendManager = ssrContext.getCurrentTrendManager();
      IProbeTrendPoint[] trendRecords = record.getTrendRecords();
      long endTime = currentTrendManager.getEndTime();
      long startTime = currentTrendManager.getStartTimeOfIndex(0);
      long time = 0;
      IAggregateMetricRecord record2Aggregate;
      IProbeTrendPoint currentRecord;
      int currentIndex;
      int resolution = record.getTrendResolution();

      // Points are read in order and the loop stops at the first one past endTime, so the input is
      // expected in time order.
      for (int i=0; i<trendRecords.length && time < endTime; i++) {
        currentRecord = trendRecords[i];
        if (null != currentRecord) {
          if (!(currentRecord instanceof IAggregateMetricRecord)) {
            throw new IllegalArgumentException(
              "only AggregateTimedRecords can be aggregated into " +
              "SummaryTrendRecords, trying to aggregate a " +
              currentRecord.getClass().getName());
          }
          record2Aggregate = (IAggregateMetricRecord)currentRecord;
          // adjust currentRecord time to the end of its interval.
          time = ssrContext.adjustDataTime(currentRecord.getTimestamp()) +
                 resolution - 1;
          if (time >= startTime) {
            currentIndex = currentTrendManager.getIndexForTime(time);
            // A negative index means the manager has no slot for this time, and the point is
            // dropped from both trend and summary.
            if (currentIndex >= 0) {
              trend[currentIndex].aggregate(record2Aggregate, context);
              super.aggregate(record2Aggregate, context);
            }
          }
        }
      }
    }
  }
  /**
   * @see IMetricTrendRecord#createOrUpdateTrend(Trend, ITrendManager, Metric.Type)
   */
  public Trend createOrUpdateTrend(Trend trend, ITrendManager manager,
                                         Metric.Type type) {
    long[] time;
    double[] value;
    int index;
    if (trend == null) {
      trend =
        new TrendImpl(
          getData(), getData(), type, manager.getTimePerPoint());
    }
    int numPoints = manager.getNumberOfPoints();
    time = new long[numPoints];
    value = new double[numPoints];
    for (int i=0; i<numPoints; i++) {
      time[i] = manager.getStartTimeOfPoint(i);
      index = manager.getIndexForPoint(i);
      // If there are zero samples in this interval, then
      // add a NaN
      if (0 == this.trend[index].getCount()) {
        value[i] = Double.NaN;
      } else {
        switch (type) {
          case COUNT:
            value[i] = this.trend[index].getCount();
            break;
          case TOTAL:
            value[i] = this.trend[index].getValue();
            break;
          case MIN:
            value[i] = this.trend[index].getMinimum();
            break;
          case MAX:
            value[i] = this.trend[index].getMaximum();
            break;
          case AVERAGE:
            value[i] = this.trend[index].getAverage();
            break;
          // Any other type besides these five is rejected here.
          default:
            throw new UnsupportedOperationException("Metric type " + type +
                                                    " unsupported");
        }
      }
    }
    trend.add(time, value);
    return trend;
  }
  /**
   * @see IMetricTrendRecord#createOrUpdateSummary(Summary, com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode.BucketedRecordContext)
   */
  public Summary createOrUpdateSummary(
    Summary summary, IBucketedAggregateTreeNode.BucketedRecordContext context){
    return createOrUpdateSummary(this, summary, context);
  }
  /**
   * Creates or updates a summary from a record. Must be identical code called by
   * this method so that the support utilities can update the summary portion of
   * a trend without having a Trend to base on.
   */
  public static Summary createOrUpdateSummary(IMetricTrendRecord record,
    Summary summary, IBucketedAggregateTreeNode.BucketedRecordContext context) {
    if (null == summary) {
      summary = new MetricSummaryImpl(record.getData());
    }
    if (summary instanceof MetricSummaryImpl) {
      // Only MetricSummaryImpl may take the record; any other Summary type is rejected with an
      // exception.
      summary.aggregate(record, null);
    }
    else {
      throw new IllegalArgumentException(
        record.getClass() + " cannot be added to " + summary.getClass());
    }
    return summary;
  }
  /**
   * @see AggregateMetricRecord#getData()
   */
  public INodeData getData() {
    return data;
  }

  // PersistedRecord interface implementation

  public int getPersistedFields() {
    return 0x0F;
  }
  public int getTrendedPersistedFields() {
    return 0x0F;
  }
  /**
   * @see com.melsaro.diagnostics.common.io.PersistedRecord#getPersistedRecordId()
   */
  public short getPersistedRecordId() {
    return 117;
  }

  public double getPersistedFieldValue(int field) {
    switch (field) {
      case 0x01:
        // Field codes are single bits: 1 value, 2 count, 4 min, 8 max, matching the mask 0x0F
        // above.
        return this.value;
      case 0x02:
        return this.count;
      case 0x04:
        return this.min;
      case 0x08:
        return this.max;
      default:
        throw new IllegalArgumentException("Field " + field +
          " is not supported by " + getClass().getName());
    }
  }

  public double[] getPersistedTrend(int field) {
    double[] retTrend = new double[trend.length];
    AggregateMetricRecord amr;

    for (int i=0; i<retTrend.length; i++) {
      amr = trend[i];
      switch (field) {
        case 0x01:
            retTrend[i] = amr.value;
            break;
        case 0x02:
            retTrend[i] = amr.count;
            break;
        case 0x04:
            retTrend[i] = amr.min;
            break;
        case 0x08:
            retTrend[i] = amr.max;
            break;
        default:
          throw new IllegalArgumentException("Field " + field +
            " is not supported by " + getClass().getName());
      }
    }

    return retTrend;
  }

  /**
   * @see IMetricTrendRecord#createEmptyRecordOfSameType()
   */
  public IRecord createEmptyRecordOfSameType() {
    // The copy keeps the data and gets an empty trend of the same length.
    AppCriticMetricTrendRecord copy = new AppCriticMetricTrendRecord(trend.length, null);
    copy.data = getData();
    return copy;
  }
}
