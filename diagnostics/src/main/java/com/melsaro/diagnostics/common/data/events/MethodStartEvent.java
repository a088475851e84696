/*
 * Holds one Thrift struct with a nested MethodEvent and two required 32-bit ints, and reads and
 * writes it through Thrift protocols. Read and write pick one of two schemes from the static map
 * by the protocol's scheme class. The standard scheme tags each field with its id and type, while
 * the tuple scheme writes fixed-order values plus a bitset for the optional struct. Presence of
 * the ints lives in a private bitfield, because an int cannot be null; presence of methodEvent is
 * its null-ness. Java serialization goes through the same Thrift read and write paths using the
 * compact protocol.
 */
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
 * marks the beginning of a method with a specific set of arguments.
 */
public class MethodStartEvent implements TBase<MethodStartEvent, MethodStartEvent._Fields>, java.io.Serializable, Cloneable, Comparable<MethodStartEvent> {
  /**
   * Struct descriptor passed to writeStructBegin by the standard scheme before any field is
   * written.
   */
  private static final TStruct STRUCT_DESC = new TStruct("MethodStartEvent");

  /**
   * The ids 1, 2 and 3 must match the _Fields ids and the case labels in both readers; data
   * written under one numbering cannot be read under another.
   */
  private static final TField METHOD_EVENT_FIELD_DESC = new TField("methodEvent", TType.STRUCT, (short)1);
  private static final TField EVENT_INSTANCE_FIELD_DESC = new TField("eventInstance", TType.I32, (short)2);
  private static final TField METHOD_ARG_TOKEN_FIELD_DESC = new TField("methodArgToken", TType.I32, (short)3);

  /**
   * Only these two scheme classes are registered, so read and write work only for protocols whose
   * getScheme returns StandardScheme or TupleScheme.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new MethodStartEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new MethodStartEventTupleSchemeFactory());
  }

  /**
   * Has no isset bit: a null reference means unset, and every presence check here tests for null.
   */
  public MethodEvent methodEvent;
  /**
   * Its presence is bit 0 of __isset_bitfield, since the value 0 alone cannot tell "unset" from
   * "set to zero".
   */
  public int eventInstance; // required
  public int methodArgToken; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    METHOD_EVENT((short)1, "methodEvent"),
    EVENT_INSTANCE((short)2, "eventInstance"),
    METHOD_ARG_TOKEN((short)3, "methodArgToken");

    /**
     * Filled once at class load from every constant, keyed by the wire field name; findByName
     * returns null for names not listed.
     */
    private static final Map<String, _Fields> byName;
    static {
      byName = new HashMap<String, _Fields>();
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Any id other than 1 to 3 yields null, which findByThriftIdOrThrow turns into an
      // IllegalArgumentException.
      switch(fieldId) {
        case 1: // METHOD_EVENT
          return METHOD_EVENT;
        case 2: // EVENT_INSTANCE
          return EVENT_INSTANCE;
        case 3: // METHOD_ARG_TOKEN
          return METHOD_ARG_TOKEN;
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
  private static final int __EVENTINSTANCE_ISSET_ID = 0;
  /**
   * Bit positions within __isset_bitfield; a byte holds up to eight flags and two are used.
   */
  private static final int __METHODARGTOKEN_ISSET_ID = 1;
  /**
   * Bit 0 is eventInstance and bit 1 is methodArgToken; for example 3 means both are set and 2
   * means only methodArgToken is set.
   */
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields order; the read-only view is then registered with
    // FieldMetaData so it can be looked up by this class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.METHOD_EVENT, new FieldMetaData("methodEvent", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, MethodEvent.class)));
    tmpMap.put(_Fields.EVENT_INSTANCE, new FieldMetaData("eventInstance", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.METHOD_ARG_TOKEN, new FieldMetaData("methodArgToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MethodStartEvent.class, metaDataMap);
  }

  /**
   * Leaves methodEvent null and both isset bits clear, the same state clear() produces.
   */
  public MethodStartEvent() {
  }

  public MethodStartEvent(
    MethodEvent methodEvent,
    int eventInstance,
    int methodArgToken)
  {
    this();
    this.methodEvent = methodEvent;
    this.eventInstance = eventInstance;
    // Marks each int as set right after assigning it, so isSet and compareTo treat values passed
    // here as present even when they are 0.
    setEventInstanceIsSet(true);
    this.methodArgToken = methodArgToken;
    setMethodArgTokenIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MethodStartEvent(MethodStartEvent other) {
    // Copies both isset bits in one assignment. The nested struct is copied through its own copy
    // constructor so edits to the copy do not reach the original, and a null methodEvent stays
    // null.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetMethodEvent()) {
      this.methodEvent = new MethodEvent(other.methodEvent);
    }
    this.eventInstance = other.eventInstance;
    this.methodArgToken = other.methodArgToken;
  }

  public MethodStartEvent deepCopy() {
    return new MethodStartEvent(this);
  }

  @Override
  public void clear() {
    // Resets every field and bit to the no-arg constructor's state; the ints go back to 0 as well
    // as being marked unset.
    this.methodEvent = null;
    setEventInstanceIsSet(false);
    this.eventInstance = 0;
    setMethodArgTokenIsSet(false);
    this.methodArgToken = 0;
  }

  public MethodEvent getMethodEvent() {
    return this.methodEvent;
  }

  public MethodStartEvent setMethodEvent(MethodEvent methodEvent) {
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

  /**
   * Passing true does nothing, because presence is only the reference; the reader assigns the
   * struct before calling this.
   */
  public void setMethodEventIsSet(boolean value) {
    if (!value) {
      this.methodEvent = null;
    }
  }

  public int getEventInstance() {
    return this.eventInstance;
  }

  public MethodStartEvent setEventInstance(int eventInstance) {
    this.eventInstance = eventInstance;
    setEventInstanceIsSet(true);
    return this;
  }

  public void unsetEventInstance() {
    // Clears only the bit; the stored int stays and getEventInstance still returns it.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __EVENTINSTANCE_ISSET_ID);
  }

  /** Returns true if field eventInstance is set (has been assigned a value) and false otherwise */
  public boolean isSetEventInstance() {
    return EncodingUtils.testBit(__isset_bitfield, __EVENTINSTANCE_ISSET_ID);
  }

  public void setEventInstanceIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __EVENTINSTANCE_ISSET_ID, value);
  }

  public int getMethodArgToken() {
    return this.methodArgToken;
  }

  public MethodStartEvent setMethodArgToken(int methodArgToken) {
    this.methodArgToken = methodArgToken;
    setMethodArgTokenIsSet(true);
    return this;
  }

  public void unsetMethodArgToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __METHODARGTOKEN_ISSET_ID);
  }

  /** Returns true if field methodArgToken is set (has been assigned a value) and false otherwise */
  public boolean isSetMethodArgToken() {
    return EncodingUtils.testBit(__isset_bitfield, __METHODARGTOKEN_ISSET_ID);
  }

  public void setMethodArgTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __METHODARGTOKEN_ISSET_ID, value);
  }

  /**
   * A null value unsets the field. Any other value is cast to MethodEvent or Integer and unboxed,
   * so a value of the wrong type throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case METHOD_EVENT:
      if (value == null) {
        unsetMethodEvent();
      } else {
        setMethodEvent((MethodEvent)value);
      }
      break;

    case EVENT_INSTANCE:
      if (value == null) {
        unsetEventInstance();
      } else {
        setEventInstance((Integer)value);
      }
      break;

    case METHOD_ARG_TOKEN:
      if (value == null) {
        unsetMethodArgToken();
      } else {
        setMethodArgToken((Integer)value);
      }
      break;

    }
  }

  /**
   * The ints are boxed whatever their isset bits say, so an unset int field reports its stored
   * value, 0 after clear().
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case METHOD_EVENT:
      return getMethodEvent();

    case EVENT_INSTANCE:
      return Integer.valueOf(getEventInstance());

    case METHOD_ARG_TOKEN:
      return Integer.valueOf(getMethodArgToken());

    }
    // Java needs a return or throw after a switch without a default, even though every constant is
    // handled above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null explicitly rather than letting the switch fail on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case METHOD_EVENT:
      return isSetMethodEvent();
    case EVENT_INSTANCE:
      return isSetEventInstance();
    case METHOD_ARG_TOKEN:
      return isSetMethodArgToken();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof MethodStartEvent)
      return this.equals((MethodStartEvent)that);
    return false;
  }

  public boolean equals(MethodStartEvent that) {
    if (that == null)
      return false;

    // Both null counts as equal; only one null is unequal; otherwise MethodEvent.equals decides.
    boolean this_present_methodEvent = true && this.isSetMethodEvent();
    boolean that_present_methodEvent = true && that.isSetMethodEvent();
    if (this_present_methodEvent || that_present_methodEvent) {
      if (!(this_present_methodEvent && that_present_methodEvent))
        return false;
      if (!this.methodEvent.equals(that.methodEvent))
        return false;
    }

    // The presence flags of both ints are fixed at true, so only their values take part in
    // equality and the isset bits are not consulted.
    boolean this_present_eventInstance = true;
    boolean that_present_eventInstance = true;
    if (this_present_eventInstance || that_present_eventInstance) {
      if (!(this_present_eventInstance && that_present_eventInstance))
        return false;
      if (this.eventInstance != that.eventInstance)
        return false;
    }

    boolean this_present_methodArgToken = true;
    boolean that_present_methodArgToken = true;
    if (this_present_methodArgToken || that_present_methodArgToken) {
      if (!(this_present_methodArgToken && that_present_methodArgToken))
        return false;
      if (this.methodArgToken != that.methodArgToken)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list of presence flags and values in field order and hashes it, matching what
    // equals compares. For example, null methodEvent, 5 and 7 give the list false, true, 5, true,
    // 7.
    List<Object> list = new ArrayList<Object>();

    boolean present_methodEvent = true && (isSetMethodEvent());
    list.add(present_methodEvent);
    if (present_methodEvent)
      list.add(methodEvent);

    boolean present_eventInstance = true;
    list.add(present_eventInstance);
    if (present_eventInstance)
      list.add(eventInstance);

    boolean present_methodArgToken = true;
    list.add(present_methodArgToken);
    if (present_methodArgToken)
      list.add(methodArgToken);

    return list.hashCode();
  }

  @Override
  public int compareTo(MethodStartEvent other) {
    // Objects of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in id order and the first difference decides. For each field an unset
    // flag (false) sorts before a set one, and values are compared only when both are set.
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
    lastComparison = Boolean.valueOf(isSetEventInstance()).compareTo(other.isSetEventInstance());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEventInstance()) {
      // Numeric comparison, so eventInstance 3 against 7 returns a negative result and
      // methodArgToken is never reached.
      lastComparison = TBaseHelper.compareTo(this.eventInstance, other.eventInstance);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMethodArgToken()).compareTo(other.isSetMethodArgToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethodArgToken()) {
      lastComparison = TBaseHelper.compareTo(this.methodArgToken, other.methodArgToken);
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
    // The protocol names its scheme class; TTupleProtocol reports TupleScheme, and other protocols
    // report StandardScheme.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // All three fields are printed whatever their isset state, with a null methodEvent shown as
    // the text null.
    StringBuilder sb = new StringBuilder("MethodStartEvent(");
    boolean first = true;

    sb.append("methodEvent:");
    if (this.methodEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.methodEvent);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("eventInstance:");
    sb.append(this.eventInstance);
    first = false;
    if (!first) sb.append(", ");
    sb.append("methodArgToken:");
    sb.append(this.methodArgToken);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only recurses into methodEvent; the required ints carry no check here.
   */
  public void validate() throws TException {
    // check for sub-struct validity
    if (methodEvent != null) {
      methodEvent.validate();
    }
  }

  /**
   * Java serialization writes this struct as Thrift compact-protocol bytes over the object stream,
   * and any TException is rethrown as an IOException.
   */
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

  private static class MethodStartEventStandardSchemeFactory implements SchemeFactory {
    /**
     * A new scheme object per call; the schemes keep no state between calls.
     */
    public MethodStartEventStandardScheme getScheme() {
      return new MethodStartEventStandardScheme();
    }
  }

  private static class MethodStartEventStandardScheme extends StandardScheme<MethodStartEvent> {

    public void read(TProtocol iprot, MethodStartEvent struct) throws TException {
      TField schemeField;
      // Reads tagged fields in any order until STOP. A known id with an unexpected type, or an
      // unknown id, is skipped so the rest of the stream still parses.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // METHOD_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodEvent = new MethodEvent();
              struct.methodEvent.read(iprot);
              struct.setMethodEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // EVENT_INSTANCE
            if (schemeField.type == TType.I32) {
              // Setting the bit here is what lets the required-field check after the loop pass.
              struct.eventInstance = iprot.readI32();
              struct.setEventInstanceIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // METHOD_ARG_TOKEN
            if (schemeField.type == TType.I32) {
              struct.methodArgToken = iprot.readI32();
              struct.setMethodArgTokenIsSet(true);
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
      if (!struct.isSetEventInstance()) {
        throw new TProtocolException("Required field 'eventInstance' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetMethodArgToken()) {
        throw new TProtocolException("Required field 'methodArgToken' was not found in serialized data! Struct: " + toString());
      }
      // Runs only after both required ints have been confirmed present.
      struct.validate();
    }

    public void write(TProtocol oprot, MethodStartEvent struct) throws TException {
      // Validates before writing anything, so a failing nested struct leaves no partial output
      // from this call.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // methodEvent is written only when non-null, while both ints are written even if their isset
      // bits are clear; a reader then sees them as set.
      if (struct.methodEvent != null) {
        oprot.writeFieldBegin(METHOD_EVENT_FIELD_DESC);
        struct.methodEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(EVENT_INSTANCE_FIELD_DESC);
      oprot.writeI32(struct.eventInstance);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(METHOD_ARG_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.methodArgToken);
      oprot.writeFieldEnd();
      // The STOP marker ends the struct and is what the read loop breaks on.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class MethodStartEventTupleSchemeFactory implements SchemeFactory {
    public MethodStartEventTupleScheme getScheme() {
      return new MethodStartEventTupleScheme();
    }
  }

  private static class MethodStartEventTupleScheme extends TupleScheme<MethodStartEvent> {

    @Override
    public void write(TProtocol prot, MethodStartEvent struct) throws TException {
      // The tuple format has no field headers: two ints, then a one-bit bitset, then methodEvent
      // only if that bit is set. Both sides must agree on this layout, and the cast fails for any
      // protocol that is not a TTupleProtocol.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.eventInstance);
      oprot.writeI32(struct.methodArgToken);
      BitSet optionals = new BitSet();
      if (struct.isSetMethodEvent()) {
        optionals.set(0);
      }
      // Width 1 because methodEvent is the only optional field; bit 0 means it follows.
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetMethodEvent()) {
        struct.methodEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, MethodStartEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads in exactly the write order and marks both ints set unconditionally, since this
      // format always carries them.
      struct.eventInstance = iprot.readI32();
      struct.setEventInstanceIsSet(true);
      struct.methodArgToken = iprot.readI32();
      struct.setMethodArgTokenIsSet(true);
      BitSet incoming = iprot.readBitSet(1);
      // When bit 0 is clear, methodEvent is left as it was before this read.
      if (incoming.get(0)) {
        struct.methodEvent = new MethodEvent();
        struct.methodEvent.read(iprot);
        struct.setMethodEventIsSet(true);
      }
    }
  }

}
