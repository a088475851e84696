package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.InitializationException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation which covers the common cases for WebSphere PMI module
 * metric groups collected using JMX.
 */
public abstract class WebSphereMetricGroup implements IMetricGroup {

	/**
	 * Helper class to extract a value from a statistic object using the correct
	 * accessor. Performs reflection to find the accessor; this step is only
	 * performed once per accessor.
	 */
	protected static class StatisticAccessor {
		String getValueMethodName;
		Method getValueMethod;

		/**
		 * Returns the statistic's value as a double. Failures result in
		 * returning a Double.NaN when extracting the value. This can happen if
		 * there is an illegal access of the getter method.
		 * 
		 * @return The result of invoking the type-specific getter method on the
		 *         statistic object.
		 */
		double getValue(Object statistic) {
			try {
				// Reflectively get the getter if it hasn't been retrieved yet
				if (getValueMethod == null) {
					// Cached after the first lookup; because one accessor can serve several
					// statistic classes, the cached method comes from whichever class was seen
					// first.
					getValueMethod = statistic.getClass().getMethod(getValueMethodName, null);
				}

				Number value = (Number) getValueMethod.invoke(statistic, null);
				// A null result or any reflection failure becomes NaN, so a value that cannot be
				// read is told apart from a real zero.
				return value == null ? Double.NaN : value.doubleValue();
			} catch (Exception e) {
				return Double.NaN;
			}
		}

		StatisticAccessor(String methodName) {
			getValueMethodName = methodName;
		}
	}

	/**
	 * Converts a WebSphere statistic path into a string array containing the
	 * module and sub module names. A name of the form "[a][b][c]" is split
	 * into its bracketed parts; any other name is returned as a single part.
	 */
	protected String[] getModuleNameAsPath(String moduleName) throws InitializationException {
		// Check for a starting '[' and an ending ']'
		int end = moduleName.length() - 1;
		// Both brackets are required: "[a][b]" yields {"a","b"}, while "a][b" or "[a" are returned
		// whole as one part. An empty name throws StringIndexOutOfBoundsException.
		if (moduleName.indexOf('[') == 0 && moduleName.lastIndexOf(']') == end) {
			List tokens = new ArrayList();
			int begin = 1;
			int next = -1;

			// Break up into level tokens separated by "][", skipping the
			// initial '[' and the terminating ']'.
			next = moduleName.indexOf("][", begin);
			while (next != -1) {
				tokens.add(moduleName.substring(begin, next));
				// Skips the two-character "][" separator, so "[x][y][z]" yields x, y, z; "[]"
				// yields a single empty part.
				begin = next + 2;
				next = moduleName.indexOf("][", begin);
			}
			tokens.add(moduleName.substring(begin, end));

			return (String[]) tokens.toArray(new String[tokens.size()]);
		}

		return new String[] { moduleName };
	}

	public abstract String getName();
	public abstract String[] setAttributes(List attributes, int offset);
	public abstract String[] getAttributes();
	public abstract void collect(double[] values) throws CollectionFailedException;
}
