package com.melsaro.diagnostics.common.data.graph;

/**
 * Implemented by records that can build or extend a trend for one metric type.
 */
public interface TrendRecord {

    /**
     * Creates a (new) Trend object for this record, initialized the basic
     * metric data, or adds to an existing Trend (if non-null passed in).
     *
     * @param newTrend A previously created trend object that needs to get
     *                 aggregated with more data points
     * @param trendManager the trend manager
     * @param metricType the type of trended metric information that should be returned by the trend
     *
     * @return the (updated trend)
     */
    Trend createOrUpdateTrend(Trend newTrend, ITrendManager trendManager,
            Metric.Type metricType);

    /**
     * Clears the trend slot at trendIndex and returns a long whose meaning the implementations
     * define.
     */
    long clearTrendIndex(int trendIndex, boolean sharesAggregate);
}
