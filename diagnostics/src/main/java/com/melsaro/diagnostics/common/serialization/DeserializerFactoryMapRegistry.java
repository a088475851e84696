/*
 * Deserializer factory registry and service map parameterised by SerializationTechnology;
 * getProperty returns the technology each factory reports about itself.
 */
package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.BasicServiceMapRegistry;

public class DeserializerFactoryMapRegistry extends
		BasicServiceMapRegistry<DeserializerFactory, SerializationTechnology> implements DeserializerFactoryMap,
		DeserializerFactoryRegistry {

	@Override
	public SerializationTechnology getProperty(final DeserializerFactory deserializerFactory) {
		return deserializerFactory.getSerializationTechnology();
	}
}
