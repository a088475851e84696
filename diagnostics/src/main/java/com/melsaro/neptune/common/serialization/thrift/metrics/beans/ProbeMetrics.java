package com.melsaro.neptune.common.serialization.thrift.metrics.beans;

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
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * The server request metrics one probe gathered in the period that starts at timestamp.
 */
public class ProbeMetrics implements org.apache.thrift.TBase<ProbeMetrics, ProbeMetrics._Fields>, java.io.Serializable, Cloneable, Comparable<ProbeMetrics> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ProbeMetrics");

  private static final org.apache.thrift.protocol.TField PROBE_META_DATA_FIELD_DESC = new org.apache.thrift.protocol.TField("probeMetaData", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.thrift.protocol.TField TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("timestamp", org.apache.thrift.protocol.TType.I64, (short)2);
  private static final org.apache.thrift.protocol.TField SERVER_REQUESTS_LIST_FIELD_DESC = new org.apache.thrift.protocol.TField("serverRequestsList", org.apache.thrift.protocol.TType.LIST, (short)3);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ProbeMetricsStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ProbeMetricsTupleSchemeFactory());
  }

  private ProbeMetaData probeMetaData; // required
  private long timestamp; // required
  private List<ServerRequestMetrics> serverRequestsList; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    PROBE_META_DATA((short)1, "probeMetaData"),
    TIMESTAMP((short)2, "timestamp"),
    SERVER_REQUESTS_LIST((short)3, "serverRequestsList");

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
        case 1: // PROBE_META_DATA
          return PROBE_META_DATA;
        case 2: // TIMESTAMP
          return TIMESTAMP;
        case 3: // SERVER_REQUESTS_LIST
          return SERVER_REQUESTS_LIST;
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
  private static final int __TIMESTAMP_ISSET_ID = 0;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.PROBE_META_DATA, new FieldMetaData("probeMetaData", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ProbeMetaData.class)));
    tmpMap.put(_Fields.TIMESTAMP, new FieldMetaData("timestamp", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.SERVER_REQUESTS_LIST, new FieldMetaData("serverRequestsList", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ServerRequestMetrics.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ProbeMetrics.class, metaDataMap);
  }

  public ProbeMetrics() {
  }

  public ProbeMetrics(
    ProbeMetaData probeMetaData,
    long timestamp,
    List<ServerRequestMetrics> serverRequestsList)
  {
    this();
    this.probeMetaData = probeMetaData;
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    this.serverRequestsList = serverRequestsList;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ProbeMetrics(ProbeMetrics other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetProbeMetaData()) {
      this.probeMetaData = new ProbeMetaData(other.probeMetaData);
    }
    this.timestamp = other.timestamp;
    if (other.isSetServerRequestsList()) {
      List<ServerRequestMetrics> __this__serverRequestsList = new ArrayList<ServerRequestMetrics>(other.serverRequestsList.size());
      for (ServerRequestMetrics other_element : other.serverRequestsList) {
        __this__serverRequestsList.add(new ServerRequestMetrics(other_element));
      }
      this.serverRequestsList = __this__serverRequestsList;
    }
  }

  public ProbeMetrics deepCopy() {
    return new ProbeMetrics(this);
  }

  @Override
  public void clear() {
    this.probeMetaData = null;
    setTimestampIsSet(false);
    this.timestamp = 0;
    this.serverRequestsList = null;
  }

  public ProbeMetaData getProbeMetaData() {
    return this.probeMetaData;
  }

  public void setProbeMetaData(ProbeMetaData probeMetaData) {
    this.probeMetaData = probeMetaData;
  }

  public void unsetProbeMetaData() {
    this.probeMetaData = null;
  }

  /** Returns true if field probeMetaData is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeMetaData() {
    return this.probeMetaData != null;
  }

  public void setProbeMetaDataIsSet(boolean value) {
    if (!value) {
      this.probeMetaData = null;
    }
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
  }

  public void unsetTimestamp() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return EncodingUtils.testBit(__isset_bitfield, __TIMESTAMP_ISSET_ID);
  }

  public void setTimestampIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TIMESTAMP_ISSET_ID, value);
  }

  public int getServerRequestsListSize() {
    return (this.serverRequestsList == null) ? 0 : this.serverRequestsList.size();
  }

  public Iterator<ServerRequestMetrics> getServerRequestsListIterator() {
    return (this.serverRequestsList == null) ? null : this.serverRequestsList.iterator();
  }

  public void addToServerRequestsList(ServerRequestMetrics elem) {
    if (this.serverRequestsList == null) {
      this.serverRequestsList = new ArrayList<ServerRequestMetrics>();
    }
    this.serverRequestsList.add(elem);
  }

  public List<ServerRequestMetrics> getServerRequestsList() {
    return this.serverRequestsList;
  }

  public void setServerRequestsList(List<ServerRequestMetrics> serverRequestsList) {
    this.serverRequestsList = serverRequestsList;
  }

  public void unsetServerRequestsList() {
    this.serverRequestsList = null;
  }

  /** Returns true if field serverRequestsList is set (has been assigned a value) and false otherwise */
  public boolean isSetServerRequestsList() {
    return this.serverRequestsList != null;
  }

  public void setServerRequestsListIsSet(boolean value) {
    if (!value) {
      this.serverRequestsList = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PROBE_META_DATA:
      if (value == null) {
        unsetProbeMetaData();
      } else {
        setProbeMetaData((ProbeMetaData)value);
      }
      break;

    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        setTimestamp((Long)value);
      }
      break;

    case SERVER_REQUESTS_LIST:
      if (value == null) {
        unsetServerRequestsList();
      } else {
        setServerRequestsList((List<ServerRequestMetrics>)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PROBE_META_DATA:
      return getProbeMetaData();

    case TIMESTAMP:
      return Long.valueOf(getTimestamp());

    case SERVER_REQUESTS_LIST:
      return getServerRequestsList();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PROBE_META_DATA:
      return isSetProbeMetaData();
    case TIMESTAMP:
      return isSetTimestamp();
    case SERVER_REQUESTS_LIST:
      return isSetServerRequestsList();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ProbeMetrics)
      return this.equals((ProbeMetrics)that);
    return false;
  }

  public boolean equals(ProbeMetrics that) {
    if (that == null)
      return false;

    boolean this_present_probeMetaData = true && this.isSetProbeMetaData();
    boolean that_present_probeMetaData = true && that.isSetProbeMetaData();
    if (this_present_probeMetaData || that_present_probeMetaData) {
      if (!(this_present_probeMetaData && that_present_probeMetaData))
        return false;
      if (!this.probeMetaData.equals(that.probeMetaData))
        return false;
    }

    boolean this_present_timestamp = true;
    boolean that_present_timestamp = true;
    if (this_present_timestamp || that_present_timestamp) {
      if (!(this_present_timestamp && that_present_timestamp))
        return false;
      if (this.timestamp != that.timestamp)
        return false;
    }

    boolean this_present_serverRequestsList = true && this.isSetServerRequestsList();
    boolean that_present_serverRequestsList = true && that.isSetServerRequestsList();
    if (this_present_serverRequestsList || that_present_serverRequestsList) {
      if (!(this_present_serverRequestsList && that_present_serverRequestsList))
        return false;
      if (!this.serverRequestsList.equals(that.serverRequestsList))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_probeMetaData = true && (isSetProbeMetaData());
    list.add(present_probeMetaData);
    if (present_probeMetaData)
      list.add(probeMetaData);

    boolean present_timestamp = true;
    list.add(present_timestamp);
    if (present_timestamp)
      list.add(timestamp);

    boolean present_serverRequestsList = true && (isSetServerRequestsList());
    list.add(present_serverRequestsList);
    if (present_serverRequestsList)
      list.add(serverRequestsList);

    return list.hashCode();
  }

  @Override
  public int compareTo(ProbeMetrics other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetProbeMetaData()).compareTo(other.isSetProbeMetaData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeMetaData()) {
      lastComparison = TBaseHelper.compareTo(this.probeMetaData, other.probeMetaData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(other.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTimestamp()) {
      lastComparison = TBaseHelper.compareTo(this.timestamp, other.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerRequestsList()).compareTo(other.isSetServerRequestsList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerRequestsList()) {
      lastComparison = TBaseHelper.compareTo(this.serverRequestsList, other.serverRequestsList);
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
    StringBuilder sb = new StringBuilder("ProbeMetrics(");
    boolean first = true;

    sb.append("probeMetaData:");
    if (this.probeMetaData == null) {
      sb.append("null");
    } else {
      sb.append(this.probeMetaData);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("timestamp:");
    sb.append(this.timestamp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("serverRequestsList:");
    if (this.serverRequestsList == null) {
      sb.append("null");
    } else {
      sb.append(this.serverRequestsList);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws org.apache.thrift.TException {
    // check for required fields
    // check for sub-struct validity
    if (probeMetaData != null) {
      probeMetaData.validate();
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
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ProbeMetricsStandardSchemeFactory implements SchemeFactory {
    public ProbeMetricsStandardScheme getScheme() {
      return new ProbeMetricsStandardScheme();
    }
  }

  private static class ProbeMetricsStandardScheme extends StandardScheme<ProbeMetrics> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ProbeMetrics struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // PROBE_META_DATA
            if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
              struct.probeMetaData = new ProbeMetaData();
              struct.probeMetaData.read(iprot);
              struct.setProbeMetaDataIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // TIMESTAMP
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.timestamp = iprot.readI64();
              struct.setTimestampIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SERVER_REQUESTS_LIST
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list1 = iprot.readListBegin();
                struct.serverRequestsList = new ArrayList<ServerRequestMetrics>(_list1.size);
                ServerRequestMetrics _elem2;
                for (int _i3 = 0; _i3 < _list1.size; ++_i3)
                {
                  _elem2 = new ServerRequestMetrics();
                  _elem2.read(iprot);
                  struct.serverRequestsList.add(_elem2);
                }
                iprot.readListEnd();
              }
              struct.setServerRequestsListIsSet(true);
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

    public void write(org.apache.thrift.protocol.TProtocol oprot, ProbeMetrics struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.probeMetaData != null) {
        oprot.writeFieldBegin(PROBE_META_DATA_FIELD_DESC);
        struct.probeMetaData.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
      oprot.writeI64(struct.timestamp);
      oprot.writeFieldEnd();
      if (struct.serverRequestsList != null) {
        oprot.writeFieldBegin(SERVER_REQUESTS_LIST_FIELD_DESC);
        {
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.serverRequestsList.size()));
          for (ServerRequestMetrics _iter4 : struct.serverRequestsList)
          {
            _iter4.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ProbeMetricsTupleSchemeFactory implements SchemeFactory {
    public ProbeMetricsTupleScheme getScheme() {
      return new ProbeMetricsTupleScheme();
    }
  }

  private static class ProbeMetricsTupleScheme extends TupleScheme<ProbeMetrics> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ProbeMetrics struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetProbeMetaData()) {
        optionals.set(0);
      }
      if (struct.isSetTimestamp()) {
        optionals.set(1);
      }
      if (struct.isSetServerRequestsList()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetProbeMetaData()) {
        struct.probeMetaData.write(oprot);
      }
      if (struct.isSetTimestamp()) {
        oprot.writeI64(struct.timestamp);
      }
      if (struct.isSetServerRequestsList()) {
        {
          oprot.writeI32(struct.serverRequestsList.size());
          for (ServerRequestMetrics _iter5 : struct.serverRequestsList)
          {
            _iter5.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ProbeMetrics struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.probeMetaData = new ProbeMetaData();
        struct.probeMetaData.read(iprot);
        struct.setProbeMetaDataIsSet(true);
      }
      if (incoming.get(1)) {
        struct.timestamp = iprot.readI64();
        struct.setTimestampIsSet(true);
      }
      if (incoming.get(2)) {
        {
          org.apache.thrift.protocol.TList _list6 = new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, iprot.readI32());
          struct.serverRequestsList = new ArrayList<ServerRequestMetrics>(_list6.size);
          ServerRequestMetrics _elem7;
          for (int _i8 = 0; _i8 < _list6.size; ++_i8)
          {
            _elem7 = new ServerRequestMetrics();
            _elem7.read(iprot);
            struct.serverRequestsList.add(_elem7);
          }
        }
        struct.setServerRequestsListIsSet(true);
      }
    }
  }

}
