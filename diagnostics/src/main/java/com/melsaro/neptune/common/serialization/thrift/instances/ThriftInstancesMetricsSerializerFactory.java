/*
 * Registers itself with the given registry as it is constructed, then creates a new Thrift
 * InstanceMetrics serializer for each output stream. Its handled version comes from the
 * serializer's static constant, and its technology matches the one the serializer reports.
 */
package com.melsaro.neptune.common.serialization.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

public class ThriftInstancesMetricsSerializerFactory implements SerializerFactory{
	protected SerializerFactoryRegistry serializerFactoryRegistry;
	
	/**
	 * Constructor to register with serializerFactoryRegistry 
	 * @param serializerFactoryRegistry
	 */
	public ThriftInstancesMetricsSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry){
		this.serializerFactoryRegistry = serializerFactoryRegistry;
		// Registration happens inside the constructor. A null registry throws NullPointerException
		// here, after the field has already been assigned.
		serializerFactoryRegistry.register(this);
	    // The concatenated message is built only when the level check passes.
	    if (Loggers.SERIALIZATION.isEnabledFor(3)) {
	    	Loggers.SERIALIZATION.info("ThriftInstancesMetricsSerializerFactory - Registration to the Serializer Factory Registry - " + getSerializationTechnology());
	    }
	}
	
	public Byte getHandledSerializeVersion(){
		return ThriftInstancesMetricsSerializer.HANDLED_SERIALIZATION_VERSION;
	}
	
	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_InstanceMetrics;
	}
	
	/**
	 * No instance is reused; each stream gets its own transport and protocol.
	 */
	public Serializer createAdapter(OutputStream outputStream) {
		return new ThriftInstancesMetricsSerializer(outputStream);
	}

}
