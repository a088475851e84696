package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.data.ProbeMetadata;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.io.OutputBuffer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.serialization.DeserializerFactory;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.TypedDataInputAdapter;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

/**
 * Encapsulates the information that makes up the event channel protocol.
 */
public abstract class EventChannel {
	private static Class resourceManagerKeyClass;
	private static Class eventChannelClass;

	/**
	 * The class literal is resolved lazily through loadClass and cached in the static field. That
	 * field is declared above, so it is still null at this point and the lookup always runs once.
	 */
	private static IResourceManager resourceManager = ResourceManager.getResourceManager(resourceManagerKeyClass != null ? resourceManagerKeyClass : (resourceManagerKeyClass = loadClass("com.melsaro.diagnostics.common.util.resource.ResourceManagerKey")));

	private static String METRIC_DESCRIPTION_EVENTS = "metric.description.eventchannel.events";
	private static String METRIC_DESCRIPTION_BUFFERS = "metric.description.eventchannel.buffers";
	private static String METRIC_DESCRIPTION_EVENTS_PERCLIENT = "metric.description.eventchannel.events.perclient";

	protected static final Logger LOG = LoggerManager.getLogger(eventChannelClass != null ? eventChannelClass : (eventChannelClass = loadClass("com.melsaro.diagnostics.common.net.mediator.EventChannel")));

	//note: PROTOCOL_OUTGOING_MAGIC is expected to be version-agnostic, we use additional
	//fields in the protocol to indicate the actual version
	private static final byte[] PROTOCOL_OUTGOING_MAGIC;
	private static final byte[] PROTOCOL_INCOMING_MAGIC;

	private static final boolean SHOULD_STUB_IO = Boolean.getBoolean("STUB.IO");

	public static final int PROTOCOL_VERSION = 21;

	public static final byte STRING_ENCODING = 0x01;
	public static final byte EVENT_BUFFER = 0x02;
	public static final byte LOCATION = 0x03;

	public static final int LOCATION_SERIALIZED_SIZE = 41;

	static {
		try {
			PROTOCOL_OUTGOING_MAGIC = "com.melsaro.opal.common.io.mediator.EventChannel.Outgoing\n".getBytes("UTF-8");
			PROTOCOL_INCOMING_MAGIC = "com.melsaro.opal.common.io.mediator.EventChannel.Incoming\n".getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new InstantiationError(e.toString());
		}
	}

	protected CommunicationEndpoint socket; 

	public LongCounterMetric eventCount;

	public LongCounterMetric bufferCount;

	public static Outgoing constructBestEventChannel(ProbeDetail probeDetail, String hostName, int port, OurByteOrder outgoingByteOrder, String runId, ICurrentTime getTime, PropertiesUtil props) throws IOException {
		return constructBestEventChannel(probeDetail, hostName, port, outgoingByteOrder, runId, getTime, props,  props.getProperty("socket.send.buffer", 256*1024));
	}
	
	/**
	 * Picks the outgoing channel. With STUB.IO set, a stub that discards everything is returned
	 * and no connection is made. With force.1.2.event.channel set, the 1.2 channel is used
	 * directly. Otherwise the 1.4 channel is tried first. An IOException from it propagates to the
	 * caller, and no fallback is attempted. Any other Throwable falls back to the 1.2 channel,
	 * except ThreadDeath, which is rethrown so thread termination is not swallowed.
	 */
	public static Outgoing constructBestEventChannel(ProbeDetail probeDetail, String hostName, int port, OurByteOrder outgoingByteOrder, String runId, ICurrentTime getTime, PropertiesUtil props,  int socketSendBuffer) throws IOException {
		Outgoing ec = null;
		if (SHOULD_STUB_IO)
			ec = new StubbedOutgoing();
		else {
			boolean force12Channel = props.getProperty("force.1.2.event.channel", false);
			if (force12Channel) {
				LOG.info("Using 1.2 compatible EventChannel due to the force.1.2.event.channel property in dispatcher.properties");
			} else {
				try {
					ec = new EventChannel14.Outgoing(probeDetail, hostName, port, getTime, runId, outgoingByteOrder, socketSendBuffer);
				}
				catch (IOException e) {
					throw e;
				}
				catch (Throwable t) {
					if (t instanceof ThreadDeath)
						throw (ThreadDeath)t;
					else
						LOG.debug("Falling back to 1.2 compatible EventChannel", t);
				}
			}
		}
		if (ec != null)
			return ec;
		else
			return new EventChannel12.Outgoing(probeDetail, hostName, port, getTime, runId, outgoingByteOrder, socketSendBuffer);
	}
	
	public long getEventCount() {
		return eventCount.longValue();
	}

	public LongCounterMetric getEventMetric() {
		return eventCount;
	}

	public LongCounterMetric getBufferMetric() {
		return bufferCount;
	}

	/**
	 * called when the channel should be closed
	 */
	public void close() {
		try {
			socket.close();
		}
		catch (IOException ioe) {
			LOG.severe("IOException attempting to close event channel", ioe);
		}
	}

	protected abstract boolean isLittleEndianPreferred();

	protected abstract void attemptSwitchToLittleEndian();

	public abstract String getRemoteHostName();

	public int getRemotePort() {
		return ((SocketCommunicationEndpoint) socket).getSocket().getPort();
	}

	public abstract String toString();

	/**
	 * resolves a class by name, failing with NoClassDefFoundError if it is missing
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	protected EventChannel() {
		socket = null;
	}

	protected EventChannel(CommunicationEndpoint toSocket) {
		this.socket = toSocket;
	}

	public static abstract class Incoming extends EventChannel {
		protected static final boolean DO_NOTHING = Boolean.getBoolean("com.melsaro.opal.common.io.mediator.EventChannel.Incoming.DO_NOTHING");
		protected static final boolean READ_ONLY = Boolean.getBoolean("com.melsaro.opal.common.io.mediator.EventChannel.Incoming.READ_ONLY");

		protected int remoteProbeProtocolVersion;

		protected DataInput dataIn;

		/** reads the Thrift handshake object; set by the four-map constructor */
		private DeserializerFactoryMap handshakeDeserializerFactoryMap;

		/** whether the handshake is a Thrift probe metadata object instead of the field stream */
		private boolean objectHandshake = false;

		private boolean probeRegisteringForDataPulls = false;

		//static initialization block
		static {
			if (DO_NOTHING || READ_ONLY) {
				System.err.println();
				System.err.println("****************************************************************");
				if (READ_ONLY)
					System.err.println("*** WARNING: READ_ONLY detected - no processing will occur! ***");
				else
					System.err.println("*** WARNING: DO_NOTHING detected - no processing will occur! ***");
				System.err.println("****************************************************************");
				System.err.println();
			}
		}

		//abstract methods
		/**
		 * called to notify the subclass that the handshake has succeeded
		 * @param runId the ID of the run, or null if the probe sent none
		 */
		protected abstract void handShakeSucceeded(ProbeDetail probeDetail, long localTimeMinusRemoteTime, int verifyPort, String runId, String postAllocationTransport) throws IOException;

		protected abstract void addSymbol(int id, String value);

		protected abstract MethodInfoTable.MethodData addLocation(int id, int calleeClassNameId, int calleeMethodNameId, int layerNameId, int callerClassNameToken, int callerMethodNameToken, int callerLineNumber, int layerTypeId);

		protected abstract String getServerOID();

		/**
		 * The handshake that follows reads the probe's fields one by one from the stream (the default).
		 */
		public void createNewHandshakeHandlerStream() {
			objectHandshake = false;
		}

		/**
		 * The handshake that follows reads the probe's metadata as one Thrift object.
		 */
		public void createNewHandshakeHandlerObject() {
			objectHandshake = true;
		}

		/**
		 * @return whether the probe said in its handshake that it registers for data pulls
		 */
		public boolean isProbeRegisteringForDataPulls() {
			return probeRegisteringForDataPulls;
		}

		/**
		 * somebody should call initialize first thing
		 */
		public final void initialize() throws IOException {
			if (objectHandshake) {
				serverObjectHandShake();
			} else {
				serverHandShake();
			}
		}

		/**
		 * The Thrift handshake: after the magic, the probe sends its metadata as one object; the
		 * reply is the protocol version and the server OID.
		 */
		private void serverObjectHandShake() throws IOException {
			OutputStream os = socket.getOutputStream();
			DataOutputStream handshakeDOS = new DataOutputStream(os);
			handshakeDOS.write(PROTOCOL_INCOMING_MAGIC);
			handshakeDOS.flush();

			DeserializerFactory factory = (null == handshakeDeserializerFactoryMap) ? null
					: handshakeDeserializerFactoryMap.getService(SerializationTechnology.Thrift_ProbeMetadata);
			if (null == factory) {
				LOG.severe(new StringBuffer("No probe metadata deserializer - closing connection ").append(socket).toString());
				this.close();
				return;
			}
			final DataInput in = dataIn;
			InputStream handshakeIn = new InputStream() {
				public int read() throws IOException {
					return in.readUnsignedByte();
				}
			};
			ProbeMetadata metadata = (ProbeMetadata) factory.createAdapter(handshakeIn, null).read();

			handshakeDOS.writeInt(PROTOCOL_VERSION);
			handshakeDOS.writeUTF(getServerOID());
			handshakeDOS.flush();
			remoteProbeProtocolVersion = PROTOCOL_VERSION;

			if ("mediator_ping".equals(metadata.getVersionInfo())) {
				this.close();
				return;
			}
			probeRegisteringForDataPulls = metadata.isProbeRegisteringForDataPulls();

			String hostName = metadata.getHostname();
			if (hostName == null || hostName.length() == 0) {
				hostName = getRemoteHostName();
			}
			String probeOID = metadata.getProbeOID() != null ? metadata.getProbeOID() : metadata.getProbeName();
			long delta = CurrentTimeMillisBridge.currentTimeMillis() - metadata.getProbeTime();
			LOG.info(new StringBuffer().append("Probe ").append(metadata.getProbeName()).append(" local time is ").append(new Date(metadata.getProbeTime())).append(" Delta= ").append(delta).toString());

			eventCount = new LongCounterMetric("incoming", "events", resourceManager.getString(METRIC_DESCRIPTION_EVENTS));
			bufferCount = new LongCounterMetric("incoming", "data blocks", resourceManager.getString(METRIC_DESCRIPTION_BUFFERS));

			ProbeDetail probeDetail = new ProbeDetail(metadata.getProbeName(), metadata.getProbeType(), metadata.getProbeGroup(),
					metadata.getSystemGroup(), metadata.getVersionInfo(), probeOID, hostName);
			handShakeSucceeded(probeDetail, delta, metadata.getVerifyPort(), metadata.getRunId(), null);
		}

		//serverHandShake - we're the mediator/ server, they're client (probe)
		private void serverHandShake() throws IOException {
			OutputStream os = socket.getOutputStream();
			DataOutputStream handshakeDOS = new DataOutputStream(os);
			handshakeDOS.write(PROTOCOL_INCOMING_MAGIC);
			handshakeDOS.flush();

			//validate client compliance
			byte[] expectedOutgoing = new byte[PROTOCOL_OUTGOING_MAGIC.length];
			// readFully blocks until exactly as many bytes as the magic has arrived. A short
			// stream raises EOFException instead of returning a partial match.
			dataIn.readFully(expectedOutgoing);
			if (!Arrays.equals(expectedOutgoing, PROTOCOL_OUTGOING_MAGIC)) {
				LOG.severe(new StringBuffer("Closing non-compliant connection ").append(socket).toString());
				this.close();
				return;
			}

			//get the client's native ordering
			OurByteOrder probeOrder = OurByteOrder.read(dataIn);
			// The reply is derived from the order the probe announced, so the mediator proposes
			// the probe's own native order back.
			OurByteOrder mediatorOrder = OurByteOrder.getByteOrder(probeOrder.getByteOrder());
			//tell them our native ordering
			mediatorOrder.write(os);
			os.flush();
			//find out what 'they' think should be used
			probeOrder = OurByteOrder.read(dataIn);
			if (probeOrder != mediatorOrder) {
				LOG.info(new StringBuffer("Probe refused to use ").append(mediatorOrder.toString()).toString());
			}
			//adjust if necessary
			if (probeOrder == OurByteOrder.LITTLE_ENDIAN) {
				attemptSwitchToLittleEndian();
			}

			//check for byteOrder validity
			if (dataIn.readInt() != 1) {
				LOG.severe(new StringBuffer("Unable to handle byte ordering from the probe - ")
						.append("closing unsupported connection from ")
						.append(socket)
						.toString());
				this.close();
				return;
			}

			handshakeDOS.writeInt(PROTOCOL_VERSION);
			handshakeDOS.writeUTF(getServerOID());
			handshakeDOS.flush();

			//only leave if we run into problems
			remoteProbeProtocolVersion = dataIn.readInt();
			// Only probe protocol versions 4 through PROTOCOL_VERSION (21) are accepted. Fields
			// added in later versions are read conditionally below.
			if ((remoteProbeProtocolVersion > PROTOCOL_VERSION) ||
					(remoteProbeProtocolVersion < 4)) {
				LOG.severe(new StringBuffer()
						.append("Unsupported protocol version (")
						.append(remoteProbeProtocolVersion)
						.append(") - closing unsupported connection from ")
						.append(socket)
						.toString());
				this.close();
				return;
			}

			String probeName = dataIn.readUTF();
			String probeOID;
			// Before version 8 the probe sent no separate OID, so the probe name doubles as the
			// OID.
			if (remoteProbeProtocolVersion >= 8) {
				probeOID = dataIn.readUTF();
			} else {
				probeOID = probeName;
			}

			String versionInfo = dataIn.readUTF();
			byte probeType = dataIn.readByte();
			int verifyPort = dataIn.readInt();
			String runId = null;
			// The flag is true when the probe has no run ID. Only a false flag is followed by the
			// run ID string.
			if (!dataIn.readBoolean()) {
				runId = dataIn.readUTF();
			}

			String probeGroup, systemGroup;
			if (remoteProbeProtocolVersion >= 9) {
				probeGroup = dataIn.readUTF();
			} else {
				probeGroup = "Default";
			}

			if (remoteProbeProtocolVersion >= 12) {
				systemGroup = dataIn.readUTF();
			} else {
				systemGroup = "Default";
			}

			String hostName = null;
			if (remoteProbeProtocolVersion >= 10) {
				hostName = dataIn.readUTF();
			} else {
				hostName = getRemoteHostName();
			}
			//if they sent us something seemingly useless, let's use what the mediator know then
			if (hostName == null || hostName.length() == 0) {
				hostName = getRemoteHostName();
			}

			long probeTime = dataIn.readLong();

			if (remoteProbeProtocolVersion >= 5) {
				boolean debugMode = dataIn.readBoolean();
				if (debugMode) {
					//put a protocol trace in place for debugging
					LOG.severe(new StringBuffer()
					.append("EventChannel DEBUG mode enabled upon request of ").append(probeName)
					.append(" - '").append(versionInfo)
					.append("' / ").append(probeType)
					.toString());
					// The trace adapter is installed only after all handshake fields are read, so
					// it affects only the data that follows.
					dataIn = new TypedDataInputAdapter(dataIn);
				}
			}

			// A ping connection completes the handshake only to prove the mediator answers. It is
			// closed before any metrics are created or the subclass is notified.
			if (versionInfo.equals("mediator_ping")) {
				this.close();
				return;
			}

			// Positive when the probe's clock lags the mediator's. For example, local 1,000,500
			// and probe 1,000,000 give a delta of 500 ms. The delta is passed on as
			// localTimeMinusRemoteTime.
			long delta = CurrentTimeMillisBridge.currentTimeMillis() - probeTime;
			LOG.info(new StringBuffer().append("Probe ").append(probeName).append(" local time is ").append(new Date(probeTime)).append(" (").append(probeTime).append(") Delta= ").append(delta).toString());

			eventCount = new LongCounterMetric("incoming", "events", resourceManager.getString(METRIC_DESCRIPTION_EVENTS));
			bufferCount = new LongCounterMetric("incoming", "data blocks", resourceManager.getString(METRIC_DESCRIPTION_BUFFERS));

			ProbeDetail probeDetail = new ProbeDetail(probeName, probeType, probeGroup, systemGroup, versionInfo, probeOID, hostName);

			//onto the next 'level'
			handShakeSucceeded(probeDetail, delta, verifyPort, runId, null);
		}

		public void close() {
			super.close();
		}

		public String toString() {
			return new StringBuffer("EventChannel.Incoming ")
			.append(socket.toString())
			.toString();
		}

		public boolean isClosed() {
			return socket.isClosed();
		}

		public Incoming() {
		}

		public Incoming(CommunicationEndpoint toSocket) {
			super(toSocket);
		}

		public Incoming(CommunicationEndpoint toSocket, StreamEncoderFactoryMap streamEncoderFactoryMap, StreamDecoderFactoryMap streamDecoderFactoryMap, DeserializerFactoryMap deserializerFactoryMap) {
			super(toSocket);
			this.handshakeDeserializerFactoryMap = deserializerFactoryMap;
		}
	}

	public static abstract class Outgoing extends EventChannel {
		protected String socketString;
		protected DataOutput dataOut;
		protected OurByteOrder byteOrder;

		private int eventsPerBuffer = 20;

		protected boolean isLittleEndian = false;

		protected int mediatorVersion;

		private String mediatorOID = null;

		/**
		 * The probe side of the handshake. Writes and reads must stay in the exact order that
		 * Incoming.serverHandShake expects. The 60 second read timeout keeps a silent mediator
		 * from blocking the probe forever.
		 */
		protected void clientHandShake(ProbeDetail probeDetail, ICurrentTime getTime, String runId) throws IOException {
			//send the client magic
			dataOut.write(PROTOCOL_OUTGOING_MAGIC);
			byteOrder.write(dataOut);
			this.flush();
			socket.setTimeout(60000);

			//get the server magic
			DataInputStream is = new DataInputStream(socket.getInputStream());
			byte[] expectedIncoming = new byte[PROTOCOL_INCOMING_MAGIC.length];
			is.readFully(expectedIncoming);

			if (!Arrays.equals(expectedIncoming, PROTOCOL_INCOMING_MAGIC)) {
				//blow back
				LOG.severe(new StringBuffer("Closing non-compliant connection ").append(socket).toString());
				this.close();
				return;
			}

			//read (and ignore) the server's preference
			OurByteOrder.read(is);

			//switch if our own order is not big endian
			if (byteOrder != OurByteOrder.BIG_ENDIAN) {
				attemptSwitchToLittleEndian();
			}

			//send the mediator who we'll listen to
			byteOrder.write(dataOut);
			//byte order check value
			dataOut.writeInt(1);
			this.flush();

			mediatorVersion = is.readInt();

			// Negotiates down to the mediator's version when that version is known to be
			// compatible.
			int probeVersion = getProbeVersion(PROTOCOL_VERSION, mediatorVersion);

			// Read Mediator OID
			if (mediatorVersion >= 15) {
				mediatorOID = is.readUTF();
			}

			dataOut.writeInt(probeVersion);                     //probe version
			dataOut.writeUTF(probeDetail.probeId);              //probe ID
			// Each optional field is written only for mediator versions that read it. This keeps
			// the stream aligned with older servers.
			if (mediatorVersion >= 8) {
				dataOut.writeUTF(probeDetail.registeredOID);    //probe OID
			}
			dataOut.writeUTF(probeDetail.version);              //probe version info
			dataOut.writeByte(probeDetail.probeType);           //probe type
			// Defaults to 0 when the system property is absent.
			Integer verifyPort = Integer.getInteger("com.melsaro.opal.common.io.mediator.verifyPort", 0);
			dataOut.writeInt(verifyPort);                       //real time verify port
			if (runId == null) {
				dataOut.writeBoolean(true);
			} else {
				dataOut.writeBoolean(false);
				dataOut.writeUTF(runId);
			}
			if (mediatorVersion >= 9) {
				dataOut.writeUTF(probeDetail.probeGroup);       //probe group
			}
			if (mediatorVersion >= 12) {
				dataOut.writeUTF(probeDetail.systemGroup);      //probe system group
			}
			if (mediatorVersion >= 10) {
				dataOut.writeUTF(probeDetail.hostName);         //probe host name
			}

			dataOut.writeLong(getTime.currentTimeMillis());     //probe time
			dataOut.writeBoolean(false);                        //debug off / on
			this.flush();

			eventCount = new LongCounterMetric(new StringBuffer().append(probeDetail.probeId).append(" Client").toString(), "channel events", resourceManager.getString(METRIC_DESCRIPTION_EVENTS_PERCLIENT));
		}

		public int getMediatorVersion() {
			return mediatorVersion;
		}

		public String getMediatorOID() {
			return mediatorOID;
		}

		/**
		 * Returns the version the probe announces. If the mediator is newer, the probe keeps its
		 * own. If it is older but at least 7, the probe lowers to match; for example, mediator 12
		 * gives 12. Below 7 the probe keeps 21 and only logs.
		 */
		private int getProbeVersion(int probeVersion, int mediatorVersion) {
			//means that we're an older version than the mediator
			if (mediatorVersion > probeVersion) {
				LOG.info(new StringBuffer().append("Server protocol v")
						.append(mediatorVersion)
						.append(" in backward compatibility mode to support us on v")
						.append(PROTOCOL_VERSION)
						.toString());
			}
			//means that we're a newer version than the mediator
			else if (mediatorVersion < probeVersion) {
				//check for known pairing support
				boolean versionsOk = true;
				if (mediatorVersion < 7) {
					versionsOk = false;
				}

				if (!versionsOk) {
					LOG.severe(new StringBuffer().append("Server using protocol v")
							.append(mediatorVersion)
							.append(", we're using v")
							.append(PROTOCOL_VERSION)
							.append(": This probably won't work.  (Trying anyway)")
							.toString());
					//don't ACTUALLY lower our version if we don't think we can support them
				}
				else {
					LOG.info(new StringBuffer("Probe protocol v")
							.append(PROTOCOL_VERSION)
							.append(" in backward compatibility mode to support mediator on v")
							.append(mediatorVersion)
							.toString());
					probeVersion = mediatorVersion;
				}
			}
			return probeVersion;
		}

		/**
		 * sends a string encoding
		 * @param str the string to send down
		 */
		public void sendStringEncoding(int tokenCookie, String str) throws IOException {
			serializeStringEncoding(dataOut, tokenCookie, str);
		}

		/**
		 * writeUTF carries a 2-byte length, so the encoded string must fit under 0xfffd (65533)
		 * bytes. The string is first cut to 65433 characters. If the UTF-8 form is still too
		 * large, it is cut progressively shorter, down to a fixed placeholder text.
		 */
		public void serializeStringEncoding(DataOutput out, int tokenCookie, String str) throws IOException {
			//if the string is too long, be clever...
			final int MAX_ENCODABLE = 0xfffd;

			if (str.length() > (MAX_ENCODABLE - 100)) {
				str = str.substring(0, MAX_ENCODABLE - 100);
			}

			byte[] utfBytes;
			utfBytes = StringByteEncoder.getUtf8Bytes(str);
			if (utfBytes.length > MAX_ENCODABLE) {
				str = str.substring(0, 10822);
				utfBytes = StringByteEncoder.getUtf8Bytes(str);
				if (utfBytes.length > MAX_ENCODABLE) {
					str = str.substring(0, 1000);
					utfBytes = StringByteEncoder.getUtf8Bytes(str);
					if (utfBytes.length > MAX_ENCODABLE) {
						str = "[Encoded string too long]";
						utfBytes = StringByteEncoder.getUtf8Bytes(str);
					}
				}
			}

			//prefix the string with the record length, type, version and its cookie
			out.writeInt(11 + utfBytes.length);        //1 byte type code, 4 byte version, 4 byte cookie, 2 byte string length and the string
			out.writeByte(STRING_ENCODING);            //record type
			out.writeInt(1);                           //per buffer data stream version
			out.writeInt(tokenCookie);
			// An OutputBuffer takes the already encoded bytes directly, which avoids encoding the
			// string a second time.
			if (out instanceof OutputBuffer) {	// write bytes as is to avoid 2 string conversion
				((OutputBuffer) out).writePreserializedString(utfBytes);
			} else {
				out.writeUTF(str);
			}
		}

		public void sendLocationData(int locationId, int calleeClassNameId, int calleeMethodNameId, int layerNameId, int callerClassNameToken, int callerMethodNameToken, int callerLineNumber, int layerTypeId) throws IOException {
			serializeLocationData(dataOut, locationId, calleeClassNameId, calleeMethodNameId, layerNameId, callerClassNameToken, callerMethodNameToken, callerLineNumber, layerTypeId);
		}

		public void serializeLocationData(DataOutput out, int locationId, int calleeClassNameId, int calleeMethodNameId, int layerNameId, int callerClassNameToken, int callerMethodNameToken, int callerLineNumber, int layerTypeId) throws IOException {
			// 37 = 1 type byte + 4 version bytes + 8 ints of 4 bytes. Mediators below version 11
			// do not read layerTypeId, so their size is 33.
			int size = 37; /* 1 byte type code, 4 byte version, 8 ints */

			if (mediatorVersion < 11)
				size -= 4;

			out.writeInt(size); /* length */

			out.writeByte(LOCATION);                        //record type
			out.writeInt(1);                                //data format version

			out.writeInt(locationId);                       //location id
			out.writeInt(calleeClassNameId);                //symbol cookie
			out.writeInt(calleeMethodNameId);               //symbol cookie
			out.writeInt(layerNameId);                      //symbol cookie
			out.writeInt(callerClassNameToken);             //symbol cookie
			out.writeInt(callerMethodNameToken);            //symbol cookie
			out.writeInt(callerLineNumber);                 //int

			// Must use the same version test as the size adjustment above, or the declared length
			// and the bytes written will disagree.
			if (mediatorVersion >= 11)
				out.writeInt(layerTypeId);
		}

		/**
		 * flushes the buffered data to the Outgoing connection
		 */
		public abstract void flush() throws IOException;

		public boolean isClosed() {
			// close nulls dataOut, so a null dataOut marks this channel as closed.
			return dataOut == null;
		}

		public void close() {
			super.close();
			dataOut = null;
		}

		/**
		 * Protocol hooks...
		 */
		public void sendSerializedBuffer(byte[] serializedBytes, int offset, int length) throws IOException {
			dataOut.write(serializedBytes, offset, length);
		}

		public void sendSerializedEvents(int eventCount, byte[] serializedBytes, int serializedBytesOffset, int serializedBytesLength) throws IOException {
			// The length covers the type byte and the count, 5 bytes, plus the payload. For
			// example, a 100-byte buffer gives 105.
			dataOut.writeInt(1 + 4 + serializedBytesLength); //1 byte type code (2), 4 byte event count, and the buffer
			dataOut.writeByte(EVENT_BUFFER);                  //1 byte data type code
			dataOut.writeInt(eventCount);                     //4 byte count of serialized events to follow
			sendSerializedBuffer(serializedBytes, serializedBytesOffset, serializedBytesLength); //and the buffer
		}

		/**
		 * returns a fairly optimal DataOutput to use to serialize events.
		 * @param baos the OutputStream to use to 'back' the DataOutput
		 * @return a little or big endian DataOutput matching the channel's byte order
		 */
		public DataOutput constructSerializationDataOutput(OutputStream baos) {
			// Events must be serialized in the byte order negotiated for the channel, or the
			// mediator will misread them.
			if (isLittleEndian) {
				return new UnsyncLittleEndianDataOutputStream(baos);
			} else {
				return new UnsyncBigEndianDataOutputStream(baos);
			}
		}

		public String toString() {
			return new StringBuffer().append("EventChannel.Outgoing")
			.append("(").append(isLittleEndian ? "LE" : "BE").append(") ")
			.append(socketString)
			.toString();
		}

		public Outgoing(CommunicationEndpoint toSocket, OurByteOrder byteOrder, int sendBuffer) {
			super(toSocket);
			this.byteOrder = byteOrder;

			// Failure to set the send buffer size is ignored, and the platform default stays in
			// effect.
			try {
				toSocket.setSendBufferSize(sendBuffer);
			}
			catch (IOException se) {
			}

			socketString = toSocket.toString();
		}
	}

	public static class StubbedOutgoing extends EventChannel.Outgoing {
		/**
		 * returns the string representation of this event channel.
		 */
		public String toString() {
			return "Stubbed outgoing channel.";
		}

		protected boolean isLittleEndianPreferred() {
			return true;
		}

		protected void attemptSwitchToLittleEndian() {
			// Don't care ...
		}

		public String getRemoteHostName() {
			return "SomeDumbHost";
		}

		public void sendSerializedEvents(int eventCount, byte[] serializedBytes, int serializedBytesOffset, int serializedBytesLength) throws IOException {
		}

		protected void clientHandShake(String probeName, String versionInfo, byte probeType) throws IOException {
		}

		public void serializeStringEncoding(DataOutput out, int tokenCookie, String str) throws IOException {
		}

		/**
		 * discards the event
		 */
		public void sendSingleEventWithoutFlush(ICaptureEvent evt) throws IOException {
		}

		public void serializeLocationData(DataOutput out, int locationId, int calleeClassNameId, int calleeMethodNameId, int layerNameId, int callerClassNameToken, int callerMethodNameToken, int callerLineNumber, int layerTypeId) throws IOException {
		}

		/**
		 * nothing is buffered, so there is nothing to flush
		 */
		public void flush() throws IOException {
		}

		public boolean isClosed() {
			return false;
		}

		public void close() {
		}

		/**
		 * Protocol hooks...
		 */
		public void sendSerializedBuffer(byte[] serializedBytes, int offset, int length) throws IOException {
		}

		/**
		 * Fake channel that stubs everything but understands the protocol outgoing...
		 */
		public StubbedOutgoing() {
			// An unconnected socket satisfies the superclass constructor. The stub overrides every
			// I/O method, so the socket is never used for transfer.
			super(new SocketCommunicationEndpoint(new Socket() {
				//unconnected stub socket
				{ init(); }

				private final void init() {
				}

			}), OurByteOrder.BIG_ENDIAN, 262144);
		}
	}

	public static class ProbeDetail {
		public String probeId;
		public byte probeType;
		public String probeGroup;
		public String systemGroup;
		public String version;
		public String registeredOID;
		public String hostName;
		public String serviceName;

		public ProbeDetail(String probeId, byte probeType, String probeGroup, String systemGroup, String version, String registeredOID, String hostName) {
			this.probeId = probeId;
			this.probeType = probeType;
			this.probeGroup = probeGroup;
			this.systemGroup = systemGroup;
			this.version = version;
			this.registeredOID = registeredOID;
			this.hostName = hostName;
			// A null host name is stored as an empty string, so later writeUTF calls never receive
			// null.
			if (hostName == null) {
				this.hostName = "";
			}
		}
	}
}
