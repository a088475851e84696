/*
 * Maps the single type byte that prefixes each serialized capture event to an event object, and
 * reads and writes those events on DataInput and DataOutput streams. Subclasses supply the
 * concrete event classes through the abstract no-argument factory methods, and newCaptureEvent
 * switches on the type byte to pick one. readEvent and writeEvent frame each event as its type
 * byte followed by the payload handled by the event's own Streamable.Format. A stream ends with
 * the byte 127, which readEvent turns into a null return. The static helpers classify and name
 * type bytes without needing an instance.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Factory for capture events, keyed by the event type byte used in the serialized stream.
 * 
 * Also provides methods for serializing single events.
 *  
 */
public abstract class CaptureEventStream {
  
  /**
   * Type bytes written before each event's payload; the values skip 3, 10, 11 and 15, and 0 is not
   * a type at all, since writeEvent drops events that report 0.
   */
  public static final byte METHOD_START = 1;
  public static final byte METHOD_END = 2;

  public static final byte HTTP_FRAGMENT_START = 4;
  private static final byte TXN_END = 5;
  
  public static final byte DEALLOCATION = 6;
  public static final byte MONITOR_ENTER = 7;
  public static final byte MONITOR_ACQUIRED = 8;
  public static final byte MONITOR_RELEASING = 9;
  public static final byte HTTP_JAVA_CORRELATION_EVENT = 12;
  public static final byte RMI_METHOD_START = 13;
  public static final byte RMI_METHOD_END = 14;
  public static final byte HTTP_FRAGMENT_END = 16;
  public static final byte BEGIN_SMOKE_TEST = 17;
  public final static byte JVM_HEAP = 18;
  public final static byte LWMD_SAMPLE = 19;
  public final static byte LWMD_END_SAMPLES = 20;
  public final static byte CACHED_SQL_CONTEXT = 21;
  
  public static final byte REMOTE_CALLER_METHOD_START = 22;
  public static final byte REMOTE_CALLER_METHOD_END = 23;
  public static final byte REMOTE_CALLEE_FRAGMENT_START = 24;
  public static final byte REMOTE_CALLEE_FRAGMENT_END = 25;
  public static final byte APPLICATION_DISCOVERY = 26;
  public static final byte FRAGMENT_EXCEPTION = 27;
  public static final byte FRAGMENT_ATTRIBUTE = 28;
  public static final byte THREAD_SAMPLE = 29;
  public static final byte INVOCATION_ATTRIBUTE = 30;
  public static final byte FRAGMENT_COMPLETE = 31;

  /**
   * Shares the value 127 with PING_EVENT, so readEvent returns null for either and never builds a
   * ping event; getEventName has no case for 127 and returns the unknown form for it.
   */
  private static final byte END_OF_EVENT_STREAM = 127;
  public static final byte PING_EVENT = 127;
  
  /**
   * Value -1 has a name in getEventName but no case in newCaptureEvent, so reading it from a
   * stream throws IOException.
   */
  public static final byte NONEVENT_NULL = -1;
  
  /**
   * Returns true only for the thirteen types listed, for example MONITOR_ACQUIRED (8) but not
   * MONITOR_ENTER (7), DEALLOCATION, the RMI, heap, LWMD or thread sample types; unlisted or
   * unknown bytes fall through to false.
   */
  public static boolean isThreadedEvent(final byte eventType) {
    switch (eventType) {
      case METHOD_START:
      case METHOD_END:
      case HTTP_FRAGMENT_START:
      case MONITOR_ACQUIRED:
      case MONITOR_RELEASING:
      case HTTP_JAVA_CORRELATION_EVENT:
      case HTTP_FRAGMENT_END:
      case REMOTE_CALLER_METHOD_START:
      case REMOTE_CALLER_METHOD_END:
      case REMOTE_CALLEE_FRAGMENT_START:
      case REMOTE_CALLEE_FRAGMENT_END:
      case APPLICATION_DISCOVERY:
      case FRAGMENT_EXCEPTION: 
        return true;
    }
    return false;
  }

  /**
   * Gives the constant's name for logging; any byte without a case, such as 127 or 5, becomes a
   * string like "<unknown event type 127>" rather than an exception.
   */
  public static String getEventName(final byte eventType) {
    switch (eventType) {
      case METHOD_START: return "METHOD_START"; 
      case METHOD_END: return "METHOD_END";

      case HTTP_FRAGMENT_START: return "HTTP_FRAGMENT_START";
      
      case DEALLOCATION: return "DEALLOCATION";
      case MONITOR_ENTER: return "MONITOR_ENTER";
      case MONITOR_ACQUIRED: return "MONITOR_ACQUIRED";
      case MONITOR_RELEASING: return "MONITOR_RELEASING";
      case HTTP_JAVA_CORRELATION_EVENT: return "HTTP_JAVA_CORRELATION_EVENT";
      case RMI_METHOD_START: return "RMI_METHOD_START";
      case RMI_METHOD_END: return "RMI_METHOD_END";
      
      case HTTP_FRAGMENT_END: return "HTTP_FRAGMENT_END";
      case BEGIN_SMOKE_TEST: return "BEGIN_SMOKE_TEST";
      case JVM_HEAP: return  "JVM_HEAP";
      case LWMD_SAMPLE: return  "LWMD_SAMPLE";
      case LWMD_END_SAMPLES: return  "LWMD_END_SAMPLES";
      case CACHED_SQL_CONTEXT: return "CACHED_SQL_CONTEXT";
      case NONEVENT_NULL: return "NONEVENT_NULL";
      case REMOTE_CALLER_METHOD_START: return "REMOTE_CALLER_METHOD_START";
      case REMOTE_CALLER_METHOD_END: return "REMOTE_CALLER_METHOD_END";
      case REMOTE_CALLEE_FRAGMENT_START: return "REMOTE_CALLEE_FRAGMENT_START";
      case REMOTE_CALLEE_FRAGMENT_END: return "REMOTE_CALLEE_FRAGMENT_END";
      case APPLICATION_DISCOVERY: return "APPLICATION_DISCOVERY";
      case FRAGMENT_EXCEPTION: return "FRAGMENT_EXCEPTION";
      case FRAGMENT_ATTRIBUTE: return "FRAGMENT_ATTRIBUTE";
      case THREAD_SAMPLE: return "THREAD_SAMPLE";
      case INVOCATION_ATTRIBUTE: return "INVOCATION_ATTRIBUTE";
      case FRAGMENT_COMPLETE: return "FRAGMENT_COMPLETE";
      default:
        return "<unknown event type " + eventType + ">";
    }
  }

  /**
   * Hooks for subclasses to return a fresh, uninitialized instance of each event interface;
   * newCaptureEvent and the init-style overloads below call them, and a null return from any hook
   * reached by newCaptureEvent becomes a NullPointerException there.
   */
  public abstract IObjectData newIObjectData();

  public abstract IArgReturnData newIArgReturnData();

  public abstract IMethodStartEvent newIMethodStartEvent();

  public abstract IMethodEndEvent newIMethodEndEvent();

  public abstract IHttpFragmentStartEvent newIHttpFragmentStartEvent();

  public abstract IDeallocationEvent newIDeallocationEvent();

  public abstract IMonitorAcquiredEvent newIMonitorAcquiredEvent();

  public abstract IMonitorReleasingEvent newIMonitorReleasingEvent();

  public abstract IHttpJavaMappingEvent newIHttpJavaMappingEvent();

  public abstract IRMIBeforeEvent newIRMIBeforeEvent();

  public abstract IRMIAfterEvent newIRMIAfterEvent();

  public abstract IHttpFragmentEndEvent newIHttpFragmentEndEvent();
  
  public abstract IJVMHeapEvent newIJVMHeapEvent();
  
  public abstract ILWMDSampleEvent newILWMDSampleEvent();
  
  public abstract ILWMDEndSamplesEvent newILWMDEndSamplesEvent();
  
  public abstract ICachedSQLContext newICachedSQLContext();
  
  public abstract IBeginSmokeTestEvent newIBeginSmokeTestEvent();
  
  public abstract IRemoteFragmentStartEvent newIRemoteFragmentStartEvent();
  
  public abstract IRemoteFragmentEndEvent newIRemoteFragmentEndEvent();
  
  public abstract IRemoteMethodStartEvent newIRemoteMethodStartEvent();
  
  public abstract IRemoteMethodEndEvent newIRemoteMethodEndEvent();

  public abstract IApplicationDiscoveryEvent newIApplicationDiscoveryEvent();
  
  /**
   * Returns the SOAP-fault interface for the FRAGMENT_EXCEPTION type (27), which visitors receive
   * through visitFragmentSOAPFaultEvent.
   */
  public abstract IFragmentSOAPFaultEvent newIFragmentExceptionEvent();
  
  public abstract IFragmentAttributeEvent newIFragmentAttributeEvent();
  
  public abstract IThreadSampleEvent newIThreadSampleEvent();
  
  public abstract IInvocationAttributeEvent newIInvocationAttributeEvent();
  
  
  /**
   * Instantiate a new event of the specified type. Allows for customization of the event
   * implementation without having to tightly couple the decoding to the implementation.
   *  
   * @param t Type of event to instantiate.
   * @return A new event containing supporting state for the specific event type.
   * @throws IOException if the event type is unknown
   */
  public final ICaptureEvent newCaptureEvent(final byte t) throws IOException {
    ICaptureEvent ret;
    // Every case must assign ret or throw, which the compiler enforces since ret has no initial
    // value; types that have a name but no case here, such as MONITOR_ENTER (7), FRAGMENT_COMPLETE
    // (31) and NONEVENT_NULL (-1), reach default and throw IOException.
    switch (t) {
      case METHOD_START:
        ret = newIMethodStartEvent();
        break;
      case METHOD_END:
        ret = newIMethodEndEvent();
        break;
      case DEALLOCATION:
        ret = newIDeallocationEvent();
        break;
      case MONITOR_ACQUIRED:
        ret = newIMonitorAcquiredEvent();
        break;
      case MONITOR_RELEASING:
        ret = newIMonitorReleasingEvent();
        break;
      case HTTP_JAVA_CORRELATION_EVENT:
        ret = newIHttpJavaMappingEvent();
        break;
      case RMI_METHOD_START:
        ret = newIRMIBeforeEvent();
        break;
      case RMI_METHOD_END:
        ret = newIRMIAfterEvent();
        break;
      case HTTP_FRAGMENT_END:
        ret = newIHttpFragmentEndEvent();
        break;
      case HTTP_FRAGMENT_START:
        ret = newIHttpFragmentStartEvent();  
        break;
      case JVM_HEAP:
        ret = newIJVMHeapEvent();
        break;
      case LWMD_SAMPLE:
        ret = newILWMDSampleEvent();
        break;
      case LWMD_END_SAMPLES:
        ret = newILWMDEndSamplesEvent();
        break;
      case CACHED_SQL_CONTEXT:
        ret = newICachedSQLContext();
        break;
      case BEGIN_SMOKE_TEST:
        ret = newIBeginSmokeTestEvent();
        break;
      case REMOTE_CALLER_METHOD_START:
        ret = newIRemoteMethodStartEvent();
        break;
      case REMOTE_CALLER_METHOD_END:
        ret = newIRemoteMethodEndEvent();
        break;
      case REMOTE_CALLEE_FRAGMENT_START:
        ret = newIRemoteFragmentStartEvent();
        break;
      case REMOTE_CALLEE_FRAGMENT_END:
        ret = newIRemoteFragmentEndEvent();
        break;
      case APPLICATION_DISCOVERY:
        ret = newIApplicationDiscoveryEvent();
        break;
      case FRAGMENT_EXCEPTION:
        ret = newIFragmentExceptionEvent();
        break;
      case FRAGMENT_ATTRIBUTE:
        ret = newIFragmentAttributeEvent();
        break;
      case THREAD_SAMPLE:
        ret = newIThreadSampleEvent();
        break;
      case INVOCATION_ATTRIBUTE:
        ret = newIInvocationAttributeEvent();
        break;
      default:
        throw new IOException("unknown event type: " + t);
    }
    // Catches a subclass hook that returned null, naming the subclass so the failure points at the
    // factory rather than surfacing later inside readInto.
    if (ret == null) {
      throw new NullPointerException("Incorrectly instantiated event type: " + t + " by " + getClass().getName());
    }
    return ret;
  }
  
  /**
   * Reads an event from a stream: a type byte followed by the event's own stream format.
   *
   * @return The event that has been read, or null if the end-of-stream marker was read.
   */
  public final ICaptureEvent readEvent(DataInput in, int remoteVersion) throws IOException {
    // The type byte must come first because it selects which event, and so which
    // Streamable.Format, parses the rest of the payload.
    byte type = in.readByte();
    
    // Checked before newCaptureEvent, which has no case for 127 and would otherwise throw
    // IOException.
    if (type == END_OF_EVENT_STREAM) {
      return null;
    }
    
    ICaptureEvent ret = newCaptureEvent(type);
    // The event supplies its own format, and remoteVersion is passed through to it so the format
    // can vary its parsing by that number.
    Streamable.Format sf = ret.getStreamFormat();
    sf.readInto(ret, in, remoteVersion);
    return ret;
  }

  /**
   * Writes an event to a stream: its type byte followed by the event's own stream format.
   * Events whose type is 0 are not written.
   */
  public final void writeEvent(final ICaptureEvent event, final DataOutput out) throws IOException {
    byte eventType = event.getEventType();
    
    // Events reporting type 0 write nothing, not even a type byte, so the reader never sees them;
    // a written stream can only be read back if every written type has a case in newCaptureEvent.
    if (eventType == 0) {
      return;
    }
    
    out.writeByte(eventType);
    Streamable.Format sf = event.getStreamFormat();
    sf.write(event, out);
  }

  /** Writes the end-of-stream marker to the stream provided. */
  public final void writeEndOfStream(final DataOutput out) throws IOException {
    // Pairs with the check in readEvent, which returns null when it reads this byte.
    out.writeByte(END_OF_EVENT_STREAM);
  }
  
  /**
   * Builds a heap event through the no-argument hook, then sets the time via initILWMDEvent before
   * the used and total heap figures; unlike the sample overload below, it does not call
   * initICaptureEvent.
   */
  public IJVMHeapEvent newIJVMHeapEvent(
      final long time, final long jvmHeapUsed, final long jvmHeapTotal) {
    IJVMHeapEvent ret = newIJVMHeapEvent();
    ret.initILWMDEvent(time);
    ret.initIJVMHeapEvent(jvmHeapUsed, jvmHeapTotal);
    return ret;
  }
  
  /**
   * Initializes in three layers on the instance from the no-argument hook: method id via
   * initICaptureEvent, time via initILWMDEvent, then the sample fields.
   */
  public ILWMDSampleEvent newILWMDSampleEvent(final int methodId, final long time, final int objectId,
      final long timeCreated, final int collectionClassId, final int containedTypeId, 
      final int numEntries, final int bytesGrowth, final byte numExports) {
    ILWMDSampleEvent ret = newILWMDSampleEvent();
    ret.initICaptureEvent(methodId);
    ret.initILWMDEvent(time);
    ret.initILWMDSampleEvent(objectId, 
        timeCreated, collectionClassId, containedTypeId, numEntries, bytesGrowth, numExports);
    return ret;
  }
  
  /**
   * Sets only the time and the object count; like the heap overload, it assigns no method id.
   */
  public ILWMDEndSamplesEvent newILWMDEndSamplesEvent(final long time, final int numObjects) {
    ILWMDEndSamplesEvent ret = newILWMDEndSamplesEvent();
    ret.initILWMDEvent(time);
    ret.initILWMDEndSamplesEvent(numObjects);
    return ret;
  }
}
