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
 * Marks the end of a fragment.
 */
public class FragmentEndEvent implements TBase<FragmentEndEvent, FragmentEndEvent._Fields>, java.io.Serializable, Cloneable, Comparable<FragmentEndEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("FragmentEndEvent");

  private static final TField FRAGMENT_EVENT_FIELD_DESC = new TField("fragmentEvent", TType.STRUCT, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new FragmentEndEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new FragmentEndEventTupleSchemeFactory());
  }

  public FragmentEvent fragmentEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    FRAGMENT_EVENT((short)1, "fragmentEvent");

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
        case 1: // FRAGMENT_EVENT
          return FRAGMENT_EVENT;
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
    tmpMap.put(_Fields.FRAGMENT_EVENT, new FieldMetaData("fragmentEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, FragmentEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(FragmentEndEvent.class, metaDataMap);
  }

  public FragmentEndEvent() {
  }

  public FragmentEndEvent(
    FragmentEvent fragmentEvent)
  {
    this();
    this.fragmentEvent = fragmentEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FragmentEndEvent(FragmentEndEvent other) {
    if (other.isSetFragmentEvent()) {
      this.fragmentEvent = new FragmentEvent(other.fragmentEvent);
    }
  }

  public FragmentEndEvent deepCopy() {
    return new FragmentEndEvent(this);
  }

  @Override
  public void clear() {
    this.fragmentEvent = null;
  }

  public FragmentEvent getFragmentEvent() {
    return this.fragmentEvent;
  }

  public FragmentEndEvent setFragmentEvent(FragmentEvent fragmentEvent) {
    this.fragmentEvent = fragmentEvent;
    return this;
  }

  public void unsetFragmentEvent() {
    this.fragmentEvent = null;
  }

  /** Returns true if field fragmentEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetFragmentEvent() {
    return this.fragmentEvent != null;
  }

  public void setFragmentEventIsSet(boolean value) {
    if (!value) {
      this.fragmentEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case FRAGMENT_EVENT:
      if (value == null) {
        unsetFragmentEvent();
      } else {
        setFragmentEvent((FragmentEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case FRAGMENT_EVENT:
      return getFragmentEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case FRAGMENT_EVENT:
      return isSetFragmentEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FragmentEndEvent)
      return this.equals((FragmentEndEvent)that);
    return false;
  }

  public boolean equals(FragmentEndEvent that) {
    if (that == null)
      return false;

    boolean this_present_fragmentEvent = true && this.isSetFragmentEvent();
    boolean that_present_fragmentEvent = true && that.isSetFragmentEvent();
    if (this_present_fragmentEvent || that_present_fragmentEvent) {
      if (!(this_present_fragmentEvent && that_present_fragmentEvent))
        return false;
      if (!this.fragmentEvent.equals(that.fragmentEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_fragmentEvent = true && (isSetFragmentEvent());
    list.add(present_fragmentEvent);
    if (present_fragmentEvent)
      list.add(fragmentEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(FragmentEndEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetFragmentEvent()).compareTo(other.isSetFragmentEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFragmentEvent()) {
      lastComparison = TBaseHelper.compareTo(this.fragmentEvent, other.fragmentEvent);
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
    StringBuilder sb = new StringBuilder("FragmentEndEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("fragmentEvent:");
    if (this.fragmentEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.fragmentEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (fragmentEvent == null) {
      throw new TProtocolException("Required field 'fragmentEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (fragmentEvent != null) {
      fragmentEvent.validate();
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

  private static class FragmentEndEventStandardSchemeFactory implements SchemeFactory {
    public FragmentEndEventStandardScheme getScheme() {
      return new FragmentEndEventStandardScheme();
    }
  }

  private static class FragmentEndEventStandardScheme extends StandardScheme<FragmentEndEvent> {

    public void read(TProtocol iprot, FragmentEndEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // FRAGMENT_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.fragmentEvent = new FragmentEvent();
              struct.fragmentEvent.read(iprot);
              struct.setFragmentEventIsSet(true);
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

    public void write(TProtocol oprot, FragmentEndEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.fragmentEvent != null) {
        oprot.writeFieldBegin(FRAGMENT_EVENT_FIELD_DESC);
        struct.fragmentEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class FragmentEndEventTupleSchemeFactory implements SchemeFactory {
    public FragmentEndEventTupleScheme getScheme() {
      return new FragmentEndEventTupleScheme();
    }
  }

  private static class FragmentEndEventTupleScheme extends TupleScheme<FragmentEndEvent> {

    @Override
    public void write(TProtocol prot, FragmentEndEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetFragmentEvent()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetFragmentEvent()) {
        struct.fragmentEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, FragmentEndEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.fragmentEvent = new FragmentEvent();
        struct.fragmentEvent.read(iprot);
        struct.setFragmentEventIsSet(true);
      }
    }
  }

}
