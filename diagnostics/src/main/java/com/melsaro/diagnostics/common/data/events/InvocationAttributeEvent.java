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
 * A named value attached to one method invocation, found by its start event.
 */
public class InvocationAttributeEvent implements TBase<InvocationAttributeEvent, InvocationAttributeEvent._Fields>, java.io.Serializable, Cloneable, Comparable<InvocationAttributeEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("InvocationAttributeEvent");

  private static final TField TXN_INSTANCE_ID_FIELD_DESC = new TField("txnInstanceId", TType.I64, (short)1);
  private static final TField THREAD_ID_FIELD_DESC = new TField("threadId", TType.I32, (short)2);
  private static final TField DEPTH_FIELD_DESC = new TField("depth", TType.I32, (short)3);
  private static final TField START_EVENT_INSTANCE_FIELD_DESC = new TField("startEventInstance", TType.I32, (short)4);
  private static final TField ATTRIBUTE_NAME_FIELD_DESC = new TField("attributeName", TType.STRING, (short)5);
  private static final TField ATTRIBUTE_VALUE_FIELD_DESC = new TField("attributeValue", TType.STRING, (short)6);
  private static final TField CAPTURE_EVENT_FIELD_DESC = new TField("captureEvent", TType.STRUCT, (short)7);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new InvocationAttributeEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new InvocationAttributeEventTupleSchemeFactory());
  }

  public long txnInstanceId; // required
  public int threadId; // required
  public int depth; // required
  public int startEventInstance; // required
  public String attributeName; // default
  public String attributeValue; // default
  public CaptureEvent captureEvent; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    TXN_INSTANCE_ID((short)1, "txnInstanceId"),
    THREAD_ID((short)2, "threadId"),
    DEPTH((short)3, "depth"),
    START_EVENT_INSTANCE((short)4, "startEventInstance"),
    ATTRIBUTE_NAME((short)5, "attributeName"),
    ATTRIBUTE_VALUE((short)6, "attributeValue"),
    CAPTURE_EVENT((short)7, "captureEvent");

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
        case 3: // DEPTH
          return DEPTH;
        case 4: // START_EVENT_INSTANCE
          return START_EVENT_INSTANCE;
        case 5: // ATTRIBUTE_NAME
          return ATTRIBUTE_NAME;
        case 6: // ATTRIBUTE_VALUE
          return ATTRIBUTE_VALUE;
        case 7: // CAPTURE_EVENT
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
  private static final int __DEPTH_ISSET_ID = 2;
  private static final int __STARTEVENTINSTANCE_ISSET_ID = 3;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TXN_INSTANCE_ID, new FieldMetaData("txnInstanceId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.THREAD_ID, new FieldMetaData("threadId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DEPTH, new FieldMetaData("depth", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.START_EVENT_INSTANCE, new FieldMetaData("startEventInstance", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ATTRIBUTE_NAME, new FieldMetaData("attributeName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ATTRIBUTE_VALUE, new FieldMetaData("attributeValue", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CAPTURE_EVENT, new FieldMetaData("captureEvent", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CaptureEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(InvocationAttributeEvent.class, metaDataMap);
  }

  public InvocationAttributeEvent() {
  }

  public InvocationAttributeEvent(
    long txnInstanceId,
    int threadId,
    int depth,
    int startEventInstance,
    String attributeName,
    String attributeValue,
    CaptureEvent captureEvent)
  {
    this();
    this.txnInstanceId = txnInstanceId;
    setTxnInstanceIdIsSet(true);
    this.threadId = threadId;
    setThreadIdIsSet(true);
    this.depth = depth;
    setDepthIsSet(true);
    this.startEventInstance = startEventInstance;
    setStartEventInstanceIsSet(true);
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
    this.captureEvent = captureEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public InvocationAttributeEvent(InvocationAttributeEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.txnInstanceId = other.txnInstanceId;
    this.threadId = other.threadId;
    this.depth = other.depth;
    this.startEventInstance = other.startEventInstance;
    if (other.isSetAttributeName()) {
      this.attributeName = other.attributeName;
    }
    if (other.isSetAttributeValue()) {
      this.attributeValue = other.attributeValue;
    }
    if (other.isSetCaptureEvent()) {
      this.captureEvent = new CaptureEvent(other.captureEvent);
    }
  }

  public InvocationAttributeEvent deepCopy() {
    return new InvocationAttributeEvent(this);
  }

  @Override
  public void clear() {
    setTxnInstanceIdIsSet(false);
    this.txnInstanceId = 0;
    setThreadIdIsSet(false);
    this.threadId = 0;
    setDepthIsSet(false);
    this.depth = 0;
    setStartEventInstanceIsSet(false);
    this.startEventInstance = 0;
    this.attributeName = null;
    this.attributeValue = null;
    this.captureEvent = null;
  }

  public long getTxnInstanceId() {
    return this.txnInstanceId;
  }

  public InvocationAttributeEvent setTxnInstanceId(long txnInstanceId) {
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

  public InvocationAttributeEvent setThreadId(int threadId) {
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

  public InvocationAttributeEvent setDepth(int depth) {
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

  public int getStartEventInstance() {
    return this.startEventInstance;
  }

  public InvocationAttributeEvent setStartEventInstance(int startEventInstance) {
    this.startEventInstance = startEventInstance;
    setStartEventInstanceIsSet(true);
    return this;
  }

  public void unsetStartEventInstance() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __STARTEVENTINSTANCE_ISSET_ID);
  }

  /** Returns true if field startEventInstance is set (has been assigned a value) and false otherwise */
  public boolean isSetStartEventInstance() {
    return EncodingUtils.testBit(__isset_bitfield, __STARTEVENTINSTANCE_ISSET_ID);
  }

  public void setStartEventInstanceIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __STARTEVENTINSTANCE_ISSET_ID, value);
  }

  public String getAttributeName() {
    return this.attributeName;
  }

  public InvocationAttributeEvent setAttributeName(String attributeName) {
    this.attributeName = attributeName;
    return this;
  }

  public void unsetAttributeName() {
    this.attributeName = null;
  }

  /** Returns true if field attributeName is set (has been assigned a value) and false otherwise */
  public boolean isSetAttributeName() {
    return this.attributeName != null;
  }

  public void setAttributeNameIsSet(boolean value) {
    if (!value) {
      this.attributeName = null;
    }
  }

  public String getAttributeValue() {
    return this.attributeValue;
  }

  public InvocationAttributeEvent setAttributeValue(String attributeValue) {
    this.attributeValue = attributeValue;
    return this;
  }

  public void unsetAttributeValue() {
    this.attributeValue = null;
  }

  /** Returns true if field attributeValue is set (has been assigned a value) and false otherwise */
  public boolean isSetAttributeValue() {
    return this.attributeValue != null;
  }

  public void setAttributeValueIsSet(boolean value) {
    if (!value) {
      this.attributeValue = null;
    }
  }

  public CaptureEvent getCaptureEvent() {
    return this.captureEvent;
  }

  public InvocationAttributeEvent setCaptureEvent(CaptureEvent captureEvent) {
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

    case DEPTH:
      if (value == null) {
        unsetDepth();
      } else {
        setDepth((Integer)value);
      }
      break;

    case START_EVENT_INSTANCE:
      if (value == null) {
        unsetStartEventInstance();
      } else {
        setStartEventInstance((Integer)value);
      }
      break;

    case ATTRIBUTE_NAME:
      if (value == null) {
        unsetAttributeName();
      } else {
        setAttributeName((String)value);
      }
      break;

    case ATTRIBUTE_VALUE:
      if (value == null) {
        unsetAttributeValue();
      } else {
        setAttributeValue((String)value);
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

    case DEPTH:
      return Integer.valueOf(getDepth());

    case START_EVENT_INSTANCE:
      return Integer.valueOf(getStartEventInstance());

    case ATTRIBUTE_NAME:
      return getAttributeName();

    case ATTRIBUTE_VALUE:
      return getAttributeValue();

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
    case DEPTH:
      return isSetDepth();
    case START_EVENT_INSTANCE:
      return isSetStartEventInstance();
    case ATTRIBUTE_NAME:
      return isSetAttributeName();
    case ATTRIBUTE_VALUE:
      return isSetAttributeValue();
    case CAPTURE_EVENT:
      return isSetCaptureEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof InvocationAttributeEvent)
      return this.equals((InvocationAttributeEvent)that);
    return false;
  }

  public boolean equals(InvocationAttributeEvent that) {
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

    boolean this_present_depth = true;
    boolean that_present_depth = true;
    if (this_present_depth || that_present_depth) {
      if (!(this_present_depth && that_present_depth))
        return false;
      if (this.depth != that.depth)
        return false;
    }

    boolean this_present_startEventInstance = true;
    boolean that_present_startEventInstance = true;
    if (this_present_startEventInstance || that_present_startEventInstance) {
      if (!(this_present_startEventInstance && that_present_startEventInstance))
        return false;
      if (this.startEventInstance != that.startEventInstance)
        return false;
    }

    boolean this_present_attributeName = true && this.isSetAttributeName();
    boolean that_present_attributeName = true && that.isSetAttributeName();
    if (this_present_attributeName || that_present_attributeName) {
      if (!(this_present_attributeName && that_present_attributeName))
        return false;
      if (!this.attributeName.equals(that.attributeName))
        return false;
    }

    boolean this_present_attributeValue = true && this.isSetAttributeValue();
    boolean that_present_attributeValue = true && that.isSetAttributeValue();
    if (this_present_attributeValue || that_present_attributeValue) {
      if (!(this_present_attributeValue && that_present_attributeValue))
        return false;
      if (!this.attributeValue.equals(that.attributeValue))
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

    boolean present_depth = true;
    list.add(present_depth);
    if (present_depth)
      list.add(depth);

    boolean present_startEventInstance = true;
    list.add(present_startEventInstance);
    if (present_startEventInstance)
      list.add(startEventInstance);

    boolean present_attributeName = true && (isSetAttributeName());
    list.add(present_attributeName);
    if (present_attributeName)
      list.add(attributeName);

    boolean present_attributeValue = true && (isSetAttributeValue());
    list.add(present_attributeValue);
    if (present_attributeValue)
      list.add(attributeValue);

    boolean present_captureEvent = true && (isSetCaptureEvent());
    list.add(present_captureEvent);
    if (present_captureEvent)
      list.add(captureEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(InvocationAttributeEvent other) {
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
    lastComparison = Boolean.valueOf(isSetStartEventInstance()).compareTo(other.isSetStartEventInstance());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStartEventInstance()) {
      lastComparison = TBaseHelper.compareTo(this.startEventInstance, other.startEventInstance);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAttributeName()).compareTo(other.isSetAttributeName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAttributeName()) {
      lastComparison = TBaseHelper.compareTo(this.attributeName, other.attributeName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAttributeValue()).compareTo(other.isSetAttributeValue());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAttributeValue()) {
      lastComparison = TBaseHelper.compareTo(this.attributeValue, other.attributeValue);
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
    StringBuilder sb = new StringBuilder("InvocationAttributeEvent(");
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
    sb.append("depth:");
    sb.append(this.depth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("startEventInstance:");
    sb.append(this.startEventInstance);
    first = false;
    if (!first) sb.append(", ");
    sb.append("attributeName:");
    if (this.attributeName == null) {
      sb.append("null");
    } else {
      sb.append(this.attributeName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("attributeValue:");
    if (this.attributeValue == null) {
      sb.append("null");
    } else {
      sb.append(this.attributeValue);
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

  private static class InvocationAttributeEventStandardSchemeFactory implements SchemeFactory {
    public InvocationAttributeEventStandardScheme getScheme() {
      return new InvocationAttributeEventStandardScheme();
    }
  }

  private static class InvocationAttributeEventStandardScheme extends StandardScheme<InvocationAttributeEvent> {

    public void read(TProtocol iprot, InvocationAttributeEvent struct) throws TException {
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
          case 3: // DEPTH
            if (schemeField.type == TType.I32) {
              struct.depth = iprot.readI32();
              struct.setDepthIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // START_EVENT_INSTANCE
            if (schemeField.type == TType.I32) {
              struct.startEventInstance = iprot.readI32();
              struct.setStartEventInstanceIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // ATTRIBUTE_NAME
            if (schemeField.type == TType.STRING) {
              struct.attributeName = iprot.readString();
              struct.setAttributeNameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // ATTRIBUTE_VALUE
            if (schemeField.type == TType.STRING) {
              struct.attributeValue = iprot.readString();
              struct.setAttributeValueIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // CAPTURE_EVENT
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
      if (!struct.isSetDepth()) {
        throw new TProtocolException("Required field 'depth' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetStartEventInstance()) {
        throw new TProtocolException("Required field 'startEventInstance' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, InvocationAttributeEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(TXN_INSTANCE_ID_FIELD_DESC);
      oprot.writeI64(struct.txnInstanceId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(THREAD_ID_FIELD_DESC);
      oprot.writeI32(struct.threadId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DEPTH_FIELD_DESC);
      oprot.writeI32(struct.depth);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(START_EVENT_INSTANCE_FIELD_DESC);
      oprot.writeI32(struct.startEventInstance);
      oprot.writeFieldEnd();
      if (struct.attributeName != null) {
        oprot.writeFieldBegin(ATTRIBUTE_NAME_FIELD_DESC);
        oprot.writeString(struct.attributeName);
        oprot.writeFieldEnd();
      }
      if (struct.attributeValue != null) {
        oprot.writeFieldBegin(ATTRIBUTE_VALUE_FIELD_DESC);
        oprot.writeString(struct.attributeValue);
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

  private static class InvocationAttributeEventTupleSchemeFactory implements SchemeFactory {
    public InvocationAttributeEventTupleScheme getScheme() {
      return new InvocationAttributeEventTupleScheme();
    }
  }

  private static class InvocationAttributeEventTupleScheme extends TupleScheme<InvocationAttributeEvent> {

    @Override
    public void write(TProtocol prot, InvocationAttributeEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI64(struct.txnInstanceId);
      oprot.writeI32(struct.threadId);
      oprot.writeI32(struct.depth);
      oprot.writeI32(struct.startEventInstance);
      BitSet optionals = new BitSet();
      if (struct.isSetAttributeName()) {
        optionals.set(0);
      }
      if (struct.isSetAttributeValue()) {
        optionals.set(1);
      }
      if (struct.isSetCaptureEvent()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetAttributeName()) {
        oprot.writeString(struct.attributeName);
      }
      if (struct.isSetAttributeValue()) {
        oprot.writeString(struct.attributeValue);
      }
      if (struct.isSetCaptureEvent()) {
        struct.captureEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, InvocationAttributeEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.txnInstanceId = iprot.readI64();
      struct.setTxnInstanceIdIsSet(true);
      struct.threadId = iprot.readI32();
      struct.setThreadIdIsSet(true);
      struct.depth = iprot.readI32();
      struct.setDepthIsSet(true);
      struct.startEventInstance = iprot.readI32();
      struct.setStartEventInstanceIsSet(true);
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.attributeName = iprot.readString();
        struct.setAttributeNameIsSet(true);
      }
      if (incoming.get(1)) {
        struct.attributeValue = iprot.readString();
        struct.setAttributeValueIsSet(true);
      }
      if (incoming.get(2)) {
        struct.captureEvent = new CaptureEvent();
        struct.captureEvent.read(iprot);
        struct.setCaptureEventIsSet(true);
      }
    }
  }

}
