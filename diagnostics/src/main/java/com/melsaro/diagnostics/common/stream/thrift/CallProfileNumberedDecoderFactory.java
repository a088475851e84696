/*
 * Produces a CallProfileNumberedDecoder for each input stream, and shares the deserializer factory
 * map and properties it received at construction with every decoder. It joins the
 * StreamDecoderFactoryRegistry from its constructor. A StreamDecoderFactoryMapRegistry keys it by
 * getStreamEncoding, here CALL_PROFILE_THRIFT_NUMBERED, which matches the encoding the decoder
 * reports. The version is read from the decoder's constant.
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

public class CallProfileNumberedDecoderFactory implements StreamDecoderFactory {

	/**
	 * For the DI
	 */
	protected StreamDecoderFactoryRegistry streamDecoderFactoryRegistry;
	protected DeserializerFactoryMap deserializerFactoryMap;
	protected PropertiesUtil properties;
	
	public CallProfileNumberedDecoderFactory( StreamDecoderFactoryRegistry streamDecoderFactoryRegistry, DeserializerFactoryMap deserializerFactoryMap, PropertiesUtil properties) { 
		this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
		// streamDecoderFactoryRegistry must be non-null, because register is called on it straight
		// away.
		this.streamDecoderFactoryRegistry.register(this);
		if (Loggers.SERIALIZATION.isEnabledFor(3)) { 
			Loggers.SERIALIZATION.info("CallProfileNumberedDecoderFactory - Registration to the Decoder Factory Registry - " + getStreamEncoding());
		}
		this.deserializerFactoryMap = deserializerFactoryMap;
		this.properties = properties;
	}

	@Override
	public StreamDecoder createAdapter(InputStream inputStream, Map<String, Object> configurationsMap) {	
		// The configurations map is supplied per call, while the deserializer map and properties
		// are shared by all decoders this factory makes.
		return new CallProfileNumberedDecoder(deserializerFactoryMap, inputStream, properties, configurationsMap);
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.CALL_PROFILE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return CallProfileNumberedDecoder.HANDLED_SERIALIZATION_VERSION;
	}
}
