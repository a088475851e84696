/*
 * Holds one diagnostic event record with an integer token, an optional consumer id, an argument
 * string, a binary correlation token and a nested ThreadEvent, and converts it to and from Thrift
 * encodings. read and write pick a scheme from the static schemes map by the protocol's scheme
 * class. The standard scheme writes tagged fields and validates, while the tuple scheme writes the
 * four required fields by position plus a one-bit set for the optional id. Java serialization goes
 * through the same read and write over the compact protocol. Presence is null for object fields
 * and bit 0 of __isset_bitfield for the int, and equals, hashCode, compareTo and validate all
 * consult it.
 */
package com.melsaro.diagnostics.common.data.events;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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

public class RemoteFragmentStartEvent implements org.apache.thrift.TBase<RemoteFragmentStartEvent, RemoteFragmentStartEvent._Fields>, java.io.Serializable, Cloneable, Comparable<RemoteFragmentStartEvent> {
  /**
   * Struct descriptor passed to writeStructBegin by the standard scheme; the tuple scheme never
   * writes it.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("RemoteFragmentStartEvent");

  /**
   * Each descriptor pairs a wire id (1 to 5) with its Thrift type; the standard scheme writes
   * these as field headers and its reader matches incoming headers against the same ids and types.
   * correlationToken is typed STRING because Thrift carries binary under the string type.
   */
  private static final org.apache.thrift.protocol.TField URI_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("uriToken", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField REMOTE_CONSUMER_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("remoteConsumerId", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField DIAG_ARG_FIELD_DESC = new org.apache.thrift.protocol.TField("diagArg", org.apache.thrift.protocol.TType.STRING, (short)3);
  private static final org.apache.thrift.protocol.TField CORRELATION_TOKEN_FIELD_DESC = new org.apache.thrift.protocol.TField("correlationToken", org.apache.thrift.protocol.TType.STRING, (short)4);
  private static final org.apache.thrift.protocol.TField THREAD_EVENT_FIELD_DESC = new org.apache.thrift.protocol.TField("threadEvent", org.apache.thrift.protocol.TType.STRUCT, (short)5);

  /**
   * Keyed by scheme class; read and write look up whatever class the protocol reports, so a
   * protocol reporting a scheme other than these two finds no factory and fails with a
   * NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new RemoteFragmentStartEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new RemoteFragmentStartEventTupleSchemeFactory());
  }

  /**
   * Primitive, so absence can't be null; presence lives in bit __URITOKEN_ISSET_ID of
   * __isset_bitfield. A fresh instance holds 0 with the bit clear.
   */
  public int uriToken; // required
  /**
   * The only optional field: null means absent, the standard scheme then omits it and the tuple
   * scheme clears its bit.
   */
  public String remoteConsumerId;
  public String diagArg; // required
  /**
   * Constructor and setters store a copy (copyBinary or Arrays.copyOf), so later changes to the
   * caller's buffer or array don't reach this field.
   */
  public ByteBuffer correlationToken; // required
  /**
   * Constructor and setter keep the caller's reference; only the copy constructor builds a
   * separate ThreadEvent.
   */
  public ThreadEvent threadEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * These ids must match the FIELD_DESC constants, the cases in findByThriftId and the case
     * labels in the standard scheme's read.
     */
    URI_TOKEN((short)1, "uriToken"),
    REMOTE_CONSUMER_ID((short)2, "remoteConsumerId"),
    DIAG_ARG((short)3, "diagArg"),
    CORRELATION_TOKEN((short)4, "correlationToken"),
    THREAD_EVENT((short)5, "threadEvent");

    /**
     * Filled once at class load from every constant, keyed by wire field name, so findByName is a
     * single lookup that yields null for unknown names.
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
      switch(fieldId) {
        case 1: // URI_TOKEN
          return URI_TOKEN;
        case 2: // REMOTE_CONSUMER_ID
          return REMOTE_CONSUMER_ID;
        case 3: // DIAG_ARG
          return DIAG_ARG;
        case 4: // CORRELATION_TOKEN
          return CORRELATION_TOKEN;
        case 5: // THREAD_EVENT
          return THREAD_EVENT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For example fieldId 6 gives null from findByThriftId and so throws with the message "Field
      // 6 doesn't exist!".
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
  private static final int __URITOKEN_ISSET_ID = 0;
  /**
   * Only bit 0 is used, for uriToken; the copy constructor copies it wholesale and readObject
   * resets it.
   */
  private byte __isset_bitfield = 0;
  /**
   * Unmodifiable per-field name, requirement and type description; remoteConsumerId is the one
   * field with DEFAULT rather than REQUIRED.
   */
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.URI_TOKEN, new org.apache.thrift.meta_data.FieldMetaData("uriToken", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.REMOTE_CONSUMER_ID, new org.apache.thrift.meta_data.FieldMetaData("remoteConsumerId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.DIAG_ARG, new org.apache.thrift.meta_data.FieldMetaData("diagArg", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CORRELATION_TOKEN, new org.apache.thrift.meta_data.FieldMetaData("correlationToken", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    tmpMap.put(_Fields.THREAD_EVENT, new org.apache.thrift.meta_data.FieldMetaData("threadEvent", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ThreadEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in Thrift's global metadata registry so library code can find this class's
    // field descriptions by class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(RemoteFragmentStartEvent.class, metaDataMap);
  }

  /**
   * Leaves every field absent: uriToken 0 with its bit clear and all object fields null.
   */
  public RemoteFragmentStartEvent() {
  }

  public RemoteFragmentStartEvent(
    int uriToken,
    String remoteConsumerId,
    String diagArg,
    ByteBuffer correlationToken,
    ThreadEvent threadEvent)
  {
    // Null object arguments simply leave those fields absent; validate then rejects a null
    // diagArg, correlationToken or threadEvent at write time.
    this();
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    this.remoteConsumerId = remoteConsumerId;
    this.diagArg = diagArg;
    this.correlationToken = org.apache.thrift.TBaseHelper.copyBinary(correlationToken);
    this.threadEvent = threadEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RemoteFragmentStartEvent(RemoteFragmentStartEvent other) {
    // Copying the bitfield carries uriToken's presence along with its value; the strings are
    // shared since String is immutable.
    __isset_bitfield = other.__isset_bitfield;
    this.uriToken = other.uriToken;
    if (other.isSetRemoteConsumerId()) {
      this.remoteConsumerId = other.remoteConsumerId;
    }
    if (other.isSetDiagArg()) {
      this.diagArg = other.diagArg;
    }
    if (other.isSetCorrelationToken()) {
      this.correlationToken = org.apache.thrift.TBaseHelper.copyBinary(other.correlationToken);
    }
    if (other.isSetThreadEvent()) {
      // Builds a new nested struct so later changes to the copy's threadEvent don't alter the
      // source.
      this.threadEvent = new ThreadEvent(other.threadEvent);
    }
  }

  public RemoteFragmentStartEvent deepCopy() {
    return new RemoteFragmentStartEvent(this);
  }

  @Override
  public void clear() {
    // Clears both the bit and the value, returning the struct to the same state as the no-argument
    // constructor.
    setUriTokenIsSet(false);
    this.uriToken = 0;
    this.remoteConsumerId = null;
    this.diagArg = null;
    this.correlationToken = null;
    this.threadEvent = null;
  }

  public int getUriToken() {
    return this.uriToken;
  }

  public RemoteFragmentStartEvent setUriToken(int uriToken) {
    // Setting the value also marks it present, which is what the standard reader's required-field
    // check and compareTo look at.
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    return this;
  }

  public void unsetUriToken() {
    // Only the bit is cleared; the old value stays, and equals, hashCode, toString and the
    // standard write still use it, while compareTo and isSetUriToken report it absent.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  /** Returns true if field uriToken is set (has been assigned a value) and false otherwise */
  public boolean isSetUriToken() {
    return EncodingUtils.testBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  public void setUriTokenIsSet(boolean value) {
    // EncodingUtils sets or clears bit 0 according to value, leaving other bits as they were.
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __URITOKEN_ISSET_ID, value);
  }

  public String getRemoteConsumerId() {
    return this.remoteConsumerId;
  }

  public RemoteFragmentStartEvent setRemoteConsumerId(String remoteConsumerId) {
    this.remoteConsumerId = remoteConsumerId;
    return this;
  }

  public void unsetRemoteConsumerId() {
    this.remoteConsumerId = null;
  }

  /** Returns true if field remoteConsumerId is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteConsumerId() {
    return this.remoteConsumerId != null;
  }

  public void setRemoteConsumerIdIsSet(boolean value) {
    // For object fields presence is just non-null, so passing true does nothing and only false
    // clears the value; the schemes call this with true after assigning.
    if (!value) {
      this.remoteConsumerId = null;
    }
  }

  public String getDiagArg() {
    return this.diagArg;
  }

  public RemoteFragmentStartEvent setDiagArg(String diagArg) {
    this.diagArg = diagArg;
    return this;
  }

  public void unsetDiagArg() {
    this.diagArg = null;
  }

  /** Returns true if field diagArg is set (has been assigned a value) and false otherwise */
  public boolean isSetDiagArg() {
    return this.diagArg != null;
  }

  public void setDiagArgIsSet(boolean value) {
    if (!value) {
      this.diagArg = null;
    }
  }

  public byte[] getCorrelationToken() {
    // rightSize trims the buffer so its backing array holds exactly the token bytes, and the
    // result is stored back through the copying setter before array() is returned; a null token
    // stays null.
    setCorrelationToken(org.apache.thrift.TBaseHelper.rightSize(correlationToken));
    return correlationToken == null ? null : correlationToken.array();
  }

  public ByteBuffer bufferForCorrelationToken() {
    // Returns a copy so the caller can move position or limit without disturbing the stored
    // buffer.
    return org.apache.thrift.TBaseHelper.copyBinary(correlationToken);
  }

  public RemoteFragmentStartEvent setCorrelationToken(byte[] correlationToken) {
    // Copies the array before wrapping, so a 16-byte input becomes a new 16-byte buffer at
    // position 0 that the caller can't reach.
    this.correlationToken = correlationToken == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(correlationToken, correlationToken.length));
    return this;
  }

  public RemoteFragmentStartEvent setCorrelationToken(ByteBuffer correlationToken) {
    this.correlationToken = org.apache.thrift.TBaseHelper.copyBinary(correlationToken);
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

  public ThreadEvent getThreadEvent() {
    return this.threadEvent;
  }

  public RemoteFragmentStartEvent setThreadEvent(ThreadEvent threadEvent) {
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

  public void setThreadEventIsSet(boolean value) {
    if (!value) {
      this.threadEvent = null;
    }
  }

  /**
   * Null unsets the field; any other value is cast to the field's Java type (Integer, String,
   * ByteBuffer or ThreadEvent), so a value of another type throws ClassCastException.
   * CORRELATION_TOKEN takes a ByteBuffer here even though getFieldValue hands out byte[].
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case URI_TOKEN:
      if (value == null) {
        unsetUriToken();
      } else {
        setUriToken((Integer)value);
      }
      break;

    case REMOTE_CONSUMER_ID:
      if (value == null) {
        unsetRemoteConsumerId();
      } else {
        setRemoteConsumerId((String)value);
      }
      break;

    case DIAG_ARG:
      if (value == null) {
        unsetDiagArg();
      } else {
        setDiagArg((String)value);
      }
      break;

    case CORRELATION_TOKEN:
      if (value == null) {
        unsetCorrelationToken();
      } else {
        setCorrelationToken((ByteBuffer)value);
      }
      break;

    case THREAD_EVENT:
      if (value == null) {
        unsetThreadEvent();
      } else {
        setThreadEvent((ThreadEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case URI_TOKEN:
      // uriToken comes back boxed whether or not its bit is set, so an unset token reads as 0.
      return Integer.valueOf(getUriToken());

    case REMOTE_CONSUMER_ID:
      return getRemoteConsumerId();

    case DIAG_ARG:
      return getDiagArg();

    case CORRELATION_TOKEN:
      // Goes through getCorrelationToken, which also replaces the stored buffer with a right-sized
      // copy.
      return getCorrelationToken();

    case THREAD_EVENT:
      return getThreadEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checked up front because switching on a null enum would throw NullPointerException instead.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case URI_TOKEN:
      return isSetUriToken();
    case REMOTE_CONSUMER_ID:
      return isSetRemoteConsumerId();
    case DIAG_ARG:
      return isSetDiagArg();
    case CORRELATION_TOKEN:
      return isSetCorrelationToken();
    case THREAD_EVENT:
      return isSetThreadEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof RemoteFragmentStartEvent)
      return this.equals((RemoteFragmentStartEvent)that);
    return false;
  }

  public boolean equals(RemoteFragmentStartEvent that) {
    if (that == null)
      return false;

    // Both flags are constant true, so uriToken values are compared directly and the presence bit
    // is ignored; a struct with uriToken 0 unset equals one with 0 set.
    boolean this_present_uriToken = true;
    boolean that_present_uriToken = true;
    if (this_present_uriToken || that_present_uriToken) {
      if (!(this_present_uriToken && that_present_uriToken))
        return false;
      if (this.uriToken != that.uriToken)
        return false;
    }

    boolean this_present_remoteConsumerId = true && this.isSetRemoteConsumerId();
    boolean that_present_remoteConsumerId = true && that.isSetRemoteConsumerId();
    // Per field: both absent counts as equal, exactly one absent makes the structs unequal, and
    // both present falls through to a value comparison.
    if (this_present_remoteConsumerId || that_present_remoteConsumerId) {
      if (!(this_present_remoteConsumerId && that_present_remoteConsumerId))
        return false;
      if (!this.remoteConsumerId.equals(that.remoteConsumerId))
        return false;
    }

    boolean this_present_diagArg = true && this.isSetDiagArg();
    boolean that_present_diagArg = true && that.isSetDiagArg();
    if (this_present_diagArg || that_present_diagArg) {
      if (!(this_present_diagArg && that_present_diagArg))
        return false;
      if (!this.diagArg.equals(that.diagArg))
        return false;
    }

    boolean this_present_correlationToken = true && this.isSetCorrelationToken();
    boolean that_present_correlationToken = true && that.isSetCorrelationToken();
    if (this_present_correlationToken || that_present_correlationToken) {
      if (!(this_present_correlationToken && that_present_correlationToken))
        return false;
      // ByteBuffer.equals compares only the remaining bytes, so equal tokens at different
      // positions or capacities still match.
      if (!this.correlationToken.equals(that.correlationToken))
        return false;
    }

    boolean this_present_threadEvent = true && this.isSetThreadEvent();
    boolean that_present_threadEvent = true && that.isSetThreadEvent();
    if (this_present_threadEvent || that_present_threadEvent) {
      if (!(this_present_threadEvent && that_present_threadEvent))
        return false;
      if (!this.threadEvent.equals(that.threadEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The list gets a presence flag and, when present, the value for each field in id order, so
    // structs equal under equals build equal lists and equal hashes.
    List<Object> list = new ArrayList<Object>();

    boolean present_uriToken = true;
    list.add(present_uriToken);
    if (present_uriToken)
      list.add(uriToken);

    boolean present_remoteConsumerId = true && (isSetRemoteConsumerId());
    list.add(present_remoteConsumerId);
    if (present_remoteConsumerId)
      list.add(remoteConsumerId);

    boolean present_diagArg = true && (isSetDiagArg());
    list.add(present_diagArg);
    if (present_diagArg)
      list.add(diagArg);

    boolean present_correlationToken = true && (isSetCorrelationToken());
    list.add(present_correlationToken);
    if (present_correlationToken)
      list.add(correlationToken);

    boolean present_threadEvent = true && (isSetThreadEvent());
    list.add(present_threadEvent);
    if (present_threadEvent)
      list.add(threadEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(RemoteFragmentStartEvent other) {
    // Instances of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so the instance missing a field sorts first; e.g.
    // this without uriToken against other with it returns -1.
    lastComparison = Boolean.valueOf(isSetUriToken()).compareTo(other.isSetUriToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both are present, since differing presence already returned;
    // fields go in id order and the first difference decides. Unlike equals, the uriToken bit
    // matters here.
    if (isSetUriToken()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.uriToken, other.uriToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRemoteConsumerId()).compareTo(other.isSetRemoteConsumerId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteConsumerId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.remoteConsumerId, other.remoteConsumerId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDiagArg()).compareTo(other.isSetDiagArg());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDiagArg()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.diagArg, other.diagArg);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCorrelationToken()).compareTo(other.isSetCorrelationToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCorrelationToken()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.correlationToken, other.correlationToken);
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
    return 0;
  }

  /**
   * Same lookup as _Fields.findByThriftId, so unknown ids give null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // TTupleProtocol reports TupleScheme and other protocols report StandardScheme; each call gets
    // a new scheme object from the factory.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RemoteFragmentStartEvent(");
    // first is set false after the first field, so every later field is preceded by ", ", e.g.
    // RemoteFragmentStartEvent(uriToken:7, remoteConsumerId:null, ...).
    boolean first = true;

    sb.append("uriToken:");
    // Printed even when its presence bit is clear.
    sb.append(this.uriToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("remoteConsumerId:");
    if (this.remoteConsumerId == null) {
      sb.append("null");
    } else {
      sb.append(this.remoteConsumerId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("diagArg:");
    if (this.diagArg == null) {
      sb.append("null");
    } else {
      sb.append(this.diagArg);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("correlationToken:");
    if (this.correlationToken == null) {
      sb.append("null");
    } else {
      // Formats the bytes through TBaseHelper instead of ByteBuffer.toString, which would show
      // only position, limit and capacity.
      org.apache.thrift.TBaseHelper.toString(this.correlationToken, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("threadEvent:");
    if (this.threadEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.threadEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only reference fields can be checked here; uriToken's presence is checked by the standard
   * reader instead, since its 0 default can't be told from a real value.
   */
  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    if (diagArg == null) {
      throw new org.apache.thrift.protocol.TProtocolException("Required field 'diagArg' was not present! Struct: " + toString());
    }
    if (correlationToken == null) {
      throw new org.apache.thrift.protocol.TProtocolException("Required field 'correlationToken' was not present! Struct: " + toString());
    }
    if (threadEvent == null) {
      throw new org.apache.thrift.protocol.TProtocolException("Required field 'threadEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (threadEvent != null) {
      // Recurses so an incomplete nested struct fails the whole event.
      threadEvent.validate();
    }
  }

  /**
   * Replaces default Java field serialization with the compact Thrift encoding; Thrift failures
   * surface as IOException with the TException as cause.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // The compact protocol uses the standard scheme, so deserialization applies the same
      // uriToken check and validate as any standard read.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class RemoteFragmentStartEventStandardSchemeFactory implements SchemeFactory {
    public RemoteFragmentStartEventStandardScheme getScheme() {
      return new RemoteFragmentStartEventStandardScheme();
    }
  }

  /**
   * Tagged encoding: every field carries its id and type, so readers can skip fields they don't
   * know.
   */
  private static class RemoteFragmentStartEventStandardScheme extends StandardScheme<RemoteFragmentStartEvent> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, RemoteFragmentStartEvent struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      // Reads field headers until STOP. A known id with the wrong type, or an unknown id, is
      // skipped instead of aborting; fields may come in any order, and a repeated id overwrites
      // the earlier value.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // URI_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.uriToken = iprot.readI32();
              struct.setUriTokenIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // REMOTE_CONSUMER_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.remoteConsumerId = iprot.readString();
              struct.setRemoteConsumerIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // DIAG_ARG
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.diagArg = iprot.readString();
              struct.setDiagArgIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // CORRELATION_TOKEN
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              // readBinary returns a ByteBuffer that is stored directly, without the copy the
              // public setters make.
              struct.correlationToken = iprot.readBinary();
              struct.setCorrelationTokenIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // THREAD_EVENT
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh ThreadEvent is created each time so nested fields never merge into an
              // earlier object.
              struct.threadEvent = new ThreadEvent();
              struct.threadEvent.read(iprot);
              struct.setThreadEventIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetUriToken()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'uriToken' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, RemoteFragmentStartEvent struct) throws org.apache.thrift.TException {
      // Validating first means an incomplete struct throws before any bytes are written, so the
      // null checks below only ever skip remoteConsumerId.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Written unconditionally, including a value whose presence bit was cleared.
      oprot.writeFieldBegin(URI_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.uriToken);
      oprot.writeFieldEnd();
      if (struct.remoteConsumerId != null) {
        oprot.writeFieldBegin(REMOTE_CONSUMER_ID_FIELD_DESC);
        oprot.writeString(struct.remoteConsumerId);
        oprot.writeFieldEnd();
      }
      if (struct.diagArg != null) {
        oprot.writeFieldBegin(DIAG_ARG_FIELD_DESC);
        oprot.writeString(struct.diagArg);
        oprot.writeFieldEnd();
      }
      if (struct.correlationToken != null) {
        oprot.writeFieldBegin(CORRELATION_TOKEN_FIELD_DESC);
        oprot.writeBinary(struct.correlationToken);
        oprot.writeFieldEnd();
      }
      if (struct.threadEvent != null) {
        oprot.writeFieldBegin(THREAD_EVENT_FIELD_DESC);
        struct.threadEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class RemoteFragmentStartEventTupleSchemeFactory implements SchemeFactory {
    public RemoteFragmentStartEventTupleScheme getScheme() {
      return new RemoteFragmentStartEventTupleScheme();
    }
  }

  /**
   * Positional encoding with no ids or types, so both ends must share the same field order and the
   * same set of required fields.
   */
  private static class RemoteFragmentStartEventTupleScheme extends TupleScheme<RemoteFragmentStartEvent> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, RemoteFragmentStartEvent struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Required fields go in the fixed order uriToken, diagArg, correlationToken, threadEvent
      // without headers and without a validate call.
      oprot.writeI32(struct.uriToken);
      oprot.writeString(struct.diagArg);
      oprot.writeBinary(struct.correlationToken);
      struct.threadEvent.write(oprot);
      // Bit 0 flags remoteConsumerId; the set is written one bit wide and the string follows only
      // when the bit is set, so an absent id costs just the bitset.
      BitSet optionals = new BitSet();
      if (struct.isSetRemoteConsumerId()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetRemoteConsumerId()) {
        oprot.writeString(struct.remoteConsumerId);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, RemoteFragmentStartEvent struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Must consume exactly the order write produced; changing one side alone misaligns every
      // later value. All required fields are marked present and validate is not called.
      struct.uriToken = iprot.readI32();
      struct.setUriTokenIsSet(true);
      struct.diagArg = iprot.readString();
      struct.setDiagArgIsSet(true);
      struct.correlationToken = iprot.readBinary();
      struct.setCorrelationTokenIsSet(true);
      struct.threadEvent = new ThreadEvent();
      struct.threadEvent.read(iprot);
      struct.setThreadEventIsSet(true);
      // Width 1 matches the writer; only bit 0 is consulted.
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.remoteConsumerId = iprot.readString();
        struct.setRemoteConsumerIdIsSet(true);
      }
    }
  }

}
