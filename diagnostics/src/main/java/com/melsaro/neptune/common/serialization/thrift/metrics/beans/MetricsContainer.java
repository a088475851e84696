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

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * The metrics of every probe for one period; the unit the metrics stream carries.
 */
public class MetricsContainer implements org.apache.thrift.TBase<MetricsContainer, MetricsContainer._Fields>, java.io.Serializable, Cloneable, Comparable<MetricsContainer> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("MetricsContainer");

  private static final org.apache.thrift.protocol.TField PROBE_METRICS_CONTAINER_FIELD_DESC = new org.apache.thrift.protocol.TField("probeMetricsContainer", org.apache.thrift.protocol.TType.LIST, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new MetricsContainerStandardSchemeFactory());
    schemes.put(TupleScheme.class, new MetricsContainerTupleSchemeFactory());
  }

  private List<ProbeMetrics> probeMetricsContainer; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    PROBE_METRICS_CONTAINER((short)1, "probeMetricsContainer");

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
        case 1: // PROBE_METRICS_CONTAINER
          return PROBE_METRICS_CONTAINER;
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
    tmpMap.put(_Fields.PROBE_METRICS_CONTAINER, new FieldMetaData("probeMetricsContainer", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ProbeMetrics.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(MetricsContainer.class, metaDataMap);
  }

  public MetricsContainer() {
  }

  public MetricsContainer(
    List<ProbeMetrics> probeMetricsContainer)
  {
    this();
    this.probeMetricsContainer = probeMetricsContainer;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public MetricsContainer(MetricsContainer other) {
    if (other.isSetProbeMetricsContainer()) {
      List<ProbeMetrics> __this__probeMetricsContainer = new ArrayList<ProbeMetrics>(other.probeMetricsContainer.size());
      for (ProbeMetrics other_element : other.probeMetricsContainer) {
        __this__probeMetricsContainer.add(new ProbeMetrics(other_element));
      }
      this.probeMetricsContainer = __this__probeMetricsContainer;
    }
  }

  public MetricsContainer deepCopy() {
    return new MetricsContainer(this);
  }

  @Override
  public void clear() {
    this.probeMetricsContainer = null;
  }

  public int getProbeMetricsContainerSize() {
    return (this.probeMetricsContainer == null) ? 0 : this.probeMetricsContainer.size();
  }

  public Iterator<ProbeMetrics> getProbeMetricsContainerIterator() {
    return (this.probeMetricsContainer == null) ? null : this.probeMetricsContainer.iterator();
  }

  public void addToProbeMetricsContainer(ProbeMetrics elem) {
    if (this.probeMetricsContainer == null) {
      this.probeMetricsContainer = new ArrayList<ProbeMetrics>();
    }
    this.probeMetricsContainer.add(elem);
  }

  public List<ProbeMetrics> getProbeMetricsContainer() {
    return this.probeMetricsContainer;
  }

  public void setProbeMetricsContainer(List<ProbeMetrics> probeMetricsContainer) {
    this.probeMetricsContainer = probeMetricsContainer;
  }

  public void unsetProbeMetricsContainer() {
    this.probeMetricsContainer = null;
  }

  /** Returns true if field probeMetricsContainer is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeMetricsContainer() {
    return this.probeMetricsContainer != null;
  }

  public void setProbeMetricsContainerIsSet(boolean value) {
    if (!value) {
      this.probeMetricsContainer = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PROBE_METRICS_CONTAINER:
      if (value == null) {
        unsetProbeMetricsContainer();
      } else {
        setProbeMetricsContainer((List<ProbeMetrics>)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PROBE_METRICS_CONTAINER:
      return getProbeMetricsContainer();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PROBE_METRICS_CONTAINER:
      return isSetProbeMetricsContainer();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof MetricsContainer)
      return this.equals((MetricsContainer)that);
    return false;
  }

  public boolean equals(MetricsContainer that) {
    if (that == null)
      return false;

    boolean this_present_probeMetricsContainer = true && this.isSetProbeMetricsContainer();
    boolean that_present_probeMetricsContainer = true && that.isSetProbeMetricsContainer();
    if (this_present_probeMetricsContainer || that_present_probeMetricsContainer) {
      if (!(this_present_probeMetricsContainer && that_present_probeMetricsContainer))
        return false;
      if (!this.probeMetricsContainer.equals(that.probeMetricsContainer))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_probeMetricsContainer = true && (isSetProbeMetricsContainer());
    list.add(present_probeMetricsContainer);
    if (present_probeMetricsContainer)
      list.add(probeMetricsContainer);

    return list.hashCode();
  }

  @Override
  public int compareTo(MetricsContainer other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetProbeMetricsContainer()).compareTo(other.isSetProbeMetricsContainer());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeMetricsContainer()) {
      lastComparison = TBaseHelper.compareTo(this.probeMetricsContainer, other.probeMetricsContainer);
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
    StringBuilder sb = new StringBuilder("MetricsContainer(");
    boolean first = true;

    sb.append("probeMetricsContainer:");
    if (this.probeMetricsContainer == null) {
      sb.append("null");
    } else {
      sb.append(this.probeMetricsContainer);
    }
    first = false;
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
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class MetricsContainerStandardSchemeFactory implements SchemeFactory {
    public MetricsContainerStandardScheme getScheme() {
      return new MetricsContainerStandardScheme();
    }
  }

  private static class MetricsContainerStandardScheme extends StandardScheme<MetricsContainer> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, MetricsContainer struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // PROBE_METRICS_CONTAINER
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list1 = iprot.readListBegin();
                struct.probeMetricsContainer = new ArrayList<ProbeMetrics>(_list1.size);
                ProbeMetrics _elem2;
                for (int _i3 = 0; _i3 < _list1.size; ++_i3)
                {
                  _elem2 = new ProbeMetrics();
                  _elem2.read(iprot);
                  struct.probeMetricsContainer.add(_elem2);
                }
                iprot.readListEnd();
              }
              struct.setProbeMetricsContainerIsSet(true);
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

    public void write(org.apache.thrift.protocol.TProtocol oprot, MetricsContainer struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.probeMetricsContainer != null) {
        oprot.writeFieldBegin(PROBE_METRICS_CONTAINER_FIELD_DESC);
        {
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, struct.probeMetricsContainer.size()));
          for (ProbeMetrics _iter4 : struct.probeMetricsContainer)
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

  private static class MetricsContainerTupleSchemeFactory implements SchemeFactory {
    public MetricsContainerTupleScheme getScheme() {
      return new MetricsContainerTupleScheme();
    }
  }

  private static class MetricsContainerTupleScheme extends TupleScheme<MetricsContainer> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, MetricsContainer struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetProbeMetricsContainer()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetProbeMetricsContainer()) {
        {
          oprot.writeI32(struct.probeMetricsContainer.size());
          for (ProbeMetrics _iter5 : struct.probeMetricsContainer)
          {
            _iter5.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, MetricsContainer struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        {
          org.apache.thrift.protocol.TList _list6 = new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, iprot.readI32());
          struct.probeMetricsContainer = new ArrayList<ProbeMetrics>(_list6.size);
          ProbeMetrics _elem7;
          for (int _i8 = 0; _i8 < _list6.size; ++_i8)
          {
            _elem7 = new ProbeMetrics();
            _elem7.read(iprot);
            struct.probeMetricsContainer.add(_elem7);
          }
        }
        struct.setProbeMetricsContainerIsSet(true);
      }
    }
  }

}
