/*
 * Specializes ObjectNumberedDecoder for call-profile streams. The base class does the decoding,
 * and this subclass only supplies the Thrift_CallProfile technology, a name, the
 * CALL_PROFILE_THRIFT_NUMBERED encoding and version 16. Every constructor argument passes
 * unchanged to the base.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class CallProfileNumberedDecoder extends ObjectNumberedDecoder {

	/**
	 * CallProfileNumberedDecoderFactory reports this same field as its handled version.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 16;

	public CallProfileNumberedDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream inputStream, PropertiesUtil properties, Map<String, Object> configurationsMap) {
		super(deserializerFactoryMap, inputStream, properties, configurationsMap);
	}

	@Override
	public SerializationTechnology getObjectDeserializationTechnology() {
		return SerializationTechnology.Thrift_CallProfile;
	}

	@Override
	protected String getDecoderName() {
		return "CallProfilesNumberedDecoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.CALL_PROFILE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}
	
}
