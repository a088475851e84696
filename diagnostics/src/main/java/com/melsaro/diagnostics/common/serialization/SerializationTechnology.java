/*
 * Enumerates serialization technologies, the identity each serializer, deserializer and factory
 * reports.
 */
package com.melsaro.diagnostics.common.serialization;

public enum SerializationTechnology {

	Thrift_Short,
	Thrift_LogMessage,
	Thrift_CallProfile, Thrift_Metrics,

	Thrift_ProtocolIdentification,

	Thrift_ProbeMetadata,
	
	Thrift_BlockMetadata,

	Thrift_FrameSize,
	Thrift_InstanceMetrics;

}
