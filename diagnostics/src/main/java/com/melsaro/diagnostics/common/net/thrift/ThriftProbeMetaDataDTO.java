/*
 * Holds a probe record (name, OID, type byte, hostname and nine optional values) and converts it
 * to and from the Apache Thrift wire format. Presence is tracked in two ways: a string field
 * counts as set when it is non-null, while the four primitive fields use bits in one shared byte
 * that setters, unsetters, copies and readers must keep in step with the values. read and write
 * look up a scheme factory by the protocol's scheme class and pass the whole object to either a
 * tagged, field-by-field scheme or a positional tuple scheme. equals, hashCode, compareTo and
 * toString all use the same presence checks. Java serialization goes through the compact Thrift
 * protocol instead of default field serialization.
 */
package com.melsaro.diagnostics.common.net.thrift;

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
 * Implements TBase so Thrift code can read, write, compare and inspect the object generically
 * through _Fields. The public fields can also be assigned directly, which bypasses the presence
 * bits of the primitive fields.
 */
public class ThriftProbeMetaDataDTO implements TBase<ThriftProbeMetaDataDTO, ThriftProbeMetaDataDTO._Fields>, Serializable, Cloneable, Comparable<ThriftProbeMetaDataDTO> {
  /**
   * Struct header that the standard scheme passes to writeStructBegin before the fields.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ThriftProbeMetaDataDTO");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id. Ids 1 to 13 must match
   * the cases in findByThriftId and in the standard-scheme reader, or a written field is skipped
   * on read.
   */
  private static final TField PROBE_NAME_FIELD_DESC = new TField("probeName", TType.STRING, (short)1);
  private static final TField VERSION_INFO_FIELD_DESC = new TField("versionInfo", TType.STRING, (short)2);
  private static final TField PROBE_OID_FIELD_DESC = new TField("probeOID", TType.STRING, (short)3);
  private static final TField PROBE_TYPE_FIELD_DESC = new TField("probeType", TType.BYTE, (short)4);
  private static final TField RUN_ID_FIELD_DESC = new TField("runId", TType.STRING, (short)5);
  private static final TField PROBE_GROUP_FIELD_DESC = new TField("probeGroup", TType.STRING, (short)6);
  private static final TField SYSTEM_GROUP_FIELD_DESC = new TField("systemGroup", TType.STRING, (short)7);
  private static final TField HOSTNAME_FIELD_DESC = new TField("hostname", TType.STRING, (short)8);
  private static final TField APP_SERVER_TOPOLOGY_NII_FIELD_DESC = new TField("AppServerTopologyNII", TType.STRING, (short)9);
  private static final TField VIRTUALIZATION_NII_FIELD_DESC = new TField("virtualizationNII", TType.STRING, (short)10);
  private static final TField VERIFY_PORT_FIELD_DESC = new TField("verifyPort", TType.I32, (short)11);
  private static final TField PROBE_TIME_FIELD_DESC = new TField("probeTime", TType.I64, (short)12);
  private static final TField PROBE_REGISTERING_FOR_DATA_PULLS_FIELD_DESC = new TField("probeRegisteringForDataPulls", TType.BOOL, (short)13);

  /**
   * Maps a protocol's scheme class to the factory for the matching reader/writer. read and write
   * index this map with the protocol's getScheme(), so only StandardScheme and TupleScheme resolve
   * to an entry.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ThriftProbeMetaDataDTOStandardSchemeFactory());
    schemes.put(TupleScheme.class, new ThriftProbeMetaDataDTOTupleSchemeFactory());
  }

  /**
   * String fields have no separate presence bit: each counts as set exactly when it is non-null.
   */
  public String probeName; // required
  public String versionInfo; // optional
  public String probeOID; // required
  /**
   * Primitive field, so its presence lives in bit 0 of __isset_bitfield. A value of 0 may
   * therefore be either set or unset.
   */
  public byte probeType; // required
  public String runId; // optional
  public String probeGroup; // optional
  public String systemGroup; // optional
  public String hostname; // required
  public String AppServerTopologyNII; // optional
  public String virtualizationNII; // optional
  /**
   * This and the next two primitives keep their presence in bits 1, 2 and 3 of __isset_bitfield
   * rather than in the value itself.
   */
  public int verifyPort; // optional
  public long probeTime; // optional
  public boolean probeRegisteringForDataPulls; // optional

  /**
   * Enumerates the thirteen fields with their wire ids and names. TBase uses it as the key type
   * for getFieldValue, setFieldValue, isSet and metaDataMap.
   */
  public enum _Fields implements TFieldIdEnum {
    PROBE_NAME((short)1, "probeName"),
    VERSION_INFO((short)2, "versionInfo"),
    PROBE_OID((short)3, "probeOID"),
    PROBE_TYPE((short)4, "probeType"),
    RUN_ID((short)5, "runId"),
    PROBE_GROUP((short)6, "probeGroup"),
    SYSTEM_GROUP((short)7, "systemGroup"),
    HOSTNAME((short)8, "hostname"),
    APP_SERVER_TOPOLOGY_NII((short)9, "AppServerTopologyNII"),
    VIRTUALIZATION_NII((short)10, "virtualizationNII"),
    VERIFY_PORT((short)11, "verifyPort"),
    PROBE_TIME((short)12, "probeTime"),
    PROBE_REGISTERING_FOR_DATA_PULLS((short)13, "probeRegisteringForDataPulls");

    /**
     * Name lookup table, filled once when the enum class initializes. It is keyed by wire name,
     * including the capitalised "AppServerTopologyNII".
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Maps a wire id to its constant. Unknown ids such as 0 or 14 return null, so callers like
     * fieldForId can treat the field as unknown instead of failing.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: 
          return PROBE_NAME;
        case 2: 
          return VERSION_INFO;
        case 3: 
          return PROBE_OID;
        case 4: 
          return PROBE_TYPE;
        case 5: 
          return RUN_ID;
        case 6: 
          return PROBE_GROUP;
        case 7: 
          return SYSTEM_GROUP;
        case 8: 
          return HOSTNAME;
        case 9: 
          return APP_SERVER_TOPOLOGY_NII;
        case 10: 
          return VIRTUALIZATION_NII;
        case 11: 
          return VERIFY_PORT;
        case 12: 
          return PROBE_TIME;
        case 13: 
          return PROBE_REGISTERING_FOR_DATA_PULLS;
        default:
          return null;
      }
    }

    /**
     * Same lookup, but an unknown id is an error: 42 raises IllegalArgumentException with the
     * message "Field 42 doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Exact, case-sensitive match on the wire name. Unknown names, and null, give null.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    /**
     * Wire id and name are fixed per constant at construction and exposed through getThriftFieldId
     * and getFieldName.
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

  /**
   * Bit positions inside __isset_bitfield for the four primitive fields. Each setX/unsetX/isSetX
   * trio must use the same position.
   */
  private static final int __PROBETYPE_ISSET_ID = 0;
  private static final int __VERIFYPORT_ISSET_ID = 1;
  private static final int __PROBETIME_ISSET_ID = 2;
  private static final int __PROBEREGISTERINGFORDATAPULLS_ISSET_ID = 3;
  /**
   * All four presence bits are packed into one byte. EncodingUtils.setBit and clearBit return a
   * new byte, which must be stored back. The byte starts at 0, so a new object reports the
   * primitives as unset even though they hold default values.
   */
  private byte __isset_bitfield = 0;
  /**
   * The nine optional fields in id order. This is the same order the tuple scheme uses for its
   * presence bits 0 to 8.
   */
  private static final _Fields optionals[] = {_Fields.VERSION_INFO,_Fields.RUN_ID,_Fields.PROBE_GROUP,_Fields.SYSTEM_GROUP,_Fields.APP_SERVER_TOPOLOGY_NII,_Fields.VIRTUALIZATION_NII,_Fields.VERIFY_PORT,_Fields.PROBE_TIME,_Fields.PROBE_REGISTERING_FOR_DATA_PULLS};
  /**
   * Requirement level and wire type for every field, published read-only and registered so Thrift
   * utilities can find this struct's metadata by class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which is ascending wire id.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.PROBE_NAME, new FieldMetaData("probeName", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VERSION_INFO, new FieldMetaData("versionInfo", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PROBE_OID, new FieldMetaData("probeOID", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PROBE_TYPE, new FieldMetaData("probeType", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.BYTE)));
    tmpMap.put(_Fields.RUN_ID, new FieldMetaData("runId", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PROBE_GROUP, new FieldMetaData("probeGroup", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SYSTEM_GROUP, new FieldMetaData("systemGroup", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.HOSTNAME, new FieldMetaData("hostname", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.APP_SERVER_TOPOLOGY_NII, new FieldMetaData("AppServerTopologyNII", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VIRTUALIZATION_NII, new FieldMetaData("virtualizationNII", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VERIFY_PORT, new FieldMetaData("verifyPort", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.PROBE_TIME, new FieldMetaData("probeTime", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.PROBE_REGISTERING_FOR_DATA_PULLS, new FieldMetaData("probeRegisteringForDataPulls", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    // Wrapped as unmodifiable before it is published, so callers cannot alter the shared metadata.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's global metadata registry, keyed by this class.
    FieldMetaData.addStructMetaDataMap(ThriftProbeMetaDataDTO.class, metaDataMap);
  }

  /**
   * Applies the declared defaults. probeGroup, systemGroup, AppServerTopologyNII and
   * virtualizationNII are non-null, so they count as set from the start and are written.
   * verifyPort, probeTime and the flag get values but their bits stay clear, so they count as
   * unset and are not written.
   */
  public ThriftProbeMetaDataDTO() {
    this.probeGroup = "Default";

    this.systemGroup = "";

    this.AppServerTopologyNII = "";

    this.virtualizationNII = "";

    this.verifyPort = 0;

    this.probeTime = 0L;

    this.probeRegisteringForDataPulls = false;

  }

  /**
   * Fills the four required fields on top of the defaults. Only probeType needs an explicit
   * presence bit, because a string is set just by being non-null. Passing null for a string leaves
   * it unset, and validate will then reject the object.
   */
  public ThriftProbeMetaDataDTO(
    String probeName,
    String probeOID,
    byte probeType,
    String hostname)
  {
    // Runs the default constructor first, so the optional defaults are in place before the
    // required fields are assigned.
    this();
    this.probeName = probeName;
    this.probeOID = probeOID;
    this.probeType = probeType;
    setProbeTypeIsSet(true);
    this.hostname = hostname;
  }

  /**
   * Copies the presence bits first, then copies each string only if the source has it, so an
   * absent string stays null. Strings are immutable, so sharing the references gives a full copy.
   */
  public ThriftProbeMetaDataDTO(ThriftProbeMetaDataDTO other) {
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetProbeName()) {
      this.probeName = other.probeName;
    }
    if (other.isSetVersionInfo()) {
      this.versionInfo = other.versionInfo;
    }
    if (other.isSetProbeOID()) {
      this.probeOID = other.probeOID;
    }
    // Primitive values are copied even when their bit is clear. The copied bitfield decides
    // whether they count as present.
    this.probeType = other.probeType;
    if (other.isSetRunId()) {
      this.runId = other.runId;
    }
    if (other.isSetProbeGroup()) {
      this.probeGroup = other.probeGroup;
    }
    if (other.isSetSystemGroup()) {
      this.systemGroup = other.systemGroup;
    }
    if (other.isSetHostname()) {
      this.hostname = other.hostname;
    }
    if (other.isSetAppServerTopologyNII()) {
      this.AppServerTopologyNII = other.AppServerTopologyNII;
    }
    if (other.isSetVirtualizationNII()) {
      this.virtualizationNII = other.virtualizationNII;
    }
    this.verifyPort = other.verifyPort;
    this.probeTime = other.probeTime;
    this.probeRegisteringForDataPulls = other.probeRegisteringForDataPulls;
  }

  /**
   * Builds an independent object through the copy constructor; later changes to either object do
   * not reach the other.
   */
  public ThriftProbeMetaDataDTO deepCopy() {
    return new ThriftProbeMetaDataDTO(this);
  }

  /**
   * Sets the required strings back to null, zeroes probeType and clears its presence bit, and
   * restores the constructor's optional defaults.
   */
  public void clear() {
    this.probeName = null;
    this.versionInfo = null;
    this.probeOID = null;
    setProbeTypeIsSet(false);
    this.probeType = 0;
    this.runId = null;
    this.probeGroup = "Default";

    this.systemGroup = "";

    this.hostname = null;
    this.AppServerTopologyNII = "";

    this.virtualizationNII = "";

    this.verifyPort = 0;

    this.probeTime = 0L;

    this.probeRegisteringForDataPulls = false;

  }

  public String getProbeName() {
    return this.probeName;
  }

  public ThriftProbeMetaDataDTO setProbeName(String probeName) {
    this.probeName = probeName;
    return this;
  }

  public void unsetProbeName() {
    this.probeName = null;
  }

  /** Returns true if field probeName is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeName() {
    return this.probeName != null;
  }

  /**
   * Only false has an effect, and it nulls the field. Passing true cannot mark a null string as
   * present; presence comes only from assigning a non-null value.
   */
  public void setProbeNameIsSet(boolean value) {
    if (!value) {
      this.probeName = null;
    }
  }

  public String getVersionInfo() {
    return this.versionInfo;
  }

  public ThriftProbeMetaDataDTO setVersionInfo(String versionInfo) {
    this.versionInfo = versionInfo;
    return this;
  }

  public void unsetVersionInfo() {
    this.versionInfo = null;
  }

  /** Returns true if field versionInfo is set (has been assigned a value) and false otherwise */
  public boolean isSetVersionInfo() {
    return this.versionInfo != null;
  }

  public void setVersionInfoIsSet(boolean value) {
    if (!value) {
      this.versionInfo = null;
    }
  }

  public String getProbeOID() {
    return this.probeOID;
  }

  public ThriftProbeMetaDataDTO setProbeOID(String probeOID) {
    this.probeOID = probeOID;
    return this;
  }

  public void unsetProbeOID() {
    this.probeOID = null;
  }

  /** Returns true if field probeOID is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeOID() {
    return this.probeOID != null;
  }

  public void setProbeOIDIsSet(boolean value) {
    if (!value) {
      this.probeOID = null;
    }
  }

  public byte getProbeType() {
    return this.probeType;
  }

  /**
   * Stores the byte and marks it present, so setProbeType((byte)0) can be told apart from never
   * having been set.
   */
  public ThriftProbeMetaDataDTO setProbeType(byte probeType) {
    this.probeType = probeType;
    setProbeTypeIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit. The stored byte is kept, and getProbeType still returns it.
   */
  public void unsetProbeType() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROBETYPE_ISSET_ID);
  }

  /** Returns true if field probeType is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeType() {
    // Tests bit 0 of the shared bitfield.
    return EncodingUtils.testBit(__isset_bitfield, __PROBETYPE_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without changing the stored byte.
   */
  public void setProbeTypeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROBETYPE_ISSET_ID, value);
  }

  public String getRunId() {
    return this.runId;
  }

  public ThriftProbeMetaDataDTO setRunId(String runId) {
    this.runId = runId;
    return this;
  }

  public void unsetRunId() {
    this.runId = null;
  }

  /** Returns true if field runId is set (has been assigned a value) and false otherwise */
  public boolean isSetRunId() {
    return this.runId != null;
  }

  public void setRunIdIsSet(boolean value) {
    if (!value) {
      this.runId = null;
    }
  }

  public String getProbeGroup() {
    return this.probeGroup;
  }

  public ThriftProbeMetaDataDTO setProbeGroup(String probeGroup) {
    this.probeGroup = probeGroup;
    return this;
  }

  /**
   * Also removes the constructor default "Default", so the standard writer then omits field 6
   * entirely.
   */
  public void unsetProbeGroup() {
    this.probeGroup = null;
  }

  /** Returns true if field probeGroup is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeGroup() {
    return this.probeGroup != null;
  }

  public void setProbeGroupIsSet(boolean value) {
    if (!value) {
      this.probeGroup = null;
    }
  }

  public String getSystemGroup() {
    return this.systemGroup;
  }

  public ThriftProbeMetaDataDTO setSystemGroup(String systemGroup) {
    this.systemGroup = systemGroup;
    return this;
  }

  public void unsetSystemGroup() {
    this.systemGroup = null;
  }

  /** Returns true if field systemGroup is set (has been assigned a value) and false otherwise */
  public boolean isSetSystemGroup() {
    return this.systemGroup != null;
  }

  public void setSystemGroupIsSet(boolean value) {
    if (!value) {
      this.systemGroup = null;
    }
  }

  public String getHostname() {
    return this.hostname;
  }

  public ThriftProbeMetaDataDTO setHostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public void unsetHostname() {
    this.hostname = null;
  }

  /** Returns true if field hostname is set (has been assigned a value) and false otherwise */
  public boolean isSetHostname() {
    return this.hostname != null;
  }

  public void setHostnameIsSet(boolean value) {
    if (!value) {
      this.hostname = null;
    }
  }

  public String getAppServerTopologyNII() {
    return this.AppServerTopologyNII;
  }

  public ThriftProbeMetaDataDTO setAppServerTopologyNII(String AppServerTopologyNII) {
    this.AppServerTopologyNII = AppServerTopologyNII;
    return this;
  }

  public void unsetAppServerTopologyNII() {
    this.AppServerTopologyNII = null;
  }

  /** Returns true if field AppServerTopologyNII is set (has been assigned a value) and false otherwise */
  public boolean isSetAppServerTopologyNII() {
    return this.AppServerTopologyNII != null;
  }

  public void setAppServerTopologyNIIIsSet(boolean value) {
    if (!value) {
      this.AppServerTopologyNII = null;
    }
  }

  public String getVirtualizationNII() {
    return this.virtualizationNII;
  }

  public ThriftProbeMetaDataDTO setVirtualizationNII(String virtualizationNII) {
    this.virtualizationNII = virtualizationNII;
    return this;
  }

  public void unsetVirtualizationNII() {
    this.virtualizationNII = null;
  }

  /** Returns true if field virtualizationNII is set (has been assigned a value) and false otherwise */
  public boolean isSetVirtualizationNII() {
    return this.virtualizationNII != null;
  }

  public void setVirtualizationNIIIsSet(boolean value) {
    if (!value) {
      this.virtualizationNII = null;
    }
  }

  public int getVerifyPort() {
    return this.verifyPort;
  }

  /**
   * Stores the value and sets bit 1. Any int is accepted; there is no range check.
   */
  public ThriftProbeMetaDataDTO setVerifyPort(int verifyPort) {
    this.verifyPort = verifyPort;
    setVerifyPortIsSet(true);
    return this;
  }

  public void unsetVerifyPort() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VERIFYPORT_ISSET_ID);
  }

  /** Returns true if field verifyPort is set (has been assigned a value) and false otherwise */
  public boolean isSetVerifyPort() {
    return EncodingUtils.testBit(__isset_bitfield, __VERIFYPORT_ISSET_ID);
  }

  public void setVerifyPortIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VERIFYPORT_ISSET_ID, value);
  }

  public long getProbeTime() {
    return this.probeTime;
  }

  /**
   * Stores the value and sets bit 2.
   */
  public ThriftProbeMetaDataDTO setProbeTime(long probeTime) {
    this.probeTime = probeTime;
    setProbeTimeIsSet(true);
    return this;
  }

  public void unsetProbeTime() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROBETIME_ISSET_ID);
  }

  /** Returns true if field probeTime is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeTime() {
    return EncodingUtils.testBit(__isset_bitfield, __PROBETIME_ISSET_ID);
  }

  public void setProbeTimeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROBETIME_ISSET_ID, value);
  }

  public boolean isProbeRegisteringForDataPulls() {
    return this.probeRegisteringForDataPulls;
  }

  /**
   * Stores the value and sets bit 3, so false can be told apart from never having been set.
   */
  public ThriftProbeMetaDataDTO setProbeRegisteringForDataPulls(boolean probeRegisteringForDataPulls) {
    this.probeRegisteringForDataPulls = probeRegisteringForDataPulls;
    setProbeRegisteringForDataPullsIsSet(true);
    return this;
  }

  public void unsetProbeRegisteringForDataPulls() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __PROBEREGISTERINGFORDATAPULLS_ISSET_ID);
  }

  /** Returns true if field probeRegisteringForDataPulls is set (has been assigned a value) and false otherwise */
  public boolean isSetProbeRegisteringForDataPulls() {
    return EncodingUtils.testBit(__isset_bitfield, __PROBEREGISTERINGFORDATAPULLS_ISSET_ID);
  }

  public void setProbeRegisteringForDataPullsIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PROBEREGISTERINGFORDATAPULLS_ISSET_ID, value);
  }

  /**
   * Generic setter reached through TBase. A null value unsets the field; any other value is cast
   * to the field's boxed type. A wrong type throws ClassCastException, for example an Integer
   * passed for PROBE_TYPE, because the cast is to Byte.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PROBE_NAME:
      if (value == null) {
        unsetProbeName();
      } else {
        setProbeName((String)value);
      }
      break;

    case VERSION_INFO:
      if (value == null) {
        unsetVersionInfo();
      } else {
        setVersionInfo((String)value);
      }
      break;

    case PROBE_OID:
      if (value == null) {
        unsetProbeOID();
      } else {
        setProbeOID((String)value);
      }
      break;

    case PROBE_TYPE:
      if (value == null) {
        unsetProbeType();
      } else {
        // The Byte cast unboxes the value, and setProbeType then marks the presence bit.
        setProbeType((Byte)value);
      }
      break;

    case RUN_ID:
      if (value == null) {
        unsetRunId();
      } else {
        setRunId((String)value);
      }
      break;

    case PROBE_GROUP:
      if (value == null) {
        unsetProbeGroup();
      } else {
        setProbeGroup((String)value);
      }
      break;

    case SYSTEM_GROUP:
      if (value == null) {
        unsetSystemGroup();
      } else {
        setSystemGroup((String)value);
      }
      break;

    case HOSTNAME:
      if (value == null) {
        unsetHostname();
      } else {
        setHostname((String)value);
      }
      break;

    case APP_SERVER_TOPOLOGY_NII:
      if (value == null) {
        unsetAppServerTopologyNII();
      } else {
        setAppServerTopologyNII((String)value);
      }
      break;

    case VIRTUALIZATION_NII:
      if (value == null) {
        unsetVirtualizationNII();
      } else {
        setVirtualizationNII((String)value);
      }
      break;

    case VERIFY_PORT:
      if (value == null) {
        unsetVerifyPort();
      } else {
        setVerifyPort((Integer)value);
      }
      break;

    case PROBE_TIME:
      if (value == null) {
        unsetProbeTime();
      } else {
        setProbeTime((Long)value);
      }
      break;

    case PROBE_REGISTERING_FOR_DATA_PULLS:
      if (value == null) {
        unsetProbeRegisteringForDataPulls();
      } else {
        setProbeRegisteringForDataPulls((Boolean)value);
      }
      break;

    }
  }

  /**
   * Generic getter. Primitives are boxed, and the value is returned whether or not the field is
   * set, so an unset verifyPort comes back as 0.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PROBE_NAME:
      return getProbeName();

    case VERSION_INFO:
      return getVersionInfo();

    case PROBE_OID:
      return getProbeOID();

    case PROBE_TYPE:
      return Byte.valueOf(getProbeType());

    case RUN_ID:
      return getRunId();

    case PROBE_GROUP:
      return getProbeGroup();

    case SYSTEM_GROUP:
      return getSystemGroup();

    case HOSTNAME:
      return getHostname();

    case APP_SERVER_TOPOLOGY_NII:
      return getAppServerTopologyNII();

    case VIRTUALIZATION_NII:
      return getVirtualizationNII();

    case VERIFY_PORT:
      return Integer.valueOf(getVerifyPort());

    case PROBE_TIME:
      return Long.valueOf(getProbeTime());

    case PROBE_REGISTERING_FOR_DATA_PULLS:
      return Boolean.valueOf(isProbeRegisteringForDataPulls());

    }
    // A null field throws NullPointerException at the switch. This line is reached only for a
    // constant that has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PROBE_NAME:
      return isSetProbeName();
    case VERSION_INFO:
      return isSetVersionInfo();
    case PROBE_OID:
      return isSetProbeOID();
    case PROBE_TYPE:
      return isSetProbeType();
    case RUN_ID:
      return isSetRunId();
    case PROBE_GROUP:
      return isSetProbeGroup();
    case SYSTEM_GROUP:
      return isSetSystemGroup();
    case HOSTNAME:
      return isSetHostname();
    case APP_SERVER_TOPOLOGY_NII:
      return isSetAppServerTopologyNII();
    case VIRTUALIZATION_NII:
      return isSetVirtualizationNII();
    case VERIFY_PORT:
      return isSetVerifyPort();
    case PROBE_TIME:
      return isSetProbeTime();
    case PROBE_REGISTERING_FOR_DATA_PULLS:
      return isSetProbeRegisteringForDataPulls();
    }
    // Reached only for a constant that has no case above.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any object that is not this type, including null, is unequal.
    if (that == null)
      return false;
    if (that instanceof ThriftProbeMetaDataDTO)
      return this.equals((ThriftProbeMetaDataDTO)that);
    return false;
  }

  /**
   * Compares fields in id order. A field present on one side and absent on the other makes the
   * objects unequal, two absent fields match, and two present fields are compared by value.
   */
  public boolean equals(ThriftProbeMetaDataDTO that) {
    if (that == null)
      return false;

    // The constant "true &&" leaves the isSet result unchanged.
    boolean this_present_probeName = true && this.isSetProbeName();
    boolean that_present_probeName = true && that.isSetProbeName();
    if (this_present_probeName || that_present_probeName) {
      if (!(this_present_probeName && that_present_probeName))
        return false;
      if (!this.probeName.equals(that.probeName))
        return false;
    }

    boolean this_present_versionInfo = true && this.isSetVersionInfo();
    boolean that_present_versionInfo = true && that.isSetVersionInfo();
    if (this_present_versionInfo || that_present_versionInfo) {
      if (!(this_present_versionInfo && that_present_versionInfo))
        return false;
      if (!this.versionInfo.equals(that.versionInfo))
        return false;
    }

    boolean this_present_probeOID = true && this.isSetProbeOID();
    boolean that_present_probeOID = true && that.isSetProbeOID();
    if (this_present_probeOID || that_present_probeOID) {
      if (!(this_present_probeOID && that_present_probeOID))
        return false;
      if (!this.probeOID.equals(that.probeOID))
        return false;
    }

    // probeType is treated as always present, so its value is compared even when neither bit is
    // set. Two new objects with probeType 0 match on this field.
    boolean this_present_probeType = true;
    boolean that_present_probeType = true;
    if (this_present_probeType || that_present_probeType) {
      if (!(this_present_probeType && that_present_probeType))
        return false;
      if (this.probeType != that.probeType)
        return false;
    }

    boolean this_present_runId = true && this.isSetRunId();
    boolean that_present_runId = true && that.isSetRunId();
    if (this_present_runId || that_present_runId) {
      if (!(this_present_runId && that_present_runId))
        return false;
      if (!this.runId.equals(that.runId))
        return false;
    }

    boolean this_present_probeGroup = true && this.isSetProbeGroup();
    boolean that_present_probeGroup = true && that.isSetProbeGroup();
    if (this_present_probeGroup || that_present_probeGroup) {
      if (!(this_present_probeGroup && that_present_probeGroup))
        return false;
      if (!this.probeGroup.equals(that.probeGroup))
        return false;
    }

    boolean this_present_systemGroup = true && this.isSetSystemGroup();
    boolean that_present_systemGroup = true && that.isSetSystemGroup();
    if (this_present_systemGroup || that_present_systemGroup) {
      if (!(this_present_systemGroup && that_present_systemGroup))
        return false;
      if (!this.systemGroup.equals(that.systemGroup))
        return false;
    }

    boolean this_present_hostname = true && this.isSetHostname();
    boolean that_present_hostname = true && that.isSetHostname();
    if (this_present_hostname || that_present_hostname) {
      if (!(this_present_hostname && that_present_hostname))
        return false;
      if (!this.hostname.equals(that.hostname))
        return false;
    }

    boolean this_present_AppServerTopologyNII = true && this.isSetAppServerTopologyNII();
    boolean that_present_AppServerTopologyNII = true && that.isSetAppServerTopologyNII();
    if (this_present_AppServerTopologyNII || that_present_AppServerTopologyNII) {
      if (!(this_present_AppServerTopologyNII && that_present_AppServerTopologyNII))
        return false;
      if (!this.AppServerTopologyNII.equals(that.AppServerTopologyNII))
        return false;
    }

    boolean this_present_virtualizationNII = true && this.isSetVirtualizationNII();
    boolean that_present_virtualizationNII = true && that.isSetVirtualizationNII();
    if (this_present_virtualizationNII || that_present_virtualizationNII) {
      if (!(this_present_virtualizationNII && that_present_virtualizationNII))
        return false;
      if (!this.virtualizationNII.equals(that.virtualizationNII))
        return false;
    }

    boolean this_present_verifyPort = true && this.isSetVerifyPort();
    boolean that_present_verifyPort = true && that.isSetVerifyPort();
    if (this_present_verifyPort || that_present_verifyPort) {
      if (!(this_present_verifyPort && that_present_verifyPort))
        return false;
      if (this.verifyPort != that.verifyPort)
        return false;
    }

    boolean this_present_probeTime = true && this.isSetProbeTime();
    boolean that_present_probeTime = true && that.isSetProbeTime();
    if (this_present_probeTime || that_present_probeTime) {
      if (!(this_present_probeTime && that_present_probeTime))
        return false;
      if (this.probeTime != that.probeTime)
        return false;
    }

    boolean this_present_probeRegisteringForDataPulls = true && this.isSetProbeRegisteringForDataPulls();
    boolean that_present_probeRegisteringForDataPulls = true && that.isSetProbeRegisteringForDataPulls();
    if (this_present_probeRegisteringForDataPulls || that_present_probeRegisteringForDataPulls) {
      if (!(this_present_probeRegisteringForDataPulls && that_present_probeRegisteringForDataPulls))
        return false;
      if (this.probeRegisteringForDataPulls != that.probeRegisteringForDataPulls)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list of presence flags and present values in the same order that equals checks
    // them. Objects that are equal therefore produce equal lists and equal hashes.
    List<Object> list = new ArrayList<Object>();

    boolean present_probeName = true && (isSetProbeName());
    list.add(present_probeName);
    if (present_probeName)
      list.add(probeName);

    boolean present_versionInfo = true && (isSetVersionInfo());
    list.add(present_versionInfo);
    if (present_versionInfo)
      list.add(versionInfo);

    boolean present_probeOID = true && (isSetProbeOID());
    list.add(present_probeOID);
    if (present_probeOID)
      list.add(probeOID);

    // As in equals, probeType always contributes its value, whatever its bit says.
    boolean present_probeType = true;
    list.add(present_probeType);
    if (present_probeType)
      list.add(probeType);

    boolean present_runId = true && (isSetRunId());
    list.add(present_runId);
    if (present_runId)
      list.add(runId);

    boolean present_probeGroup = true && (isSetProbeGroup());
    list.add(present_probeGroup);
    if (present_probeGroup)
      list.add(probeGroup);

    boolean present_systemGroup = true && (isSetSystemGroup());
    list.add(present_systemGroup);
    if (present_systemGroup)
      list.add(systemGroup);

    boolean present_hostname = true && (isSetHostname());
    list.add(present_hostname);
    if (present_hostname)
      list.add(hostname);

    boolean present_AppServerTopologyNII = true && (isSetAppServerTopologyNII());
    list.add(present_AppServerTopologyNII);
    if (present_AppServerTopologyNII)
      list.add(AppServerTopologyNII);

    boolean present_virtualizationNII = true && (isSetVirtualizationNII());
    list.add(present_virtualizationNII);
    if (present_virtualizationNII)
      list.add(virtualizationNII);

    boolean present_verifyPort = true && (isSetVerifyPort());
    list.add(present_verifyPort);
    if (present_verifyPort)
      list.add(verifyPort);

    boolean present_probeTime = true && (isSetProbeTime());
    list.add(present_probeTime);
    if (present_probeTime)
      list.add(probeTime);

    boolean present_probeRegisteringForDataPulls = true && (isSetProbeRegisteringForDataPulls());
    list.add(present_probeRegisteringForDataPulls);
    if (present_probeRegisteringForDataPulls)
      list.add(probeRegisteringForDataPulls);

    // List.hashCode combines the elements in order, so swapping the values of two fields changes
    // the hash.
    return list.hashCode();
  }

  @Override
  public int compareTo(ThriftProbeMetaDataDTO other) {
    // Objects of different concrete classes are ordered by class name before any field is
    // compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // For each field in id order, an unset field sorts before a set one, because false < true.
    // Values are compared only when both sides have the field set, and the first difference
    // decides the result.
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
    lastComparison = Boolean.valueOf(isSetVersionInfo()).compareTo(other.isSetVersionInfo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVersionInfo()) {
      lastComparison = TBaseHelper.compareTo(this.versionInfo, other.versionInfo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeOID()).compareTo(other.isSetProbeOID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeOID()) {
      lastComparison = TBaseHelper.compareTo(this.probeOID, other.probeOID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Here probeType's presence bit is checked before its value is compared.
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
    lastComparison = Boolean.valueOf(isSetRunId()).compareTo(other.isSetRunId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRunId()) {
      lastComparison = TBaseHelper.compareTo(this.runId, other.runId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeGroup()).compareTo(other.isSetProbeGroup());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeGroup()) {
      lastComparison = TBaseHelper.compareTo(this.probeGroup, other.probeGroup);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSystemGroup()).compareTo(other.isSetSystemGroup());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSystemGroup()) {
      lastComparison = TBaseHelper.compareTo(this.systemGroup, other.systemGroup);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHostname()).compareTo(other.isSetHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHostname()) {
      lastComparison = TBaseHelper.compareTo(this.hostname, other.hostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAppServerTopologyNII()).compareTo(other.isSetAppServerTopologyNII());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppServerTopologyNII()) {
      lastComparison = TBaseHelper.compareTo(this.AppServerTopologyNII, other.AppServerTopologyNII);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVirtualizationNII()).compareTo(other.isSetVirtualizationNII());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVirtualizationNII()) {
      lastComparison = TBaseHelper.compareTo(this.virtualizationNII, other.virtualizationNII);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVerifyPort()).compareTo(other.isSetVerifyPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVerifyPort()) {
      lastComparison = TBaseHelper.compareTo(this.verifyPort, other.verifyPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeTime()).compareTo(other.isSetProbeTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeTime()) {
      lastComparison = TBaseHelper.compareTo(this.probeTime, other.probeTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProbeRegisteringForDataPulls()).compareTo(other.isSetProbeRegisteringForDataPulls());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProbeRegisteringForDataPulls()) {
      // Booleans order false before true.
      lastComparison = TBaseHelper.compareTo(this.probeRegisteringForDataPulls, other.probeRegisteringForDataPulls);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field agrees on presence and, where present, on value.
    return 0;
  }

  /**
   * Delegates to the enum; an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Chooses the scheme from the protocol's getScheme(): a tuple protocol resolves to the tuple
   * scheme, other protocols to the standard scheme. The chosen reader fills this object in place.
   */
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Same dispatch for writing. The standard scheme validates first, while the tuple scheme writes
   * the four required fields unconditionally.
   */
  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // A freshly built four-argument object prints like ThriftProbeMetaDataDTO(probeName:p1,
    // probeOID:x, probeType:2, probeGroup:Default, systemGroup:, hostname:h,
    // AppServerTopologyNII:, virtualizationNII:). Required fields always appear, with null shown
    // as "null". Optional fields appear only when set.
    StringBuilder sb = new StringBuilder("ThriftProbeMetaDataDTO(");
    boolean first = true;

    sb.append("probeName:");
    if (this.probeName == null) {
      sb.append("null");
    } else {
      sb.append(this.probeName);
    }
    // first is false from here on, so every later entry is preceded by ", ".
    first = false;
    if (isSetVersionInfo()) {
      if (!first) sb.append(", ");
      sb.append("versionInfo:");
      if (this.versionInfo == null) {
        sb.append("null");
      } else {
        sb.append(this.versionInfo);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("probeOID:");
    if (this.probeOID == null) {
      sb.append("null");
    } else {
      sb.append(this.probeOID);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("probeType:");
    sb.append(this.probeType);
    first = false;
    if (isSetRunId()) {
      if (!first) sb.append(", ");
      sb.append("runId:");
      if (this.runId == null) {
        sb.append("null");
      } else {
        sb.append(this.runId);
      }
      first = false;
    }
    if (isSetProbeGroup()) {
      if (!first) sb.append(", ");
      sb.append("probeGroup:");
      if (this.probeGroup == null) {
        sb.append("null");
      } else {
        sb.append(this.probeGroup);
      }
      first = false;
    }
    if (isSetSystemGroup()) {
      if (!first) sb.append(", ");
      sb.append("systemGroup:");
      if (this.systemGroup == null) {
        sb.append("null");
      } else {
        sb.append(this.systemGroup);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("hostname:");
    if (this.hostname == null) {
      sb.append("null");
    } else {
      sb.append(this.hostname);
    }
    first = false;
    if (isSetAppServerTopologyNII()) {
      if (!first) sb.append(", ");
      sb.append("AppServerTopologyNII:");
      if (this.AppServerTopologyNII == null) {
        sb.append("null");
      } else {
        sb.append(this.AppServerTopologyNII);
      }
      first = false;
    }
    if (isSetVirtualizationNII()) {
      if (!first) sb.append(", ");
      sb.append("virtualizationNII:");
      if (this.virtualizationNII == null) {
        sb.append("null");
      } else {
        sb.append(this.virtualizationNII);
      }
      first = false;
    }
    if (isSetVerifyPort()) {
      if (!first) sb.append(", ");
      sb.append("verifyPort:");
      sb.append(this.verifyPort);
      first = false;
    }
    if (isSetProbeTime()) {
      if (!first) sb.append(", ");
      sb.append("probeTime:");
      sb.append(this.probeTime);
      first = false;
    }
    if (isSetProbeRegisteringForDataPulls()) {
      if (!first) sb.append(", ");
      sb.append("probeRegisteringForDataPulls:");
      sb.append(this.probeRegisteringForDataPulls);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the three required strings; probeType's presence is checked by the standard reader
   * instead. The message includes the object's text, so the failure shows which fields were
   * present.
   */
  public void validate() throws TException {
    if (probeName == null) {
      throw new TProtocolException("Required field 'probeName' was not present! Struct: " + toString());
    }
    if (probeOID == null) {
      throw new TProtocolException("Required field 'probeOID' was not present! Struct: " + toString());
    }
    if (hostname == null) {
      throw new TProtocolException("Required field 'hostname' was not present! Struct: " + toString());
    }
  }

  /**
   * Java serialization hook that writes the object as compact-protocol Thrift bytes into the
   * object stream and wraps Thrift errors in IOException. TCompactProtocol reports the standard
   * scheme, so validate runs and an object missing a required string cannot be serialized.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Counterpart of writeObject. Java deserialization does not run this class's constructors, so
   * fields start as null or zero rather than at the declared defaults, and only values found in
   * the stream are filled.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Clears the presence bits so that only primitives found in the stream count as set.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Hands out a new standard scheme for each read or write.
   */
  private static class ThriftProbeMetaDataDTOStandardSchemeFactory implements SchemeFactory {
    public ThriftProbeMetaDataDTOStandardScheme getScheme() {
      return new ThriftProbeMetaDataDTOStandardScheme();
    }
  }

  /**
   * Tagged encoding: each field is written with its id and type. Readers can therefore skip
   * unknown or mistyped fields, and fields may arrive in any order.
   */
  private static class ThriftProbeMetaDataDTOStandardScheme extends StandardScheme<ThriftProbeMetaDataDTO> {

    /**
     * Reads fields until STOP, matching each one by id and expected wire type. Unknown ids, and
     * known ids with the wrong type, are skipped instead of rejected. Fields missing from the
     * input keep whatever the target object already holds.
     */
    public void read(TProtocol iprot, ThriftProbeMetaDataDTO struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // STOP marks the end of the struct's field list.
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // PROBE_NAME
            // A field with this id but a different wire type is skipped, leaving probeName
            // unchanged.
            if (schemeField.type == TType.STRING) {
              struct.probeName = iprot.readString();
              struct.setProbeNameIsSet(true);
            } else { 
              // Skipping consumes the value according to its declared type, which keeps the stream
              // aligned for the next field header.
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // VERSION_INFO
            if (schemeField.type == TType.STRING) {
              struct.versionInfo = iprot.readString();
              struct.setVersionInfoIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // PROBE_OID
            if (schemeField.type == TType.STRING) {
              struct.probeOID = iprot.readString();
              struct.setProbeOIDIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // PROBE_TYPE
            if (schemeField.type == TType.BYTE) {
              struct.probeType = iprot.readByte();
              struct.setProbeTypeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // RUN_ID
            if (schemeField.type == TType.STRING) {
              struct.runId = iprot.readString();
              struct.setRunIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // PROBE_GROUP
            if (schemeField.type == TType.STRING) {
              struct.probeGroup = iprot.readString();
              struct.setProbeGroupIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // SYSTEM_GROUP
            if (schemeField.type == TType.STRING) {
              struct.systemGroup = iprot.readString();
              struct.setSystemGroupIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // HOSTNAME
            if (schemeField.type == TType.STRING) {
              struct.hostname = iprot.readString();
              struct.setHostnameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // APP_SERVER_TOPOLOGY_NII
            if (schemeField.type == TType.STRING) {
              struct.AppServerTopologyNII = iprot.readString();
              struct.setAppServerTopologyNIIIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // VIRTUALIZATION_NII
            if (schemeField.type == TType.STRING) {
              struct.virtualizationNII = iprot.readString();
              struct.setVirtualizationNIIIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // VERIFY_PORT
            if (schemeField.type == TType.I32) {
              struct.verifyPort = iprot.readI32();
              struct.setVerifyPortIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // PROBE_TIME
            if (schemeField.type == TType.I64) {
              struct.probeTime = iprot.readI64();
              struct.setProbeTimeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // PROBE_REGISTERING_FOR_DATA_PULLS
            if (schemeField.type == TType.BOOL) {
              struct.probeRegisteringForDataPulls = iprot.readBool();
              struct.setProbeRegisteringForDataPullsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids outside 1 to 13 are consumed and dropped in the same way.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Each field must be closed before the next readFieldBegin.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // probeType is a primitive, so validate cannot see that it is missing; this check uses the
      // presence bit set in case 4. read does not clear bits first, so a bit already set on the
      // target also passes.
      if (!struct.isSetProbeType()) {
        throw new TProtocolException("Required field 'probeType' was not found in serialized data! Struct: " + toString());
      }

      // The three required strings are checked after the whole struct has been consumed.
      struct.validate();
    }

    /**
     * Validates before writing anything, so a missing required string throws TProtocolException
     * and nothing reaches the protocol.
     */
    public void write(TProtocol oprot, ThriftProbeMetaDataDTO struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.probeName != null) {
        oprot.writeFieldBegin(PROBE_NAME_FIELD_DESC);
        oprot.writeString(struct.probeName);
        oprot.writeFieldEnd();
      }
      // An optional string is written only when it is non-null. The constructor defaults "Default"
      // and "" are therefore sent, and a nulled field is omitted.
      if (struct.versionInfo != null) {
        if (struct.isSetVersionInfo()) {
          oprot.writeFieldBegin(VERSION_INFO_FIELD_DESC);
          oprot.writeString(struct.versionInfo);
          oprot.writeFieldEnd();
        }
      }
      if (struct.probeOID != null) {
        oprot.writeFieldBegin(PROBE_OID_FIELD_DESC);
        oprot.writeString(struct.probeOID);
        oprot.writeFieldEnd();
      }
      // probeType is written on every call, even when its presence bit is clear.
      oprot.writeFieldBegin(PROBE_TYPE_FIELD_DESC);
      oprot.writeByte(struct.probeType);
      oprot.writeFieldEnd();
      if (struct.runId != null) {
        if (struct.isSetRunId()) {
          oprot.writeFieldBegin(RUN_ID_FIELD_DESC);
          oprot.writeString(struct.runId);
          oprot.writeFieldEnd();
        }
      }
      if (struct.probeGroup != null) {
        if (struct.isSetProbeGroup()) {
          oprot.writeFieldBegin(PROBE_GROUP_FIELD_DESC);
          oprot.writeString(struct.probeGroup);
          oprot.writeFieldEnd();
        }
      }
      if (struct.systemGroup != null) {
        if (struct.isSetSystemGroup()) {
          oprot.writeFieldBegin(SYSTEM_GROUP_FIELD_DESC);
          oprot.writeString(struct.systemGroup);
          oprot.writeFieldEnd();
        }
      }
      if (struct.hostname != null) {
        oprot.writeFieldBegin(HOSTNAME_FIELD_DESC);
        oprot.writeString(struct.hostname);
        oprot.writeFieldEnd();
      }
      if (struct.AppServerTopologyNII != null) {
        if (struct.isSetAppServerTopologyNII()) {
          oprot.writeFieldBegin(APP_SERVER_TOPOLOGY_NII_FIELD_DESC);
          oprot.writeString(struct.AppServerTopologyNII);
          oprot.writeFieldEnd();
        }
      }
      if (struct.virtualizationNII != null) {
        if (struct.isSetVirtualizationNII()) {
          oprot.writeFieldBegin(VIRTUALIZATION_NII_FIELD_DESC);
          oprot.writeString(struct.virtualizationNII);
          oprot.writeFieldEnd();
        }
      }
      // Primitive optionals are written only when their bit is set. The constructor's 0, 0L and
      // false are therefore not sent unless a setter or reader marked them.
      if (struct.isSetVerifyPort()) {
        oprot.writeFieldBegin(VERIFY_PORT_FIELD_DESC);
        oprot.writeI32(struct.verifyPort);
        oprot.writeFieldEnd();
      }
      if (struct.isSetProbeTime()) {
        oprot.writeFieldBegin(PROBE_TIME_FIELD_DESC);
        oprot.writeI64(struct.probeTime);
        oprot.writeFieldEnd();
      }
      if (struct.isSetProbeRegisteringForDataPulls()) {
        oprot.writeFieldBegin(PROBE_REGISTERING_FOR_DATA_PULLS_FIELD_DESC);
        oprot.writeBool(struct.probeRegisteringForDataPulls);
        oprot.writeFieldEnd();
      }
      // The STOP marker tells the reader that the field list has ended.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Hands out a new tuple scheme for each read or write.
   */
  private static class ThriftProbeMetaDataDTOTupleSchemeFactory implements SchemeFactory {
    public ThriftProbeMetaDataDTOTupleScheme getScheme() {
      return new ThriftProbeMetaDataDTOTupleScheme();
    }
  }

  /**
   * Positional encoding with no field ids: the required fields first, then a presence bitset for
   * the optional fields, then the present optional values. Reader and writer must agree exactly on
   * field order and bit positions, so neither can be reordered on its own.
   */
  private static class ThriftProbeMetaDataDTOTupleScheme extends TupleScheme<ThriftProbeMetaDataDTO> {

    @Override
    public void write(TProtocol prot, ThriftProbeMetaDataDTO struct) throws TException {
      // The cast is needed because writeBitSet and readBitSet exist only on TTupleProtocol. Any
      // other protocol type here throws ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Required fields go first in the fixed order probeName, probeOID, probeType, hostname, with
      // no presence marker.
      oprot.writeString(struct.probeName);
      oprot.writeString(struct.probeOID);
      oprot.writeByte(struct.probeType);
      oprot.writeString(struct.hostname);
      // Bit i marks the i-th optional field in id order. For example, with versionInfo and
      // verifyPort set, bits 0 and 6 are on.
      BitSet optionals = new BitSet();
      if (struct.isSetVersionInfo()) {
        optionals.set(0);
      }
      if (struct.isSetRunId()) {
        optionals.set(1);
      }
      if (struct.isSetProbeGroup()) {
        optionals.set(2);
      }
      if (struct.isSetSystemGroup()) {
        optionals.set(3);
      }
      if (struct.isSetAppServerTopologyNII()) {
        optionals.set(4);
      }
      if (struct.isSetVirtualizationNII()) {
        optionals.set(5);
      }
      if (struct.isSetVerifyPort()) {
        optionals.set(6);
      }
      if (struct.isSetProbeTime()) {
        optionals.set(7);
      }
      if (struct.isSetProbeRegisteringForDataPulls()) {
        optionals.set(8);
      }
      // Writes exactly 9 bits, one for each optional field.
      oprot.writeBitSet(optionals, 9);
      // Values follow in the same order as the bits, so the reader can consume them positionally.
      if (struct.isSetVersionInfo()) {
        oprot.writeString(struct.versionInfo);
      }
      if (struct.isSetRunId()) {
        oprot.writeString(struct.runId);
      }
      if (struct.isSetProbeGroup()) {
        oprot.writeString(struct.probeGroup);
      }
      if (struct.isSetSystemGroup()) {
        oprot.writeString(struct.systemGroup);
      }
      if (struct.isSetAppServerTopologyNII()) {
        oprot.writeString(struct.AppServerTopologyNII);
      }
      if (struct.isSetVirtualizationNII()) {
        oprot.writeString(struct.virtualizationNII);
      }
      if (struct.isSetVerifyPort()) {
        oprot.writeI32(struct.verifyPort);
      }
      if (struct.isSetProbeTime()) {
        oprot.writeI64(struct.probeTime);
      }
      if (struct.isSetProbeRegisteringForDataPulls()) {
        oprot.writeBool(struct.probeRegisteringForDataPulls);
      }
    }

    @Override
    public void read(TProtocol prot, ThriftProbeMetaDataDTO struct) throws TException {
      // Same cast as in the writer.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Required fields are read unconditionally, in the writer's order, and marked present. No
      // validate call follows on this path.
      struct.probeName = iprot.readString();
      struct.setProbeNameIsSet(true);
      struct.probeOID = iprot.readString();
      struct.setProbeOIDIsSet(true);
      struct.probeType = iprot.readByte();
      struct.setProbeTypeIsSet(true);
      struct.hostname = iprot.readString();
      struct.setHostnameIsSet(true);
      // Must use the writer's width of 9 bits, or the values that follow are misread.
      BitSet incoming = iprot.readBitSet(9);
      // Optional fields whose bit is off keep their existing values, such as the constructor
      // defaults on a newly built object.
      if (incoming.get(0)) {
        struct.versionInfo = iprot.readString();
        struct.setVersionInfoIsSet(true);
      }
      if (incoming.get(1)) {
        struct.runId = iprot.readString();
        struct.setRunIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.probeGroup = iprot.readString();
        struct.setProbeGroupIsSet(true);
      }
      if (incoming.get(3)) {
        struct.systemGroup = iprot.readString();
        struct.setSystemGroupIsSet(true);
      }
      if (incoming.get(4)) {
        struct.AppServerTopologyNII = iprot.readString();
        struct.setAppServerTopologyNIIIsSet(true);
      }
      if (incoming.get(5)) {
        struct.virtualizationNII = iprot.readString();
        struct.setVirtualizationNIIIsSet(true);
      }
      if (incoming.get(6)) {
        struct.verifyPort = iprot.readI32();
        struct.setVerifyPortIsSet(true);
      }
      if (incoming.get(7)) {
        struct.probeTime = iprot.readI64();
        struct.setProbeTimeIsSet(true);
      }
      if (incoming.get(8)) {
        struct.probeRegisteringForDataPulls = iprot.readBool();
        struct.setProbeRegisteringForDataPullsIsSet(true);
      }
    }
  }

}
