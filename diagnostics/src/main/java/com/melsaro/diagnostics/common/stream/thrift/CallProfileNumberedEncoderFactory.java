/*
 * Builds a CallProfileNumberedEncoder for each output stream and hands every encoder the
 * serializer factory map and properties captured at construction. It registers itself with the
 * StreamEncoderFactoryRegistry inside the constructor. Its stream encoding and version mirror
 * those of the encoder it creates, and the version is read from CallProfileNumberedEncoder's
 * constant.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactory;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.OutputStream;

public class CallProfileNumberedEncoderFactory implements StreamEncoderFactory {

	/**
	 * For the DI
	 */
	protected SerializerFactoryMap serializerFactoryMap;
	protected StreamEncoderFactoryRegistry streamEncoderFactoryRegistry;
	protected PropertiesUtil properties;
	
	public CallProfileNumberedEncoderFactory(StreamEncoderFactoryRegistry streamEncoderFactoryRegistry, SerializerFactoryMap serializerFactoryMap, PropertiesUtil properties) { 
		this.streamEncoderFactoryRegistry = streamEncoderFactoryRegistry;
		if (Loggers.SERIALIZATION.isEnabledFor(3)) { 
			Loggers.SERIALIZATION.info("CallProfileNumberedEncoderFactory - Registration to the Encoder Factory Registry - " + getStreamEncoding());
		}
		// Here logging happens before register. The registry must be non-null.
		this.streamEncoderFactoryRegistry.register(this);
		this.serializerFactoryMap = serializerFactoryMap;
		this.properties = properties;
	}

	@Override
	public StreamEncoder createAdapter(OutputStream outputStream) {
		// Each call yields a new encoder whose packet size is read from properties when that
		// encoder is constructed.
		return new CallProfileNumberedEncoder (serializerFactoryMap, outputStream, properties);
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.CALL_PROFILE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return CallProfileNumberedEncoder.HANDLED_SERIALIZATION_VERSION;
	}
}
