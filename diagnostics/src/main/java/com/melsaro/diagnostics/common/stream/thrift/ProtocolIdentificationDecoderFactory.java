/*
 * Creates a ProtocolIdentificationDecoder for each input stream, sharing its deserializer map and
 * properties and passing through the per-call configurations map. It announces itself to the
 * decoder factory registry under PROTOCOL_IDENTIFICATION_OBJECT. Registration and its log happen
 * in the constructor before the map and properties fields are assigned, so the registry holds the
 * factory while those are still null.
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

public class ProtocolIdentificationDecoderFactory implements StreamDecoderFactory {

	protected DeserializerFactoryMap deserializerFactoryMap;
	protected PropertiesUtil properties;
	protected StreamDecoderFactoryRegistry streamDecoderFactoryRegistry;

	/**
	 * Constructor.
	 *
	 * @param streamDecoderFactoryRegistry
	 * @param deserializerFactoryMap
	 * @param properties
	 */
	public ProtocolIdentificationDecoderFactory(
			StreamDecoderFactoryRegistry streamDecoderFactoryRegistry,
			DeserializerFactoryMap deserializerFactoryMap,PropertiesUtil properties) {
		super();
		this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
		// Needs the registry field from the line above; getStreamEncoding, used by the log that
		// follows, reads no fields.
		this.streamDecoderFactoryRegistry.register(this);
		if (Loggers.SERIALIZATION.isEnabledFor(3))
			Loggers.SERIALIZATION.info("ProtocolIdentificationDecoderFactory - Registration to the Decoder Factory Registry - "+this.getStreamEncoding());

		this.deserializerFactoryMap = deserializerFactoryMap;
		this.properties = properties;
	}



	@Override
	public StreamDecoder createAdapter(InputStream inputStream,Map<String,Object> configurationsMap) {
		// No decoder is cached here; every call constructs a separate one for the stream it is
		// given.
		return new ProtocolIdentificationDecoder(deserializerFactoryMap, inputStream,properties,configurationsMap);
	}


	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROTOCOL_IDENTIFICATION_OBJECT;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		// Same field the decoder itself returns, so factory and decoder report one value.
		return ProtocolIdentificationDecoder.HANDLED_SERIALIZATION_VERSION;
	}

}
