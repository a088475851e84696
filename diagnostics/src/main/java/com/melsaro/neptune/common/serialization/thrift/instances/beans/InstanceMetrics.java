/*
 * A Thrift struct holding one metrics record: three required fields (timestamp, instanceId, srId)
 * and three optional ones (latency, httpStatus, exceptionsCount). Presence of the primitive fields
 * is tracked in one bit byte, while instanceId counts as present whenever it is non-null. read and
 * write look up the protocol's scheme class and delegate to either a standard scheme, which writes
 * tagged fields and validates both ways, or a tuple scheme, which writes fields by position plus a
 * bit set for the optionals. Java serialization is routed through the same Thrift code using the
 * compact protocol.
 */
package com.melsaro.neptune.common.serialization.thrift.instances.beans;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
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
 * equals, hashCode, compareTo, toString and both schemes each walk the six fields in id order 1 to
 * 6, so adding a field means extending every one of them.
 */
public class InstanceMetrics implements TBase<InstanceMetrics, InstanceMetrics._Fields>, Serializable, Cloneable, Comparable<InstanceMetrics> {
  /**
   * Struct name that the standard scheme passes to writeStructBegin.
   */
  private static final TStruct STRUCT_DESC = new TStruct("InstanceMetrics");

  /**
   * Each descriptor carries the field name, wire type and field id; the id must match the case
   * labels in the standard scheme's read and in _Fields.findByThriftId.
   */
  private static final TField TIMESTAMP_FIELD_DESC = new TField("timestamp", TType.I64, (short)1);
  private static final TField INSTANCE_ID_FIELD_DESC = new TField("instanceId", TType.STRING, (short)2);
  private static final TField SR_ID_FIELD_DESC = new TField("srId", TType.I64, (short)3);
  private static final TField LATENCY_FIELD_DESC = new TField("latency", TType.I64, (short)4);
  private static final TField HTTP_STATUS_FIELD_DESC = new TField("httpStatus", TType.I32, (short)5);
  private static final TField EXCEPTIONS_COUNT_FIELD_DESC = new TField("exceptionsCount", TType.I32, (short)6);

  /**
   * Keyed by the scheme class that a protocol reports from getScheme(); read and write do their
   * lookup here, and only the standard and tuple scheme classes are registered.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new InstanceMetricsStandardSchemeFactory());
    schemes.put(TupleScheme.class, new InstanceMetricsTupleSchemeFactory());
  }

  /**
   * Primitive fields cannot hold null, so their presence lives in __isset_bitfield; instanceId has
   * no bit and uses null to mean unset.
   */
  private long timestamp;
  private String instanceId;
  private long srId;
  private long latency;
  private int httpStatus;
  private int exceptionsCount;

  /**
   * Maps each field to its Thrift id and name, in both directions, for the generic TBase
   * accessors.
   */
  public static enum _Fields
    implements TFieldIdEnum
  {
    TIMESTAMP((short)1, "timestamp"),
    INSTANCE_ID((short)2, "instanceId"),
    SR_ID((short)3, "srId"),
    LATENCY((short)4, "latency"),
    HTTP_STATUS((short)5, "httpStatus"),
    EXCEPTIONS_COUNT((short)6, "exceptionsCount");
    
    /**
     * Filled once in the static block below from every enum constant, so findByName needs no
     * switch.
     */
    private static final Map<String, _Fields> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;
    
    static
    {
      Iterator fieldIterator = EnumSet.allOf(_Fields.class).iterator();
      while (fieldIterator.hasNext()) { _Fields field = (_Fields)fieldIterator.next();
        byName.put(field.getFieldName(), field);
      }
    }
    
    /**
     * Unknown ids give null rather than an exception; for example findByThriftId(7) returns null,
     * which is what fieldForId passes on to callers.
     */
    public static _Fields findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1: 
        return TIMESTAMP;
      case 2: 
        return INSTANCE_ID;
      case 3: 
        return SR_ID;
      case 4: 
        return LATENCY;
      case 5: 
        return HTTP_STATUS;
      case 6: 
        return EXCEPTIONS_COUNT;
      }
      return null;
    }
    
    /**
     * Same lookup but strict: an id of 7 throws IllegalArgumentException with the message "Field 7
     * doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }
    
    /**
     * Exact, case-sensitive match on the wire name such as "srId"; any other string, including a
     * differently cased one, yields null.
     */
    public static _Fields findByName(String name)
    {
      return byName.get(name);
    }
    
    private _Fields(short thriftId, String fieldName) { _thriftId = thriftId;
      _fieldName = fieldName;
    }
    
    public short getThriftFieldId()
    {
      return _thriftId;
    }
    
    public String getFieldName()
    {
      return _fieldName;
    }
  }
  
  /**
   * Bit i is set when the primitive field with ISSET id i has been assigned; only bits 0 to 4 are
   * used. For example, with timestamp (bit 0) and latency (bit 2) set the byte is 0b00101, which
   * is 5.
   */
  private byte __isset_bitfield = 0;
  
  /**
   * Bit positions inside __isset_bitfield; instanceId has no entry because its presence is its
   * non-null value.
   */
  private static final int __TIMESTAMP_ISSET_ID = 0;
  private static final int __SRID_ISSET_ID = 1;
  private static final int __LATENCY_ISSET_ID = 2;
  private static final int __HTTPSTATUS_ISSET_ID = 3;
  private static final int __EXCEPTIONSCOUNT_ISSET_ID = 4;
  
  /**
   * The three fields whose requirement is OPTIONAL in metaDataMap below.
   */
  private static final _Fields[] optionals;
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  
  static
  {
    optionals = new _Fields[] { _Fields.LATENCY, _Fields.HTTP_STATUS, _Fields.EXCEPTIONS_COUNT };
    

    // EnumMap keeps its entries in enum order, so iterating metaDataMap follows field ids 1 to 6.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap(_Fields.class);
    // The value type codes match the TField descriptors above.
    tmpMap.put(_Fields.TIMESTAMP, new org.apache.thrift.meta_data.FieldMetaData("timestamp", TFieldRequirementType.REQUIRED, new org.apache.thrift.meta_data.FieldValueMetaData(TType.I64)));
    
    tmpMap.put(_Fields.INSTANCE_ID, new org.apache.thrift.meta_data.FieldMetaData("instanceId", TFieldRequirementType.REQUIRED, new org.apache.thrift.meta_data.FieldValueMetaData(TType.STRING)));
    
    tmpMap.put(_Fields.SR_ID, new org.apache.thrift.meta_data.FieldMetaData("srId", TFieldRequirementType.REQUIRED, new org.apache.thrift.meta_data.FieldValueMetaData(TType.I64)));
    
    tmpMap.put(_Fields.LATENCY, new org.apache.thrift.meta_data.FieldMetaData("latency", TFieldRequirementType.OPTIONAL, new org.apache.thrift.meta_data.FieldValueMetaData(TType.I64)));
    
    tmpMap.put(_Fields.HTTP_STATUS, new org.apache.thrift.meta_data.FieldMetaData("httpStatus", TFieldRequirementType.OPTIONAL, new org.apache.thrift.meta_data.FieldValueMetaData(TType.I32)));
    
    tmpMap.put(_Fields.EXCEPTIONS_COUNT, new org.apache.thrift.meta_data.FieldMetaData("exceptionsCount", TFieldRequirementType.OPTIONAL, new org.apache.thrift.meta_data.FieldValueMetaData(TType.I32)));
    
    // The map is wrapped read-only and then registered with FieldMetaData under this class, so
    // generic Thrift code can look up the field descriptions by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(InstanceMetrics.class, metaDataMap);
  }
  
  /**
   * Leaves every field unset: the bit byte is 0 and instanceId is null, so validate fails until
   * the three required fields are given.
   */
  public InstanceMetrics() {}
  
  /**
   * Marks timestamp and srId as set. instanceId counts as set only if the argument is non-null, so
   * passing null still fails validate.
   */
  public InstanceMetrics(long timestamp, String instanceId, long srId)
  {
    this();
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    this.instanceId = instanceId;
    this.srId = srId;
    setSrIdIsSet(true);
  }
  

  /**
   * Copying the bit byte carries over every primitive presence flag at once. Because String is
   * immutable, sharing the instanceId reference is enough for an independent copy.
   */
  public InstanceMetrics(InstanceMetrics other)
  {
    __isset_bitfield = other.__isset_bitfield;
    timestamp = other.timestamp;
    if (other.isSetInstanceId()) {
      instanceId = other.instanceId;
    }
    srId = other.srId;
    latency = other.latency;
    httpStatus = other.httpStatus;
    exceptionsCount = other.exceptionsCount;
  }
  
  public InstanceMetrics deepCopy()
  {
    return new InstanceMetrics(this);
  }
  
  /**
   * Returns the object to the no-arg constructor's state: every flag is cleared and every value is
   * zeroed or nulled.
   */
  public void clear()
  {
    setTimestampIsSet(false);
    timestamp = 0L;
    instanceId = null;
    setSrIdIsSet(false);
    srId = 0L;
    setLatencyIsSet(false);
    latency = 0L;
    setHttpStatusIsSet(false);
    httpStatus = 0;
    setExceptionsCountIsSet(false);
    exceptionsCount = 0;
  }
  
  /**
   * Returns the stored value whether or not the field is marked set; an unset timestamp reads as 0
   * or as its last value.
   */
  public long getTimestamp() {
    return timestamp;
  }
  
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
  }
  
  /**
   * Clears only the presence bit and keeps the stored number, so getTimestamp still returns the
   * old value afterwards.
   */
  public void unsetTimestamp() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }
  

  public boolean isSetTimestamp()
  {
    return EncodingUtils.testBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }
  
  /**
   * Passing true without assigning a value marks the current number, possibly 0, as present; the
   * schemes call this right after assigning the field directly.
   */
  public void setTimestampIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TIMESTAMP_ISSET_ID, value);
  }
  
  public String getInstanceId()
  {
    return instanceId;
  }
  
  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }
  
  /**
   * For instanceId, unsetting and nulling are the same thing.
   */
  public void unsetInstanceId() {
    instanceId = null;
  }
  

  public boolean isSetInstanceId()
  {
    return instanceId != null;
  }
  
  /**
   * true does nothing here because presence follows from the value alone; only false has an
   * effect, and it nulls the string.
   */
  public void setInstanceIdIsSet(boolean value) {
    if (!value) {
      instanceId = null;
    }
  }
  
  public long getSrId() { return srId; }
  
  public void setSrId(long srId) {
    this.srId = srId;
    setSrIdIsSet(true);
  }
  
  public void unsetSrId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SRID_ISSET_ID);
  }
  

  public boolean isSetSrId()
  {
    return EncodingUtils.testBit(__isset_bitfield, __SRID_ISSET_ID);
  }
  
  public void setSrIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SRID_ISSET_ID, value);
  }
  
  public long getLatency() {
    return latency;
  }
  
  public void setLatency(long latency) {
    this.latency = latency;
    setLatencyIsSet(true);
  }
  
  public void unsetLatency() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LATENCY_ISSET_ID);
  }
  

  public boolean isSetLatency()
  {
    return EncodingUtils.testBit(__isset_bitfield, __LATENCY_ISSET_ID);
  }
  
  public void setLatencyIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LATENCY_ISSET_ID, value);
  }
  
  public int getHttpStatus() {
    return httpStatus;
  }
  
  public void setHttpStatus(int httpStatus) {
    this.httpStatus = httpStatus;
    setHttpStatusIsSet(true);
  }
  
  public void unsetHttpStatus() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HTTPSTATUS_ISSET_ID);
  }
  

  public boolean isSetHttpStatus()
  {
    return EncodingUtils.testBit(__isset_bitfield, __HTTPSTATUS_ISSET_ID);
  }
  
  public void setHttpStatusIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HTTPSTATUS_ISSET_ID, value);
  }
  
  public int getExceptionsCount() {
    return exceptionsCount;
  }
  
  public void setExceptionsCount(int exceptionsCount) {
    this.exceptionsCount = exceptionsCount;
    setExceptionsCountIsSet(true);
  }
  
  public void unsetExceptionsCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID);
  }
  

  public boolean isSetExceptionsCount()
  {
    return EncodingUtils.testBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID);
  }
  
  public void setExceptionsCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __EXCEPTIONSCOUNT_ISSET_ID, value);
  }
  
  /**
   * A null value unsets the field; any other value is cast to the field's boxed type, so passing
   * an Integer for TIMESTAMP throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field)
    {
    case TIMESTAMP: 
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp(((Long)value).longValue());
      }
      break;
    
    case INSTANCE_ID: 
      if (value == null) {
        unsetInstanceId();
      } else {
        setInstanceId((String)value);
      }
      break;
    
    case SR_ID: 
      if (value == null) {
        unsetSrId();
      } else {
        setSrId(((Long)value).longValue());
      }
      break;
    
    case LATENCY: 
      if (value == null) {
        unsetLatency();
      } else {
        setLatency(((Long)value).longValue());
      }
      break;
    
    case HTTP_STATUS: 
      if (value == null) {
        unsetHttpStatus();
      } else {
        setHttpStatus(((Integer)value).intValue());
      }
      break;
    
    case EXCEPTIONS_COUNT: 
      if (value == null) {
        unsetExceptionsCount();
      } else {
        setExceptionsCount(((Integer)value).intValue());
      }
      break;
    }
    
  }
  

  /**
   * Boxes the current value even when the field is unset, so an unset latency comes back as 0L
   * rather than null; only instanceId can return null.
   */
  public Object getFieldValue(_Fields field)
  {
    switch (field) {
    case TIMESTAMP: 
      return Long.valueOf(getTimestamp());
    
    case INSTANCE_ID: 
      return getInstanceId();
    
    case SR_ID: 
      return Long.valueOf(getSrId());
    
    case LATENCY: 
      return Long.valueOf(getLatency());
    
    case HTTP_STATUS: 
      return Integer.valueOf(getHttpStatus());
    
    case EXCEPTIONS_COUNT: 
      return Integer.valueOf(getExceptionsCount());
    }
    
    throw new IllegalStateException();
  }
  


  /**
   * A null field is rejected up front with IllegalArgumentException; otherwise the call goes to
   * the matching isSet method.
   */
  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    
    switch (field) {
    case TIMESTAMP: 
      return isSetTimestamp();
    case INSTANCE_ID: 
      return isSetInstanceId();
    case SR_ID: 
      return isSetSrId();
    case LATENCY: 
      return isSetLatency();
    case HTTP_STATUS: 
      return isSetHttpStatus();
    case EXCEPTIONS_COUNT: 
      return isSetExceptionsCount();
    }
    throw new IllegalStateException();
  }
  

  /**
   * Anything that is not an InstanceMetrics is unequal; matching instances go to the typed
   * overload.
   */
  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof InstanceMetrics))
      return equals((InstanceMetrics)that);
    return false;
  }
  
  /**
   * timestamp and srId are compared by value whatever their flags, while instanceId and the
   * optional fields must first agree on presence. For example, two objects that both have latency
   * unset are equal even if their stored latency numbers differ.
   */
  public boolean equals(InstanceMetrics that) {
    if (that == null) {
      return false;
    }
    
    boolean this_present_timestamp = true;
    boolean that_present_timestamp = true;
    if ((this_present_timestamp) || (that_present_timestamp)) {
      if (!this_present_timestamp || !that_present_timestamp) return false;
      if (timestamp != that.timestamp) return false;
    }
    boolean this_present_instanceId = isSetInstanceId();
    boolean that_present_instanceId = that.isSetInstanceId();
    if ((this_present_instanceId) || (that_present_instanceId)) {
      if (!this_present_instanceId || !that_present_instanceId) return false;
      if (!instanceId.equals(that.instanceId)) return false;
    }
    boolean this_present_srId = true;
    boolean that_present_srId = true;
    if ((this_present_srId) || (that_present_srId)) {
      if (!this_present_srId || !that_present_srId) return false;
      if (srId != that.srId) { return false;
      }
    }
    boolean this_present_latency = isSetLatency();
    boolean that_present_latency = that.isSetLatency();
    if ((this_present_latency) || (that_present_latency)) {
      if (!this_present_latency || !that_present_latency) return false;
      if (latency != that.latency) { return false;
      }
    }
    boolean this_present_httpStatus = isSetHttpStatus();
    boolean that_present_httpStatus = that.isSetHttpStatus();
    if ((this_present_httpStatus) || (that_present_httpStatus)) {
      if (!this_present_httpStatus || !that_present_httpStatus) return false;
      if (httpStatus != that.httpStatus) { return false;
      }
    }
    boolean this_present_exceptionsCount = isSetExceptionsCount();
    boolean that_present_exceptionsCount = that.isSetExceptionsCount();
    if ((this_present_exceptionsCount) || (that_present_exceptionsCount)) {
      if (!this_present_exceptionsCount || !that_present_exceptionsCount) return false;
      if (exceptionsCount != that.exceptionsCount) return false;
    }
    return true;
  }
  
  /**
   * Builds a list of a presence flag, followed by the value when present, for each field in id
   * order, and hashes that list. It covers the same fields as equals, so equal objects give equal
   * hashes.
   */
  public int hashCode()
  {
    List<Object> list = new ArrayList();
    
    boolean present_timestamp = true;
    list.add(Boolean.valueOf(present_timestamp));
    if (present_timestamp)
      list.add(Long.valueOf(timestamp));
    boolean present_instanceId = isSetInstanceId();
    list.add(Boolean.valueOf(present_instanceId));
    if (present_instanceId)
      list.add(instanceId);
    boolean present_srId = true;
    list.add(Boolean.valueOf(present_srId));
    if (present_srId)
      list.add(Long.valueOf(srId));
    boolean present_latency = isSetLatency();
    list.add(Boolean.valueOf(present_latency));
    if (present_latency)
      list.add(Long.valueOf(latency));
    boolean present_httpStatus = isSetHttpStatus();
    list.add(Boolean.valueOf(present_httpStatus));
    if (present_httpStatus)
      list.add(Integer.valueOf(httpStatus));
    boolean present_exceptionsCount = isSetExceptionsCount();
    list.add(Boolean.valueOf(present_exceptionsCount));
    if (present_exceptionsCount)
      list.add(Integer.valueOf(exceptionsCount));
    return list.hashCode();
  }
  
  /**
   * Objects of different classes are ordered by class name. Otherwise each field is compared in id
   * order: an unset field sorts before a set one, because false is less than true, and values are
   * compared only when both are set. For example, if this has latency unset and other has it set,
   * the result is negative.
   */
  public int compareTo(InstanceMetrics other)
  {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    
    int lastComparison = 0;
    
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(Boolean.valueOf(other.isSetTimestamp()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      lastComparison = TBaseHelper.compareTo(timestamp, other.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInstanceId()).compareTo(Boolean.valueOf(other.isSetInstanceId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInstanceId()) {
      lastComparison = TBaseHelper.compareTo(instanceId, other.instanceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrId()).compareTo(Boolean.valueOf(other.isSetSrId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrId()) {
      lastComparison = TBaseHelper.compareTo(srId, other.srId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLatency()).compareTo(Boolean.valueOf(other.isSetLatency()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLatency()) {
      lastComparison = TBaseHelper.compareTo(latency, other.latency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHttpStatus()).compareTo(Boolean.valueOf(other.isSetHttpStatus()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpStatus()) {
      lastComparison = TBaseHelper.compareTo(httpStatus, other.httpStatus);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExceptionsCount()).compareTo(Boolean.valueOf(other.isSetExceptionsCount()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExceptionsCount()) {
      lastComparison = TBaseHelper.compareTo(exceptionsCount, other.exceptionsCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }
  

  /**
   * Delegates to findByThriftId, so unknown ids yield null.
   */
  public _Fields fieldForId(int fieldId)
  {
    return _Fields.findByThriftId(fieldId);
  }
  
  /**
   * The scheme, standard or tuple, is chosen from the protocol object; the matching factory makes
   * a new scheme for each call.
   */
  public void read(TProtocol iprot) throws TException
  {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }
  
  public void write(TProtocol oprot) throws TException
  {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }
  
  /**
   * The three required fields are always printed, even when unset; the optional ones appear only
   * when set. For example: "InstanceMetrics(timestamp:5, instanceId:a, srId:7, latency:12)".
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("InstanceMetrics(");
    boolean first = true;
    
    sb.append("timestamp:");
    sb.append(timestamp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("instanceId:");
    if (instanceId == null) {
      sb.append("null");
    } else {
      sb.append(instanceId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("srId:");
    sb.append(srId);
    first = false;
    if (isSetLatency()) {
      if (!first) sb.append(", ");
      sb.append("latency:");
      sb.append(latency);
      first = false;
    }
    if (isSetHttpStatus()) {
      if (!first) sb.append(", ");
      sb.append("httpStatus:");
      sb.append(httpStatus);
      first = false;
    }
    if (isSetExceptionsCount()) {
      if (!first) sb.append(", ");
      sb.append("exceptionsCount:");
      sb.append(exceptionsCount);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }
  

  /**
   * Checks the three required fields in id order and throws for the first one missing. The
   * standard scheme calls this after reading and before writing; the tuple scheme does not.
   */
  public void validate()
    throws TException
  {
    if (!isSetTimestamp())
      throw new TProtocolException("Required field 'timestamp' is unset! Struct:" + toString());
    if (!isSetInstanceId())
      throw new TProtocolException("Required field 'instanceId' is unset! Struct:" + toString());
    if (!isSetSrId()) {
      throw new TProtocolException("Required field 'srId' is unset! Struct:" + toString());
    }
  }
  
  /**
   * Java serialization writes the struct with the Thrift compact protocol straight onto the object
   * stream; a TException is wrapped in an IOException to fit the serialization contract.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try {
      write(new TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }
  
  /**
   * Clears every presence bit first, so that only fields found in the stream end up marked set
   * before read fills them in.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try
    {
      __isset_bitfield = 0;
      read(new TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }
  
  /**
   * Hands out a new stateless scheme object on every call.
   */
  private static class InstanceMetricsStandardSchemeFactory implements SchemeFactory {
    private InstanceMetricsStandardSchemeFactory() {}
    
    public InstanceMetricsStandardScheme getScheme() { return new InstanceMetricsStandardScheme(); }
  }
  
  private static class InstanceMetricsStandardScheme extends StandardScheme<InstanceMetrics> {
    private InstanceMetricsStandardScheme() {}
    
    /**
     * Reads field headers until STOP. A known id that arrives with the expected type is stored and
     * flagged; a known id with the wrong type, or any unknown id, is skipped. For example, field 4
     * sent as I32 is skipped and latency stays unset. Missing required fields surface only in
     * validate at the end.
     */
    public void read(TProtocol iprot, InstanceMetrics struct) throws TException { iprot.readStructBegin();
      for (;;) { TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) {
          break;
        }
        switch (schemeField.id) {
        case 1: 
          if (schemeField.type == TType.I64) {
            struct.timestamp = iprot.readI64();
            struct.setTimestampIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2: 
          if (schemeField.type == TType.STRING) {
            struct.instanceId = iprot.readString();
            struct.setInstanceIdIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3: 
          if (schemeField.type == TType.I64) {
            struct.srId = iprot.readI64();
            struct.setSrIdIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 4: 
          if (schemeField.type == TType.I64) {
            struct.latency = iprot.readI64();
            struct.setLatencyIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 5: 
          if (schemeField.type == TType.I32) {
            struct.httpStatus = iprot.readI32();
            struct.setHttpStatusIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 6: 
          if (schemeField.type == TType.I32) {
            struct.exceptionsCount = iprot.readI32();
            struct.setExceptionsCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default: 
          TProtocolUtil.skip(iprot, schemeField.type);
        }
        
        // Each field header must be closed before the next readFieldBegin, including when the
        // field was skipped.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      

      struct.validate();
    }
    
    /**
     * Validating before writeStructBegin means a struct missing a required field throws before any
     * bytes are written.
     */
    public void write(TProtocol oprot, InstanceMetrics struct) throws TException
    {
      struct.validate();
      
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(InstanceMetrics.TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.timestamp);
      oprot.writeFieldEnd();
      // After validate this is always true; it still guards against writing a null string.
      if (struct.instanceId != null) {
        oprot.writeFieldBegin(InstanceMetrics.INSTANCE_ID_FIELD_DESC);
        oprot.writeString(struct.instanceId);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(InstanceMetrics.SR_ID_FIELD_DESC);
      oprot.writeI64(struct.srId);
      oprot.writeFieldEnd();
      // Optional fields are written only when their bit is set, so their ids are absent from the
      // stream otherwise.
      if (struct.isSetLatency()) {
        oprot.writeFieldBegin(InstanceMetrics.LATENCY_FIELD_DESC);
        oprot.writeI64(struct.latency);
        oprot.writeFieldEnd();
      }
      if (struct.isSetHttpStatus()) {
        oprot.writeFieldBegin(InstanceMetrics.HTTP_STATUS_FIELD_DESC);
        oprot.writeI32(struct.httpStatus);
        oprot.writeFieldEnd();
      }
      if (struct.isSetExceptionsCount()) {
        oprot.writeFieldBegin(InstanceMetrics.EXCEPTIONS_COUNT_FIELD_DESC);
        oprot.writeI32(struct.exceptionsCount);
        oprot.writeFieldEnd();
      }
      // The STOP marker ends the field loop in the standard read.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  /**
   * Hands out a new stateless tuple scheme object on every call.
   */
  private static class InstanceMetricsTupleSchemeFactory implements SchemeFactory {
    private InstanceMetricsTupleSchemeFactory() {}
    
    public InstanceMetricsTupleScheme getScheme() { return new InstanceMetricsTupleScheme(); }
  }
  
  /**
   * Writes fields by position with no ids or types, so reader and writer must agree exactly on
   * field order and on the bit layout of the optionals.
   */
  private static class InstanceMetricsTupleScheme extends TupleScheme<InstanceMetrics> {
    private InstanceMetricsTupleScheme() {}
    
    /**
     * The required fields are written first in a fixed order with no flags. Next comes a three-bit
     * set (bit 0 latency, bit 1 httpStatus, bit 2 exceptionsCount), followed by the values of the
     * set bits in that same order. For example, if only httpStatus is set, the bit set is {1} and
     * a single i32 follows.
     */
    public void write(TProtocol prot, InstanceMetrics struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      oprot.writeI64(struct.timestamp);
      oprot.writeString(struct.instanceId);
      oprot.writeI64(struct.srId);
      BitSet optionals = new BitSet();
      if (struct.isSetLatency()) {
        optionals.set(0);
      }
      if (struct.isSetHttpStatus()) {
        optionals.set(1);
      }
      if (struct.isSetExceptionsCount()) {
        optionals.set(2);
      }
      // The width of 3 must match readBitSet(3) on the reading side, or every later value would be
      // read at the wrong offset.
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetLatency()) {
        oprot.writeI64(struct.latency);
      }
      if (struct.isSetHttpStatus()) {
        oprot.writeI32(struct.httpStatus);
      }
      if (struct.isSetExceptionsCount()) {
        oprot.writeI32(struct.exceptionsCount);
      }
    }
    
    /**
     * Mirrors write step by step: the three required fields are always read and marked set, and
     * each optional value is read only if its bit arrived. Unlike the standard scheme, validate is
     * not called.
     */
    public void read(TProtocol prot, InstanceMetrics struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      struct.timestamp = iprot.readI64();
      struct.setTimestampIsSet(true);
      struct.instanceId = iprot.readString();
      struct.setInstanceIdIsSet(true);
      struct.srId = iprot.readI64();
      struct.setSrIdIsSet(true);
      // Bit indexes 0 to 2 must map to the same fields, and be read in the same order, as in
      // write.
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.latency = iprot.readI64();
        struct.setLatencyIsSet(true);
      }
      if (incoming.get(1)) {
        struct.httpStatus = iprot.readI32();
        struct.setHttpStatusIsSet(true);
      }
      if (incoming.get(2)) {
        struct.exceptionsCount = iprot.readI32();
        struct.setExceptionsCountIsSet(true);
      }
    }
  }
}
