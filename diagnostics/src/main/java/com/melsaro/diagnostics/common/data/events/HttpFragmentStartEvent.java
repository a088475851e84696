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
 * Marks the start of a fragment that serves an HTTP request.
 */
public class HttpFragmentStartEvent implements TBase<HttpFragmentStartEvent, HttpFragmentStartEvent._Fields>, java.io.Serializable, Cloneable, Comparable<HttpFragmentStartEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("HttpFragmentStartEvent");

  private static final TField FRAGMENT_START_EVENT_FIELD_DESC = new TField("fragmentStartEvent", TType.STRUCT, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new HttpFragmentStartEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new HttpFragmentStartEventTupleSchemeFactory());
  }

  public FragmentStartEvent fragmentStartEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    FRAGMENT_START_EVENT((short)1, "fragmentStartEvent");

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
        case 1: // FRAGMENT_START_EVENT
          return FRAGMENT_START_EVENT;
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
    tmpMap.put(_Fields.FRAGMENT_START_EVENT, new FieldMetaData("fragmentStartEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, FragmentStartEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(HttpFragmentStartEvent.class, metaDataMap);
  }

  public HttpFragmentStartEvent() {
  }

  public HttpFragmentStartEvent(
    FragmentStartEvent fragmentStartEvent)
  {
    this();
    this.fragmentStartEvent = fragmentStartEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public HttpFragmentStartEvent(HttpFragmentStartEvent other) {
    if (other.isSetFragmentStartEvent()) {
      this.fragmentStartEvent = new FragmentStartEvent(other.fragmentStartEvent);
    }
  }

  public HttpFragmentStartEvent deepCopy() {
    return new HttpFragmentStartEvent(this);
  }

  @Override
  public void clear() {
    this.fragmentStartEvent = null;
  }

  public FragmentStartEvent getFragmentStartEvent() {
    return this.fragmentStartEvent;
  }

  public HttpFragmentStartEvent setFragmentStartEvent(FragmentStartEvent fragmentStartEvent) {
    this.fragmentStartEvent = fragmentStartEvent;
    return this;
  }

  public void unsetFragmentStartEvent() {
    this.fragmentStartEvent = null;
  }

  /** Returns true if field fragmentStartEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetFragmentStartEvent() {
    return this.fragmentStartEvent != null;
  }

  public void setFragmentStartEventIsSet(boolean value) {
    if (!value) {
      this.fragmentStartEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case FRAGMENT_START_EVENT:
      if (value == null) {
        unsetFragmentStartEvent();
      } else {
        setFragmentStartEvent((FragmentStartEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case FRAGMENT_START_EVENT:
      return getFragmentStartEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case FRAGMENT_START_EVENT:
      return isSetFragmentStartEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof HttpFragmentStartEvent)
      return this.equals((HttpFragmentStartEvent)that);
    return false;
  }

  public boolean equals(HttpFragmentStartEvent that) {
    if (that == null)
      return false;

    boolean this_present_fragmentStartEvent = true && this.isSetFragmentStartEvent();
    boolean that_present_fragmentStartEvent = true && that.isSetFragmentStartEvent();
    if (this_present_fragmentStartEvent || that_present_fragmentStartEvent) {
      if (!(this_present_fragmentStartEvent && that_present_fragmentStartEvent))
        return false;
      if (!this.fragmentStartEvent.equals(that.fragmentStartEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_fragmentStartEvent = true && (isSetFragmentStartEvent());
    list.add(present_fragmentStartEvent);
    if (present_fragmentStartEvent)
      list.add(fragmentStartEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(HttpFragmentStartEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetFragmentStartEvent()).compareTo(other.isSetFragmentStartEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFragmentStartEvent()) {
      lastComparison = TBaseHelper.compareTo(this.fragmentStartEvent, other.fragmentStartEvent);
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
    StringBuilder sb = new StringBuilder("HttpFragmentStartEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("fragmentStartEvent:");
    if (this.fragmentStartEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.fragmentStartEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (fragmentStartEvent == null) {
      throw new TProtocolException("Required field 'fragmentStartEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (fragmentStartEvent != null) {
      fragmentStartEvent.validate();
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

  private static class HttpFragmentStartEventStandardSchemeFactory implements SchemeFactory {
    public HttpFragmentStartEventStandardScheme getScheme() {
      return new HttpFragmentStartEventStandardScheme();
    }
  }

  private static class HttpFragmentStartEventStandardScheme extends StandardScheme<HttpFragmentStartEvent> {

    public void read(TProtocol iprot, HttpFragmentStartEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // FRAGMENT_START_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.fragmentStartEvent = new FragmentStartEvent();
              struct.fragmentStartEvent.read(iprot);
              struct.setFragmentStartEventIsSet(true);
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

    public void write(TProtocol oprot, HttpFragmentStartEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.fragmentStartEvent != null) {
        oprot.writeFieldBegin(FRAGMENT_START_EVENT_FIELD_DESC);
        struct.fragmentStartEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class HttpFragmentStartEventTupleSchemeFactory implements SchemeFactory {
    public HttpFragmentStartEventTupleScheme getScheme() {
      return new HttpFragmentStartEventTupleScheme();
    }
  }

  private static class HttpFragmentStartEventTupleScheme extends TupleScheme<HttpFragmentStartEvent> {

    @Override
    public void write(TProtocol prot, HttpFragmentStartEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetFragmentStartEvent()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetFragmentStartEvent()) {
        struct.fragmentStartEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, HttpFragmentStartEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.fragmentStartEvent = new FragmentStartEvent();
        struct.fragmentStartEvent.read(iprot);
        struct.setFragmentStartEventIsSet(true);
      }
    }
  }

}
