/*
 * Builds LogMessagesNumberedEncoder instances for the LOG_MESSAGE_THRIFT_NUMBERED stream encoding,
 * and adds itself to the encoder factory registry when constructed. The registry, serializer map
 * and properties are held as fields. Each createAdapter call passes the map and properties to a
 * new encoder bound to the given output stream. The version it reports is read from that encoder
 * class, so factory and encoder report the same value.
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

public class LogMessagesNumberedEncoderFactory implements StreamEncoderFactory {

	protected SerializerFactoryMap serializerFactoryMap;
	protected StreamEncoderFactoryRegistry streamEncoderFactoryRegistry;
	protected PropertiesUtil properties;

    /**
    * Constructor.
    *
    * @param streamEncoderFactoryRegistry
    * @param serializerFactoryMap
    * @param properties
    */
	public LogMessagesNumberedEncoderFactory(
			StreamEncoderFactoryRegistry streamEncoderFactoryRegistry,
			SerializerFactoryMap serializerFactoryMap, PropertiesUtil properties) {
		super();
		this.streamEncoderFactoryRegistry = streamEncoderFactoryRegistry;
		// getStreamEncoding reads no fields, so it can be called here even though
		// serializerFactoryMap and properties are not yet assigned.
		if (Loggers.SERIALIZATION.isEnabledFor(3))
			Loggers.SERIALIZATION.info("LogMessagesNumberedEncoderFactory - Registration to the Encoder Factory Registry - "+this.getStreamEncoding());
		this.streamEncoderFactoryRegistry.register(this);
		this.serializerFactoryMap = serializerFactoryMap;
		this.properties = properties;
	}

    /**
    * @see com.melsaro.diagnostics.common.stream.StreamEncoderFactory#createAdapter(java.io.OutputStream)
    */
	@Override
	public StreamEncoder createAdapter(OutputStream outputStream) {
		// Nothing is cached: every call builds a separate encoder for the stream it is given.
		return new LogMessagesNumberedEncoder(serializerFactoryMap, outputStream, properties);
	}

    /**
    * @see com.melsaro.diagnostics.common.stream.StreamEncoderFactory#getStreamEncoding()
    */
	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.LOG_MESSAGE_THRIFT_NUMBERED;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		// Delegates to the encoder's static field rather than holding its own copy, so the two
		// cannot differ.
		return LogMessagesNumberedEncoder.HANDLED_SERIALIZATION_VERSION;
	}

}
