package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IGranularity;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.SummaryTrendRecord;
import com.melsaro.diagnostics.common.data.graph.TimedSummary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.TrendFunctions;
import com.melsaro.diagnostics.common.data.graph.TrendedFields;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.util.Arrays;

public class SummaryTrendRecordImpl extends AggregateTimedRecord implements SummaryTrendRecord, TrendedFields {
    /** trend for count field in the summary. */
    private final static int COUNT = 1;
    /** trend for total time field in the summary. */
    private final static int TIME = 0;
    /** trend for min field in the summary. */
    private final static int MINIMUM = 2;
    /** trend for max field in the summary. */
    private final static int MAXIMUM = 3;
    /** trend for sumTimesSquared field in the summary. */
    private final static int SUM_TIMES_SQUARED = 4;
    /** trend for exceptionCount field in the summary. */
    private final static int EXCEPTION_COUNT = 5;
    /** trend for timeoutCount field in the summary. */
    private final static int TIMEOUT_COUNT = 6;
    /** trend for cpuTime field in the summary. */
    private final static int CPU_TIME = 7;
    /** trend for cpuTimeCount field in the summary. */
    private final static int CPU_COUNT = 8;

    /** number of points in each of the trends. */
    private final int dataPoints;
    /** persisted fields in this node. */
    private final int fields;
    /** arrays of trend points for the summary fields. */
    private final Object[] trends;

    /**
     * construct a new summary trending record.
     *
     * @param dataPoints the number of data points to store in each trend.
     * @param recordDataNode the node used to retrieve this data.
     * @param fields the fields to be trended in this summary trend.
     */
    public SummaryTrendRecordImpl(int dataPoints, INode recordDataNode, int fields) {
        super(recordDataNode);
        this.dataPoints = dataPoints;
        this.fields = fields;
        // One slot per bit of the field mask: slot i holds the trend for field bit 1 << i, so bits
        // 0 to 8 give nine slots. Slots for fields not in the mask stay null.
        this.trends = new Object[9];
        for (int i = 0; i < 9; i++) {
            int value = 1 << i;
            if (0 != (this.fields & value)) {
                switch (value) {
                    case IAggregateTimedRecord.FIELD_COUNT:
                    case FIELD_CPU_TIME_COUNT: {
                        // Count-style trends start as byte arrays, the narrowest type. Callers
                        // always store the array that TrendFunctions returns, so the array can be
                        // replaced later.
                        trends[i] = new byte[dataPoints];
                        break;
                    }
                    default: {
                        trends[i] = new int[dataPoints];
                        break;
                    }
                    case FIELD_EXCEPTION_COUNT:
                    case FIELD_TIMEOUT_COUNT: {
                        // created lazily when the first non-zero value arrives
                        trends[i] = null;
                        break;
                    }
                    case FIELD_MINIMUM_TIME: {
                        trends[i] = new int[dataPoints];
                        // Each point starts at Integer.MAX_VALUE so that the first Math.min in
                        // aggregateTrendPoint takes the incoming minimum instead of 0.
                        Arrays.fill((int[]) trends[i], Integer.MAX_VALUE);
                        break;
                    }
                }
            } else {
                trends[i] = null;
            }
        }
    }

    /**
     * create a SummaryTrendRecordImpl by reading its persisted form.
     *
     * @param input the input.
     * @param recordDataNode the node used to retrieve this data.
     * @throws IOException on io problems.
     */
    public SummaryTrendRecordImpl(IWritable.DataIn input, INode recordDataNode) throws IOException {
        super(input, recordDataNode);
        // The version is read after the base record state, in the same order that write emits it.
        input.readAndCheckVersion(this);
        dataPoints = input.readShort();
        trends = new Object[9];
        fields = input.readInt();
        for (int i = 0; i < 9; i++) {
            // Every one of the nine slots is read through TrendFunctions.readTrend, which decides
            // what each slot holds.
            trends[i] = TrendFunctions.readTrend(input, dataPoints);
        }
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // Version 4 is written after the base record and before dataPoints. The reading
        // constructor expects this order.
        output.writeCycloneVersion(4);
        output.writeShort(dataPoints, "dataPoints");
        output.writeInt(fields, "fields");
        for (int i = 0; i < 9; i++) {
            // All nine slots are written, as the reading constructor reads them; a slot whose
            // field is not trended goes out as a null trend.
            TrendFunctions.writeTrend(output, trends[i], dataPoints);
        }
    }

    /**
     * Create a primitive array of maximum size needed.
     *
     * @param maxFoundValue the max value that will be placed in this trend.
     * @return a primitive array of maximum size needed.
     */
    private Object createTrend(double maxFoundValue) {
        // Picks the narrowest array that can hold the first value. For example, 100 gives byte,
        // 200 gives short, 40000 gives int, and 3e9 gives long.
        if (maxFoundValue <= Byte.MAX_VALUE) {
            return new byte[dataPoints];
        }

        if (maxFoundValue <= Short.MAX_VALUE) {
            return new short[dataPoints];
        }

        if (maxFoundValue <= Integer.MAX_VALUE) {
            return new int[dataPoints];
        }

        return new long[dataPoints];
    }

    /**
     * Get the number of trend data points for each trended value in this trend record. All persisted trend records
     * should have a uniform number of data points for each trended field.
     *
     * @return the number of trend data points.
     */
    public int getNumTrendDataPoints() {
        return dataPoints;
    }

    @Override
    public void aggregate(IRecord aggregateTimedRecord, IAggregationContext aggregationContext) {

        // Probe trend records are spread across several trend points by their own timestamps, not
        // by the context's indices.
        if (aggregateTimedRecord instanceof ProbeTrendRecord) {
            aggregateTrendRecord((ProbeTrendRecord) aggregateTimedRecord, aggregationContext);
            return;
        }

        // Time range records add nothing to this record and are ignored.
        if (aggregateTimedRecord instanceof TimeRangeRecord) {
            return;
        }

        if (!(aggregateTimedRecord instanceof AggregateTimedRecord)) {
            throw new IllegalArgumentException(
                "only AggregateTimedRecords can be aggregated into SummaryTrendRecords, trying to aggregate a "
                    + aggregateTimedRecord.getClass().getName());
        }

        AggregateTimedRecord atr = (AggregateTimedRecord) aggregateTimedRecord;
        // The record goes into the summary once, even when it is spread over several trend points
        // below.
        super.aggregate(aggregateTimedRecord, aggregationContext);

        int[] trendIndices = ((ISummaryTrendAggregationContext) aggregationContext).getTrendIndices();
        // Shortcut for the common case of a single trend point.
        if (trendIndices.length == 1) {
            aggregateTrendPoint(trendIndices[0], atr);
            return;
        }

        // Adds the same record to every requested trend point, from the last index back to the
        // first.
        for (int i = trendIndices.length - 1; i >= 0; i--) {
            aggregateTrendPoint(trendIndices[i], atr);
        }
    }

    public void aggregateTrendRecord(final ProbeTrendRecord ptr, final IAggregationContext aggregationContext) {
        // Each trend point's time is adjusted by the context before it is placed into this record's trends.
        if (aggregationContext instanceof ISummaryTrendAggregationContext) {
            ISummaryTrendAggregationContext summaryContext = (ISummaryTrendAggregationContext) aggregationContext;
            ITrendManager tiem = summaryContext.getCurrentTrendManager();

            IProbeTrendPoint[] ptps = ptr.getTrendRecords();

            long thisEndTime = tiem.getEndTime();
            long thisStartTime = tiem.getStartTimeOfIndex(0);
            int resolution = ptr.getTrendResolution();
            long timestamp = 0;
            // The loop stops once a point ends at or after the manager's end time, so the points
            // are taken to be in time order.
            for (int i = 0; i < ptps.length && timestamp < thisEndTime; i++) {
                IProbeTrendPoint iptp = ptps[i];
                if (null != iptp) {
                    if (!(iptp instanceof AggregateTimedRecord)) {
                        throw new IllegalArgumentException(
                            "only AggregateTimedRecords can be aggregated into SummaryTrendRecords, trying to aggregate a "
                                + iptp.getClass().getName());
                    }
                    AggregateTimedRecord atr = (AggregateTimedRecord) iptp;
                    // Uses the last millisecond of the point's interval. For example, an adjusted
                    // time of 60000 with a resolution of 15000 gives 74999.
                    timestamp = summaryContext.adjustDataTime(iptp.getTimestamp()) + resolution - 1;
                    // Points that end before the first trend index are skipped, but they do not
                    // stop the loop.
                    if (timestamp >= thisStartTime) {
                        int trendIndex = tiem.getIndexForTime(timestamp);
                        // A negative index means the time has no slot. The point then goes into
                        // neither the trend nor the summary.
                        if (trendIndex >= 0) {
                            aggregateTrendPoint(trendIndex, atr);
                            // Unlike aggregate(), the summary is updated per point, and only for
                            // points that land in a slot.
                            super.aggregate(atr, aggregationContext);
                        }
                    }
                }
            }
        }
    }

    private double getFieldValue(IAggregateTimedRecord atr, int field) {
        double value;
        switch (field) {
            case FIELD_TOTAL_TIME:
                value = atr.getTotalTime();
                break;

            case IAggregateTimedRecord.FIELD_COUNT:
                value = atr.getCount();
                break;

            case FIELD_MINIMUM_TIME:
                value = atr.getMinimum();
                break;

            case FIELD_MAXIMUM_TIME:
                value = atr.getMaximum();
                break;

            case FIELD_SUM_TIMES_SQUARED:
                value = atr.getSumTimesSquared();
                break;

            case FIELD_EXCEPTION_COUNT:
                value = atr.getExceptionCount();
                break;

            case FIELD_TIMEOUT_COUNT:
                value = atr.getTotalTimeouts();
                break;

            case FIELD_CPU_TIME:
                value = atr.getTotalCpuTime();
                break;

            case FIELD_CPU_TIME_COUNT:
                value = atr.getCpuTimeCount();
                break;

            default:
                throw new IllegalArgumentException("unknown field: " + field);
        }

        return value;
    }

    private void aggregateTrendPoint(int trendPoint, IAggregateTimedRecord atr) {
        for (int i = 0; i < trends.length; i++) {
            int value = 1 << i;
            if (0 != (fields & value)) {
                switch (value) {
                    case FIELD_MINIMUM_TIME: {
                        // Min and max are kept as int values and merged with Math.min or Math.max,
                        // not added.
                        int oldValue = (int) TrendFunctions.getTrendValueAtIndex(trends[i], trendPoint);
                        int newValue = (int) atr.getMinimum();
                        int minValue = Math.min(oldValue, newValue);
                        trends[i] = TrendFunctions.setTrendValueAtIndex(trends[i], trendPoint, minValue);

                        break;
                    }
                    case FIELD_MAXIMUM_TIME: {
                        int oldValue = (int) TrendFunctions.getTrendValueAtIndex(trends[i], trendPoint);
                        int newValue = (int) atr.getMaximum();
                        int maxValue = Math.max(oldValue, newValue);
                        trends[i] = TrendFunctions.setTrendValueAtIndex(trends[i], trendPoint, maxValue);
                        break;
                    }
                    default: {
                        // Zero values are skipped. Lazily created slots, such as exception and
                        // timeout counts, therefore stay null until a non-zero value arrives.
                        long count = (long) getFieldValue(atr, value);
                        if (count != 0) {
                            if (null == trends[i]) {
                                // The first non-zero value sets the starting width of the array.
                                trends[i] = createTrend(count);
                            }

                            try {
                                // The result is stored back because the increment may return a
                                // wider array when the value no longer fits.
                                trends[i] = TrendFunctions.incrementTrendDataPoint(trends[i], trendPoint, count);
                            } catch (TrendFunctions.TrendOverflowException toe) {
                                InfrequentLogger.getInfrequentLogger(Loggers.ANALYSIS, "trend(" + value
                                    + ") value overflow", null, Long.MAX_VALUE).warning(
                                    "The field (" + value + ") trend metric for " + getTrendDisplayName()
                                        + " has reached the capacity for a primitive LONG.");
                            }
                        }

                        break;
                    }
                }
            }
        }

    }

    /**
     * Aggregate the trend point with the given index into the summary.
     *
     * @param trendIndex the index of the trendPoint to consider.
     */
    public void aggregateTrendIndexIntoSummary(int trendIndex) {
        long totalTimeToAdd = 0, countToAdd = 0, exceptionCountToAdd = 0, totalTimeoutCountToAdd = 0, cpuTimeToAdd = 0, cpuCountToAdd = 0;
        // A min or max slot that is null leaves the summary's min or max as it is.
        int minToAdd = Integer.MAX_VALUE, maxToAdd = Integer.MIN_VALUE;
        double sumTimesSquaredToAdd = 0;

        for (int i = 0; i < trends.length; i++) {
            if (null != trends[i]) {
                int field = 1 << i;
                switch (field) {
                    case IAggregateTimedRecord.FIELD_TOTAL_TIME:
                        totalTimeToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_COUNT:
                        countToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_MINIMUM_TIME:
                        minToAdd = (int) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_MAXIMUM_TIME:
                        maxToAdd = (int) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_SUM_TIMES_SQUARED:
                        sumTimesSquaredToAdd = TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_EXCEPTION_COUNT:
                        exceptionCountToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_TIMEOUT_COUNT:
                        totalTimeoutCountToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_CPU_TIME:
                        cpuTimeToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    case IAggregateTimedRecord.FIELD_CPU_TIME_COUNT:
                        cpuCountToAdd = (long) TrendFunctions.getTrendValueAtIndex(trends[i], trendIndex);
                        break;
                    default:
                        throw new IllegalStateException("unknown trend field: " + field);
                }
            }
        }
        // One call adds every field of this trend point to the summary at once.
        _aggregate(totalTimeToAdd, countToAdd, exceptionCountToAdd, totalTimeoutCountToAdd, minToAdd, maxToAdd,
            sumTimesSquaredToAdd, cpuTimeToAdd, cpuCountToAdd);
    }

    /**
     * Remove this trend point from the trend and, optionally, from the summary and returns the record count. Note that
     * this method does not persist the new record, caller must persist.
     *
     * @param trendIndex the index of the trendPoint to be removed.
     * @param removeValuesFromSummary if true, the removed trend values are also subtracted from the summary.
     * @return the new record count.
     */
    @Override
    public long clearTrendIndex(int trendIndex, boolean removeValuesFromSummary) {
        long totalTimeToRemove = 0, countToRemove = 0, exceptionCountToRemove = 0, totalTimeoutCountToRemove = 0, minToRemove = 0, maxToRemove = 0, cpuTimeToRemove = 0, cpuCountToRemove = 0;
        double sumTimesSquaredToRemove = 0.0;

        for (int i = 0; i < trends.length; i++) {
            if (null != trends[i]) {
                int field = 1 << i;
                switch (field) {
                    case IAggregateTimedRecord.FIELD_TOTAL_TIME:
                        // Clearing returns the old value and writes the given reset value into the
                        // slot.
                        totalTimeToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_COUNT:
                        countToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_MINIMUM_TIME:
                        // The cleared minimum slot is reset to Integer.MAX_VALUE and the maximum
                        // slot to Integer.MIN_VALUE. Later min/max merges then replace them, and
                        // the rescan below ignores them.
                        minToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, Integer.MAX_VALUE);
                        break;
                    case IAggregateTimedRecord.FIELD_MAXIMUM_TIME:
                        maxToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, Integer.MIN_VALUE);
                        break;
                    case IAggregateTimedRecord.FIELD_SUM_TIMES_SQUARED:
                        sumTimesSquaredToRemove = TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_EXCEPTION_COUNT:
                        exceptionCountToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_TIMEOUT_COUNT:
                        totalTimeoutCountToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_CPU_TIME:
                        cpuTimeToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    case IAggregateTimedRecord.FIELD_CPU_TIME_COUNT:
                        cpuCountToRemove = (long) TrendFunctions.clearTrendValueAtIndex(trends[i], trendIndex, 0);
                        break;
                    default:
                        throw new IllegalStateException("unknown trend field: " + field);
                }
            }
        }

        if (removeValuesFromSummary) {
            // Passing Integer.MAX_VALUE and Integer.MIN_VALUE as the min and max means the
            // summary's extremes are not narrowed here. They are recomputed below if needed.
            _aggregate(
                -totalTimeToRemove,
                -countToRemove,
                -exceptionCountToRemove,
                -totalTimeoutCountToRemove,
                Integer.MAX_VALUE,
                Integer.MIN_VALUE,
                -sumTimesSquaredToRemove,
                -cpuTimeToRemove,
                -cpuCountToRemove);

            // Check the minimum and maximum to see if we need to update them.
            if (null != trends[MINIMUM] && null != trends[MAXIMUM]) {

                int currentMinimum = (int) getMinimum();
                int currentMaximum = (int) getMaximum();

                // A rescan is needed only when the removed point held the current extreme.
                // Otherwise the summary's min and max still stand.
                if (minToRemove <= currentMinimum || maxToRemove >= currentMaximum) {

                    // We need to find the new min & max based on the new trends.
                    currentMinimum = Integer.MAX_VALUE;
                    currentMaximum = Integer.MIN_VALUE;

                    int trendLength = dataPoints;

                    // Both the min and max trends are expected to be int arrays.
                    TrendFunctions.PrimitiveType minTrendType = TrendFunctions.getTrendDataPointsType(trends[MINIMUM]);
                    TrendFunctions.PrimitiveType maxTrendType = TrendFunctions.getTrendDataPointsType(trends[MAXIMUM]);
                    if (minTrendType != TrendFunctions.PrimitiveType.INT_TYPE
                        || maxTrendType != TrendFunctions.PrimitiveType.INT_TYPE) {
                        // The rescan reads the arrays directly, so it needs int arrays. A widened
                        // min or max trend is rejected.
                        throw new IllegalStateException("minTrend and maxTrend array should be of primitive int");
                    }

                    int[] minTrend = (int[]) trends[MINIMUM];
                    int[] maxTrend = (int[]) trends[MAXIMUM];
                    // Scans every point. Cleared points hold MAX_VALUE and MIN_VALUE, so they
                    // never win.
                    for (int i = 0; i < trendLength; i++) {
                        int pointMin = minTrend[i];
                        currentMinimum = Math.min(pointMin, currentMinimum);

                        int pointMax = maxTrend[i];
                        currentMaximum = Math.max(pointMax, currentMaximum);
                    }

                    minimumInstanceTime = currentMinimum;
                    maximumInstanceTime = currentMaximum;

                }
            }

        }

        // Returns the summary count after the optional removal. If nothing was removed from the
        // summary, this is the unchanged count.
        return getCount();
    }

    public String getTrendName() {
        return getData().getName();
    }

    public String getTrendDisplayName() {
        return getData().getDisplayName();
    }

    @Override
    public Trend createOrUpdateTrend(Trend trend, ITrendManager tiem, Metric.Type metricType) {
        if (trend == null) {
            trend = new TrendImpl(getData(), getData(), metricType, tiem.getTimePerPoint());
        }

        // The manager's index for point 0 gives the start position, so values are copied from the
        // trend's starting point onward.
        int startIndex = tiem.getIndexForPoint(0);
        int trendCount = tiem.getNumberOfPoints();
        long[] timestamps = new long[trendCount];
        double[] values = new double[trendCount];
        for (int i = 0; i < trendCount; i++) {
            timestamps[i] = tiem.getStartTimeOfPoint(i);
        }

        switch (metricType) {
            case COUNT:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_COUNT);
                // copyArray takes the count trend first and the value trend second. For COUNT,
                // both are the same array.
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[COUNT],
                    values);
                break;
            case CPU_COUNT:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_CPU_TIME_COUNT);
                TrendFunctions.copyArray(startIndex, trends[CPU_COUNT], trends[CPU_COUNT], values);
                break;
            case TOTAL:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_TOTAL_TIME
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[TIME], values);
                break;
            case TOTAL_CPU:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_CPU_TIME_COUNT
                    | IAggregateTimedRecord.FIELD_CPU_TIME);
                TrendFunctions.copyArray(startIndex, trends[CPU_COUNT], trends[CPU_TIME], values);
                break;
            case MIN:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_MINIMUM_TIME
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[MINIMUM], values);
                break;
            case MAX:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_MAXIMUM_TIME
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[MAXIMUM], values);
                break;
            case SUM_OF_SQUARES:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_SUM_TIMES_SQUARED
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[SUM_TIMES_SQUARED], values);
                break;
            case EXCEPTION_COUNT:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_EXCEPTION_COUNT
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[EXCEPTION_COUNT], values);
                break;
            case TIMEOUT_COUNT:
                checkTypeIsSupported(metricType, IAggregateTimedRecord.FIELD_TIMEOUT_COUNT
                    | IAggregateTimedRecord.FIELD_COUNT);
                TrendFunctions.copyArray(startIndex, trends[COUNT], trends[TIMEOUT_COUNT], values);
                break;
            default:
                throw new UnsupportedOperationException("Metric type " + metricType + " is unhandled.");
        }

        trend.add(timestamps, values);
        return trend;
    }

    private void checkTypeIsSupported(Metric.Type metricType, int requiredFields) {
        // Every bit in requiredFields must be trended. For example, TOTAL needs both total time
        // and count.
        if (requiredFields != (fields & requiredFields)) {
            throw new IllegalArgumentException("Metric of type '" + metricType + "' is not supported");
        }
    }

    /**
     * Create a new summary, adding all of the data from this trend record into it.
     *
     * @param summary the existing summary to add this trend record to.
     * @param recordContext the context of this record.
     * @return the new summary.
     */
    @Override
    public Summary createOrUpdateSummary(Summary summary, IBucketedAggregateTreeNode.BucketedRecordContext recordContext) {
        return createOrUpdateSummary(this, summary, recordContext);
    }

    public static Summary createOrUpdateSummary(SummaryTrendRecord trend, Summary summary,
        IBucketedAggregateTreeNode.BucketedRecordContext recordContext) {
        if (summary == null) {
            summary = new TimedSummaryImpl(trend.getData());
        }

        if (summary instanceof TimedSummary) {
            IGranularity granularity = recordContext.getGranularity();
            // Converts the bucket duration by dividing by 1000. For example, 60000 becomes 60.
            long bucketDuration = granularity.getBucketDuration() / 1000;
            ((TimedSummary) summary).aggregate(trend, bucketDuration);
        } else {
            throw new IllegalArgumentException(trend.getClass() + " cannot be added to " + summary.getClass());
        }

        return summary;
    }

    public long getCount(int granularityStartPoint, int treeTrendCount) {
        long ret = 0;
        // -1 means the whole summary count is used, not a range of trend points.
        if (-1 == granularityStartPoint) {
            ret = getCount();
        } else {
            // Sums treeTrendCount count points starting at granularityStartPoint. For example,
            // start 4 and count 3 sum points 4, 5 and 6.
            for (int i = granularityStartPoint + treeTrendCount - 1; i >= granularityStartPoint; i--) {
                ret += TrendFunctions.getTrendValueAtIndex(trends[COUNT], i);
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append(" trends[(count, time)...]: [");
        for (int i = 0; i < dataPoints; i++) {
            if (i > 0) {
                buf.append(", (");
            } else {
                buf.append('(');
            }
            buf.append(TrendFunctions.getTrendValueAtIndex(trends[COUNT], i)).append(", ").append(
                TrendFunctions.getTrendValueAtIndex(trends[TIME], i));
            buf.append(')');
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Computes the number of points over the given threshold for the given field.
     *
     * @param field the field to check the threshold of.
     * @param threshold the threshold to look for monitor-state changes with.
     * @return the number of points over the threshold.
     */
    public int pointsOverThreshold(int field, double threshold) {
        int pointsOverThreshold = 0;

        // check for a valid field
        if (field < 0 || field > CPU_COUNT) {
            throw new IllegalArgumentException("Field " + field + " is not supported by " + getClass().getName());
        }

        for (int i = 0; i < dataPoints; i++) {
            double fieldValue = TrendFunctions.getTrendValueAtIndex(trends[field], i);
            double count = TrendFunctions.getTrendValueAtIndex(trends[COUNT], i);
            // Compares the per-call average at each point. For example, a field value of 300 over
            // a count of 3 gives 100. Points with a count of 0 are never counted.
            double value = 0 == count ? 0 : fieldValue / count;
            if (0 != count && MetricStatusRecord.violatesThreshold(value, threshold)) {
                pointsOverThreshold++;
            }
        }
        return pointsOverThreshold;
    }

    // ======================================================================================
    // Methods for PersistedRecord
    // ======================================================================================
    @Override
    public int getPersistedFields() {
        // The summary always persists all nine fields, whatever subset is trended. The trended
        // subset is reported separately below.
        return (IAggregateTimedRecord.FIELD_COUNT | FIELD_TOTAL_TIME | FIELD_MAXIMUM_TIME | FIELD_MINIMUM_TIME | FIELD_SUM_TIMES_SQUARED
            | FIELD_EXCEPTION_COUNT | FIELD_TIMEOUT_COUNT | FIELD_CPU_TIME | FIELD_CPU_TIME_COUNT);
    }

    @Override
    public int getTrendedPersistedFields() {
        return fields;
    }

    @Override
    public short getPersistedRecordId() {
        // The persisted record id for this record type.
        return 14;
    }

    @Override
    public double getPersistedFieldValue(int field) {
        switch (field) {
            case FIELD_TOTAL_TIME:
                if (value < 0) {
                    InfrequentLogger.getInfrequentLogger(Loggers.ARCHIVE, "negative value error", null, 300000).severe(
                        "Negative value in " + getTrendDisplayName(),
                        new IllegalStateException("Negative value in persisted record: " + this));
                }

                return value;
            case IAggregateTimedRecord.FIELD_COUNT:
                if (count < 0) {
                    InfrequentLogger.getInfrequentLogger(Loggers.ARCHIVE, "negative count error", null, 300000).severe(
                        "Negative count in " + getTrendDisplayName(),
                        new IllegalStateException("Negative count in persisted record: " + this));
                }
                return count;
            case FIELD_MAXIMUM_TIME:
                return maximumInstanceTime;
            case FIELD_MINIMUM_TIME:
                return minimumInstanceTime;
            case FIELD_SUM_TIMES_SQUARED:
                return sumTimesSquared;
            case FIELD_EXCEPTION_COUNT:
                return exceptionCount;
            case FIELD_TIMEOUT_COUNT:
                return totalTimeouts;
            case FIELD_CPU_TIME:
                return cpuTime;
            case FIELD_CPU_TIME_COUNT:
                return cpuTimeCount;
            default:
                throw new IllegalArgumentException("Field " + field + " is not supported by " + getClass().getName());
        }
    }

    @Override
    public double[] getPersistedTrend(int field) {
        Object trend;
        switch (field) {
            case FIELD_TOTAL_TIME:
                trend = trends[TIME];
                break;
            case IAggregateTimedRecord.FIELD_COUNT:
                trend = trends[COUNT];
                break;
            case FIELD_MAXIMUM_TIME:
                trend = trends[MAXIMUM];
                break;
            case FIELD_MINIMUM_TIME:
                trend = trends[MINIMUM];
                break;
            case FIELD_SUM_TIMES_SQUARED:
                trend = trends[SUM_TIMES_SQUARED];
                break;
            case FIELD_EXCEPTION_COUNT:
                trend = trends[EXCEPTION_COUNT];
                break;
            case FIELD_TIMEOUT_COUNT:
                trend = trends[TIMEOUT_COUNT];
                break;
            case FIELD_CPU_TIME:
                trend = trends[CPU_TIME];
                break;
            case FIELD_CPU_TIME_COUNT:
                trend = trends[CPU_COUNT];
                break;
            default:
                throw new IllegalArgumentException("Field " + field + " is not supported by " + getClass().getName());
        }

        // Every trend is returned as doubles, whatever width it is stored in.
        return TrendFunctions.copyToDoubleArray(trend, dataPoints);
    }

    /**
     * Base summary trend aggregation context that leaves data times unadjusted.
     */
    public abstract static class DefaultContext extends AggregateTreeNode.DefaultAggregationContext implements
        ISummaryTrendAggregationContext {

        @Override
        public long adjustDataTime(long receiveTime) {
            // No adjustment: data times are used exactly as received.
            return receiveTime;
        }

        @Override
        public ITrendManager getCurrentTrendManager() {
            // Contexts used with probe trend records must override this, because
            // aggregateTrendRecord calls it.
            throw new UnsupportedOperationException();
        }
    }

    public static interface ISummaryTrendAggregationContext extends IAggregationContext {
        /**
         * Get the trend point indices.
         *
         * @return the trend point indices that we are aggregating.
         */
        public int[] getTrendIndices();

        /**
         * Get the TrendManager.
         *
         * @return the TrendManager (used to find the time-period start/end time)
         */
        public ITrendManager getCurrentTrendManager();

        /**
         * Get an adjusted data time based on whatever method the implementation is aware of.
         *
         * @param timestamp an instance time for some data that is to arrive at the instance node.
         * @return an adjusted time based on the implementation-defined adjustment routine.
         */
        public long adjustDataTime(long timestamp);
    }

    // ======================================================================================
    // Methods that should not be called.
    // ======================================================================================
    /**
     * Not supported by this record type.
     *
     * @return never returns.
     */
    @Override
    public IRecord createEmptyRecordOfSameType() {
        throw new UnsupportedOperationException("this class it too specialized to implement this properly");
    }

    public SummaryTrendRecordImpl createTrimmedSTRI(SummaryTrendRecordImpl record,
        IBucketedAggregateTreeNode.BucketedRecordContext recordContext, long startTime, long endTime) {
        // The new record starts with this record's dataPoints and fields and with an empty
        // summary. The summary is rebuilt below only from points inside the window.
        SummaryTrendRecordImpl newSTRI = new SummaryTrendRecordImpl(dataPoints, record.getNode(), fields);
        ITrendManager tm = recordContext.getTrendManager();

        // pre-populate every trend of the new record from the given record
        for (int fieldIndex = 0; fieldIndex < 9; fieldIndex++) {
            // Every trend is copied into a double array, whatever its original type; a slot that is
            // null, such as a field outside the mask, stays null.
            newSTRI.trends[fieldIndex] = null == record.trends[fieldIndex] ? null
                : TrendFunctions.copyToDoubleArray(record.trends[fieldIndex], dataPoints);
        }

        // Figure out from a start/end time which trend points to clear. The end time must account for the last trend
        // index. The start time must account for the first trend point index.
        int startIndex = tm.getIndexForTime(startTime, null);
        int endIndex = tm.getIndexForTime(endTime, null);
        // An end before the first index clears every point. An end index of -1 otherwise means the
        // end lies past the last point, so every point up to the end is kept.
        if (endTime < tm.getStartTimeOfIndex(0)) {
            // The end time indicates a point before the trend start time.
            endIndex = -1;
        } else if (endIndex == -1) {
            // The end time indicates a point after the end time, which is valid, so lets get the last point.
            endIndex = Integer.MAX_VALUE;
        }

        // If the start time occurs after the last data point, every point is cleared.
        if (startTime > tm.getStartTimeOfIndex(dataPoints - 1)) {
            // A start after the last point's start clears every point.
            startIndex = Integer.MAX_VALUE;
        }

        for (int dataPointIndex = 0; dataPointIndex < dataPoints; dataPointIndex++) {
            if (dataPointIndex < startIndex || dataPointIndex > endIndex) {
                // Points outside the window are cleared without touching the summary, which starts
                // empty. Points inside the window are added to the summary.
                newSTRI.clearTrendIndex(dataPointIndex, false);
            } else {
                // otherwise we have some values that need to be updated, specifically the min and max
                newSTRI.aggregateTrendIndexIntoSummary(dataPointIndex);
            }
        }

        return newSTRI;
    }
}
