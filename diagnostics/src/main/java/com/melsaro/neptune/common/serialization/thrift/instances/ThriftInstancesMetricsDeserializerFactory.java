/*
 * Registers itself with the given registry as it is constructed, then hands out a new Thrift
 * InstanceMetrics deserializer for each stream. Its handled version is the deserializer's static
 * constant, and its technology is the same enum value. Each created deserializer needs
 * SERIALIZATION_VERSION stored as a Byte in the map, or its reads fail.
 */
package com.melsaro.neptune.common.serialization.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

public class ThriftInstancesMetricsDeserializerFactory implements DeserializerFactory{
	protected DeserializerFactoryRegistry deserializerFactoryRegistry;
	
	/**
	 * Constructor to register with deserializerFactoryRegistry 
	 * @param deserializerFactoryRegistry
	 */
	public ThriftInstancesMetricsDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry){
		this.deserializerFactoryRegistry = deserializerFactoryRegistry;
		// Constructing the factory is enough to make it visible through the registry. A null
		// registry throws NullPointerException here, after the field is set.
		deserializerFactoryRegistry.register(this);
	    // The message string is built only when the level check passes.
	    if (Loggers.SERIALIZATION.isEnabledFor(3)) {
	    	Loggers.SERIALIZATION.info("ThriftInstancesMetricsDeserializerFactory - Registration to the Deserializer Factory Registry - " + getSerializationTechnology());
	    }
	}
	
	public Byte getHandledSerializeVersion(){
		return ThriftInstancesMetricsDeserializer.HANDLED_SERIALIZATION_VERSION;
	}
	
	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_InstanceMetrics;
	}
	
	/**
	 * Nothing is cached, so each call binds a fresh deserializer to this stream and map.
	 */
	public Deserializer createAdapter(InputStream inputStream, Map<String, Object> configurationsMap) {
		return new ThriftInstancesMetricsDeserializer(inputStream, configurationsMap);
	}

}
