package com.melsaro.diagnostics.common.serialization;

import com.melsaro.diagnostics.common.design.ServiceMap;

/**
 * Service-map containing a registry of {@link SerializerFactory}
 * 
 * 
 */
public interface SerializerFactoryMap extends ServiceMap<SerializerFactory, SerializationTechnology> {

}
