package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.serialization.SerializationVersionHandler;

/******************************************************************************
 * <p/>
 * <p>Decoder for stream. Interface for all decoders for a stream of objects. 
 * Decoder will be consumed by processors that utilize the objects carried
 * by stream.
 * </p>
 *
 *****************************************************************************/
public interface StreamDecoder extends Iterable<Object>, StreamEncodingSpecific, SerializationVersionHandler {
	
}
