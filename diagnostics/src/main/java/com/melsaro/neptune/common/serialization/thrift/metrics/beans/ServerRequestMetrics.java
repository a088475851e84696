package com.melsaro.neptune.common.serialization.thrift.metrics.beans;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * The metrics of one server request over a period: external metrics aggregate the top-level
 * transactions and internal metrics the others.
 */
public class ServerRequestMetrics implements org.apache.thrift.TBase<ServerRequestMetrics, ServerRequestMetrics._Fields>, java.io.Serializable, Cloneable, Comparable<ServerRequestMetrics> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ServerRequestMetrics");

  private static final org.apache.thrift.protocol.TField SR_META_DATA_FIELD_DESC = new org.apache.thrift.protocol.TField("srMetaData", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.thrift.protocol.TField EXTERNAL_METRICS_FIELD_DESC = new org.apache.thrift.protocol.TField("externalMetrics", org.apache.thrift.protocol.TType.STRUCT, (short)2);
  private static final org.apache.thrift.protocol.TField INTERNAL_METRICS_FIELD_DESC = new org.apache.thrift.protocol.TField("internalMetrics", org.apache.thrift.protocol.TType.STRUCT, (short)3);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ServerRequestMetricsStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ServerRequestMetricsTupleSchemeFactory());
  }

  private ServerRequestMetaData srMetaData; // required
  private MetricsAgg externalMetrics; // required
  private MetricsAgg internalMetrics; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    SR_META_DATA((short)1, "srMetaData"),
    EXTERNAL_METRICS((short)2, "externalMetrics"),
    INTERNAL_METRICS((short)3, "internalMetrics");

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
        case 1: // SR_META_DATA
          return SR_META_DATA;
        case 2: // EXTERNAL_METRICS
          return EXTERNAL_METRICS;
        case 3: // INTERNAL_METRICS
          return INTERNAL_METRICS;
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
    tmpMap.put(_Fields.SR_META_DATA, new FieldMetaData("srMetaData", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ServerRequestMetaData.class)));
    tmpMap.put(_Fields.EXTERNAL_METRICS, new FieldMetaData("externalMetrics", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, MetricsAgg.class)));
    tmpMap.put(_Fields.INTERNAL_METRICS, new FieldMetaData("internalMetrics", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, MetricsAgg.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ServerRequestMetrics.class, metaDataMap);
  }

  public ServerRequestMetrics() {
  }

  public ServerRequestMetrics(
    ServerRequestMetaData srMetaData,
    MetricsAgg externalMetrics,
    MetricsAgg internalMetrics)
  {
    this();
    this.srMetaData = srMetaData;
    this.externalMetrics = externalMetrics;
    this.internalMetrics = internalMetrics;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ServerRequestMetrics(ServerRequestMetrics other) {
    if (other.isSetSrMetaData()) {
      this.srMetaData = new ServerRequestMetaData(other.srMetaData);
    }
    if (other.isSetExternalMetrics()) {
      this.externalMetrics = new MetricsAgg(other.externalMetrics);
    }
    if (other.isSetInternalMetrics()) {
      this.internalMetrics = new MetricsAgg(other.internalMetrics);
    }
  }

  public ServerRequestMetrics deepCopy() {
    return new ServerRequestMetrics(this);
  }

  @Override
  public void clear() {
    this.srMetaData = null;
    this.externalMetrics = null;
    this.internalMetrics = null;
  }

  public ServerRequestMetaData getSrMetaData() {
    return this.srMetaData;
  }

  public void setSrMetaData(ServerRequestMetaData srMetaData) {
    this.srMetaData = srMetaData;
  }

  public void unsetSrMetaData() {
    this.srMetaData = null;
  }

  /** Returns true if field srMetaData is set (has been assigned a value) and false otherwise */
  public boolean isSetSrMetaData() {
    return this.srMetaData != null;
  }

  public void setSrMetaDataIsSet(boolean value) {
    if (!value) {
      this.srMetaData = null;
    }
  }

  public MetricsAgg getExternalMetrics() {
    return this.externalMetrics;
  }

  public void setExternalMetrics(MetricsAgg externalMetrics) {
    this.externalMetrics = externalMetrics;
  }

  public void unsetExternalMetrics() {
    this.externalMetrics = null;
  }

  /** Returns true if field externalMetrics is set (has been assigned a value) and false otherwise */
  public boolean isSetExternalMetrics() {
    return this.externalMetrics != null;
  }

  public void setExternalMetricsIsSet(boolean value) {
    if (!value) {
      this.externalMetrics = null;
    }
  }

  public MetricsAgg getInternalMetrics() {
    return this.internalMetrics;
  }

  public void setInternalMetrics(MetricsAgg internalMetrics) {
    this.internalMetrics = internalMetrics;
  }

  public void unsetInternalMetrics() {
    this.internalMetrics = null;
  }

  /** Returns true if field internalMetrics is set (has been assigned a value) and false otherwise */
  public boolean isSetInternalMetrics() {
    return this.internalMetrics != null;
  }

  public void setInternalMetricsIsSet(boolean value) {
    if (!value) {
      this.internalMetrics = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SR_META_DATA:
      if (value == null) {
        unsetSrMetaData();
      } else {
        setSrMetaData((ServerRequestMetaData)value);
      }
      break;

    case EXTERNAL_METRICS:
      if (value == null) {
        unsetExternalMetrics();
      } else {
        setExternalMetrics((MetricsAgg)value);
      }
      break;

    case INTERNAL_METRICS:
      if (value == null) {
        unsetInternalMetrics();
      } else {
        setInternalMetrics((MetricsAgg)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SR_META_DATA:
      return getSrMetaData();

    case EXTERNAL_METRICS:
      return getExternalMetrics();

    case INTERNAL_METRICS:
      return getInternalMetrics();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SR_META_DATA:
      return isSetSrMetaData();
    case EXTERNAL_METRICS:
      return isSetExternalMetrics();
    case INTERNAL_METRICS:
      return isSetInternalMetrics();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ServerRequestMetrics)
      return this.equals((ServerRequestMetrics)that);
    return false;
  }

  public boolean equals(ServerRequestMetrics that) {
    if (that == null)
      return false;

    boolean this_present_srMetaData = true && this.isSetSrMetaData();
    boolean that_present_srMetaData = true && that.isSetSrMetaData();
    if (this_present_srMetaData || that_present_srMetaData) {
      if (!(this_present_srMetaData && that_present_srMetaData))
        return false;
      if (!this.srMetaData.equals(that.srMetaData))
        return false;
    }

    boolean this_present_externalMetrics = true && this.isSetExternalMetrics();
    boolean that_present_externalMetrics = true && that.isSetExternalMetrics();
    if (this_present_externalMetrics || that_present_externalMetrics) {
      if (!(this_present_externalMetrics && that_present_externalMetrics))
        return false;
      if (!this.externalMetrics.equals(that.externalMetrics))
        return false;
    }

    boolean this_present_internalMetrics = true && this.isSetInternalMetrics();
    boolean that_present_internalMetrics = true && that.isSetInternalMetrics();
    if (this_present_internalMetrics || that_present_internalMetrics) {
      if (!(this_present_internalMetrics && that_present_internalMetrics))
        return false;
      if (!this.internalMetrics.equals(that.internalMetrics))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_srMetaData = true && (isSetSrMetaData());
    list.add(present_srMetaData);
    if (present_srMetaData)
      list.add(srMetaData);

    boolean present_externalMetrics = true && (isSetExternalMetrics());
    list.add(present_externalMetrics);
    if (present_externalMetrics)
      list.add(externalMetrics);

    boolean present_internalMetrics = true && (isSetInternalMetrics());
    list.add(present_internalMetrics);
    if (present_internalMetrics)
      list.add(internalMetrics);

    return list.hashCode();
  }

  @Override
  public int compareTo(ServerRequestMetrics other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetSrMetaData()).compareTo(other.isSetSrMetaData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrMetaData()) {
      lastComparison = TBaseHelper.compareTo(this.srMetaData, other.srMetaData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExternalMetrics()).compareTo(other.isSetExternalMetrics());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExternalMetrics()) {
      lastComparison = TBaseHelper.compareTo(this.externalMetrics, other.externalMetrics);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInternalMetrics()).compareTo(other.isSetInternalMetrics());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInternalMetrics()) {
      lastComparison = TBaseHelper.compareTo(this.internalMetrics, other.internalMetrics);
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
    StringBuilder sb = new StringBuilder("ServerRequestMetrics(");
    boolean first = true;

    sb.append("srMetaData:");
    if (this.srMetaData == null) {
      sb.append("null");
    } else {
      sb.append(this.srMetaData);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("externalMetrics:");
    if (this.externalMetrics == null) {
      sb.append("null");
    } else {
      sb.append(this.externalMetrics);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("internalMetrics:");
    if (this.internalMetrics == null) {
      sb.append("null");
    } else {
      sb.append(this.internalMetrics);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    // check for sub-struct validity
    if (srMetaData != null) {
      srMetaData.validate();
    }
    if (externalMetrics != null) {
      externalMetrics.validate();
    }
    if (internalMetrics != null) {
      internalMetrics.validate();
    }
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
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ServerRequestMetricsStandardSchemeFactory implements SchemeFactory {
    public ServerRequestMetricsStandardScheme getScheme() {
      return new ServerRequestMetricsStandardScheme();
    }
  }

  private static class ServerRequestMetricsStandardScheme extends StandardScheme<ServerRequestMetrics> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ServerRequestMetrics struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // SR_META_DATA
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.srMetaData = new ServerRequestMetaData();
              struct.srMetaData.read(iprot);
              struct.setSrMetaDataIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // EXTERNAL_METRICS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.externalMetrics = new MetricsAgg();
              struct.externalMetrics.read(iprot);
              struct.setExternalMetricsIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // INTERNAL_METRICS
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.internalMetrics = new MetricsAgg();
              struct.internalMetrics.read(iprot);
              struct.setInternalMetricsIsSet(true);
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

    public void write(org.apache.thrift.protocol.TProtocol oprot, ServerRequestMetrics struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.srMetaData != null) {
        oprot.writeFieldBegin(SR_META_DATA_FIELD_DESC);
        struct.srMetaData.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.externalMetrics != null) {
        oprot.writeFieldBegin(EXTERNAL_METRICS_FIELD_DESC);
        struct.externalMetrics.write(oprot);
        oprot.writeFieldEnd();
      }
      if (struct.internalMetrics != null) {
        oprot.writeFieldBegin(INTERNAL_METRICS_FIELD_DESC);
        struct.internalMetrics.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ServerRequestMetricsTupleSchemeFactory implements SchemeFactory {
    public ServerRequestMetricsTupleScheme getScheme() {
      return new ServerRequestMetricsTupleScheme();
    }
  }

  private static class ServerRequestMetricsTupleScheme extends TupleScheme<ServerRequestMetrics> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ServerRequestMetrics struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetSrMetaData()) {
        optionals.set(0);
      }
      if (struct.isSetExternalMetrics()) {
        optionals.set(1);
      }
      if (struct.isSetInternalMetrics()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetSrMetaData()) {
        struct.srMetaData.write(oprot);
      }
      if (struct.isSetExternalMetrics()) {
        struct.externalMetrics.write(oprot);
      }
      if (struct.isSetInternalMetrics()) {
        struct.internalMetrics.write(oprot);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ServerRequestMetrics struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.srMetaData = new ServerRequestMetaData();
        struct.srMetaData.read(iprot);
        struct.setSrMetaDataIsSet(true);
      }
      if (incoming.get(1)) {
        struct.externalMetrics = new MetricsAgg();
        struct.externalMetrics.read(iprot);
        struct.setExternalMetricsIsSet(true);
      }
      if (incoming.get(2)) {
        struct.internalMetrics = new MetricsAgg();
        struct.internalMetrics.read(iprot);
        struct.setInternalMetricsIsSet(true);
      }
    }
  }

}
