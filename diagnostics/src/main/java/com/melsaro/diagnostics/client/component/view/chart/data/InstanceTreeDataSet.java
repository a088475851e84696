package com.melsaro.diagnostics.client.component.view.chart.data;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class represents a data set of one instance tree point
 *
 */
public class InstanceTreeDataSet extends DataSet {

    /** Number of microseconds in a millisecond. */
    private static final long MICROS_PER_MILLISECOND = 1000L;

    /** Used for sorting instance tree data sets. */
    private static final Comparator<InstanceTreeDataSet> INSTANCE_DATA_SET_COMPARATOR
                                                                = new InstanceTreeDataSetComparator();

    /** The description of the metric associated with the instance tree. */
    private static final Metric.Desc INSTANCE_TREE_METRIC_DESCRIPTION =
                            new Metric.Desc("latency", "latency", Metric.Units.MICROSECONDS);

    /** These are the metrics which we might load instance trees for */
    private static final Set<Metric> INSTANCE_TREE_METRICS = new HashSet<Metric>();

    /** Init the list of metrics for which we might load instance trees */
    static {
        INSTANCE_TREE_METRICS.add(Metric.getMetric(Metric.Type.AVERAGE, INSTANCE_TREE_METRIC_DESCRIPTION));
        INSTANCE_TREE_METRICS.add(Metric.getMetric(Metric.Type.MIN, INSTANCE_TREE_METRIC_DESCRIPTION));
        INSTANCE_TREE_METRICS.add(Metric.getMetric(Metric.Type.MAX, INSTANCE_TREE_METRIC_DESCRIPTION));
    }

    /** The tree summary associated with this data set */
    private final TreeSummary treeSummary;

    /** The keys for the Trend from which this data set was derived */
    private final EntityKey trendKey;

    /**
     * Creates an instance tree data set.  Added just one point
     *
     * @param offset the X-Axis offset.
     * @param treeSummary the summary represented by the data set.
     * @param trendKey the keys for the Trend from which this data set was derived
     */
    private InstanceTreeDataSet(final long offset, final TreeSummary treeSummary, final EntityKey trendKey) {
        // The name is taken from the identity hash of the summary, so it is not guaranteed to be
        // unique across summaries.
        super(Integer.toString(System.identityHashCode(treeSummary)), offset);
        this.treeSummary = treeSummary;
        this.trendKey = trendKey;
        // Each set holds exactly one point: x is the end time in millis after the offset, and y is
        // the total time in microseconds.
        addData(getEndTimeInMillis(), treeSummary.getTotalTime());
    }

    /**
     * Creates a data set as a copy of another.
     *
     * @param setToCopy the data set to copy.
     */
    public InstanceTreeDataSet(final InstanceTreeDataSet setToCopy) {
        super(setToCopy);
        this.treeSummary = setToCopy.treeSummary;
        this.trendKey = setToCopy.trendKey;
        addData(getEndTimeInMillis(), this.treeSummary.getTotalTime());
    }

    /**
     * Returns the tree summary associated with this data set.
     *
     * @return the tree summary associated with this data set.
     */
    public TreeSummary getTreeSummary() {
        return this.treeSummary;
    }

    /**
     * The method retrieves the unique key of the Trend from which this data set was derived.
     *
     * @return the unique key of the Trend from which this data set was derived.
     */
    @Override
    public EntityKey getTrendKey() {
        return this.trendKey;
    }

    /**
     * Returns the metric for the data set.
     *
     * @return the metric for the data set.
     */
    @Override
    public Metric getMetric() {
        return Metric.getMetric(getMetricType(), INSTANCE_TREE_METRIC_DESCRIPTION);
    }

    /**
     * Returns the type of metric graphed by the data set.
     *
     * @return the type of metric graphed by the data set.
     */
    public Metric.Type getMetricType() {
        // This assumes the summary data is a TreeData; any other type causes a ClassCastException.
        return ((TreeData) this.treeSummary.getData()).getType();
    }

    /**
     *
     * @return the end time of the instance tree, in millis.
     */
    public double getEndTimeInMillis() {
        // The end time is in microseconds. Integer division by 1000 drops the sub-millisecond
        // part, for example 1,234,567 µs becomes 1234 ms, and then the offset is subtracted.
        return (this.treeSummary.getEndTime() / MICROS_PER_MILLISECOND) - getOffset();
    }

    /**
     *
     * @return the start time of the instance tree, in millis
     */
    public double getStartTimeInMillis() {
        // Start equals end minus total time, both in microseconds. Division here is floating
        // point, so the fraction is kept, for example (2,000,500 - 500) / 1000 = 2000.0 minus the
        // offset.
        double start = this.treeSummary.getEndTime() - this.treeSummary.getTotalTime();
        start /= MICROS_PER_MILLISECOND;
        start -= getOffset();
        return start;
    }

    /**
     * Adds the single point of this data set; a second point is rejected.
     *
     * @param xData the x data (or data X-value)
     * @param yData dependent data (or data Y-value)
     */
    @Override
    public void addData(final double xData, final double yData) {
        // This enforces the single-point rule. The copy constructor adds the same single point as
        // the set it copies.
        if (getDataCount() > 0) {
            throw new IllegalStateException();
        }
        super.addData(xData, yData);
    }

    /**
     * Creates data sets (i.e. a line in the chart) for each of the instance
     * trees in a trend.
     *
     * @param trend the trend
     * @param offset the X-axis offset.
     * @return a list of data sets for each of the trend's trees.
     */
    public static List<InstanceTreeDataSet> createInstanceTreeDataSets(final Trend trend, final long offset) {
        final List<InstanceTreeDataSet> dataSets = new LinkedList<InstanceTreeDataSet>();

        final List<TreeSummary> treeSummaries = trend.getTreeSummaries();
        // A trend with no summaries yields an empty list instead of failing.
        if (treeSummaries != null) {
            final EntityKey trendKey = trend.getUniqueKey();
            for (TreeSummary treeSummary : treeSummaries) {
                dataSets.add(new InstanceTreeDataSet(offset, treeSummary, trendKey));
            }
            // The sort is stable, so summaries of the same type keep the order the trend gave
            // them.
            Collections.sort(dataSets, INSTANCE_DATA_SET_COMPARATOR);
        }
        return dataSets;
    }

    /**
     * Checks to see if can load instance trees for the metric
     *
     * @param metric The metric to check for
     * @return True if Instance trees exist for the metric.
     */
    public static boolean isInstanceTreeMetric(final Metric metric) {
        return INSTANCE_TREE_METRICS.contains(metric);
    }
 }
