package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.ConfigurableAdapterFactory;

import java.io.InputStream;
import java.util.Map;

/**
 * {@link ConfigurableAdapterFactory} which creates {@link Deserializer}
 * 
 * 
 */
public interface DeserializerFactory extends ConfigurableAdapterFactory<Deserializer, InputStream, Map<String, Object>>,
		SerializationTechnologySpecific, SerializationVersionHandler {
}
