package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.CollectionFailedException;

import java.util.List;

/**
 * An IMetricGroup is a group of collectable metric values. A MetricGroup
 * encapsulates the interaction with the corresponding <code>MBeanServer</code>.
 */
public interface IMetricGroup
{
	/**
	 * Returns the name of this MetricGroup.
	 */
	public String getName();

	/**
	 * Sets the attributes to collect for this MetricGroup.
	 * @param attributes The requested attribute names.
	 * @param offset The offset into the array of double values passed to <code>collect()</code>.
	 */
	public String[] setAttributes(List attributes, int offset);

	/**
	 * Returns an array of valid attribute names. In some case it may not be possible
     * to get all the requested attributes.
	 * @return An array of attribute names that the MetricGroup has initialized.
	 */
	public String[] getAttributes();

	/**
	 * Collects the current metric values into the given array.
	 * @param values The array receiving the collected values.
	 * @throws CollectionFailedException
	 */
	public void collect( double[] values ) throws CollectionFailedException;
}
