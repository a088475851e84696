/*
 * Deserializer tied to one serialization technology and version byte, returning decoded objects
 * from read.
 */
package com.melsaro.diagnostics.common.serialization;

import java.io.IOException;

public interface Deserializer extends SerializationTechnologySpecific, SerializationVersionHandler {

	Object read() throws IOException;

	Object read(byte[] result) throws IOException;

}
