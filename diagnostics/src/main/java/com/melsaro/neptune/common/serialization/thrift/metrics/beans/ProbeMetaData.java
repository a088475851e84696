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

/**
 * Identifies the probe that a ProbeMetrics record comes from: its unique id, name, type id and,
 * when known, host.
 */
public class ProbeMetaData implements org.apache.thrift.TBase<ProbeMetaData, ProbeMetaData._Fields>, java.io.Serializable, Cloneable, Comparable<ProbeMetaData> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ProbeMetaData");

  private static final org.apache.thrift.protocol.TField PROBE_UID_FIELD_DESC = new org.apache.thrift.protocol.TField("probeUid", org.apache.thrift.protocol.TType.I64, (short)1);
  private static final org.apache.thrift.protocol.TField PROBE_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("probeName", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField PROBE_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("probeType", org.apache.thrift.protocol.TType.BYTE, (short)3);
  private static final org.apache.thrift.protocol.TField PROBE_HOST_FIELD_DESC = new org.apache.thrift.protocol.TField("probeHost", org.apache.thrift.protocol.TType.STRING, (short)4);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ProbeMetaDataStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ProbeMetaDataTupleSchemeFactory());
  }

  private long probeUid; // required
  private String probeName; // required
  private byte probeType; // required
  private String probeHost; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    PROBE_UID((short)1, "probeUid"),
    PROBE_NAME((short)2, "probeName"),
    PROBE_TYPE((short)3, "probeType"),
    PROBE_HOST((short)4, "probeHost");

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
        case 1: // PROBE_UID
          return PROBE_UID;
        case 2: // PROBE_NAME
          return PROBE_NAME;
        case 3: // PROBE_TYPE
          return PROBE_TYPE;
        case 4: // PROBE_HOST
          return PROBE_HOST;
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
  private static final int __PROBEUID_ISSET_ID = 0;
  private static final int __PROBETYPE_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.PROBE_HOST};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.PROBE_UID, new FieldMetaData("probeUid", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.PROBE_NAME, new FieldMetaData("probeName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.PROBE_TYPE, new FieldMetaData("probeType", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.PROBE_HOST, new FieldMetaData("probeHost", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ProbeMetaData.class, metaDataMap);
  }

  public ProbeMetaData() {
  }

  public ProbeMetaData(
    long probeUid,
    String probeName,
    byte probeType)
  {
    this();
    this.probeUid = probeUid;
    setProbeUidIsSet(true);
    this.probeName = probeName;
    this.probeType = probeType;
    setProbeTypeIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProbeMetaData(ProbeMetaData other) {
    __isset_bitfield = other.__isset_bitfield;
    this.probeUid = other.probeUid;
    if (other.isSetProbeName()) {
      this.probeName = other.probeName;
    }
    this.probeType = other.probeType;
    if (other.isSetProbeHost()) {
      this.probeHost = other.probeHost;
    }
  }

  public ProbeMetaData deepCopy() {
    return new ProbeMetaData(this);
  }

  @Override
  public void clear() {
    setProbeUidIsSet(false);
    this.probeUid = 0;
    this.probeName = null;
    setProbeTypeIsSet(false);
    this.probeType = 0;
    this.probeHost = null;
  }

  public long getProbeUid() {
    return this.probeUid;
  }

  public void setProbeUid(long probeUid) {
    this.probeUid = probeUid;
    setProbeUidIsSet(true);
  }

  public void unsetProbeUid() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROBEUID_ISSET_ID);
  }

  /** Returns true if field probeUid is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeUid() {
    return EncodingUtils.testBit(__isset_bitfield, __PROBEUID_ISSET_ID);
  }

  public void setProbeUidIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROBEUID_ISSET_ID, value);
  }

  public String getProbeName() {
    return this.probeName;
  }

  public void setProbeName(String probeName) {
    this.probeName = probeName;
  }

  public void unsetProbeName() {
    this.probeName = null;
  }

  /** Returns true if field probeName is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeName() {
    return this.probeName != null;
  }

  public void setProbeNameIsSet(boolean value) {
    if (!value) {
      this.probeName = null;
    }
  }

  public byte getProbeType() {
    return this.probeType;
  }

  public void setProbeType(byte probeType) {
    this.probeType = probeType;
    setProbeTypeIsSet(true);
  }

  public void unsetProbeType() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROBETYPE_ISSET_ID);
  }

  /** Returns true if field probeType is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeType() {
    return EncodingUtils.testBit(__isset_bitfield, __PROBETYPE_ISSET_ID);
  }

  public void setProbeTypeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROBETYPE_ISSET_ID, value);
  }

  public String getProbeHost() {
    return this.probeHost;
  }

  public void setProbeHost(String probeHost) {
    this.probeHost = probeHost;
  }

  public void unsetProbeHost() {
    this.probeHost = null;
  }

  /** Returns true if field probeHost is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeHost() {
    return this.probeHost != null;
  }

  public void setProbeHostIsSet(boolean value) {
    if (!value) {
      this.probeHost = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PROBE_UID:
      if (value == null) {
        unsetProbeUid();
      } else {
        setProbeUid((Long)value);
      }
      break;

    case PROBE_NAME:
      if (value == null) {
        unsetProbeName();
      } else {
        setProbeName((String)value);
      }
      break;

    case PROBE_TYPE:
      if (value == null) {
        unsetProbeType();
      } else {
        setProbeType((Byte)value);
      }
      break;

    case PROBE_HOST:
      if (value == null) {
        unsetProbeHost();
      } else {
        setProbeHost((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PROBE_UID:
      return Long.valueOf(getProbeUid());

    case PROBE_NAME:
      return getProbeName();

    case PROBE_TYPE:
      return Byte.valueOf(getProbeType());

    case PROBE_HOST:
      return getProbeHost();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PROBE_UID:
      return isSetProbeUid();
    case PROBE_NAME:
      return isSetProbeName();
    case PROBE_TYPE:
      return isSetProbeType();
    case PROBE_HOST:
      return isSetProbeHost();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ProbeMetaData)
      return this.equals((ProbeMetaData)that);
    return false;
  }

  public boolean equals(ProbeMetaData that) {
    if (that == null)
      return false;

    boolean this_present_probeUid = true;
    boolean that_present_probeUid = true;
    if (this_present_probeUid || that_present_probeUid) {
      if (!(this_present_probeUid && that_present_probeUid))
        return false;
      if (this.probeUid != that.probeUid)
        return false;
    }

    boolean this_present_probeName = true && this.isSetProbeName();
    boolean that_present_probeName = true && that.isSetProbeName();
    if (this_present_probeName || that_present_probeName) {
      if (!(this_present_probeName && that_present_probeName))
        return false;
      if (!this.probeName.equals(that.probeName))
        return false;
    }

    boolean this_present_probeType = true;
    boolean that_present_probeType = true;
    if (this_present_probeType || that_present_probeType) {
      if (!(this_present_probeType && that_present_probeType))
        return false;
      if (this.probeType != that.probeType)
        return false;
    }

    boolean this_present_probeHost = true && this.isSetProbeHost();
    boolean that_present_probeHost = true && that.isSetProbeHost();
    if (this_present_probeHost || that_present_probeHost) {
      if (!(this_present_probeHost && that_present_probeHost))
        return false;
      if (!this.probeHost.equals(that.probeHost))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_probeUid = true;
    list.add(present_probeUid);
    if (present_probeUid)
      list.add(probeUid);

    boolean present_probeName = true && (isSetProbeName());
    list.add(present_probeName);
    if (present_probeName)
      list.add(probeName);

    boolean present_probeType = true;
    list.add(present_probeType);
    if (present_probeType)
      list.add(probeType);

    boolean present_probeHost = true && (isSetProbeHost());
    list.add(present_probeHost);
    if (present_probeHost)
      list.add(probeHost);

    return list.hashCode();
  }

  @Override
  public int compareTo(ProbeMetaData other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetProbeUid()).compareTo(other.isSetProbeUid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeUid()) {
      lastComparison = TBaseHelper.compareTo(this.probeUid, other.probeUid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeName()).compareTo(other.isSetProbeName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeName()) {
      lastComparison = TBaseHelper.compareTo(this.probeName, other.probeName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeType()).compareTo(other.isSetProbeType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeType()) {
      lastComparison = TBaseHelper.compareTo(this.probeType, other.probeType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeHost()).compareTo(other.isSetProbeHost());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeHost()) {
      lastComparison = TBaseHelper.compareTo(this.probeHost, other.probeHost);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ProbeMetaData(");
    boolean first = true;

    sb.append("probeUid:");
    sb.append(this.probeUid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("probeName:");
    if (this.probeName == null) {
      sb.append("null");
    } else {
      sb.append(this.probeName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("probeType:");
    sb.append(this.probeType);
    first = false;
    if (isSetProbeHost()) {
      if (!first) sb.append(", ");
      sb.append("probeHost:");
      if (this.probeHost == null) {
        sb.append("null");
      } else {
        sb.append(this.probeHost);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    // check for sub-struct validity
  }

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
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ProbeMetaDataStandardSchemeFactory implements SchemeFactory {
    public ProbeMetaDataStandardScheme getScheme() {
      return new ProbeMetaDataStandardScheme();
    }
  }

  private static class ProbeMetaDataStandardScheme extends StandardScheme<ProbeMetaData> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ProbeMetaData struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // PROBE_UID
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.probeUid = iprot.readI64();
              struct.setProbeUidIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PROBE_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.probeName = iprot.readString();
              struct.setProbeNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // PROBE_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.probeType = iprot.readByte();
              struct.setProbeTypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // PROBE_HOST
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.probeHost = iprot.readString();
              struct.setProbeHostIsSet(true);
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
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, ProbeMetaData struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(PROBE_UID_FIELD_DESC);
      oprot.writeI64(struct.probeUid);
      oprot.writeFieldEnd();
      if (struct.probeName != null) {
        oprot.writeFieldBegin(PROBE_NAME_FIELD_DESC);
        oprot.writeString(struct.probeName);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(PROBE_TYPE_FIELD_DESC);
      oprot.writeByte(struct.probeType);
      oprot.writeFieldEnd();
      if (struct.probeHost != null) {
        if (struct.isSetProbeHost()) {
          oprot.writeFieldBegin(PROBE_HOST_FIELD_DESC);
          oprot.writeString(struct.probeHost);
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ProbeMetaDataTupleSchemeFactory implements SchemeFactory {
    public ProbeMetaDataTupleScheme getScheme() {
      return new ProbeMetaDataTupleScheme();
    }
  }

  private static class ProbeMetaDataTupleScheme extends TupleScheme<ProbeMetaData> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ProbeMetaData struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetProbeUid()) {
        optionals.set(0);
      }
      if (struct.isSetProbeName()) {
        optionals.set(1);
      }
      if (struct.isSetProbeType()) {
        optionals.set(2);
      }
      if (struct.isSetProbeHost()) {
        optionals.set(3);
      }
      oprot.writeBitSet(optionals, 4);
      if (struct.isSetProbeUid()) {
        oprot.writeI64(struct.probeUid);
      }
      if (struct.isSetProbeName()) {
        oprot.writeString(struct.probeName);
      }
      if (struct.isSetProbeType()) {
        oprot.writeByte(struct.probeType);
      }
      if (struct.isSetProbeHost()) {
        oprot.writeString(struct.probeHost);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ProbeMetaData struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(4);
      if (incoming.get(0)) {
        struct.probeUid = iprot.readI64();
        struct.setProbeUidIsSet(true);
      }
      if (incoming.get(1)) {
        struct.probeName = iprot.readString();
        struct.setProbeNameIsSet(true);
      }
      if (incoming.get(2)) {
        struct.probeType = iprot.readByte();
        struct.setProbeTypeIsSet(true);
      }
      if (incoming.get(3)) {
        struct.probeHost = iprot.readString();
        struct.setProbeHostIsSet(true);
      }
    }
  }

}
