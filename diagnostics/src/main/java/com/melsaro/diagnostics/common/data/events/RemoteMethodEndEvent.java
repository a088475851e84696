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
 * Marks the end of an outbound call.
 */
public class RemoteMethodEndEvent implements TBase<RemoteMethodEndEvent, RemoteMethodEndEvent._Fields>, java.io.Serializable, Cloneable, Comparable<RemoteMethodEndEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("RemoteMethodEndEvent");

  private static final TField METHOD_END_EVENT_FIELD_DESC = new TField("methodEndEvent", TType.STRUCT, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new RemoteMethodEndEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new RemoteMethodEndEventTupleSchemeFactory());
  }

  public MethodEndEvent methodEndEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    METHOD_END_EVENT((short)1, "methodEndEvent");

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
        case 1: // METHOD_END_EVENT
          return METHOD_END_EVENT;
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
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.METHOD_END_EVENT, new FieldMetaData("methodEndEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, MethodEndEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(RemoteMethodEndEvent.class, metaDataMap);
  }

  public RemoteMethodEndEvent() {
  }

  public RemoteMethodEndEvent(
    MethodEndEvent methodEndEvent)
  {
    this();
    this.methodEndEvent = methodEndEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RemoteMethodEndEvent(RemoteMethodEndEvent other) {
    if (other.isSetMethodEndEvent()) {
      this.methodEndEvent = new MethodEndEvent(other.methodEndEvent);
    }
  }

  public RemoteMethodEndEvent deepCopy() {
    return new RemoteMethodEndEvent(this);
  }

  @Override
  public void clear() {
    this.methodEndEvent = null;
  }

  public MethodEndEvent getMethodEndEvent() {
    return this.methodEndEvent;
  }

  public RemoteMethodEndEvent setMethodEndEvent(MethodEndEvent methodEndEvent) {
    this.methodEndEvent = methodEndEvent;
    return this;
  }

  public void unsetMethodEndEvent() {
    this.methodEndEvent = null;
  }

  /** Returns true if field methodEndEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetMethodEndEvent() {
    return this.methodEndEvent != null;
  }

  public void setMethodEndEventIsSet(boolean value) {
    if (!value) {
      this.methodEndEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case METHOD_END_EVENT:
      if (value == null) {
        unsetMethodEndEvent();
      } else {
        setMethodEndEvent((MethodEndEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case METHOD_END_EVENT:
      return getMethodEndEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case METHOD_END_EVENT:
      return isSetMethodEndEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof RemoteMethodEndEvent)
      return this.equals((RemoteMethodEndEvent)that);
    return false;
  }

  public boolean equals(RemoteMethodEndEvent that) {
    if (that == null)
      return false;

    boolean this_present_methodEndEvent = true && this.isSetMethodEndEvent();
    boolean that_present_methodEndEvent = true && that.isSetMethodEndEvent();
    if (this_present_methodEndEvent || that_present_methodEndEvent) {
      if (!(this_present_methodEndEvent && that_present_methodEndEvent))
        return false;
      if (!this.methodEndEvent.equals(that.methodEndEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_methodEndEvent = true && (isSetMethodEndEvent());
    list.add(present_methodEndEvent);
    if (present_methodEndEvent)
      list.add(methodEndEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(RemoteMethodEndEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetMethodEndEvent()).compareTo(other.isSetMethodEndEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethodEndEvent()) {
      lastComparison = TBaseHelper.compareTo(this.methodEndEvent, other.methodEndEvent);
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
    StringBuilder sb = new StringBuilder("RemoteMethodEndEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("methodEndEvent:");
    if (this.methodEndEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.methodEndEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (methodEndEvent == null) {
      throw new TProtocolException("Required field 'methodEndEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (methodEndEvent != null) {
      methodEndEvent.validate();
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
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class RemoteMethodEndEventStandardSchemeFactory implements SchemeFactory {
    public RemoteMethodEndEventStandardScheme getScheme() {
      return new RemoteMethodEndEventStandardScheme();
    }
  }

  private static class RemoteMethodEndEventStandardScheme extends StandardScheme<RemoteMethodEndEvent> {

    public void read(TProtocol iprot, RemoteMethodEndEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // METHOD_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodEndEvent = new MethodEndEvent();
              struct.methodEndEvent.read(iprot);
              struct.setMethodEndEventIsSet(true);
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
      struct.validate();
    }

    public void write(TProtocol oprot, RemoteMethodEndEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.methodEndEvent != null) {
        oprot.writeFieldBegin(METHOD_END_EVENT_FIELD_DESC);
        struct.methodEndEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class RemoteMethodEndEventTupleSchemeFactory implements SchemeFactory {
    public RemoteMethodEndEventTupleScheme getScheme() {
      return new RemoteMethodEndEventTupleScheme();
    }
  }

  private static class RemoteMethodEndEventTupleScheme extends TupleScheme<RemoteMethodEndEvent> {

    @Override
    public void write(TProtocol prot, RemoteMethodEndEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetMethodEndEvent()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetMethodEndEvent()) {
        struct.methodEndEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, RemoteMethodEndEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.methodEndEvent = new MethodEndEvent();
        struct.methodEndEvent.read(iprot);
        struct.setMethodEndEventIsSet(true);
      }
    }
  }

}
