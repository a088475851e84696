/*
 * Decodes a Thrift compact-protocol byte array into a BlockMetaData DTO and converts it into the
 * domain model: a BlockMetaDataImpl holding capture events, locations and symbols. read(byte[])
 * points one in-memory transport, held by the instance, at the given bytes. It reads the DTO
 * through the compact protocol, may log a parsed rendering via the EventsParser held in the pico
 * container, and then copies. Each event DTO becomes a StandardImpl whose layers are filled from
 * the most specific outward: event fields, then method or fragment data, thread data, and finally
 * the capture event's location id. A layer and everything beneath it is skipped when that nested
 * DTO part is null.
 */
package com.melsaro.diagnostics.common.serialization.thrift;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IInvocationAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IThreadedEvent;
import com.melsaro.diagnostics.common.data.events.BlockMetaData;
import com.melsaro.diagnostics.common.data.events.BlockMetaDataImpl;
import com.melsaro.diagnostics.common.data.events.CaptureEvent;
import com.melsaro.diagnostics.common.data.events.DefaultEventFormatter;
import com.melsaro.diagnostics.common.data.events.EventDTO;
import com.melsaro.diagnostics.common.data.events.EventsParser;
import com.melsaro.diagnostics.common.data.events.FragmentAttributeEvent;
import com.melsaro.diagnostics.common.data.events.FragmentEvent;
import com.melsaro.diagnostics.common.data.events.FragmentStartEvent;
import com.melsaro.diagnostics.common.data.events.HttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.events.HttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.events.IBlockMetaData;
import com.melsaro.diagnostics.common.data.events.ILocation;
import com.melsaro.diagnostics.common.data.events.ISymbol;
import com.melsaro.diagnostics.common.data.events.InvocationAttributeEvent;
import com.melsaro.diagnostics.common.data.events.JsonEventFormatter;
import com.melsaro.diagnostics.common.data.events.LocationDTO;
import com.melsaro.diagnostics.common.data.events.LocationImpl;
import com.melsaro.diagnostics.common.data.events.MethodEndEvent;
import com.melsaro.diagnostics.common.data.events.MethodEvent;
import com.melsaro.diagnostics.common.data.events.MethodStartEvent;
import com.melsaro.diagnostics.common.data.events.RemoteFragmentEndEvent;
import com.melsaro.diagnostics.common.data.events.RemoteFragmentStartEvent;
import com.melsaro.diagnostics.common.data.events.RemoteMethodEndEvent;
import com.melsaro.diagnostics.common.data.events.RemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.events.SymbolDTO;
import com.melsaro.diagnostics.common.data.events.SymbolImpl;
import com.melsaro.diagnostics.common.data.events.ThreadEvent;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.serialization.Deserializer;
import com.melsaro.diagnostics.common.serialization.SerializationTechnology;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * Deserializer for the Thrift_BlockMetadata technology; only the byte-array read path produces a
 * result.
 */
public class ThriftBlockMetadataDeserializer implements Deserializer {

    /**
     * Transport shared by every read(byte[]) call on this instance; the initial one-byte buffer is
     * never read because read(byte[]) calls reset first.
     */
    TMemoryInputTransport transport = new TMemoryInputTransport(new byte[1]);
    /**
     * Compact protocol bound to the shared transport, so it always decodes whatever buffer the
     * last reset installed.
     */
    TProtocol protocol = new TCompactProtocol(transport);
    /**
     * Container that supplies the EventsParser, wired with whichever event formatter the
     * constructor chose.
     */
    DefaultPicoContainer pico;
    /**
     * Version byte reported by getHandledSerializeVersion.
     */
    public static Byte HANDLED_SERIALIZATION_VERSION = (byte) 0x10;

    public ThriftBlockMetadataDeserializer() {
        // The RUNTIMEMODE environment variable is read once, at construction; later changes to it
        // have no effect on this instance.
        String runtimeMode = System.getenv("RUNTIMEMODE");
        pico = new DefaultPicoContainer();
        // In test mode the events parser formats events as JSON
        if (runtimeMode != null && runtimeMode.equals("test")) {
            pico.registerComponentImplementation(JsonEventFormatter.class);
            Loggers.CORRELATION.info("running in test mode");
        } else {
            Loggers.CORRELATION.info("running in production mode");
            pico.registerComponentImplementation(DefaultEventFormatter.class);
        }
        // The EventsParser is registered after the formatter, and the container resolves that
        // formatter when it builds the parser.
        pico.registerComponentImplementation(EventsParser.class);
    }


    @Override
    public SerializationTechnology getSerializationTechnology() {
        return SerializationTechnology.Thrift_BlockMetadata;
    }

    @Override
    public Byte getHandledSerializeVersion() {
        return HANDLED_SERIALIZATION_VERSION;
    }

    @Override
    public Object read() throws IOException {
        // The no-argument read has no input to decode, so it always logs at severe level and
        // throws.
        String err = "read() API is not supported for this deserializer [ThriftBlockMetadataDeserializer] - Use read(byte[] array) instead";

        Loggers.SERIALIZATION.severe(err);

        throw new IOException(err);
    }
    @Override
    public Object read(byte [] array) throws IOException {
        // Points the shared transport at the caller's array; the previous call's buffer is
        // replaced, so calls on one instance must not overlap.
        transport.reset(array);
        BlockMetaData dto  = new BlockMetaData();
        try {
            // Fills the DTO from the compact-protocol bytes; malformed input surfaces as a
            // TException and is handled below.
            dto.read(protocol);

            EventsParser eventsParser = ((EventsParser)pico.getComponentInstanceOfType(EventsParser.class));
            // The parser is fetched and parseEvent runs only inside the level-5 guard, so the
            // extra formatting costs nothing when that level is disabled.
            if (Loggers.CORRELATION.isEnabledFor(5)) Loggers.CORRELATION.debug("thriftEvent   " + eventsParser.parseEvent(dto));

            return copyThriftObjectToObject(dto);
        } catch (TException e) {
            // The message doubles as the InfrequentLogger key, so repeated failures share one
            // HOURLY logger entry.
            String key = "ThriftBlockMetadataDeserializer - Unable to deserialize a BlockMetadata object";

            InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, key, null,
                    InfrequentLogger.HOURLY).severe(key);

            // Rethrown as IOException to match the Deserializer signature, with the TException
            // kept as the cause.
            throw new IOException(key,e);
        }
    }

    /**
     * Builds a fresh BlockMetaDataImpl and copies events, locations and symbols in that order. A
     * null list in the DTO means its setter is never called, so that part keeps whatever the new
     * BlockMetaDataImpl starts with.
     */
    private IBlockMetaData copyThriftObjectToObject(BlockMetaData thriftObject) {
        BlockMetaDataImpl retVal = new BlockMetaDataImpl();
        if (thriftObject.getEvents() != null) {
            copyEvents(retVal,
                       thriftObject.getEvents());
        }
        if (thriftObject.getLocations() != null) {
            copyLocations(retVal,
                          thriftObject.getLocations());
        }
        if (thriftObject.getSymbols() != null) {
            copySymbols(retVal,
                        thriftObject.getSymbols());
        }
        return retVal;
    }

    private void copySymbols(BlockMetaDataImpl obj,
                             List<SymbolDTO> t_symbols) {
        // Sized from the DTO list so the copy is one-to-one: each SymbolDTO yields exactly one
        // SymbolImpl, in input order.
        List<ISymbol> symbols = new ArrayList<ISymbol>(t_symbols.size());
        for (SymbolDTO t_symbol : t_symbols) {
            // The toString call happens only when level 5 is enabled for the serialization logger.
            if (Loggers.SERIALIZATION.isEnabledFor(5)) Loggers.SERIALIZATION.debug("symbolDTO: " + t_symbol.toString());

            SymbolImpl symbol = new SymbolImpl();
            symbol.setToken(t_symbol.getToken());
            symbol.setValue(t_symbol.getValue());
            symbols.add(symbol);
        }
        obj.setSymbols(symbols);
    }

    private void copyLocations(BlockMetaDataImpl obj,
                               List<LocationDTO> t_locations) {
        // One LocationImpl per LocationDTO, in input order. Callee fields are copied as tokens and
        // caller/layer/file fields as ids, exactly as the DTO holds them.
        List<ILocation> locations = new ArrayList<ILocation>(t_locations.size());
        for (LocationDTO t_location : t_locations) {
            LocationImpl location = new LocationImpl();

            if (Loggers.SERIALIZATION.isEnabledFor(5)) { Loggers.SERIALIZATION.debug("locationDTO: " + t_location.toString());
            }
            location.setId(t_location.getId());
            location.setCalleeClassNameToken(t_location.getCalleeClassNameToken());
            location.setCalleeMethodNameToken(t_location.getCalleeMethodNameToken());
            location.setLayerToken(t_location.getLayerToken());
            location.setCallerClassNameId(t_location.getCallerClassNameId());
            location.setCallerMethodNameId(t_location.getCallerMethodNameId());
            location.setCallerLineNumber(t_location.getCallerLineNumber());
            location.setLayerTypeId(t_location.getLayerTypeId());
            location.setMethodLineNumber(t_location.getMethodLineNumber());
            location.setFileNameId(t_location.getFileNameId());

            locations.add(location);
        }
        obj.setLocations(locations);
    }

    private void copyEvents(BlockMetaDataImpl obj,
                            List<EventDTO> t_events) {
        // The capacity is only a hint: a DTO with none of its event fields set adds nothing, and
        // one with several set adds one event per set field.
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>(t_events.size());
        // Each DTO is checked against every event kind rather than stopping at the first match.
        // For example, a DTO carrying both a method start and a method end event yields two
        // entries: the start first, then the end, following the fixed check order below.
        for (EventDTO t_event : t_events) {
            if (t_event.getFragmentAttributeEvent() != null) {
                events.add(copyFragmentAttributeEvent(t_event.getFragmentAttributeEvent()));
            }
            if (t_event.getMethodStartEvent() != null) {
                events.add(copyMethodStartEvent(t_event.getMethodStartEvent()));
            }
            if (t_event.getMethodEndEvent() != null) {
                events.add(copyMethodEndEvent(t_event.getMethodEndEvent()));
            }
            if (t_event.getHttpFragmentStartEvent() != null) {
                events.add(copyHttpFragmentStartEvent(t_event.getHttpFragmentStartEvent()));
            }
            if (t_event.getHttpFragmentEndEvent() != null) {
                events.add(copyHttpFragmentEndEvent(t_event.getHttpFragmentEndEvent()));
            }
            // From here on presence is tested with isSet rather than a null check.
            if (t_event.isSetRemoteMethodStartEvent()) {
                events.add(copyRemoteMethodStartEvent(t_event.getRemoteMethodStartEvent()));
            }
            if (t_event.isSetRemoteMethodEndEvent()) {
                events.add(copyRemoteMethodEndEvent(t_event.getRemoteMethodEndEvent()));
            }
            if (t_event.isSetRemoteFragmentStartEvent()) {
                events.add(copyRemoteFragmentStartEvent(t_event.getRemoteFragmentStartEvent()));
            }
            if (t_event.isSetRemoteFragmentEndEvent()) {
                events.add(copyRemoteFragmentEndEvent(t_event.getRemoteFragmentEndEvent()));
            }
            if (t_event.isSetInvocationAttributeEvent()) {
                events.add(copyInvocationAttributeEvent(t_event.getInvocationAttributeEvent()));
            }
        }
        obj.setEvents(events);
    }

    /**
     * Fills the start-specific fields first, then the shared method, thread and capture layers
     * through initIMethodEvent.
     */
    private IMethodStartEvent copyMethodStartEvent(MethodStartEvent t_mse) {
        IMethodStartEvent mse = new IMethodStartEvent.StandardImpl();
        mse.initIMethodStartEvent(t_mse.getEventInstance(),
                                  t_mse.getMethodArgToken());

        initIMethodEvent(mse,
                         t_mse.getMethodEvent());
        return mse;
    }

    /**
     * The remote fields come from this DTO, while the method start data comes from its nested
     * MethodStartEvent. If that nested event is null, the instance, argument, method, thread and
     * location layers all stay unset.
     */
    private IRemoteMethodStartEvent copyRemoteMethodStartEvent(RemoteMethodStartEvent t_mse) {
        IRemoteMethodStartEvent mse = new IRemoteMethodStartEvent.StandardImpl();
        mse.initIRemoteMethodStartEvent(t_mse.getTargetInfoToken(),
                                        t_mse.getCorrelationToken());

        initIMethodStartEvent(mse,
                              t_mse.getMethodStartEvent());
        return mse;
    }

    /**
     * Chooses the init overload by content. When both exceptionType and stackTrace are null, only
     * the instance id and flags are passed, and any exception message is dropped. If either is
     * present, for example a type with a null stack trace, the five-argument form carries all
     * three exception fields.
     */
    private IMethodEndEvent copyMethodEndEvent(MethodEndEvent t_mee) {
        IMethodEndEvent mee = new IMethodEndEvent.StandardImpl();
        if (t_mee.getExceptionType() == null && t_mee.getStackTrace() == null) {
            mee.initIMethodEndEvent(t_mee.getStartEventInstanceId(),
                                    t_mee.getFlags());
        } else {
            mee.initIMethodEndEvent(t_mee.getStartEventInstanceId(),
                                    t_mee.getFlags(),
                                    t_mee.getExceptionType(),
                                    t_mee.getStackTrace(),
                                    t_mee.getExceptionMessage());
        }
        initIMethodEvent(mee,
                         t_mee.getMethodEvent());
        return mee;
    }

    /**
     * Attribute events carry their own transaction and thread ids, so no thread layer is built;
     * only the capture event's location id is added.
     */
    private IFragmentAttributeEvent copyFragmentAttributeEvent(FragmentAttributeEvent t_fae) {
        IFragmentAttributeEvent fae = new IFragmentAttributeEvent.StandardImpl();
        fae.initIFragmentAttributeEvent(t_fae.getTxnInstanceId(),
                                        t_fae.getThreadId(),
                                        t_fae.getName(),
                                        t_fae.getValue());

        initICaptureEvent(fae,
                          t_fae.getCaptureEvent());
        return fae;
    }

    /**
     * The nested FragmentEndEvent is dereferenced without a check, so it must be present; only its
     * FragmentEvent may be null, which leaves the fragment and thread layers unset.
     */
    private IHttpFragmentEndEvent copyHttpFragmentEndEvent(HttpFragmentEndEvent t_hfee) {
        IHttpFragmentEndEvent hfee = new IHttpFragmentEndEvent.StandardImpl();
        hfee.initIFragmentEndEvent(t_hfee.getHttpStatusCode(),
                                   t_hfee.getHttpDescription(),
                                   t_hfee.getUriToken());

        initIFragmentEvent(hfee,
                t_hfee.getFragmentEndEvent().getFragmentEvent());
        return hfee;
    }

    /**
     * Unlike copyMethodEndEvent, this always uses the five-argument overload, passing null
     * exception fields through as they are. The nested MethodEndEvent is dereferenced repeatedly
     * and must be set.
     */
    private IRemoteMethodEndEvent copyRemoteMethodEndEvent(RemoteMethodEndEvent t_hfee) {
        IRemoteMethodEndEvent hfee = new IRemoteMethodEndEvent.StandardImpl();
        hfee.initIMethodEndEvent(t_hfee.getMethodEndEvent().getStartEventInstanceId(),
                                 t_hfee.getMethodEndEvent().getFlags(),
                                 t_hfee.getMethodEndEvent().getExceptionType(),
                                 t_hfee.getMethodEndEvent().getStackTrace(),
                                 t_hfee.getMethodEndEvent().getExceptionMessage());

        initIMethodEvent(hfee,
                t_hfee.getMethodEndEvent().getMethodEvent());
        return hfee;
    }

    /**
     * The third argument is a fixed -1 rather than a DTO field. The thread layer is filled
     * straight from the DTO's ThreadEvent, with no fragment-level transaction id step.
     */
    private IRemoteFragmentStartEvent copyRemoteFragmentStartEvent(RemoteFragmentStartEvent t_hfee) {
        IRemoteFragmentStartEvent hfee = new IRemoteFragmentStartEvent.StandardImpl();
        hfee.initIRemoteFragmentStartEvent(t_hfee.getCorrelationToken(),
                                           t_hfee.getUriToken(),
                                           -1,
                                           t_hfee.getRemoteConsumerId(),
                                           t_hfee.getDiagArg());
        
        initIThreadEvent(hfee,
                         t_hfee.getThreadEvent());
        return hfee;
    }

    /**
     * As with the remote start, thread and capture data come straight from the DTO's ThreadEvent.
     */
    private IRemoteFragmentEndEvent copyRemoteFragmentEndEvent(RemoteFragmentEndEvent t_hfee) {
        IRemoteFragmentEndEvent hfee = new IRemoteFragmentEndEvent.StandardImpl();
        hfee.initIRemoteFragmentEndEvent(t_hfee.getHttpStatusCode(),
                                   t_hfee.getHttpDescription(),
                                   t_hfee.getAdjustedEndTime(),
                                   t_hfee.getUriToken());

        initIThreadEvent(hfee,
                         t_hfee.getThreadEvent());
        return hfee;
    }

    /**
     * Like copyFragmentAttributeEvent, this sets its own transaction, thread, depth and
     * start-instance values and then adds only the capture layer.
     */
    private IInvocationAttributeEvent copyInvocationAttributeEvent(InvocationAttributeEvent t_hfse) {
        IInvocationAttributeEvent hfse = new IInvocationAttributeEvent.StandardImpl();
        hfse.initIInvocationAttributeEvent(t_hfse.getTxnInstanceId(),
                                           t_hfse.getThreadId(),
                                           t_hfse.getDepth(),
                                           t_hfse.getStartEventInstance(),
                                           t_hfse.getAttributeName(),
                                           t_hfse.getAttributeValue());

        initICaptureEvent(hfse,
                          t_hfse.getCaptureEvent());

        return hfse;
    }

    private IHttpFragmentStartEvent copyHttpFragmentStartEvent(HttpFragmentStartEvent t_hfse) {
        IHttpFragmentStartEvent hfse = new IHttpFragmentStartEvent.StandardImpl();
        // The nested FragmentStartEvent is used without a null check, so every HTTP fragment start
        // DTO must carry one.
        FragmentStartEvent t_fse = t_hfse.getFragmentStartEvent();
        // Twelve positional arguments; the third and tenth are fixed -1 values, not read from the
        // DTO, so keep their positions when editing this call.
        hfse.initIFragmentStartEvent(t_fse.getTxnNameToken(),
                                     t_fse.getTxnIdToken(), 
                                     -1, 
                                     t_fse.getHostNameToken(), 
                                     t_fse.getSessionNameToken(), 
                                     t_fse.getLocationNameToken(), 
                                     t_fse.getLocationIdToken(), 
                                     t_fse.getTransactionType(), 
                                     t_fse.getUriToken(), 
                                     -1, 
                                     t_fse.getRemoteConsumerId(), 
                                     t_fse.getDiagArg());

        initIFragmentEvent(hfse,
                           t_hfse.getFragmentStartEvent().getFragmentEvent());
        return hfse;
    }

    /**
     * Sets the fragment transaction instance id and then descends into the thread layer. A null
     * FragmentEvent leaves both unset, and also the capture layer under them.
     */
    private void initIFragmentEvent(IFragmentEvent fe,
                                    FragmentEvent t_fe) {
        if (t_fe != null) {
            fe.initIFragmentEvent(t_fe.getTxnInstanceId());
            initIThreadEvent(fe,
                             t_fe.getThreadData());
        }
    }

    /**
     * Method counterpart of initIFragmentEvent: the transaction instance id first, then thread
     * data, each skipped when the DTO part is null.
     */
    private void initIMethodEvent(IMethodEvent me,
                                  MethodEvent t_me) {
        if (t_me != null) {
            me.initIMethodEvent(t_me.getTxnInstanceId());
            initIThreadEvent(me,
                             t_me.getThreadData());
        }
    }

    /**
     * Lets a remote method start reuse the plain start-event layering; it mirrors
     * copyMethodStartEvent but fills an existing event instead of creating one.
     */
    private void initIMethodStartEvent(IMethodStartEvent me,
                                       MethodStartEvent t_me) {
        if (t_me != null) {
            me.initIMethodStartEvent(t_me.getEventInstance(),
                                     t_me.getMethodArgToken());
            initIMethodEvent(me,
                             t_me.getMethodEvent());
        }
    }

    /**
     * Copies thread id, depth, wall time in microseconds and CPU time in nanoseconds, then the
     * location id from the nested CaptureEvent.
     */
    private void initIThreadEvent(IThreadedEvent te,
                                  ThreadEvent t_te) {
        if (t_te != null) {
            te.initIThreadedEvent(t_te.getThreadId(),
                                  t_te.getDepth(),
                                  t_te.getTimeInMicroseconds(),
                                  t_te.getCpuTimeInNano());
            initICaptureEvent(te,
                              t_te.getCaptureEvent());
        }
    }

    /**
     * Innermost layer of every chain; a null CaptureEvent leaves the location id unset.
     */
    private void initICaptureEvent(ICaptureEvent ce,
                                   CaptureEvent t_ce) {
        if (t_ce != null) {
            ce.initICaptureEvent(t_ce.getLocationId());
        }
    }

}
