/*
 * Writes protocol identification objects straight to an output stream with one
 * Thrift_ProtocolIdentification serializer, with no leading count. Only encodeAndFinish works:
 * encode and finish log and throw, so callers must hand over the whole collection in one call. A
 * null or empty collection writes nothing. A write failure is logged and rethrown as an
 * IOException carrying the original cause.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public class ProtocolIdentificationEncoder implements StreamEncoder {

	public static Byte HANDLED_SERIALIZATION_VERSION = 0x10;

	/** The number of objects a packet is expected to contain */
	private static final int MAX_OBJECTS_SIZE_IN_PACKET = 1;

	protected Serializer serializer;

	protected final PropertiesUtil properties;


	/**
	 *
	 * @param serializerFactoryMap
	 * @param outputStream
	 * @param properties
	 */
	public ProtocolIdentificationEncoder(SerializerFactoryMap serializerFactoryMap, OutputStream outputStream, PropertiesUtil properties) {
		super();
		// getObjectSerializationTechnology is public, not final and called during construction, so
		// an overriding subclass runs its version before its own fields are set.
		SerializerFactory objectsSerializerFactory = serializerFactoryMap.getService(getObjectSerializationTechnology());
		serializer = objectsSerializerFactory.createAdapter(outputStream);
		this.properties = properties;
	}

	/**
	 * @see com.melsaro.diagnostics.common.stream.StreamEncoder#encode(java.lang.Object)
	 */
	@Override
	public void encode(Object object) throws IOException {
		String errorMessage =  "ProtocolIdentificationEncoder - encode API is not supported for this encoder - Use encodeAndFinish instead";
		Loggers.SERIALIZATION.severe(errorMessage);
		// UnsupportedOperationException is unchecked, so it passes the declared IOException and
		// reaches callers that catch only IOException uncaught.
		throw new UnsupportedOperationException(errorMessage);
	}


	@Override
	public void finish() throws IOException {
		String errorMessage =  "ProtocolIdentificationEncoder - finish API is not supported for this encoder - Use encodeAndFinish instead";
		Loggers.SERIALIZATION.severe(errorMessage);
		throw new UnsupportedOperationException(errorMessage);
	}

	/**
	 * @see com.melsaro.diagnostics.common.stream.StreamEncoder#encodeAndFinish(java.util.Collection)
	 */
	@Override
	public void encodeAndFinish(Collection<Object> objects) throws IOException {
		// Returns before touching the serializer, so an empty or null call leaves the stream
		// untouched.
		if(objects == null || objects.isEmpty()){
			String key = "ProtocolIdentificationEncoder - Empty Packet: Doing nothing";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).warning(key);
			return;
		}

		if (objects.size() > MAX_OBJECTS_SIZE_IN_PACKET) {
			String key = "ProtocolIdentificationEncoder - Too many Objects are waiting to be encoded - can't encode more than " + MAX_OBJECTS_SIZE_IN_PACKET + " Objects - will not be encoded";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
		}

		// Objects are written in iteration order. If one fails, those before it are already in the
		// stream and the rest are not written.
		try {
			for (Object o : objects) {
				serializer.write(o);
			}
		} catch(IOException e){
			String key = "ProtocolIdentificationEncoder - Unable to Encode the ProtocolIdentification Object - Stopping to encode";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
			// The wrapper keeps the original exception as its cause and uses the same text that
			// was logged.
			throw new IOException(key, e);
		}
	}

	/**
	 * The serialization technology used for the encoded object.
	 */
	public SerializationTechnology getObjectSerializationTechnology() {
		// Fixed, so the serializer chosen in the constructor depends on no instance state.
		return SerializationTechnology.Thrift_ProtocolIdentification;
	}

	@Override
	public StreamEncoding getStreamEncoding() {
		return StreamEncoding.PROTOCOL_IDENTIFICATION_OBJECT;
	}

	@Override
	public Byte getHandledSerializeVersion() {
		return HANDLED_SERIALIZATION_VERSION;
	}

}
