package com.melsaro.diagnostics.ec.communication;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.mediator.UnsyncBigEndianDataOutputStream;
import com.melsaro.diagnostics.common.net.mediator.UnsyncLittleEndianDataOutputStream;
import com.melsaro.diagnostics.common.win.namedpipes.BrokenPipeException;
import com.melsaro.diagnostics.common.win.namedpipes.NamedPipeBasedDataInput;
import com.melsaro.diagnostics.common.win.namedpipes.NamedPipeCommunicationEndpoint;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

/**
 * This class implements an event channel via a named pipe. It provides the
 * abstract class which is inherited by both the incoming and outgoing
 * implementations.
 * 
 * This is used when probe and EC run on the same machine on which case handle
 * to the named pipe is passed to EC for reading the events directly from the EC
 * rather than using a TCP/IP socket for transportation.
 */
public abstract class NamedPipeEventChannel {

	/**
	 * Extends the EventChannel class and overrides the functions required
	 * for Named Pipes. This class contains the all the APIs to be used by the EC
	 */
	abstract public static class Incoming extends EventChannel.Incoming implements IIncomingEventStream {

		private CaptureEventStream eventStream;

		/**
		 * number of bytes to read in the next block. This is initially
		 * max_value as there is no data that has been written to the pipe.
		 */
		int bytesInNextBlock = Integer.MAX_VALUE;

		/**
		 * Constructor for the named pipe.
		 * 
		 * @param	comEndpoint		 Communication end point
		 * @param	aInputBufferSize input buffer size
		 * @throws	IOException
		 */
		public Incoming(NamedPipeCommunicationEndpoint comEndpoint, int aInputBufferSize) throws IOException {
			super(comEndpoint);
			dataIn = new NamedPipeBasedDataInput(comEndpoint.getPipeHandle(), aInputBufferSize);
		}

		/**
		 * called when the connection is closed
		 */
		protected abstract void connectionClosed();

		/**
		 * number of events available for reading from the current block
		 */
		private int remainingEvents = 0;

		/**
		 * Processes one block of data from the probe
		 */
		private void processBlock() throws IOException {
			// Callers must drain every event of a block before the next section header is read; a
			// nonzero count here means the stream position is mid-block, and reading a type byte
			// would misparse event data.
			byte sectionType;
			if (0 != remainingEvents)
				throw new RuntimeException("don't processBlock in the middle of a block");
			synchronized (dataIn) {
				sectionType = dataIn.readByte();
				bufferCount.increment(1);
				switch (sectionType) {
					// symbol section
					case 1:
						// The count prefix is read once and decremented after the test, so a count
						// of zero or less reads no entries.
						for (int i = dataIn.readInt(); i-- > 0;) {
							int token = dataIn.readInt();
							String value = dataIn.readUTF();
							// Entries are still read when READ_ONLY is set so the stream stays
							// aligned; only the table update is skipped.
							if (!READ_ONLY)
								addSymbol(token, value);
						}
						// Resetting to MAX_VALUE makes the next hasFullDataBlock read a fresh
						// length prefix before any further parsing.
						bytesInNextBlock = Integer.MAX_VALUE;
						break;
					// event section
					case 2:
						remainingEvents = dataIn.readInt();
						eventCount.increment(remainingEvents);
						// An empty event section ends the block at once; otherwise the reset waits
						// until nextEvent consumes the last event.
						if (0 == remainingEvents)
							bytesInNextBlock = Integer.MAX_VALUE;
						break;
					// location section
					case 3:
						for (int i = dataIn.readInt(); i-- > 0;) {
							int locationId = dataIn.readInt();
							int calleeClassNameToken = dataIn.readInt();
							int calleeMethodNameToken = dataIn.readInt();
							int layerToken = dataIn.readInt();
							int callerClassNameId = dataIn.readInt();
							int callerMethodNameId = dataIn.readInt();
							int callerLineNumber = dataIn.readInt();
							int layerTypeId = -1;

							// Peers below protocol version 11 send seven ints per location and no
							// layer type, so -1 stands in for it.
							if (remoteProbeProtocolVersion >= 11)
								layerTypeId = dataIn.readInt();

							if (!READ_ONLY)
								addLocation(locationId, calleeClassNameToken, calleeMethodNameToken, layerToken, callerClassNameId, callerMethodNameId, callerLineNumber, layerTypeId);
						}
						bytesInNextBlock = Integer.MAX_VALUE;
						break;
					// Any other type byte leaves the stream position unknown, so reading cannot
					// continue.
					default:
						throw new IOException("Unrecoverable protocol error - badly typed section: " + sectionType);
				}
			}
		}

		/**
		 * Overrides the function in the super class. This function always returns false
		 */
		protected boolean isLittleEndianPreferred() {
			return false;
		}

		/**
		 * Overrides the function in the super class. This function sets this type
		 * of byte order for all data reads
		 */
		protected void attemptSwitchToLittleEndian() {
			((NamedPipeBasedDataInput) dataIn).switchByteOrder(ByteOrder.LITTLE_ENDIAN);
		}

		/**
		 * Returns the metric with the Number of complete buffers in the incoming channel
		 */

		public IMonitorMetric getBufferCountMetric() {
			return bufferCount;
		}

		/**
		 * Returns the metric with the Number of bytes available in the incoming channel
		 */		
		public IMonitorMetric getBytesBufferedMetric() {
			// No byte-level buffer metric is kept for the pipe input, so this returns null.
			return null;
		}

		/**
		 *  Returns the metric with Ratio of the fullest buffer size in the incoming channel to the buffer size
		 */
		public IMonitorMetric getBufferUsageMetric() {
			return null;
		}

		/**
		 * Used to set/replace the current ICaptureEventStream
		 */

		public void setCaptureEventStream(CaptureEventStream eventStream) {
			this.eventStream = eventStream;
		}

		/**
		 * Returns the number of events available
		 * @throws	IOException
		 */
		public int getAvailableEventCount() throws IOException {
			// While a block is still being drained, no new block is read.
			if (remainingEvents > 0)
				return remainingEvents;
			// Symbol and location sections yield no events, so blocks are processed until an event
			// section with events appears or no full block is ready.
			while (0 == remainingEvents && hasFullDataBlock())
				processBlock();
			return remainingEvents;
		}
		/**
		 * Returns the Next event in the stream
		 * @throws	IOException
		 */
		
		public ICaptureEvent nextEvent() throws IOException {
			ICaptureEvent ret;
			// Calling this with no events pending is a caller error and throws, so
			// getAvailableEventCount must be checked first.
			if (0 < remainingEvents) {
				synchronized (dataIn) {
					ret = eventStream.readEvent(dataIn, remoteProbeProtocolVersion);
					--remainingEvents;
					if (0 == remainingEvents)
						bytesInNextBlock = Integer.MAX_VALUE;
				}
				// The event is still read to advance the stream, but null is returned in read-only
				// mode.
				if (READ_ONLY)
					ret = null;
			} else {
				throw new IOException("no events available");
			}
			return ret;
		}

		/**
		 * Returns boolean true if there is a full data block available for reading/processing, else false.
		 * @throws	IOException
		 */
		public boolean hasFullDataBlock() throws IOException {
			synchronized (dataIn) {
				// MAX_VALUE marks that the previous block is finished and the next int on the pipe
				// is the length of the following block.
				if (bytesInNextBlock == Integer.MAX_VALUE) {
					try {
						bytesInNextBlock = dataIn.readInt();
						((NamedPipeBasedDataInput) dataIn).bufferData(bytesInNextBlock);
					} catch (BrokenPipeException bpe) {
						// A broken pipe closes the channel and reports no data instead of
						// propagating the exception.
						connectionClosed();
						return false;
					}
				}
				// Once a length has been read and buffered, later calls return true without
				// reading again until the block is consumed.
				return true;
			}
		}

	}

	/**
	 * Extends the EventChannel.Outgoing class and overrides the
	 * required functions for creating an Outgoing channel via
	 * named pipes.
	 */
	public static class Outgoing extends EventChannel.Outgoing {

		private FilterOutputStream dataOutputStream;

		private final OutputStream socketOutputStream;

		public Outgoing(EventChannel.ProbeDetail probeDetail, int hPipe, ICurrentTime currentTime, String runId, OurByteOrder aLocalByteOrder, int aOutputBufferSize) throws IOException {

			super(new NamedPipeCommunicationEndpoint(hPipe), aLocalByteOrder, aOutputBufferSize);

			// need to close the socket if there's an exception, otherwise it
			// will leak
			try {
				socketOutputStream = socket.getOutputStream();

				// The handshake is written big-endian; the byte order can change only later
				// through attemptSwitchToLittleEndian.
				dataOutputStream = new UnsyncBigEndianDataOutputStream(socketOutputStream);
				dataOut = (DataOutput) dataOutputStream;

				clientHandShake(probeDetail, currentTime, runId);
				// Flushing here pushes the handshake onto the pipe before the constructor returns.
				flush();
			} catch (IOException e) {
				// The endpoint is closed on any failure so the pipe handle does not outlive the
				// failed constructor.
				socket.close();
				throw e;
			}
		}

		/**
		 * Flushes the data to the named pipe
		 */
		public void flush() throws IOException {
			dataOutputStream.flush();
		}

		/**
		 * This function closes the socket and sets the data outputstream to null.
		 */
		public void close() {
			super.close();
			// Any later flush on this instance throws NullPointerException.
			dataOutputStream = null;
		}

		/**
		 * Always returns false; the outgoing channel prefers big endian.
		 */
		protected boolean isLittleEndianPreferred() {
			return false; // always use Big Endian
		}

		protected void attemptSwitchToLittleEndian() {
			//Update this to little Endian to avoid the earlier big endian from the default value of OutputStream
			dataOutputStream = new UnsyncLittleEndianDataOutputStream(new BufferedOutputStream(socketOutputStream));
			dataOut = (DataOutput) dataOutputStream;
			isLittleEndian = true;
		}

		/**
		 * Retuns the host name of the current machine.
		 */
		public String getRemoteHostName() {
			try {
				InetAddress localhost = InetAddress.getLocalHost();
				String hostName = localhost.getHostName();
				// When no name is available, the textual IP address is used instead.
				if (hostName == null)
					hostName = localhost.getHostAddress(); // fall
				// back
				return hostName;
			} catch (UnknownHostException e) {
				return "Unknown-Hostname";
			}
		}
	}
}
