/*
 * Serializer factory registry that also acts as a service map parameterised by
 * SerializationTechnology. getProperty returns the technology a factory reports about itself, and
 * the marked constructor only calls the superclass constructor.
 */
package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.design.BasicServiceMapRegistry;

public class SerializerFactoryMapRegistry extends
		BasicServiceMapRegistry<SerializerFactory, SerializationTechnology> implements SerializerFactoryMap,
		SerializerFactoryRegistry {

	@PicoConstructor
	public SerializerFactoryMapRegistry() {
		super();
	}

	@Override
	public SerializationTechnology getProperty(final SerializerFactory serializerFactory) {
		return serializerFactory.getSerializationTechnology();
	}
}
