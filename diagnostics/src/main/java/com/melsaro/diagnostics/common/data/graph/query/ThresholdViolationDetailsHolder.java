package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;

/**
 * Details of a threshold violation; this is an interface so it can be
 * implemented by other concrete classes.
 */
public interface ThresholdViolationDetailsHolder
{
	/**
	 * @return the key of the entity responsible for the threshold violation
	 */
	public EntityKey getResponsibleMetricKey();

	/**
	 * @return the metricType for the metric that breached the threshold
	 */
	public Metric.Type getMetricType();

	/**
	 * @return timestamp when the breach occurred
	 */
	public Long getViolationTimestamp();

	/**
	 * @return what the value of the performance data was when it breached the
	 *         threshold
	 */
	public Double getViolationValue();
}
