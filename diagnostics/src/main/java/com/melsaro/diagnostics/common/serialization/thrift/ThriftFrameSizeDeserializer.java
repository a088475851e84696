package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;

import org.apache.thrift.transport.TFramedTransport;

/**
 * @see Deserializer
 */
public class ThriftFrameSizeDeserializer implements Deserializer
{

	
	
	/**
	 * Specify which vesion of the {@link SerializationTechnology#Thrift_FrameSize} serialization technology this deserializer supports. 
	 * This field is used to read the {@link SerializationTechnology} serialization version number that was imprinted in the stream buffers 
	 * during Serialization. So, the {@link Deserializer} can pick the correct deserialization logic according to which version of the 
	 * {@link SerializationTechnology} the {@link ThriftFrameSizeDeserializer} supports from the imprinted version
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION  = 16;
    
    
    
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SerializationTechnology getSerializationTechnology() 
	{	
		// The factory reports the same technology, so the registry pairs the two by this value.
		return SerializationTechnology.Thrift_FrameSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Byte getHandledSerializeVersion() 
	{
		return HANDLED_SERIALIZATION_VERSION;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object read() throws IOException 
	{   
		// This deserializer holds no stream, so only the byte-array form can produce a frame size.
		String err = "read() API is not supported for this deserializer [ThriftFrameSizeDeserializer] - Use read(byte[] array) instead";         
        Loggers.SERIALIZATION.severe(err);
        throw new IOException(err);
	}
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object read(byte[] array) throws IOException 
	{
		try
		{
			// The four-byte frame header is decoded as a big-endian int; an array shorter than
			// four bytes fails here and is reported as an IOException.
			return TFramedTransport.decodeFrameSize(array);		
		}
		catch (Exception e) 
		{
			String key = "ThriftFrameSizeDeserializer - Unable to deserialize the Frame Size";
			// The logger is keyed by the fixed message, so a flood of bad frames logs at most once
			// an hour while every call still throws.
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
			throw new IOException(key, e);
		}
	}

	
}
