package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.design.BasicServiceMapRegistry;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * StreamDecoderFactoryMapRegistry lets a caller retrieve a StreamDecoderFactory that has
 * been published to the ServiceMap using a streamEncoding.
 * 
 *
 */
public class StreamDecoderFactoryMapRegistry extends BasicServiceMapRegistry<StreamDecoderFactory, StreamEncoding> implements StreamDecoderFactoryMap, StreamDecoderFactoryRegistry {



	/**
	 * Injected by field reference; the constructor parameter is ignored and exists only to satisfy
	 * constructor injection.
	 */
	@PicoReference
	protected PropertiesUtil properties;

	/**
	 * Convenience constructor in concordance with the Pico annotation.
	 * Useless if the properties are not being used.
	 */
	@PicoConstructor
	public StreamDecoderFactoryMapRegistry(PropertiesUtil properties) {
	}

	@Override
	public StreamEncoding getProperty(StreamDecoderFactory factory) {
		// The key under which a factory is published is its stream encoding, so two factories with
		// the same encoding share one key.
		return factory.getStreamEncoding();
	}

}
