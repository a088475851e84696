/*
 * Creates ThriftLogMessageDeserializer instances for the Thrift_LogMessage technology and
 * registers itself with the supplied registry during construction. Its technology and version
 * queries return the same values as the deserializer it builds, so the factory and its product
 * always report the same values.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

/**
 * Create {@link ThriftLogMessageDeserializer} Objects
 * @see {@link ThriftLogMessageDeserializer}
 */
public class ThriftLogMessageDeserializerFactory implements DeserializerFactory
{


	protected DeserializerFactoryRegistry deserializerFactoryRegistry;
	
	
	/**
	 * Register the {@link ThriftLogMessageDeserializerFactory} to the {@link DeserializerFactoryRegistry}
	 * @param deserializerFactoryRegistry
	 * 		An instance of the {@link DeserializerFactoryRegistry} where the {@link ThriftLogMessageDeserializerFactory} 
	 * 		will be registered 
	 */
	public ThriftLogMessageDeserializerFactory (DeserializerFactoryRegistry deserializerFactoryRegistry)
	{	
		this.deserializerFactoryRegistry = deserializerFactoryRegistry;	
		// The field is assigned before registering, so the object handed to the registry already
		// holds its registry reference; a null registry fails here with a NullPointerException.
		this.deserializerFactoryRegistry.register(this);
		
		// 3 is the INFO level
		if (Loggers.SERIALIZATION.isEnabledFor(3))
		{
			// The log call sits inside a level check, so the string concatenation runs only when
			// this level is enabled.
			Loggers.SERIALIZATION.info("ThriftLogMessageDeserializerFactory - Registration to the Deserializer Factory Registry - " 
			                            + getSerializationTechnology()); 
		}
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Byte getHandledSerializeVersion() 
	{
		// Reads the deserializer's non-final public static field at each call, so any change to
		// that field is reflected here too.
		return ThriftLogMessageDeserializer.HANDLED_SERIALIZATION_VERSION;
	}
	
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	public SerializationTechnology getSerializationTechnology() 
	{	
		return SerializationTechnology.Thrift_LogMessage;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Deserializer createAdapter(InputStream inputStream, Map<String,Object> configurationsMap) 
	{		
		// Each call returns a new deserializer bound to the given stream. The map's
		// SERIALIZATION_VERSION entry becomes the version that read checks before decoding.
		return new ThriftLogMessageDeserializer(inputStream, configurationsMap);
	}
	

}
