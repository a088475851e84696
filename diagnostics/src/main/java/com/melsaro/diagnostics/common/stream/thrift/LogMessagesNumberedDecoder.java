/*
 * Specializes ObjectNumberedDecoder for log-message streams. The base class does the decoding, and
 * this subclass only supplies the Thrift_LogMessage technology, a name, the
 * LOG_MESSAGE_THRIFT_NUMBERED encoding and version 16. Every constructor argument goes unchanged
 * to the base class.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class LogMessagesNumberedDecoder extends ObjectNumberedDecoder {

	/**
	 * LogMessagesNumberedDecoderFactory reads this field as its handled version.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 16;

	public LogMessagesNumberedDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream inputStream, PropertiesUtil properties, Map<String, Object> configurationsMap) {
		super(deserializerFactoryMap, inputStream, properties, configurationsMap);
	}
	
	@Override
	public SerializationTechnology getObjectDeserializationTechnology() {
		return SerializationTechnology.Thrift_LogMessage;
	}

	@Override
	protected String getDecoderName() {
		return "LogMessagesNumberedDecoder";
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.LOG_MESSAGE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}

}
