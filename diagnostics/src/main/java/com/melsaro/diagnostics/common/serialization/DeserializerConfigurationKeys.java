/*
 * String constants naming configuration keys; each constant's value equals its name.
 */
package com.melsaro.diagnostics.common.serialization;

public class DeserializerConfigurationKeys {

	public static final String SERIALIZATION_VERSION = "SERIALIZATION_VERSION";
	public static final String PROBE_TIME_DELTA = "PROBE_TIME_DELTA";

}
