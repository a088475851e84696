package com.melsaro.opal.capture.proxy;

/**
 * This is an interface which is implemented by the various
 * collection objects.  It is used to determine the various
 * limits that have been reached by the collection.
 */
public interface IDiagCollection {

	/**
	 * These names use the _diag_ prefix, presumably to avoid clashing with methods of the
	 * implementing collections.
	 */
	public int _diag_getPeakSize();
	public int _diag_getPeakPeriod();
	public int _diag_getGrowthCounter();
	public int _diag_getCreationTime();
	public void _diag_unflag();
	
} // end IDiagCollection
