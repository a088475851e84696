package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.serialization.Serializer;
import com.melsaro.diagnostics.common.serialization.SerializerFactory;
import com.melsaro.diagnostics.common.serialization.SerializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Buffers objects given to encode() and writes them as one packet, a short count then the objects,
 * when finish() or encodeAndFinish() is called.
 */
public abstract class ObjectNumberedEncoder implements StreamEncoder {

	protected Serializer objectsSerializer;
	protected Serializer counterSerializer;
	protected List<Object> myObjects;
	protected final PropertiesUtil properties;

	/**
	 * Upper bound used by the matching decoder; maxPacketSize here starts at 250 and nothing shown
	 * changes it.
	 */
	protected final static int PACKET_MAX_ALLOWED_SIZE = 1000;
	protected final static int PACKET_DEFAULT_SIZE = 250;

	protected int maxPacketSize;

    /**
    * Construct a Thrift Encoder for Objects, With a counter of objects.<br>
    *
    * @param serializerFactoryMap - provides the serializers for the components.
    * @param outputStream - The stream to encode the objects to.
    * @param properties
    */
	public ObjectNumberedEncoder(SerializerFactoryMap serializerFactoryMap, OutputStream outputStream, PropertiesUtil properties) {
		super();

		SerializerFactory objectsSerializerFactory = serializerFactoryMap.getService(getObjectSerializationTechnology());
		SerializerFactory counterSerializerFactory = serializerFactoryMap.getService(SerializationTechnology.Thrift_Short);


		objectsSerializer = objectsSerializerFactory.createAdapter(outputStream);
		counterSerializer = counterSerializerFactory.createAdapter(outputStream);
		// With the buffer check in encode(), up to 251 objects can be buffered, yet only 250 are
		// written.
		maxPacketSize = PACKET_DEFAULT_SIZE;
		myObjects = new ArrayList<Object>();
		this.properties = properties;
	}

    /**
    * Allows an extending encoder to specify what the heart of the encoding is
    *
    * @return
    */
	public abstract SerializationTechnology getObjectSerializationTechnology();

    /**
    * Helper to get the name of the Encoder.
    * This is specific to the implementation of the encoder.
    *
    * @return
    */
	protected abstract String getEncoderName();

    /**
    * @see com.melsaro.diagnostics.common.stream.StreamEncoder#encode(java.lang.Object)
    */
	@Override
	public void encode(Object object) throws IOException {
    	// If we exceeded maxPacketSize the object is dropped until the next batch.
    	if (myObjects.size() > maxPacketSize) {
    		String key = getEncoderName()+" - Too many Objects are waiting to be encoded - can't encode more than "+maxPacketSize+", this Object will not be encoded";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);

    	} else {
    		myObjects.add(object);
    	}
	}

    /**
    * @see com.melsaro.diagnostics.common.stream.StreamEncoder#finish()
    */
	@Override
	public void finish() throws IOException {
		encodeAndFinishPrivate(myObjects, null);
	}


    /**
    * @see com.melsaro.diagnostics.common.stream.StreamEncoder#encodeAndFinish(java.util.Collection)
    */
	@Override
	public void encodeAndFinish(Collection<Object> objects) throws IOException {

		// Buffered objects are written first, then the given collection, all under one count
		// header.
		encodeAndFinishPrivate(myObjects, objects);


	}

	/**
	 * Counts the given objects together with the pending ones.
	 *
	 * @param objects
	 * @return
	 */
	protected short getSizeTogetherWithObjectsList(Collection<Object> objects) {
		short size = 0;
		// Calculate the size so we can send it at the header of the packet.
		size = objects!=null? (short)objects.size(): 0;
		size += myObjects!=null? (short)myObjects.size(): 0;
		return size;
	}

	/**
	 * Encode and finish is used by finish() with only our own list of objects
	 * and by encodeAndFinish() with an additional list of objects (listEncodedObjects).
	 *
	 * @param singleEncodedObjects - We assume this objects were encoded by calling encode for each one of them.
	 * @param listEncodedObjects - We assume this objects were NOT encoded by calling encode for each one of them.
	 * @throws IOException
	 */
	public void encodeAndFinishPrivate(Collection<Object> singleEncodedObjects, Collection<Object> listEncodedObjects) throws IOException {
		short size = getSizeTogetherWithObjectsList(listEncodedObjects);

			// Verify that the size is valid
	    	if (size <= 0 ) {
	    		String key = getEncoderName()+" - Empty Packet: Doing nothing";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).warning(key);
	    	}
	    	if (size > maxPacketSize) {
	    		String key = getEncoderName() + " - Received:";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).warning(
						key + size + " objects, but the packet limit was set to:"+ maxPacketSize+ "; the exceeding objects will not be encoded.");
	    	}

			// For example 300 objects with a maximum of 250 writes a count of 250, and the last 50
			// are dropped.
			short packetSize = (short) Math.min(size, maxPacketSize);

			try {
				// The count is written before any object, so it always counts objects attempted;
				// an object whose write fails is still counted, so the failure is thrown and the
				// packet must be dropped.
				counterSerializer.write(new Short(packetSize));
			} catch (IOException e) {
				String key = getEncoderName()+" - Unable to Encode the Counter of Objects for this Packet - Stopping to encode";
				InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);
				throw new IOException(key,e);
			}


			int ctr = 0;

			if (singleEncodedObjects != null) {

				for (Object obj : singleEncodedObjects) {
					ctr++;
					// One counter runs across both collections, so buffered objects take priority
					// within the limit.
					if (ctr > packetSize) break;
					// write to stream, in case of failure stop and report it.
					handleSingleObject(obj);
				}
			}


			if (listEncodedObjects != null) {
				for (Object obj : listEncodedObjects) {
					ctr++;
					if (ctr > packetSize) break;

					handleSingleObject(obj);
				}
			}

			// allow next batch of data
			myObjects = new ArrayList<Object>();
	}


	/**
	 * Per object processing: writes the object, and on failure logs it, drops the pending objects
	 * and throws, as the packet is incomplete.
	 *
	 * @param obj
	 * @throws IOException
	 */
	private void handleSingleObject(Object obj) throws IOException {
		try {
			objectsSerializer.write(obj);
		} catch (IOException ioException) {
			String key = getEncoderName()+" - Unable to Encode a specific Object - Stopping to encode this packet";
			InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).warning(key);
			myObjects = new ArrayList<Object>();
			throw new IOException(getEncoderName()+" - Unable to Encode a specific Object - Packet is incomplete");
		}
	}

}
