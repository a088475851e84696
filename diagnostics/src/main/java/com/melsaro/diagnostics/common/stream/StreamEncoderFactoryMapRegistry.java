package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.design.BasicServiceMapRegistry;

/**
 * StreamEncoderFactoryMapRegistry lets a caller retrieve a StreamEncoderFactory that has
 * been published to the ServiceMap using a streamEncoding.
 * 
 *
 */
public class StreamEncoderFactoryMapRegistry extends BasicServiceMapRegistry<StreamEncoderFactory, StreamEncoding> implements StreamEncoderFactoryMap, StreamEncoderFactoryRegistry {

	@Override
	public StreamEncoding getProperty(StreamEncoderFactory factory) {
		// Factories are keyed by their stream encoding; encoders sharing an encoding share one
		// key.
		return factory.getStreamEncoding();
	}

}
