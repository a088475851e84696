/*
 * Holds up to five optional counters (four 32-bit, one 64-bit) as a Thrift struct and moves them
 * to and from Thrift protocols. Each counter has a bit in a one-byte presence mask. Setters store
 * the value and raise its bit. Unsetting clears only the bit, and equals, hashCode, compareTo,
 * toString and both wire formats look at a value only when its bit is raised. read and write find
 * a codec through a static map keyed by the protocol's scheme class: the standard codec writes
 * tagged fields with ids 1–5, and the tuple codec writes a 5-bit presence mask followed by the
 * bare values. Java serialization goes through the compact protocol.
 */
package com.melsaro.neptune.common.serialization.thrift.metrics.beans;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class MetricsAgg implements org.apache.thrift.TBase<MetricsAgg, MetricsAgg._Fields>, java.io.Serializable, Cloneable, Comparable<MetricsAgg> {
  /**
   * Struct name that the standard scheme writes at the start of every encoded struct.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("MetricsAgg");

  /**
   * Each descriptor pairs a wire name with a type and numeric id. The ids 1–5 must agree with
   * findByThriftId and with the cases in the standard read switch. The I64 type here for latency
   * must agree with its readI64 and writeI64 calls, or the reader will skip the field as mistyped.
   */
  private static final org.apache.thrift.protocol.TField LATENCY_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("latencyCount", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("latency", org.apache.thrift.protocol.TType.I64, (short)2);
  private static final org.apache.thrift.protocol.TField EXCEPTIONS_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("exceptionsCount", org.apache.thrift.protocol.TType.I32, (short)3);
  private static final org.apache.thrift.protocol.TField ERRORS5_XX6_XX_FIELD_DESC = new org.apache.thrift.protocol.TField("errors5XX6XX", org.apache.thrift.protocol.TType.I32, (short)4);
  private static final org.apache.thrift.protocol.TField ERRORS3_XX4_XX_FIELD_DESC = new org.apache.thrift.protocol.TField("errors3XX4XX", org.apache.thrift.protocol.TType.I32, (short)5);

  /**
   * Maps the scheme class a protocol reports to the factory for the matching codec. Only the
   * standard and tuple schemes are registered, so for any other scheme get returns null, and read
   * or write then throws NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new MetricsAggStandardSchemeFactory());
    schemes.put(TupleScheme.class, new MetricsAggTupleSchemeFactory());
  }

  /**
   * These primitives start at zero. Presence is decided by __isset_bitfield, not by the value, so
   * a zero here can be either an unset field or an explicitly set zero.
   */
  private int latencyCount; // optional
  private long latency; // optional
  private int exceptionsCount; // optional
  private int errors5XX6XX; // optional
  private int errors3XX4XX; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    LATENCY_COUNT((short)1, "latencyCount"),
    LATENCY((short)2, "latency"),
    EXCEPTIONS_COUNT((short)3, "exceptionsCount"),
    ERRORS5_XX6_XX((short)4, "errors5XX6XX"),
    ERRORS3_XX4_XX((short)5, "errors3XX4XX");

    /**
     * Built once from every constant, keyed by wire name. findByName returns null for any name
     * that is not one of the five.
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
      // Any id outside 1–5 gives null, and callers such as fieldForId pass that null on unchanged.
      switch(fieldId) {
        case 1: // LATENCY_COUNT
          return LATENCY_COUNT;
        case 2: // LATENCY
          return LATENCY;
        case 3: // EXCEPTIONS_COUNT
          return EXCEPTIONS_COUNT;
        case 4: // ERRORS5_XX6_XX
          return ERRORS5_XX6_XX;
        case 5: // ERRORS3_XX4_XX
          return ERRORS3_XX4_XX;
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
      // Same lookup as findByThriftId, but an unknown id such as 9 fails fast instead of returning
      // null.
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
  private static final int __LATENCYCOUNT_ISSET_ID = 0;
  /**
   * Bit positions 0–4 inside __isset_bitfield; a byte has room for eight, so all five fit. For
   * example, with latency and exceptionsCount set, bits 1 and 2 are raised and the byte is 6.
   */
  private static final int __LATENCY_ISSET_ID = 1;
  private static final int __EXCEPTIONSCOUNT_ISSET_ID = 2;
  private static final int __ERRORS5XX6XX_ISSET_ID = 3;
  private static final int __ERRORS3XX4XX_ISSET_ID = 4;
  /**
   * Presence mask shared by every accessor, comparison and codec. It starts at 0, so a newly
   * constructed struct has no fields set.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.LATENCY_COUNT,_Fields.LATENCY,_Fields.EXCEPTIONS_COUNT,_Fields.ERRORS5_XX6_XX,_Fields.ERRORS3_XX4_XX};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keyed by _Fields, wrapped read-only and registered under this class so that
    // generic Thrift code can look up field types and requirements by class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.LATENCY_COUNT, new FieldMetaData("latencyCount", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.LATENCY, new FieldMetaData("latency", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.EXCEPTIONS_COUNT, new FieldMetaData("exceptionsCount", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.ERRORS5_XX6_XX, new FieldMetaData("errors5XX6XX", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.ERRORS3_XX4_XX, new FieldMetaData("errors3XX4XX", org.apache.thrift.TFieldRequirementType.OPTIONAL,
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MetricsAgg.class, metaDataMap);
  }

  public MetricsAgg() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MetricsAgg(MetricsAgg other) {
    // Copying the whole mask byte reproduces presence exactly, including fields that are unset but
    // still hold an old number. Every field is a primitive, so this field-by-field copy already
    // shares nothing with other.
    __isset_bitfield = other.__isset_bitfield;
    this.latencyCount = other.latencyCount;
    this.latency = other.latency;
    this.exceptionsCount = other.exceptionsCount;
    this.errors5XX6XX = other.errors5XX6XX;
    this.errors3XX4XX = other.errors3XX4XX;
  }

  public MetricsAgg deepCopy() {
    return new MetricsAgg(this);
  }

  /**
   * Lowers every presence bit and zeroes every value, giving the same state as the no-argument
   * constructor.
   */
  public void clear() {
    setLatencyCountIsSet(false);
    this.latencyCount = 0;
    setLatencyIsSet(false);
    this.latency = 0;
    setExceptionsCountIsSet(false);
    this.exceptionsCount = 0;
    setErrors5XX6XXIsSet(false);
    this.errors5XX6XX = 0;
    setErrors3XX4XXIsSet(false);
    this.errors3XX4XX = 0;
  }

  public int getLatencyCount() {
    return this.latencyCount;
  }

  /**
   * Storing 0 still raises the bit, so a set zero is written out, printed, and compares unequal to
   * an unset field.
   */
  public void setLatencyCount(int latencyCount) {
    this.latencyCount = latencyCount;
    setLatencyCountIsSet(true);
  }

  /**
   * Clears only the bit; the old number stays stored. For example, after setLatencyCount(7) then
   * unsetLatencyCount(), getLatencyCount() still returns 7 while isSetLatencyCount() is false, and
   * encoding, equals, hashCode and toString ignore the 7.
   */
  public void unsetLatencyCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LATENCYCOUNT_ISSET_ID);
  }

  /** Returns true if field latencyCount is set (has been assigned a value) and false otherwise */
  public boolean isSetLatencyCount() {
    return EncodingUtils.testBit(__isset_bitfield, __LATENCYCOUNT_ISSET_ID);
  }

  /**
   * Passing false is the same as unsetLatencyCount. Passing true marks the field present without
   * touching its value, which may be 0 or an older number.
   */
  public void setLatencyCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LATENCYCOUNT_ISSET_ID, value);
  }

  /**
   * Returns the stored number whether or not the field is set, so callers must check isSetLatency
   * to tell an unset field from a real value.
   */
  public long getLatency() {
    return this.latency;
  }

  public void setLatency(long latency) {
    this.latency = latency;
    setLatencyIsSet(true);
  }

  public void unsetLatency() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LATENCY_ISSET_ID);
  }

  /** Returns true if field latency is set (has been assigned a value) and false otherwise */
  public boolean isSetLatency() {
    return EncodingUtils.testBit(__isset_bitfield, __LATENCY_ISSET_ID);
  }

  public void setLatencyIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LATENCY_ISSET_ID, value);
  }

  public int getExceptionsCount() {
    return this.exceptionsCount;
  }

  /**
   * Follows the same store-then-mark pattern as the latency setters, using bit 2.
   */
  public void setExceptionsCount(int exceptionsCount) {
    this.exceptionsCount = exceptionsCount;
    setExceptionsCountIsSet(true);
  }

  public void unsetExceptionsCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID);
  }

  /** Returns true if field exceptionsCount is set (has been assigned a value) and false otherwise */
  public boolean isSetExceptionsCount() {
    return EncodingUtils.testBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID);
  }

  public void setExceptionsCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID, value);
  }

  public int getErrors5XX6XX() {
    return this.errors5XX6XX;
  }

  /**
   * Follows the same store-then-mark pattern, using bit 3; setErrors3XX4XX below uses bit 4.
   */
  public void setErrors5XX6XX(int errors5XX6XX) {
    this.errors5XX6XX = errors5XX6XX;
    setErrors5XX6XXIsSet(true);
  }

  public void unsetErrors5XX6XX() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ERRORS5XX6XX_ISSET_ID);
  }

  /** Returns true if field errors5XX6XX is set (has been assigned a value) and false otherwise */
  public boolean isSetErrors5XX6XX() {
    return EncodingUtils.testBit(__isset_bitfield, __ERRORS5XX6XX_ISSET_ID);
  }

  public void setErrors5XX6XXIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ERRORS5XX6XX_ISSET_ID, value);
  }

  public int getErrors3XX4XX() {
    return this.errors3XX4XX;
  }

  public void setErrors3XX4XX(int errors3XX4XX) {
    this.errors3XX4XX = errors3XX4XX;
    setErrors3XX4XXIsSet(true);
  }

  public void unsetErrors3XX4XX() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ERRORS3XX4XX_ISSET_ID);
  }

  /** Returns true if field errors3XX4XX is set (has been assigned a value) and false otherwise */
  public boolean isSetErrors3XX4XX() {
    return EncodingUtils.testBit(__isset_bitfield, __ERRORS3XX4XX_ISSET_ID);
  }

  public void setErrors3XX4XXIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ERRORS3XX4XX_ISSET_ID, value);
  }

  /**
   * A null value unsets the field; any other value is unboxed through a cast. LATENCY needs a Long
   * and the other four need an Integer, so passing an Integer for LATENCY throws
   * ClassCastException. A null field makes the enum switch throw NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case LATENCY_COUNT:
      if (value == null) {
        unsetLatencyCount();
      } else {
        setLatencyCount((Integer)value);
      }
      break;

    case LATENCY:
      if (value == null) {
        unsetLatency();
      } else {
        setLatency((Long)value);
      }
      break;

    case EXCEPTIONS_COUNT:
      if (value == null) {
        unsetExceptionsCount();
      } else {
        setExceptionsCount((Integer)value);
      }
      break;

    case ERRORS5_XX6_XX:
      if (value == null) {
        unsetErrors5XX6XX();
      } else {
        setErrors5XX6XX((Integer)value);
      }
      break;

    case ERRORS3_XX4_XX:
      if (value == null) {
        unsetErrors3XX4XX();
      } else {
        setErrors3XX4XX((Integer)value);
      }
      break;

    }
  }

  /**
   * Boxes the current stored number even when the field is unset, so the result alone cannot tell
   * unset from zero; use isSet for that. The throw after the switch is reached only if a constant
   * has no case.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case LATENCY_COUNT:
      return Integer.valueOf(getLatencyCount());

    case LATENCY:
      return Long.valueOf(getLatency());

    case EXCEPTIONS_COUNT:
      return Integer.valueOf(getExceptionsCount());

    case ERRORS5_XX6_XX:
      return Integer.valueOf(getErrors5XX6XX());

    case ERRORS3_XX4_XX:
      return Integer.valueOf(getErrors3XX4XX());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected here with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case LATENCY_COUNT:
      return isSetLatencyCount();
    case LATENCY:
      return isSetLatency();
    case EXCEPTIONS_COUNT:
      return isSetExceptionsCount();
    case ERRORS5_XX6_XX:
      return isSetErrors5XX6XX();
    case ERRORS3_XX4_XX:
      return isSetErrors3XX4XX();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    // Any other type, including null, is unequal. A MetricsAgg argument goes to the typed overload
    // below.
    if (that instanceof MetricsAgg)
      return this.equals((MetricsAgg)that);
    return false;
  }

  public boolean equals(MetricsAgg that) {
    if (that == null)
      return false;

    // For each field, if either side has it set, both must have it set and the values must match.
    // If neither side has it set, the stored values are ignored. For example, an unset
    // latencyCount holding a stale 5 equals an unset one holding 0.
    boolean this_present_latencyCount = true && this.isSetLatencyCount();
    boolean that_present_latencyCount = true && that.isSetLatencyCount();
    if (this_present_latencyCount || that_present_latencyCount) {
      if (!(this_present_latencyCount && that_present_latencyCount))
        return false;
      if (this.latencyCount != that.latencyCount)
        return false;
    }

    boolean this_present_latency = true && this.isSetLatency();
    boolean that_present_latency = true && that.isSetLatency();
    if (this_present_latency || that_present_latency) {
      if (!(this_present_latency && that_present_latency))
        return false;
      if (this.latency != that.latency)
        return false;
    }

    boolean this_present_exceptionsCount = true && this.isSetExceptionsCount();
    boolean that_present_exceptionsCount = true && that.isSetExceptionsCount();
    if (this_present_exceptionsCount || that_present_exceptionsCount) {
      if (!(this_present_exceptionsCount && that_present_exceptionsCount))
        return false;
      if (this.exceptionsCount != that.exceptionsCount)
        return false;
    }

    boolean this_present_errors5XX6XX = true && this.isSetErrors5XX6XX();
    boolean that_present_errors5XX6XX = true && that.isSetErrors5XX6XX();
    if (this_present_errors5XX6XX || that_present_errors5XX6XX) {
      if (!(this_present_errors5XX6XX && that_present_errors5XX6XX))
        return false;
      if (this.errors5XX6XX != that.errors5XX6XX)
        return false;
    }

    boolean this_present_errors3XX4XX = true && this.isSetErrors3XX4XX();
    boolean that_present_errors3XX4XX = true && that.isSetErrors3XX4XX();
    if (this_present_errors3XX4XX || that_present_errors3XX4XX) {
      if (!(this_present_errors3XX4XX && that_present_errors3XX4XX))
        return false;
      if (this.errors3XX4XX != that.errors3XX4XX)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // For each field, adds the presence flag and then the value only when present, in the same way
    // equals decides. As a result, objects that are equal by the rule above produce the same list
    // and so the same hash, whatever stale numbers they hold.
    List<Object> list = new ArrayList<Object>();

    boolean present_latencyCount = true && (isSetLatencyCount());
    list.add(present_latencyCount);
    if (present_latencyCount)
      list.add(latencyCount);

    boolean present_latency = true && (isSetLatency());
    list.add(present_latency);
    if (present_latency)
      list.add(latency);

    boolean present_exceptionsCount = true && (isSetExceptionsCount());
    list.add(present_exceptionsCount);
    if (present_exceptionsCount)
      list.add(exceptionsCount);

    boolean present_errors5XX6XX = true && (isSetErrors5XX6XX());
    list.add(present_errors5XX6XX);
    if (present_errors5XX6XX)
      list.add(errors5XX6XX);

    boolean present_errors3XX4XX = true && (isSetErrors3XX4XX());
    list.add(present_errors3XX4XX);
    if (present_errors3XX4XX)
      list.add(errors3XX4XX);

    return list.hashCode();
  }

  @Override
  public int compareTo(MetricsAgg other) {
    // Orders instances of different runtime classes by class name before any field is examined. A
    // null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in id order, and the first difference decides. Boolean ordering puts
    // unset (false) before set (true): if this lacks latencyCount and other has it, the result is
    // negative. Values are compared only when both sides have the field set.
    lastComparison = Boolean.valueOf(isSetLatencyCount()).compareTo(other.isSetLatencyCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLatencyCount()) {
      lastComparison = TBaseHelper.compareTo(this.latencyCount, other.latencyCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLatency()).compareTo(other.isSetLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLatency()) {
      lastComparison = TBaseHelper.compareTo(this.latency, other.latency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExceptionsCount()).compareTo(other.isSetExceptionsCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExceptionsCount()) {
      lastComparison = TBaseHelper.compareTo(this.exceptionsCount, other.exceptionsCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrors5XX6XX()).compareTo(other.isSetErrors5XX6XX());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrors5XX6XX()) {
      lastComparison = TBaseHelper.compareTo(this.errors5XX6XX, other.errors5XX6XX);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrors3XX4XX()).compareTo(other.isSetErrors3XX4XX());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrors3XX4XX()) {
      lastComparison = TBaseHelper.compareTo(this.errors3XX4XX, other.errors3XX4XX);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Returns null for ids outside 1–5, as findByThriftId does.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Picks the codec from the scheme class the protocol reports and builds a new scheme object
    // for each call.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Appends only the fields that are set. first records whether a ", " separator is needed
    // before the next field. For example, with only latency=12 and errors3XX4XX=2 set, the result
    // is "MetricsAgg(latency:12, errors3XX4XX:2)". With no fields set, it is "MetricsAgg()".
    StringBuilder sb = new StringBuilder("MetricsAgg(");
    boolean first = true;

    if (isSetLatencyCount()) {
      sb.append("latencyCount:");
      sb.append(this.latencyCount);
      first = false;
    }
    if (isSetLatency()) {
      if (!first) sb.append(", ");
      sb.append("latency:");
      sb.append(this.latency);
      first = false;
    }
    if (isSetExceptionsCount()) {
      if (!first) sb.append(", ");
      sb.append("exceptionsCount:");
      sb.append(this.exceptionsCount);
      first = false;
    }
    if (isSetErrors5XX6XX()) {
      if (!first) sb.append(", ");
      sb.append("errors5XX6XX:");
      sb.append(this.errors5XX6XX);
      first = false;
    }
    if (isSetErrors3XX4XX()) {
      if (!first) sb.append(", ");
      sb.append("errors3XX4XX:");
      sb.append(this.errors3XX4XX);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so this never throws. Both standard-scheme read and write call it.
   */
  public void validate() throws org.apache.thrift.TException {
    // all fields are optional, nothing to check
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization stores the struct as Thrift compact encoding on the object stream, and
      // wraps any TException in an IOException so the failure surfaces through the stream's
      // checked exception.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so the isset flags are reset here.
      __isset_bitfield = 0;
      // Decodes the compact encoding written by writeObject. Only fields found in the stream get
      // their bits raised, because the mask was cleared just above.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class MetricsAggStandardSchemeFactory implements SchemeFactory {
    public MetricsAggStandardScheme getScheme() {
      // Returns a new stateless codec each time.
      return new MetricsAggStandardScheme();
    }
  }

  private static class MetricsAggStandardScheme extends StandardScheme<MetricsAgg> {

    /**
     * Reads field headers until a STOP header. A known id carrying its expected type stores the
     * value and raises its bit. An unknown id, or a known id with a different type, is skipped
     * whole, so extra or mistyped fields are passed over without failing. read does not reset the
     * struct first, so fields missing from the stream keep whatever this instance held before.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, MetricsAgg struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // LATENCY_COUNT
            // Checking the type before reading keeps the stream aligned. Reading an I32 from a
            // field encoded as another type would take the wrong number of bytes.
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.latencyCount = iprot.readI32();
              struct.setLatencyCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.latency = iprot.readI64();
              struct.setLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // EXCEPTIONS_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.exceptionsCount = iprot.readI32();
              struct.setExceptionsCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // ERRORS5_XX6_XX
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.errors5XX6XX = iprot.readI32();
              struct.setErrors5XX6XXIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // ERRORS3_XX4_XX
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.errors3XX4XX = iprot.readI32();
              struct.setErrors3XX4XXIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Called after every field, including skipped ones, so that the protocol's field framing
        // stays balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after the whole struct has been consumed. With all fields optional, it has no effect.
      struct.validate();
    }

    /**
     * Emits only the fields that are set, in id order, each with a header that carries its id and
     * type. writeFieldStop marks the end, which the read loop above needs in order to stop.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, MetricsAgg struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.isSetLatencyCount()) {
        oprot.writeFieldBegin(LATENCY_COUNT_FIELD_DESC);
        oprot.writeI32(struct.latencyCount);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLatency()) {
        oprot.writeFieldBegin(LATENCY_FIELD_DESC);
        oprot.writeI64(struct.latency);
        oprot.writeFieldEnd();
      }
      if (struct.isSetExceptionsCount()) {
        oprot.writeFieldBegin(EXCEPTIONS_COUNT_FIELD_DESC);
        oprot.writeI32(struct.exceptionsCount);
        oprot.writeFieldEnd();
      }
      if (struct.isSetErrors5XX6XX()) {
        oprot.writeFieldBegin(ERRORS5_XX6_XX_FIELD_DESC);
        oprot.writeI32(struct.errors5XX6XX);
        oprot.writeFieldEnd();
      }
      if (struct.isSetErrors3XX4XX()) {
        oprot.writeFieldBegin(ERRORS3_XX4_XX_FIELD_DESC);
        oprot.writeI32(struct.errors3XX4XX);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class MetricsAggTupleSchemeFactory implements SchemeFactory {
    public MetricsAggTupleScheme getScheme() {
      return new MetricsAggTupleScheme();
    }
  }

  private static class MetricsAggTupleScheme extends TupleScheme<MetricsAgg> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, MetricsAgg struct) throws org.apache.thrift.TException {
      // Any protocol that reports the tuple scheme must be a TTupleProtocol, or this cast throws
      // ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i records whether field id i+1 is set. For example, with latencyCount and errors5XX6XX
      // set, bits 0 and 3 are raised.
      BitSet optionals = new BitSet();
      if (struct.isSetLatencyCount()) {
        optionals.set(0);
      }
      if (struct.isSetLatency()) {
        optionals.set(1);
      }
      if (struct.isSetExceptionsCount()) {
        optionals.set(2);
      }
      if (struct.isSetErrors5XX6XX()) {
        optionals.set(3);
      }
      if (struct.isSetErrors3XX4XX()) {
        optionals.set(4);
      }
      // Always writes exactly five mask bits, matching readBitSet(5) on the reading side.
      oprot.writeBitSet(optionals, 5);
      // Values follow with no headers, in fixed id order and only for set fields. The reader
      // therefore depends entirely on the mask and on this order to know what comes next.
      if (struct.isSetLatencyCount()) {
        oprot.writeI32(struct.latencyCount);
      }
      if (struct.isSetLatency()) {
        oprot.writeI64(struct.latency);
      }
      if (struct.isSetExceptionsCount()) {
        oprot.writeI32(struct.exceptionsCount);
      }
      if (struct.isSetErrors5XX6XX()) {
        oprot.writeI32(struct.errors5XX6XX);
      }
      if (struct.isSetErrors3XX4XX()) {
        oprot.writeI32(struct.errors3XX4XX);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, MetricsAgg struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the 5-bit mask, then the values in exactly the order write emitted them. Any change
      // to the bit count, order or value types on one side only will misread every value after the
      // change.
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        // Like the standard scheme, this codec raises bits only for the fields it reads and leaves
        // absent fields untouched on the target instance.
        struct.latencyCount = iprot.readI32();
        struct.setLatencyCountIsSet(true);
      }
      if (incoming.get(1)) {
        struct.latency = iprot.readI64();
        struct.setLatencyIsSet(true);
      }
      if (incoming.get(2)) {
        struct.exceptionsCount = iprot.readI32();
        struct.setExceptionsCountIsSet(true);
      }
      if (incoming.get(3)) {
        struct.errors5XX6XX = iprot.readI32();
        struct.setErrors5XX6XXIsSet(true);
      }
      if (incoming.get(4)) {
        struct.errors3XX4XX = iprot.readI32();
        struct.setErrors3XX4XXIsSet(true);
      }
    }
  }

}
