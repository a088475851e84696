package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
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
import com.melsaro.diagnostics.common.data.graph.TrendFunctions;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Metric trend record
 * keeps accumulated record metrics for each point in the trend interval
 */
public class MetricTrendRecord extends AggregateMetricRecord implements IMetricTrendRecord
{
  private static final long serialVersionUID = 3875891759681099948L;
  public final int METRIC_TREND_FIELD_COUNT = 4;

  private int dataPoints;
  private INodeData data;

  // value, count, min and max trends
  private Object[] trends;
  
  public MetricTrendRecord() {
  }
  
  public MetricTrendRecord(INodeData data) {
    this();
    this.data = data;
  }
  
  public MetricTrendRecord(int dataPoints, INode node) {
    super(node);
    
    this.dataPoints = dataPoints;
    
    if (node != null) this.data = node.getData();
    
    this.trends = new Object[METRIC_TREND_FIELD_COUNT];
    this.trends[0] = new int[dataPoints];
    this.trends[1] = new byte[dataPoints];
    
    this.trends[2] = new int[dataPoints];
    // Every point's min starts at Integer.MAX_VALUE so the first sample's Math.min replaces it.
    // The max trend is left at 0 here, while reset(point) sets it to Integer.MIN_VALUE.
    Arrays.fill((int [])this.trends[2], Integer.MAX_VALUE);
    
    this.trends[3] = new int[dataPoints];
  }
  
  @Override
  public void write(IWritable.DataOut out) throws IOException {
    super.write(out);
    // The version written here must match the one read back by readAndCheckVersion in the DataIn
    // constructor.
    out.writeCycloneVersion(1);
    // dataPoints is written as a short, so the serialized form only holds point counts up to
    // Short.MAX_VALUE.
    out.writeShort((short) dataPoints, "dataPoints");
    
    // Trends are written in the order value, count, min, max, then data. The DataIn constructor
    // reads them back in this same order.
    TrendFunctions.writeTrend(out, this.trends[0], this.dataPoints);
    TrendFunctions.writeTrend(out, this.trends[1], this.dataPoints);
    TrendFunctions.writeTrend(out, this.trends[2], this.dataPoints);
    TrendFunctions.writeTrend(out, this.trends[3], this.dataPoints);

    WritableReader.write(out, this.data, "data");
  }

  public MetricTrendRecord(IWritable.DataIn in, INode node) throws IOException {
    super(in, node);
    in.readAndCheckVersion(this);
    this.dataPoints = in.readShort();
    this.trends = new Object[METRIC_TREND_FIELD_COUNT];
    this.trends[0] = TrendFunctions.readTrend(in, this.dataPoints);
    this.trends[1] = TrendFunctions.readTrend(in, this.dataPoints);
    this.trends[2] = TrendFunctions.readTrend(in, this.dataPoints);
    this.trends[3] = TrendFunctions.readTrend(in, this.dataPoints);
    this.data = (INodeData) WritableReader.read(in, null);
  }

  public String toString() {
    StringBuffer ret = new StringBuffer(super.toString());
    ret.append("\n");
    NumberFormat fmt = NumberFormat.getInstance();
    fmt.setMaximumFractionDigits(2);
    for (int i = 0; i < dataPoints; i++) {
      ret.append(" ");
      ret.append(fmt.format(TrendFunctions.getTrendValueAtIndex(this.trends[0], i)));
    }
    return ret.toString();
  }

  
  /**
   * Return name of data element
   */
  public String getName() {
    return this.data.getName();
  }
  
  /**
   * Return number of trended points contained in this record 
   */
  public int getNumberOfPoints() {
    return this.dataPoints;
  }

  /**
   * Reset structure to default values
   */
  @Override
  public void reset() {
    super.reset();
    for (int i = 0; i < this.dataPoints; i++) {
      reset(i);
    }
  }
  
  /**
   * Reset point to default values
   */
  public void reset(int point) {
    TrendFunctions.clearTrendValueAtIndex(this.trends[0], point, 0);
    TrendFunctions.clearTrendValueAtIndex(this.trends[1], point, 0);
    TrendFunctions.clearTrendValueAtIndex(this.trends[2], point, Integer.MAX_VALUE);
    TrendFunctions.clearTrendValueAtIndex(this.trends[3], point, Integer.MIN_VALUE);
  }
  
  /**
   * Remove trended metric data   
   */
  public long clearTrendIndex(int index, boolean removeFromSummary) {
    // Each clear hands back the value that was at the index and writes in that trend's empty
    // value: 0 for value and count, Integer.MAX_VALUE for min, Integer.MIN_VALUE for max.
    double valueToRemove = TrendFunctions.clearTrendValueAtIndex(this.trends[0], index, 0);
    long countToRemove = (long) TrendFunctions.clearTrendValueAtIndex(this.trends[1], index, 0);
    double minToRemove = TrendFunctions.clearTrendValueAtIndex(this.trends[2], index, Integer.MAX_VALUE);
    double maxToRemove = TrendFunctions.clearTrendValueAtIndex(this.trends[3], index, Integer.MIN_VALUE);
    
    if (removeFromSummary) {
      // also subtract data from summary
      this.count = this.count - countToRemove;
      
      // A double value trend is summed again from what is left, so each removal does not add its
      // own rounding error to the summary value. Integer-backed trends are subtracted directly.
      if (TrendFunctions.getTrendDataPointsType(this.trends[0]) == TrendFunctions.PrimitiveType.DOUBLE_TYPE) {
        // don't subtract double values due to rounding errors.  Instead, sum the double values
        this.value = TrendFunctions.getSumOfTrendDoubleValues((double[])trends[0]);
      }
      else {
        this.value = this.value - valueToRemove;
      }
      
      // reset the fields specific to the aggregate metric record
      this.resetAggregateMetricRecordSpecificFields();

      // calculate new min, if applicable
      if (minToRemove <= this.min) {
        this.min = TrendFunctions.getMinOfTrendValues(this.trends[2]);
      }
      // calculate new max, if applicable
      if (maxToRemove >= this.max) {
        this.max = TrendFunctions.getMaxOfTrendValues(this.trends[3]);
      }
    }

    return this.getCount();
  }

  
  /**
   * The sample is added to the summary fields and to a single trend point as count 1, with the
   * value used as its own min and max.
   */
  public void addSample(int point, double value, IAggregateMetricRecord.IMetricContext context) {
    super.addSample(value, context);
    aggregateTrendPoint(point, value);
  }
  
  /**
   * Aggregate the data from record into this trend
   */
  public void aggregate(IRecord record, IAggregationContext context) {

    if (record instanceof ProbeTrendRecord) {
      // Probe trend records are placed by time. Any other record must be an AggregateMetricRecord
      // and is spread over the context's trend indices.
      aggregateTrendRecord((ProbeTrendRecord)record, context);      
    }
    else {
      if (! (record instanceof AggregateMetricRecord)) {
        throw new IllegalArgumentException(
            "only AggregateMetricRecord can be aggregated into MetricTrendRecord, " 
              + "trying to aggregate a " 
              + record.getClass().getName() 
              + " [" + record.getData() + "]");
      }
      
      super.aggregate(record, context);
  
      AggregateMetricRecord metric = (AggregateMetricRecord)record;
      
      // For a non-probe record the context must be a summary trend aggregation context, otherwise
      // the cast throws ClassCastException.
      int[] trendIndices = 
        ((SummaryTrendRecordImpl.ISummaryTrendAggregationContext) context).getTrendIndices();
      
      // iterate from the highest index to the lowest index
      for (int i = trendIndices.length - 1; i >= 0; i--) {
        aggregateTrendPoint(trendIndices[i], metric);
      }
    }
  }
  
  /**
   * Aggregate the trend points of a probe trend record into this trend,
   * placing each point at the index for its adjusted time.
   */
  public void aggregateTrendRecord(ProbeTrendRecord record, IAggregationContext context) {
    
    if (context instanceof SummaryTrendRecordImpl.ISummaryTrendAggregationContext) {
      SummaryTrendRecordImpl.ISummaryTrendAggregationContext stContext = 
        (SummaryTrendRecordImpl.ISummaryTrendAggregationContext)context;
      // get the current trend manager
      ITrendManager tMgr = stContext.getCurrentTrendManager();

      // time of the first record
      long startTime;
      IProbeTrendPoint[] trendRecords = record.getTrendRecords();

      // end time for the summary trend record being added to...
      // used to determine how far to iterate over the incoming
      // trend records
      long endTime = tMgr.getEndTime();

      // start time of the first index of the summary trend record.
      // used to determine if the summary trend record time spans
      // the probe trend record
      startTime = tMgr.getStartTimeOfIndex(0);

      // last probe trend record added to the summary trend record
      long usedTime = 0;

      IAggregateMetricRecord trend;
      IProbeTrendPoint nextRecord;
      int index;
      
      
      int trendResolution = record.getTrendResolution();

      // go through all the trend points and add them to this one.
      for (int i = 0; (i < trendRecords.length) && (usedTime < endTime); i++) {
        nextRecord = trendRecords[i];

        if (null == nextRecord) {
          continue;
        }
        
        if (! (nextRecord instanceof IAggregateMetricRecord)) {
          throw new IllegalArgumentException(
              "only AggregateTimedRecords can be aggregated into SummaryTrendRecords, " 
                + "trying to aggregate a " 
                + nextRecord.getClass().getName());
        }
        trend = (IAggregateMetricRecord)nextRecord;

        // The probe point timestamp is moved to the last instant of its resolution interval. For
        // example, timestamp 1000 with resolution 500 gives 1499, and that end time picks the
        // summary index and stops the loop once it reaches endTime.
        usedTime = stContext.adjustDataTime(nextRecord.getTimestamp()) + trendResolution - 1;
        
        // all conditions are met so
        // add the data
        if (usedTime >= startTime) {
          index = tMgr.getIndexForTime(usedTime);
          if (index >= 0) {
            aggregateTrendPoint(index, trend);
            
            // The summary fields grow only for points that landed in a trend index, so the summary
            // and the trends cover the same data.
            super.aggregate(trend, context);
          }
        }
      }
    }
  }
  
  
  /**
   * Create a trend using the data for this trend point. This function takes an 
   * existing Trend, if supplied, updates it and returns the updated Trend. If a 
   * new Trend is required one can be instantiated and this record aggregated into
   * that. 
   * @param trend the trend to be aggregated into
   * @param manager the trend manager
   * @param metricType the metric this trend is for
   * @return a trend with new values
   */
  public Trend createOrUpdateTrend(Trend trend, ITrendManager manager, Metric.Type metricType) {
    if (trend == null) {
      trend = new TrendImpl(this.getData(), this.getData(), metricType, 
            manager.getTimePerPoint());
    }

    int trendCount = manager.getNumberOfPoints();

    // have a Trend, add the data points for this Trend
    long [] trendTimes = new long[trendCount];
    double [] trendValues = new double[trendCount];
    for (int idx = 0 ; idx < trendCount ; idx++) { 
      trendTimes[idx] = manager.getStartTimeOfPoint(idx);
      
      // The manager maps a display point to a storage index, so trendIndex may differ from idx.
      int trendIndex = manager.getIndexForPoint(idx);
      
      // no count for a point: no value
      if (0.0 == TrendFunctions.getTrendValueAtIndex(trends[1], trendIndex)) {
        trendValues[idx] = Double.NaN;
      }
      else {
        switch (metricType) {
          case COUNT:
            trendValues[idx] = TrendFunctions.getTrendValueAtIndex(trends[1], trendIndex);
            break;            
          case TOTAL:
            trendValues[idx] = TrendFunctions.getTrendValueAtIndex(trends[0], trendIndex);
            break;
          case MIN:
            trendValues[idx] = TrendFunctions.getTrendValueAtIndex(trends[2], trendIndex);
            break;
          case MAX:            
            trendValues[idx] = TrendFunctions.getTrendValueAtIndex(trends[3], trendIndex);
            break;
          default:
            throw new UnsupportedOperationException("Metric type " + metricType + " unsupported");
        }
      } 
    }  
    trend.add(trendTimes, trendValues);
    
    return trend;
  }

  public Summary
  createOrUpdateSummary(
    Summary summary,
    IBucketedAggregateTreeNode.BucketedRecordContext recordContext /* could be null */)
  {
    return createOrUpdateSummary(this, summary, recordContext);
  }
  
  /**
   * Create a Summary using the data for this trend point. This function takes an 
   * existing Summary, if supplied, updates it and returns the updated Summary. If a 
   * new Summary is required one can be instantiated and this record aggregated into
   * that.
   *  
   * @param record
   * @param summary
   * @param recordContext 
   * @return a MetricSummary with new values
   */
  public static Summary
  createOrUpdateSummary(
    IMetricTrendRecord record,
    Summary summary,
    IBucketedAggregateTreeNode.BucketedRecordContext recordContext /* could be null */)
  {
    if (null == summary) {
      summary = new MetricSummaryImpl(record.getData());
    }

    if (summary instanceof MetricSummaryImpl) {
      summary.aggregate(record, null);
    }
    else {
      throw new IllegalArgumentException(
        record.getClass() + " cannot be added to " + summary.getClass());
    }

    return summary;
  }

  /**
   * @see com.melsaro.diagnostics.common.data.graph.IRecord#getData()
   */
  public INodeData getData() {
    return this.data;
  }

  /**
   * Get field specification defining persisted 
   * fields
   */
  public int getPersistedFields()
  {
    // value | count | min | max
    return 15;
  }

  /**
   * Get field specification defining persisted 
   * fields
   */
  public int getTrendedPersistedFields()
  {
    // value | count | min | max
    return 15;
  }

  public short getPersistedRecordId()
  {
    return 19;
  }
  
  /**
   * Get the value for a single field
   */
  public double getPersistedFieldValue(int field)
  {
    double ret;

    // Field ids are single-bit flags: 1 value, 2 count, 4 min, 8 max. A combined mask such as 3 is
    // rejected.
    switch (field)
    {
      case 1:
        ret = this.value;
      break;

      case 2:
        ret = this.count;
      break;

      case 4:
        ret = this.min;
      break;

      case 8:
        ret = this.max;
      break;

      default:
        throw new IllegalArgumentException(
            "Field " + field + " is not supported by " + this.getClass().getName());
    }

    return ret;
  }
  
  
  /**
   * Get the trended values for a single field
   */
  public double[] getPersistedTrend(int field) {

    double[] values = new double[dataPoints];
    
    for (int i = 0; i < dataPoints; i++) {
      switch (field)
      {
        case 1:
          values[i] = TrendFunctions.getTrendValueAtIndex(trends[0], i);
        break;
  
        case 2:
          values[i] = TrendFunctions.getTrendValueAtIndex(trends[1], i);
        break;
  
        case 4:
          values[i] = TrendFunctions.getTrendValueAtIndex(trends[2], i);
        break;
  
        case 8:
          values[i] = TrendFunctions.getTrendValueAtIndex(trends[3], i);
        break;
  
        default:
          throw new IllegalArgumentException(
              "Field " + field + " is not supported by " + this.getClass().getName());
      }
    }
    
    return values;
  }
  
  /**
   * @see com.melsaro.diagnostics.common.data.graph.IRecord#createEmptyRecordOfSameType()
   */
  public IRecord createEmptyRecordOfSameType() {
    // The no-argument constructor leaves trends null and dataPoints 0. Callers must fill the
    // record before using any trend method.
    return new MetricTrendRecord();
  }
  
  
  /*------------------------------------------------------------------------------ 
   *  Performance Trend Functions 
   *------------------------------------------------------------------------------*/
  
  public double getTrendPointAverage(int point) {
    // An empty point gives an average of 0 rather than dividing by a zero count.
    double count = TrendFunctions.getTrendValueAtIndex(this.trends[1], point);
    if (count == 0) {
      return 0;
    }
    else {
      return TrendFunctions.getTrendValueAtIndex(this.trends[0], point) / count;
    }
  }
  
  public double getTendPointValue(int point) {
    return TrendFunctions.getTrendValueAtIndex(this.trends[0], point);
  }

  public double getTendPointCount(int point) {
    return TrendFunctions.getTrendValueAtIndex(this.trends[1], point);
  }

  public double getTendPointMin(int point) {
    return TrendFunctions.getTrendValueAtIndex(this.trends[2], point);
  }

  public double getTendPointMax(int point) {
    return TrendFunctions.getTrendValueAtIndex(this.trends[3], point);
  }

  
  /*------------------------------------------------------------------------------ 
   *  Aggregation functions 
   *------------------------------------------------------------------------------*/
  
  /**
   * Add a single sample value into a trend point
   */
  private void aggregateTrendPoint(int point, double value) {
    aggregateTrendPoint(point, value, 1, value, value);
  }

  private void aggregateTrendPoint(int point, IAggregateRecord record) {
    if (! (record instanceof IAggregateMetricRecord)) {
      throw new IllegalArgumentException(
          "only IAggregateMetricRecord can be aggregated into MetricTrendRecord, " 
            + "trying to aggregate a " 
            + record.getClass().getName());
    }
    
    IAggregateMetricRecord metric = (IAggregateMetricRecord) record;
    aggregateTrendPoint(point, metric.getValue(), metric.getCount(), metric.getMinimum(), metric.getMaximum());
  }
  
  /**
   * Min and max are merged into the point on every call. Value and count are only incremented when
   * non-zero, so a zero sample leaves those arrays untouched.
   */
  private void aggregateTrendPoint(int point, double value, long count, double min, double max) {
    // aggregate the point's min and max
    this.trends[2] = 
      TrendFunctions.setTrendValueAtIndex(this.trends[2], point, Math.min(TrendFunctions.getTrendValueAtIndex(this.trends[2], point), min));

    this.trends[3] = 
      TrendFunctions.setTrendValueAtIndex(this.trends[3], point, Math.max(TrendFunctions.getTrendValueAtIndex(this.trends[3], point), max));

    if (value != 0) {
      try {
        this.trends[0] = TrendFunctions.incrementTrendDataPoint(this.trends[0], point, value);
      } catch (TrendFunctions.TrendOverflowException e) {
        InfrequentLogger.getInfrequentLogger(Loggers.ANALYSIS, "trend(value) value overflow", null, Long.MAX_VALUE)
          .warning("The field (value) trend metric for " + getTrendDisplayName() + 
              " has reached the capacity for a primitive LONG.");

      }
    }

    if (count != 0) {
      try {
        this.trends[1] = TrendFunctions.incrementTrendDataPoint(this.trends[1], point, count);
      } catch (TrendFunctions.TrendOverflowException e) {
        InfrequentLogger.getInfrequentLogger(Loggers.ANALYSIS, "trend(count) value overflow", null, Long.MAX_VALUE)
        .warning("The field (count) trend metric for " + getTrendDisplayName() + 
            " has reached the capacity for a primitive LONG.");

      }
    }
  }
  
  private void aggregateSummary(IRecord record, IAggregationContext context) {
    super.aggregate(record, context);
  }
  
  private String getTrendDisplayName() {
    if (getData() == null) {
      return "no name";
    }
    else {
      return getData().getDisplayName();
    }
  }
  
  /*------------------------------------------------------------------------------ 
   *  Utility functions 
   *------------------------------------------------------------------------------*/
  
  /**
   * Creates a new MetricTrendRecord from the supplied MetricTrendRecord that
   * contains data for only the supplied start time to end time range.
   */
  static public MetricTrendRecord 
  createTrimmedSTRI(
    MetricTrendRecord mtr, 
    IBucketedAggregateTreeNode.BucketedRecordContext recordContext,
    long startTime, 
    long endTime
  ) {
    // The new record starts from the source size and node. Its trends are then replaced by double
    // arrays so clearTrendIndex can recompute double sums.
    MetricTrendRecord newMTR = new MetricTrendRecord(mtr.dataPoints, mtr.getNode());
    ITrendManager tm = recordContext.getTrendManager();
    
    // replace each trend with a double array holding a copy of the source trend as it is
    for (int i = 0; i < mtr.METRIC_TREND_FIELD_COUNT; i++){
      newMTR.trends[i] = TrendFunctions.copyToDoubleArray(mtr.trends[i], mtr.dataPoints);
    }
    
    // determine the index ranges we need to do data clearing for
    int startIndex = tm.getIndexForTime(startTime, null);
    int endIndex = tm.getIndexForTime(endTime, null);
    // When the range ends before the first index, endIndex -1 clears every point. When endTime is
    // past the last index, Integer.MAX_VALUE keeps everything from startIndex onward.
    if(endTime < tm.getStartTimeOfIndex(0)) {
      endIndex = -1;
    }
    else if (endIndex == -1) {
      endIndex = Integer.MAX_VALUE;
    }
    // A start after the last index's start time makes startIndex Integer.MAX_VALUE, so every point
    // is cleared.
    if (startTime > tm.getStartTimeOfIndex(mtr.dataPoints - 1)) {
      startIndex = Integer.MAX_VALUE;
    }
    
    // get existing summary data
    newMTR.aggregateSummary(mtr, null);
    // clear the indices we're not interested in
    for(int dataPointIndex = 0; dataPointIndex < mtr.dataPoints; dataPointIndex ++) {
      if (dataPointIndex < startIndex || dataPointIndex > endIndex) {
        newMTR.clearTrendIndex(dataPointIndex, true);
      }
    }
    
    return newMTR;
  }
  
  /**
   * Writes dataPoints doubles for one trend, so bb needs 8 * dataPoints bytes remaining.
   * trendIndex here is the array position 0 to 3, not a field flag.
   */
  public void getTrendRawBytes(ByteBuffer bb, int trendIndex) {
    
    for (int i = 0; i < dataPoints; i++) {
      switch(trendIndex) {
      case 0:
        bb.putDouble(TrendFunctions.getTrendValueAtIndex(trends[0], i));
        break;
      case 1:
        bb.putDouble(TrendFunctions.getTrendValueAtIndex(trends[1], i));
        break;
      case 2:
        bb.putDouble(TrendFunctions.getTrendValueAtIndex(trends[2], i));
        break;
      case 3:
        bb.putDouble(TrendFunctions.getTrendValueAtIndex(trends[3], i));
        break;
      default:
        throw new IllegalArgumentException("Field " + trendIndex + " is not supported by " + this.getClass().getName());
      }
    }
  }
}
