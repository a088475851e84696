package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryRegistry;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;

import java.io.InputStream;
import java.util.Map;

/**
 * Create {@link ThriftBlockMetadataDeserializer} Objects
 * @see {@link ThriftBlockMetadataDeserializer}
 */
public class ThriftBlockMetadataDeserializerFactory implements DeserializerFactory
{


	/**
	 * Kept only for the registration done in the constructor; no other method here reads it.
	 */
	protected DeserializerFactoryRegistry deserializerFactoryRegistry;
	
	
	/**
	 * Register the {@link ThriftBlockMetadataDeserializerFactory} to the {@link DeserializerFactoryRegistry}
	 * @param deserializerFactoryRegistry
	 * 		An instance of the {@link DeserializerFactoryRegistry} where the {@link ThriftBlockMetadataDeserializerFactory} 
	 * 		will be registered 
	 */
	public ThriftBlockMetadataDeserializerFactory (DeserializerFactoryRegistry deserializerFactoryRegistry)
	{	
		this.deserializerFactoryRegistry = deserializerFactoryRegistry;	
		// Registration happens inside the constructor, so `this` is handed out before construction
		// ends; a null registry throws a NullPointerException here.
		this.deserializerFactoryRegistry.register(this);
		
		// 3 is the INFO level
		if (Loggers.SERIALIZATION.isEnabledFor(3))
		{
			// The text is built only when INFO is enabled, to avoid string concatenation on the
			// quiet path.
			Loggers.SERIALIZATION.info("ThriftBlockMetadataDeserializerFactory - Registration to the Deserializer Factory Registry - " 
			                            + getSerializationTechnology()); 
		}
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Byte getHandledSerializeVersion() 
	{
		// Read from the deserializer's static field, so the two classes always report the same
		// version, even if that public field is reassigned.
		return ThriftBlockMetadataDeserializer.HANDLED_SERIALIZATION_VERSION;
	}
	
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	public SerializationTechnology getSerializationTechnology() 
	{	
		return SerializationTechnology.Thrift_BlockMetadata;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Deserializer createAdapter(InputStream inputStream, Map<String,Object> configurationsMap) 
	{		
		// the event blocks are handed over later, through read(byte[])
		return new ThriftBlockMetadataDeserializer();
	}
	

}
