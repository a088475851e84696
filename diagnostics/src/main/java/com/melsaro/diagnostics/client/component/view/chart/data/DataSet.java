package com.melsaro.diagnostics.client.component.view.chart.data;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;

import ilog.views.chart.data.IlvDefaultDataSet;

/**
 * This class is the base class of the data sets supported by the chart.
 *
 */
public abstract class DataSet extends IlvDefaultDataSet {

    /** The offset mapping the X values. */
    private final long offset;

    /**
     * Retrieve the unique key of the DataSet.
     *
     * @return the unique key of the DataSet.
     */
    public abstract EntityKey getTrendKey();

    /**
     * Returns the metric graphed by the data set.
     *
     * @return the metric graphed by the data set.
     */
    public abstract Metric getMetric();
    /**
     * Creates a new data set.
     *
     * @param dataSetName the name of the data set for the Ilog framework.
     * @param offset the X-value offset.
     */
    protected DataSet(final String dataSetName, final long offset) {
        super(dataSetName);
        // The offset is subtracted from raw times so that X values stay small enough for double
        // precision in the chart.
        this.offset = offset;
    }

    /**
     * Creates a dataSet as a copy of another.
     *
     * @param setToCopy the dataSet to copy.
     */
    protected DataSet(final DataSet setToCopy) {
        // Only the name and offset are copied; subclasses must copy their own points and fields.
        this(setToCopy.getName(), setToCopy.offset);
    }

    /**
     * Returns the X-value offset.
     *
     * @return the X-value offset.
     */
    protected long getOffset() {
        return this.offset;
    }
}
