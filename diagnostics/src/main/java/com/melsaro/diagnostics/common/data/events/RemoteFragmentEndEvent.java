/*
 * Models the end of a remote fragment as a Thrift struct holding an HTTP status code, an optional
 * HTTP description, a URI token, a nested ThreadEvent and an adjusted end time, and converts it to
 * and from Thrift protocols. The three primitive fields record presence as bits in one shared
 * byte, while the string and struct fields count as present when non-null. read and write look up
 * the protocol's scheme class in a static map and hand off to a standard scheme, which tags each
 * written field with its id and type, or to a tuple scheme, which writes required fields by
 * position and flags the optional one in a bit set. Java serialization reuses the same write and
 * read through the compact protocol.
 */
package com.melsaro.diagnostics.common.data.events;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * End event for a network fragment in thrift events.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RemoteFragmentEndEvent implements org.apache.thrift.TBase<RemoteFragmentEndEvent, RemoteFragmentEndEvent._Fields>, java.io.Serializable, Cloneable, Comparable<RemoteFragmentEndEvent> {
  // Struct name passed to writeStructBegin by the standard scheme.
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("RemoteFragmentEndEvent");

  // Each descriptor pairs a wire name, wire type and field id; the ids 1 to 5 must stay in step
  // with the _Fields constants and the case labels in the standard read switch.
  private static final org.apache.thrift.protocol.TField HTTP_STATUS_CODE_FIELD_DESC = new org.apache.thrift.protocol.TField("httpStatusCode", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField HTTP_DESCRIPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("httpDescription", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField URI_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("uriToken", org.apache.thrift.protocol.TType.I32, (short)3);
  private static final org.apache.thrift.protocol.TField THREAD_EVENT_FIELD_DESC = new org.apache.thrift.protocol.TField("threadEvent", org.apache.thrift.protocol.TType.STRUCT, (short)4);
  private static final org.apache.thrift.protocol.TField ADJUSTED_END_TIME_FIELD_DESC = new org.apache.thrift.protocol.TField("adjustedEndTime", org.apache.thrift.protocol.TType.I64, (short)5);

  // Keyed by the class a protocol returns from getScheme(); read and write call get() on it, so a
  // protocol reporting any scheme class other than these two keys finds no entry.
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Each factory builds a new scheme object per getScheme() call, so every read or write gets
    // its own scheme instance.
    schemes.put(StandardScheme.class, new RemoteFragmentEndEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new RemoteFragmentEndEventTupleSchemeFactory());
  }

  // Primitive, so absence cannot be null; presence lives in bit 0 of __isset_bitfield.
  public int httpStatusCode; // required
  // Absent exactly when null; no bit is reserved for it.
  public String httpDescription; // optional
  public int uriToken; // required
  // Required but nullable; it counts as present when non-null, and validate rejects a null value
  // before any standard write.
  public ThreadEvent threadEvent; // required
  public long adjustedEndTime; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    HTTP_STATUS_CODE((short)1, "httpStatusCode"),
    HTTP_DESCRIPTION((short)2, "httpDescription"),
    URI_TOKEN((short)3, "uriToken"),
    THREAD_EVENT((short)4, "threadEvent"),
    ADJUSTED_END_TIME((short)5, "adjustedEndTime");

    /**
     * Filled once from every constant, keyed by wire name, so findByName("uriToken") yields
     * URI_TOKEN.
     */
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
      // Maps wire ids to constants; for example 4 gives THREAD_EVENT and 6 gives null, which
      // readers treat as an unknown field.
      switch(fieldId) {
        case 1: // HTTP_STATUS_CODE
          return HTTP_STATUS_CODE;
        case 2: // HTTP_DESCRIPTION
          return HTTP_DESCRIPTION;
        case 3: // URI_TOKEN
          return URI_TOKEN;
        case 4: // THREAD_EVENT
          return THREAD_EVENT;
        case 5: // ADJUSTED_END_TIME
          return ADJUSTED_END_TIME;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup, but an unknown id such as 9 raises IllegalArgumentException with the text
      // "Field 9 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name; any other string returns null.
      return byName.get(name);
    }

    /**
     * Fixed per constant at enum creation and never changed.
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

  // isset id assignments
  private static final int __HTTPSTATUSCODE_ISSET_ID = 0;
  private static final int __URITOKEN_ISSET_ID = 1;
  private static final int __ADJUSTEDENDTIME_ISSET_ID = 2;
  // Packs presence for the three primitive fields using bit ids 0, 1 and 2; after setting
  // httpStatusCode and adjustedEndTime only, it holds binary 101, which is 5.
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.HTTP_DESCRIPTION};
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in field declaration order; the finished map is wrapped unmodifiable
    // and registered with FieldMetaData so generic Thrift utilities can find this class's field
    // types and requirement levels.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HTTP_STATUS_CODE, new org.apache.thrift.meta_data.FieldMetaData("httpStatusCode", org.apache.thrift.TFieldRequirementType.REQUIRED,
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.HTTP_DESCRIPTION, new org.apache.thrift.meta_data.FieldMetaData("httpDescription", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.URI_TOKEN, new org.apache.thrift.meta_data.FieldMetaData("uriToken", org.apache.thrift.TFieldRequirementType.REQUIRED,
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.THREAD_EVENT, new org.apache.thrift.meta_data.FieldMetaData("threadEvent", org.apache.thrift.TFieldRequirementType.REQUIRED,
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ThreadEvent.class)));
    tmpMap.put(_Fields.ADJUSTED_END_TIME, new org.apache.thrift.meta_data.FieldMetaData("adjustedEndTime", org.apache.thrift.TFieldRequirementType.REQUIRED,
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(RemoteFragmentEndEvent.class, metaDataMap);
  }

  // Leaves every field at its Java default and all presence bits cleared; both schemes start from
  // an instance like this before filling it.
  public RemoteFragmentEndEvent() {
  }

  // Takes only the required fields and marks the three primitives present; httpDescription stays
  // null and so absent, and a null threadEvent leaves that field unset, which validate later
  // rejects.
  public RemoteFragmentEndEvent(
    int httpStatusCode,
    int uriToken,
    ThreadEvent threadEvent,
    long adjustedEndTime)
  {
    this();
    this.httpStatusCode = httpStatusCode;
    setHttpStatusCodeIsSet(true);
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    this.threadEvent = threadEvent;
    this.adjustedEndTime = adjustedEndTime;
    setAdjustedEndTimeIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RemoteFragmentEndEvent(RemoteFragmentEndEvent other) {
    // The bitfield is copied first so the copied primitives keep exactly the same presence state;
    // the string is shared as it is immutable, while ThreadEvent goes through its copy constructor
    // so later edits to the copy do not reach the original.
    __isset_bitfield = other.__isset_bitfield;
    this.httpStatusCode = other.httpStatusCode;
    if (other.isSetHttpDescription()) {
      this.httpDescription = other.httpDescription;
    }
    this.uriToken = other.uriToken;
    if (other.isSetThreadEvent()) {
      this.threadEvent = new ThreadEvent(other.threadEvent);
    }
    this.adjustedEndTime = other.adjustedEndTime;
  }

  // Delegates to the copy constructor, giving the same deep copy.
  public RemoteFragmentEndEvent deepCopy() {
    return new RemoteFragmentEndEvent(this);
  }

  @Override
  public void clear() {
    // Returns the struct to the state the no-arg constructor gives: all bits cleared, primitives
    // zeroed, references nulled.
    setHttpStatusCodeIsSet(false);
    this.httpStatusCode = 0;
    this.httpDescription = null;
    setUriTokenIsSet(false);
    this.uriToken = 0;
    this.threadEvent = null;
    setAdjustedEndTimeIsSet(false);
    this.adjustedEndTime = 0;
  }

  public int getHttpStatusCode() {
    return this.httpStatusCode;
  }

  // Returns this for chaining and always sets the presence bit, so setHttpStatusCode(0) marks the
  // field present although its value equals the default.
  public RemoteFragmentEndEvent setHttpStatusCode(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
    setHttpStatusCodeIsSet(true);
    return this;
  }

  public void unsetHttpStatusCode() {
    // Clears only the bit and leaves the value; after setHttpStatusCode(404) and this call,
    // getHttpStatusCode still returns 404 while isSetHttpStatusCode returns false.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID);
  }

  /** Returns true if field httpStatusCode is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpStatusCode() {
    return EncodingUtils.testBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID);
  }

  public void setHttpStatusCodeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID, value);
  }

  public String getHttpDescription() {
    return this.httpDescription;
  }

  // Passing null here has the same effect as unsetHttpDescription, since presence is a null test.
  public RemoteFragmentEndEvent setHttpDescription(String httpDescription) {
    this.httpDescription = httpDescription;
    return this;
  }

  public void unsetHttpDescription() {
    this.httpDescription = null;
  }

  /** Returns true if field httpDescription is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpDescription() {
    return this.httpDescription != null;
  }

  // Only false has an effect; true cannot mark the field present without a value, so it changes
  // nothing.
  public void setHttpDescriptionIsSet(boolean value) {
    if (!value) {
      this.httpDescription = null;
    }
  }

  public int getUriToken() {
    return this.uriToken;
  }

  // Same pattern as the status code, using bit 1.
  public RemoteFragmentEndEvent setUriToken(int uriToken) {
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    return this;
  }

  public void unsetUriToken() {
    // Clears bit 1 while the stored token value remains readable through the getter.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  /** Returns true if field uriToken is set (has been assigned a value) and false otherwise */
  public boolean isSetUriToken() {
    return EncodingUtils.testBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  public void setUriTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __URITOKEN_ISSET_ID, value);
  }

  public ThreadEvent getThreadEvent() {
    return this.threadEvent;
  }

  // Stores the given reference as is; changes made through it afterwards are visible in this
  // struct.
  public RemoteFragmentEndEvent setThreadEvent(ThreadEvent threadEvent) {
    this.threadEvent = threadEvent;
    return this;
  }

  public void unsetThreadEvent() {
    this.threadEvent = null;
  }

  /** Returns true if field threadEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetThreadEvent() {
    return this.threadEvent != null;
  }

  // As with httpDescription, only false acts, by nulling the reference.
  public void setThreadEventIsSet(boolean value) {
    if (!value) {
      this.threadEvent = null;
    }
  }

  public long getAdjustedEndTime() {
    return this.adjustedEndTime;
  }

  // Same pattern again, using bit 2.
  public RemoteFragmentEndEvent setAdjustedEndTime(long adjustedEndTime) {
    this.adjustedEndTime = adjustedEndTime;
    setAdjustedEndTimeIsSet(true);
    return this;
  }

  public void unsetAdjustedEndTime() {
    // Clears bit 2 only; the stored time remains readable through the getter.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ADJUSTEDENDTIME_ISSET_ID);
  }

  /** Returns true if field adjustedEndTime is set (has been assigned a value) and false otherwise */
  public boolean isSetAdjustedEndTime() {
    return EncodingUtils.testBit(__isset_bitfield, __ADJUSTEDENDTIME_ISSET_ID);
  }

  public void setAdjustedEndTimeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ADJUSTEDENDTIME_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, Object value) {
    // Generic setter: null routes to the matching unset method and any other value is cast to the
    // field's boxed type, so passing a Long for HTTP_STATUS_CODE throws ClassCastException, and a
    // null field throws NullPointerException at the switch.
    switch (field) {
    case HTTP_STATUS_CODE:
      if (value == null) {
        unsetHttpStatusCode();
      } else {
        setHttpStatusCode((Integer)value);
      }
      break;

    case HTTP_DESCRIPTION:
      if (value == null) {
        unsetHttpDescription();
      } else {
        setHttpDescription((String)value);
      }
      break;

    case URI_TOKEN:
      if (value == null) {
        unsetUriToken();
      } else {
        setUriToken((Integer)value);
      }
      break;

    case THREAD_EVENT:
      if (value == null) {
        unsetThreadEvent();
      } else {
        setThreadEvent((ThreadEvent)value);
      }
      break;

    case ADJUSTED_END_TIME:
      if (value == null) {
        unsetAdjustedEndTime();
      } else {
        setAdjustedEndTime((Long)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    // Primitives come back boxed and are returned whether or not their bit is set, so a cleared
    // struct yields 0 here rather than null.
    switch (field) {
    case HTTP_STATUS_CODE:
      return Integer.valueOf(getHttpStatusCode());

    case HTTP_DESCRIPTION:
      return getHttpDescription();

    case URI_TOKEN:
      return Integer.valueOf(getUriToken());

    case THREAD_EVENT:
      return getThreadEvent();

    case ADJUSTED_END_TIME:
      return Long.valueOf(getAdjustedEndTime());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException here, before the switch could fail on
    // it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HTTP_STATUS_CODE:
      return isSetHttpStatusCode();
    case HTTP_DESCRIPTION:
      return isSetHttpDescription();
    case URI_TOKEN:
      return isSetUriToken();
    case THREAD_EVENT:
      return isSetThreadEvent();
    case ADJUSTED_END_TIME:
      return isSetAdjustedEndTime();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any non-null object of this type goes to the typed overload; null and other types compare
    // unequal.
    if (that == null)
      return false;
    if (that instanceof RemoteFragmentEndEvent)
      return this.equals((RemoteFragmentEndEvent)that);
    return false;
  }

  public boolean equals(RemoteFragmentEndEvent that) {
    if (that == null)
      return false;

    // Primitive required fields are always treated as present, so their presence bits play no
    // part; two structs whose httpStatusCode values match are equal even if only one has that bit
    // set.
    boolean this_present_httpStatusCode = true;
    boolean that_present_httpStatusCode = true;
    if (this_present_httpStatusCode || that_present_httpStatusCode) {
      if (!(this_present_httpStatusCode && that_present_httpStatusCode))
        return false;
      if (this.httpStatusCode != that.httpStatusCode)
        return false;
    }

    // Reference fields: both absent counts as equal, exactly one absent as unequal, and two
    // present values are compared with equals.
    boolean this_present_httpDescription = true && this.isSetHttpDescription();
    boolean that_present_httpDescription = true && that.isSetHttpDescription();
    if (this_present_httpDescription || that_present_httpDescription) {
      if (!(this_present_httpDescription && that_present_httpDescription))
        return false;
      if (!this.httpDescription.equals(that.httpDescription))
        return false;
    }

    boolean this_present_uriToken = true;
    boolean that_present_uriToken = true;
    if (this_present_uriToken || that_present_uriToken) {
      if (!(this_present_uriToken && that_present_uriToken))
        return false;
      if (this.uriToken != that.uriToken)
        return false;
    }

    boolean this_present_threadEvent = true && this.isSetThreadEvent();
    boolean that_present_threadEvent = true && that.isSetThreadEvent();
    if (this_present_threadEvent || that_present_threadEvent) {
      if (!(this_present_threadEvent && that_present_threadEvent))
        return false;
      // Delegates the nested comparison to ThreadEvent.equals.
      if (!this.threadEvent.equals(that.threadEvent))
        return false;
    }

    boolean this_present_adjustedEndTime = true;
    boolean that_present_adjustedEndTime = true;
    if (this_present_adjustedEndTime || that_present_adjustedEndTime) {
      if (!(this_present_adjustedEndTime && that_present_adjustedEndTime))
        return false;
      if (this.adjustedEndTime != that.adjustedEndTime)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list of each field's presence flag followed by its value when present, then uses
    // List.hashCode; the presence rules match equals, so equal structs hash alike, and an absent
    // description contributes only a false entry.
    List<Object> list = new ArrayList<Object>();

    boolean present_httpStatusCode = true;
    list.add(present_httpStatusCode);
    if (present_httpStatusCode)
      list.add(httpStatusCode);

    boolean present_httpDescription = true && (isSetHttpDescription());
    list.add(present_httpDescription);
    if (present_httpDescription)
      list.add(httpDescription);

    boolean present_uriToken = true;
    list.add(present_uriToken);
    if (present_uriToken)
      list.add(uriToken);

    boolean present_threadEvent = true && (isSetThreadEvent());
    list.add(present_threadEvent);
    if (present_threadEvent)
      list.add(threadEvent);

    boolean present_adjustedEndTime = true;
    list.add(present_adjustedEndTime);
    if (present_adjustedEndTime)
      list.add(adjustedEndTime);

    return list.hashCode();
  }

  @Override
  public int compareTo(RemoteFragmentEndEvent other) {
    // Structs of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Each field, in id order, compares presence first, where unset sorts before set because false
    // is less than true, and then the value; the first non-zero result decides. Unlike equals,
    // this does consult the primitive presence bits.
    lastComparison = Boolean.valueOf(isSetHttpStatusCode()).compareTo(other.isSetHttpStatusCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpStatusCode()) {
      // TBaseHelper supplies natural ordering for each value type, including the nested struct at
      // field 4.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.httpStatusCode, other.httpStatusCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHttpDescription()).compareTo(other.isSetHttpDescription());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpDescription()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.httpDescription, other.httpDescription);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUriToken()).compareTo(other.isSetUriToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUriToken()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.uriToken, other.uriToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetThreadEvent()).compareTo(other.isSetThreadEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreadEvent()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.threadEvent, other.threadEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAdjustedEndTime()).compareTo(other.isSetAdjustedEndTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAdjustedEndTime()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.adjustedEndTime, other.adjustedEndTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Returns null for ids outside 1 to 5, as findByThriftId does.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // The protocol's scheme class picks the standard or tuple scheme; write below makes the same
    // choice, so the two must agree on the protocol type.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Always prints the four required fields, but prints httpDescription only when set; a null
    // threadEvent appears as "null".
    StringBuilder sb = new StringBuilder("RemoteFragmentEndEvent(");
    boolean first = true;

    sb.append("httpStatusCode:");
    sb.append(this.httpStatusCode);
    first = false;
    if (isSetHttpDescription()) {
      if (!first) sb.append(", ");
      sb.append("httpDescription:");
      if (this.httpDescription == null) {
        sb.append("null");
      } else {
        sb.append(this.httpDescription);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("uriToken:");
    sb.append(this.uriToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("threadEvent:");
    if (this.threadEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.threadEvent);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("adjustedEndTime:");
    sb.append(this.adjustedEndTime);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // Checks threadEvent here; the three primitive required fields are checked instead by the
  // standard read through their presence bits.
  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    if (threadEvent == null) {
      throw new org.apache.thrift.protocol.TProtocolException("Required field 'threadEvent' was not present! Struct: " + toString());
    }

    // check for sub-struct validity
    if (threadEvent != null) {
      // Recurses so that the nested struct's own required fields are checked as well.
      threadEvent.validate();
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the struct with the compact protocol straight onto the object
      // stream, and any TException is wrapped as an IOException.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so reset the isset flags here.
      __isset_bitfield = 0;
      // Must mirror writeObject, reading back with the same compact protocol so the stream layout
      // matches.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class RemoteFragmentEndEventStandardSchemeFactory implements SchemeFactory {
    /**
     * Returns a new standard scheme object each time it is asked.
     */
    public RemoteFragmentEndEventStandardScheme getScheme() {
      return new RemoteFragmentEndEventStandardScheme();
    }
  }

  private static class RemoteFragmentEndEventStandardScheme extends StandardScheme<RemoteFragmentEndEvent> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, RemoteFragmentEndEvent struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      // Reads field headers until STOP, dispatching by id but accepting a field only when its wire
      // type matches; wrong types and unknown ids are skipped, so a field 5 sent as I32 is dropped
      // and adjustedEndTime stays unset.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // HTTP_STATUS_CODE
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.httpStatusCode = iprot.readI32();
              struct.setHttpStatusCodeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // HTTP_DESCRIPTION
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.httpDescription = iprot.readString();
              // This call does nothing, because presence for httpDescription already follows from
              // the non-null string just read.
              struct.setHttpDescriptionIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // URI_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.uriToken = iprot.readI32();
              struct.setUriTokenIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // THREAD_EVENT
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh ThreadEvent is created and fills itself from the same protocol, consuming
              // the nested struct's bytes.
              struct.threadEvent = new ThreadEvent();
              struct.threadEvent.read(iprot);
              struct.setThreadEventIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // ADJUSTED_END_TIME
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.adjustedEndTime = iprot.readI64();
              struct.setAdjustedEndTimeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Called after every field, including skipped ones, to keep the protocol's framing in
        // step.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Required checks run only after the whole struct has been consumed: first the three
      // primitive bits, then validate catches a missing threadEvent.
      if (!struct.isSetHttpStatusCode()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'httpStatusCode' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetUriToken()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'uriToken' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetAdjustedEndTime()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'adjustedEndTime' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, RemoteFragmentEndEvent struct) throws org.apache.thrift.TException {
      // Validation comes first, so a struct without threadEvent is rejected before any byte is
      // written.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(HTTP_STATUS_CODE_FIELD_DESC);
      // Primitive fields are written in id order whatever their presence bits say, so an unset
      // field goes out with whatever value it currently holds.
      oprot.writeI32(struct.httpStatusCode);
      oprot.writeFieldEnd();
      // The inner presence test repeats the null test, so the description is written exactly when
      // it is non-null.
      if (struct.httpDescription != null) {
        if (struct.isSetHttpDescription()) {
          oprot.writeFieldBegin(HTTP_DESCRIPTION_FIELD_DESC);
          oprot.writeString(struct.httpDescription);
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldBegin(URI_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.uriToken);
      oprot.writeFieldEnd();
      // Already guaranteed non-null by validate above; the check keeps the write step consistent
      // with the optional-field pattern.
      if (struct.threadEvent != null) {
        oprot.writeFieldBegin(THREAD_EVENT_FIELD_DESC);
        struct.threadEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(ADJUSTED_END_TIME_FIELD_DESC);
      oprot.writeI64(struct.adjustedEndTime);
      oprot.writeFieldEnd();
      // The STOP marker ends the reader's field loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class RemoteFragmentEndEventTupleSchemeFactory implements SchemeFactory {
    /**
     * Returns a new tuple scheme object each time it is asked.
     */
    public RemoteFragmentEndEventTupleScheme getScheme() {
      return new RemoteFragmentEndEventTupleScheme();
    }
  }

  private static class RemoteFragmentEndEventTupleScheme extends TupleScheme<RemoteFragmentEndEvent> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, RemoteFragmentEndEvent struct) throws org.apache.thrift.TException {
      // Writes no field headers: status code, URI token, the nested struct and end time go out in
      // that fixed order, followed by a one-bit set and then the description if present; the
      // reader must consume in exactly the same order.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.httpStatusCode);
      oprot.writeI32(struct.uriToken);
      struct.threadEvent.write(oprot);
      oprot.writeI64(struct.adjustedEndTime);
      // For a description of "Not Found", bit 0 is set and the string follows the bit set; without
      // one, an empty bit set is written and nothing after it.
      BitSet optionals = new BitSet();
      if (struct.isSetHttpDescription()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetHttpDescription()) {
        oprot.writeString(struct.httpDescription);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, RemoteFragmentEndEvent struct) throws org.apache.thrift.TException {
      // Mirrors the write order and marks every required field present without any check, since
      // the tuple layout carries no presence data for them.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.httpStatusCode = iprot.readI32();
      struct.setHttpStatusCodeIsSet(true);
      struct.uriToken = iprot.readI32();
      struct.setUriTokenIsSet(true);
      struct.threadEvent = new ThreadEvent();
      struct.threadEvent.read(iprot);
      struct.setThreadEventIsSet(true);
      struct.adjustedEndTime = iprot.readI64();
      struct.setAdjustedEndTimeIsSet(true);
      // Reads the single flag written for httpDescription; the string is read only when bit 0 is
      // set.
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.httpDescription = iprot.readString();
        struct.setHttpDescriptionIsSet(true);
      }
    }
  }

}
