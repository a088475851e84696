package com.melsaro.diagnostics.client.component.view.chart.data;

import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;

import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.event.DataSetListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a data set of the points of a trend.
 */
public class TrendDataSet extends DataSet {

    /** The trend graphed by the data set. */
    private final Trend trend;

    /** Indicates whether or not the data set has valid points associated with it. */
    private boolean hasValidData;

    /** The listeners registered on this data set, kept so they can be removed on dispose. */
    private final List<DataSetListener> listeners;

    /**
     * Creates a TrendDataSet from the trend.
     *
     * @param trend the trend of the data set.
     * @param offset the X-axis offset.
     */
    private TrendDataSet(final Trend trend, final long offset) {
        super(trend.getName(), offset);
        this.trend = trend;
        this.listeners = new ArrayList<DataSetListener>();
    }

    /**
     * Creates a new data set from the trend, and adds data points.
     *
     * @param trend the trend of the data.
     * @param offset the x-axis offset.
     * @param chartType the type of chart.
     * @param minMax the min/max of the x-axis visible data.
     */
    public TrendDataSet(final Trend trend, final long offset, final DiagnosticsChart.Type chartType,
                        final IlvDataInterval minMax) {
        this(trend, offset);
        // Points are added here, after the fields are set, because addDataPoints reads the trend.
        addDataPoints(chartType, minMax);
    }

    /**
     * Creates a deep data set copy of another.
     *
     * @param setToCopy the data set to copy.
     */
    public TrendDataSet(final TrendDataSet setToCopy) {
        this(setToCopy.getTrend(), setToCopy.getOffset());

        // The points are copied one by one. hasValidData and the listeners are not copied, so a
        // copy reports false.
        for (int k = 0; k < setToCopy.getDataCount(); ++k) {
            addData(setToCopy.getXData(k), setToCopy.getYData(k));
        }
    }

    /**
     * The method retrieves the unique key of the Trend from which the data set was derived.
     *
     * @return the unique key of the Trend from which the data set was derived.
     */
    @Override
    public EntityKey getTrendKey() {
        return getTrend().getUniqueKey();
    }

    /**
     * Returns the metric graphed by this data set.
     *
     * @return the metric graphed by this data set.
     */
    @Override
    public Metric getMetric() {
        return getTrend().getMetric();
    }

    /**
     * Returns the trend graphed by the data set.
     *
     * @return the trend graphed by the data set.
     */
    public Trend getTrend() {
        return this.trend;
    }

    /**
     * Returns whether or not this dataset had valid points to start with (regardless of
     * whether or not any of the points were out of bounds of the chart area).
     *
     * @return True if the data set had valid points; otherwise false.
     */
    public boolean hasValidData() {
        return this.hasValidData;
    }

    /**
     * Adds a listener to the data set.
     *
     * @param dataSetListener the listener to add.
     */
    @Override
    public void addDataSetListener(final DataSetListener dataSetListener) {
        this.listeners.add(dataSetListener);
        // Each listener is also recorded locally so that dispose can detach it later.
        super.addDataSetListener(dataSetListener);
    }

    /**
     * Removes a listener from the data set.
     *
     * @param dataSetListener the listener to remove.
     */
    @Override
    public void removeDataSetListener(final DataSetListener dataSetListener) {
        this.listeners.remove(dataSetListener);
        super.removeDataSetListener(dataSetListener);
    }

    /**
     * Called when the data set is no longer being used.
     */
    public void dispose() {
        // The loop runs backwards because removeDataSetListener shrinks the same list during the
        // iteration.
        for (int index = listeners.size() - 1; index >= 0; --index) {
            final DataSetListener listener = listeners.get(index);
            removeDataSetListener(listener);
        }
    }

    /**
     * Adds the trend's points to the data set.  Points without a value are skipped;
     * for stacked area charts, points outside the visible x-range are skipped too.
     *
     * @param chartType the type of chart.
     * @param minMax the min-max value of the x-axis visible data.
     */
    private void addDataPoints(final DiagnosticsChart.Type chartType, final IlvDataInterval minMax) {
        for (int index = 0; index < this.trend.getNumberOfPoints(); ++index) {
            final long trendPointTime = this.trend.getPointTime(index);
            boolean pointInRange = true;
            double pointValue;
            if (chartType == DiagnosticsChart.Type.STACKED_AREA) {
                // Only stacked area charts clip to the visible range, and the bounds are
                // inclusive.
                if ((trendPointTime < minMax.getMin()) || (trendPointTime > minMax.getMax())) {
                    pointInRange = false;
                }

                pointValue = this.trend.getAreaValue(index);
            } else {
                pointValue = this.trend.getPointValue(index);
            }

            // NaN marks a missing value. hasValidData becomes true only if at least one point is
            // in range and non-NaN.
            if (!Double.isNaN(pointValue) && pointInRange) {
                this.hasValidData = true;
                // Stored X values are relative to the offset, matching DataSet.
                addData(trendPointTime - getOffset(), pointValue);
            }
        }
    }
}
