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
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Identifies a server request: its id, display name, fragment type and, when known, its URI and
 * attributes such as the web service name, operation, port and namespace.
 */
public class ServerRequestMetaData implements org.apache.thrift.TBase<ServerRequestMetaData, ServerRequestMetaData._Fields>, java.io.Serializable, Cloneable, Comparable<ServerRequestMetaData> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("ServerRequestMetaData");

  private static final org.apache.thrift.protocol.TField SR_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("srId", org.apache.thrift.protocol.TType.I64, (short)1);
  private static final org.apache.thrift.protocol.TField SR_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("srName", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField SR_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("srType", org.apache.thrift.protocol.TType.BYTE, (short)3);
  private static final org.apache.thrift.protocol.TField SR_URI_FIELD_DESC = new org.apache.thrift.protocol.TField("srURI", org.apache.thrift.protocol.TType.STRING, (short)4);
  private static final org.apache.thrift.protocol.TField ATTRIBUTES_FIELD_DESC = new org.apache.thrift.protocol.TField("attributes", org.apache.thrift.protocol.TType.MAP, (short)5);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ServerRequestMetaDataStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ServerRequestMetaDataTupleSchemeFactory());
  }

  private long srId; // required
  private String srName; // required
  private byte srType; // required
  private String srURI; // optional
  private Map<String,String> attributes; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    SR_ID((short)1, "srId"),
    SR_NAME((short)2, "srName"),
    SR_TYPE((short)3, "srType"),
    SR_URI((short)4, "srURI"),
    ATTRIBUTES((short)5, "attributes");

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
        case 1: // SR_ID
          return SR_ID;
        case 2: // SR_NAME
          return SR_NAME;
        case 3: // SR_TYPE
          return SR_TYPE;
        case 4: // SR_URI
          return SR_URI;
        case 5: // ATTRIBUTES
          return ATTRIBUTES;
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
  private static final int __SRID_ISSET_ID = 0;
  private static final int __SRTYPE_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.SR_URI,_Fields.ATTRIBUTES};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SR_ID, new FieldMetaData("srId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.SR_NAME, new FieldMetaData("srName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.SR_TYPE, new FieldMetaData("srType", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.BYTE)));
    tmpMap.put(_Fields.SR_URI, new FieldMetaData("srURI", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.ATTRIBUTES, new FieldMetaData("attributes", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new MapMetaData(org.apache.thrift.protocol.TType.MAP, 
            new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING), 
            new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ServerRequestMetaData.class, metaDataMap);
  }

  public ServerRequestMetaData() {
  }

  public ServerRequestMetaData(
    long srId,
    String srName,
    byte srType)
  {
    this();
    this.srId = srId;
    setSrIdIsSet(true);
    this.srName = srName;
    this.srType = srType;
    setSrTypeIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ServerRequestMetaData(ServerRequestMetaData other) {
    __isset_bitfield = other.__isset_bitfield;
    this.srId = other.srId;
    if (other.isSetSrName()) {
      this.srName = other.srName;
    }
    this.srType = other.srType;
    if (other.isSetSrURI()) {
      this.srURI = other.srURI;
    }
    if (other.isSetAttributes()) {
      Map<String,String> __this__attributes = new HashMap<String,String>(other.attributes);
      this.attributes = __this__attributes;
    }
  }

  public ServerRequestMetaData deepCopy() {
    return new ServerRequestMetaData(this);
  }

  @Override
  public void clear() {
    setSrIdIsSet(false);
    this.srId = 0;
    this.srName = null;
    setSrTypeIsSet(false);
    this.srType = 0;
    this.srURI = null;
    this.attributes = null;
  }

  public long getSrId() {
    return this.srId;
  }

  public void setSrId(long srId) {
    this.srId = srId;
    setSrIdIsSet(true);
  }

  public void unsetSrId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SRID_ISSET_ID);
  }

  /** Returns true if field srId is set (has been assigned a value) and false otherwise */
  public boolean isSetSrId() {
    return EncodingUtils.testBit(__isset_bitfield, __SRID_ISSET_ID);
  }

  public void setSrIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SRID_ISSET_ID, value);
  }

  public String getSrName() {
    return this.srName;
  }

  public void setSrName(String srName) {
    this.srName = srName;
  }

  public void unsetSrName() {
    this.srName = null;
  }

  /** Returns true if field srName is set (has been assigned a value) and false otherwise */
  public boolean isSetSrName() {
    return this.srName != null;
  }

  public void setSrNameIsSet(boolean value) {
    if (!value) {
      this.srName = null;
    }
  }

  public byte getSrType() {
    return this.srType;
  }

  public void setSrType(byte srType) {
    this.srType = srType;
    setSrTypeIsSet(true);
  }

  public void unsetSrType() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SRTYPE_ISSET_ID);
  }

  /** Returns true if field srType is set (has been assigned a value) and false otherwise */
  public boolean isSetSrType() {
    return EncodingUtils.testBit(__isset_bitfield, __SRTYPE_ISSET_ID);
  }

  public void setSrTypeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SRTYPE_ISSET_ID, value);
  }

  public String getSrURI() {
    return this.srURI;
  }

  public void setSrURI(String srURI) {
    this.srURI = srURI;
  }

  public void unsetSrURI() {
    this.srURI = null;
  }

  /** Returns true if field srURI is set (has been assigned a value) and false otherwise */
  public boolean isSetSrURI() {
    return this.srURI != null;
  }

  public void setSrURIIsSet(boolean value) {
    if (!value) {
      this.srURI = null;
    }
  }

  public int getAttributesSize() {
    return (this.attributes == null) ? 0 : this.attributes.size();
  }

  public void putToAttributes(String key, String val) {
    if (this.attributes == null) {
      this.attributes = new HashMap<String,String>();
    }
    this.attributes.put(key, val);
  }

  public Map<String,String> getAttributes() {
    return this.attributes;
  }

  public void setAttributes(Map<String,String> attributes) {
    this.attributes = attributes;
  }

  public void unsetAttributes() {
    this.attributes = null;
  }

  /** Returns true if field attributes is set (has been assigned a value) and false otherwise */
  public boolean isSetAttributes() {
    return this.attributes != null;
  }

  public void setAttributesIsSet(boolean value) {
    if (!value) {
      this.attributes = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SR_ID:
      if (value == null) {
        unsetSrId();
      } else {
        setSrId((Long)value);
      }
      break;

    case SR_NAME:
      if (value == null) {
        unsetSrName();
      } else {
        setSrName((String)value);
      }
      break;

    case SR_TYPE:
      if (value == null) {
        unsetSrType();
      } else {
        setSrType((Byte)value);
      }
      break;

    case SR_URI:
      if (value == null) {
        unsetSrURI();
      } else {
        setSrURI((String)value);
      }
      break;

    case ATTRIBUTES:
      if (value == null) {
        unsetAttributes();
      } else {
        setAttributes((Map<String,String>)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SR_ID:
      return Long.valueOf(getSrId());

    case SR_NAME:
      return getSrName();

    case SR_TYPE:
      return Byte.valueOf(getSrType());

    case SR_URI:
      return getSrURI();

    case ATTRIBUTES:
      return getAttributes();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SR_ID:
      return isSetSrId();
    case SR_NAME:
      return isSetSrName();
    case SR_TYPE:
      return isSetSrType();
    case SR_URI:
      return isSetSrURI();
    case ATTRIBUTES:
      return isSetAttributes();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ServerRequestMetaData)
      return this.equals((ServerRequestMetaData)that);
    return false;
  }

  public boolean equals(ServerRequestMetaData that) {
    if (that == null)
      return false;

    boolean this_present_srId = true;
    boolean that_present_srId = true;
    if (this_present_srId || that_present_srId) {
      if (!(this_present_srId && that_present_srId))
        return false;
      if (this.srId != that.srId)
        return false;
    }

    boolean this_present_srName = true && this.isSetSrName();
    boolean that_present_srName = true && that.isSetSrName();
    if (this_present_srName || that_present_srName) {
      if (!(this_present_srName && that_present_srName))
        return false;
      if (!this.srName.equals(that.srName))
        return false;
    }

    boolean this_present_srType = true;
    boolean that_present_srType = true;
    if (this_present_srType || that_present_srType) {
      if (!(this_present_srType && that_present_srType))
        return false;
      if (this.srType != that.srType)
        return false;
    }

    boolean this_present_srURI = true && this.isSetSrURI();
    boolean that_present_srURI = true && that.isSetSrURI();
    if (this_present_srURI || that_present_srURI) {
      if (!(this_present_srURI && that_present_srURI))
        return false;
      if (!this.srURI.equals(that.srURI))
        return false;
    }

    boolean this_present_attributes = true && this.isSetAttributes();
    boolean that_present_attributes = true && that.isSetAttributes();
    if (this_present_attributes || that_present_attributes) {
      if (!(this_present_attributes && that_present_attributes))
        return false;
      if (!this.attributes.equals(that.attributes))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_srId = true;
    list.add(present_srId);
    if (present_srId)
      list.add(srId);

    boolean present_srName = true && (isSetSrName());
    list.add(present_srName);
    if (present_srName)
      list.add(srName);

    boolean present_srType = true;
    list.add(present_srType);
    if (present_srType)
      list.add(srType);

    boolean present_srURI = true && (isSetSrURI());
    list.add(present_srURI);
    if (present_srURI)
      list.add(srURI);

    boolean present_attributes = true && (isSetAttributes());
    list.add(present_attributes);
    if (present_attributes)
      list.add(attributes);

    return list.hashCode();
  }

  @Override
  public int compareTo(ServerRequestMetaData other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetSrId()).compareTo(other.isSetSrId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrId()) {
      lastComparison = TBaseHelper.compareTo(this.srId, other.srId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrName()).compareTo(other.isSetSrName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrName()) {
      lastComparison = TBaseHelper.compareTo(this.srName, other.srName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrType()).compareTo(other.isSetSrType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrType()) {
      lastComparison = TBaseHelper.compareTo(this.srType, other.srType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrURI()).compareTo(other.isSetSrURI());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrURI()) {
      lastComparison = TBaseHelper.compareTo(this.srURI, other.srURI);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAttributes()).compareTo(other.isSetAttributes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAttributes()) {
      lastComparison = TBaseHelper.compareTo(this.attributes, other.attributes);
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
    StringBuilder sb = new StringBuilder("ServerRequestMetaData(");
    boolean first = true;

    sb.append("srId:");
    sb.append(this.srId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("srName:");
    if (this.srName == null) {
      sb.append("null");
    } else {
      sb.append(this.srName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("srType:");
    sb.append(this.srType);
    first = false;
    if (isSetSrURI()) {
      if (!first) sb.append(", ");
      sb.append("srURI:");
      if (this.srURI == null) {
        sb.append("null");
      } else {
        sb.append(this.srURI);
      }
      first = false;
    }
    if (isSetAttributes()) {
      if (!first) sb.append(", ");
      sb.append("attributes:");
      if (this.attributes == null) {
        sb.append("null");
      } else {
        sb.append(this.attributes);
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

  private static class ServerRequestMetaDataStandardSchemeFactory implements SchemeFactory {
    public ServerRequestMetaDataStandardScheme getScheme() {
      return new ServerRequestMetaDataStandardScheme();
    }
  }

  private static class ServerRequestMetaDataStandardScheme extends StandardScheme<ServerRequestMetaData> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, ServerRequestMetaData struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // SR_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.srId = iprot.readI64();
              struct.setSrIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // SR_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.srName = iprot.readString();
              struct.setSrNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SR_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.BYTE) {
              struct.srType = iprot.readByte();
              struct.setSrTypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // SR_URI
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.srURI = iprot.readString();
              struct.setSrURIIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // ATTRIBUTES
            if (schemeField.type == org.apache.thrift.protocol.TType.MAP) {
              {
                org.apache.thrift.protocol.TMap _map1 = iprot.readMapBegin();
                struct.attributes = new HashMap<String,String>(2*_map1.size);
                String _key2;
                String _val3;
                for (int _i4 = 0; _i4 < _map1.size; ++_i4)
                {
                  _key2 = iprot.readString();
                  _val3 = iprot.readString();
                  struct.attributes.put(_key2, _val3);
                }
                iprot.readMapEnd();
              }
              struct.setAttributesIsSet(true);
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

    public void write(org.apache.thrift.protocol.TProtocol oprot, ServerRequestMetaData struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(SR_ID_FIELD_DESC);
      oprot.writeI64(struct.srId);
      oprot.writeFieldEnd();
      if (struct.srName != null) {
        oprot.writeFieldBegin(SR_NAME_FIELD_DESC);
        oprot.writeString(struct.srName);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(SR_TYPE_FIELD_DESC);
      oprot.writeByte(struct.srType);
      oprot.writeFieldEnd();
      if (struct.srURI != null) {
        if (struct.isSetSrURI()) {
          oprot.writeFieldBegin(SR_URI_FIELD_DESC);
          oprot.writeString(struct.srURI);
          oprot.writeFieldEnd();
        }
      }
      if (struct.attributes != null) {
        if (struct.isSetAttributes()) {
          oprot.writeFieldBegin(ATTRIBUTES_FIELD_DESC);
          {
            oprot.writeMapBegin(new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRING, org.apache.thrift.protocol.TType.STRING, struct.attributes.size()));
            for (Map.Entry<String, String> _iter5 : struct.attributes.entrySet())
            {
              oprot.writeString(_iter5.getKey());
              oprot.writeString(_iter5.getValue());
            }
            oprot.writeMapEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ServerRequestMetaDataTupleSchemeFactory implements SchemeFactory {
    public ServerRequestMetaDataTupleScheme getScheme() {
      return new ServerRequestMetaDataTupleScheme();
    }
  }

  private static class ServerRequestMetaDataTupleScheme extends TupleScheme<ServerRequestMetaData> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, ServerRequestMetaData struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetSrId()) {
        optionals.set(0);
      }
      if (struct.isSetSrName()) {
        optionals.set(1);
      }
      if (struct.isSetSrType()) {
        optionals.set(2);
      }
      if (struct.isSetSrURI()) {
        optionals.set(3);
      }
      if (struct.isSetAttributes()) {
        optionals.set(4);
      }
      oprot.writeBitSet(optionals, 5);
      if (struct.isSetSrId()) {
        oprot.writeI64(struct.srId);
      }
      if (struct.isSetSrName()) {
        oprot.writeString(struct.srName);
      }
      if (struct.isSetSrType()) {
        oprot.writeByte(struct.srType);
      }
      if (struct.isSetSrURI()) {
        oprot.writeString(struct.srURI);
      }
      if (struct.isSetAttributes()) {
        {
          oprot.writeI32(struct.attributes.size());
          for (Map.Entry<String, String> _iter6 : struct.attributes.entrySet())
          {
            oprot.writeString(_iter6.getKey());
            oprot.writeString(_iter6.getValue());
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, ServerRequestMetaData struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        struct.srId = iprot.readI64();
        struct.setSrIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.srName = iprot.readString();
        struct.setSrNameIsSet(true);
      }
      if (incoming.get(2)) {
        struct.srType = iprot.readByte();
        struct.setSrTypeIsSet(true);
      }
      if (incoming.get(3)) {
        struct.srURI = iprot.readString();
        struct.setSrURIIsSet(true);
      }
      if (incoming.get(4)) {
        {
          org.apache.thrift.protocol.TMap _map7 = new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRING, org.apache.thrift.protocol.TType.STRING, iprot.readI32());
          struct.attributes = new HashMap<String,String>(2*_map7.size);
          String _key8;
          String _val9;
          for (int _i10 = 0; _i10 < _map7.size; ++_i10)
          {
            _key8 = iprot.readString();
            _val9 = iprot.readString();
            struct.attributes.put(_key8, _val9);
          }
        }
        struct.setAttributesIsSet(true);
      }
    }
  }

}
