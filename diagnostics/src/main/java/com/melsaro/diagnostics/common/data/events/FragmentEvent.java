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
 * The part of an event that belongs to a fragment: the transaction instance it runs in.
 */
public class FragmentEvent implements TBase<FragmentEvent, FragmentEvent._Fields>, java.io.Serializable, Cloneable, Comparable<FragmentEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("FragmentEvent");

  private static final TField TXN_INSTANCE_ID_FIELD_DESC = new TField("txnInstanceId", TType.I64, (short)1);
  private static final TField THREAD_DATA_FIELD_DESC = new TField("threadData", TType.STRUCT, (short)2);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new FragmentEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new FragmentEventTupleSchemeFactory());
  }

  public long txnInstanceId; // required
  public ThreadEvent threadData; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    TXN_INSTANCE_ID((short)1, "txnInstanceId"),
    THREAD_DATA((short)2, "threadData");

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
        case 2: // THREAD_DATA
          return THREAD_DATA;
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
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TXN_INSTANCE_ID, new FieldMetaData("txnInstanceId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.THREAD_DATA, new FieldMetaData("threadData", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, ThreadEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(FragmentEvent.class, metaDataMap);
  }

  public FragmentEvent() {
  }

  public FragmentEvent(
    long txnInstanceId,
    ThreadEvent threadData)
  {
    this();
    this.txnInstanceId = txnInstanceId;
    setTxnInstanceIdIsSet(true);
    this.threadData = threadData;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FragmentEvent(FragmentEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.txnInstanceId = other.txnInstanceId;
    if (other.isSetThreadData()) {
      this.threadData = new ThreadEvent(other.threadData);
    }
  }

  public FragmentEvent deepCopy() {
    return new FragmentEvent(this);
  }

  @Override
  public void clear() {
    setTxnInstanceIdIsSet(false);
    this.txnInstanceId = 0;
    this.threadData = null;
  }

  public long getTxnInstanceId() {
    return this.txnInstanceId;
  }

  public FragmentEvent setTxnInstanceId(long txnInstanceId) {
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

  public ThreadEvent getThreadData() {
    return this.threadData;
  }

  public FragmentEvent setThreadData(ThreadEvent threadData) {
    this.threadData = threadData;
    return this;
  }

  public void unsetThreadData() {
    this.threadData = null;
  }

  /** Returns true if field threadData is set (has been assigned a value) and false otherwise */
  public boolean isSetThreadData() {
    return this.threadData != null;
  }

  public void setThreadDataIsSet(boolean value) {
    if (!value) {
      this.threadData = null;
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

    case THREAD_DATA:
      if (value == null) {
        unsetThreadData();
      } else {
        setThreadData((ThreadEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TXN_INSTANCE_ID:
      return Long.valueOf(getTxnInstanceId());

    case THREAD_DATA:
      return getThreadData();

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
    case THREAD_DATA:
      return isSetThreadData();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FragmentEvent)
      return this.equals((FragmentEvent)that);
    return false;
  }

  public boolean equals(FragmentEvent that) {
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

    boolean this_present_threadData = true && this.isSetThreadData();
    boolean that_present_threadData = true && that.isSetThreadData();
    if (this_present_threadData || that_present_threadData) {
      if (!(this_present_threadData && that_present_threadData))
        return false;
      if (!this.threadData.equals(that.threadData))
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

    boolean present_threadData = true && (isSetThreadData());
    list.add(present_threadData);
    if (present_threadData)
      list.add(threadData);

    return list.hashCode();
  }

  @Override
  public int compareTo(FragmentEvent other) {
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
    lastComparison = Boolean.valueOf(isSetThreadData()).compareTo(other.isSetThreadData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreadData()) {
      lastComparison = TBaseHelper.compareTo(this.threadData, other.threadData);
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
    StringBuilder sb = new StringBuilder("FragmentEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("txnInstanceId:");
    sb.append(this.txnInstanceId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("threadData:");
    if (this.threadData == null) {
      sb.append("null");
    } else {
      sb.append(this.threadData);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    // check for sub-struct validity
    if (threadData != null) {
      threadData.validate();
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

  private static class FragmentEventStandardSchemeFactory implements SchemeFactory {
    public FragmentEventStandardScheme getScheme() {
      return new FragmentEventStandardScheme();
    }
  }

  private static class FragmentEventStandardScheme extends StandardScheme<FragmentEvent> {

    public void read(TProtocol iprot, FragmentEvent struct) throws TException {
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
          case 2: // THREAD_DATA
            if (schemeField.type == TType.STRUCT) {
              struct.threadData = new ThreadEvent();
              struct.threadData.read(iprot);
              struct.setThreadDataIsSet(true);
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
      struct.validate();
    }

    public void write(TProtocol oprot, FragmentEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(TXN_INSTANCE_ID_FIELD_DESC);
      oprot.writeI64(struct.txnInstanceId);
      oprot.writeFieldEnd();
      if (struct.threadData != null) {
        oprot.writeFieldBegin(THREAD_DATA_FIELD_DESC);
        struct.threadData.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class FragmentEventTupleSchemeFactory implements SchemeFactory {
    public FragmentEventTupleScheme getScheme() {
      return new FragmentEventTupleScheme();
    }
  }

  private static class FragmentEventTupleScheme extends TupleScheme<FragmentEvent> {

    @Override
    public void write(TProtocol prot, FragmentEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI64(struct.txnInstanceId);
      BitSet optionals = new BitSet();
      if (struct.isSetThreadData()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetThreadData()) {
        struct.threadData.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, FragmentEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.txnInstanceId = iprot.readI64();
      struct.setTxnInstanceIdIsSet(true);
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.threadData = new ThreadEvent();
        struct.threadData.read(iprot);
        struct.setThreadDataIsSet(true);
      }
    }
  }

}
