package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.ServiceMap;

/**
 * Service-map containing a registry of {@link DeserializerFactory}
 * 
 * 
 */
public interface DeserializerFactoryMap extends ServiceMap<DeserializerFactory, SerializationTechnology> {
}
