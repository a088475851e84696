/*
 * Receives probe data from a non-blocking socket and turns it into capture events, symbols and
 * locations, using one of two pluggable buffer handlers. The stream-reader handler reads 4-byte
 * length prefixes and typed sections into `dataIn`. `getAvailableEventCount` then runs
 * `processBlock` until an event-count header arrives, and `nextEvent` reads those events one at a
 * time. The object handler instead reads a size frame and then a whole serialized frame, which
 * `handleEvents` deserializes into block metadata. `bytesInNextBlock` and `remainingEvents` are
 * shared between the length check, block parsing and event reading, and all buffer access locks on
 * `dataIn`.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.events.IBlockMetaData;
import com.melsaro.diagnostics.common.data.events.ILocation;
import com.melsaro.diagnostics.common.data.events.ISymbol;
import com.melsaro.diagnostics.common.io.ByteBufferDataInputStream;
import com.melsaro.diagnostics.common.io.ByteBufferDataOutputStream;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the three hooks that react to buffer fullness and to a complete block becoming
 * readable.
 */
public abstract class NBIOIncomingEventChannel14 extends EventChannel14.Incoming
	implements IIncomingEventStream {

	/**
	 * Fails with an `IOException` if the factory map is null or lacks either the block-metadata or
	 * the frame-size factory, so a built channel always has both deserializers.
	 */
	public NBIOIncomingEventChannel14(SocketCommunicationEndpoint socket, int bufferSize, int bufferType, StreamEncoderFactoryMap streamEncoderFactoryMap, StreamDecoderFactoryMap streamDecoderFactoryMap, DeserializerFactoryMap deserializerFactoryMap) throws IOException {
		super(socket, bufferSize, bufferType, streamEncoderFactoryMap, streamDecoderFactoryMap, deserializerFactoryMap);
		
		/*
		 * Initialize deserializer
		 */
		if ( deserializerFactoryMap == null ) {
			String msg = "Cannot read object from socket: deserializerFactoryMap is not initialized";
			LOG.severe(msg);
			throw new IOException(msg);
		}
		
		DeserializerFactory deserializerFactory = deserializerFactoryMap.getService(SerializationTechnology.Thrift_BlockMetadata);
		if ( deserializerFactory == null ) {
			String msg = "Cannot read object from socket: Cannot retrieve a factory for Serializaation technology: Thrift_BlockMetadata";
			LOG.severe(msg);
			throw new IOException(msg);
		}
		
		// Both adapters get no stream or version here; they are later used only through
		// `read(byte[])` on arrays that were already buffered.
		this.deserializer = deserializerFactory.createAdapter(null/*Input Stream*/, null/*Version*/);
		
		/*
		 * Initialize frameSize deserializer
		 */
		DeserializerFactory frameSizeDeserializerFactory = deserializerFactoryMap.getService(SerializationTechnology.Thrift_FrameSize);
		if ( frameSizeDeserializerFactory == null ) {
			String msg = "Cannot read object from socket: Cannot retrieve a factory for Serializaation technology: Thrift_FrameSize";
			LOG.severe(msg);
			throw new IOException(msg);
		}
		
		this.frameSizeDeserializer = frameSizeDeserializerFactory.createAdapter(null/*Input Stream*/, null/*Version*/);
	}
	
	/**
	 * One of these three setters must run before `bufferData` or `hasFullDataBlock`, which use the
	 * handler without a null check; only `handleEvents` tolerates a null handler.
	 */
	public void createNewBufferedDataObjectHandler() {
		bufferDataHandler = new BufferDataObjectHandler();
	}
	
	public void createNewBufferedDataHandlerStreamReader() {
		bufferDataHandler = new BufferDataHandlerStreamReader();
	}
	
	public void setBufferedDataHandler(IBufferDataHandler bdh) {
		bufferDataHandler = bdh;
	}
	
	@Override
	public void setCaptureEventStream(CaptureEventStream eventStream) {
		this.eventStream = eventStream;
	}
	
	public CaptureEventStream getCaptureEventStream() {
		return eventStream;
	}
	
	/**
	 * Requires `dataIn` to be an `NBIOByteBufferDataInputStream`; the metric getters below make
	 * the same cast.
	 */
	public void configureBlocking(boolean block) throws IOException {
		((NBIOByteBufferDataInputStream)this.dataIn).configureBlocking(block);
	}
	
	@Override
	public boolean hasFullDataBlock() throws IOException {
		return bufferDataHandler.hasFullDataBlock();
	}
	
	public abstract void bufferFull() throws IOException;
	public abstract void bufferNotFull() throws IOException;
	public abstract void completeDataBlockAvailable() throws IOException;
	
	/**
	 * Symbol and location sections are applied and skipped until an event-count header sets a
	 * nonzero count or no full block is buffered. Example: buffered [len][type 1
	 * symbols][len][type 2, count 3] gives two `processBlock` calls and returns 3.
	 */
	@Override
	public int getAvailableEventCount() throws IOException {
		if ( 0 < remainingEvents ) return remainingEvents;
		while ( 0 == remainingEvents && hasFullDataBlock() ) {
			processBlock();
		}
		return remainingEvents;
	}
	
	@Override
	public final ICaptureEvent nextEvent() throws IOException {
		// Events may only be read while the current event block still has some left; otherwise an
		// `IOException` is thrown.
		if ( 0 < remainingEvents ) {
			ICaptureEvent ret;
			synchronized ( dataIn ) {
				ret = eventStream.readEvent(dataIn, remoteProbeProtocolVersion);
				remainingEvents--;
				((ByteBufferDataInputStream)dataIn).dataRead();
				bufferNotFull();
				// After the last event of the block, the length sentinel is restored so
				// `hasFullDataBlock` reads the next prefix.
				if ( 0 == remainingEvents ) {
					bytesInNextBlock = Integer.MAX_VALUE;
				}
			}
			// In read-only mode the event is still consumed from the stream and counted, but the
			// caller receives null.
			if ( READ_ONLY ) {
				ret = null;
			}
			return ret;
		}
		throw new IOException("no events available");
	}
	
	public void bufferData(ByteBufferDataOutputStream streamLogger) throws IOException {
		bufferDataHandler.bufferData(streamLogger);
	}
	
	/**
	 * Deserializes one complete frame produced by `BufferDataObjectHandler` into locations,
	 * symbols and events.
	 */
	protected IBlockMetaData getBlockMetaData(byte[] arr) throws IOException {
		return 	(IBlockMetaData)deserializer.read(arr);
	}
	
	
	/**
	 * Deserializes the buffered block and registers its locations and symbols.
	 * @return the events contained in the block, empty if no data is buffered
	 * @throws IOException if the block cannot be deserialized
	 */
	@Override
	public List<ICaptureEvent> handleEvents() throws IOException {
		List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
		
		if ( bufferDataHandler == null ) return events;
		
		// The stream-reader handler always returns null here, so with that handler this method
		// yields an empty list.
		byte[] data = bufferDataHandler.getData();
		if ( data == null ) return events;
		
		IBlockMetaData pie = getBlockMetaData(data);
		
		// Locations and symbols are registered before the events are returned, so anything that
		// resolves an event's references finds them already defined.
		if (pie.getLocations() != null) {
			for (ILocation location : pie.getLocations()) {
				if (LOG.isEnabledFor(5)) {
					LOG.debug("location received: " + location);
				}
				addLocation(location.getId(), location.getCalleeClassNameToken(), location.getCalleeMethodNameToken(),
						location.getLayerToken(), location.getCallerClassNameId(), location.getCallerMethodNameId(),
						location.getCallerLineNumber(), location.getLayerTypeId());
			}
		}
		if (pie.getSymbols() != null) {
			for (ISymbol symbol : pie.getSymbols()) {
				if (LOG.isEnabledFor(5)) {
					LOG.debug("symbol received: " + symbol);
				}
				addSymbol(symbol.getToken(), symbol.getValue());
			}
		}
		if (pie.getEvents() != null) {
			for (ICaptureEvent event : pie.getEvents()) {
				if (LOG.isEnabledFor(5)) {
					LOG.debug("event received: " + event);
				}
				events.add(event);
			}
		}		
		
		return events;
	}

	/**
	 * Parses exactly one typed section, whose length prefix was already consumed by
	 * `hasFullDataBlock`. It may only run between event blocks, and any type other than 1, 2 or 3
	 * ends the connection with an `IOException`.
	 */
	private void processBlock() throws IOException {
		if ( 0 != remainingEvents ) {
			throw new RuntimeException("don't processBlock in the middle of a block");
		}
		synchronized ( dataIn ) {
			final byte type = dataIn.readByte();
			bufferCount.increment(1);
			switch ( type ) {
			case 1: { // symbol definitions
				int encodingCount = dataIn.readInt();
				while ( encodingCount-- > 0 ) {
					int token = dataIn.readInt();
					String value = dataIn.readUTF();
					((ByteBufferDataInputStream)dataIn).dataRead();
					if ( !READ_ONLY ) {
						addSymbol(token,value);
					}
				}
				// A symbol section holds no events, so the sentinel is reset at once to make the
				// next length prefix readable.
				bytesInNextBlock = Integer.MAX_VALUE;
			}
			break;
			case 2: { // event count header
				remainingEvents = dataIn.readInt();
				eventCount.increment(remainingEvents);
				((ByteBufferDataInputStream)dataIn).dataRead();
				// A zero-count header leaves no events for `nextEvent` to finish the block, so the
				// sentinel is reset here instead.
				if ( 0 == remainingEvents ) {
					bytesInNextBlock = Integer.MAX_VALUE;
				}
			}
			break;
			case 3: { // location definitions
				int locationCount = dataIn.readInt();
				while ( locationCount-- > 0 ) {
					int id = dataIn.readInt();
					int calleeClassNameToken = dataIn.readInt();
					int calleeMethodNameToken = dataIn.readInt();
					int layerToken = dataIn.readInt();
					int callerClassNameId = dataIn.readInt();
					int callerMethodNameId = dataIn.readInt();
					int callerLineNumber = dataIn.readInt();
					// Protocol versions below 11 send seven ints per location and get -1 as the
					// layer type; version 11 and later send an eighth int.
					int layerTypeId = -1;
					if ( remoteProbeProtocolVersion >= 11 ) layerTypeId = dataIn.readInt();
					((ByteBufferDataInputStream)dataIn).dataRead();
					if ( !READ_ONLY ) {
						addLocation(id, calleeClassNameToken, calleeMethodNameToken, layerToken, callerClassNameId, callerMethodNameId, callerLineNumber, layerTypeId);
					}
				}
				bytesInNextBlock = Integer.MAX_VALUE;
			}
			break;							
			default:
				// The section type byte is unknown, so the stream position can no longer be
				// trusted.
				throw new IOException("Unrecoverable protocol error - badly typed section: "+type);
			}
		}
	}
	
	@Override
	public String toString() {
		return "bytesInNextBlock: "+bytesInNextBlock+" "+dataIn.toString();
	}
	
	@Override
	public IMonitorMetric getBufferCountMetric() {
		return bufferCount;
	}
	
	@Override
	public IMonitorMetric getBytesBufferedMetric() {
		return ((NBIOByteBufferDataInputStream)dataIn).bytesBuffered;
	}
	
	@Override
	public IMonitorMetric getBufferUsageMetric() {
		return ((NBIOByteBufferDataInputStream)dataIn).bufferUsage;
	}
	
	/**
	 * Handler for the length-prefixed section protocol. It fills `dataIn` from the socket and
	 * leaves parsing to `processBlock` and `nextEvent`.
	 */
	public class BufferDataHandlerStreamReader implements IBufferDataHandler {
		
		@Override
		public byte[] getData() {
			return null;
		}

		@Override
		public void bufferData(ByteBufferDataOutputStream streamLogger) throws IOException {
			boolean bufferFull;
			try {
				synchronized ( dataIn ) {
					bufferFull = ((NBIOByteBufferDataInputStream)dataIn).bufferData(streamLogger);
					// With `DO_NOTHING` set, received bytes are discarded, so the full-buffer hook
					// is never triggered.
					if(DO_NOTHING) {
						((NBIOByteBufferDataInputStream)dataIn).clear();
					} else if(bufferFull) {
						bufferFull();
					}
				}
			} finally {
				// Runs even when buffering throws, so a block that is already complete is still
				// announced.
				if ( hasFullDataBlock() ) {
					completeDataBlockAvailable();
				}
			}
		}

		@Override
		public boolean hasFullDataBlock() throws IOException {
			synchronized ( dataIn ) {
				// A length prefix is read only when none is pending and all 4 of its bytes are
				// buffered. Sizes that are negative or larger than the write buffer's capacity are
				// rejected.
				if( Integer.MAX_VALUE == bytesInNextBlock  // if we *do* know the length of the next block, bytesInNextBlock != MAX_INT
						&&  ((NBIOByteBufferDataInputStream)dataIn).available() >= 4 ) {
					bytesInNextBlock = dataIn.readInt();
					((ByteBufferDataInputStream)dataIn).dataRead();
					bufferNotFull();
					if(bytesInNextBlock > ((NBIOByteBufferDataInputStream)dataIn).writeBuffer.capacity()) {
						throw new IOException("probe data block "+bytesInNextBlock+"b larger than buffer "+((NBIOByteBufferDataInputStream)dataIn).writeBuffer.capacity()+"b. Probe will be disconnected. See the probe.event.buffer.size property in etc"+ServerId.getServerIndex()+"/server.properties.");
					} else if(bytesInNextBlock < 0) {
						throw new IOException("corrupted stream, negative size for probe data block");
					}
				}
				// While no prefix has been read, `bytesInNextBlock` is `MAX_VALUE` and this
				// returns false. Example: prefix 6 with 6 bytes left gives true, and with 5 bytes
				// left gives false.
				return bytesInNextBlock <= ((NBIOByteBufferDataInputStream)dataIn).available();
			}
		}
	}
	
	/**
	 * Handler for size-framed serialized blocks. It reads the channel directly into
	 * `temporaryReadBuffer` and keeps the latest complete frame in `data` for `handleEvents`.
	 */
	public class BufferDataObjectHandler implements IBufferDataHandler { 
		byte[] data;
		/**
		 * Persists across calls, so a 4-byte size arriving in pieces is assembled over several
		 * reads.
		 */
		private final ByteBuffer frameSizeBuffer = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
		
		public byte[] getData() {
			return data;
		}
		
		@Override
		public void bufferData(ByteBufferDataOutputStream streamLogger) throws IOException {
			synchronized ( dataIn ) {
				// 1 Read frame size
				NBIOByteBufferDataInputStream nbioByteBufferDataInputStream = (NBIOByteBufferDataInputStream)dataIn;
				// Position 0 means no bytes of a frame body have arrived yet, so the next bytes
				// belong to a size; a partly read body skips straight to step 2.
				if(nbioByteBufferDataInputStream.temporaryReadBuffer.position() == 0) {
					// Size bytes are accumulated across calls until all 4 have arrived.
					int sizeRead = nbioByteBufferDataInputStream.channel.read(frameSizeBuffer);
					if(!frameSizeBuffer.hasRemaining()) {
						byte[] arr = new byte[Integer.SIZE/Byte.SIZE];
						frameSizeBuffer.flip();
						frameSizeBuffer.get(arr);
						frameSizeBuffer.clear();
						// The size is validated to the range 0 to the write-buffer capacity, and
						// the body buffer is then allocated to exactly that many bytes.
						int frameSize = (Integer) frameSizeDeserializer.read(arr);
						int bufferCapacity = nbioByteBufferDataInputStream.writeBuffer.capacity();
						if(frameSize < 0) {
							throw new IOException("corrupted stream, negative size for probe data block");
						} else if(frameSize > bufferCapacity) {
							throw new IOException("probe data block "+frameSize+"b larger than buffer "+bufferCapacity+"b. Probe will be disconnected. See the probe.event.buffer.size property in etc"+ServerId.getServerIndex()+"/server.properties.");
						}
						nbioByteBufferDataInputStream.frameSize = frameSize;
						if (LOG.isEnabledFor(5)) {
							LOG.debug("frame size for thrift event: "+nbioByteBufferDataInputStream.frameSize);
						}
						nbioByteBufferDataInputStream.temporaryReadBuffer = ByteBuffer.allocate(nbioByteBufferDataInputStream.frameSize);
					} else if(sizeRead != -1) {
						return;
					}
				}
				// 2 read byte data for thrift object if any
				int read = nbioByteBufferDataInputStream.channel.read(nbioByteBufferDataInputStream.temporaryReadBuffer);
				
				// End of stream closes the channel; a failure while closing is only logged.
				if(read == -1) {
					try {
						nbioByteBufferDataInputStream.channel.close();
						if (LOG.isEnabledFor(5)) {
							LOG.debug("Received read()=-1: closing channel...");
						}
					} catch(IOException ioex) {
						LOG.warning("Received read()=-1: closing channel error", ioex);
					}
				} else if(read > 0 && nbioByteBufferDataInputStream.temporaryReadBuffer.remaining() == 0) {
						if (LOG.isEnabledFor(5)) {
							LOG.debug("Finish reading thrift event for frame size "+nbioByteBufferDataInputStream.frameSize);
						}
						data = new byte[nbioByteBufferDataInputStream.frameSize];
						nbioByteBufferDataInputStream.temporaryReadBuffer.flip();
						nbioByteBufferDataInputStream.temporaryReadBuffer.get(data);
						nbioByteBufferDataInputStream.temporaryReadBuffer.clear();	
						completeDataBlockAvailable();
				}
			}
	    } 

		
		/**
		 * Always false, so `getAvailableEventCount` never parses sections with this handler;
		 * completion is signalled from `bufferData` instead.
		 */
		public boolean hasFullDataBlock() throws IOException { 
			return false; 
		}
		
	}
	
	public interface IBufferDataHandler {
		public void bufferData(ByteBufferDataOutputStream streamLogger) throws IOException;
		public boolean hasFullDataBlock() throws IOException;
		public byte[] getData();
	}
	
	protected IBufferDataHandler bufferDataHandler;
	/**
	 * `MAX_VALUE` is the sentinel for "length prefix of the next section not yet read"; any other
	 * value is that section's byte length.
	 */
	private int bytesInNextBlock = Integer.MAX_VALUE;
	/**
	 * Number of events in the current event block that `nextEvent` has not yet read; it must be
	 * zero before another section is parsed.
	 */
	private int remainingEvents = 0;
	private CaptureEventStream eventStream;
	
	Deserializer deserializer;
	Deserializer frameSizeDeserializer;

}
