/*
 * Registers itself with the decoder factory registry for the PROBE_METADATA_OBJECT encoding. It
 * then creates a ProbeMetadataDecoder for each input stream it is handed, passing its deserializer
 * map and properties plus the per-call configurations map. The constructor stores the registry,
 * registers, logs, and only then stores the map and properties, so the registry holds this factory
 * before those two fields are set.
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

public class ProbeMetadataDecoderFactory implements StreamDecoderFactory {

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
	public ProbeMetadataDecoderFactory(
			StreamDecoderFactoryRegistry streamDecoderFactoryRegistry,
			DeserializerFactoryMap deserializerFactoryMap,PropertiesUtil properties) {
		super();
		this.streamDecoderFactoryRegistry = streamDecoderFactoryRegistry;
		// register needs the registry field assigned on the line above; getStreamEncoding, used in
		// the log below, reads no fields.
		this.streamDecoderFactoryRegistry.register(this);
		if (Loggers.SERIALIZATION.isEnabledFor(3))
			Loggers.SERIALIZATION.info("ProbeMetadataDecoderFactory - Registration to the Decoder Factory Registry - "+this.getStreamEncoding());

		this.deserializerFactoryMap = deserializerFactoryMap;
		this.properties = properties;
	}



	@Override
	public StreamDecoder createAdapter(InputStream inputStream, Map<String, Object> configurationsMap) {
		// A fresh decoder is built on every call; none is kept by the factory.
		return new ProbeMetadataDecoder(deserializerFactoryMap, inputStream,properties,configurationsMap);
	}


	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROBE_METADATA_OBJECT;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		// The value comes from ProtocolIdentificationDecoder.HANDLED_SERIALIZATION_VERSION, which
		// starts at 0x10 like ProbeMetadataDecoder's own field.
		return ProtocolIdentificationDecoder.HANDLED_SERIALIZATION_VERSION;
	}

}
