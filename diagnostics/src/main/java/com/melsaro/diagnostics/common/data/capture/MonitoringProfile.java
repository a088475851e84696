/*
 * Defines five named integer monitoring profile constants, ascending from 0 to 170.
 */
package com.melsaro.diagnostics.common.data.capture;

public interface MonitoringProfile {

	int PROFILE_ZERO = 0;

	int PROFILE_SAFE = 101;

	int PROFILE_PRODUCTION = 120;

	int PROFILE_TESTING = 140;

	int PROFILE_DEVELOPMENT = 170;
}
