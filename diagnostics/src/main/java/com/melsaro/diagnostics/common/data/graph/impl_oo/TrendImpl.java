/*
 * Holds a time series of one metric for one node as parallel time and value arrays, together with
 * a display time range, zoom limits, a threshold and optional tree summaries. Data enters in
 * non-overlapping blocks through add or is merged point by point through aggregate, and pad,
 * truncate and consolidate reshape it afterwards; at fixed resolution, missing buckets are filled
 * with NaN. Readers use getNumberOfPoints, getPointTime and getPointValue, which work from the
 * time range and resolution once a range is set, rather than from the raw arrays. The IWritable
 * write method and the DataIn constructor must keep the same field order, Java serialization
 * rebuilds firstIndex in readObject, and writeJson renders the points for clients.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.PersistedRecord;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.TrendFunctions;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrendImpl implements Trend, IRecord, Serializable {
    static final long serialVersionUID = 1869197005243986723L;
    /**
     * Shared by every instance; toString formats under a lock on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Parallel to values: times[i] is the start of the bucket whose value is values[i]. Most code
     * expects ascending order, and getIndexForPoint rotates from firstIndex.
     */
    protected long[] times;
    protected double values[];
    /**
     * Transient, so after Java deserialization it is false and the trend can be modified again.
     */
    private transient boolean readOnly = false;
    private List<TreeSummary> treeSummaries;
    /**
     * -1 means no range was set; start and end are then derived from the stored times, and point
     * counts come from the arrays.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long zoomStartTime;
    private IGranularityData zoomGranularity;
    private int zoomableBuckets;
    /**
     * Index of the smallest stored time, with -1 meaning not yet computed. It is transient, so
     * readObject must recompute it, because deserialization leaves it at 0.
     */
    private transient int firstIndex = -1;
    private NodeDataPathKey key;
    private Threshold threshold;
    private Metric metric;
    /**
     * Bucket width in milliseconds; Long.MIN_VALUE marks a variable-resolution trend, and 0 is
     * rejected by the constructor that takes a key.
     */
    private long resolution;

    /**
     * Creates an empty trend with no data but metadata.
     *
     * @param toCopy the original trend to copy.
     */
    public TrendImpl(final TrendImpl toCopy) {
        // Threshold, tree summaries and read-only state are not carried over; only identity, zoom
        // and time-range metadata are.
        this.metric = toCopy.metric;
        this.zoomStartTime = toCopy.zoomStartTime;
        this.zoomGranularity = toCopy.zoomGranularity;
        this.zoomableBuckets = toCopy.zoomableBuckets;
        this.key = toCopy.key;
        this.startTime = toCopy.startTime;
        this.endTime = toCopy.endTime;
        this.resolution = toCopy.resolution;
        this.times = new long[0];
        this.values = new double[0];
    }

    /**
     * Reads fields in exactly the order write emits them, so any change to one must be mirrored in
     * the other.
     */
    public TrendImpl(IWritable.DataIn input) throws IOException {
        // The returned version decides below whether resolution is stored in the stream.
        byte version = input.readAndCheckVersion(this);
        metric = Metric.getMetric(input);
        int count = input.readInt();
        times = new long[count];
        for (int i = 0; i < count; i++) {
            times[i] = input.readMillisecondTimestamp();
        }

        count = input.readInt();
        values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = input.readDouble();
        }

        // The flag matches hasZoomGranularity in write; without it the zoom fields keep their
        // defaults and isZoomable returns false.
        if (input.readBoolean()) {
            zoomStartTime = input.readMillisecondTimestamp();
            zoomGranularity = (IGranularityData) WritableReader.read(input, null);
            zoomableBuckets = input.readInt();
        }
        // Needed before any point accessor runs, because firstIndex starts at -1 and times were
        // just replaced.
        determineFirstIndex();

        if (input.readBoolean()) {
            int numSummaries = input.readInt();
            treeSummaries = new ArrayList<TreeSummary>(numSummaries);
            for (int treeSummaryIdx = 0; treeSummaryIdx < numSummaries; treeSummaryIdx++) {
                treeSummaries.add((TreeSummaryImpl) WritableReader.read(input, null));
            }
        }
        key = (NodeDataPathKey) WritableReader.read(input, null);
        startTime = input.readMillisecondTimestamp();
        endTime = input.readMillisecondTimestamp();

        // From version 3 on, resolution is stored explicitly. Older streams infer it from the gap
        // between the first two times, for example 60000 for times 0 and 60000, and fail when
        // fewer than two points exist.
        if (version >= 3) {
            resolution = input.readLong();
        } else {
            // this is a version from before we switched to storeing the resolution
            // since this is going to be fixed for all trends of a version, we can
            // make an assumption about what type of conversion to do
            // if there is enough data to actually work this out
            if (null == times || times.length < 2) {
                // we can't figure out resolution if don't have at least two points
                throw new UnsupportedOperationException("trends with less than 2 points that don't know the resolution can't figure it out");
            }
            // this may not work for the old "variable" version that used NaNs to fill in gaps
            resolution = times[1] - times[0];
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient firstIndex is left at 0 rather than -1 by default reading, so it must be
        // recomputed from the restored times.
        in.defaultReadObject();
        determineFirstIndex();
    }

    public Class getWritableClass() {
        return this.getClass();
    }

    public void write(IWritable.DataOut output) throws IOException {
        // Version 3 is the first that includes the trailing resolution field read by the DataIn
        // constructor.
        output.writeCycloneVersion(3);

        metric.write(output);
        output.writeInt(times.length, "timesLength");
        output.writeElementStart("times");
        for (int i = 0; i < times.length; i++) {
            output.writeLong(times[i], "time");
        }
        output.writeElementEnd("times");
        output.writeInt(values.length, "valuesLength");
        output.writeElementStart("values");
        for (int i = 0; i < values.length; i++) {
            output.writeDouble(values[i], "value");
        }
        output.writeElementEnd("values");
        // A null zoomGranularity is written as a false flag alone; the other zoom fields are then
        // not written at all.
        if (zoomGranularity != null) {
            output.writeBoolean(true, "hasZoomGranularity");
            output.writeLong(zoomStartTime, "zoomStartTime");
            WritableReader.write(output, zoomGranularity, "zoomGranularity");
            output.writeInt(zoomableBuckets, "zoomableBuckets");
        } else {
            output.writeBoolean(false, "hasZoomGranualrity");
        }

        if (treeSummaries == null) {
            output.writeBoolean(false, "hasTreeSummaries");
        } else {
            output.writeBoolean(true, "hasTreeSummaries");
            output.writeInt(treeSummaries.size(), "treeSummariesSize");
            for (TreeSummary summary : treeSummaries) {
                WritableReader.write(output, summary, "summary");
            }
        }
        WritableReader.write(output, key, "key");
        output.writeLong(startTime, "startTime");
        output.writeLong(endTime, "endTime");
        output.writeLong(resolution, "resolution");
    }

    /**
     * Writes JSON members without the enclosing braces, so the caller supplies them. Output never
     * ends with a trailing comma, whether or not there are tree summaries.
     */
    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
	    // The key members come first, so the data array follows after a comma inside the caller's
	    // braces.
	    key.writeJson(output, context);
	    output.write(",");
	    output.write("\"data\"");
	    output.write(":");
	    output.write("[");
	      output.write("{");
          output.write(JsonUtil.getJsonNameValuePair("m_name", metric.getName()));
          output.write(",");
	      output.write(JsonUtil.getJsonNameValuePair("m_type", metric.getType().getKey()));
	      output.write(",");
	      // Duration uses the stored range fields directly, so it is meaningful only after a time
	      // range has been set, for example by add.
	      output.write(JsonUtil.getJsonNameValuePair("duration", endTime - startTime));
          output.write(",");
          output.write(JsonUtil.getJsonNameValuePair("resolution", resolution));
	      output.write(",");
	      output.write(JsonUtil.getJsonNameValuePair("v_max", TrendFunctions.getMaxOfTrendValues(getValues())));
	      output.write(",");
	      output.write(JsonUtil.getJsonNameValuePair("v_min", TrendFunctions.getMinOfTrendValues(getValues())));
	      output.write(",");
	      output.write(JsonUtil.getJsonNameValuePair("v_avg", TrendFunctions.getAverageOfTrendDoubleValues(getValues())));
	      output.write(",");
	      
          // Throughput always reports per-second units with its own formatting, whatever units the
          // metric declares; other types use the metric's units.
          double average = TrendFunctions.getAverageOfTrendDoubleValues(getValues());
          if (metric.getType() == Metric.Type.THROUGHPUT) {
              output.write(JsonUtil.getJsonNameValuePair("units", Metric.Units.PER_SECOND.getAbbreviation()));
              output.write(",");
              output.write(JsonUtil.getJsonNameValuePair("f-v_avg", JsonUtil.getFormattedThroughputValue(average)));
        } else {
              output.write(JsonUtil.getJsonNameValuePair("units", metric.getUnits().getAbbreviation()));
              output.write(",");
	          output.write(JsonUtil.getFormattedJsonNameValuePair("f-v_avg", average, metric.getUnits()));
          }


	      output.write(",");
	      
	      output.write("\"trends\"");
	      output.write(":");
	      output.write("[");
	      
	      boolean first = true;
	      
	      // Iterates over logical points, so padding before or after the stored data appears as
	      // entries with an empty value.
	      for (int i=0; i<getNumberOfPoints(); i++)
	      {		  
			  double val = getPointValue(i);
			  
			  if (!first)
			  {
				  output.write(",");
			  }
			  
			  output.write("{");	

              // NaN cannot be written as a JSON number, so a gap is sent as an empty string under
              // "v".
              if (Double.isNaN(val))
              {
                  output.write(JsonUtil.getJsonNameValuePair("v", ""));
              }
              else
              {
                  output.write(JsonUtil.getJsonNameValuePair("v", val));              			  
              }

              output.write(",");
              // The timestamp comes from getPointTime, which may be computed from startTime and
              // resolution rather than read from times.
              output.write(JsonUtil.getJsonNameValuePair("ts", getPointTime(i)));
              
              output.write("}");

              first = false;
		
	      }		  
		  
	      output.write("]");
	    output.write("}");
	    output.write("]");

	  
	      
	    // The tree_summaries member is written only when a list exists; an empty list still gives
	    // an empty array.
	    if (treeSummaries != null) 
	    {
	      
	      List<TreeSummary> processedTreeSummaries = new ArrayList<TreeSummary>();
	      
	      output.write(",");
	      output.write(JsonUtil.getJsonName("tree_summaries"));
	      output.write("[");

	      first = true;
	      
	      for (TreeSummary treeSummary : getTreeSummaries()) 
	      {
	    
	    	// Equal summaries are written once; contains uses equals, so duplicates added through
	    	// addTreeSummary are skipped. The check is a linear scan, making this quadratic in the
	    	// number of summaries.
	    	if (!processedTreeSummaries.contains(treeSummary)) 
	        {

	    	  
		       if (!first)
		       {
		       	   output.write(",");
		       }
		       
		       output.write("{");
		       
		       treeSummary.writeJson(output, context);
		      
		       output.write("}");
		       
		       processedTreeSummaries.add(treeSummary);

		       first = false;
	          
	        }
	      }

	      output.write("]");

	    }	
	  
	  

	}
    
    
    /**
     * Creates an empty trend with metadata.
     */
    public TrendImpl(INodeData data, INodeData metricData, Metric.Type metricSupported, long resolution) {
        // Wraps the node data in a fresh key; the metric still comes from metricData.
        this(new NodeDataPathKey(data), metricData, metricSupported, resolution);
    }

    public TrendImpl(NodeDataPathKey key, INodeData metricData, Metric.Type metricSupported, long resolution) {
        // A zero resolution is refused because point counts, gap sizes and indexes all divide by
        // it.
        if (resolution == 0)
            throw new IllegalArgumentException();

        this.key = key;
        this.resolution = resolution;
        // Only MetricData can supply the metric for the requested type; any other data type makes
        // the trend unusable and is rejected.
        if (metricData instanceof MetricData) {
            metric = ((MetricData) metricData).getMetric(metricSupported);
            this.times = new long[0];
            this.values = new double[0];
        } else
            throw new UnsupportedOperationException("Trying to get a trend from data of type: " + this.getData()
                    .getClass()
                    .getName());
    }

    public TrendImpl(INodeData data, Metric.Type metricSupported, long resolution) {
        // For node data that is also its own metric source.
        this(data, data, metricSupported, resolution);
    }

    public boolean hasAnyData() {
        return (times != null) && (times.length > 0);
    }

    /**
     * The record context plays no part; the answer depends only on stored times.
     */
    public boolean hasAnyData(INode.RecordContext recordContext) {
        return hasAnyData();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Appends a block that must lie entirely before or entirely after the stored data, inserting
     * NaN points for whole buckets between them. Afterwards the time range is widened to cover the
     * new data.
     */
    public void add(long[] timesToAdd, double[] valuesToAdd) {
        if (readOnly)
            throw new IllegalStateException("readonly");

        if (Loggers.QUERY.isEnabledFor(5))
            Loggers.QUERY.debug("TrendImpl(" + Integer.toString(hashCode(), 16) + ").add: " + new Date(timesToAdd[0]) + " to " + new Date(timesToAdd[timesToAdd.length - 1]));

        // Each time needs exactly one value, and an empty block is refused.
        if (timesToAdd.length != valuesToAdd.length)
            throw new IllegalArgumentException("there must one and only one time for each value");

        if (timesToAdd.length == 0)
            throw new IllegalArgumentException("trends being added must have at least one element");

        int pointsInGap = 0;
        int gapDstPos = 0;
        long gapStartTime = Long.MIN_VALUE;

        int curDstPos = 0;
        int addDstPos = 0;

        if (times != null && times.length > 0) {
            // Appending after the data: with times 0 and 10, resolution 10 and a block 40 and 50,
            // the gap is (40-10)/10-1 = 2. The block lands at index 4, and 20 and 30 are filled
            // with NaN at indexes 2 and 3.
            if (timesToAdd[0] > times[times.length - 1]) {
                if (Long.MIN_VALUE != resolution) {
                    // determine how many points we need to add if we're discrete
                    pointsInGap = (int) ((timesToAdd[0] - times[times.length - 1]) / resolution) - 1;
                    gapDstPos = times.length;
                    gapStartTime = times[times.length - 1] + resolution;
                    addDstPos = gapDstPos + pointsInGap;
                } else {
                    addDstPos = times.length;
                }
            } else if (timesToAdd[timesToAdd.length - 1] < times[0]) {
                if (Long.MIN_VALUE != resolution) {
                    // determine how many points we need to add if we're discrete
                    pointsInGap = (int) ((times[0] - timesToAdd[timesToAdd.length - 1]) / resolution) - 1;
                    gapDstPos = timesToAdd.length;
                    gapStartTime = timesToAdd[timesToAdd.length - 1] + resolution;
                    curDstPos = gapDstPos + pointsInGap;
                } else {
                    curDstPos = timesToAdd.length;
                }
            } else {
                // Blocks that interleave or touch the existing span are refused; this call logs
                // and throws, so no arrays are changed.
                trendOverlapError(timesToAdd);
            }
            //set the resolution to be figured out from the first two so we're starting solid
        } else if (timesToAdd.length >= 2 && Long.MIN_VALUE != resolution) {
            resolution = timesToAdd[1] - timesToAdd[0];
        }

        // The incoming arrays are cloned, so the caller's arrays are never shared with this trend.
        if (times == null || times.length == 0) {
            times = timesToAdd.clone();
        } else {
            long[] newTimes = new long[times.length + timesToAdd.length + pointsInGap];
            // curDstPos and addDstPos place the old and new data on opposite sides, leaving
            // pointsInGap slots between them for the loop below.
            System.arraycopy(times, 0, newTimes, curDstPos, times.length);
            times = newTimes;
            System.arraycopy(timesToAdd, 0, times, addDstPos, timesToAdd.length);
        }
        if (values == null || values.length == 0) {
            values = valuesToAdd.clone();
        } else {
            double[] newValues = new double[values.length + valuesToAdd.length + pointsInGap];
            System.arraycopy(values, 0, newValues, curDstPos, values.length);
            values = newValues;
            System.arraycopy(valuesToAdd, 0, values, addDstPos, valuesToAdd.length);
        }

        // pointsInGap can be zero, or negative when the block starts less than one resolution past
        // the data; the loop then adds nothing.
        if (pointsInGap > 0) {
            for (int i = gapDstPos; i < gapDstPos + pointsInGap; i++) {
                times[i] = gapStartTime;
                values[i] = Double.NaN;
                gapStartTime += resolution;
            }
        }

        // The arrays were rebuilt, so the index of the earliest time must be found again before
        // getIndexForPoint is used.
        determineFirstIndex();
        long dataStart = times[getIndexForPoint(0)];
        // The end is inclusive: the last start plus resolution minus 1.
        long dataEnd = calculateEndTime(times[getIndexForPoint(times.length - 1)]);

        // On the first add startTime is -1, so getStartTime falls back to the new data and the
        // range becomes exactly that data's span.
        startTime = Math.min(getStartTime(), dataStart);
        endTime = Math.max(getEndTime(), dataEnd);
    }

    /**
     * Logs both time lists and the first overlapping timestamp, then always throws, so add never
     * continues after an overlap.
     */
    private void trendOverlapError(long[] timesToAdd) {
        StringBuffer buffer = new StringBuffer("TREND OVERLAP!!! ");

        buffer.append("Current Data: ");
        for (int i = 0; i < times.length; i++) {
            buffer.append(times[i] + ",");
        }
        buffer.append("\n");
        buffer.append("New Data: ");
        for (int i = 0; i < timesToAdd.length; i++) {
            buffer.append(timesToAdd[i] + ",");
        }
        buffer.append("\n");
        // Finds the first point of the later-starting series that falls after the start of the
        // other.
        if (timesToAdd[0] > times[0]) {
            for (int i = 0; i < times.length; i++) {
                if (times[i] > timesToAdd[0]) {
                    buffer.append("overlap starts at " + new Date(times[i]) + " (" + times[i] + ")");
                    break;
                }
            }
        } else {
            for (int i = 0; i < timesToAdd.length; i++) {
                if (timesToAdd[i] > times[0]) {
                    buffer.append("overlap starts at " + new Date(timesToAdd[i]) + " (" + timesToAdd[i] + ")");
                    break;
                }
            }
        }

        Loggers.QUERY.severe(buffer.toString());
        throw new IllegalArgumentException("trends being added cannot overlap in time with current trend");
    }

    /**
     * Without a time range the count is the stored points. With one at fixed resolution it is the
     * number of buckets in the inclusive range: startTime 0, endTime 29 and resolution 10 give
     * (29+1-0)/10 = 3.
     */
    public int getNumberOfPoints() {
        if (startTime == -1) {
            return times.length;
        }
        if (times.length > 0) {
            // we can't do this if we're not fixed resolution
            long localResolution = getTrendResolution();
            if (Long.MIN_VALUE != localResolution) {
                return (int) ((getEndTime() + 1.0 - getStartTime()) / localResolution);
            }
            else
            {
                return times.length;
            }
        }
        return 0;
    }

    public void dumpPoints(StringBuffer buf) {
        buf.append("     [(");
        buf.append(this.getData().getDisplayName());
        buf.append(" timestamp, value)...]:\n     ");

        // Pairs are written two per line, for example (0, 1.0), (10, 2.0) on one line and the next
        // pair on a new line.
        for (int i = 0; i < getNumberOfPoints(); i++) {
            if (i > 0) {
                if (i % 2 == 0) {
                    buf.append("\n     ");
                } else {
                    buf.append(", ");
                }
            }
            buf.append('(');
            buf.append(getPointTime(i)).append(", ");
            buf.append(getPointValue(i));
            buf.append(')');
        }
        buf.append("\n");
    }

    /**
     * With a range at fixed resolution, point times are computed: startTime 100 and resolution 10
     * give point 3 at time 130, whether or not data is stored there.
     */
    public long getPointTime(int point) {
        if (startTime != -1 && Long.MIN_VALUE != getTrendResolution()) {
        	return getStartTime() + point * getTrendResolution();
        } else {
            return times[getIndexForPoint(point)];
        }
    }

    /**
     * Gaps count as 0 so that area plots stay continuous.
     */
    public double getAreaValue(int point) {
    	double pointValue = getPointValue(point);
    	if(Double.isNaN(pointValue))
    		return 0;
    	return pointValue;
    }

    /**
     * Without a time range this reads the stored value directly and skips the zero-for-NaN
     * conversion used by getPointValue.
     */
    public double getLineValue(int point) {
    	if(this.startTime == -1)
    		return this.values[this.getIndexForPoint(point)];
    	return getPointValue(point);
    }

    /**
     * Maps a logical point to a stored value. Points before the first stored time or after the
     * last become NaN padding. With startTime 0, stored times 20 to 40 and resolution 10, there
     * are 2 points before and (40+10-20)/10 = 3 inside, so point 2 reads the first stored value
     * and point 5 is NaN.
     */
    public double getPointValue(int point) {
        // For variable resolution, the point number is used as a raw array index, without rotating
        // through firstIndex.
        if (Long.MIN_VALUE == resolution) {
            return convertFromNaN(values[point]);
        } else {
            // determine how many NaNs we'll have at the beginning
            double trendResolution = getTrendResolution();
            int numPointsBefore = (int) (((double) times[getIndexForPoint(0)] - getStartTime()) / trendResolution);
            int numPointsIn = (int) (((times[getIndexForPoint(times.length - 1)] + trendResolution) - times[getIndexForPoint(0)]) / trendResolution);

            if (point < numPointsBefore || point >= (numPointsBefore + numPointsIn)) {
                return Double.NaN;
            }
            double d = values[getIndexForPoint(point - numPointsBefore)];
            return convertFromNaN(d);
        }
    }

    private double convertFromNaN(double d) {
        // Metrics that report zeroForNaN show missing data as 0; others keep NaN.
        if (Double.isNaN(d) && metric.zeroForNaN())
            return 0;
        return d;
    }

    /**
     * Returns the live list, which may be null when no summary was ever added.
     */
    public List<TreeSummary> getTreeSummaries() {
        return treeSummaries;
    }

    /**
     * Adds a TreeSummary to the list of TreeSummaries for this TrendImpl.
     * Creates the list if necessary.
     *
     * @param summary a TreeSummary for this TrendImpl
     */
    public void addTreeSummary(TreeSummary summary) {
        if (treeSummaries == null) {
            treeSummaries = new ArrayList<TreeSummary>();
        }
        treeSummaries.add(summary);
    }

    /**
     * Rotates so that point 0 is the earliest stored time. The modulo wraps around, so with 5
     * times and firstIndex 3, point 2 maps to index 0.
     */
    private int getIndexForPoint(int point) {
        if (firstIndex < 0) {
            determineFirstIndex();
        }
        return (firstIndex + point) % times.length;
    }

    /**
     * Keeps the first index of the minimum time when several are equal. When times is null or
     * empty, firstIndex keeps its previous value.
     */
    private void determineFirstIndex() {
        long startTime = Long.MAX_VALUE;
        for (int i = 0; null != times && i < times.length; i++) {
            if (times[i] < startTime) {
                startTime = times[i];
                firstIndex = i;
            }
        }
    }

    /**
     * A range is zoomable only when zoom data is set, the range starts no earlier than
     * zoomStartTime, and it ends no later than one millisecond before the time that
     * zoomGranularity returns for this start and zoomableBuckets.
     */
    public boolean isZoomable(long startTime, long endTime) {
        if (zoomGranularity == null || zoomableBuckets == 0) {
            return false;
        }

        if (startTime < zoomStartTime) {
            return false;
        }

        long alignedEndTime = zoomGranularity.getDurationStartTime(startTime, zoomableBuckets) - 1;

        if (endTime > alignedEndTime) {
            return false;
        }

        return true;
    }

    /**
     * The explicit range wins; otherwise the earliest stored time; otherwise 0 for an empty trend.
     */
    public long getStartTime() {
        if (startTime != -1) {
            return startTime;
        }
        if (null != times && times.length > 0) {
            return times[getIndexForPoint(0)];
        }
        return 0;
    }

    /**
     * The explicit range wins; otherwise the inclusive end of the last stored bucket; otherwise 0.
     */
    public long getEndTime() {
        if (endTime != -1) {
            return endTime;
        }
        if (null != times && times.length > 0) {
            return calculateEndTime(times[getIndexForPoint(times.length - 1)]);
        }
        return 0;
    }

    /**
     * For a bucket starting at 20 with resolution 10 this returns 29, so adjacent buckets never
     * share a millisecond.
     */
    private final long calculateEndTime(long lastPointStartTime) {
        long localResolution = getTrendResolution();
        if (Long.MIN_VALUE == localResolution) {
            // we don't know how long this point lasts so just return when it starts
            return lastPointStartTime;
        }
        return lastPointStartTime + getTrendResolution() - 1;
    }

    public void setZoomRange(long zoomStartTime, IGranularityData zoomGranularity, int zoomableBuckets) {
        this.zoomStartTime = zoomStartTime;
        this.zoomGranularity = zoomGranularity;
        this.zoomableBuckets = zoomableBuckets;
    }

    /**
     * Replaces the range outright, which changes getNumberOfPoints and the point times and may pad
     * with NaN or cut off stored points.
     */
    public void setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getValue() {
        throw new UnsupportedOperationException("not implemented in Trend");
    }

    public INode getNode() {
        throw new UnsupportedOperationException("not implemented in Trend");
    }

    public EntityKey getUniqueKey() {
        return key;
    }

    public String getName() {
        // Both name and data come from the last element of the key's path.
        return getData().getName();
    }

    public INodeData getData() {
        return key.getLast();
    }

    public void setParentPath(ArrayList<INode> parentPath) {
        key.setParentPath(parentPath);
    }

    public Metric getMetric() {
        return metric;
    }

    public Threshold getThreshold() {
        return threshold;
    }

    public void setThreshold(Threshold newThreshold) {
        threshold = newThreshold;
    }

    public void reset() {
        throw new UnsupportedOperationException("not implemented in Trend");
    }

    public Number getValueForMetric(Metric metric) {
        return null;
    }

    public Threshold getThresholdForMetric(Metric metric) {
        return null;
    }

    /**
     * The same record is returned for any metric, since a trend carries only one.
     */
    public IRecord getRecordForMetric(Metric metric) {
        return this;
    }

    public Set<Metric.Type> getMetricTypes() {
        //TODO make this do something
        return new HashSet<Metric.Type>();
    }

    /**
     * Merges another trend into this one by time, combining values at equal times according to the
     * metric type. The merged arrays are then filled with NaN for missing buckets, and the zoom
     * start and time range are widened.
     */
    public synchronized void aggregate(Trend trend) {
        if (readOnly)
            throw new IllegalStateException("readonly");

        if (!(trend instanceof TrendImpl))
            throw new IllegalArgumentException("Argument is not a TrendImpl");
        TrendImpl src = (TrendImpl) trend;
        // An empty source changes nothing, not even the range.
        if (src.times.length == 0)
            return;

        if (!(treeSummaries == null && src.treeSummaries == null))
            throw new IllegalArgumentException("Cannot aggregate trends with non-null treeSummaries");

        // The resolution check needs at least two points on both sides; with fewer, the trends are
        // merged without it.
        if (times.length > 1 && src.times.length > 1) {
            long trendResolution = getTrendResolution();
            if (Long.MIN_VALUE == trendResolution) {
                throw new IllegalArgumentException("Cannot aggregate trends with variable trend resolutions");
            }
            if (trendResolution != src.getTrendResolution()) {
                throw new IllegalArgumentException("Cannot aggregate trends with different trend resolutions (" + src.getTrendResolution() + " vs " + trendResolution + ")");
            }
        }

        long[] tmpTimes = new long[times.length + src.times.length];
        double[] tmpValues = new double[values.length + src.values.length];

        int myPos = 0; // position in times/values
        int srcPos = 0; // position in src.times/src.values
        int tmpPos = -1;

        // Both inputs are read in time order through getIndexForPoint. An exhausted side gives
        // Long.MAX_VALUE, so the other side always wins the comparison until both are done.
        while (true) {
            if (myPos >= times.length && srcPos >= src.times.length)
                break;

            long myTime = myPos < times.length ? times[getIndexForPoint(myPos)] : Long.MAX_VALUE;
            double myValue = myPos < times.length ? values[getIndexForPoint(myPos)] : Double.MAX_VALUE;
            long srcTime = srcPos < src.times.length ? src.times[src.getIndexForPoint(srcPos)] : Long.MAX_VALUE;
            double srcValue = srcPos < src.times.length ? src.values[src.getIndexForPoint(srcPos)] : Double.MAX_VALUE;

            tmpPos++;

            if (myTime < srcTime) {
                tmpTimes[tmpPos] = myTime;
                tmpValues[tmpPos] = myValue;
                myPos++;
            } else if (srcTime < myTime) {
                tmpTimes[tmpPos] = srcTime;
                tmpValues[tmpPos] = srcValue;
                srcPos++;
            } else {
                // times match
                myPos++;
                srcPos++;

                tmpTimes[tmpPos] = myTime;
                // A NaN on either side yields the other value, so a gap never erases real data.
                if (Double.isNaN(srcValue))
                    tmpValues[tmpPos] = myValue;
                else if (Double.isNaN(myValue))
                    tmpValues[tmpPos] = srcValue;
                else
                    switch (metric.getType()) {
                        case LATENCY_CONTRIBUTION:
                        case PERCENT_CONTRIBUTION:
                        case AVERAGE:
                        case STD_DEV:
                            // These types are ratios or statistics, which cannot be rebuilt from
                            // two partial values, so they are refused. For THRESHOLD, differing
                            // values are refused; equal values are kept.
                            throw new IllegalArgumentException("Cannot aggregate two trends of " + metric.getType());
                        // Status keeps this trend's value and drops the source's.
                        case STATUS:
                            tmpValues[tmpPos] = myValue;
                            break;
                        case THRESHOLD:
                            if (myValue != srcValue)
                                throw new IllegalArgumentException("Cannot aggregate two trends of different threshold");
                            tmpValues[tmpPos] = myValue;
                            break;
                        // Additive types sum: 3 and 4 at the same time give 7.
                        case EXCEPTION_COUNT:
                        case TIMEOUT_COUNT:
                        case THROUGHPUT:
                        case COUNT:
                        case TOTAL:
                        case LOAD:
                            tmpValues[tmpPos] = myValue + srcValue;
                            break;
                        case MIN:
                            tmpValues[tmpPos] = Math.min(myValue, srcValue);
                            break;
                        case MAX:
                            tmpValues[tmpPos] = Math.max(myValue, srcValue);
                            break;
                    }
            }
        }
        // tmpPos pointed at the last slot written, so adding 1 gives the merged length. Equal
        // times collapsed into one point, which can make it shorter than the scratch arrays.
        tmpPos++; // location following last index is the length
        // The merged arrays are in ascending order, so no rotation is needed.
        firstIndex = 0;
        times = new long[tmpPos];
        values = new double[tmpPos];
        System.arraycopy(tmpTimes, 0, times, 0, tmpPos);
        System.arraycopy(tmpValues, 0, values, 0, tmpPos);
        fillGaps();

        // Keeps the earlier zoom start of the two trends.
        if (src.zoomStartTime < zoomStartTime)
            zoomStartTime = src.zoomStartTime;

        startTime = Math.min(getStartTime(), src.getStartTime());
        endTime = Math.max(getEndTime(), src.endTime);
    }

    /**
     * Inserts NaN points wherever neighbouring times are more than one resolution apart. Times 0
     * and 30 at resolution 10 become 0, 10, 20 and 30, with NaN at 10 and 20. Spacings below one
     * resolution add nothing.
     */
    private void fillGaps() {
        if (Long.MIN_VALUE == resolution || times.length < 2) {
            return;
        }
        // The first pass counts the slots so the arrays are allocated once.
        int gapCount = 0;
        for (int i = 1; i < times.length; i++) {
            gapCount += Math.max(0, (int) ((times[i] - times[i - 1]) / resolution) - 1);
        }
        if (gapCount == 0) {
            return;
        }
        long[] newTimes = new long[times.length + gapCount];
        double[] newValues = new double[times.length + gapCount];
        int dst = 0;
        for (int i = 0; i < times.length; i++) {
            if (i > 0) {
                int gap = (int) ((times[i] - times[i - 1]) / resolution);
                for (int g = 1; g < gap; g++) {
                    newTimes[dst] = times[i - 1] + g * resolution;
                    newValues[dst++] = Double.NaN;
                }
            }
            newTimes[dst] = times[i];
            newValues[dst++] = values[i];
        }
        times = newTimes;
        values = newValues;
    }

    @Override
    public long getTrendResolution() {
        return resolution;
    }

    /**
     * The maximum ignores NaN points, and stays NaN when every point is NaN.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        int pointCount = getNumberOfPoints();
        buf.append(this.getData().getDisplayName());
        buf.append(": ");
        buf.append(pointCount);
        buf.append(" points");
        if (pointCount > 0) {
            double max = Double.NaN;
            for (int i = 0; i < getNumberOfPoints(); i++) {
                double val = getPointValue(i);
                if (Double.isNaN(max)) {
                    if (!Double.isNaN(val))
                        max = val;
                } else if (!Double.isNaN(val))
                    max = Math.max(max, val);
            }
            buf.append(" MAX: ");
            buf.append(max);
        }
        synchronized (DATE_FORMAT) {
            long start = getStartTime();
            long end = getEndTime();
            // apparently SimpleDateFormat isn't thread safe
            buf.append(" FROM: " + DATE_FORMAT.format(new Date(start)) + "[" + start + "] TO: " + DATE_FORMAT.format(new Date(end)) + "[" + end + "]");
        }

        return buf.toString();
    }

    public String toVerboseString() {
        StringBuffer ret = new StringBuffer(toString());
        dumpPoints(ret);
        return ret.toString();
    }

    /**
     * Keeps only the stored buckets that touch the range. A range that misses the data entirely
     * empties the trend and clears its time range.
     */
    public void truncate(QueryTimeRange timeRange) {
        long start = Math.max(timeRange.getStartTime(), getStartTime());
        long end = Math.min(timeRange.getEndTime(), getEndTime());
        if (start > end) {
            this.times = new long[0];
            this.values = new double[0];
            this.startTime = -1;
            this.endTime = -1;
            return;
        }

        int i;
        // Stops at the first time not before start and steps back one, keeping the bucket that
        // contains start. With times 0 to 40 in steps of 10 and start 15, startIdx is 1, the time
        // 10.
        for (i = 1; i < this.times.length && this.times[i] < start; i++) {
            // empty
        }

        int startIdx = i - 1;

        // Stops at the last time not after end; endIdx is exclusive. With end 25 this stops at
        // time 20, so the result is 10 and 20 and the range becomes 10 to 29.
        for (i = this.times.length - 1; i > 0 && this.times[i] > end; i--) {
            // empty
        }
        int endIdx = i + 1;
        int len = endIdx - startIdx;
        // When nothing is cut, the arrays and the range are left as they were.
        if (len < this.times.length) {
            long[] newTimes = new long[len];
            double[] newValues = new double[len];
            System.arraycopy(times, startIdx, newTimes, 0, len);
            System.arraycopy(values, startIdx, newValues, 0, len);
            times = newTimes;
            values = newValues;

            startTime = times[0];
            endTime = calculateEndTime(times[times.length - 1]);
        }
    }

    public IGranularityData getZoomGranularity() {
        return zoomGranularity;
    }

    public long getZoomStartTime() {
        return zoomStartTime;
    }

    public int getZoomableBuckets() {
        return zoomableBuckets;
    }

    /**
     * once everything is added use this function to reduce the amount of data.
     *
     * @param maxPoints the maximum number of data points to allow in the trend
     */
    public void consolidate(int maxPoints) {
        if (Long.MIN_VALUE == resolution) {
            throw new IllegalStateException("can't pad a trend with variable resolution");
        }

        int field;
        // MIN and MAX metrics combine with their own field codes, and every other type uses code
        // 1.
        switch (metric.getType()) {
            case MIN:
                field = 4;
                break;
            case MAX:
                field = 8;
                break;
            default:
                field = 1;
        }

        if (values.length <= maxPoints) {
            return;
        }

        // The ratio is rounded up so that the result fits in maxPoints. For 10 values and
        // maxPoints 4, the ratio is 3 and the point count is (10-1)/3+1 = 4, with groups 0 to 2, 3
        // to 5, 6 to 8 and 9.
        int ratio;
        if (0 == values.length % maxPoints) {
            ratio = values.length / maxPoints;
        } else {
            ratio = values.length / maxPoints + 1;
        }

        int points = (values.length - 1) / ratio + 1;

        long[] newTimes = new long[points];
        double[] newValues = new double[points];
        for (int i = 0; i < values.length; i++) {
            // The first value of each group seeds the slot, and later values in the group are
            // combined into it.
            if ((i % ratio) == 0) {
                // simply copy since this starts on the ratio
                newTimes[i / ratio] = times[i];
                newValues[i / ratio] = values[i];
            } else {
                // aggregate.  Times get MIN'd which is bad but whatever.  if you
                // have a trend going out with millisecond resolution the timings will
                // smoothe out.  If you're trend starts just around the ${maxPoints} mark
                // then things are going to look whacky.  So don't do that.  At least you didn't
                // do a trend for MIN, MAX, START or Count
                newTimes[i / ratio] = (long) PersistedRecord.PersistedFunctions.aggregateField(4, newTimes[i / ratio], times[i]);
                newValues[i / ratio] = PersistedRecord.PersistedFunctions.aggregateField(field, newValues[i / ratio], values[i]);
            }
        }
        times = newTimes;
        values = newValues;
        // Each new point spans ratio original buckets, so the resolution grows to match, for
        // example from 10 to 30.
        resolution *= ratio;

        // The widened last bucket can end later than before, so the end is only ever extended
        // here.
        long dataEnd = calculateEndTime(times[getIndexForPoint(times.length - 1)]);
        endTime = Math.max(getEndTime(), dataEnd);
    }

    /**
     * used to pad a trend with empty (NaN) values if the given time range doesn't
     * match up with the trend's endpoints
     *
     * @param startTime the overall starting time range for the front-pad
     * @param endTime   the overall ending time range for the back-pad
     */
    public void pad(long startTime, long endTime) {
        // A point count cannot be derived without a fixed bucket width.
        if (resolution == Long.MIN_VALUE) {
            throw new IllegalStateException("can't pad a trend with variable resolution");
        }
        if (times.length > 0) {
            int numPoints;
            // Front padding: with times[0] at 100, startTime 80 and resolution 10, points 80 and
            // 90 are added before the data.
            if (startTime < times[0]) {
                numPoints = (int) ((times[0] - startTime) / resolution);
                if (numPoints > 0) {
                    addEmptyPoints(numPoints, startTime, resolution);
                }
            }
            // Back padding happens only when endTime passes the inclusive end of the last bucket.
            // With the last bucket at 100, resolution 10 and endTime 135, the count is
            // (135-100)/10 = 3, adding 110, 120 and 130.
            if (endTime > (times[times.length - 1] + resolution - 1)) {
                numPoints = (int) ((endTime - times[times.length - 1]) / resolution);
                long nextStartTime = times[times.length - 1] + resolution;
                addEmptyPoints(numPoints, nextStartTime, resolution);
            }
        }
    }

    /**
     * Builds a NaN block and passes it through add, so read-only and overlap rules and the
     * time-range widening all apply.
     */
    private void addEmptyPoints(int numPoints, long startTime, long trendResolution) {
        long newTimes[] = new long[numPoints];
        double[] newValues = new double[numPoints];
        for (int i = 0; i < newTimes.length; i++) {
            newTimes[i] = startTime + i * trendResolution;
            newValues[i] = Double.NaN;
        }

        add(newTimes, newValues);
    }

    /**
     * * Returns the array of times for this trend.  *NOTE*
     * use of the raw time stamps is not recommended (and we hope not necessary).  Please
     * make sure your use of this method is legitimate.
     */
    public long[] getTimes() {
        // Returns the live array, so changes by the caller alter this trend directly and bypass
        // the read-only check.
        return times;
    }

    /**
     * Returns the array of values for this trend. *NOTE*
     * use of the raw values is not recommended (and we hope not necessary).  Please
     * make sure your use of this method is legitimate.
     */
    public double[] getValues() {
        // Also returns the live array; values stay in the stored order, which follows times, and
        // not the logical point order.
        return values;
    }

    public void setMetric(Metric.Type type) {
        // Keeps the metric name but switches the type, which changes how aggregate and consolidate
        // combine values.
        metric = Metric.getMetric(type, metric.getName());
    }

}
