/*
 * Supplies the aggregator's clock: the current time comes straight from CurrentTimeMillisBridge,
 * and requests to manage or stop managing time are accepted and ignored. Timestamp adjustment
 * returns its input unchanged, and unsynchronized time operations are allowed, since no
 * synchronization state is ever gathered.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.modules.timemanager.IOpalTimeUpdater;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;

/**
 * This class is TimeManager for ProbeAggregator. It does not do time
 * synchronization. It merely returns system time.
 * 
 * 
 */

public class ProbeAggregatorTimeManager extends TimeManager.Unsupported {

	/**
	 * Created once in the constructor and never replaced; it only feeds the environment adjustment
	 * in getCurrentTime(int).
	 */
	OpalTime localTime;

	public ProbeAggregatorTimeManager() {
		localTime = new OpalTime(0);
	}

	public OpalTime getLocalTime() {
		return localTime;
	}

	@Override
	public boolean allowUnsynchedTimeOperations() {
		return true;
	}

	@Override
	public void manageTime(@SuppressWarnings("unused") OpalTime timeInfo,
			@SuppressWarnings("unused") IOpalTimeUpdater updater) {

	}

	@Override
	public long getCurrentTargetTime() {
		// Environment 0 is passed, so the target time is the local clock run through localTime's
		// adjustment for that environment.
		return getCurrentTime(0);
	}

	@Override
	public long getCurrentTime(int targetTimeEnvironment) {
		return getLocalTime().adjustTime(targetTimeEnvironment,
				getCurrentTime());
	}

	@Override
	public long getCurrentTime() {
		return CurrentTimeMillisBridge.currentTimeMillis();
	}

	@Override
	public void stopManagingTime(@SuppressWarnings("unused") OpalTime timeInfo) {

	}

	@Override
	public OpalTimestamp adjustTime(
			@SuppressWarnings("unused") int targetTimeEnvironment, OpalTimestamp timestamp) {
		// The timestamp is returned as-is for any environment, unlike getCurrentTime(int), which
		// does go through localTime.
		return timestamp;
	}

	/**
	 * used for time adjustment
	 * 
	 * @param time	OpalTime instance
	 * @param targetTimeEnvironment	time environment
	 * @param timestamp OpalTimestamp instance
	 * @return timestamp
	 */
	public OpalTimestamp adjustTime(@SuppressWarnings("unused")
	OpalTime time, @SuppressWarnings("unused")
	int targetTimeEnvironment, OpalTimestamp timestamp) {
		return timestamp;
	}

}
