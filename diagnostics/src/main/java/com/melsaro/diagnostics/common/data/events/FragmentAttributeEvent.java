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
 * A named value attached to the fragment running on a thread.
 */
public class FragmentAttributeEvent implements TBase<FragmentAttributeEvent, FragmentAttributeEvent._Fields>, java.io.Serializable, Cloneable, Comparable<FragmentAttributeEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("FragmentAttributeEvent");

  private static final TField TXN_INSTANCE_ID_FIELD_DESC = new TField("txnInstanceId", TType.I64, (short)1);
  private static final TField THREAD_ID_FIELD_DESC = new TField("threadId", TType.I32, (short)2);
  private static final TField NAME_FIELD_DESC = new TField("name", TType.STRING, (short)3);
  private static final TField VALUE_FIELD_DESC = new TField("value", TType.STRING, (short)4);
  private static final TField CAPTURE_EVENT_FIELD_DESC = new TField("captureEvent", TType.STRUCT, (short)5);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new FragmentAttributeEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new FragmentAttributeEventTupleSchemeFactory());
  }

  public long txnInstanceId; // required
  public int threadId; // required
  public String name; // default
  public String value; // default
  public CaptureEvent captureEvent; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    TXN_INSTANCE_ID((short)1, "txnInstanceId"),
    THREAD_ID((short)2, "threadId"),
    NAME((short)3, "name"),
    VALUE((short)4, "value"),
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
        case 1: // TXN_INSTANCE_ID
          return TXN_INSTANCE_ID;
        case 2: // THREAD_ID
          return THREAD_ID;
        case 3: // NAME
          return NAME;
        case 4: // VALUE
          return VALUE;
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
  private static final int __TXNINSTANCEID_ISSET_ID = 0;
  private static final int __THREADID_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TXN_INSTANCE_ID, new FieldMetaData("txnInstanceId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.THREAD_ID, new FieldMetaData("threadId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.NAME, new FieldMetaData("name", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VALUE, new FieldMetaData("value", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CAPTURE_EVENT, new FieldMetaData("captureEvent", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CaptureEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(FragmentAttributeEvent.class, metaDataMap);
  }

  public FragmentAttributeEvent() {
  }

  public FragmentAttributeEvent(
    long txnInstanceId,
    int threadId,
    String name,
    String value,
    CaptureEvent captureEvent)
  {
    this();
    this.txnInstanceId = txnInstanceId;
    setTxnInstanceIdIsSet(true);
    this.threadId = threadId;
    setThreadIdIsSet(true);
    this.name = name;
    this.value = value;
    this.captureEvent = captureEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FragmentAttributeEvent(FragmentAttributeEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.txnInstanceId = other.txnInstanceId;
    this.threadId = other.threadId;
    if (other.isSetName()) {
      this.name = other.name;
    }
    if (other.isSetValue()) {
      this.value = other.value;
    }
    if (other.isSetCaptureEvent()) {
      this.captureEvent = new CaptureEvent(other.captureEvent);
    }
  }

  public FragmentAttributeEvent deepCopy() {
    return new FragmentAttributeEvent(this);
  }

  @Override
  public void clear() {
    setTxnInstanceIdIsSet(false);
    this.txnInstanceId = 0;
    setThreadIdIsSet(false);
    this.threadId = 0;
    this.name = null;
    this.value = null;
    this.captureEvent = null;
  }

  public long getTxnInstanceId() {
    return this.txnInstanceId;
  }

  public FragmentAttributeEvent setTxnInstanceId(long txnInstanceId) {
    this.txnInstanceId = txnInstanceId;
    setTxnInstanceIdIsSet(true);
    return this;
  }

  public void unsetTxnInstanceId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TXNINSTANCEID_ISSET_ID);
  }

  /** Returns true if field txnInstanceId is set (has been assigned a value) and false otherwise */
  public boolean isSetTxnInstanceId() {
    return EncodingUtils.testBit(__isset_bitfield, __TXNINSTANCEID_ISSET_ID);
  }

  public void setTxnInstanceIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TXNINSTANCEID_ISSET_ID, value);
  }

  public int getThreadId() {
    return this.threadId;
  }

  public FragmentAttributeEvent setThreadId(int threadId) {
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

  public String getName() {
    return this.name;
  }

  public FragmentAttributeEvent setName(String name) {
    this.name = name;
    return this;
  }

  public void unsetName() {
    this.name = null;
  }

  /** Returns true if field name is set (has been assigned a value) and false otherwise */
  public boolean isSetName() {
    return this.name != null;
  }

  public void setNameIsSet(boolean value) {
    if (!value) {
      this.name = null;
    }
  }

  public String getValue() {
    return this.value;
  }

  public FragmentAttributeEvent setValue(String value) {
    this.value = value;
    return this;
  }

  public void unsetValue() {
    this.value = null;
  }

  /** Returns true if field value is set (has been assigned a value) and false otherwise */
  public boolean isSetValue() {
    return this.value != null;
  }

  public void setValueIsSet(boolean value) {
    if (!value) {
      this.value = null;
    }
  }

  public CaptureEvent getCaptureEvent() {
    return this.captureEvent;
  }

  public FragmentAttributeEvent setCaptureEvent(CaptureEvent captureEvent) {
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
    case TXN_INSTANCE_ID:
      if (value == null) {
        unsetTxnInstanceId();
      } else {
        setTxnInstanceId((Long)value);
      }
      break;

    case THREAD_ID:
      if (value == null) {
        unsetThreadId();
      } else {
        setThreadId((Integer)value);
      }
      break;

    case NAME:
      if (value == null) {
        unsetName();
      } else {
        setName((String)value);
      }
      break;

    case VALUE:
      if (value == null) {
        unsetValue();
      } else {
        setValue((String)value);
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
    case TXN_INSTANCE_ID:
      return Long.valueOf(getTxnInstanceId());

    case THREAD_ID:
      return Integer.valueOf(getThreadId());

    case NAME:
      return getName();

    case VALUE:
      return getValue();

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
    case TXN_INSTANCE_ID:
      return isSetTxnInstanceId();
    case THREAD_ID:
      return isSetThreadId();
    case NAME:
      return isSetName();
    case VALUE:
      return isSetValue();
    case CAPTURE_EVENT:
      return isSetCaptureEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FragmentAttributeEvent)
      return this.equals((FragmentAttributeEvent)that);
    return false;
  }

  public boolean equals(FragmentAttributeEvent that) {
    if (that == null)
      return false;

    boolean this_present_txnInstanceId = true;
    boolean that_present_txnInstanceId = true;
    if (this_present_txnInstanceId || that_present_txnInstanceId) {
      if (!(this_present_txnInstanceId && that_present_txnInstanceId))
        return false;
      if (this.txnInstanceId != that.txnInstanceId)
        return false;
    }

    boolean this_present_threadId = true;
    boolean that_present_threadId = true;
    if (this_present_threadId || that_present_threadId) {
      if (!(this_present_threadId && that_present_threadId))
        return false;
      if (this.threadId != that.threadId)
        return false;
    }

    boolean this_present_name = true && this.isSetName();
    boolean that_present_name = true && that.isSetName();
    if (this_present_name || that_present_name) {
      if (!(this_present_name && that_present_name))
        return false;
      if (!this.name.equals(that.name))
        return false;
    }

    boolean this_present_value = true && this.isSetValue();
    boolean that_present_value = true && that.isSetValue();
    if (this_present_value || that_present_value) {
      if (!(this_present_value && that_present_value))
        return false;
      if (!this.value.equals(that.value))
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

    boolean present_txnInstanceId = true;
    list.add(present_txnInstanceId);
    if (present_txnInstanceId)
      list.add(txnInstanceId);

    boolean present_threadId = true;
    list.add(present_threadId);
    if (present_threadId)
      list.add(threadId);

    boolean present_name = true && (isSetName());
    list.add(present_name);
    if (present_name)
      list.add(name);

    boolean present_value = true && (isSetValue());
    list.add(present_value);
    if (present_value)
      list.add(value);

    boolean present_captureEvent = true && (isSetCaptureEvent());
    list.add(present_captureEvent);
    if (present_captureEvent)
      list.add(captureEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(FragmentAttributeEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetTxnInstanceId()).compareTo(other.isSetTxnInstanceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTxnInstanceId()) {
      lastComparison = TBaseHelper.compareTo(this.txnInstanceId, other.txnInstanceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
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
    lastComparison = Boolean.valueOf(isSetName()).compareTo(other.isSetName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetName()) {
      lastComparison = TBaseHelper.compareTo(this.name, other.name);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetValue()).compareTo(other.isSetValue());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetValue()) {
      lastComparison = TBaseHelper.compareTo(this.value, other.value);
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
    StringBuilder sb = new StringBuilder("FragmentAttributeEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("txnInstanceId:");
    sb.append(this.txnInstanceId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("threadId:");
    sb.append(this.threadId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("name:");
    if (this.name == null) {
      sb.append("null");
    } else {
      sb.append(this.name);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("value:");
    if (this.value == null) {
      sb.append("null");
    } else {
      sb.append(this.value);
    }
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

  private static class FragmentAttributeEventStandardSchemeFactory implements SchemeFactory {
    public FragmentAttributeEventStandardScheme getScheme() {
      return new FragmentAttributeEventStandardScheme();
    }
  }

  private static class FragmentAttributeEventStandardScheme extends StandardScheme<FragmentAttributeEvent> {

    public void read(TProtocol iprot, FragmentAttributeEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // TXN_INSTANCE_ID
            if (schemeField.type == TType.I64) {
              struct.txnInstanceId = iprot.readI64();
              struct.setTxnInstanceIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // THREAD_ID
            if (schemeField.type == TType.I32) {
              struct.threadId = iprot.readI32();
              struct.setThreadIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // NAME
            if (schemeField.type == TType.STRING) {
              struct.name = iprot.readString();
              struct.setNameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // VALUE
            if (schemeField.type == TType.STRING) {
              struct.value = iprot.readString();
              struct.setValueIsSet(true);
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
      if (!struct.isSetTxnInstanceId()) {
        throw new TProtocolException("Required field 'txnInstanceId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetThreadId()) {
        throw new TProtocolException("Required field 'threadId' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, FragmentAttributeEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(TXN_INSTANCE_ID_FIELD_DESC);
      oprot.writeI64(struct.txnInstanceId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(THREAD_ID_FIELD_DESC);
      oprot.writeI32(struct.threadId);
      oprot.writeFieldEnd();
      if (struct.name != null) {
        oprot.writeFieldBegin(NAME_FIELD_DESC);
        oprot.writeString(struct.name);
        oprot.writeFieldEnd();
      }
      if (struct.value != null) {
        oprot.writeFieldBegin(VALUE_FIELD_DESC);
        oprot.writeString(struct.value);
        oprot.writeFieldEnd();
      }
      if (struct.captureEvent != null) {
        oprot.writeFieldBegin(CAPTURE_EVENT_FIELD_DESC);
        struct.captureEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class FragmentAttributeEventTupleSchemeFactory implements SchemeFactory {
    public FragmentAttributeEventTupleScheme getScheme() {
      return new FragmentAttributeEventTupleScheme();
    }
  }

  private static class FragmentAttributeEventTupleScheme extends TupleScheme<FragmentAttributeEvent> {

    @Override
    public void write(TProtocol prot, FragmentAttributeEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI64(struct.txnInstanceId);
      oprot.writeI32(struct.threadId);
      BitSet optionals = new BitSet();
      if (struct.isSetName()) {
        optionals.set(0);
      }
      if (struct.isSetValue()) {
        optionals.set(1);
      }
      if (struct.isSetCaptureEvent()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetName()) {
        oprot.writeString(struct.name);
      }
      if (struct.isSetValue()) {
        oprot.writeString(struct.value);
      }
      if (struct.isSetCaptureEvent()) {
        struct.captureEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, FragmentAttributeEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.txnInstanceId = iprot.readI64();
      struct.setTxnInstanceIdIsSet(true);
      struct.threadId = iprot.readI32();
      struct.setThreadIdIsSet(true);
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.name = iprot.readString();
        struct.setNameIsSet(true);
      }
      if (incoming.get(1)) {
        struct.value = iprot.readString();
        struct.setValueIsSet(true);
      }
      if (incoming.get(2)) {
        struct.captureEvent = new CaptureEvent();
        struct.captureEvent.read(iprot);
        struct.setCaptureEventIsSet(true);
      }
    }
  }

}
