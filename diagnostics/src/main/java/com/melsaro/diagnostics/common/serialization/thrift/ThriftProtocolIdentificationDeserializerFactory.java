/*
 * Builds ThriftProtocolIdentificationDeserializer instances for the Thrift_ProtocolIdentification
 * technology, and adds itself to the given DeserializerFactoryRegistry during construction.
 * createAdapter passes the input stream and configuration map straight to a new deserializer. The
 * reported version is read from that deserializer's own constant, so the factory and the
 * deserializer always report the same value.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

public class ThriftProtocolIdentificationDeserializerFactory implements DeserializerFactory {

	
	/**
	 * For the DI
	 */
	
	protected DeserializerFactoryRegistry deserializerFactoryRegistry;

	public ThriftProtocolIdentificationDeserializerFactory(DeserializerFactoryRegistry deserializerFactoryRegistry){	

		
		this.deserializerFactoryRegistry = deserializerFactoryRegistry;
		// Registration happens inside the constructor, so the registry argument must be non-null.
		// The registry holds this factory before the log line below runs.
		this.deserializerFactoryRegistry.register(this);
		if (Loggers.SERIALIZATION.isEnabledFor(3)) { 
			Loggers.SERIALIZATION.info("ThriftProtocolIdentificationDeserializerFactory - Registration to the Deserializer Factory Registry - " + getSerializationTechnology());
		}
		
	}
	
	@Override
	public Byte getHandledSerializeVersion() {
		return ThriftProtocolIdentificationDeserializer.HANDLED_SERIALIZATION_VERSION;
	}

	@Override
	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_ProtocolIdentification;
	}

	@Override
	public Deserializer createAdapter(InputStream inputStream,Map<String, Object> configurationsMap ) { 	
		return new ThriftProtocolIdentificationDeserializer(inputStream, configurationsMap);
	}

}
