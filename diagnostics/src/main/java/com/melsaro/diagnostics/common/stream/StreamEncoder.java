package com.melsaro.diagnostics.common.stream;

import com.melsaro.diagnostics.common.serialization.SerializationVersionHandler;

import java.io.IOException;
import java.util.Collection;

public interface StreamEncoder extends StreamEncodingSpecific, SerializationVersionHandler {

	/**
	 * Encodes a single incoming Object.
	 * 
	 * @param object
	 * @throws IOException
	 */
	void encode(Object object) throws IOException;

	/**
	 * Intended to finish the end of file or output stream. Mainly needed if compression is used.
	 * @throws IOException
	 */
	void finish() throws IOException;
	
	/**
	 * Encodes every object in the collection and then finishes the stream, so no further encode
	 * calls are expected afterwards.
	 */
	void encodeAndFinish(Collection<Object> objects) throws IOException;
}
