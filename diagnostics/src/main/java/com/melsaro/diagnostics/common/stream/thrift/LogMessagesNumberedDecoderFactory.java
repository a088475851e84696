/*
 * Produces a LogMessagesNumberedDecoder for each input stream. Each decoder gets the deserializer
 * factory map and properties stored at construction, plus the configuration map passed with the
 * call. The factory registers itself with the StreamDecoderFactoryRegistry in the constructor, and
 * a StreamDecoderFactoryMapRegistry keys it by getStreamEncoding, LOG_MESSAGE_THRIFT_NUMBERED, the
 * same encoding its decoders report. The version comes from the decoder's constant, so both stay
 * equal.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactory;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.util.Map;

public class LogMessagesNumberedDecoderFactory implements StreamDecoderFactory {

	/**
	 * For the DI
	 */
	protected StreamDecoderFactoryRegistry streamDecoderFactoryRegistry;
	protected DeserializerFactoryMap deserializerFactoryMap;
	protected PropertiesUtil properties;
	
	public LogMessagesNumberedDecoderFactory( StreamDecoderFactoryRegistry streamDecoderFactoryRegistry, DeserializerFactoryMap deserializerFactoryMap, PropertiesUtil properties) {
		this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
		// The registry must be non-null, because register is invoked on it immediately.
		this.streamDecoderFactoryRegistry.register(this);
		if (Loggers.SERIALIZATION.isEnabledFor(3)) { 
			Loggers.SERIALIZATION.info("LogMessagesNumberedDecoderFactory - Registration to the Decoder Factory Registry - " + getStreamEncoding());
		}
		this.deserializerFactoryMap = deserializerFactoryMap;
		this.properties = properties;
	}

	@Override
	public StreamDecoder createAdapter(InputStream inputStream, Map<String, Object> configurationsMap) {
		// Each call creates a new decoder. None is cached or reused.
		return new LogMessagesNumberedDecoder(deserializerFactoryMap, inputStream, properties, configurationsMap);
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.LOG_MESSAGE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return LogMessagesNumberedDecoder.HANDLED_SERIALIZATION_VERSION;
	}
}
