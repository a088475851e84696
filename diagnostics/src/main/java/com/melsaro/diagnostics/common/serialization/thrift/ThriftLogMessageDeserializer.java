package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.LogMessageDTO;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/**
 * ThriftLogMessage{@link LogMessage} Thrift Deserialization Adapter - Allows a serialized 
 * {@link LogMessage} object to be read from an input stream
 */
public class ThriftLogMessageDeserializer implements Deserializer
{
	
	
	
	/**
	 * Specify which vesion of the {@link SerializationTechnology#Thrift_LogMessage} serialization technology this deserializer supports. 
	 * This field is used to read the {@link SerializationTechnology} serialization version number that was imprinted in the stream buffers 
	 * during Serialization. So, the {@link Deserializer} can pick the correct deserialization logic according to which version of the 
	 * {@link SerializationTechnology} the {@link ThriftLogMessageDeserializer} supports from the imprinted version
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION  = 16;
    
    // Low level communication channel involved in the {@link TProtocol} and {@link ThriftLogMessage} communication
    TTransport transport;
    //the protocol used for the Serialization
    TProtocol protocol;
    //the serialization version number read from the stream
    Byte inputStreamSerializationVersion;
	
	
    
    
	/**
	 * Create a new {@link ThriftLogMessageDeserializer} Instance able to read {@link LogMessage} Objects 
	 * from a {@link TProtocol} deserialization Adapter from an {@link InputStream}
	 * @param inputStream
	 * 		the {@link InputStream} from which the {@link ThriftLogMessageDeserializer} will get the data
	 */
	public ThriftLogMessageDeserializer(InputStream inputStream, Map<String,Object> configurationsMap)
	{
		// The transport wraps the caller's stream, and reads pull straight from it, so each read()
		// consumes exactly one message.
		transport = new TIOStreamTransport(inputStream);
		//using a Compact Protocol
		protocol = new TCompactProtocol(transport);
		try 
		{
			// A missing key gives null, and a value that is not a Byte throws ClassCastException,
			// which is also turned into null; read() then rejects the stream.
			inputStreamSerializationVersion = (Byte) configurationsMap.get("SERIALIZATION_VERSION");
		}
		catch(Exception e)
		{
			inputStreamSerializationVersion = null;
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object read(byte[] array) throws IOException 
	{
		String err = "read(byte[] array) API is not supported for this deserializer [ThriftLogMessageDeserializer] - Use read() instead";
        Loggers.SERIALIZATION.severe(err);
        throw new IOException(err);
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
        
        //check if the inputStreamSerializationVersion could be read correctly
		if (inputStreamSerializationVersion == null)
		{
			String key = "ThriftLogMessageDeserializer - Error while reading input serialization version - can not decode";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
			throw new IOException(key);
		}
		//Check if the serializationVersion supports the inputStream Data Version
		else if (inputStreamSerializationVersion >= 16)
		{
			//dealing with a known version
			LogMessageDTO logMessageDTO = new LogMessageDTO();
	        try 
	        {
	        	
	            // On failure the stream may stay partly consumed, so the deserializer cannot
	            // resume at a message boundary.
	            ThriftLogMessage.read(protocol, logMessageDTO);
	            return logMessageDTO;
	        } 
	        catch (TException e) 
	        {
	        	String key = "ThriftLogMessageDeserializer - Unable to deserialize a LogMessage";		
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
				throw new IOException(key, e);
	        }
		}
        else
        {
        	
        	String key = "ThriftLogMessageDeserializer - Trying to deserialize using an unsupported Version[";
			// The key leaves out the version number so that all unsupported versions share one
			// daily throttle entry, while the thrown message still carries it.
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.DAILY).severe(key + inputStreamSerializationVersion + "]");
			throw new IOException(key + inputStreamSerializationVersion + "]");
        }
	}

	
}
