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
 * Marks the end of a method, with the exception it ended with, if any.
 */
public class MethodEndEvent implements TBase<MethodEndEvent, MethodEndEvent._Fields>, java.io.Serializable, Cloneable, Comparable<MethodEndEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("MethodEndEvent");

  private static final TField START_EVENT_INSTANCE_ID_FIELD_DESC = new TField("startEventInstanceId", TType.I32, (short)1);
  private static final TField FLAGS_FIELD_DESC = new TField("flags", TType.BYTE, (short)2);
  private static final TField EXCEPTION_TYPE_FIELD_DESC = new TField("exceptionType", TType.STRING, (short)3);
  private static final TField STACK_TRACE_FIELD_DESC = new TField("stackTrace", TType.STRING, (short)4);
  private static final TField EXCEPTION_MESSAGE_FIELD_DESC = new TField("exceptionMessage", TType.STRING, (short)5);
  private static final TField METHOD_EVENT_FIELD_DESC = new TField("methodEvent", TType.STRUCT, (short)6);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new MethodEndEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new MethodEndEventTupleSchemeFactory());
  }

  public int startEventInstanceId; // required
  public byte flags; // required
  public String exceptionType; // optional
  public String stackTrace; // optional
  public String exceptionMessage; // optional
  public MethodEvent methodEvent; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    START_EVENT_INSTANCE_ID((short)1, "startEventInstanceId"),
    FLAGS((short)2, "flags"),
    EXCEPTION_TYPE((short)3, "exceptionType"),
    STACK_TRACE((short)4, "stackTrace"),
    EXCEPTION_MESSAGE((short)5, "exceptionMessage"),
    METHOD_EVENT((short)6, "methodEvent");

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
        case 1: // START_EVENT_INSTANCE_ID
          return START_EVENT_INSTANCE_ID;
        case 2: // FLAGS
          return FLAGS;
        case 3: // EXCEPTION_TYPE
          return EXCEPTION_TYPE;
        case 4: // STACK_TRACE
          return STACK_TRACE;
        case 5: // EXCEPTION_MESSAGE
          return EXCEPTION_MESSAGE;
        case 6: // METHOD_EVENT
          return METHOD_EVENT;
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
  private static final int __STARTEVENTINSTANCEID_ISSET_ID = 0;
  private static final int __FLAGS_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.START_EVENT_INSTANCE_ID, new FieldMetaData("startEventInstanceId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FLAGS, new FieldMetaData("flags", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.BYTE)));
    tmpMap.put(_Fields.EXCEPTION_TYPE, new FieldMetaData("exceptionType", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.STACK_TRACE, new FieldMetaData("stackTrace", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.EXCEPTION_MESSAGE, new FieldMetaData("exceptionMessage", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.METHOD_EVENT, new FieldMetaData("methodEvent", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, MethodEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MethodEndEvent.class, metaDataMap);
  }

  public MethodEndEvent() {
  }

  public MethodEndEvent(
    int startEventInstanceId,
    byte flags,
    MethodEvent methodEvent)
  {
    this();
    this.startEventInstanceId = startEventInstanceId;
    setStartEventInstanceIdIsSet(true);
    this.flags = flags;
    setFlagsIsSet(true);
    this.methodEvent = methodEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MethodEndEvent(MethodEndEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.startEventInstanceId = other.startEventInstanceId;
    this.flags = other.flags;
    if (other.isSetExceptionType()) {
      this.exceptionType = other.exceptionType;
    }
    if (other.isSetStackTrace()) {
      this.stackTrace = other.stackTrace;
    }
    if (other.isSetExceptionMessage()) {
      this.exceptionMessage = other.exceptionMessage;
    }
    if (other.isSetMethodEvent()) {
      this.methodEvent = new MethodEvent(other.methodEvent);
    }
  }

  public MethodEndEvent deepCopy() {
    return new MethodEndEvent(this);
  }

  @Override
  public void clear() {
    setStartEventInstanceIdIsSet(false);
    this.startEventInstanceId = 0;
    setFlagsIsSet(false);
    this.flags = 0;
    this.exceptionType = null;
    this.stackTrace = null;
    this.exceptionMessage = null;
    this.methodEvent = null;
  }

  public int getStartEventInstanceId() {
    return this.startEventInstanceId;
  }

  public MethodEndEvent setStartEventInstanceId(int startEventInstanceId) {
    this.startEventInstanceId = startEventInstanceId;
    setStartEventInstanceIdIsSet(true);
    return this;
  }

  public void unsetStartEventInstanceId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __STARTEVENTINSTANCEID_ISSET_ID);
  }

  /** Returns true if field startEventInstanceId is set (has been assigned a value) and false otherwise */
  public boolean isSetStartEventInstanceId() {
    return EncodingUtils.testBit(__isset_bitfield, __STARTEVENTINSTANCEID_ISSET_ID);
  }

  public void setStartEventInstanceIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __STARTEVENTINSTANCEID_ISSET_ID, value);
  }

  public byte getFlags() {
    return this.flags;
  }

  public MethodEndEvent setFlags(byte flags) {
    this.flags = flags;
    setFlagsIsSet(true);
    return this;
  }

  public void unsetFlags() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __FLAGS_ISSET_ID);
  }

  /** Returns true if field flags is set (has been assigned a value) and false otherwise */
  public boolean isSetFlags() {
    return EncodingUtils.testBit(__isset_bitfield, __FLAGS_ISSET_ID);
  }

  public void setFlagsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FLAGS_ISSET_ID, value);
  }

  public String getExceptionType() {
    return this.exceptionType;
  }

  public MethodEndEvent setExceptionType(String exceptionType) {
    this.exceptionType = exceptionType;
    return this;
  }

  public void unsetExceptionType() {
    this.exceptionType = null;
  }

  /** Returns true if field exceptionType is set (has been assigned a value) and false otherwise */
  public boolean isSetExceptionType() {
    return this.exceptionType != null;
  }

  public void setExceptionTypeIsSet(boolean value) {
    if (!value) {
      this.exceptionType = null;
    }
  }

  public String getStackTrace() {
    return this.stackTrace;
  }

  public MethodEndEvent setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
    return this;
  }

  public void unsetStackTrace() {
    this.stackTrace = null;
  }

  /** Returns true if field stackTrace is set (has been assigned a value) and false otherwise */
  public boolean isSetStackTrace() {
    return this.stackTrace != null;
  }

  public void setStackTraceIsSet(boolean value) {
    if (!value) {
      this.stackTrace = null;
    }
  }

  public String getExceptionMessage() {
    return this.exceptionMessage;
  }

  public MethodEndEvent setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
    return this;
  }

  public void unsetExceptionMessage() {
    this.exceptionMessage = null;
  }

  /** Returns true if field exceptionMessage is set (has been assigned a value) and false otherwise */
  public boolean isSetExceptionMessage() {
    return this.exceptionMessage != null;
  }

  public void setExceptionMessageIsSet(boolean value) {
    if (!value) {
      this.exceptionMessage = null;
    }
  }

  public MethodEvent getMethodEvent() {
    return this.methodEvent;
  }

  public MethodEndEvent setMethodEvent(MethodEvent methodEvent) {
    this.methodEvent = methodEvent;
    return this;
  }

  public void unsetMethodEvent() {
    this.methodEvent = null;
  }

  /** Returns true if field methodEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetMethodEvent() {
    return this.methodEvent != null;
  }

  public void setMethodEventIsSet(boolean value) {
    if (!value) {
      this.methodEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case START_EVENT_INSTANCE_ID:
      if (value == null) {
        unsetStartEventInstanceId();
      } else {
        setStartEventInstanceId((Integer)value);
      }
      break;

    case FLAGS:
      if (value == null) {
        unsetFlags();
      } else {
        setFlags((Byte)value);
      }
      break;

    case EXCEPTION_TYPE:
      if (value == null) {
        unsetExceptionType();
      } else {
        setExceptionType((String)value);
      }
      break;

    case STACK_TRACE:
      if (value == null) {
        unsetStackTrace();
      } else {
        setStackTrace((String)value);
      }
      break;

    case EXCEPTION_MESSAGE:
      if (value == null) {
        unsetExceptionMessage();
      } else {
        setExceptionMessage((String)value);
      }
      break;

    case METHOD_EVENT:
      if (value == null) {
        unsetMethodEvent();
      } else {
        setMethodEvent((MethodEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case START_EVENT_INSTANCE_ID:
      return Integer.valueOf(getStartEventInstanceId());

    case FLAGS:
      return Byte.valueOf(getFlags());

    case EXCEPTION_TYPE:
      return getExceptionType();

    case STACK_TRACE:
      return getStackTrace();

    case EXCEPTION_MESSAGE:
      return getExceptionMessage();

    case METHOD_EVENT:
      return getMethodEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case START_EVENT_INSTANCE_ID:
      return isSetStartEventInstanceId();
    case FLAGS:
      return isSetFlags();
    case EXCEPTION_TYPE:
      return isSetExceptionType();
    case STACK_TRACE:
      return isSetStackTrace();
    case EXCEPTION_MESSAGE:
      return isSetExceptionMessage();
    case METHOD_EVENT:
      return isSetMethodEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof MethodEndEvent)
      return this.equals((MethodEndEvent)that);
    return false;
  }

  public boolean equals(MethodEndEvent that) {
    if (that == null)
      return false;

    boolean this_present_startEventInstanceId = true;
    boolean that_present_startEventInstanceId = true;
    if (this_present_startEventInstanceId || that_present_startEventInstanceId) {
      if (!(this_present_startEventInstanceId && that_present_startEventInstanceId))
        return false;
      if (this.startEventInstanceId != that.startEventInstanceId)
        return false;
    }

    boolean this_present_flags = true;
    boolean that_present_flags = true;
    if (this_present_flags || that_present_flags) {
      if (!(this_present_flags && that_present_flags))
        return false;
      if (this.flags != that.flags)
        return false;
    }

    boolean this_present_exceptionType = true && this.isSetExceptionType();
    boolean that_present_exceptionType = true && that.isSetExceptionType();
    if (this_present_exceptionType || that_present_exceptionType) {
      if (!(this_present_exceptionType && that_present_exceptionType))
        return false;
      if (!this.exceptionType.equals(that.exceptionType))
        return false;
    }

    boolean this_present_stackTrace = true && this.isSetStackTrace();
    boolean that_present_stackTrace = true && that.isSetStackTrace();
    if (this_present_stackTrace || that_present_stackTrace) {
      if (!(this_present_stackTrace && that_present_stackTrace))
        return false;
      if (!this.stackTrace.equals(that.stackTrace))
        return false;
    }

    boolean this_present_exceptionMessage = true && this.isSetExceptionMessage();
    boolean that_present_exceptionMessage = true && that.isSetExceptionMessage();
    if (this_present_exceptionMessage || that_present_exceptionMessage) {
      if (!(this_present_exceptionMessage && that_present_exceptionMessage))
        return false;
      if (!this.exceptionMessage.equals(that.exceptionMessage))
        return false;
    }

    boolean this_present_methodEvent = true && this.isSetMethodEvent();
    boolean that_present_methodEvent = true && that.isSetMethodEvent();
    if (this_present_methodEvent || that_present_methodEvent) {
      if (!(this_present_methodEvent && that_present_methodEvent))
        return false;
      if (!this.methodEvent.equals(that.methodEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_startEventInstanceId = true;
    list.add(present_startEventInstanceId);
    if (present_startEventInstanceId)
      list.add(startEventInstanceId);

    boolean present_flags = true;
    list.add(present_flags);
    if (present_flags)
      list.add(flags);

    boolean present_exceptionType = true && (isSetExceptionType());
    list.add(present_exceptionType);
    if (present_exceptionType)
      list.add(exceptionType);

    boolean present_stackTrace = true && (isSetStackTrace());
    list.add(present_stackTrace);
    if (present_stackTrace)
      list.add(stackTrace);

    boolean present_exceptionMessage = true && (isSetExceptionMessage());
    list.add(present_exceptionMessage);
    if (present_exceptionMessage)
      list.add(exceptionMessage);

    boolean present_methodEvent = true && (isSetMethodEvent());
    list.add(present_methodEvent);
    if (present_methodEvent)
      list.add(methodEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(MethodEndEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetStartEventInstanceId()).compareTo(other.isSetStartEventInstanceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStartEventInstanceId()) {
      lastComparison = TBaseHelper.compareTo(this.startEventInstanceId, other.startEventInstanceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFlags()).compareTo(other.isSetFlags());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFlags()) {
      lastComparison = TBaseHelper.compareTo(this.flags, other.flags);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExceptionType()).compareTo(other.isSetExceptionType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExceptionType()) {
      lastComparison = TBaseHelper.compareTo(this.exceptionType, other.exceptionType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStackTrace()).compareTo(other.isSetStackTrace());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStackTrace()) {
      lastComparison = TBaseHelper.compareTo(this.stackTrace, other.stackTrace);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExceptionMessage()).compareTo(other.isSetExceptionMessage());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExceptionMessage()) {
      lastComparison = TBaseHelper.compareTo(this.exceptionMessage, other.exceptionMessage);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMethodEvent()).compareTo(other.isSetMethodEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethodEvent()) {
      lastComparison = TBaseHelper.compareTo(this.methodEvent, other.methodEvent);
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
    StringBuilder sb = new StringBuilder("MethodEndEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("startEventInstanceId:");
    sb.append(this.startEventInstanceId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("flags:");
    sb.append(this.flags);
    first = false;
    if (isSetExceptionType()) {
      if (!first) sb.append(", ");
      sb.append("exceptionType:");
      if (this.exceptionType == null) {
        sb.append("null");
      } else {
        sb.append(this.exceptionType);
      }
      first = false;
    }
    if (isSetStackTrace()) {
      if (!first) sb.append(", ");
      sb.append("stackTrace:");
      if (this.stackTrace == null) {
        sb.append("null");
      } else {
        sb.append(this.stackTrace);
      }
      first = false;
    }
    if (isSetExceptionMessage()) {
      if (!first) sb.append(", ");
      sb.append("exceptionMessage:");
      if (this.exceptionMessage == null) {
        sb.append("null");
      } else {
        sb.append(this.exceptionMessage);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("methodEvent:");
    if (this.methodEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.methodEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    // check for sub-struct validity
    if (methodEvent != null) {
      methodEvent.validate();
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

  private static class MethodEndEventStandardSchemeFactory implements SchemeFactory {
    public MethodEndEventStandardScheme getScheme() {
      return new MethodEndEventStandardScheme();
    }
  }

  private static class MethodEndEventStandardScheme extends StandardScheme<MethodEndEvent> {

    public void read(TProtocol iprot, MethodEndEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // START_EVENT_INSTANCE_ID
            if (schemeField.type == TType.I32) {
              struct.startEventInstanceId = iprot.readI32();
              struct.setStartEventInstanceIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // FLAGS
            if (schemeField.type == TType.BYTE) {
              struct.flags = iprot.readByte();
              struct.setFlagsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // EXCEPTION_TYPE
            if (schemeField.type == TType.STRING) {
              struct.exceptionType = iprot.readString();
              struct.setExceptionTypeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // STACK_TRACE
            if (schemeField.type == TType.STRING) {
              struct.stackTrace = iprot.readString();
              struct.setStackTraceIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // EXCEPTION_MESSAGE
            if (schemeField.type == TType.STRING) {
              struct.exceptionMessage = iprot.readString();
              struct.setExceptionMessageIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // METHOD_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodEvent = new MethodEvent();
              struct.methodEvent.read(iprot);
              struct.setMethodEventIsSet(true);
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
      if (!struct.isSetStartEventInstanceId()) {
        throw new TProtocolException("Required field 'startEventInstanceId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetFlags()) {
        throw new TProtocolException("Required field 'flags' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, MethodEndEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(START_EVENT_INSTANCE_ID_FIELD_DESC);
      oprot.writeI32(struct.startEventInstanceId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(FLAGS_FIELD_DESC);
      oprot.writeByte(struct.flags);
      oprot.writeFieldEnd();
      if (struct.exceptionType != null) {
        if (struct.isSetExceptionType()) {
          oprot.writeFieldBegin(EXCEPTION_TYPE_FIELD_DESC);
          oprot.writeString(struct.exceptionType);
          oprot.writeFieldEnd();
        }
      }
      if (struct.stackTrace != null) {
        if (struct.isSetStackTrace()) {
          oprot.writeFieldBegin(STACK_TRACE_FIELD_DESC);
          oprot.writeString(struct.stackTrace);
          oprot.writeFieldEnd();
        }
      }
      if (struct.exceptionMessage != null) {
        if (struct.isSetExceptionMessage()) {
          oprot.writeFieldBegin(EXCEPTION_MESSAGE_FIELD_DESC);
          oprot.writeString(struct.exceptionMessage);
          oprot.writeFieldEnd();
        }
      }
      if (struct.methodEvent != null) {
        oprot.writeFieldBegin(METHOD_EVENT_FIELD_DESC);
        struct.methodEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class MethodEndEventTupleSchemeFactory implements SchemeFactory {
    public MethodEndEventTupleScheme getScheme() {
      return new MethodEndEventTupleScheme();
    }
  }

  private static class MethodEndEventTupleScheme extends TupleScheme<MethodEndEvent> {

    @Override
    public void write(TProtocol prot, MethodEndEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.startEventInstanceId);
      oprot.writeByte(struct.flags);
      BitSet optionals = new BitSet();
      if (struct.isSetExceptionType()) {
        optionals.set(0);
      }
      if (struct.isSetStackTrace()) {
        optionals.set(1);
      }
      if (struct.isSetExceptionMessage()) {
        optionals.set(2);
      }
      if (struct.isSetMethodEvent()) {
        optionals.set(3);
      }
      oprot.writeBitSet(optionals, 4);
      if (struct.isSetExceptionType()) {
        oprot.writeString(struct.exceptionType);
      }
      if (struct.isSetStackTrace()) {
        oprot.writeString(struct.stackTrace);
      }
      if (struct.isSetExceptionMessage()) {
        oprot.writeString(struct.exceptionMessage);
      }
      if (struct.isSetMethodEvent()) {
        struct.methodEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, MethodEndEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.startEventInstanceId = iprot.readI32();
      struct.setStartEventInstanceIdIsSet(true);
      struct.flags = iprot.readByte();
      struct.setFlagsIsSet(true);
      BitSet incoming = iprot.readBitSet(4);
      if (incoming.get(0)) {
        struct.exceptionType = iprot.readString();
        struct.setExceptionTypeIsSet(true);
      }
      if (incoming.get(1)) {
        struct.stackTrace = iprot.readString();
        struct.setStackTraceIsSet(true);
      }
      if (incoming.get(2)) {
        struct.exceptionMessage = iprot.readString();
        struct.setExceptionMessageIsSet(true);
      }
      if (incoming.get(3)) {
        struct.methodEvent = new MethodEvent();
        struct.methodEvent.read(iprot);
        struct.setMethodEventIsSet(true);
      }
    }
  }

}
