package com.melsaro.diagnostics.common.stream;

/*****************************************************************************************
 * <p>
 * Manifest type to indentify identity of the stream encoder/decoders
 * </p>
 *
 *
 *****************************************************************************************/
public enum StreamEncoding {
	/**
	 * Each constant is the lookup key for one encoder/decoder factory pair, so encoder and decoder
	 * must return the same one.
	 */
	LOG_MESSAGE_THRIFT_NUMBERED,
	CALL_PROFILE_THRIFT_NUMBERED,
	METRICS_THRIFT,
	PROTOCOL_IDENTIFICATION_OBJECT,
	PROBE_METADATA_OBJECT,
	INSTANCES_METRICS_THRIFT
}
