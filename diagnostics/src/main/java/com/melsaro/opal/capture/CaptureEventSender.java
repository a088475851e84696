package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IThreadedEvent;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.inst.CaptureLocation;
import com.melsaro.opal.capture.proxy.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends the capture events to the probe aggregator over the outgoing side of the event channel:
 * before the events of a buffer, the symbols and the locations they name that were not sent yet.
 */
public class CaptureEventSender implements Runnable {

    private static final long RECONNECT_MILLIS = 10000L;

    /** The event stream version whose format the events' stream formats always write. */
    private static final int EVENT_FORMAT_VERSION = IThreadedEvent.V_9_1_EVENTS_UPDATES_VERSION;

    /** The layer type of the woven methods: the aggregator trends each such method by itself. */
    private static final String TRENDED_METHOD_LAYER_TYPE = "trended_method";

    private final EventChannel.ProbeDetail probeDetail;
    private final String host;
    private final int port;
    private final PropertiesUtil properties;
    private final IStringSymbolTableGen symbolTable;
    private final BlockingQueue<ICaptureEvent> queue;
    private final int flushLevel;

    private EventChannel.Outgoing channel;
    private long nextConnectTime;
    private int lastSentToken = -1;
    private final Set<Integer> sentLocations = new HashSet<Integer>();
    private volatile boolean stopped;
    /** The events dropped because the buffer was full. */
    private final AtomicLong droppedEvents = new AtomicLong();

    public CaptureEventSender(EventChannel.ProbeDetail probeDetail, String host, int port, PropertiesUtil properties,
                              IStringSymbolTableGen symbolTable) {
        this.probeDetail = probeDetail;
        this.host = host;
        this.port = port;
        this.properties = properties;
        this.symbolTable = symbolTable;
        this.queue = new ArrayBlockingQueue<ICaptureEvent>(properties.getProperty("event_buffer.size", 4000));
        this.flushLevel = properties.getProperty("event_buffer.flush.level", 500);
    }

    /**
     * Queues an event; when the buffer is full the event is dropped and counted.
     */
    public void send(ICaptureEvent event) {
        if (!queue.offer(event)) {
            droppedEvents.incrementAndGet();
        }
    }

    /**
     * The number of events dropped so far because the buffer was full.
     */
    public long getDroppedEventCount() {
        return droppedEvents.get();
    }

    public void start() {
        Thread thread = new Thread(this, "probe event sender");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (!stopped) {
            try {
                ICaptureEvent first = queue.poll(1, TimeUnit.SECONDS);
                if (first != null) {
                    List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
                    events.add(first);
                    queue.drainTo(events, flushLevel - 1);
                    write(events);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends every queued event now; called when the probe exits.
     */
    public void flush() {
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        queue.drainTo(events);
        write(events);
        stopped = true;
    }

    private synchronized void write(List<ICaptureEvent> events) {
        if (events.isEmpty() || !connect()) {
            return;
        }
        try {
            sendSymbols();
            for (ICaptureEvent event : events) {
                sendLocation(event.getLocationId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutput out = channel.constructSerializationDataOutput(bytes);
            for (ICaptureEvent event : events) {
                CaptureEventStream stream = event.getCaptureEventStream();
                stream.writeEvent(event, out);
            }
            byte[] serialized = bytes.toByteArray();
            channel.sendSerializedEvents(events.size(), serialized, 0, serialized.length);
            channel.flush();
        } catch (IOException e) {
            JavaProbe.getLog(ILoggerDefines.DISPATCHER_CAT).warning("Lost the event channel to " + host + ":" + port, e);
            channel.close();
            channel = null;
        }
    }

    private boolean connect() {
        if (channel != null) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now < nextConnectTime) {
            return false;
        }
        nextConnectTime = now + RECONNECT_MILLIS;
        try {
            channel = EventChannel.constructBestEventChannel(probeDetail, host, port, OurByteOrder.BIG_ENDIAN, null,
                    new ICurrentTime() {
                        public long currentTimeMillis() {
                            return System.currentTimeMillis();
                        }
                    }, properties);
            int version = getNegotiatedVersion(channel.getMediatorVersion());
            if (version != EVENT_FORMAT_VERSION) {
                // the aggregator reads the events at the negotiated version; no other format is written
                JavaProbe.getLog(ILoggerDefines.DISPATCHER_CAT).severe("The event channel to " + host + ":" + port
                        + " runs at version " + version + ", the events are written at version " + EVENT_FORMAT_VERSION);
                channel.close();
                channel = null;
                return false;
            }
            // a new connection starts with no symbols or locations known
            lastSentToken = -1;
            sentLocations.clear();
            JavaProbe.getLog(ILoggerDefines.DISPATCHER_CAT).info("Sending events to " + host + ":" + port);
            return true;
        } catch (IOException e) {
            JavaProbe.getLog(ILoggerDefines.DISPATCHER_CAT).warning("Unable to open the event channel to " + host + ":" + port + ": " + e);
            return false;
        }
    }

    /**
     * The version the outgoing channel announced to a mediator of the given version: its own,
     * lowered to the mediator's when that is older but at least 7.
     */
    private static int getNegotiatedVersion(int mediatorVersion) {
        if (mediatorVersion < EventChannel.PROTOCOL_VERSION && mediatorVersion >= 7) {
            return mediatorVersion;
        }
        return EventChannel.PROTOCOL_VERSION;
    }

    private void sendSymbols() throws IOException {
        int largest = symbolTable.getLargestToken();
        for (int token = lastSentToken + 1; token <= largest; token++) {
            String value = symbolTable.getString(token);
            if (value != null) {
                channel.sendStringEncoding(token, value);
            }
        }
        lastSentToken = largest;
    }

    private void sendLocation(int locationId) throws IOException {
        Location location = CaptureLocation.get(locationId);
        if (!(location instanceof CaptureLocation) || !sentLocations.add(Integer.valueOf(locationId))) {
            return;
        }
        CaptureLocation captureLocation = (CaptureLocation) location;
        int classToken = symbolTable.getToken(captureLocation.getClassName());
        int methodToken = symbolTable.getToken(captureLocation.getMethodName());
        int layerToken = symbolTable.getToken(captureLocation.getLayer());
        int layerTypeToken = symbolTable.getToken(TRENDED_METHOD_LAYER_TYPE);
        sendSymbols();
        channel.sendLocationData(locationId, classToken, methodToken, layerToken, -1, -1, 0, layerTypeToken);
    }
}
