/*
 * Builds a ProtocolIdentificationEncoder for each output stream and registers itself with the
 * given StreamEncoderFactoryRegistry as soon as it is constructed. Every encoder it creates
 * receives the same SerializerFactoryMap and PropertiesUtil references. The stream encoding and
 * handled version it reports are constants, so the registry can match this factory without
 * creating an encoder.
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

public class ProtocolIdentificationEncoderFactory implements StreamEncoderFactory{

	protected SerializerFactoryMap serializerFactoryMap;
	protected StreamEncoderFactoryRegistry streamEncoderFactoryRegistry;
	protected PropertiesUtil properties;
	
	public ProtocolIdentificationEncoderFactory(StreamEncoderFactoryRegistry streamEncoderFactoryRegistry, SerializerFactoryMap serializerFactoryMap, PropertiesUtil properties){
		this.streamEncoderFactoryRegistry = streamEncoderFactoryRegistry;
		// The level check means the message string is built only when it will be logged.
		// getStreamEncoding returns a constant, so it can be called before the fields below are
		// assigned.
		if(Loggers.SERIALIZATION.isEnabledFor(3))
			Loggers.SERIALIZATION.info("ProtocolIdentificationEncoderFactory - Registration to the Encoder Factory Registry - " +  this.getStreamEncoding());
		this.streamEncoderFactoryRegistry.register(this);
		this.serializerFactoryMap = serializerFactoryMap;
		this.properties = properties;
	}
	
	@Override
	public StreamEncoder createAdapter(OutputStream outputStream) {
		// Each call returns a new encoder bound to the given stream.
		return new ProtocolIdentificationEncoder(serializerFactoryMap, outputStream, properties);
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROTOCOL_IDENTIFICATION_OBJECT;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		// Reports the version constant declared on the encoder class, so the factory and the
		// encoders it creates advertise the same value.
		return ProtocolIdentificationEncoder.HANDLED_SERIALIZATION_VERSION;
	}

}
