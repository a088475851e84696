/*
 * Fills in what SingleObjectDecoder asks for to read protocol identification objects: the
 * Thrift_ProtocolIdentification technology, a name used in log messages, the
 * PROTOCOL_IDENTIFICATION_OBJECT encoding and a handled serialization version. The constructor
 * forwards every argument to the superclass unchanged.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class ProtocolIdentificationDecoder extends SingleObjectDecoder {

	/**
	 * Read by ProtocolIdentificationDecoderFactory and ProbeMetadataDecoderFactory as their
	 * handled version; being public, static and not final, a reassignment changes what all three
	 * report.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;

	/**
	 * Constructor.
	 *
	 * @param deserializerFactoryMap
	 * @param inputStream
	 * @param properties
	 */
	public ProtocolIdentificationDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream inputStream, PropertiesUtil properties,Map<String,Object> configurationsMap) {
		super(deserializerFactoryMap, inputStream, properties,configurationsMap);
	}


	@Override
	public SerializationTechnology getObjectDeserializationTechnology() {
		return SerializationTechnology.Thrift_ProtocolIdentification;
	}


	@Override
	protected String getDecoderName() {
		return "ProtocolIdentificationDecoder";
	}


	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROTOCOL_IDENTIFICATION_OBJECT;
	}


	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}
}
