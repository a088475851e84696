/*
 * Writes objects and reports the technology and version byte it handles.
 */
package com.melsaro.diagnostics.common.serialization;

import java.io.IOException;

public interface Serializer extends SerializationTechnologySpecific, SerializationVersionHandler {

	void write(Object value) throws IOException;

}
