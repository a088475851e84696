package com.melsaro.neptune.common.serialization.thrift.instances;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.neptune.common.serialization.thrift.instances.beans.InstanceMetrics;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/**
 * The purpose of this class is to serialize an
 * InstanceMetrics to an OutputStream instance
 * using the thrift serializer functions.
 */
public class ThriftInstancesMetricsSerializer implements Serializer {

	TProtocol protocol;
    TTransport transport;
	/**
	 * Needs to stay equal to the deserializer's version, 0x10.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;
    public ThriftInstancesMetricsSerializer( OutputStream os ) {
        // Compact protocol over the raw stream; the deserializer reads it with the same protocol.
        transport = new TIOStreamTransport( os );
        protocol = new TCompactProtocol( transport );
    }

	/**
	 * Returns the encoding technology represented by this serializer.
	 * @return SerializationTechnology.Thrift_InstanceMetrics
	 */
	public SerializationTechnology getSerializationTechnology(){
		return SerializationTechnology.Thrift_InstanceMetrics;
	}
	
	/**
	 * Returns the serialize version that is handled by this serializer
	 * @return Byte serialization version
	 */
	public Byte getHandledSerializeVersion(){
		return HANDLED_SERIALIZATION_VERSION;
	}
	
	/**
	 * Write the given InstanceMetrics. 
	 * @param obj
	 * @throws IOException
	 */
	@Override public void write( Object obj ) throws IOException {
		try {
			// Any object that is not an InstanceMetrics is rejected; a null obj raises
			// NullPointerException on getClass.
			if (obj instanceof InstanceMetrics){
				((InstanceMetrics) obj).write(protocol);
			}else{
				String err = "ThriftInstancesMetricsSerializer - Cannot write object other than InstanceMetricsContainer [";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, err, null, InfrequentLogger.HOURLY).severe(err+obj.getClass()+"]");
				throw new IOException(err+obj.getClass()+"]");
			}
		} catch( TException e ) {
				String err = "ThriftInstancesMetricsSerializer - Unable to serialize InstanceMetricsContainer";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, err, null, InfrequentLogger.HOURLY).severe(err);
				throw new IOException(err, e);
		}
    }

}
