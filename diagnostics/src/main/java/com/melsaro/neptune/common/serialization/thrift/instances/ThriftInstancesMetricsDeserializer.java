/*
 * Decodes InstanceMetrics objects one at a time from an input stream, using the Thrift compact
 * protocol over a stream transport that is built once in the constructor. The serialization
 * version is read from the configuration map at construction. Before each decode, read() rejects a
 * missing version or one below 16 with a throttled severe log and an IOException. Successive
 * read() calls share one protocol, so each call continues where the previous one stopped. The
 * byte-array read is always refused.
 */
package com.melsaro.neptune.common.serialization.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.neptune.common.serialization.thrift.instances.beans.InstanceMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/**
 * The purpose of this class is to deserialize the bytes of an
 * InstanceMetrics from an InputStream into an actual Java instance
 * using the thrift deserializer functions.
 */
public class ThriftInstancesMetricsDeserializer implements Deserializer {
	/**
	 * Both protocol and transport live as long as the deserializer, so consecutive reads consume
	 * the stream in order.
	 */
	TProtocol protocol;
	TTransport transport;
	/**
	 * 0x10 is 16, the same lower bound that read() accepts.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;
	/**
	 * Stays null if the map lacks the key, holds a non-Byte value, or is itself null.
	 */
	Byte inputStreamSerializationVersion;
	/**
	 * Construct a new deserializer from the given input stream.
	 * @param is
	 */
	public ThriftInstancesMetricsDeserializer(InputStream is, Map<String, Object> configurationsMap) {
		transport = new TIOStreamTransport(is);
		protocol = new TCompactProtocol(transport);
		try{
		// A missing key yields null, and the cast of null succeeds. A value of another type throws
		// ClassCastException, and a null map throws NullPointerException; both are caught below.
		inputStreamSerializationVersion = (Byte) configurationsMap.get("SERIALIZATION_VERSION");
		}catch(Exception e){
			inputStreamSerializationVersion = null;
		}
	}

	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_InstanceMetrics;
	}
	
	/**
	 * Returns the serialize version that is handled by this deserializer
	 * @return Byte serialization version
	 */
	public Byte getHandledSerializeVersion(){
		return HANDLED_SERIALIZATION_VERSION;
	}	
	
	/**
	 * Reads the next InstanceMetrics from the stream.
	 * @return InstanceMetrics
	 * @throws IOException
	 */
	@Override
	public Object read() throws IOException {
		if(inputStreamSerializationVersion == null){
			String err = "ThriftInstancesMetricsDeserializer - Error while reading input serialization version - can not decode";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, err, null, InfrequentLogger.HOURLY).severe(err);
			throw new IOException(err);
		}
		// The Byte unboxes for the comparison. For example, version 16 decodes, while version 15
		// falls to the else branch.
		if(inputStreamSerializationVersion >= 16 ){	
			try {
				InstanceMetrics result = new InstanceMetrics();
				// A truncated or malformed stream makes Thrift throw TException here.
				result.read(protocol);
				return result;
			} catch (TException e) {
				String err = "ThriftInstancesMetricsDeserializer - Unable to deserialize a ThriftInstancesMetricsDeserializer";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, err, null, InfrequentLogger.HOURLY).severe(err);
				// The cause is kept so that the Thrift failure detail reaches the caller.
				throw new IOException(err, e);
			}	
		}else{
			String err = "ThriftInstancesMetricsDeserializer - Trying to deserialize using an unsupported Version[";
			// The logger is looked up by the message prefix without the version, while the version
			// is appended to both the logged and the thrown text.
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, err, null, InfrequentLogger.DAILY).severe(err+inputStreamSerializationVersion+"]");
			throw new IOException(err+inputStreamSerializationVersion+"]");			
		}			
	}
	
	@Override
	public Object read(byte[] array) throws IOException {
		String err = "read(byte[] array) API is not supported for this deserializer [ThriftInstancesMetricsDeserializer]"
				+ " - Use read() instead";
	    // This message goes to the logger directly rather than through InfrequentLogger, so every
	    // call logs.
	    Loggers.SERIALIZATION.severe(err);
	    throw new IOException(err);	}

}
