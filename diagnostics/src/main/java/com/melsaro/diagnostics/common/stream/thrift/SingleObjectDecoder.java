/*
 * Abstract decoder that hands out at most one object per iterator, read through a deserializer
 * chosen by the subclass's serialization technology. The constructor creates that deserializer
 * once. Each iterator() call then returns a fresh iterator that reads a single object from the
 * shared deserializer on its first hasNext.
 */
package com.melsaro.diagnostics.common.stream.thrift;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public abstract class SingleObjectDecoder implements StreamDecoder { 

	public static Byte HANDLED_SERIALIZATION_VERSION = 16;
	private final static int MAX_OBJECTS_SIZE_IN_PACKET = 1;
	
	protected Deserializer deserializer;
	
	
	public abstract SerializationTechnology getObjectDeserializationTechnology();
	
	protected abstract String getDecoderName();
	
	public SingleObjectDecoder(DeserializerFactoryMap deserializerFactoryMap, InputStream inputStream, PropertiesUtil properties, Map<String, Object> configurationsMap) {
		// getObjectDeserializationTechnology runs from the superclass constructor, before the
		// subclass's own fields are initialised, so implementations must not rely on those fields.
		DeserializerFactory deserializerFactory = deserializerFactoryMap.getService(this.getObjectDeserializationTechnology());
		deserializer = deserializerFactory.createAdapter(inputStream, configurationsMap);
	}
	
	@Override
	public Iterator<Object> iterator() {
		return new ThriftDecoderIterator();
	}

	protected class ThriftDecoderIterator implements Iterator<Object>{

		/**
		 * With a limit of 1, counter reaches packetSize after the first successful read, so the
		 * next hasNext call after next() yields false.
		 */
		int packetSize = MAX_OBJECTS_SIZE_IN_PACKET;
		int counter = 0;
		Boolean hasNext = null;
		Object nextObject ;
		
		@Override
		public boolean hasNext() {
			// The cached answer lets hasNext be called repeatedly without reading more objects;
			// next() resets it to null.
			if(hasNext != null)
				return hasNext;
			try{
				if(counter < packetSize){
					nextObject = deserializer.read();
					hasNext = Boolean.TRUE;
					counter++;
				}
				else{
					hasNext = Boolean.FALSE;
					nextObject = null;
				}
			}catch(IOException iex){
				String errorKey = getDecoderName() + " -  Unable to Decode objects - Stopping to Decode - decoded:" + counter + " of " + packetSize;
				Loggers.SERIALIZATION.severe(errorKey);
				hasNext = Boolean.FALSE;
				nextObject = null;
				throw new RuntimeException(errorKey, iex);
			}
			
			return hasNext;
		}

		@Override
		public Object next() {
			if(hasNext()){
				Object result = nextObject;
				hasNext = null;
				nextObject = null;
				return result;
			}
			// Once exhausted, next returns null rather than throwing NoSuchElementException.
			return null;
		}

		@Override
		public void remove() {

		}
	
	}
	

}
