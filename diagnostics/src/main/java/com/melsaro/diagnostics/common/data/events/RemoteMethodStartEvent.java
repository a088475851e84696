package com.melsaro.diagnostics.common.data.events;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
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
 * Marks the start of an outbound call, with its target and the correlation token sent along.
 */
public class RemoteMethodStartEvent implements TBase<RemoteMethodStartEvent, RemoteMethodStartEvent._Fields>, java.io.Serializable, Cloneable, Comparable<RemoteMethodStartEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("RemoteMethodStartEvent");

  private static final TField TARGET_INFO_TOKEN_FIELD_DESC = new TField("targetInfoToken", TType.I32, (short)1);
  private static final TField CORRELATION_TOKEN_FIELD_DESC = new TField("correlationToken", TType.STRING, (short)2);
  private static final TField METHOD_START_EVENT_FIELD_DESC = new TField("methodStartEvent", TType.STRUCT, (short)3);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new RemoteMethodStartEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new RemoteMethodStartEventTupleSchemeFactory());
  }

  public int targetInfoToken; // required
  public ByteBuffer correlationToken; // default
  public MethodStartEvent methodStartEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    TARGET_INFO_TOKEN((short)1, "targetInfoToken"),
    CORRELATION_TOKEN((short)2, "correlationToken"),
    METHOD_START_EVENT((short)3, "methodStartEvent");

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
        case 1: // TARGET_INFO_TOKEN
          return TARGET_INFO_TOKEN;
        case 2: // CORRELATION_TOKEN
          return CORRELATION_TOKEN;
        case 3: // METHOD_START_EVENT
          return METHOD_START_EVENT;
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
  private static final int __TARGETINFOTOKEN_ISSET_ID = 0;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TARGET_INFO_TOKEN, new FieldMetaData("targetInfoToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CORRELATION_TOKEN, new FieldMetaData("correlationToken", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING, true)));
    tmpMap.put(_Fields.METHOD_START_EVENT, new FieldMetaData("methodStartEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, MethodStartEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(RemoteMethodStartEvent.class, metaDataMap);
  }

  public RemoteMethodStartEvent() {
  }

  public RemoteMethodStartEvent(
    int targetInfoToken,
    ByteBuffer correlationToken,
    MethodStartEvent methodStartEvent)
  {
    this();
    this.targetInfoToken = targetInfoToken;
    setTargetInfoTokenIsSet(true);
    this.correlationToken = TBaseHelper.copyBinary(correlationToken);
    this.methodStartEvent = methodStartEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RemoteMethodStartEvent(RemoteMethodStartEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.targetInfoToken = other.targetInfoToken;
    if (other.isSetCorrelationToken()) {
      this.correlationToken = TBaseHelper.copyBinary(other.correlationToken);
    }
    if (other.isSetMethodStartEvent()) {
      this.methodStartEvent = new MethodStartEvent(other.methodStartEvent);
    }
  }

  public RemoteMethodStartEvent deepCopy() {
    return new RemoteMethodStartEvent(this);
  }

  @Override
  public void clear() {
    setTargetInfoTokenIsSet(false);
    this.targetInfoToken = 0;
    this.correlationToken = null;
    this.methodStartEvent = null;
  }

  public int getTargetInfoToken() {
    return this.targetInfoToken;
  }

  public RemoteMethodStartEvent setTargetInfoToken(int targetInfoToken) {
    this.targetInfoToken = targetInfoToken;
    setTargetInfoTokenIsSet(true);
    return this;
  }

  public void unsetTargetInfoToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TARGETINFOTOKEN_ISSET_ID);
  }

  /** Returns true if field targetInfoToken is set (has been assigned a value) and false otherwise */
  public boolean isSetTargetInfoToken() {
    return EncodingUtils.testBit(__isset_bitfield, __TARGETINFOTOKEN_ISSET_ID);
  }

  public void setTargetInfoTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TARGETINFOTOKEN_ISSET_ID, value);
  }

  public byte[] getCorrelationToken() {
    setCorrelationToken(TBaseHelper.rightSize(correlationToken));
    return correlationToken == null ? null : correlationToken.array();
  }

  public ByteBuffer bufferForCorrelationToken() {
    return TBaseHelper.copyBinary(correlationToken);
  }

  public RemoteMethodStartEvent setCorrelationToken(byte[] correlationToken) {
    this.correlationToken = correlationToken == null ? (ByteBuffer)null : ByteBuffer.wrap(java.util.Arrays.copyOf(correlationToken, correlationToken.length));
    return this;
  }

  public RemoteMethodStartEvent setCorrelationToken(ByteBuffer correlationToken) {
    this.correlationToken = TBaseHelper.copyBinary(correlationToken);
    return this;
  }

  public void unsetCorrelationToken() {
    this.correlationToken = null;
  }

  /** Returns true if field correlationToken is set (has been assigned a value) and false otherwise */
  public boolean isSetCorrelationToken() {
    return this.correlationToken != null;
  }

  public void setCorrelationTokenIsSet(boolean value) {
    if (!value) {
      this.correlationToken = null;
    }
  }

  public MethodStartEvent getMethodStartEvent() {
    return this.methodStartEvent;
  }

  public RemoteMethodStartEvent setMethodStartEvent(MethodStartEvent methodStartEvent) {
    this.methodStartEvent = methodStartEvent;
    return this;
  }

  public void unsetMethodStartEvent() {
    this.methodStartEvent = null;
  }

  /** Returns true if field methodStartEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetMethodStartEvent() {
    return this.methodStartEvent != null;
  }

  public void setMethodStartEventIsSet(boolean value) {
    if (!value) {
      this.methodStartEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TARGET_INFO_TOKEN:
      if (value == null) {
        unsetTargetInfoToken();
      } else {
        setTargetInfoToken((Integer)value);
      }
      break;

    case CORRELATION_TOKEN:
      if (value == null) {
        unsetCorrelationToken();
      } else {
        setCorrelationToken((ByteBuffer)value);
      }
      break;

    case METHOD_START_EVENT:
      if (value == null) {
        unsetMethodStartEvent();
      } else {
        setMethodStartEvent((MethodStartEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TARGET_INFO_TOKEN:
      return Integer.valueOf(getTargetInfoToken());

    case CORRELATION_TOKEN:
      return getCorrelationToken();

    case METHOD_START_EVENT:
      return getMethodStartEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case TARGET_INFO_TOKEN:
      return isSetTargetInfoToken();
    case CORRELATION_TOKEN:
      return isSetCorrelationToken();
    case METHOD_START_EVENT:
      return isSetMethodStartEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof RemoteMethodStartEvent)
      return this.equals((RemoteMethodStartEvent)that);
    return false;
  }

  public boolean equals(RemoteMethodStartEvent that) {
    if (that == null)
      return false;

    boolean this_present_targetInfoToken = true;
    boolean that_present_targetInfoToken = true;
    if (this_present_targetInfoToken || that_present_targetInfoToken) {
      if (!(this_present_targetInfoToken && that_present_targetInfoToken))
        return false;
      if (this.targetInfoToken != that.targetInfoToken)
        return false;
    }

    boolean this_present_correlationToken = true && this.isSetCorrelationToken();
    boolean that_present_correlationToken = true && that.isSetCorrelationToken();
    if (this_present_correlationToken || that_present_correlationToken) {
      if (!(this_present_correlationToken && that_present_correlationToken))
        return false;
      if (!this.correlationToken.equals(that.correlationToken))
        return false;
    }

    boolean this_present_methodStartEvent = true && this.isSetMethodStartEvent();
    boolean that_present_methodStartEvent = true && that.isSetMethodStartEvent();
    if (this_present_methodStartEvent || that_present_methodStartEvent) {
      if (!(this_present_methodStartEvent && that_present_methodStartEvent))
        return false;
      if (!this.methodStartEvent.equals(that.methodStartEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_targetInfoToken = true;
    list.add(present_targetInfoToken);
    if (present_targetInfoToken)
      list.add(targetInfoToken);

    boolean present_correlationToken = true && (isSetCorrelationToken());
    list.add(present_correlationToken);
    if (present_correlationToken)
      list.add(correlationToken);

    boolean present_methodStartEvent = true && (isSetMethodStartEvent());
    list.add(present_methodStartEvent);
    if (present_methodStartEvent)
      list.add(methodStartEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(RemoteMethodStartEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetTargetInfoToken()).compareTo(other.isSetTargetInfoToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTargetInfoToken()) {
      lastComparison = TBaseHelper.compareTo(this.targetInfoToken, other.targetInfoToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCorrelationToken()).compareTo(other.isSetCorrelationToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCorrelationToken()) {
      lastComparison = TBaseHelper.compareTo(this.correlationToken, other.correlationToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMethodStartEvent()).compareTo(other.isSetMethodStartEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethodStartEvent()) {
      lastComparison = TBaseHelper.compareTo(this.methodStartEvent, other.methodStartEvent);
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
    StringBuilder sb = new StringBuilder("RemoteMethodStartEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("targetInfoToken:");
    sb.append(this.targetInfoToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("correlationToken:");
    if (this.correlationToken == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.correlationToken, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("methodStartEvent:");
    if (this.methodStartEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.methodStartEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (methodStartEvent == null) {
      throw new TProtocolException("Required field 'methodStartEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (methodStartEvent != null) {
      methodStartEvent.validate();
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

  private static class RemoteMethodStartEventStandardSchemeFactory implements SchemeFactory {
    public RemoteMethodStartEventStandardScheme getScheme() {
      return new RemoteMethodStartEventStandardScheme();
    }
  }

  private static class RemoteMethodStartEventStandardScheme extends StandardScheme<RemoteMethodStartEvent> {

    public void read(TProtocol iprot, RemoteMethodStartEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // TARGET_INFO_TOKEN
            if (schemeField.type == TType.I32) {
              struct.targetInfoToken = iprot.readI32();
              struct.setTargetInfoTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // CORRELATION_TOKEN
            if (schemeField.type == TType.STRING) {
              struct.correlationToken = iprot.readBinary();
              struct.setCorrelationTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // METHOD_START_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodStartEvent = new MethodStartEvent();
              struct.methodStartEvent.read(iprot);
              struct.setMethodStartEventIsSet(true);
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
      if (!struct.isSetTargetInfoToken()) {
        throw new TProtocolException("Required field 'targetInfoToken' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, RemoteMethodStartEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(TARGET_INFO_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.targetInfoToken);
      oprot.writeFieldEnd();
      if (struct.correlationToken != null) {
        oprot.writeFieldBegin(CORRELATION_TOKEN_FIELD_DESC);
        oprot.writeBinary(struct.correlationToken);
        oprot.writeFieldEnd();
      }
      if (struct.methodStartEvent != null) {
        oprot.writeFieldBegin(METHOD_START_EVENT_FIELD_DESC);
        struct.methodStartEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class RemoteMethodStartEventTupleSchemeFactory implements SchemeFactory {
    public RemoteMethodStartEventTupleScheme getScheme() {
      return new RemoteMethodStartEventTupleScheme();
    }
  }

  private static class RemoteMethodStartEventTupleScheme extends TupleScheme<RemoteMethodStartEvent> {

    @Override
    public void write(TProtocol prot, RemoteMethodStartEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.targetInfoToken);
      BitSet optionals = new BitSet();
      if (struct.isSetCorrelationToken()) {
        optionals.set(0);
      }
      if (struct.isSetMethodStartEvent()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetCorrelationToken()) {
        oprot.writeBinary(struct.correlationToken);
      }
      if (struct.isSetMethodStartEvent()) {
        struct.methodStartEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, RemoteMethodStartEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.targetInfoToken = iprot.readI32();
      struct.setTargetInfoTokenIsSet(true);
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.correlationToken = iprot.readBinary();
        struct.setCorrelationTokenIsSet(true);
      }
      if (incoming.get(1)) {
        struct.methodStartEvent = new MethodStartEvent();
        struct.methodStartEvent.read(iprot);
        struct.setMethodStartEventIsSet(true);
      }
    }
  }

}
