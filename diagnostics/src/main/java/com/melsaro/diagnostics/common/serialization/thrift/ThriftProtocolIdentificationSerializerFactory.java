/*
 * Creates a new ThriftProtocolIdentificationSerializer around each output stream it receives, and
 * registers itself with the SerializerFactoryRegistry during construction. Its technology and
 * version match those of the serializer it builds, and the version is read from that serializer's
 * constant.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryRegistry;

import java.io.OutputStream;

public class ThriftProtocolIdentificationSerializerFactory implements SerializerFactory {

	/**
	 * For the DI
	 */
	
	protected SerializerFactoryRegistry serializerFactoryRegistry;

	public ThriftProtocolIdentificationSerializerFactory(SerializerFactoryRegistry serializerFactoryRegistry){
		this.serializerFactoryRegistry = serializerFactoryRegistry;
		if (Loggers.SERIALIZATION.isEnabledFor(3)) { 
			Loggers.SERIALIZATION.info("ThriftProtocolIdentificationSerializerFactory - Registration to the Serializer Factory Registry - " + getSerializationTechnology());
		}
		// Here the registration message is logged before register is called, the reverse of the
		// deserializer factory's order. The registry argument must be non-null.
		this.serializerFactoryRegistry.register(this);
	}	
	
	@Override
	public Byte getHandledSerializeVersion() {
		return ThriftProtocolIdentificationSerializer.HANDLED_SERIALIZATION_VERSION;
	}

	@Override
	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_ProtocolIdentification;
	}

	@Override
	public Serializer createAdapter(OutputStream outputStream) {
		return new ThriftProtocolIdentificationSerializer(outputStream);
	}

}
