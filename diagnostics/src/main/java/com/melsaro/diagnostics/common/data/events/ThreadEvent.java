package com.melsaro.diagnostics.common.data.events;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The part of an event raised on a thread: thread, call depth, wall clock time in microseconds and
 * CPU time in nanoseconds.
 */
public class ThreadEvent implements TBase<ThreadEvent, ThreadEvent._Fields>, java.io.Serializable, Cloneable, Comparable<ThreadEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("ThreadEvent");

  private static final TField THREAD_ID_FIELD_DESC = new TField("threadId", TType.I32, (short)1);
  private static final TField DEPTH_FIELD_DESC = new TField("depth", TType.I32, (short)2);
  private static final TField TIME_IN_MICROSECONDS_FIELD_DESC = new TField("timeInMicroseconds", TType.I64, (short)3);
  private static final TField CPU_TIME_IN_NANO_FIELD_DESC = new TField("cpuTimeInNano", TType.I64, (short)4);
  private static final TField CAPTURE_EVENT_FIELD_DESC = new TField("captureEvent", TType.STRUCT, (short)5);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ThreadEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ThreadEventTupleSchemeFactory());
  }

  public int threadId; // required
  public int depth; // required
  public long timeInMicroseconds; // required
  public long cpuTimeInNano; // required
  public CaptureEvent captureEvent; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    THREAD_ID((short)1, "threadId"),
    DEPTH((short)2, "depth"),
    TIME_IN_MICROSECONDS((short)3, "timeInMicroseconds"),
    CPU_TIME_IN_NANO((short)4, "cpuTimeInNano"),
    CAPTURE_EVENT((short)5, "captureEvent");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // THREAD_ID
          return THREAD_ID;
        case 2: // DEPTH
          return DEPTH;
        case 3: // TIME_IN_MICROSECONDS
          return TIME_IN_MICROSECONDS;
        case 4: // CPU_TIME_IN_NANO
          return CPU_TIME_IN_NANO;
        case 5: // CAPTURE_EVENT
          return CAPTURE_EVENT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __THREADID_ISSET_ID = 0;
  private static final int __DEPTH_ISSET_ID = 1;
  private static final int __TIMEINMICROSECONDS_ISSET_ID = 2;
  private static final int __CPUTIMEINNANO_ISSET_ID = 3;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.THREAD_ID, new FieldMetaData("threadId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DEPTH, new FieldMetaData("depth", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.TIME_IN_MICROSECONDS, new FieldMetaData("timeInMicroseconds", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CPU_TIME_IN_NANO, new FieldMetaData("cpuTimeInNano", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CAPTURE_EVENT, new FieldMetaData("captureEvent", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CaptureEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ThreadEvent.class, metaDataMap);
  }

  public ThreadEvent() {
  }

  public ThreadEvent(
    int threadId,
    int depth,
    long timeInMicroseconds,
    long cpuTimeInNano,
    CaptureEvent captureEvent)
  {
    this();
    this.threadId = threadId;
    setThreadIdIsSet(true);
    this.depth = depth;
    setDepthIsSet(true);
    this.timeInMicroseconds = timeInMicroseconds;
    setTimeInMicrosecondsIsSet(true);
    this.cpuTimeInNano = cpuTimeInNano;
    setCpuTimeInNanoIsSet(true);
    this.captureEvent = captureEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ThreadEvent(ThreadEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.threadId = other.threadId;
    this.depth = other.depth;
    this.timeInMicroseconds = other.timeInMicroseconds;
    this.cpuTimeInNano = other.cpuTimeInNano;
    if (other.isSetCaptureEvent()) {
      this.captureEvent = new CaptureEvent(other.captureEvent);
    }
  }

  public ThreadEvent deepCopy() {
    return new ThreadEvent(this);
  }

  @Override
  public void clear() {
    setThreadIdIsSet(false);
    this.threadId = 0;
    setDepthIsSet(false);
    this.depth = 0;
    setTimeInMicrosecondsIsSet(false);
    this.timeInMicroseconds = 0;
    setCpuTimeInNanoIsSet(false);
    this.cpuTimeInNano = 0;
    this.captureEvent = null;
  }

  public int getThreadId() {
    return this.threadId;
  }

  public ThreadEvent setThreadId(int threadId) {
    this.threadId = threadId;
    setThreadIdIsSet(true);
    return this;
  }

  public void unsetThreadId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THREADID_ISSET_ID);
  }

  /** Returns true if field threadId is set (has been assigned a value) and false otherwise */
  public boolean isSetThreadId() {
    return EncodingUtils.testBit(__isset_bitfield, __THREADID_ISSET_ID);
  }

  public void setThreadIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THREADID_ISSET_ID, value);
  }

  public int getDepth() {
    return this.depth;
  }

  public ThreadEvent setDepth(int depth) {
    this.depth = depth;
    setDepthIsSet(true);
    return this;
  }

  public void unsetDepth() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DEPTH_ISSET_ID);
  }

  /** Returns true if field depth is set (has been assigned a value) and false otherwise */
  public boolean isSetDepth() {
    return EncodingUtils.testBit(__isset_bitfield, __DEPTH_ISSET_ID);
  }

  public void setDepthIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DEPTH_ISSET_ID, value);
  }

  public long getTimeInMicroseconds() {
    return this.timeInMicroseconds;
  }

  public ThreadEvent setTimeInMicroseconds(long timeInMicroseconds) {
    this.timeInMicroseconds = timeInMicroseconds;
    setTimeInMicrosecondsIsSet(true);
    return this;
  }

  public void unsetTimeInMicroseconds() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TIMEINMICROSECONDS_ISSET_ID);
  }

  /** Returns true if field timeInMicroseconds is set (has been assigned a value) and false otherwise */
  public boolean isSetTimeInMicroseconds() {
    return EncodingUtils.testBit(__isset_bitfield, __TIMEINMICROSECONDS_ISSET_ID);
  }

  public void setTimeInMicrosecondsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TIMEINMICROSECONDS_ISSET_ID, value);
  }

  public long getCpuTimeInNano() {
    return this.cpuTimeInNano;
  }

  public ThreadEvent setCpuTimeInNano(long cpuTimeInNano) {
    this.cpuTimeInNano = cpuTimeInNano;
    setCpuTimeInNanoIsSet(true);
    return this;
  }

  public void unsetCpuTimeInNano() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CPUTIMEINNANO_ISSET_ID);
  }

  /** Returns true if field cpuTimeInNano is set (has been assigned a value) and false otherwise */
  public boolean isSetCpuTimeInNano() {
    return EncodingUtils.testBit(__isset_bitfield, __CPUTIMEINNANO_ISSET_ID);
  }

  public void setCpuTimeInNanoIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CPUTIMEINNANO_ISSET_ID, value);
  }

  public CaptureEvent getCaptureEvent() {
    return this.captureEvent;
  }

  public ThreadEvent setCaptureEvent(CaptureEvent captureEvent) {
    this.captureEvent = captureEvent;
    return this;
  }

  public void unsetCaptureEvent() {
    this.captureEvent = null;
  }

  /** Returns true if field captureEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetCaptureEvent() {
    return this.captureEvent != null;
  }

  public void setCaptureEventIsSet(boolean value) {
    if (!value) {
      this.captureEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case THREAD_ID:
      if (value == null) {
        unsetThreadId();
      } else {
        setThreadId((Integer)value);
      }
      break;

    case DEPTH:
      if (value == null) {
        unsetDepth();
      } else {
        setDepth((Integer)value);
      }
      break;

    case TIME_IN_MICROSECONDS:
      if (value == null) {
        unsetTimeInMicroseconds();
      } else {
        setTimeInMicroseconds((Long)value);
      }
      break;

    case CPU_TIME_IN_NANO:
      if (value == null) {
        unsetCpuTimeInNano();
      } else {
        setCpuTimeInNano((Long)value);
      }
      break;

    case CAPTURE_EVENT:
      if (value == null) {
        unsetCaptureEvent();
      } else {
        setCaptureEvent((CaptureEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case THREAD_ID:
      return Integer.valueOf(getThreadId());

    case DEPTH:
      return Integer.valueOf(getDepth());

    case TIME_IN_MICROSECONDS:
      return Long.valueOf(getTimeInMicroseconds());

    case CPU_TIME_IN_NANO:
      return Long.valueOf(getCpuTimeInNano());

    case CAPTURE_EVENT:
      return getCaptureEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case THREAD_ID:
      return isSetThreadId();
    case DEPTH:
      return isSetDepth();
    case TIME_IN_MICROSECONDS:
      return isSetTimeInMicroseconds();
    case CPU_TIME_IN_NANO:
      return isSetCpuTimeInNano();
    case CAPTURE_EVENT:
      return isSetCaptureEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ThreadEvent)
      return this.equals((ThreadEvent)that);
    return false;
  }

  public boolean equals(ThreadEvent that) {
    if (that == null)
      return false;

    boolean this_present_threadId = true;
    boolean that_present_threadId = true;
    if (this_present_threadId || that_present_threadId) {
      if (!(this_present_threadId && that_present_threadId))
        return false;
      if (this.threadId != that.threadId)
        return false;
    }

    boolean this_present_depth = true;
    boolean that_present_depth = true;
    if (this_present_depth || that_present_depth) {
      if (!(this_present_depth && that_present_depth))
        return false;
      if (this.depth != that.depth)
        return false;
    }

    boolean this_present_timeInMicroseconds = true;
    boolean that_present_timeInMicroseconds = true;
    if (this_present_timeInMicroseconds || that_present_timeInMicroseconds) {
      if (!(this_present_timeInMicroseconds && that_present_timeInMicroseconds))
        return false;
      if (this.timeInMicroseconds != that.timeInMicroseconds)
        return false;
    }

    boolean this_present_cpuTimeInNano = true;
    boolean that_present_cpuTimeInNano = true;
    if (this_present_cpuTimeInNano || that_present_cpuTimeInNano) {
      if (!(this_present_cpuTimeInNano && that_present_cpuTimeInNano))
        return false;
      if (this.cpuTimeInNano != that.cpuTimeInNano)
        return false;
    }

    boolean this_present_captureEvent = true && this.isSetCaptureEvent();
    boolean that_present_captureEvent = true && that.isSetCaptureEvent();
    if (this_present_captureEvent || that_present_captureEvent) {
      if (!(this_present_captureEvent && that_present_captureEvent))
        return false;
      if (!this.captureEvent.equals(that.captureEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_threadId = true;
    list.add(present_threadId);
    if (present_threadId)
      list.add(threadId);

    boolean present_depth = true;
    list.add(present_depth);
    if (present_depth)
      list.add(depth);

    boolean present_timeInMicroseconds = true;
    list.add(present_timeInMicroseconds);
    if (present_timeInMicroseconds)
      list.add(timeInMicroseconds);

    boolean present_cpuTimeInNano = true;
    list.add(present_cpuTimeInNano);
    if (present_cpuTimeInNano)
      list.add(cpuTimeInNano);

    boolean present_captureEvent = true && (isSetCaptureEvent());
    list.add(present_captureEvent);
    if (present_captureEvent)
      list.add(captureEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(ThreadEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetThreadId()).compareTo(other.isSetThreadId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreadId()) {
      lastComparison = TBaseHelper.compareTo(this.threadId, other.threadId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDepth()).compareTo(other.isSetDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDepth()) {
      lastComparison = TBaseHelper.compareTo(this.depth, other.depth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTimeInMicroseconds()).compareTo(other.isSetTimeInMicroseconds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimeInMicroseconds()) {
      lastComparison = TBaseHelper.compareTo(this.timeInMicroseconds, other.timeInMicroseconds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCpuTimeInNano()).compareTo(other.isSetCpuTimeInNano());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCpuTimeInNano()) {
      lastComparison = TBaseHelper.compareTo(this.cpuTimeInNano, other.cpuTimeInNano);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCaptureEvent()).compareTo(other.isSetCaptureEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCaptureEvent()) {
      lastComparison = TBaseHelper.compareTo(this.captureEvent, other.captureEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ThreadEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("threadId:");
    sb.append(this.threadId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("depth:");
    sb.append(this.depth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("timeInMicroseconds:");
    sb.append(this.timeInMicroseconds);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cpuTimeInNano:");
    sb.append(this.cpuTimeInNano);
    first = false;
    if (!first) sb.append(", ");
    sb.append("captureEvent:");
    if (this.captureEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.captureEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    // check for sub-struct validity
    if (captureEvent != null) {
      captureEvent.validate();
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ThreadEventStandardSchemeFactory implements SchemeFactory {
    public ThreadEventStandardScheme getScheme() {
      return new ThreadEventStandardScheme();
    }
  }

  private static class ThreadEventStandardScheme extends StandardScheme<ThreadEvent> {

    public void read(TProtocol iprot, ThreadEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // THREAD_ID
            if (schemeField.type == TType.I32) {
              struct.threadId = iprot.readI32();
              struct.setThreadIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // DEPTH
            if (schemeField.type == TType.I32) {
              struct.depth = iprot.readI32();
              struct.setDepthIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // TIME_IN_MICROSECONDS
            if (schemeField.type == TType.I64) {
              struct.timeInMicroseconds = iprot.readI64();
              struct.setTimeInMicrosecondsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // CPU_TIME_IN_NANO
            if (schemeField.type == TType.I64) {
              struct.cpuTimeInNano = iprot.readI64();
              struct.setCpuTimeInNanoIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // CAPTURE_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.captureEvent = new CaptureEvent();
              struct.captureEvent.read(iprot);
              struct.setCaptureEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetThreadId()) {
        throw new TProtocolException("Required field 'threadId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetDepth()) {
        throw new TProtocolException("Required field 'depth' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetTimeInMicroseconds()) {
        throw new TProtocolException("Required field 'timeInMicroseconds' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCpuTimeInNano()) {
        throw new TProtocolException("Required field 'cpuTimeInNano' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, ThreadEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(THREAD_ID_FIELD_DESC);
      oprot.writeI32(struct.threadId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DEPTH_FIELD_DESC);
      oprot.writeI32(struct.depth);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TIME_IN_MICROSECONDS_FIELD_DESC);
      oprot.writeI64(struct.timeInMicroseconds);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CPU_TIME_IN_NANO_FIELD_DESC);
      oprot.writeI64(struct.cpuTimeInNano);
      oprot.writeFieldEnd();
      if (struct.captureEvent != null) {
        oprot.writeFieldBegin(CAPTURE_EVENT_FIELD_DESC);
        struct.captureEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ThreadEventTupleSchemeFactory implements SchemeFactory {
    public ThreadEventTupleScheme getScheme() {
      return new ThreadEventTupleScheme();
    }
  }

  private static class ThreadEventTupleScheme extends TupleScheme<ThreadEvent> {

    @Override
    public void write(TProtocol prot, ThreadEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.threadId);
      oprot.writeI32(struct.depth);
      oprot.writeI64(struct.timeInMicroseconds);
      oprot.writeI64(struct.cpuTimeInNano);
      BitSet optionals = new BitSet();
      if (struct.isSetCaptureEvent()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetCaptureEvent()) {
        struct.captureEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, ThreadEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.threadId = iprot.readI32();
      struct.setThreadIdIsSet(true);
      struct.depth = iprot.readI32();
      struct.setDepthIsSet(true);
      struct.timeInMicroseconds = iprot.readI64();
      struct.setTimeInMicrosecondsIsSet(true);
      struct.cpuTimeInNano = iprot.readI64();
      struct.setCpuTimeInNanoIsSet(true);
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.captureEvent = new CaptureEvent();
        struct.captureEvent.read(iprot);
        struct.setCaptureEventIsSet(true);
      }
    }
  }

}
