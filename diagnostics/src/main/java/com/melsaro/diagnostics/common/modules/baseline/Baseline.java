package com.melsaro.diagnostics.common.modules.baseline;

/**
 * Samples are fed one at a time; the return value tells whether the sample fits the baseline.
 */
public interface Baseline
{
	/**
	 * Add a sample to the baseline
	 */
	boolean add( double thisTime );
}
