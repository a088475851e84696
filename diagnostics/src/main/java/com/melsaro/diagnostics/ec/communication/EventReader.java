/*
 * Serves one probe connection. implRun builds an IncomingEventChannel on the accepted socket,
 * picks thrift or stream handlers from the USE_THRIFT environment variable or the
 * event.channel.thrift property, and runs the handshake. On success handShakeSucceeded builds the
 * ProbeInfo, opens an optional raw copy file of the stream, registers the reader with the event
 * listener and signals complete data blocks to a processor. From then on IOThread calls doNBIO
 * each time the socket is readable to pull bytes into the channel buffer. When the buffer fills,
 * the channel drops read interest until a worker calls bufferNotFull, and the length of that stall
 * goes into the buffer-full metrics. closeChannel tears down the channel and log file, or only the
 * bare socket if no channel exists.
 */
package com.melsaro.diagnostics.ec.communication;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.io.ByteBufferDataOutputStream;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongSampleAverage;
import com.melsaro.diagnostics.common.modules.monitoring.MaxValueMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MinValueMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.monitoring.StdDevMetric;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.mediator.EventChannel14;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.mediator.NBIOIncomingEventChannel14;
import com.melsaro.diagnostics.common.net.mediator.SocketCommunicationEndpoint;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IDataBlockProcessor;
import com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import mercury.picocontainer.PicoContainer;

/**
 * This class reads events from a socket channel.
 *
 * To facilitate both nio and blocking operation, events are read directly
 * into a preallocated buffer.  This allows the underlying read operation to
 * be moved into an nio selector thread.
 *
 * Each reader handle reading for a particular probe.
 */
public class EventReader extends BaseEventReader
{

    /**
     * Shared lookup for the localized metric descriptions whose keys are the METRIC_DESCRIPTION
     * constants below.
     */
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    /**
     * whether the current setup is THRIFT
     */
    protected boolean isThrift = false;
    
    ////////////////////////////Metrics//////////////////////////////////////////

    private static final String METRIC_DESCRIPTION_BYTE_RATE = "metric.description.eventreader.byte.rate";
    /**
     * Resource keys resolved through resourceManager when addMetrics builds the matching metrics.
     */
    private static final String METRIC_DESCRIPTION_BUFFER_RATE =  "metric.description.eventreader.buffer.rate";
    private static final String METRIC_DESCRIPTION_EVENT_RATE = "metric.description.eventreader.event.rate";
    private static final String METRIC_DESCRIPTION_READ_RATE = "metric.description.eventreader.read.rate";
    private static final String METRIC_DESCRIPTION_BUFFER_FULL_COUNT = "metric.description.eventreader.buffer.full.count";
    private static final String METRIC_DESCRIPTION_BUFFER_FULL_TIME_TOTAL = "metric.description.eventreader.buffer.full.time.total";
    private static final String METRIC_DESCRIPTION_BUFFER_FULL_TIME_MAX = "metric.description.eventreader.buffer.full.time.max";
    private static final String METRIC_DESCRIPTION_BUFFER_FULL_TIME_MIN = "metric.description.eventreader.buffer.full.time.min";

    private static final String METRIC_DESCRIPTION_BUFFER_FULL_TIME_PERCENT = "metric.description.eventreader.buffer.full.time.percent";
    private static final String METRIC_DESCRIPTION_BUFFER_FULL_TIME_STDDEV = "metric.description.eventreader.buffer.full.time.stddev";

    ////////////////

    protected EventListener eventListener;

    /**
     * Raw socket of the accepted connection; IOThread registers it with its selector, and
     * closeChannel closes it directly only when no event channel exists.
     */
    protected SocketChannel socket;

    /**
     * Owned by IOThread: set the first time the reader is registered for reads, switched between
     * read interest and none as the buffer fills and drains, and cleared by removeReader.
     */
    protected SelectionKey selectionKey;

    /**
     * Capacity handed to IncomingEventChannel when createChannel builds it.
     */
    private int bufferSize;

    /**
     * Rate metrics derived from the channel's counters in addMetrics; each stays null until added
     * and is set back to null by removeMetrics, so it is removed only once.
     */
    private IMonitorMetric eventRateMetric;
    private IMonitorMetric byteRateMetric;
    private IMonitorMetric readRateMetric;
    private IMonitorMetric bufferRateMetric;
    /**
     * Buffer-full statistics, fed by IncomingEventChannel.bufferFull and bufferNotFull; they exist
     * only between addMetrics and removeMetrics.
     */
    protected LongCounterMetric bufferFullCountMetric;
    private LongCounterMetric bufferFullTimeTotalMetric;
    private MaxValueMetric bufferFullTimeMaxMetric;
    private MinValueMetric bufferFullTimeMinMetric;
    private LongSampleAverage bufferFullTimePercentMetric;
    private StdDevMetric bufferFullTimeStdDevMetric;

    /**
     * Used to make a copy of all the incoming data on the stream.
     * <p/>
     * Only working with data from the handshake message on, but should be
     * enough to debug problems with the incoming data.
     */
    private ByteBufferDataOutputStream dataStreamLogger;

    /**
     * Read for the thrift switch and passed on when the probe info is created.
     */
    private PropertiesUtil prop;

    /**
     * Passed to ProbeInfo.updateProbeMediatorTime after the handshake.
     */
    private final PicoContainer pico;

    /**
     * Null until implRun creates it, and null again after closeChannel or after a handshake that
     * yields no probe info; methods such as getEventCount and configureBlocking expect it to be
     * set.
     */
    protected IncomingEventChannel eventChannel;

    /**
     * The three factory maps are kept only to be handed to the IncomingEventChannel superclass
     * constructor.
     */
    private StreamEncoderFactoryMap streamEncoderFactoryMap;

    private StreamDecoderFactoryMap streamDecoderFactoryMap;

    private DeserializerFactoryMap deserializerFactoryMap;

    /**
     * Constructs an event reader from a socket channel
     */
    public EventReader(
            EventListener eventListener, SocketChannel socket, int bufferSize,
            SafeStringSymbolTableGen symbolTable, PropertiesUtil prop, PicoContainer pico,
            final StreamEncoderFactoryMap streamEncoderFactoryMap,
            final StreamDecoderFactoryMap streamDecoderFactoryMap,
            final DeserializerFactoryMap deserializerFactoryMap
    )
            throws IOException
    {

        // Only stores collaborators; the channel and handshake are deferred to implRun, so
        // construction does no socket I/O.
        this.eventListener = eventListener;
        this.socket = socket;
        this.bufferSize = bufferSize;
        this.prop = prop;
        this.pico = pico;
        this.streamEncoderFactoryMap = streamEncoderFactoryMap;
        this.streamDecoderFactoryMap = streamDecoderFactoryMap;
        this.deserializerFactoryMap = deserializerFactoryMap;
    }

    protected void setCaptureEventStream(CaptureEventStream eventStream)
    {
        // Requires a live channel, i.e. after implRun has created it and before closeChannel.
        eventChannel.setCaptureEventStream(eventStream);
    }

    /**
     * Must run after a successful handshake, because it registers everything under probeInfo and
     * reads the channel's counters. Byte and read counters may be absent on the channel and get a
     * rate companion only when present. Event and buffer counters are always registered, each with
     * a RateMetric wrapped around it, and the event rate is also published on probeInfo.
     */
    protected void addMetrics(IMonitor monitor)
    {
        if (null != eventChannel.getByteMetric()) {
            monitor.addMetric(probeInfo, eventChannel.getByteMetric());
            byteRateMetric = new RateMetric(eventChannel.getByteMetric(),resourceManager.getString(METRIC_DESCRIPTION_BYTE_RATE));
            monitor.addMetric(probeInfo, byteRateMetric);
        }

        if (null != eventChannel.getReadMetric()) {
            monitor.addMetric(probeInfo, eventChannel.getReadMetric());
            readRateMetric = new RateMetric(eventChannel.getReadMetric(),resourceManager.getString(METRIC_DESCRIPTION_READ_RATE));
            monitor.addMetric(probeInfo, readRateMetric);
        }
        monitor.addMetric(probeInfo, eventChannel.getEventMetric());
        eventRateMetric = new RateMetric(eventChannel.getEventMetric(),resourceManager.getString(METRIC_DESCRIPTION_EVENT_RATE));
        monitor.addMetric(probeInfo, eventRateMetric);
        probeInfo.eventRate = eventRateMetric;
        monitor.addMetric(probeInfo, eventChannel.getBufferMetric());
        bufferRateMetric = new RateMetric(eventChannel.getBufferMetric(),resourceManager.getString(METRIC_DESCRIPTION_BUFFER_RATE));
        monitor.addMetric(probeInfo, bufferRateMetric);

        // The buffer-full metrics start empty here and change only through
        // IncomingEventChannel.bufferFull and bufferNotFull.
        bufferFullCountMetric = new LongCounterMetric("Buffer Full", "count",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_COUNT));
        monitor.addMetric(probeInfo, bufferFullCountMetric);

        bufferFullTimeTotalMetric = new LongCounterMetric("Buffer Full Time", "total",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_TIME_TOTAL));
        monitor.addMetric(probeInfo, bufferFullTimeTotalMetric);

        bufferFullTimeMaxMetric = new MaxValueMetric("Buffer Full Time", "max",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_TIME_MAX));
        monitor.addMetric(probeInfo, bufferFullTimeMaxMetric);

        bufferFullTimeMinMetric = new MinValueMetric("Buffer Full Time", "min",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_TIME_MIN));
        monitor.addMetric(probeInfo, bufferFullTimeMinMetric);

        bufferFullTimePercentMetric = new LongSampleAverage("Buffer Full Time", "%",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_TIME_PERCENT));
        monitor.addMetric(probeInfo, bufferFullTimePercentMetric);

        bufferFullTimeStdDevMetric = new StdDevMetric("Buffer Full Time", "standard deviation",resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_TIME_STDDEV));
        monitor.addMetric(probeInfo, bufferFullTimeStdDevMetric);
    }

    protected void removeMetrics(IMonitor monitor)
    {
        // Undoes addMetrics: each branch removes a channel counter together with its rate
        // companion and nulls the companion, so a repeated call removes nothing twice.
        if (null != byteRateMetric) {
            monitor.removeMetric(probeInfo, eventChannel.getByteMetric());
            monitor.removeMetric(probeInfo, byteRateMetric);
            byteRateMetric = null;
        }
        if (null != readRateMetric) {
            monitor.removeMetric(probeInfo, eventChannel.getReadMetric());
            monitor.removeMetric(probeInfo, readRateMetric);
            readRateMetric = null;
        }
        if (null != eventRateMetric) {
            monitor.removeMetric(probeInfo, eventChannel.getEventMetric());
            monitor.removeMetric(probeInfo, eventRateMetric);
            eventRateMetric = null;
        }
        if (null != bufferRateMetric) {
            monitor.removeMetric(probeInfo, eventChannel.getBufferMetric());
            monitor.removeMetric(probeInfo, bufferRateMetric);
            bufferRateMetric = null;
        }
        // bufferUsageMetric was attached to probeInfo in handShakeSucceeded, so it is removed here
        // as well.
        if (null != probeInfo.bufferUsageMetric) {
            monitor.removeMetric(probeInfo, probeInfo.bufferUsageMetric);
            probeInfo.bufferUsageMetric = null;
        }
        if (null != bufferFullCountMetric) {
            monitor.removeMetric(probeInfo, bufferFullCountMetric);
            bufferFullCountMetric = null;
        }
        // The five buffer-full-time metrics are created together in addMetrics, so the null check
        // on the total stands for all of them.
        if (null != bufferFullTimeTotalMetric) {
            monitor.removeMetric(probeInfo, bufferFullTimeTotalMetric);
            monitor.removeMetric(probeInfo, bufferFullTimeMaxMetric);
            monitor.removeMetric(probeInfo, bufferFullTimeMinMetric);
            monitor.removeMetric(probeInfo, bufferFullTimePercentMetric);
            monitor.removeMetric(probeInfo, bufferFullTimeStdDevMetric);
            bufferFullTimeTotalMetric = null;
        }
    }

    /**
     * Fills the buffer with inbound data, then processes all complete
     * events.
     * Called from the NIO thread
     */
    protected synchronized void doNBIO()
    {
        // Synchronized with closeChannel, so a read never overlaps the channel being torn down; a
        // null channel means the reader is already closed, and the ready event is ignored.
        if (null != eventChannel) {
            try {
                 // Copies the available socket bytes into the channel buffer and, when
                 // dataStreamLogger is not null, also writes them to the raw data file.
                 eventChannel.bufferData(dataStreamLogger);
            }
            catch (EOFException eof) {
                // End of stream means the probe disconnected, so the channel is closed without a
                // warning.
                closeChannel();
            }
            catch (IOException ioe) {
                Loggers.EVENTLISTENER.warning("Probe: " + getProbeInfo() + ": error reading probe data: " + ioe.getMessage());
                closeChannel();
            }
        }
    }

    /**
     * Creates the channel and reads the handshake.
     * @return - true if the handshake produced probe info, false otherwise
     */
    private boolean createChannel() throws IOException
    {

        // The channel wraps the blocking Socket behind the SocketChannel and receives the
        // configured buffer size.
        eventChannel = new IncomingEventChannel(new SocketCommunicationEndpoint(socket.socket()), bufferSize);

        // Thrift mode is chosen when this variable parses as true (case-insensitive "true"; unset
        // counts as false) or when the event.channel.thrift property is true; either one is
        // enough.
        String useThrift = System.getenv("USE_THRIFT");

        Loggers.COMMON.info("useThrift system env " + useThrift);

        boolean useThriftProp = prop.getProperty("event.channel.thrift", false);

        Loggers.COMMON.info("useThriftProp property " + useThriftProp);

        if (Boolean.parseBoolean(useThrift) || useThriftProp) {

            // Read later by handShakeSucceeded, which skips the stream-mode check for an already
            // complete data block.
            isThrift = true;

            //Handler for Objects in the thrift protocol
            eventChannel.createNewBufferedDataObjectHandler();
            //Reader for the HandShake Object in the thrift protocol
            eventChannel.createNewHandshakeHandlerObject();

        } else {
            //Handler for the stream from the previous protocol
            eventChannel.createNewBufferedDataHandlerStreamReader();
            //Reader for the HandShake object from the previous protocol
            eventChannel.createNewHandshakeHandlerStream();
        }

        // Runs the handshake with the handlers chosen above; a successful one calls
        // handShakeSucceeded, which sets probeInfo.
        eventChannel.initialize();

        // probeInfo is only set by a successful handshake, so a null here means initialize()
        // returned without one; the channel is dropped so the caller closes the raw socket.
        if (null == probeInfo) {
            eventChannel = null;
            return false;
        } else {
            return true;
        }
    }

    private void createDataStreamLogger() throws IOException
    {
        // The file name is <probe>_on_<host>.data, with a counter added before the extension while
        // that name is taken. Example: probe p on host h tries p_on_h.data, then p_on_h1.data,
        // then p_on_h2.data, stopping at the first name that does not exist.
        if (null != eventListener.dataStreamLogDirectory) {
            String baseName = eventListener.dataStreamLogDirectory + "/" +
                    probeInfo.getProbeName() +
                    "_on_" +
                    probeInfo.getProbeHostName();
            File dataStreamLogFile = new File(baseName + ".data");
            int counter = 0;
            while (dataStreamLogFile.exists()) {
                counter++;
                dataStreamLogFile = new File(baseName + counter + ".data");
            }
            File logDirectory = new File(eventListener.dataStreamLogDirectory + "/");
            // Probe and host names come from the handshake, so the resolved path must stay inside
            // the log directory; otherwise this reader logs nothing rather than writing elsewhere.
            if (!isInsideDirectory(logDirectory, dataStreamLogFile)) {
                Loggers.EVENTLISTENER.warning(probeName + " data stream not logged: " + dataStreamLogFile.getPath() + " is not inside " + logDirectory.getPath());
                dataStreamLogger = null;
                return;
            }
            // The file stream now belongs to dataStreamLogger, which closeChannel closes.
            dataStreamLogger = new ByteBufferDataOutputStream(new FileOutputStream(dataStreamLogFile).getChannel());

            Loggers.EVENTLISTENER.info(probeName + " data stream logged to " + dataStreamLogFile.getPath());
        } else {
            dataStreamLogger = null;
        }
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException
    {
        // Uses canonical paths, so ".." segments and symbolic links are resolved before comparing.
        String base = directory.getCanonicalPath();
        // The trailing separator makes the prefix test exact. With base /logs, /logs/x.data
        // passes, while /logs2/x.data fails because it does not start with /logs/.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the event channel generated by the reader
     */
    @Override
    public IIncomingEventStream getChannel()
    {
        return eventChannel;
    }

    /**
     * Shutdown the communications channel.
     */
    @Override
    public void closeChannel()
    {
        // The reader's monitor is shared with doNBIO and is reentrant, which matters because
        // IncomingEventChannel.close calls back into this method. With a channel, the reader
        // leaves the listener, the channel is closed and the log file is closed with errors
        // ignored. Without one (before the handshake or after one that failed), only the raw
        // socket is closed.
        synchronized (this) {
            if (null != eventChannel) {
                eventListener.removeReader(this);
                eventChannel.close();
                eventChannel = null;
                if (dataStreamLogger != null) {
                    try {
                        dataStreamLogger.close();
                    }
                    catch (Exception e) {
                    }
                }
            } else {
                if (null != socket) {
                    try {
                        socket.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Whether the probe connected to this reader is registering for data pulls.
     * This must be called after the channel was initialized, i.e., the handshake was performed.
     *
     * @throws IllegalStateException - if called before the channel was initialized
     */
    @Override
    public boolean isRegisteringForDataPulls()
    {
        if (null == eventChannel) {
            throw new IllegalStateException();
        }
        return eventChannel.isProbeRegisteringForDataPulls();
    }

    /**
     * Connects to the probe, and channels incoming data to the handler.
     */
    public boolean implRun()
    {
        // Only the first call does work, building the channel and running the handshake; later
        // calls find the channel set and return at once. A handshake that ends without probe info
        // leaves eventChannel null, so the closeChannel call closes the bare socket.
        try {
            if (null == eventChannel) {
                if (!createChannel()) {
                    closeChannel();
                }
            }
            // Every handled outcome returns false, success included; only the unexpected
            // RuntimeException path returns true, and that path leaves the connection open.
            return false;
        }
        catch (EOFException eofe) {
            // A set probeInfo shows the handshake got far enough to identify the probe; otherwise
            // only the remote address is logged, or "unknown" when the socket gives none.
            if (null != probeInfo) {
                Loggers.EVENTLISTENER.log(3, "probe " + probeInfo.getProbeName() + " on " + probeInfo.getProbeHostName() + " closed connection during handshake");
            } else {
                InetAddress remoteAddress = null;
                if (socket != null && socket.socket() != null) {
                    remoteAddress = socket.socket().getInetAddress();
                }
                Loggers.EVENTLISTENER.log(3, "unknown probe closed connection before handshake completed: " + ((remoteAddress != null) ? remoteAddress.toString() : "unknown"));
            }
            closeChannel();
            return false;
        }
        catch (IOException ioe) {
            Loggers.EVENTLISTENER.log(2, "error during probe connection handshake " + ", closing connection: " + ioe.getMessage());
            closeChannel();
            return false;
        }
        catch (RuntimeException uhOh) {
            Loggers.EVENTLISTENER.log(1, "Unexpected exception!", uhOh);
            return true;
        }
    }

    /**
     * Returns the event count from the event channel.
     */
    public long getEventCount()
    {
        // Requires a live channel.
        return eventChannel.getEventCount();
    }

    /**
     * sets blocking mode of the socket and the event channel
     */
    public void configureBlocking(boolean blocking) throws IOException
    {
        // Sets the socket and the channel together so both use the same mode.
        socket.configureBlocking(blocking);
        eventChannel.configureBlocking(blocking);
    }

    /***
     * Implements the incoming event channel.
     *
     * */
    public class IncomingEventChannel extends NBIOIncomingEventChannel14
    {
        /**
         * Holds the start time in milliseconds while the buffer is full and Long.MIN_VALUE
         * otherwise; bufferNotFull briefly reuses it for the length of the stall.
         */
        protected long bufferFullTime = Long.MIN_VALUE;

        //prevents multiple calls to event listener
        protected boolean closed = false;

        //handler for a conn.
        protected IDataBlockProcessor dataBlockProcessor;

        IncomingEventChannel(SocketCommunicationEndpoint s, int bufferSize) throws IOException
        {
            // Passes the outer reader's factory maps to the superclass along with the endpoint and
            // buffer size.
            super(s, bufferSize, 2, streamEncoderFactoryMap, streamDecoderFactoryMap, deserializerFactoryMap);
        }

        /**
         * Closes the IncomingEventChannel
         */
        @Override
        public void close()
        {
            // The flag lets this method call the outer closeChannel at most once. closeChannel in
            // turn calls close, and that nested call goes straight to super.close.
            if (!closed) {
                closed = true;
                EventReader.this.closeChannel();
            }
            super.close();

        }

        /**
         * Handles the handshake and initialization of a probe.
         */
        protected void handShakeSucceeded(EventChannel.ProbeDetail probeDetail, long delta, int verifyPort, String runId, String probeIPs) throws IOException
        {
            // The data puller is the listener hook that builds the ProbeInfo; no data-pulling
            // token is supplied here.
            IProbeLifeCycleListener probeLifeCycleListener = eventListener.getProbeDataPuller();
            String dataPullingToken = null;
            ProbeInfo.AddressDetector addressDetector = new SocketBasedAddressDetector(probeDetail.version, Loggers.EVENTLISTENER, ((SocketCommunicationEndpoint) socket).getSocket());
            // probeInfo is set first because the steps below (buffer metric, probe name, log file
            // name) all read it, and createChannel treats a non-null value as a successful
            // handshake.
            probeInfo = probeLifeCycleListener.createProbeInfo(probeDetail, addressDetector, probeIPs, verifyPort, runId, dataPullingToken, prop);
            probeInfo.bufferUsageMetric = getBufferUsageMetric();
            // Hands over the clock delta from the handshake and the container; the flag passed is
            // true when the probe does not register for data pulls.
            probeInfo.updateProbeMediatorTime(eventListener.getTimeManager(), delta, !isProbeRegisteringForDataPulls(), pico);
            probeName = probeInfo.getProbeName() + " on " + probeInfo.getProbeHostName();

            // Must follow the probeInfo and probeName assignments, which the file name and the log
            // line use.
            createDataStreamLogger();

            // Assigned before addReader publishes the reader; completeDataBlockAvailable ignores
            // signals while the processor is still null.
            dataBlockProcessor = eventListener.getDataBlockProcessor(EventReader.this);
            eventListener.addReader(EventReader.this);

            // In stream mode, a block that is already complete in the buffer when the handshake
            // ends is signalled to the processor right away.
            if (!isThrift && hasFullDataBlock()) {
                dataBlockProcessor.dataBlockAvailable();
            }
        }

        /**
         * Called from NIO thread when the buffer is full
         * This method should pause the NIO thread, until bufferNotFull is
         * called.
         */
        public synchronized void bufferFull() throws IOException
        {
            // Drops this reader's read interest so the selector stops reporting the socket while
            // the buffer is full. The start time and a +100 step on the percent metric mark the
            // start of the stall.
            eventListener.ioThread.unregisterReaderForNBIO(EventReader.this);
            bufferFullTime = System.currentTimeMillis();
            // Relies on the metrics created by addMetrics.
            bufferFullCountMetric.increment();
            bufferFullTimePercentMetric.adjust(100.0);
        }

        /**
         * Called from worker thread when the buffer is no longer full
         */
        public synchronized void bufferNotFull() throws IOException
        {
            // Acts only if bufferFull has run since the last release, so a call while the buffer
            // is not full does nothing. Example: full at t=1000 ms and released at t=1250 ms gives
            // 250 ms, which is added to the total and sampled by max, min and standard deviation,
            // while the percent metric steps back by 100.
            if (Long.MIN_VALUE != bufferFullTime) {
                eventListener.ioThread.registerReaderForNBIO(EventReader.this);
                bufferFullTime = System.currentTimeMillis() - bufferFullTime;
                bufferFullTimeTotalMetric.increment(bufferFullTime);
                bufferFullTimeMaxMetric.sampleValue(bufferFullTime);
                bufferFullTimeMinMetric.sampleValue(bufferFullTime);
                bufferFullTimePercentMetric.adjust(-100.0);
                bufferFullTimeStdDevMetric.adjust(bufferFullTime);
                // Resetting to the sentinel makes a repeated bufferNotFull a no-op.
                bufferFullTime = Long.MIN_VALUE;
            }
        }

        /**
         * Signal to dataBlockProcessor that a data block is available.
         */
        public void completeDataBlockAvailable()
        {
            // Null until handShakeSucceeded fetches the processor, so signals that arrive earlier
            // are dropped.
            if (null != dataBlockProcessor) {
                dataBlockProcessor.dataBlockAvailable();
            }
        }

        /**
         * get server id
         * @return String
         */
        protected String getServerOID(){
            return ServerId.getId();
        }

        /**
         * Adds a location
         * @param locationId int
         * @param calleeClassNameToken int
         * @param calleeMethodNameToken int
         * @param layerToken int
         * @param callerClassNameToken int
         * @param callerMethodNameToken int
         * @param callerLineNumber int
         * @param layerTypeId int
         */
        protected MethodInfoTable.MethodData addLocation(int locationId, int calleeClassNameToken, int calleeMethodNameToken, int layerToken, int callerClassNameToken,
                                  int callerMethodNameToken, int callerLineNumber, int layerTypeId )
        {
            // Forwards to the enclosing reader's method of the same name, as addSymbol below does.
            return EventReader.this.addLocation(locationId, calleeClassNameToken, calleeMethodNameToken, layerToken, callerClassNameToken, callerMethodNameToken, callerLineNumber, layerTypeId );
        }

        /**
         * adds a symbol
         * @param token int
         * @param value String
         */
        protected void addSymbol(int token, String value){
            EventReader.this.addSymbol(token, value);
        }
    };

    /**
     * Address facts about the probe's connection, all read once from the socket at construction.
     */
    private static class SocketBasedAddressDetector extends ProbeInfo.AddressDetector
    {
        private final String remoteAddress;
        private final boolean isLoopbackAddress;
        private final boolean isLocalAddress;

        SocketBasedAddressDetector(String probeVersion, Logger logger, Socket socket)
        {
            super(probeVersion, logger);
            this.remoteAddress = EventChannel14.getRemoteAddress(socket);
            this.isLoopbackAddress = socket.getInetAddress().isLoopbackAddress();
            // True when the peer's address equals the local address the socket is bound to, i.e.
            // the probe connected from the very address it connected to.
            this.isLocalAddress = socket.getInetAddress().equals(socket.getLocalAddress());
        }

        public String getAddress()
        {
            return remoteAddress;
        }

        public boolean isLoopbackAddress()
        {
            return isLoopbackAddress;
        }

        @Override
        public boolean isProbeOnLocalhost()
        {
            // Widens the base test: a matching local address also counts as localhost unless
            // eventSimProbe is set.
            return super.isProbeOnLocalhost() || (!eventSimProbe && isLocalAddress);
        }
    }
}
