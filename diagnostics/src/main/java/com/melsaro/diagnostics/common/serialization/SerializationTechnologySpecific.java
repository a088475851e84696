/*
 * Implemented by components that report which serialization technology they handle.
 */
package com.melsaro.diagnostics.common.serialization;

public interface SerializationTechnologySpecific {

	SerializationTechnology getSerializationTechnology();

}
