package com.melsaro.diagnostics.common.net.thrift;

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

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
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
 * The protocol identification sent when a connection opens: the handshake id and the version of the
 * protocol the sender speaks.
 */
public class ThriftProtocolIdentificationDTO implements TBase<ThriftProtocolIdentificationDTO, ThriftProtocolIdentificationDTO._Fields>, java.io.Serializable, Cloneable, Comparable<ThriftProtocolIdentificationDTO> {
  private static final TStruct STRUCT_DESC = new TStruct("ThriftProtocolIdentificationDTO");

  private static final TField HANDSHAKE_ID_FIELD_DESC = new TField("handshakeId", TType.STRING, (short)1);
  private static final TField PROTOCOL_VERSION_FIELD_DESC = new TField("protocolVersion", TType.I32, (short)2);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ThriftProtocolIdentificationDTOStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ThriftProtocolIdentificationDTOTupleSchemeFactory());
  }

  public String handshakeId; // required
  public int protocolVersion; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    HANDSHAKE_ID((short)1, "handshakeId"),
    PROTOCOL_VERSION((short)2, "protocolVersion");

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
        case 1: // HANDSHAKE_ID
          return HANDSHAKE_ID;
        case 2: // PROTOCOL_VERSION
          return PROTOCOL_VERSION;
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
  private static final int __PROTOCOLVERSION_ISSET_ID = 0;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HANDSHAKE_ID, new FieldMetaData("handshakeId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PROTOCOL_VERSION, new FieldMetaData("protocolVersion", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ThriftProtocolIdentificationDTO.class, metaDataMap);
  }

  public ThriftProtocolIdentificationDTO() {
  }

  public ThriftProtocolIdentificationDTO(
    String handshakeId,
    int protocolVersion)
  {
    this();
    this.handshakeId = handshakeId;
    this.protocolVersion = protocolVersion;
    setProtocolVersionIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ThriftProtocolIdentificationDTO(ThriftProtocolIdentificationDTO other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetHandshakeId()) {
      this.handshakeId = other.handshakeId;
    }
    this.protocolVersion = other.protocolVersion;
  }

  public ThriftProtocolIdentificationDTO deepCopy() {
    return new ThriftProtocolIdentificationDTO(this);
  }

  @Override
  public void clear() {
    this.handshakeId = null;
    setProtocolVersionIsSet(false);
    this.protocolVersion = 0;
  }

  public String getHandshakeId() {
    return this.handshakeId;
  }

  public ThriftProtocolIdentificationDTO setHandshakeId(String handshakeId) {
    this.handshakeId = handshakeId;
    return this;
  }

  public void unsetHandshakeId() {
    this.handshakeId = null;
  }

  /** Returns true if field handshakeId is set (has been assigned a value) and false otherwise */
  public boolean isSetHandshakeId() {
    return this.handshakeId != null;
  }

  public void setHandshakeIdIsSet(boolean value) {
    if (!value) {
      this.handshakeId = null;
    }
  }

  public int getProtocolVersion() {
    return this.protocolVersion;
  }

  public ThriftProtocolIdentificationDTO setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
    setProtocolVersionIsSet(true);
    return this;
  }

  public void unsetProtocolVersion() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROTOCOLVERSION_ISSET_ID);
  }

  /** Returns true if field protocolVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetProtocolVersion() {
    return EncodingUtils.testBit(__isset_bitfield, __PROTOCOLVERSION_ISSET_ID);
  }

  public void setProtocolVersionIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROTOCOLVERSION_ISSET_ID, value);
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HANDSHAKE_ID:
      if (value == null) {
        unsetHandshakeId();
      } else {
        setHandshakeId((String)value);
      }
      break;

    case PROTOCOL_VERSION:
      if (value == null) {
        unsetProtocolVersion();
      } else {
        setProtocolVersion((Integer)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HANDSHAKE_ID:
      return getHandshakeId();

    case PROTOCOL_VERSION:
      return Integer.valueOf(getProtocolVersion());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HANDSHAKE_ID:
      return isSetHandshakeId();
    case PROTOCOL_VERSION:
      return isSetProtocolVersion();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ThriftProtocolIdentificationDTO)
      return this.equals((ThriftProtocolIdentificationDTO)that);
    return false;
  }

  public boolean equals(ThriftProtocolIdentificationDTO that) {
    if (that == null)
      return false;

    boolean this_present_handshakeId = true && this.isSetHandshakeId();
    boolean that_present_handshakeId = true && that.isSetHandshakeId();
    if (this_present_handshakeId || that_present_handshakeId) {
      if (!(this_present_handshakeId && that_present_handshakeId))
        return false;
      if (!this.handshakeId.equals(that.handshakeId))
        return false;
    }

    boolean this_present_protocolVersion = true;
    boolean that_present_protocolVersion = true;
    if (this_present_protocolVersion || that_present_protocolVersion) {
      if (!(this_present_protocolVersion && that_present_protocolVersion))
        return false;
      if (this.protocolVersion != that.protocolVersion)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_handshakeId = true && (isSetHandshakeId());
    list.add(present_handshakeId);
    if (present_handshakeId)
      list.add(handshakeId);

    boolean present_protocolVersion = true;
    list.add(present_protocolVersion);
    if (present_protocolVersion)
      list.add(protocolVersion);

    return list.hashCode();
  }

  @Override
  public int compareTo(ThriftProtocolIdentificationDTO other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetHandshakeId()).compareTo(other.isSetHandshakeId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHandshakeId()) {
      lastComparison = TBaseHelper.compareTo(this.handshakeId, other.handshakeId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProtocolVersion()).compareTo(other.isSetProtocolVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProtocolVersion()) {
      lastComparison = TBaseHelper.compareTo(this.protocolVersion, other.protocolVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ThriftProtocolIdentificationDTO(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("handshakeId:");
    if (this.handshakeId == null) {
      sb.append("null");
    } else {
      sb.append(this.handshakeId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("protocolVersion:");
    sb.append(this.protocolVersion);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (handshakeId == null) {
      throw new TProtocolException("Required field 'handshakeId' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class ThriftProtocolIdentificationDTOStandardSchemeFactory implements SchemeFactory {
    public ThriftProtocolIdentificationDTOStandardScheme getScheme() {
      return new ThriftProtocolIdentificationDTOStandardScheme();
    }
  }

  private static class ThriftProtocolIdentificationDTOStandardScheme extends StandardScheme<ThriftProtocolIdentificationDTO> {

    public void read(TProtocol iprot, ThriftProtocolIdentificationDTO struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // HANDSHAKE_ID
            if (schemeField.type == TType.STRING) {
              struct.handshakeId = iprot.readString();
              struct.setHandshakeIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // PROTOCOL_VERSION
            if (schemeField.type == TType.I32) {
              struct.protocolVersion = iprot.readI32();
              struct.setProtocolVersionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetProtocolVersion()) {
        throw new TProtocolException("Required field 'protocolVersion' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, ThriftProtocolIdentificationDTO struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.handshakeId != null) {
        oprot.writeFieldBegin(HANDSHAKE_ID_FIELD_DESC);
        oprot.writeString(struct.handshakeId);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(PROTOCOL_VERSION_FIELD_DESC);
      oprot.writeI32(struct.protocolVersion);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class ThriftProtocolIdentificationDTOTupleSchemeFactory implements SchemeFactory {
    public ThriftProtocolIdentificationDTOTupleScheme getScheme() {
      return new ThriftProtocolIdentificationDTOTupleScheme();
    }
  }

  private static class ThriftProtocolIdentificationDTOTupleScheme extends TupleScheme<ThriftProtocolIdentificationDTO> {

    @Override
    public void write(TProtocol prot, ThriftProtocolIdentificationDTO struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.protocolVersion);
      BitSet optionals = new BitSet();
      if (struct.isSetHandshakeId()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetHandshakeId()) {
        oprot.writeString(struct.handshakeId);
      }
    }

    @Override
    public void read(TProtocol prot, ThriftProtocolIdentificationDTO struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.protocolVersion = iprot.readI32();
      struct.setProtocolVersionIsSet(true);
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.handshakeId = iprot.readString();
        struct.setHandshakeIdIsSet(true);
      }
    }
  }

}
