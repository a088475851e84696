/*
 * Lets encoders, decoders and their factories report which StreamEncoding they handle.
 */
package com.melsaro.diagnostics.common.stream;

public interface StreamEncodingSpecific {
	
	StreamEncoding getStreamEncoding();
	
}
