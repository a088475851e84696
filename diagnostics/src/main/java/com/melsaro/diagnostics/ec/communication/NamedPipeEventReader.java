package com.melsaro.diagnostics.ec.communication;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.common.win.namedpipes.NPNative;
import com.melsaro.diagnostics.common.win.namedpipes.NamedPipeCommunicationEndpoint;
import com.melsaro.diagnostics.ec.api.IDataBlockProcessor;
import com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import mercury.picocontainer.PicoContainer;

/**
 * Implements EventReader API to work via Named pipes. EventChannel uses methods
 * implemented in this class to read events and creates the channel
 */
public class NamedPipeEventReader extends BaseEventReader {

	/* File handle to the named pipe. */
	int hPipe					= -1;
	private IDataBlockProcessor dataBlockProcessor;
	private int  inBufferSize;    
	/* Event listener */
	protected EventListener eventListener;
	private PropertiesUtil prop;
	private final PicoContainer pico;

	/* Event channel on which events will come */
	protected NamedPipeEventChannel.Incoming eventChannel;

	public NamedPipeEventReader(EventListener listener, int handleToNamedPipe, int inputBufferSize, 
			SafeStringSymbolTableGen symbolTable,PropertiesUtil prop, PicoContainer pico) {
		eventListener = listener;
		hPipe = handleToNamedPipe;
		inBufferSize = inputBufferSize;
		this.prop=prop;
		this.pico=pico;
	}

	/**
	 * Creates event channel after doing the handshake with the client. As there
	 * is no need to connect to a port number for creating the event channel we
	 * use the constructor for creating the channel.
	 * @return	true if the channel is created successfully, else false
	 * @throws	IOException
	 */
	private boolean createChannel() throws IOException {
		// The endpoint wraps the handle received for this probe; the channel reads the pipe
		// through it.
		eventChannel = new IncomingEventChannel(new NamedPipeCommunicationEndpoint(hPipe), inBufferSize);
		// A successful handshake sets probeInfo through handShakeSucceeded, so a null probeInfo
		// afterwards means the handshake did not complete.
		eventChannel.initialize();
		if (null == probeInfo) {
			// The channel is dropped but the handle is left open; closeChannel then closes it
			// through the hPipe branch.
			eventChannel = null;
			return false;
		}
		return true;
	}

	/**
	 * Returns the eventChannel object to read events from.
	 * @return	Returns the current IIncomingEventStream
	 */
	public IIncomingEventStream getChannel() {
		return eventChannel;
	}

	/**
	 * Closes the named pipe.
	 */
	public void closeChannel() {
		Loggers.EVENTLISTENER.debug("closing channel");
		// Synchronized so that connectionClosed from the reading thread and an outside close do
		// not both close the channel or the handle.
		synchronized (this) {
			if (null != eventChannel) {
				// The reader is unregistered before closing so the listener stops pulling from a
				// channel that is being closed.
				eventListener.removeReader(this);
				eventChannel.close();
				eventChannel = null;
				hPipe = -1;
			} else if (hPipe != -1) {
				// This means we have just got the handle but not created a
				// eventChannel for some reason.
				try {
					NPNative.closeHandle(hPipe);
					// The handle is reset only after a successful close; if closing fails, it
					// stays set.
					hPipe = -1;
				} catch (Exception e) {
					// failure to close the handle is ignored
				}
			}
		}
	}

	/**
	 * Returns false always because there is no data polling with this.
	 * @return false
	 */
	public boolean isRegisteringForDataPulls() {
		return false;
	}

	/**
	 * Creates the channel and always returns false, as once the handshake
	 * is done there is nothing to look for.
	 * @return false
	 */
	protected boolean implRun() {
		try {
			createChannel();
		} catch (IOException e) {
			Loggers.EVENTLISTENER.warning("Error during handshake: " + e.getMessage());
			closeChannel();
		}
		// Returning false ends the run loop after one handshake attempt, whether it succeeded or
		// failed.
		return false;
	}

	/**
	 * Incoming channel that uses all the APIs that are required by the EC to
	 * work with Named pipes
	 */
	public class IncomingEventChannel extends NamedPipeEventChannel.Incoming {

		public IncomingEventChannel(NamedPipeCommunicationEndpoint comEndpoint, int aInputBufferSize) throws IOException {
			super(comEndpoint, aInputBufferSize);
		}
		
		/**
		 * Overrides handle to handle the successful handshake for named pipes
		 */
		protected void handShakeSucceeded(EventChannel.ProbeDetail probeDetail, long clockDelta, int controlPort, String runId, String probeIPs) throws IOException {
			IProbeLifeCycleListener probeLifeCycleListener = NamedPipeEventReader.this.eventListener.getProbeDataPuller();
			// A null token is passed because this reader does not take part in data pulls.
			String dataPullingToken=null;
			// The probe shares the host with the EC, so its address is taken from the local
			// machine.
			ProbeInfo.AddressDetector addressDetector = new SameHostBasedAddressDetector(probeDetail.version, Loggers.EVENTLISTENER);
			NamedPipeEventReader.this.probeInfo = probeLifeCycleListener.createProbeInfo(probeDetail, addressDetector,probeIPs,controlPort,runId,dataPullingToken,NamedPipeEventReader.this.prop);
			NamedPipeEventReader.this.probeInfo.updateProbeMediatorTime(NamedPipeEventReader.this.eventListener.getTimeManager(), clockDelta, !isProbeRegisteringForDataPulls(),NamedPipeEventReader.this.pico);
			NamedPipeEventReader.this.probeName = NamedPipeEventReader.this.probeInfo.getProbeName() + " on " + NamedPipeEventReader.this.probeInfo.getProbeHostName();
			NamedPipeEventReader.this.dataBlockProcessor = NamedPipeEventReader.this.eventListener.getDataBlockProcessor(NamedPipeEventReader.this);
			// The reader must be registered before dataBlockAvailable so the processor finds it
			// when it starts reading blocks.
			NamedPipeEventReader.this.eventListener.addReader(NamedPipeEventReader.this);
			NamedPipeEventReader.this.dataBlockProcessor.dataBlockAvailable();
		}

		/**
		 * returns the host name
		 */
		public String getRemoteHostName() {
			try {
				InetAddress localHost = InetAddress.getLocalHost();
				String hostName = localHost.getHostName();
				if (hostName == null) {
					hostName = localHost.getHostAddress(); // fall
					// back
				}
				return hostName;
			} catch (UnknownHostException e) {
				return "Unknown-Hostname";
			}
		}

		/**
		 * Delegates to the reader's addLocation
		 */
		protected MethodInfoTable.MethodData addLocation(int locationId, int calleeClassNameToken, int calleeMethodNameToken, int layerToken,
				int callerClassNameToken, int callerMethodNameToken, int callerLineNumber, int layerTypeId) {
			return NamedPipeEventReader.this.addLocation(locationId, calleeClassNameToken, calleeMethodNameToken, layerToken, callerClassNameToken, callerMethodNameToken, callerLineNumber, layerTypeId);
		}

		/**
		 * Delegates to the reader's addSymbol
		 */
		protected void addSymbol(int token, String value) {
			NamedPipeEventReader.this.addSymbol(token, value);
		}


		
		protected String getServerOID() {
			return ServerId.getId();
		}

		/**
		 * Closes the channel
		 */
		protected void connectionClosed() {
			NamedPipeEventReader.this.closeChannel();
		}

		@Override
		public List<ICaptureEvent> handleEvents() throws IOException {
			// Events are read only through getAvailableEventCount and nextEvent on this channel.
			throw new UnsupportedOperationException("handleEvents is not supported for NamedPipeEventReader");
		}
	}

	/**
	 * Overrides AddressDetector class methods and uses it for this specific case
	 * of Named pipe
	 */
	private static class SameHostBasedAddressDetector extends ProbeInfo.AddressDetector {

		private String remoteAddress;

		private boolean isLoopbackAddress;

		private final boolean isLocalAddress;

		SameHostBasedAddressDetector(String probeVersion, Logger logger) {
			super(probeVersion, logger);

			try {
				InetAddress localInetAddr = InetAddress.getLocalHost();
				remoteAddress = localInetAddr.getHostAddress();
				isLoopbackAddress = InetAddress.getLocalHost().isLoopbackAddress();
			} catch (UnknownHostException e) {

				// If the local host cannot be resolved, the loopback address is used and flagged
				// as loopback.
				remoteAddress = "127.0.0.1";
				isLoopbackAddress = true;
			}
			// A named pipe connects only processes on one machine, so the address always counts as
			// local.
			isLocalAddress = true;
		}

		/**
		 * returns the address of the local host
		 */
		public String getAddress() {
			return remoteAddress;
		}

		/**
		 * Returns true if the current adress is a loop back address.
		 */
		public boolean isLoopbackAddress() {
			return isLoopbackAddress;
		}

		/**
		 * Returns true if the superclass reports the probe on localhost, or if
		 * this is not an event simulator probe.
		 */
		public boolean isProbeOnLocalhost() {
			// Parsed as super || (!eventSimProbe && isLocalAddress); because isLocalAddress is
			// always true, this is true for every probe except event-simulator probes that the
			// superclass does not report as local.
			return super.isProbeOnLocalhost() || !eventSimProbe && isLocalAddress;
		}
	}
}
