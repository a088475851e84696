/*
 * Writes ProtocolIdentification objects to an output stream using Thrift's compact protocol. The
 * constructor wraps the stream once in a transport and protocol, and every later write call reuses
 * them. Each write copies the handshake id and protocol version into a
 * ThriftProtocolIdentificationDTO and lets the DTO encode itself. A wrong input type and a Thrift
 * failure both reach the caller as IOException.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.ProtocolIdentification;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.thrift.ThriftProtocolIdentificationDTO;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

/*****************************************************************************************
 * <p>
 * Serializer implementation for thrift protocol identification. 
 * </p>
 * <p/>
 *****************************************************************************************/
//non DI
public class ThriftProtocolIdentificationSerializer implements Serializer {

	/**
	 * ThriftProtocolIdentificationSerializerFactory reads this field as its handled version, so
	 * changing it also changes what the factory reports.
	 */
	public static Byte HANDLED_SERIALIZATION_VERSION = 16;
	
	TProtocol protocol;
	TTransport transport;

	public ThriftProtocolIdentificationSerializer(OutputStream outputStream) { 
		transport = new TIOStreamTransport(outputStream);
		// Neither the constructor nor write flushes or closes outputStream. Bytes reach it through
		// this transport as the DTO writes them.
		protocol = new TCompactProtocol(transport);
	}

	@Override
	public SerializationTechnology getSerializationTechnology() {
		return SerializationTechnology.Thrift_ProtocolIdentification;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}

	@Override
	public void write(Object object) throws IOException {
		try {
			if ( !( object instanceof ProtocolIdentification) ) { 
				final String key = "ThriftProtocolIdentificationSerializer - Cannot write object other than ProtocolIdentification [";
				// The logger is looked up by the fixed prefix, not by the full message. Every type
				// mismatch therefore shares one InfrequentLogger entry with the HOURLY setting,
				// whatever the offending class is.
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key + object.getClass() + "]");
				throw new IOException(key + object.getClass() + "]");
			}
			ThriftProtocolIdentificationDTO pie = copyObjectToThriftObject( (ProtocolIdentification) object );
			pie.write(protocol);
		} catch (TException e) {
			final String key = "ThriftProtocolIdentificationSerializer - Unable to serialize ProtocolIdentification";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
			// The TException is wrapped with its cause kept, so callers only handle IOException.
			throw new IOException(key, e);
		}
	}

	private ThriftProtocolIdentificationDTO copyObjectToThriftObject(ProtocolIdentification object) { 
		ThriftProtocolIdentificationDTO pie = new ThriftProtocolIdentificationDTO();
		// Only these two values are copied into the DTO that gets written.
		pie.setHandshakeId(object.getHandshakeId());
		pie.setProtocolVersion(object.getProtocolVersion());
		return pie;
	}
	
}
