package com.melsaro.diagnostics.common.modules;

import java.util.Calendar;

/**
 * Tracks the timing of runs and decides when a run should expire.
 *
 */
public interface IRunManager {

    /**
     * The run is identified by its name string.
     */
    Calendar getStartTime(String inRun);

	/**
	 * Updates the "last access" time for a run.
	 */
	void updateLastAccessTime(String inRun);

	/** Updates the "last data add" time for a run.
	 */
	void updateLastDataAddTime(String inRun);

	/**
	 * Decides expiry, presumably from the access and data-add times recorded above.
	 */
	boolean shouldExpireRun(String inRun);
}
