/*
 * Holds up to ten optional event structs, each stored in its own field under a fixed wire id from
 * 1 to 10, and turns the holder to and from bytes. A field counts as present exactly when its
 * reference is non-null, and every accessor, isSet check, comparison and serializer relies on that
 * one rule. read and write look up a scheme in the static schemes map by the protocol's scheme
 * class. The standard scheme writes tagged fields ended by a stop marker. The tuple scheme writes
 * a ten-bit presence mask and then only the present structs, in id order. equals, hashCode and
 * compareTo also walk the fields in id order, checking presence first and then the value, and Java
 * serialization goes through the compact protocol.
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

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class EventDTO implements TBase<EventDTO, EventDTO._Fields>, Serializable, Cloneable, Comparable<EventDTO> {
  /**
   * Struct descriptor that the standard scheme passes to writeStructBegin before writing any
   * field.
   */
  private static final TStruct STRUCT_DESC = new TStruct("EventDTO");

  /**
   * Each descriptor pairs a field name with type STRUCT and its wire id. The standard scheme
   * writes these headers, so each id must match the case label in its read switch and in
   * _Fields.findByThriftId. An id that disagrees would make the reader skip the field as unknown.
   */
  private static final TField HTTP_FRAGMENT_START_EVENT_FIELD_DESC = new TField("httpFragmentStartEvent", TType.STRUCT, (short)1);
  private static final TField HTTP_FRAGMENT_END_EVENT_FIELD_DESC = new TField("httpFragmentEndEvent", TType.STRUCT, (short)2);
  private static final TField FRAGMENT_ATTRIBUTE_EVENT_FIELD_DESC = new TField("fragmentAttributeEvent", TType.STRUCT, (short)3);
  private static final TField METHOD_START_EVENT_FIELD_DESC = new TField("methodStartEvent", TType.STRUCT, (short)4);
  private static final TField METHOD_END_EVENT_FIELD_DESC = new TField("methodEndEvent", TType.STRUCT, (short)5);
  private static final TField INVOCATION_ATTRIBUTE_EVENT_FIELD_DESC = new TField("invocationAttributeEvent", TType.STRUCT, (short)6);
  private static final TField REMOTE_METHOD_END_EVENT_FIELD_DESC = new TField("remoteMethodEndEvent", TType.STRUCT, (short)7);
  private static final TField REMOTE_METHOD_START_EVENT_FIELD_DESC = new TField("remoteMethodStartEvent", TType.STRUCT, (short)8);
  private static final TField REMOTE_FRAGMENT_END_EVENT_FIELD_DESC = new TField("remoteFragmentEndEvent", TType.STRUCT, (short)9);
  private static final TField REMOTE_FRAGMENT_START_EVENT_FIELD_DESC = new TField("remoteFragmentStartEvent", TType.STRUCT, (short)10);

  /**
   * Keyed by scheme class. read and write call getScheme() on the protocol and look the result up
   * here. Only the standard and tuple classes are registered, so a protocol that reports any other
   * scheme class gets null back, and the following getScheme() call throws NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // The standard scheme handles tagged protocols such as binary and compact, and it is also the
    // path used by Java serialization further down.
    schemes.put(StandardScheme.class, new EventDTOStandardSchemeFactory());
    // The tuple scheme is chosen only when the protocol reports TupleScheme, and its code casts
    // the protocol to TTupleProtocol.
    schemes.put(TupleScheme.class, new EventDTOTupleSchemeFactory());
  }

  /**
   * Each field is null when absent. The fields are public and can be assigned directly, which has
   * the same effect as the setters because they only assign.
   */
  public HttpFragmentStartEvent httpFragmentStartEvent; // optional
  public HttpFragmentEndEvent httpFragmentEndEvent; // optional
  public FragmentAttributeEvent fragmentAttributeEvent; // optional
  public MethodStartEvent methodStartEvent; // optional
  public MethodEndEvent methodEndEvent; // optional
  public InvocationAttributeEvent invocationAttributeEvent; // optional
  public RemoteMethodEndEvent remoteMethodEndEvent; // optional
  public RemoteMethodStartEvent remoteMethodStartEvent; // optional
  public RemoteFragmentEndEvent remoteFragmentEndEvent; // optional
  public RemoteFragmentStartEvent remoteFragmentStartEvent; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * The short ids given here must stay the same as the TField descriptors and the switch in
     * findByThriftId. They are the only identity a field has on the wire in the standard scheme.
     */
    HTTP_FRAGMENT_START_EVENT((short)1, "httpFragmentStartEvent"),
    HTTP_FRAGMENT_END_EVENT((short)2, "httpFragmentEndEvent"),
    FRAGMENT_ATTRIBUTE_EVENT((short)3, "fragmentAttributeEvent"),
    METHOD_START_EVENT((short)4, "methodStartEvent"),
    METHOD_END_EVENT((short)5, "methodEndEvent"),
    INVOCATION_ATTRIBUTE_EVENT((short)6, "invocationAttributeEvent"),
    REMOTE_METHOD_END_EVENT((short)7, "remoteMethodEndEvent"),
    REMOTE_METHOD_START_EVENT((short)8, "remoteMethodStartEvent"),
    REMOTE_FRAGMENT_END_EVENT((short)9, "remoteFragmentEndEvent"),
    REMOTE_FRAGMENT_START_EVENT((short)10, "remoteFragmentStartEvent");

    /**
     * Built once during class initialisation from each constant's field name. Lookups are exact
     * and case-sensitive, so "MethodStartEvent" does not find METHOD_START_EVENT.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf visits the constants in declaration order, which means each of the ten names
      // is entered exactly once.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant. Any id outside 1 to 10, such as 0, 11 or a negative
      // number, returns null rather than throwing, and fieldForId passes that null on unchanged.
      switch(fieldId) {
        case 1: // HTTP_FRAGMENT_START_EVENT
          return HTTP_FRAGMENT_START_EVENT;
        case 2: // HTTP_FRAGMENT_END_EVENT
          return HTTP_FRAGMENT_END_EVENT;
        case 3: // FRAGMENT_ATTRIBUTE_EVENT
          return FRAGMENT_ATTRIBUTE_EVENT;
        case 4: // METHOD_START_EVENT
          return METHOD_START_EVENT;
        case 5: // METHOD_END_EVENT
          return METHOD_END_EVENT;
        case 6: // INVOCATION_ATTRIBUTE_EVENT
          return INVOCATION_ATTRIBUTE_EVENT;
        case 7: // REMOTE_METHOD_END_EVENT
          return REMOTE_METHOD_END_EVENT;
        case 8: // REMOTE_METHOD_START_EVENT
          return REMOTE_METHOD_START_EVENT;
        case 9: // REMOTE_FRAGMENT_END_EVENT
          return REMOTE_FRAGMENT_END_EVENT;
        case 10: // REMOTE_FRAGMENT_START_EVENT
          return REMOTE_FRAGMENT_START_EVENT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, except that a missing id becomes an
      // IllegalArgumentException naming the id. For example, 11 produces "Field 11 doesn't
      // exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // A name that is not present, and a null name (HashMap accepts a null key), both return
      // null.
      return byName.get(name);
    }

    /**
     * The wire id reported by getThriftFieldId. It is fixed per constant and never changes after
     * construction.
     */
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

  private static final _Fields optionals[] = {_Fields.HTTP_FRAGMENT_START_EVENT,_Fields.HTTP_FRAGMENT_END_EVENT,_Fields.FRAGMENT_ATTRIBUTE_EVENT,_Fields.METHOD_START_EVENT,_Fields.METHOD_END_EVENT,_Fields.INVOCATION_ATTRIBUTE_EVENT,_Fields.REMOTE_METHOD_END_EVENT,_Fields.REMOTE_METHOD_START_EVENT,_Fields.REMOTE_FRAGMENT_END_EVENT,_Fields.REMOTE_FRAGMENT_START_EVENT};
  /**
   * Per-field metadata keyed by _Fields. Every entry is marked OPTIONAL and describes a nested
   * struct of the matching event class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps its entries in declaration order, so iteration follows the wire ids from 1
    // to 10.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HTTP_FRAGMENT_START_EVENT, new FieldMetaData("httpFragmentStartEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, HttpFragmentStartEvent.class)));
    tmpMap.put(_Fields.HTTP_FRAGMENT_END_EVENT, new FieldMetaData("httpFragmentEndEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, HttpFragmentEndEvent.class)));
    tmpMap.put(_Fields.FRAGMENT_ATTRIBUTE_EVENT, new FieldMetaData("fragmentAttributeEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, FragmentAttributeEvent.class)));
    tmpMap.put(_Fields.METHOD_START_EVENT, new FieldMetaData("methodStartEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, MethodStartEvent.class)));
    tmpMap.put(_Fields.METHOD_END_EVENT, new FieldMetaData("methodEndEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, MethodEndEvent.class)));
    tmpMap.put(_Fields.INVOCATION_ATTRIBUTE_EVENT, new FieldMetaData("invocationAttributeEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, InvocationAttributeEvent.class)));
    tmpMap.put(_Fields.REMOTE_METHOD_END_EVENT, new FieldMetaData("remoteMethodEndEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, RemoteMethodEndEvent.class)));
    tmpMap.put(_Fields.REMOTE_METHOD_START_EVENT, new FieldMetaData("remoteMethodStartEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, RemoteMethodStartEvent.class)));
    tmpMap.put(_Fields.REMOTE_FRAGMENT_END_EVENT, new FieldMetaData("remoteFragmentEndEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, RemoteFragmentEndEvent.class)));
    tmpMap.put(_Fields.REMOTE_FRAGMENT_START_EVENT, new FieldMetaData("remoteFragmentStartEvent", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, RemoteFragmentStartEvent.class)));
    // Wrapped as unmodifiable because the same map instance is shared by every caller and
    // registered globally on the next line.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the metadata with the Thrift library under this class, so generic code can look up
    // field metadata by struct class rather than through this static field.
    FieldMetaData.addStructMetaDataMap(EventDTO.class, metaDataMap);
  }

  /**
   * Leaves all ten fields null. The new object reports every field as absent, passes validate, and
   * serializes as an empty struct.
   */
  public EventDTO() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public EventDTO(EventDTO other) {
    // For each field the other object has, this builds a new child through that event type's copy
    // constructor rather than sharing the reference. Absent fields stay null. A null argument
    // throws NullPointerException at the first isSet call.
    if (other.isSetHttpFragmentStartEvent()) {
      this.httpFragmentStartEvent = new HttpFragmentStartEvent(other.httpFragmentStartEvent);
    }
    if (other.isSetHttpFragmentEndEvent()) {
      this.httpFragmentEndEvent = new HttpFragmentEndEvent(other.httpFragmentEndEvent);
    }
    if (other.isSetFragmentAttributeEvent()) {
      this.fragmentAttributeEvent = new FragmentAttributeEvent(other.fragmentAttributeEvent);
    }
    if (other.isSetMethodStartEvent()) {
      this.methodStartEvent = new MethodStartEvent(other.methodStartEvent);
    }
    if (other.isSetMethodEndEvent()) {
      this.methodEndEvent = new MethodEndEvent(other.methodEndEvent);
    }
    if (other.isSetInvocationAttributeEvent()) {
      this.invocationAttributeEvent = new InvocationAttributeEvent(other.invocationAttributeEvent);
    }
    if (other.isSetRemoteMethodEndEvent()) {
      this.remoteMethodEndEvent = new RemoteMethodEndEvent(other.remoteMethodEndEvent);
    }
    if (other.isSetRemoteMethodStartEvent()) {
      this.remoteMethodStartEvent = new RemoteMethodStartEvent(other.remoteMethodStartEvent);
    }
    if (other.isSetRemoteFragmentEndEvent()) {
      this.remoteFragmentEndEvent = new RemoteFragmentEndEvent(other.remoteFragmentEndEvent);
    }
    if (other.isSetRemoteFragmentStartEvent()) {
      this.remoteFragmentStartEvent = new RemoteFragmentStartEvent(other.remoteFragmentStartEvent);
    }
  }

  public EventDTO deepCopy() {
    // Delegates to the copy constructor, so the copy has the same presence pattern as this object.
    return new EventDTO(this);
  }

  @Override
  public void clear() {
    // Nulling every field marks all of them absent. Afterwards equals reports this object equal to
    // a newly constructed EventDTO, and write emits an empty struct.
    this.httpFragmentStartEvent = null;
    this.httpFragmentEndEvent = null;
    this.fragmentAttributeEvent = null;
    this.methodStartEvent = null;
    this.methodEndEvent = null;
    this.invocationAttributeEvent = null;
    this.remoteMethodEndEvent = null;
    this.remoteMethodStartEvent = null;
    this.remoteFragmentEndEvent = null;
    this.remoteFragmentStartEvent = null;
  }

  /**
   * Returns the live child reference, so changes made to the result also change this holder.
   */
  public HttpFragmentStartEvent getHttpFragmentStartEvent() {
    return this.httpFragmentStartEvent;
  }

  /**
   * Returns this so calls can be chained, for example new
   * EventDTO().setMethodStartEvent(a).setMethodEndEvent(b). Passing null has the same effect as
   * calling the unset method.
   */
  public EventDTO setHttpFragmentStartEvent(HttpFragmentStartEvent httpFragmentStartEvent) {
    this.httpFragmentStartEvent = httpFragmentStartEvent;
    return this;
  }

  /**
   * Absence is just a null reference. No separate flag needs to be cleared.
   */
  public void unsetHttpFragmentStartEvent() {
    this.httpFragmentStartEvent = null;
  }

  /** Returns true if field httpFragmentStartEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpFragmentStartEvent() {
    // Presence test used everywhere in this class: equals, hashCode, compareTo, toString and both
    // schemes.
    return this.httpFragmentStartEvent != null;
  }

  /**
   * Only false has an effect, clearing the field. true does nothing, because a field is present
   * only when a non-null value has been assigned. The read schemes call this with true just after
   * assigning, where it changes nothing.
   */
  public void setHttpFragmentStartEventIsSet(boolean value) {
    if (!value) {
      this.httpFragmentStartEvent = null;
    }
  }

  public HttpFragmentEndEvent getHttpFragmentEndEvent() {
    return this.httpFragmentEndEvent;
  }

  /**
   * Same contract as the other setters: chainable, and null counts as unset.
   */
  public EventDTO setHttpFragmentEndEvent(HttpFragmentEndEvent httpFragmentEndEvent) {
    this.httpFragmentEndEvent = httpFragmentEndEvent;
    return this;
  }

  public void unsetHttpFragmentEndEvent() {
    this.httpFragmentEndEvent = null;
  }

  /** Returns true if field httpFragmentEndEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpFragmentEndEvent() {
    return this.httpFragmentEndEvent != null;
  }

  public void setHttpFragmentEndEventIsSet(boolean value) {
    if (!value) {
      this.httpFragmentEndEvent = null;
    }
  }

  public FragmentAttributeEvent getFragmentAttributeEvent() {
    return this.fragmentAttributeEvent;
  }

  /**
   * Stores the reference without copying, so the caller and this holder share the same child
   * object.
   */
  public EventDTO setFragmentAttributeEvent(FragmentAttributeEvent fragmentAttributeEvent) {
    this.fragmentAttributeEvent = fragmentAttributeEvent;
    return this;
  }

  public void unsetFragmentAttributeEvent() {
    this.fragmentAttributeEvent = null;
  }

  /** Returns true if field fragmentAttributeEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetFragmentAttributeEvent() {
    return this.fragmentAttributeEvent != null;
  }

  public void setFragmentAttributeEventIsSet(boolean value) {
    if (!value) {
      this.fragmentAttributeEvent = null;
    }
  }

  public MethodStartEvent getMethodStartEvent() {
    return this.methodStartEvent;
  }

  /**
   * Chainable like the other setters. Setting a value here does not clear any other event field,
   * so several events can be present in one holder.
   */
  public EventDTO setMethodStartEvent(MethodStartEvent methodStartEvent) {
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

  public MethodEndEvent getMethodEndEvent() {
    return this.methodEndEvent;
  }

  /**
   * A later call replaces the previous reference. Only the last value set is serialized.
   */
  public EventDTO setMethodEndEvent(MethodEndEvent methodEndEvent) {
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

  public InvocationAttributeEvent getInvocationAttributeEvent() {
    return this.invocationAttributeEvent;
  }

  /**
   * Same contract: chainable, and a null argument leaves the field absent.
   */
  public EventDTO setInvocationAttributeEvent(InvocationAttributeEvent invocationAttributeEvent) {
    this.invocationAttributeEvent = invocationAttributeEvent;
    return this;
  }

  public void unsetInvocationAttributeEvent() {
    this.invocationAttributeEvent = null;
  }

  /** Returns true if field invocationAttributeEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetInvocationAttributeEvent() {
    return this.invocationAttributeEvent != null;
  }

  public void setInvocationAttributeEventIsSet(boolean value) {
    if (!value) {
      this.invocationAttributeEvent = null;
    }
  }

  public RemoteMethodEndEvent getRemoteMethodEndEvent() {
    return this.remoteMethodEndEvent;
  }

  /**
   * Same pattern applies. Presence follows only from whether the stored reference is non-null.
   */
  public EventDTO setRemoteMethodEndEvent(RemoteMethodEndEvent remoteMethodEndEvent) {
    this.remoteMethodEndEvent = remoteMethodEndEvent;
    return this;
  }

  public void unsetRemoteMethodEndEvent() {
    this.remoteMethodEndEvent = null;
  }

  /** Returns true if field remoteMethodEndEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteMethodEndEvent() {
    return this.remoteMethodEndEvent != null;
  }

  public void setRemoteMethodEndEventIsSet(boolean value) {
    if (!value) {
      this.remoteMethodEndEvent = null;
    }
  }

  public RemoteMethodStartEvent getRemoteMethodStartEvent() {
    return this.remoteMethodStartEvent;
  }

  /**
   * Chainable. The object passed in is kept as is and not copied.
   */
  public EventDTO setRemoteMethodStartEvent(RemoteMethodStartEvent remoteMethodStartEvent) {
    this.remoteMethodStartEvent = remoteMethodStartEvent;
    return this;
  }

  public void unsetRemoteMethodStartEvent() {
    this.remoteMethodStartEvent = null;
  }

  /** Returns true if field remoteMethodStartEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteMethodStartEvent() {
    return this.remoteMethodStartEvent != null;
  }

  public void setRemoteMethodStartEventIsSet(boolean value) {
    if (!value) {
      this.remoteMethodStartEvent = null;
    }
  }

  public RemoteFragmentEndEvent getRemoteFragmentEndEvent() {
    return this.remoteFragmentEndEvent;
  }

  /**
   * Same contract as the other setters, and null unsets the field.
   */
  public EventDTO setRemoteFragmentEndEvent(RemoteFragmentEndEvent remoteFragmentEndEvent) {
    this.remoteFragmentEndEvent = remoteFragmentEndEvent;
    return this;
  }

  public void unsetRemoteFragmentEndEvent() {
    this.remoteFragmentEndEvent = null;
  }

  /** Returns true if field remoteFragmentEndEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteFragmentEndEvent() {
    return this.remoteFragmentEndEvent != null;
  }

  public void setRemoteFragmentEndEventIsSet(boolean value) {
    if (!value) {
      this.remoteFragmentEndEvent = null;
    }
  }

  public RemoteFragmentStartEvent getRemoteFragmentStartEvent() {
    return this.remoteFragmentStartEvent;
  }

  /**
   * Last of the chainable setters, wire id 10 and bit 9 in the tuple encoding.
   */
  public EventDTO setRemoteFragmentStartEvent(RemoteFragmentStartEvent remoteFragmentStartEvent) {
    this.remoteFragmentStartEvent = remoteFragmentStartEvent;
    return this;
  }

  public void unsetRemoteFragmentStartEvent() {
    this.remoteFragmentStartEvent = null;
  }

  /** Returns true if field remoteFragmentStartEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteFragmentStartEvent() {
    return this.remoteFragmentStartEvent != null;
  }

  public void setRemoteFragmentStartEventIsSet(boolean value) {
    if (!value) {
      this.remoteFragmentStartEvent = null;
    }
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field. Otherwise the value is cast to
   * the field's event type, so passing the wrong type throws ClassCastException before any
   * assignment and leaves the field unchanged. A null field makes the switch itself throw
   * NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HTTP_FRAGMENT_START_EVENT:
      if (value == null) {
        unsetHttpFragmentStartEvent();
      } else {
        setHttpFragmentStartEvent((HttpFragmentStartEvent)value);
      }
      break;

    case HTTP_FRAGMENT_END_EVENT:
      if (value == null) {
        unsetHttpFragmentEndEvent();
      } else {
        setHttpFragmentEndEvent((HttpFragmentEndEvent)value);
      }
      break;

    case FRAGMENT_ATTRIBUTE_EVENT:
      if (value == null) {
        unsetFragmentAttributeEvent();
      } else {
        setFragmentAttributeEvent((FragmentAttributeEvent)value);
      }
      break;

    case METHOD_START_EVENT:
      if (value == null) {
        unsetMethodStartEvent();
      } else {
        setMethodStartEvent((MethodStartEvent)value);
      }
      break;

    case METHOD_END_EVENT:
      if (value == null) {
        unsetMethodEndEvent();
      } else {
        setMethodEndEvent((MethodEndEvent)value);
      }
      break;

    case INVOCATION_ATTRIBUTE_EVENT:
      if (value == null) {
        unsetInvocationAttributeEvent();
      } else {
        setInvocationAttributeEvent((InvocationAttributeEvent)value);
      }
      break;

    case REMOTE_METHOD_END_EVENT:
      if (value == null) {
        unsetRemoteMethodEndEvent();
      } else {
        setRemoteMethodEndEvent((RemoteMethodEndEvent)value);
      }
      break;

    case REMOTE_METHOD_START_EVENT:
      if (value == null) {
        unsetRemoteMethodStartEvent();
      } else {
        setRemoteMethodStartEvent((RemoteMethodStartEvent)value);
      }
      break;

    case REMOTE_FRAGMENT_END_EVENT:
      if (value == null) {
        unsetRemoteFragmentEndEvent();
      } else {
        setRemoteFragmentEndEvent((RemoteFragmentEndEvent)value);
      }
      break;

    case REMOTE_FRAGMENT_START_EVENT:
      if (value == null) {
        unsetRemoteFragmentStartEvent();
      } else {
        setRemoteFragmentStartEvent((RemoteFragmentStartEvent)value);
      }
      break;

    }
  }

  /**
   * Returns the stored reference, or null when the field is absent. Every enum constant has a
   * case, so the final throw cannot be reached with a non-null field. A null field throws
   * NullPointerException at the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HTTP_FRAGMENT_START_EVENT:
      return getHttpFragmentStartEvent();

    case HTTP_FRAGMENT_END_EVENT:
      return getHttpFragmentEndEvent();

    case FRAGMENT_ATTRIBUTE_EVENT:
      return getFragmentAttributeEvent();

    case METHOD_START_EVENT:
      return getMethodStartEvent();

    case METHOD_END_EVENT:
      return getMethodEndEvent();

    case INVOCATION_ATTRIBUTE_EVENT:
      return getInvocationAttributeEvent();

    case REMOTE_METHOD_END_EVENT:
      return getRemoteMethodEndEvent();

    case REMOTE_METHOD_START_EVENT:
      return getRemoteMethodStartEvent();

    case REMOTE_FRAGMENT_END_EVENT:
      return getRemoteFragmentEndEvent();

    case REMOTE_FRAGMENT_START_EVENT:
      return getRemoteFragmentStartEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects a null field with IllegalArgumentException before the switch. getFieldValue and
    // setFieldValue do not make this check.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HTTP_FRAGMENT_START_EVENT:
      return isSetHttpFragmentStartEvent();
    case HTTP_FRAGMENT_END_EVENT:
      return isSetHttpFragmentEndEvent();
    case FRAGMENT_ATTRIBUTE_EVENT:
      return isSetFragmentAttributeEvent();
    case METHOD_START_EVENT:
      return isSetMethodStartEvent();
    case METHOD_END_EVENT:
      return isSetMethodEndEvent();
    case INVOCATION_ATTRIBUTE_EVENT:
      return isSetInvocationAttributeEvent();
    case REMOTE_METHOD_END_EVENT:
      return isSetRemoteMethodEndEvent();
    case REMOTE_METHOD_START_EVENT:
      return isSetRemoteMethodStartEvent();
    case REMOTE_FRAGMENT_END_EVENT:
      return isSetRemoteFragmentEndEvent();
    case REMOTE_FRAGMENT_START_EVENT:
      return isSetRemoteFragmentStartEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any object that is not an EventDTO, including null, is unequal. An EventDTO goes to the
    // typed overload.
    if (that == null)
      return false;
    if (that instanceof EventDTO)
      return this.equals((EventDTO)that);
    return false;
  }

  /**
   * Checks fields in id order and stops at the first difference. If either side has a field, both
   * must have it and the values must be equal by the child's equals. A field absent on both sides
   * counts as equal. For example, if only this has methodStartEvent, the result is false at field
   * 4, whatever the later fields hold.
   */
  public boolean equals(EventDTO that) {
    if (that == null)
      return false;

    // The leading true && has no effect on the result, so the flag is simply the isSet result.
    boolean this_present_httpFragmentStartEvent = true && this.isSetHttpFragmentStartEvent();
    boolean that_present_httpFragmentStartEvent = true && that.isSetHttpFragmentStartEvent();
    if (this_present_httpFragmentStartEvent || that_present_httpFragmentStartEvent) {
      if (!(this_present_httpFragmentStartEvent && that_present_httpFragmentStartEvent))
        return false;
      // Reached only when both sides have the field, so the left reference here is non-null.
      if (!this.httpFragmentStartEvent.equals(that.httpFragmentStartEvent))
        return false;
    }

    // The same presence-then-value check repeats for each of the remaining nine fields.
    boolean this_present_httpFragmentEndEvent = true && this.isSetHttpFragmentEndEvent();
    boolean that_present_httpFragmentEndEvent = true && that.isSetHttpFragmentEndEvent();
    if (this_present_httpFragmentEndEvent || that_present_httpFragmentEndEvent) {
      if (!(this_present_httpFragmentEndEvent && that_present_httpFragmentEndEvent))
        return false;
      if (!this.httpFragmentEndEvent.equals(that.httpFragmentEndEvent))
        return false;
    }

    boolean this_present_fragmentAttributeEvent = true && this.isSetFragmentAttributeEvent();
    boolean that_present_fragmentAttributeEvent = true && that.isSetFragmentAttributeEvent();
    if (this_present_fragmentAttributeEvent || that_present_fragmentAttributeEvent) {
      if (!(this_present_fragmentAttributeEvent && that_present_fragmentAttributeEvent))
        return false;
      if (!this.fragmentAttributeEvent.equals(that.fragmentAttributeEvent))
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

    boolean this_present_methodEndEvent = true && this.isSetMethodEndEvent();
    boolean that_present_methodEndEvent = true && that.isSetMethodEndEvent();
    if (this_present_methodEndEvent || that_present_methodEndEvent) {
      if (!(this_present_methodEndEvent && that_present_methodEndEvent))
        return false;
      if (!this.methodEndEvent.equals(that.methodEndEvent))
        return false;
    }

    boolean this_present_invocationAttributeEvent = true && this.isSetInvocationAttributeEvent();
    boolean that_present_invocationAttributeEvent = true && that.isSetInvocationAttributeEvent();
    if (this_present_invocationAttributeEvent || that_present_invocationAttributeEvent) {
      if (!(this_present_invocationAttributeEvent && that_present_invocationAttributeEvent))
        return false;
      if (!this.invocationAttributeEvent.equals(that.invocationAttributeEvent))
        return false;
    }

    boolean this_present_remoteMethodEndEvent = true && this.isSetRemoteMethodEndEvent();
    boolean that_present_remoteMethodEndEvent = true && that.isSetRemoteMethodEndEvent();
    if (this_present_remoteMethodEndEvent || that_present_remoteMethodEndEvent) {
      if (!(this_present_remoteMethodEndEvent && that_present_remoteMethodEndEvent))
        return false;
      if (!this.remoteMethodEndEvent.equals(that.remoteMethodEndEvent))
        return false;
    }

    boolean this_present_remoteMethodStartEvent = true && this.isSetRemoteMethodStartEvent();
    boolean that_present_remoteMethodStartEvent = true && that.isSetRemoteMethodStartEvent();
    if (this_present_remoteMethodStartEvent || that_present_remoteMethodStartEvent) {
      if (!(this_present_remoteMethodStartEvent && that_present_remoteMethodStartEvent))
        return false;
      if (!this.remoteMethodStartEvent.equals(that.remoteMethodStartEvent))
        return false;
    }

    boolean this_present_remoteFragmentEndEvent = true && this.isSetRemoteFragmentEndEvent();
    boolean that_present_remoteFragmentEndEvent = true && that.isSetRemoteFragmentEndEvent();
    if (this_present_remoteFragmentEndEvent || that_present_remoteFragmentEndEvent) {
      if (!(this_present_remoteFragmentEndEvent && that_present_remoteFragmentEndEvent))
        return false;
      if (!this.remoteFragmentEndEvent.equals(that.remoteFragmentEndEvent))
        return false;
    }

    boolean this_present_remoteFragmentStartEvent = true && this.isSetRemoteFragmentStartEvent();
    boolean that_present_remoteFragmentStartEvent = true && that.isSetRemoteFragmentStartEvent();
    if (this_present_remoteFragmentStartEvent || that_present_remoteFragmentStartEvent) {
      if (!(this_present_remoteFragmentStartEvent && that_present_remoteFragmentStartEvent))
        return false;
      if (!this.remoteFragmentStartEvent.equals(that.remoteFragmentStartEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Collects, for each field in id order, a presence flag and then the value when present.
    // List.hashCode folds the list with 31*h + element. Equal objects have the same presence
    // pattern and equal children, so they produce the same list and the same hash. An empty holder
    // hashes a list of ten false flags.
    List<Object> list = new ArrayList<Object>();

    boolean present_httpFragmentStartEvent = true && (isSetHttpFragmentStartEvent());
    list.add(present_httpFragmentStartEvent);
    // The value is added only when present, so an absent field adds one element and a present
    // field adds two. This keeps the hash matching equals, which treats absent on both sides as
    // equal.
    if (present_httpFragmentStartEvent)
      list.add(httpFragmentStartEvent);

    boolean present_httpFragmentEndEvent = true && (isSetHttpFragmentEndEvent());
    list.add(present_httpFragmentEndEvent);
    if (present_httpFragmentEndEvent)
      list.add(httpFragmentEndEvent);

    boolean present_fragmentAttributeEvent = true && (isSetFragmentAttributeEvent());
    list.add(present_fragmentAttributeEvent);
    if (present_fragmentAttributeEvent)
      list.add(fragmentAttributeEvent);

    boolean present_methodStartEvent = true && (isSetMethodStartEvent());
    list.add(present_methodStartEvent);
    if (present_methodStartEvent)
      list.add(methodStartEvent);

    boolean present_methodEndEvent = true && (isSetMethodEndEvent());
    list.add(present_methodEndEvent);
    if (present_methodEndEvent)
      list.add(methodEndEvent);

    boolean present_invocationAttributeEvent = true && (isSetInvocationAttributeEvent());
    list.add(present_invocationAttributeEvent);
    if (present_invocationAttributeEvent)
      list.add(invocationAttributeEvent);

    boolean present_remoteMethodEndEvent = true && (isSetRemoteMethodEndEvent());
    list.add(present_remoteMethodEndEvent);
    if (present_remoteMethodEndEvent)
      list.add(remoteMethodEndEvent);

    boolean present_remoteMethodStartEvent = true && (isSetRemoteMethodStartEvent());
    list.add(present_remoteMethodStartEvent);
    if (present_remoteMethodStartEvent)
      list.add(remoteMethodStartEvent);

    boolean present_remoteFragmentEndEvent = true && (isSetRemoteFragmentEndEvent());
    list.add(present_remoteFragmentEndEvent);
    if (present_remoteFragmentEndEvent)
      list.add(remoteFragmentEndEvent);

    boolean present_remoteFragmentStartEvent = true && (isSetRemoteFragmentStartEvent());
    list.add(present_remoteFragmentStartEvent);
    if (present_remoteFragmentStartEvent)
      list.add(remoteFragmentStartEvent);

    // The hash depends on each child's hashCode, so changing a child after the holder is placed in
    // a hash set or map changes the holder's hash.
    return list.hashCode();
  }

  @Override
  public int compareTo(EventDTO other) {
    // Objects of different runtime classes, such as a subclass, are ordered by class name. Field
    // values are then not consulted at all. A null argument throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Presence is compared first, and Boolean orders false before true. For example, if A has only
    // methodStartEvent and B has only httpFragmentStartEvent, then at field 1 A is false and B is
    // true, so A sorts before B without looking at field 4.
    lastComparison = Boolean.valueOf(isSetHttpFragmentStartEvent()).compareTo(other.isSetHttpFragmentStartEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Reached only when both sides have the field, because the presence comparison above returned
    // zero. The values are then compared through TBaseHelper, which uses the child's compareTo.
    if (isSetHttpFragmentStartEvent()) {
      lastComparison = TBaseHelper.compareTo(this.httpFragmentStartEvent, other.httpFragmentStartEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Each later field is examined only when all earlier fields tied, which gives an order by id
    // from 1 to 10.
    lastComparison = Boolean.valueOf(isSetHttpFragmentEndEvent()).compareTo(other.isSetHttpFragmentEndEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpFragmentEndEvent()) {
      lastComparison = TBaseHelper.compareTo(this.httpFragmentEndEvent, other.httpFragmentEndEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFragmentAttributeEvent()).compareTo(other.isSetFragmentAttributeEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFragmentAttributeEvent()) {
      lastComparison = TBaseHelper.compareTo(this.fragmentAttributeEvent, other.fragmentAttributeEvent);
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
    lastComparison = Boolean.valueOf(isSetInvocationAttributeEvent()).compareTo(other.isSetInvocationAttributeEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInvocationAttributeEvent()) {
      lastComparison = TBaseHelper.compareTo(this.invocationAttributeEvent, other.invocationAttributeEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoteMethodEndEvent()).compareTo(other.isSetRemoteMethodEndEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteMethodEndEvent()) {
      lastComparison = TBaseHelper.compareTo(this.remoteMethodEndEvent, other.remoteMethodEndEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoteMethodStartEvent()).compareTo(other.isSetRemoteMethodStartEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteMethodStartEvent()) {
      lastComparison = TBaseHelper.compareTo(this.remoteMethodStartEvent, other.remoteMethodStartEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoteFragmentEndEvent()).compareTo(other.isSetRemoteFragmentEndEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteFragmentEndEvent()) {
      lastComparison = TBaseHelper.compareTo(this.remoteFragmentEndEvent, other.remoteFragmentEndEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoteFragmentStartEvent()).compareTo(other.isSetRemoteFragmentStartEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteFragmentStartEvent()) {
      lastComparison = TBaseHelper.compareTo(this.remoteFragmentStartEvent, other.remoteFragmentStartEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every field matched in both presence and value, the same condition under which
    // equals returns true.
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Returns null for an unknown id, unlike findByThriftIdOrThrow.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // Reading assigns only the fields found in the input. It never clears fields that are already
    // set, so reusing a holder without calling clear first keeps stale events that the input did
    // not contain.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // The scheme is chosen by the output protocol, so the same holder can be written in tagged or
    // tuple form. The reader must use the matching kind of protocol.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Only present fields are printed, as name:value joined by ", ". An empty holder prints
    // "EventDTO()".
    StringBuilder sb = new StringBuilder("EventDTO(");
    // Tracks whether anything has been appended yet, so that the separator goes only between
    // entries.
    boolean first = true;

    if (isSetHttpFragmentStartEvent()) {
      sb.append("httpFragmentStartEvent:");
      if (this.httpFragmentStartEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.httpFragmentStartEvent);
      }
      first = false;
    }
    if (isSetHttpFragmentEndEvent()) {
      if (!first) sb.append(", ");
      sb.append("httpFragmentEndEvent:");
      if (this.httpFragmentEndEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.httpFragmentEndEvent);
      }
      first = false;
    }
    if (isSetFragmentAttributeEvent()) {
      if (!first) sb.append(", ");
      sb.append("fragmentAttributeEvent:");
      if (this.fragmentAttributeEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.fragmentAttributeEvent);
      }
      first = false;
    }
    if (isSetMethodStartEvent()) {
      if (!first) sb.append(", ");
      sb.append("methodStartEvent:");
      if (this.methodStartEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.methodStartEvent);
      }
      first = false;
    }
    if (isSetMethodEndEvent()) {
      if (!first) sb.append(", ");
      sb.append("methodEndEvent:");
      if (this.methodEndEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.methodEndEvent);
      }
      first = false;
    }
    if (isSetInvocationAttributeEvent()) {
      if (!first) sb.append(", ");
      sb.append("invocationAttributeEvent:");
      if (this.invocationAttributeEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.invocationAttributeEvent);
      }
      first = false;
    }
    if (isSetRemoteMethodEndEvent()) {
      if (!first) sb.append(", ");
      sb.append("remoteMethodEndEvent:");
      if (this.remoteMethodEndEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.remoteMethodEndEvent);
      }
      first = false;
    }
    if (isSetRemoteMethodStartEvent()) {
      if (!first) sb.append(", ");
      sb.append("remoteMethodStartEvent:");
      if (this.remoteMethodStartEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.remoteMethodStartEvent);
      }
      first = false;
    }
    if (isSetRemoteFragmentEndEvent()) {
      if (!first) sb.append(", ");
      sb.append("remoteFragmentEndEvent:");
      if (this.remoteFragmentEndEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.remoteFragmentEndEvent);
      }
      first = false;
    }
    if (isSetRemoteFragmentStartEvent()) {
      if (!first) sb.append(", ");
      sb.append("remoteFragmentStartEvent:");
      if (this.remoteFragmentStartEvent == null) {
        sb.append("null");
      } else {
        sb.append(this.remoteFragmentStartEvent);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * None of the fields is required, so validation only recurses into the children that are
   * present, in id order. The first child that throws TException stops the check, and later
   * children are not examined.
   */
  public void validate() throws TException {
    // check for sub-struct validity
    if (httpFragmentStartEvent != null) {
      httpFragmentStartEvent.validate();
    }
    if (httpFragmentEndEvent != null) {
      httpFragmentEndEvent.validate();
    }
    if (fragmentAttributeEvent != null) {
      fragmentAttributeEvent.validate();
    }
    if (methodStartEvent != null) {
      methodStartEvent.validate();
    }
    if (methodEndEvent != null) {
      methodEndEvent.validate();
    }
    if (invocationAttributeEvent != null) {
      invocationAttributeEvent.validate();
    }
    if (remoteMethodEndEvent != null) {
      remoteMethodEndEvent.validate();
    }
    if (remoteMethodStartEvent != null) {
      remoteMethodStartEvent.validate();
    }
    if (remoteFragmentEndEvent != null) {
      remoteFragmentEndEvent.validate();
    }
    if (remoteFragmentStartEvent != null) {
      remoteFragmentStartEvent.validate();
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Java serialization writes the Thrift compact encoding to the stream in place of default
      // field serialization, and TException is wrapped in IOException to fit the writeObject
      // signature.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Reads the same compact encoding back. Because the compact protocol reports the standard
      // scheme, this goes through the tagged reader below, including its validate step.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Returns a new scheme on each request. The schemes keep no state between calls, so this costs
   * only the allocation.
   */
  private static class EventDTOStandardSchemeFactory implements SchemeFactory {
    public EventDTOStandardScheme getScheme() {
      return new EventDTOStandardScheme();
    }
  }

  private static class EventDTOStandardScheme extends StandardScheme<EventDTO> {

    /**
     * Reads field headers until a STOP header arrives. A known id carrying STRUCT builds a new
     * child and reads it from the stream. A known id with any other type, or an unknown id, is
     * skipped so that the stream stays aligned. If the same id appears twice, the later child
     * replaces the earlier one.
     */
    public void read(TProtocol iprot, EventDTO struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // HTTP_FRAGMENT_START_EVENT
            // The type check protects against a sender whose field of this id has a different
            // type. Skipping it leaves the field as it was before the read.
            if (schemeField.type == TType.STRUCT) {
              struct.httpFragmentStartEvent = new HttpFragmentStartEvent();
              struct.httpFragmentStartEvent.read(iprot);
              // A no-op, because the child was just assigned a non-null value, which already marks
              // the field as present.
              struct.setHttpFragmentStartEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // HTTP_FRAGMENT_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.httpFragmentEndEvent = new HttpFragmentEndEvent();
              struct.httpFragmentEndEvent.read(iprot);
              struct.setHttpFragmentEndEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // FRAGMENT_ATTRIBUTE_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.fragmentAttributeEvent = new FragmentAttributeEvent();
              struct.fragmentAttributeEvent.read(iprot);
              struct.setFragmentAttributeEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // METHOD_START_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodStartEvent = new MethodStartEvent();
              struct.methodStartEvent.read(iprot);
              struct.setMethodStartEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // METHOD_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.methodEndEvent = new MethodEndEvent();
              struct.methodEndEvent.read(iprot);
              struct.setMethodEndEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // INVOCATION_ATTRIBUTE_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.invocationAttributeEvent = new InvocationAttributeEvent();
              struct.invocationAttributeEvent.read(iprot);
              struct.setInvocationAttributeEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // REMOTE_METHOD_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.remoteMethodEndEvent = new RemoteMethodEndEvent();
              struct.remoteMethodEndEvent.read(iprot);
              struct.setRemoteMethodEndEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // REMOTE_METHOD_START_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.remoteMethodStartEvent = new RemoteMethodStartEvent();
              struct.remoteMethodStartEvent.read(iprot);
              struct.setRemoteMethodStartEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // REMOTE_FRAGMENT_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.remoteFragmentEndEvent = new RemoteFragmentEndEvent();
              struct.remoteFragmentEndEvent.read(iprot);
              struct.setRemoteFragmentEndEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // REMOTE_FRAGMENT_START_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.remoteFragmentStartEvent = new RemoteFragmentStartEvent();
              struct.remoteFragmentStartEvent.read(iprot);
              struct.setRemoteFragmentStartEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // An unknown id is consumed according to its declared type and discarded, so input
            // carrying additional fields still parses.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes the field so the protocol is positioned at the next header before the loop reads
        // it.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Validation runs after the whole struct has been consumed, so a failing child raises
      // TException only after the stream is past this struct.
      struct.validate();
    }

    public void write(TProtocol oprot, EventDTO struct) throws TException {
      // Validating before any bytes are written means a child that fails validation aborts the
      // write without leaving a partial struct in the output.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // The null check and the isSet check test the same thing. A field is written only when
      // present, and absent fields are omitted entirely, not written as empty values.
      if (struct.httpFragmentStartEvent != null) {
        if (struct.isSetHttpFragmentStartEvent()) {
          oprot.writeFieldBegin(HTTP_FRAGMENT_START_EVENT_FIELD_DESC);
          struct.httpFragmentStartEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.httpFragmentEndEvent != null) {
        if (struct.isSetHttpFragmentEndEvent()) {
          oprot.writeFieldBegin(HTTP_FRAGMENT_END_EVENT_FIELD_DESC);
          struct.httpFragmentEndEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.fragmentAttributeEvent != null) {
        if (struct.isSetFragmentAttributeEvent()) {
          oprot.writeFieldBegin(FRAGMENT_ATTRIBUTE_EVENT_FIELD_DESC);
          struct.fragmentAttributeEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.methodStartEvent != null) {
        if (struct.isSetMethodStartEvent()) {
          oprot.writeFieldBegin(METHOD_START_EVENT_FIELD_DESC);
          struct.methodStartEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.methodEndEvent != null) {
        if (struct.isSetMethodEndEvent()) {
          oprot.writeFieldBegin(METHOD_END_EVENT_FIELD_DESC);
          struct.methodEndEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.invocationAttributeEvent != null) {
        if (struct.isSetInvocationAttributeEvent()) {
          oprot.writeFieldBegin(INVOCATION_ATTRIBUTE_EVENT_FIELD_DESC);
          struct.invocationAttributeEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.remoteMethodEndEvent != null) {
        if (struct.isSetRemoteMethodEndEvent()) {
          oprot.writeFieldBegin(REMOTE_METHOD_END_EVENT_FIELD_DESC);
          struct.remoteMethodEndEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.remoteMethodStartEvent != null) {
        if (struct.isSetRemoteMethodStartEvent()) {
          oprot.writeFieldBegin(REMOTE_METHOD_START_EVENT_FIELD_DESC);
          struct.remoteMethodStartEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.remoteFragmentEndEvent != null) {
        if (struct.isSetRemoteFragmentEndEvent()) {
          oprot.writeFieldBegin(REMOTE_FRAGMENT_END_EVENT_FIELD_DESC);
          struct.remoteFragmentEndEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.remoteFragmentStartEvent != null) {
        if (struct.isSetRemoteFragmentStartEvent()) {
          oprot.writeFieldBegin(REMOTE_FRAGMENT_START_EVENT_FIELD_DESC);
          struct.remoteFragmentStartEvent.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker is what ends the reader's loop. Without it, the reader would read the next
      // struct's bytes as fields of this one.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class EventDTOTupleSchemeFactory implements SchemeFactory {
    public EventDTOTupleScheme getScheme() {
      return new EventDTOTupleScheme();
    }
  }

  /**
   * Compact positional encoding with no field headers. Both ends must use this class's field
   * order, because a field is identified only by its position in the mask and in the stream.
   */
  private static class EventDTOTupleScheme extends TupleScheme<EventDTO> {

    @Override
    public void write(TProtocol prot, EventDTO struct) throws TException {
      // The cast fails with ClassCastException if the protocol is not a TTupleProtocol, which is
      // the only kind that reports this scheme.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i records whether the field with wire id i+1 is present. For example, a holder with
      // methodStartEvent and remoteFragmentStartEvent sets bits 3 and 9.
      BitSet optionals = new BitSet();
      if (struct.isSetHttpFragmentStartEvent()) {
        optionals.set(0);
      }
      if (struct.isSetHttpFragmentEndEvent()) {
        optionals.set(1);
      }
      if (struct.isSetFragmentAttributeEvent()) {
        optionals.set(2);
      }
      if (struct.isSetMethodStartEvent()) {
        optionals.set(3);
      }
      if (struct.isSetMethodEndEvent()) {
        optionals.set(4);
      }
      if (struct.isSetInvocationAttributeEvent()) {
        optionals.set(5);
      }
      if (struct.isSetRemoteMethodEndEvent()) {
        optionals.set(6);
      }
      if (struct.isSetRemoteMethodStartEvent()) {
        optionals.set(7);
      }
      if (struct.isSetRemoteFragmentEndEvent()) {
        optionals.set(8);
      }
      if (struct.isSetRemoteFragmentStartEvent()) {
        optionals.set(9);
      }
      // The width of 10 must equal the width passed to readBitSet on the reading side. Otherwise
      // the reader decodes the mask incorrectly and the children after it are misaligned.
      oprot.writeBitSet(optionals, 10);
      // Present children are written one after another in the same bit order as the mask. Nothing
      // separates them, so the reader depends on this exact sequence.
      if (struct.isSetHttpFragmentStartEvent()) {
        struct.httpFragmentStartEvent.write(oprot);
      }
      if (struct.isSetHttpFragmentEndEvent()) {
        struct.httpFragmentEndEvent.write(oprot);
      }
      if (struct.isSetFragmentAttributeEvent()) {
        struct.fragmentAttributeEvent.write(oprot);
      }
      if (struct.isSetMethodStartEvent()) {
        struct.methodStartEvent.write(oprot);
      }
      if (struct.isSetMethodEndEvent()) {
        struct.methodEndEvent.write(oprot);
      }
      if (struct.isSetInvocationAttributeEvent()) {
        struct.invocationAttributeEvent.write(oprot);
      }
      if (struct.isSetRemoteMethodEndEvent()) {
        struct.remoteMethodEndEvent.write(oprot);
      }
      if (struct.isSetRemoteMethodStartEvent()) {
        struct.remoteMethodStartEvent.write(oprot);
      }
      if (struct.isSetRemoteFragmentEndEvent()) {
        struct.remoteFragmentEndEvent.write(oprot);
      }
      if (struct.isSetRemoteFragmentStartEvent()) {
        struct.remoteFragmentStartEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, EventDTO struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the ten-bit presence mask written by the tuple writer. Each set bit means one child
      // struct follows, in bit order.
      BitSet incoming = iprot.readBitSet(10);
      // Children are read in the same order the writer used. Fields whose bit is clear keep
      // whatever value the holder already had, because nothing here clears them.
      if (incoming.get(0)) {
        struct.httpFragmentStartEvent = new HttpFragmentStartEvent();
        struct.httpFragmentStartEvent.read(iprot);
        struct.setHttpFragmentStartEventIsSet(true);
      }
      if (incoming.get(1)) {
        struct.httpFragmentEndEvent = new HttpFragmentEndEvent();
        struct.httpFragmentEndEvent.read(iprot);
        struct.setHttpFragmentEndEventIsSet(true);
      }
      if (incoming.get(2)) {
        struct.fragmentAttributeEvent = new FragmentAttributeEvent();
        struct.fragmentAttributeEvent.read(iprot);
        struct.setFragmentAttributeEventIsSet(true);
      }
      if (incoming.get(3)) {
        struct.methodStartEvent = new MethodStartEvent();
        struct.methodStartEvent.read(iprot);
        struct.setMethodStartEventIsSet(true);
      }
      if (incoming.get(4)) {
        struct.methodEndEvent = new MethodEndEvent();
        struct.methodEndEvent.read(iprot);
        struct.setMethodEndEventIsSet(true);
      }
      if (incoming.get(5)) {
        struct.invocationAttributeEvent = new InvocationAttributeEvent();
        struct.invocationAttributeEvent.read(iprot);
        struct.setInvocationAttributeEventIsSet(true);
      }
      if (incoming.get(6)) {
        struct.remoteMethodEndEvent = new RemoteMethodEndEvent();
        struct.remoteMethodEndEvent.read(iprot);
        struct.setRemoteMethodEndEventIsSet(true);
      }
      if (incoming.get(7)) {
        struct.remoteMethodStartEvent = new RemoteMethodStartEvent();
        struct.remoteMethodStartEvent.read(iprot);
        struct.setRemoteMethodStartEventIsSet(true);
      }
      if (incoming.get(8)) {
        struct.remoteFragmentEndEvent = new RemoteFragmentEndEvent();
        struct.remoteFragmentEndEvent.read(iprot);
        struct.setRemoteFragmentEndEventIsSet(true);
      }
      // Bit 9 corresponds to wire id 10, the last field, so reading this child consumes the final
      // bytes of the struct.
      if (incoming.get(9)) {
        struct.remoteFragmentStartEvent = new RemoteFragmentStartEvent();
        struct.remoteFragmentStartEvent.read(iprot);
        struct.setRemoteFragmentStartEventIsSet(true);
      }
    }
  }

}
