/*
 * Supplies what SingleObjectDecoder asks for to read probe metadata: the Thrift_ProbeMetadata
 * deserialization technology, a name for log messages, the PROBE_METADATA_OBJECT stream encoding
 * and a handled serialization version. The constructor forwards all four arguments unchanged.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class ProbeMetadataDecoder extends SingleObjectDecoder {

	/**
	 * Public, static and not final, so any code can reassign it and change what
	 * getHandledSerializeVersion returns; the int literal 0x10 (16) fits a byte and is boxed on
	 * assignment.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;

	/**
	 * Constructor.
	 *
	 * @param deserializerFactoryMap
	 * @param inputStream
	 * @param properties
	 */
	public ProbeMetadataDecoder(DeserializerFactoryMap deserializerFactoryMap,InputStream inputStream, PropertiesUtil properties, Map<String, Object> configurationsMap) {
		super(deserializerFactoryMap, inputStream, properties,configurationsMap);
	}


	@Override
	public SerializationTechnology getObjectDeserializationTechnology() {
		return SerializationTechnology.Thrift_ProbeMetadata;
	}


	@Override
	protected String getDecoderName() {
		return "ProbeMetadataDecoder";
	}


	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROBE_METADATA_OBJECT;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}
}
