package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * A Decoder of Thrift Objects that contains a counter field with the number of the objects that were serialized. <br>
 */
public abstract class ObjectNumberedDecoder implements StreamDecoder {

	/**
	 * Decoder for the objects part.
	 */
	protected Deserializer objectsDeserializer;
	/**
	 * Decoder for the counter of objects for this batch.
	 */
	protected Deserializer counterDeserializer;

	/**
	 * The maximum number of objects allowed since the count can be <b>corrupted</b>.
	 */
	protected final static int PACKET_MAX_ALLOWED_SIZE = 1000;

    /**
    * Constructor.
    *
    * @param deserializerFactoryMap - A map of all the deserializers.
    * @param inputStream - The inputStream to read from.
    * @param properties
    */
	public ObjectNumberedDecoder(DeserializerFactoryMap deserializerFactoryMap,
			InputStream inputStream, PropertiesUtil properties,Map<String,Object> configurationsMap) {
		super();

		// Objects and counter are read from the same input stream by two deserializers; the wire
		// order is a short count followed by that many objects.
		DeserializerFactory deserializerFactory = deserializerFactoryMap.getService(getObjectDeserializationTechnology());
		this.objectsDeserializer = deserializerFactory.createAdapter(inputStream, configurationsMap);

		// The counter is always a Thrift short, whatever technology the subclass uses for the
		// objects.
		deserializerFactory = deserializerFactoryMap.getService(SerializationTechnology.Thrift_Short);
		this.counterDeserializer = deserializerFactory.createAdapter(inputStream, configurationsMap);

	}

    /**
    * Allows an extending decoder to specify what the heart of the decoding is
    *
    * @return
    */
	public abstract SerializationTechnology getObjectDeserializationTechnology();

    /**
    * Helper to get the name of the Decoder.
    * This is specific to the implementation of the decoder.
    *
    * @return
    */
	protected abstract String getDecoderName();

    /**
    * @see com.melsaro.diagnostics.common.stream.StreamDecoder#iterator()
    */
	@Override
	public Iterator<Object> iterator() {
		return new ThriftDecoderIterator();
	}

	/**
	 * Lazy iterator over one packet: the count is read on the first hasNext(), then one object is
	 * read ahead per hasNext() and handed out by next().
	 */
	protected class ThriftDecoderIterator implements Iterator<Object>{

		/**
		 * Number of objects in this packet.
		 */
		int packetSize;

		/**
		 * The current number of decoded Objects from this packet.<br>
		 */
		int counter = 0;

		/**
		 * Tells if we have an additional object to decode.<br>
		 * <li> Null - not known yet our next state.
		 * <li> True - we have more objects to decode in this batch.
		 * <li> False - we have no more objects to decode in this batch.
		 */
		Boolean hasNext = null;

		/**
		 * If successfully deserialized, the next object waits here ready to be returned to the iterator.
		 */
		Object nextObject;

		/**
		 * Was the counter of objects accessed for this iteration.<br>
		 */
		boolean counterAccessed = false;

		/**
		 * If a decoding error occurs, we will throw a RuntimeException.
		 */

		public boolean hasNext() {
			// The count is read once per iterator; a second iterator on the same decoder would
			// read the next bytes as a new count.
			if (!counterAccessed) {
				try {
					// The deserializer is expected to return a Short; any other type ends in a
					// ClassCastException, not the IOException handling below.
					packetSize = ((Short) counterDeserializer.read()).intValue();

					// A negative count passes this check and then acts as zero, because counter <
					// packetSize is never true.
					if (packetSize > PACKET_MAX_ALLOWED_SIZE) {
						String key = getDecoderName()+" - Received:";
						InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).warning(key+packetSize+
								" objects, Can't receive more than :"+PACKET_MAX_ALLOWED_SIZE+"Objects; the exceeding objects will not be decoded.");
						// the packetSize will not exceed PACKET_MAX_ALLOWED_SIZE
						packetSize = Math.min(packetSize, PACKET_MAX_ALLOWED_SIZE);
					}
					counterAccessed = true;

				} catch(IOException ioException) {
					String key = getDecoderName()+" - Unable to Decode the Packet Size - Will not decode";
					InfrequentLogger.getInfrequentLogger(Loggers.SERIALIZATION, key, null, InfrequentLogger.HOURLY).severe(key);

					hasNext = Boolean.FALSE;
					nextObject = null;
					// A RuntimeException is thrown because Iterator.hasNext cannot declare
					// IOException.
					throw new RuntimeException(key,ioException);
				}
			}

			// have we already peeked in for an object, and the call is for more.
			if (hasNext != null) {
				return hasNext.booleanValue();
			}

			try {
				// is there anything to decode?
				if (counter < packetSize) {
					// counter is raised only after a successful read, so the log in the catch
					// block reports objects fully decoded.
					nextObject = objectsDeserializer.read();
					hasNext = Boolean.TRUE;
					counter++;

				// nothing left to decode in this packet
				} else {
					hasNext = Boolean.FALSE;
					nextObject = null;
				}

			} catch (IOException ioException) {
				String key = getDecoderName()+" - Unable to Decode objects - Stopping to Decode - decoded:"+counter+" of "+packetSize;
				Loggers.SERIALIZATION.severe(getDecoderName()+" - Unable to Decode objects - Stopping to Decode - decoded:"+counter+" of "+packetSize);
				// hasNext is set to FALSE before the throw, so later calls return false and do not
				// retry a broken stream.
				hasNext = Boolean.FALSE;
				nextObject = null;
				throw new RuntimeException(key,ioException);
			}

			return hasNext.booleanValue();
		}

		public Object next() {
			if (hasNext()) {
				// null out so hasNext will know when to read the next object
				Object o = nextObject;
				// Clearing hasNext makes the next hasNext() read a new object.
				hasNext = null;
				nextObject = null;
				return o;
			} else {
				// Past the end this returns null rather than throwing NoSuchElementException.
				return null;
			}
		}

		public void remove() {
			// Not implemented
		}
	}
}
