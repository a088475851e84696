/*
 * Accumulates timing statistics for a timer or probe: total time in the inherited value, instance
 * count, exceptions, timeouts, minimum and maximum instance time, sum of squared times, and CPU
 * time with its own sample count. Incoming data enters through the aggregate overloads, which
 * choose a path by record type and all reach aggregate(long, ...), which clamps negative input
 * before _aggregate adds it in. Average, standard deviation, relative deviation and the CPU
 * averages are computed when read, while descendant CPU time is summed lazily from child nodes and
 * cached until reset or Java deserialization. The record can be written in a binary format, where
 * the reading constructor must mirror write(), and as JSON, and its values are exposed through
 * getValueForMetric and getMetricTypes.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.AggregateFunctions;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents an aggregated timer or timed probe, can be used in trend chains as
 * a timed record for the time bucket it is evaluated in. Yet it has the ability
 * to "grow" as several invocations are aggregated into it. While the total time
 * is strait forward, certain values must be set when aggregating. E.g., by
 * aggregating an instance the minimum & maximum of this instance value should
 * be set, yet aggregating a whole invocation could have a different minimum and
 * maximum (if it includes multiple invocations, with different values). Hence a
 * record contains the needed values for aggregating records, and also post
 * processing calculations like (standard deviation, Relative standard deviation
 * and average value)
 * <p>
 * Minimum and maximum instance times are kept as int, while the total is kept
 * as long. When aggregating an instance time of more than the max value of
 * int, that time is trimmed to be max int.
 */
public class AggregateTimedRecord extends TimedRecord implements
        IAggregateTimedRecord {
    /**
     * Fixed so that Java serialization streams match this class; the transient descendant CPU
     * cache is not part of them.
     */
    static final long serialVersionUID = 4751484200978103893L;

    // These are measured in instances, in contrast to total time of an
    // invocation
    protected long count;

    /**
     * Number of aggregated instances that threw, summed like count.
     */
    protected long exceptionCount;

    /**
     * Number of aggregated instances that timed out; incrementTimeouts also adds to it directly.
     */
    protected long totalTimeouts;

    /**
     * Starts at Integer.MAX_VALUE so the first aggregated instance time always replaces it.
     */
    protected int minimumInstanceTime = Integer.MAX_VALUE;

    /**
     * Integer.MIN_VALUE here means no instance time was aggregated yet; getValueForMetric and
     * aggregate both test for this marker.
     */
    protected int maximumInstanceTime = Integer.MIN_VALUE;

    /**
     * Kept as a double because a single square of an instance time near Integer.MAX_VALUE is about
     * 4.6e18, so a long sum of squares would overflow after a few such instances.
     */
    protected double sumTimesSquared;

    /**
     * -1 means no CPU data; aggregateCpuTime turns it into 0 on the first non-negative sample.
     */
    protected long cpuTime = -1;
    
    /**
     * Divisor for the CPU averages, kept apart from count so only aggregated CPU samples are
     * averaged.
     */
    protected long cpuTimeCount = 0;

    // Transient
    protected transient long descendantCpuTime = -1;
    
    //<<Serialization======================================================================================
    
    public AggregateTimedRecord() {
        // Creates an empty record with no node, as createEmptyRecordOfSameType does.
        this(null);
    }

    /**
     * Reads fields in exactly the order write() emits them; the inherited fields come first
     * through the parent constructor, then the version, then this class's fields.
     */
    public AggregateTimedRecord(IWritable.DataIn in, INode node) throws IOException {
        super(in, node);
        int version = in.readAndCheckVersion(this);
        count = in.readLong();
        exceptionCount = in.readLong();
        totalTimeouts = in.readLong();
        minimumInstanceTime = in.readInt();
        maximumInstanceTime = in.readInt();
        sumTimesSquared = in.readDouble();
        cpuTime = in.readLong();
        // For an older stream the field initializer leaves cpuTimeCount at 0, so the CPU averages
        // read 0 and the CPU metrics report NaN.
        if (version >= 7)
            cpuTimeCount = in.readLong();
    }

    /**
     * The field order written here is the format the reading constructor expects, so both must
     * change together.
     */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        // cpuTimeCount is written only when the target release is at least 7; the reading
        // constructor reads it only for version 7 or later.
        out.writeCycloneVersion(2);
        out.writeLong(count, "count");
        out.writeLong(exceptionCount, "exceptionCount");
        out.writeLong(totalTimeouts, "totalTimeouts");
        out.writeInt(minimumInstanceTime, "minimumInstanceTime");
        out.writeInt(maximumInstanceTime, "maximumInstanceTime");
        out.writeDouble(sumTimesSquared, "sumTimesSquared");
        out.writeLong(cpuTime, "cpuTime");
        if (out.getTargetRelease() >= 7)
            out.writeLong(cpuTimeCount, "cpuTimeCount");
    }
    
    /**
     * Appends this class's metrics after the parent's JSON output, each preceded by a comma so the
     * parent's last pair stays separated.
     */
    public void writeJson(Writer writer, JsonSerialization.Context context) throws IOException {
    	super.writeJson(writer, context);
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.EXCEPTION_COUNT,
            this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.TIMEOUT_COUNT,
            this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.STD_DEV, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.COUNT, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.MIN, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.MAX, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.AVERAGE, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(
            Metric.Type.RELATIVE_STD_DEV, this));
        writer.write(",");

        writer.write(JsonUtil
                .getJsonNameValuePair(Metric.Type.AVERAGE_CPU, this));
        writer.write(",");

        writer.write(JsonUtil.getJsonNameValuePair(Metric.Type.TOTAL_CPU,
            this));

        // Exclusive CPU values need a node, since getDescendantCpuTime throws an
        // IllegalStateException without one.
        if (getNode() != null) {
            writer.write(",");

            writer.write(JsonUtil.getJsonNameValuePair(
                Metric.Type.EXCLUSIVE_AVERAGE_CPU, this));
            writer.write(",");

            writer.write(JsonUtil.getJsonNameValuePair(
                Metric.Type.EXCLUSIVE_TOTAL_CPU, this));

        }
        
        // Formatted copies are written only when the node's data is MetricData with units; counts,
        // exceptions and timeouts get no formatted copy.
        INodeData data = getData();
        Metric.Units units = data instanceof MetricData ? ((MetricData)data).getUnits() : null;
        if(units != null) {
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.STD_DEV, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.MIN, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.MAX, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.AVERAGE, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.RELATIVE_STD_DEV, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.AVERAGE_CPU, this, units));
            writer.write(",");
            writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.TOTAL_CPU, this, units));
            
            if (getNode() != null) {
                writer.write(",");
                writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.EXCLUSIVE_AVERAGE_CPU, this, units));
                writer.write(",");
                writer.write(JsonUtil.getFormattedJsonNameValuePair(Metric.Type.EXCLUSIVE_TOTAL_CPU, this, units));
            }
        }
    }

    //>>Serialization======================================================================================

    public AggregateTimedRecord(INode node) {
        // Empty state: min and max hold their markers, and a CPU time of -1 means no CPU data.
        this(node, 0, 0, 0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, 0, -1, 0);
    }

    /**
     * Leaves CPU time at -1 and its count at 0, so the record reports no CPU data until some is
     * aggregated.
     */
    public AggregateTimedRecord(INode node, long totalTime, long count, long exceptionCount, long totalTimeouts,
            int minimumInstanceTime, int maximumInstanceTime, double sumTimesSquared) {
        this(node, totalTime, count, exceptionCount, totalTimeouts, minimumInstanceTime, maximumInstanceTime,
                sumTimesSquared, -1, 0);
    }

    /**
     * Stores the values as given, without the negative-value checks that aggregate applies.
     */
    public AggregateTimedRecord(INode node, long totalTime, long count, long exceptionCount, long totalTimeouts,
            int minimumInstanceTime, int maximumInstanceTime,
            double sumTimesSquared, long cpuTime, long cpuTimeCount) {
        super(node, totalTime);
        this.count = count;
        this.exceptionCount = exceptionCount;
        this.totalTimeouts = totalTimeouts;
        this.minimumInstanceTime = minimumInstanceTime;
        this.maximumInstanceTime = maximumInstanceTime;
        this.sumTimesSquared = sumTimesSquared;
        this.cpuTime = cpuTime;
        this.cpuTimeCount = cpuTimeCount;
    }

    /**
     * Includes the derived standard deviation next to the raw sum of squares.
     */
    public String toString() {
        return super.toString() + ", count: " + count + ", exceptions: "
                + exceptionCount + ", timeouts: " + totalTimeouts
                + ", minimum: " + minimumInstanceTime + ", maximum: "
                + maximumInstanceTime + ", sum(time^2): " + sumTimesSquared
                + ", standard deviation: " + getStdDev() + ", cpu time: "
                + cpuTime + ", cpu time count: " + cpuTimeCount;
    }
    
    /**
     * Restores the same state as the empty constructor, and also clears the descendant CPU cache
     * so it is summed again on next use.
     */
    public void reset() {
        super.reset();
        count = 0;
        exceptionCount = 0;
        totalTimeouts = 0;
        minimumInstanceTime = Integer.MAX_VALUE;
        maximumInstanceTime = Integer.MIN_VALUE;
        sumTimesSquared = 0;
        cpuTime = -1;
        descendantCpuTime = -1;
        cpuTimeCount = 0;
    }
    
    /**
     * Marks the transient descendant cpu time as not yet calculated.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default deserialization leaves a transient long at 0, which getDescendantCpuTime would
        // take as already computed; -1 forces a new sum.
        descendantCpuTime = -1;
        in.defaultReadObject();
    }
    
    /**
     * Only the instance count decides this, so a record with time but a count of 0 counts as
     * empty.
     */
    public boolean hasAnyData(INode.RecordContext recordContext) {
    	return count > 0;
    }

    // ///////////////////////////////////////////////////////
    // These are methods needed to implement IAggregateTimedRecord
    // ///////////////////////////////////////////////////////
    public long getCount() {
        return count;
    }

    public long getExceptionCount() {
        return exceptionCount;
    }

    public long getTotalTimeouts() {
        return totalTimeouts;
    }

    /**
     * Returns Integer.MAX_VALUE as a double when nothing was aggregated; getValueForMetric reports
     * NaN in that case.
     */
    public double getMinimum() {
        return (double) minimumInstanceTime;
    }

    public double getMaximum() {
        return (double) maximumInstanceTime;
    }

    public double getSumTimesSquared() {
        return sumTimesSquared;
    }

    /**
     * Total time over instance count, e.g. 900 over 3 gives 300; 0 when empty to avoid dividing by
     * zero.
     */
    public double getAverage() {
        if (0L == count)
            return 0;
        else
            return (double) getTotalTime() / (double) count;
    }

    /**
     * -1 while no CPU data was aggregated.
     */
    public long getTotalCpuTime() {
        return cpuTime;
    }
    
    public long getCpuTimeCount() {
    	return cpuTimeCount;
    }

    /**
     * Divides by the CPU sample count, not the instance count, e.g. 600 over 2 samples gives 300.
     */
    public double getAverageCpuTime() {
        if (0L == cpuTimeCount)
            return 0;
        else
            return (double) getTotalCpuTime() / (double) cpuTimeCount;
    }
    
    /**
     * Total CPU minus the CPU of direct children, e.g. 500 minus children of 200 and 100 gives
     * 200; needs a node, because the descendant sum throws without one.
     */
    public long getExclusiveCpuTime() {
    	return getTotalCpuTime() - getDescendantCpuTime();
    }
    
    public double getAverageExclusiveCpuTime() {
    	if (0 == cpuTimeCount) {
        	return 0;
    	} else {
    		return (double)getExclusiveCpuTime() / (double) cpuTimeCount;
    	}
    }
    
   
    /**
     * Sums the positive CPU totals of the direct children once and caches the result; aggregate
     * does not clear this cache, only reset and Java deserialization do.
     */
    public long getDescendantCpuTime() {
    	if (descendantCpuTime < 0) {
    		descendantCpuTime = 0;
	        if ( null == getNode() )
	        	throw new IllegalStateException("Cannot calculate descendant CPU without node");
	        Iterator it = getNode().getChildIterator();
	        while ( it.hasNext() ) {
	        	INode next = (INode) it.next();
				if ( next.getRecord() instanceof ICpuTimeRecord ) {
					ICpuTimeRecord child = ((ICpuTimeRecord)next.getRecord());
					// Children that report -1 for no CPU data, or 0, add nothing.
					if (child.getTotalCpuTime() > 0)
						descendantCpuTime += child.getTotalCpuTime();
				}
	        }
    	}
		return descendantCpuTime;
	}

    /**
     * Instances per second in the bucket, e.g. 120 over 60 seconds gives 2.0; a zero bucket gives
     * Infinity or NaN from double division.
     */
    public double calculateCountPerSec(long bucketSeconds) {
    	return (double)getCount() / (double) bucketSeconds;
    }

    public double calculateLoad(long bucketSeconds) {
    	// The multiplication runs in long arithmetic before it becomes a double; time is compared
    	// in microseconds, e.g. 30,000,000 over a 60-second bucket gives a load of 0.5.
    	double bucketMicroseconds = bucketSeconds*1000*1000;
    	return getTotalTime() / bucketMicroseconds;
    }


    /**
     * Derived from total time, count and sum of squares, so no per-instance history is needed.
     */
    public double getStdDev() {
        return AggregateFunctions.calcStdDev(getTotalTime(), count,
                sumTimesSquared);
    }

    /**
     * Standard deviation over the average, e.g. 50 over 200 gives 0.25; 0 when the average is 0 to
     * avoid dividing by zero.
     */
    public double getRelativeStdDev() {
        double average = getAverage();

        if (average == 0)
            return 0;

        return getStdDev() / average;
    }

    /**
     * Adds directly, without the negative checks in aggregate.
     */
    public void incrementTimeouts(long value) {
        totalTimeouts += value;
    }

    // ///////////////////////////////////////////////////////
    // Aggregation related methods
    // ///////////////////////////////////////////////////////
    public void aggregate(IRecord record, IAggregationContext context) {
        // AggregateTimedRecord must be tested before IAggregateTimedRecord because it implements
        // that interface and its overload reads fields directly; records of any other type are
        // ignored.
        if (record instanceof AggregateTimedRecord) {
            aggregate((AggregateTimedRecord) record, context);
        } else if (record instanceof IInstanceNode) {
            aggregate((IInstanceNode) record, context);
        } else if (record instanceof ProbeTrendRecord) {
            ProbeTrendRecord trend = (ProbeTrendRecord) record;
            // Walks the trend's linked points from head to the null end and aggregates each one in
            // turn.
            for (IProbeTrendPoint trendPoint = trend.getTrendHead(); null != trendPoint; trendPoint = trendPoint
                    .getNext()) {
                aggregate(trendPoint, context);
            }
        } else if (record instanceof IAggregateTimedRecord) {
            aggregate((IAggregateTimedRecord) record, context);

        }
    }

    /**
     * The exception and timeout flags become counts of 0 or 1; aggregateInstance then clamps the
     * time.
     */
    public void aggregate(IInstanceNode instance, IAggregationContext context) {
        aggregateInstance(instance.getTotalTime(), instance
                .wasExceptionThrown() ? 1 : 0,
                instance.didTimeOut() ? 1 : 0, instance.getCpuTime(), 
                instance.getCpuTimeCount());
    }

    public void aggregate(IAggregateTimedRecord record,
            IAggregationContext context) {
        // An empty source passes its markers, Integer.MAX_VALUE and Integer.MIN_VALUE, through the
        // int casts unchanged; they pass the check in aggregate and leave this record's min and
        // max as they were.
        aggregate(record.getTotalTime(), record.getCount(), record
                .getExceptionCount(), record.getTotalTimeouts(), (int) record
                .getMinimum(), (int) record.getMaximum(), record
                .getSumTimesSquared(), record.getTotalCpuTime(), 
                record.getCpuTimeCount());
    }

    public void aggregate(AggregateTimedRecord record,
            IAggregationContext context) {
        // Reads the source's fields directly, including its inherited total value cast to long.
        aggregate((long) record.value, record.count, record.exceptionCount,
                record.totalTimeouts, record.minimumInstanceTime,
                record.maximumInstanceTime, record.sumTimesSquared,
                record.cpuTime, record.cpuTimeCount);
    }

    public void aggregate(double value, long count, double min, double max) {
        // Rejected because a timed record also needs exception, timeout and squared-time data.
        throw new UnsupportedOperationException(
                "This method doesn't have enough information for timed records.");
    }

    /**
     * Adds one instance: count 1, with min and max both set to that time and its square as the sum
     * of squares.
     */
    public void aggregateInstance(long time, long exceptionCount,
            long totalTimeouts, long cpuTime, long cpuTimeCount) {

        // Allow aggregating up to 2GB instance times
        if (time > Integer.MAX_VALUE)
            time = Integer.MAX_VALUE;

        // The trimmed time goes into the total as well, e.g. 3,000,000,000 becomes 2,147,483,647
        // for total, min and max, with a square of about 4.61e18.
        aggregate(time, 1, exceptionCount, totalTimeouts, (int)time, (int) time,
                (double) time * (double) time, cpuTime, cpuTimeCount);
    }

    public void aggregate(long time, long count, long exceptionCount,
            long totalTimeouts, int minimumInstanceTime,
            int maximumInstanceTime, double sumTimesSquared, long cpuTime, long cpuTimeCount) {

        boolean aggregateDataCorrupted;
        String nodeData;

        // Every negative field counts as corrupted except a maximum equal to Integer.MIN_VALUE,
        // the no-data marker; CPU values are not checked here.
        if (time < 0 || count < 0 || exceptionCount < 0 || totalTimeouts < 0
                || minimumInstanceTime < 0
                || (maximumInstanceTime < 0 && maximumInstanceTime != Integer.MIN_VALUE)
                || sumTimesSquared < 0) {
            aggregateDataCorrupted = true;
        } else {
            aggregateDataCorrupted = false;
        }

        if ( aggregateDataCorrupted ) {

            // The node description is built only for the log message below.
            if ( getNode() == null ) {
                nodeData = "Unknown";
            } else {
                nodeData = "" + getData();
            }

            // Minimums below -15000 are logged as severe and others as warnings, through two
            // infrequent loggers with different keys so each is limited on its own; the new
            // Exception records the caller's stack.
            if (minimumInstanceTime < -15000) {
                InfrequentLogger.getInfrequentLogger(Loggers.COMMON,
                        "Aggregating negative values gt 15000", "", 300000)
                        .severe(
                                "Aggregating negative values into "
                                        + "AggregateTimedRecord due to an inconsistent native timer,nodeData ["
                                        + nodeData + "] time [" + time
                                        + "] count [" + count
                                        + "] exceptionCount ["
                                        + exceptionCount + "] totalTimeouts ["
                                        + totalTimeouts + "] min ["
                                        + minimumInstanceTime + "] max ["
                                        + maximumInstanceTime
                                        + "] sumTimesSquared ["
                                        + sumTimesSquared + "]", new Exception());
            } else {
                InfrequentLogger.getInfrequentLogger(Loggers.COMMON,
                        "Aggregating negative values", "", 300000).warning(
                        "Aggregating negative values into "
                                + "AggregateTimedRecord due to an inconsistent native timer,nodeData ["
                                + nodeData + "] time [" + time + "] count ["
                                + count + "] exceptionCount [" + exceptionCount
                                + "] totalTimeouts [" + totalTimeouts
                                + "] min [" + minimumInstanceTime + "] max ["
                                + maximumInstanceTime + "] sumTimesSquared ["
                                + sumTimesSquared + "]", new Exception());
            }

            // Each negative value is raised to 0, so the corrupted part adds nothing instead of
            // reducing the totals.
            time = time >= 0 ? time : 0;
            count = count >= 0 ? count : 0;
            exceptionCount = exceptionCount >= 0 ? exceptionCount : 0;
            totalTimeouts = totalTimeouts >= 0 ? totalTimeouts : 0;
            minimumInstanceTime = minimumInstanceTime >= 0 ? minimumInstanceTime
                    : 0;
            // A maximum of Integer.MIN_VALUE stays as the marker; any other negative maximum
            // becomes 0.
            maximumInstanceTime = maximumInstanceTime >= 0 ? maximumInstanceTime
                    : (maximumInstanceTime == Integer.MIN_VALUE ? maximumInstanceTime
                            : 0);
            sumTimesSquared = sumTimesSquared >= 0 ? sumTimesSquared : 0;
            // In this branch a CPU time of -1 also becomes 0, so aggregateCpuTime counts it and
            // lifts this record's CPU time off -1.
            cpuTime = cpuTime >= 0 ? cpuTime : 0;
            cpuTimeCount = cpuTimeCount >= 0 ? cpuTimeCount : 0;
        }

        _aggregate(time, count, exceptionCount, totalTimeouts,
                minimumInstanceTime, maximumInstanceTime, sumTimesSquared, cpuTime, cpuTimeCount);
    }

    /**
     * Merges without any checks, so callers must pass non-negative values through aggregate first.
     */
    protected void _aggregate(long time, long count, long exceptionCount,
            long totalTimeouts, int minimumInstanceTime,
            int maximumInstanceTime, double sumTimesSquared, long cpuTime, long cpuTimeCount) {
        value += time;
        this.count += count;
        this.exceptionCount += exceptionCount;
        this.totalTimeouts += totalTimeouts;

        // Min and max merge by comparison, e.g. this 50..200 with incoming 30..120 becomes
        // 30..200; incoming markers never win.
        if (minimumInstanceTime < this.minimumInstanceTime)
            this.minimumInstanceTime = minimumInstanceTime;
        if (maximumInstanceTime > this.maximumInstanceTime)
            this.maximumInstanceTime = maximumInstanceTime;
        this.sumTimesSquared += sumTimesSquared;
        this.aggregateCpuTime(cpuTime, cpuTimeCount);
    }

    /**
     * Collapses the record into a single instance of its current total: count 1, min and max equal
     * to the total trimmed to Integer.MAX_VALUE, and a sum of squares equal to the total squared,
     * e.g. a total of 400 gives 160000.
     */
    public void setAsOneCount() {
        count = 1;
        // A CPU sample count of 0 stays 0, so a record without CPU data does not gain a sample;
        // CPU time itself is unchanged.
        if ( cpuTimeCount > 1) {
        	cpuTimeCount = 1;
        }
        if (value > Integer.MAX_VALUE) {
            minimumInstanceTime = Integer.MAX_VALUE;
            maximumInstanceTime = Integer.MAX_VALUE;
        } else {
            minimumInstanceTime = (int) value;
            maximumInstanceTime = (int) value;
        }
        sumTimesSquared = value * value;
    }

    /**
     * Overwrites the count instead of adding to it.
     */
    public void setExceptionCount(long exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

	/**
	 * A negative cpuTime, the no-data value, is skipped; the first real sample lifts this.cpuTime
	 * from -1 to 0 before adding, e.g. -1 plus 300 over 1 sample gives 300 and a count of 1.
	 */
	private void aggregateCpuTime(long cpuTime, long cpuTimeCount) {
		if ( cpuTime >= 0 || cpuTimeCount < 0) {
			if ( this.cpuTime < 0) {
				this.cpuTime = 0;
			}
			this.cpuTime += cpuTime;
			this.cpuTimeCount += cpuTimeCount;
		}
	}

    /**
     * Returns the value of the given metric.
     */
    public Number getValueForMetric(Metric metric) {
        // Returns boxed values; types not handled here go to the parent class.
        switch (metric.type) {
            case EXCEPTION_COUNT:
                return new Long(getExceptionCount());
            case TIMEOUT_COUNT:
                return new Long(getTotalTimeouts());
            case STD_DEV:
                return new Double(getStdDev());
            case RELATIVE_STD_DEV:
                return new Double(getRelativeStdDev());
            case COUNT:
                return new Long(getCount());
            // While the maximum holds its "no data yet" marker, no instance time was aggregated
            // (min and max are set together): NaN, no value, rather than the markers.
            case MIN:
                return new Double(Integer.MIN_VALUE == maximumInstanceTime ? Double.NaN : getMinimum());
            case MAX:
                return new Double(Integer.MIN_VALUE == maximumInstanceTime ? Double.NaN : getMaximum());
            case AVERAGE:
                return new Double(getAverage());
            // Without any cpu samples, NaN (no value) is reported instead of 0 so that "no cpu
            // data" can be told apart from zero cpu.
            case AVERAGE_CPU:
            	if ( cpuTimeCount > 0 )
            		return new Double(getAverageCpuTime());
            	return new Double(Double.NaN);
            case TOTAL_CPU:
            	if ( cpuTimeCount > 0 )
            		return new Double(getTotalCpuTime());
            	return new Double(Double.NaN);
            // Both exclusive cases call getDescendantCpuTime, which throws without a node;
            // getMetricTypes offers them only when a node is attached.
            case EXCLUSIVE_TOTAL_CPU:
            	return new Double(getExclusiveCpuTime());
            case EXCLUSIVE_AVERAGE_CPU:
            	return new Double(getAverageExclusiveCpuTime());
            default:
                return super.getValueForMetric(metric);
        }
    }

    /*
     * Updates the given metrics with the types of metrics that can be
     * retrieved from this class. This method need only add metric types which
     * are unique (i.e. doesn't share a value with TimedRecord)
     * 
     * @see #getValueForMetric(Metric)
     */
    protected void getMetricTypes(Set<Metric.Type> metrics) {
        // The parent's types go in first; the set ignores any type added twice.
        super.getMetricTypes(metrics);
        metrics.add(Metric.Type.EXCEPTION_COUNT);
        metrics.add(Metric.Type.TIMEOUT_COUNT);
        metrics.add(Metric.Type.STD_DEV);
        metrics.add(Metric.Type.COUNT);
        metrics.add(Metric.Type.MIN);
        metrics.add(Metric.Type.MAX);
        metrics.add(Metric.Type.AVERAGE);
        metrics.add(Metric.Type.RELATIVE_STD_DEV);
        metrics.add(Metric.Type.AVERAGE_CPU);
        metrics.add(Metric.Type.TOTAL_CPU);
        // exclusive cpu only while a node is attached
        if (null != getNode()) {
        	metrics.add(Metric.Type.EXCLUSIVE_AVERAGE_CPU);
        	metrics.add(Metric.Type.EXCLUSIVE_TOTAL_CPU);
        }

    }
	/*
     * Always create an empty AggregateTimedRecord
     * 
     * @see com.melsaro.diagnostics.common.data.graph.IRecord#createEmptyRecordOfSameType()
     */
    public IRecord createEmptyRecordOfSameType() {
        // The new record has no node and holds the empty markers, whatever this record holds.
        return new AggregateTimedRecord();
    }
}
