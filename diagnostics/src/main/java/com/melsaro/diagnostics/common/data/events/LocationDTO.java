package com.melsaro.diagnostics.common.data.events;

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
 * A call site: the called class and method, its layer, and where it was called from.
 */
public class LocationDTO implements TBase<LocationDTO, LocationDTO._Fields>, java.io.Serializable, Cloneable, Comparable<LocationDTO> {
  private static final TStruct STRUCT_DESC = new TStruct("LocationDTO");

  private static final TField ID_FIELD_DESC = new TField("id", TType.I32, (short)1);
  private static final TField CALLEE_CLASS_NAME_TOKEN_FIELD_DESC = new TField("calleeClassNameToken", TType.I32, (short)2);
  private static final TField CALLEE_METHOD_NAME_TOKEN_FIELD_DESC = new TField("calleeMethodNameToken", TType.I32, (short)3);
  private static final TField LAYER_TOKEN_FIELD_DESC = new TField("layerToken", TType.I32, (short)4);
  private static final TField CALLER_CLASS_NAME_ID_FIELD_DESC = new TField("callerClassNameId", TType.I32, (short)5);
  private static final TField CALLER_METHOD_NAME_ID_FIELD_DESC = new TField("callerMethodNameId", TType.I32, (short)6);
  private static final TField CALLER_LINE_NUMBER_FIELD_DESC = new TField("callerLineNumber", TType.I32, (short)7);
  private static final TField LAYER_TYPE_ID_FIELD_DESC = new TField("layerTypeId", TType.I32, (short)8);
  private static final TField METHOD_LINE_NUMBER_FIELD_DESC = new TField("methodLineNumber", TType.I32, (short)9);
  private static final TField FILE_NAME_ID_FIELD_DESC = new TField("fileNameId", TType.I32, (short)10);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new LocationDTOStandardSchemeFactory());
    schemes.put(TupleScheme.class, new LocationDTOTupleSchemeFactory());
  }

  public int id; // required
  public int calleeClassNameToken; // required
  public int calleeMethodNameToken; // required
  public int layerToken; // required
  public int callerClassNameId; // required
  public int callerMethodNameId; // required
  public int callerLineNumber; // required
  public int layerTypeId; // required
  public int methodLineNumber; // required
  public int fileNameId; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    ID((short)1, "id"),
    CALLEE_CLASS_NAME_TOKEN((short)2, "calleeClassNameToken"),
    CALLEE_METHOD_NAME_TOKEN((short)3, "calleeMethodNameToken"),
    LAYER_TOKEN((short)4, "layerToken"),
    CALLER_CLASS_NAME_ID((short)5, "callerClassNameId"),
    CALLER_METHOD_NAME_ID((short)6, "callerMethodNameId"),
    CALLER_LINE_NUMBER((short)7, "callerLineNumber"),
    LAYER_TYPE_ID((short)8, "layerTypeId"),
    METHOD_LINE_NUMBER((short)9, "methodLineNumber"),
    FILE_NAME_ID((short)10, "fileNameId");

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
        case 1: // ID
          return ID;
        case 2: // CALLEE_CLASS_NAME_TOKEN
          return CALLEE_CLASS_NAME_TOKEN;
        case 3: // CALLEE_METHOD_NAME_TOKEN
          return CALLEE_METHOD_NAME_TOKEN;
        case 4: // LAYER_TOKEN
          return LAYER_TOKEN;
        case 5: // CALLER_CLASS_NAME_ID
          return CALLER_CLASS_NAME_ID;
        case 6: // CALLER_METHOD_NAME_ID
          return CALLER_METHOD_NAME_ID;
        case 7: // CALLER_LINE_NUMBER
          return CALLER_LINE_NUMBER;
        case 8: // LAYER_TYPE_ID
          return LAYER_TYPE_ID;
        case 9: // METHOD_LINE_NUMBER
          return METHOD_LINE_NUMBER;
        case 10: // FILE_NAME_ID
          return FILE_NAME_ID;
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
  private static final int __ID_ISSET_ID = 0;
  private static final int __CALLEECLASSNAMETOKEN_ISSET_ID = 1;
  private static final int __CALLEEMETHODNAMETOKEN_ISSET_ID = 2;
  private static final int __LAYERTOKEN_ISSET_ID = 3;
  private static final int __CALLERCLASSNAMEID_ISSET_ID = 4;
  private static final int __CALLERMETHODNAMEID_ISSET_ID = 5;
  private static final int __CALLERLINENUMBER_ISSET_ID = 6;
  private static final int __LAYERTYPEID_ISSET_ID = 7;
  private static final int __METHODLINENUMBER_ISSET_ID = 8;
  private static final int __FILENAMEID_ISSET_ID = 9;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CALLEE_CLASS_NAME_TOKEN, new FieldMetaData("calleeClassNameToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CALLEE_METHOD_NAME_TOKEN, new FieldMetaData("calleeMethodNameToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.LAYER_TOKEN, new FieldMetaData("layerToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CALLER_CLASS_NAME_ID, new FieldMetaData("callerClassNameId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CALLER_METHOD_NAME_ID, new FieldMetaData("callerMethodNameId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CALLER_LINE_NUMBER, new FieldMetaData("callerLineNumber", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.LAYER_TYPE_ID, new FieldMetaData("layerTypeId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.METHOD_LINE_NUMBER, new FieldMetaData("methodLineNumber", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FILE_NAME_ID, new FieldMetaData("fileNameId", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(LocationDTO.class, metaDataMap);
  }

  public LocationDTO() {
  }

  public LocationDTO(
    int id,
    int calleeClassNameToken,
    int calleeMethodNameToken,
    int layerToken,
    int callerClassNameId,
    int callerMethodNameId,
    int callerLineNumber,
    int layerTypeId,
    int methodLineNumber,
    int fileNameId)
  {
    this();
    this.id = id;
    setIdIsSet(true);
    this.calleeClassNameToken = calleeClassNameToken;
    setCalleeClassNameTokenIsSet(true);
    this.calleeMethodNameToken = calleeMethodNameToken;
    setCalleeMethodNameTokenIsSet(true);
    this.layerToken = layerToken;
    setLayerTokenIsSet(true);
    this.callerClassNameId = callerClassNameId;
    setCallerClassNameIdIsSet(true);
    this.callerMethodNameId = callerMethodNameId;
    setCallerMethodNameIdIsSet(true);
    this.callerLineNumber = callerLineNumber;
    setCallerLineNumberIsSet(true);
    this.layerTypeId = layerTypeId;
    setLayerTypeIdIsSet(true);
    this.methodLineNumber = methodLineNumber;
    setMethodLineNumberIsSet(true);
    this.fileNameId = fileNameId;
    setFileNameIdIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public LocationDTO(LocationDTO other) {
    __isset_bitfield = other.__isset_bitfield;
    this.id = other.id;
    this.calleeClassNameToken = other.calleeClassNameToken;
    this.calleeMethodNameToken = other.calleeMethodNameToken;
    this.layerToken = other.layerToken;
    this.callerClassNameId = other.callerClassNameId;
    this.callerMethodNameId = other.callerMethodNameId;
    this.callerLineNumber = other.callerLineNumber;
    this.layerTypeId = other.layerTypeId;
    this.methodLineNumber = other.methodLineNumber;
    this.fileNameId = other.fileNameId;
  }

  public LocationDTO deepCopy() {
    return new LocationDTO(this);
  }

  @Override
  public void clear() {
    setIdIsSet(false);
    this.id = 0;
    setCalleeClassNameTokenIsSet(false);
    this.calleeClassNameToken = 0;
    setCalleeMethodNameTokenIsSet(false);
    this.calleeMethodNameToken = 0;
    setLayerTokenIsSet(false);
    this.layerToken = 0;
    setCallerClassNameIdIsSet(false);
    this.callerClassNameId = 0;
    setCallerMethodNameIdIsSet(false);
    this.callerMethodNameId = 0;
    setCallerLineNumberIsSet(false);
    this.callerLineNumber = 0;
    setLayerTypeIdIsSet(false);
    this.layerTypeId = 0;
    setMethodLineNumberIsSet(false);
    this.methodLineNumber = 0;
    setFileNameIdIsSet(false);
    this.fileNameId = 0;
  }

  public int getId() {
    return this.id;
  }

  public LocationDTO setId(int id) {
    this.id = id;
    setIdIsSet(true);
    return this;
  }

  public void unsetId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ID_ISSET_ID);
  }

  /** Returns true if field id is set (has been assigned a value) and false otherwise */
  public boolean isSetId() {
    return EncodingUtils.testBit(__isset_bitfield, __ID_ISSET_ID);
  }

  public void setIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ID_ISSET_ID, value);
  }

  public int getCalleeClassNameToken() {
    return this.calleeClassNameToken;
  }

  public LocationDTO setCalleeClassNameToken(int calleeClassNameToken) {
    this.calleeClassNameToken = calleeClassNameToken;
    setCalleeClassNameTokenIsSet(true);
    return this;
  }

  public void unsetCalleeClassNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CALLEECLASSNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field calleeClassNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetCalleeClassNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __CALLEECLASSNAMETOKEN_ISSET_ID);
  }

  public void setCalleeClassNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CALLEECLASSNAMETOKEN_ISSET_ID, value);
  }

  public int getCalleeMethodNameToken() {
    return this.calleeMethodNameToken;
  }

  public LocationDTO setCalleeMethodNameToken(int calleeMethodNameToken) {
    this.calleeMethodNameToken = calleeMethodNameToken;
    setCalleeMethodNameTokenIsSet(true);
    return this;
  }

  public void unsetCalleeMethodNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CALLEEMETHODNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field calleeMethodNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetCalleeMethodNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __CALLEEMETHODNAMETOKEN_ISSET_ID);
  }

  public void setCalleeMethodNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CALLEEMETHODNAMETOKEN_ISSET_ID, value);
  }

  public int getLayerToken() {
    return this.layerToken;
  }

  public LocationDTO setLayerToken(int layerToken) {
    this.layerToken = layerToken;
    setLayerTokenIsSet(true);
    return this;
  }

  public void unsetLayerToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LAYERTOKEN_ISSET_ID);
  }

  /** Returns true if field layerToken is set (has been assigned a value) and false otherwise */
  public boolean isSetLayerToken() {
    return EncodingUtils.testBit(__isset_bitfield, __LAYERTOKEN_ISSET_ID);
  }

  public void setLayerTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LAYERTOKEN_ISSET_ID, value);
  }

  public int getCallerClassNameId() {
    return this.callerClassNameId;
  }

  public LocationDTO setCallerClassNameId(int callerClassNameId) {
    this.callerClassNameId = callerClassNameId;
    setCallerClassNameIdIsSet(true);
    return this;
  }

  public void unsetCallerClassNameId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CALLERCLASSNAMEID_ISSET_ID);
  }

  /** Returns true if field callerClassNameId is set (has been assigned a value) and false otherwise */
  public boolean isSetCallerClassNameId() {
    return EncodingUtils.testBit(__isset_bitfield, __CALLERCLASSNAMEID_ISSET_ID);
  }

  public void setCallerClassNameIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CALLERCLASSNAMEID_ISSET_ID, value);
  }

  public int getCallerMethodNameId() {
    return this.callerMethodNameId;
  }

  public LocationDTO setCallerMethodNameId(int callerMethodNameId) {
    this.callerMethodNameId = callerMethodNameId;
    setCallerMethodNameIdIsSet(true);
    return this;
  }

  public void unsetCallerMethodNameId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CALLERMETHODNAMEID_ISSET_ID);
  }

  /** Returns true if field callerMethodNameId is set (has been assigned a value) and false otherwise */
  public boolean isSetCallerMethodNameId() {
    return EncodingUtils.testBit(__isset_bitfield, __CALLERMETHODNAMEID_ISSET_ID);
  }

  public void setCallerMethodNameIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CALLERMETHODNAMEID_ISSET_ID, value);
  }

  public int getCallerLineNumber() {
    return this.callerLineNumber;
  }

  public LocationDTO setCallerLineNumber(int callerLineNumber) {
    this.callerLineNumber = callerLineNumber;
    setCallerLineNumberIsSet(true);
    return this;
  }

  public void unsetCallerLineNumber() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CALLERLINENUMBER_ISSET_ID);
  }

  /** Returns true if field callerLineNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetCallerLineNumber() {
    return EncodingUtils.testBit(__isset_bitfield, __CALLERLINENUMBER_ISSET_ID);
  }

  public void setCallerLineNumberIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CALLERLINENUMBER_ISSET_ID, value);
  }

  public int getLayerTypeId() {
    return this.layerTypeId;
  }

  public LocationDTO setLayerTypeId(int layerTypeId) {
    this.layerTypeId = layerTypeId;
    setLayerTypeIdIsSet(true);
    return this;
  }

  public void unsetLayerTypeId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LAYERTYPEID_ISSET_ID);
  }

  /** Returns true if field layerTypeId is set (has been assigned a value) and false otherwise */
  public boolean isSetLayerTypeId() {
    return EncodingUtils.testBit(__isset_bitfield, __LAYERTYPEID_ISSET_ID);
  }

  public void setLayerTypeIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LAYERTYPEID_ISSET_ID, value);
  }

  public int getMethodLineNumber() {
    return this.methodLineNumber;
  }

  public LocationDTO setMethodLineNumber(int methodLineNumber) {
    this.methodLineNumber = methodLineNumber;
    setMethodLineNumberIsSet(true);
    return this;
  }

  public void unsetMethodLineNumber() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __METHODLINENUMBER_ISSET_ID);
  }

  /** Returns true if field methodLineNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetMethodLineNumber() {
    return EncodingUtils.testBit(__isset_bitfield, __METHODLINENUMBER_ISSET_ID);
  }

  public void setMethodLineNumberIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __METHODLINENUMBER_ISSET_ID, value);
  }

  public int getFileNameId() {
    return this.fileNameId;
  }

  public LocationDTO setFileNameId(int fileNameId) {
    this.fileNameId = fileNameId;
    setFileNameIdIsSet(true);
    return this;
  }

  public void unsetFileNameId() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __FILENAMEID_ISSET_ID);
  }

  /** Returns true if field fileNameId is set (has been assigned a value) and false otherwise */
  public boolean isSetFileNameId() {
    return EncodingUtils.testBit(__isset_bitfield, __FILENAMEID_ISSET_ID);
  }

  public void setFileNameIdIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FILENAMEID_ISSET_ID, value);
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ID:
      if (value == null) {
        unsetId();
      } else {
        setId((Integer)value);
      }
      break;

    case CALLEE_CLASS_NAME_TOKEN:
      if (value == null) {
        unsetCalleeClassNameToken();
      } else {
        setCalleeClassNameToken((Integer)value);
      }
      break;

    case CALLEE_METHOD_NAME_TOKEN:
      if (value == null) {
        unsetCalleeMethodNameToken();
      } else {
        setCalleeMethodNameToken((Integer)value);
      }
      break;

    case LAYER_TOKEN:
      if (value == null) {
        unsetLayerToken();
      } else {
        setLayerToken((Integer)value);
      }
      break;

    case CALLER_CLASS_NAME_ID:
      if (value == null) {
        unsetCallerClassNameId();
      } else {
        setCallerClassNameId((Integer)value);
      }
      break;

    case CALLER_METHOD_NAME_ID:
      if (value == null) {
        unsetCallerMethodNameId();
      } else {
        setCallerMethodNameId((Integer)value);
      }
      break;

    case CALLER_LINE_NUMBER:
      if (value == null) {
        unsetCallerLineNumber();
      } else {
        setCallerLineNumber((Integer)value);
      }
      break;

    case LAYER_TYPE_ID:
      if (value == null) {
        unsetLayerTypeId();
      } else {
        setLayerTypeId((Integer)value);
      }
      break;

    case METHOD_LINE_NUMBER:
      if (value == null) {
        unsetMethodLineNumber();
      } else {
        setMethodLineNumber((Integer)value);
      }
      break;

    case FILE_NAME_ID:
      if (value == null) {
        unsetFileNameId();
      } else {
        setFileNameId((Integer)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ID:
      return Integer.valueOf(getId());

    case CALLEE_CLASS_NAME_TOKEN:
      return Integer.valueOf(getCalleeClassNameToken());

    case CALLEE_METHOD_NAME_TOKEN:
      return Integer.valueOf(getCalleeMethodNameToken());

    case LAYER_TOKEN:
      return Integer.valueOf(getLayerToken());

    case CALLER_CLASS_NAME_ID:
      return Integer.valueOf(getCallerClassNameId());

    case CALLER_METHOD_NAME_ID:
      return Integer.valueOf(getCallerMethodNameId());

    case CALLER_LINE_NUMBER:
      return Integer.valueOf(getCallerLineNumber());

    case LAYER_TYPE_ID:
      return Integer.valueOf(getLayerTypeId());

    case METHOD_LINE_NUMBER:
      return Integer.valueOf(getMethodLineNumber());

    case FILE_NAME_ID:
      return Integer.valueOf(getFileNameId());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ID:
      return isSetId();
    case CALLEE_CLASS_NAME_TOKEN:
      return isSetCalleeClassNameToken();
    case CALLEE_METHOD_NAME_TOKEN:
      return isSetCalleeMethodNameToken();
    case LAYER_TOKEN:
      return isSetLayerToken();
    case CALLER_CLASS_NAME_ID:
      return isSetCallerClassNameId();
    case CALLER_METHOD_NAME_ID:
      return isSetCallerMethodNameId();
    case CALLER_LINE_NUMBER:
      return isSetCallerLineNumber();
    case LAYER_TYPE_ID:
      return isSetLayerTypeId();
    case METHOD_LINE_NUMBER:
      return isSetMethodLineNumber();
    case FILE_NAME_ID:
      return isSetFileNameId();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof LocationDTO)
      return this.equals((LocationDTO)that);
    return false;
  }

  public boolean equals(LocationDTO that) {
    if (that == null)
      return false;

    boolean this_present_id = true;
    boolean that_present_id = true;
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (this.id != that.id)
        return false;
    }

    boolean this_present_calleeClassNameToken = true;
    boolean that_present_calleeClassNameToken = true;
    if (this_present_calleeClassNameToken || that_present_calleeClassNameToken) {
      if (!(this_present_calleeClassNameToken && that_present_calleeClassNameToken))
        return false;
      if (this.calleeClassNameToken != that.calleeClassNameToken)
        return false;
    }

    boolean this_present_calleeMethodNameToken = true;
    boolean that_present_calleeMethodNameToken = true;
    if (this_present_calleeMethodNameToken || that_present_calleeMethodNameToken) {
      if (!(this_present_calleeMethodNameToken && that_present_calleeMethodNameToken))
        return false;
      if (this.calleeMethodNameToken != that.calleeMethodNameToken)
        return false;
    }

    boolean this_present_layerToken = true;
    boolean that_present_layerToken = true;
    if (this_present_layerToken || that_present_layerToken) {
      if (!(this_present_layerToken && that_present_layerToken))
        return false;
      if (this.layerToken != that.layerToken)
        return false;
    }

    boolean this_present_callerClassNameId = true;
    boolean that_present_callerClassNameId = true;
    if (this_present_callerClassNameId || that_present_callerClassNameId) {
      if (!(this_present_callerClassNameId && that_present_callerClassNameId))
        return false;
      if (this.callerClassNameId != that.callerClassNameId)
        return false;
    }

    boolean this_present_callerMethodNameId = true;
    boolean that_present_callerMethodNameId = true;
    if (this_present_callerMethodNameId || that_present_callerMethodNameId) {
      if (!(this_present_callerMethodNameId && that_present_callerMethodNameId))
        return false;
      if (this.callerMethodNameId != that.callerMethodNameId)
        return false;
    }

    boolean this_present_callerLineNumber = true;
    boolean that_present_callerLineNumber = true;
    if (this_present_callerLineNumber || that_present_callerLineNumber) {
      if (!(this_present_callerLineNumber && that_present_callerLineNumber))
        return false;
      if (this.callerLineNumber != that.callerLineNumber)
        return false;
    }

    boolean this_present_layerTypeId = true;
    boolean that_present_layerTypeId = true;
    if (this_present_layerTypeId || that_present_layerTypeId) {
      if (!(this_present_layerTypeId && that_present_layerTypeId))
        return false;
      if (this.layerTypeId != that.layerTypeId)
        return false;
    }

    boolean this_present_methodLineNumber = true;
    boolean that_present_methodLineNumber = true;
    if (this_present_methodLineNumber || that_present_methodLineNumber) {
      if (!(this_present_methodLineNumber && that_present_methodLineNumber))
        return false;
      if (this.methodLineNumber != that.methodLineNumber)
        return false;
    }

    boolean this_present_fileNameId = true;
    boolean that_present_fileNameId = true;
    if (this_present_fileNameId || that_present_fileNameId) {
      if (!(this_present_fileNameId && that_present_fileNameId))
        return false;
      if (this.fileNameId != that.fileNameId)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_id = true;
    list.add(present_id);
    if (present_id)
      list.add(id);

    boolean present_calleeClassNameToken = true;
    list.add(present_calleeClassNameToken);
    if (present_calleeClassNameToken)
      list.add(calleeClassNameToken);

    boolean present_calleeMethodNameToken = true;
    list.add(present_calleeMethodNameToken);
    if (present_calleeMethodNameToken)
      list.add(calleeMethodNameToken);

    boolean present_layerToken = true;
    list.add(present_layerToken);
    if (present_layerToken)
      list.add(layerToken);

    boolean present_callerClassNameId = true;
    list.add(present_callerClassNameId);
    if (present_callerClassNameId)
      list.add(callerClassNameId);

    boolean present_callerMethodNameId = true;
    list.add(present_callerMethodNameId);
    if (present_callerMethodNameId)
      list.add(callerMethodNameId);

    boolean present_callerLineNumber = true;
    list.add(present_callerLineNumber);
    if (present_callerLineNumber)
      list.add(callerLineNumber);

    boolean present_layerTypeId = true;
    list.add(present_layerTypeId);
    if (present_layerTypeId)
      list.add(layerTypeId);

    boolean present_methodLineNumber = true;
    list.add(present_methodLineNumber);
    if (present_methodLineNumber)
      list.add(methodLineNumber);

    boolean present_fileNameId = true;
    list.add(present_fileNameId);
    if (present_fileNameId)
      list.add(fileNameId);

    return list.hashCode();
  }

  @Override
  public int compareTo(LocationDTO other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetId()).compareTo(other.isSetId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetId()) {
      lastComparison = TBaseHelper.compareTo(this.id, other.id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCalleeClassNameToken()).compareTo(other.isSetCalleeClassNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCalleeClassNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.calleeClassNameToken, other.calleeClassNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCalleeMethodNameToken()).compareTo(other.isSetCalleeMethodNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCalleeMethodNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.calleeMethodNameToken, other.calleeMethodNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLayerToken()).compareTo(other.isSetLayerToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLayerToken()) {
      lastComparison = TBaseHelper.compareTo(this.layerToken, other.layerToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCallerClassNameId()).compareTo(other.isSetCallerClassNameId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCallerClassNameId()) {
      lastComparison = TBaseHelper.compareTo(this.callerClassNameId, other.callerClassNameId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCallerMethodNameId()).compareTo(other.isSetCallerMethodNameId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCallerMethodNameId()) {
      lastComparison = TBaseHelper.compareTo(this.callerMethodNameId, other.callerMethodNameId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCallerLineNumber()).compareTo(other.isSetCallerLineNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCallerLineNumber()) {
      lastComparison = TBaseHelper.compareTo(this.callerLineNumber, other.callerLineNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLayerTypeId()).compareTo(other.isSetLayerTypeId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLayerTypeId()) {
      lastComparison = TBaseHelper.compareTo(this.layerTypeId, other.layerTypeId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMethodLineNumber()).compareTo(other.isSetMethodLineNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMethodLineNumber()) {
      lastComparison = TBaseHelper.compareTo(this.methodLineNumber, other.methodLineNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileNameId()).compareTo(other.isSetFileNameId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileNameId()) {
      lastComparison = TBaseHelper.compareTo(this.fileNameId, other.fileNameId);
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
    StringBuilder sb = new StringBuilder("LocationDTO(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("id:");
    sb.append(this.id);
    first = false;
    if (!first) sb.append(", ");
    sb.append("calleeClassNameToken:");
    sb.append(this.calleeClassNameToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("calleeMethodNameToken:");
    sb.append(this.calleeMethodNameToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("layerToken:");
    sb.append(this.layerToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("callerClassNameId:");
    sb.append(this.callerClassNameId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("callerMethodNameId:");
    sb.append(this.callerMethodNameId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("callerLineNumber:");
    sb.append(this.callerLineNumber);
    first = false;
    if (!first) sb.append(", ");
    sb.append("layerTypeId:");
    sb.append(this.layerTypeId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("methodLineNumber:");
    sb.append(this.methodLineNumber);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileNameId:");
    sb.append(this.fileNameId);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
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

  private static class LocationDTOStandardSchemeFactory implements SchemeFactory {
    public LocationDTOStandardScheme getScheme() {
      return new LocationDTOStandardScheme();
    }
  }

  private static class LocationDTOStandardScheme extends StandardScheme<LocationDTO> {

    public void read(TProtocol iprot, LocationDTO struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // ID
            if (schemeField.type == TType.I32) {
              struct.id = iprot.readI32();
              struct.setIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // CALLEE_CLASS_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              struct.calleeClassNameToken = iprot.readI32();
              struct.setCalleeClassNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // CALLEE_METHOD_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              struct.calleeMethodNameToken = iprot.readI32();
              struct.setCalleeMethodNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // LAYER_TOKEN
            if (schemeField.type == TType.I32) {
              struct.layerToken = iprot.readI32();
              struct.setLayerTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // CALLER_CLASS_NAME_ID
            if (schemeField.type == TType.I32) {
              struct.callerClassNameId = iprot.readI32();
              struct.setCallerClassNameIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // CALLER_METHOD_NAME_ID
            if (schemeField.type == TType.I32) {
              struct.callerMethodNameId = iprot.readI32();
              struct.setCallerMethodNameIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // CALLER_LINE_NUMBER
            if (schemeField.type == TType.I32) {
              struct.callerLineNumber = iprot.readI32();
              struct.setCallerLineNumberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // LAYER_TYPE_ID
            if (schemeField.type == TType.I32) {
              struct.layerTypeId = iprot.readI32();
              struct.setLayerTypeIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // METHOD_LINE_NUMBER
            if (schemeField.type == TType.I32) {
              struct.methodLineNumber = iprot.readI32();
              struct.setMethodLineNumberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // FILE_NAME_ID
            if (schemeField.type == TType.I32) {
              struct.fileNameId = iprot.readI32();
              struct.setFileNameIdIsSet(true);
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
      if (!struct.isSetId()) {
        throw new TProtocolException("Required field 'id' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCalleeClassNameToken()) {
        throw new TProtocolException("Required field 'calleeClassNameToken' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCalleeMethodNameToken()) {
        throw new TProtocolException("Required field 'calleeMethodNameToken' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetLayerToken()) {
        throw new TProtocolException("Required field 'layerToken' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCallerClassNameId()) {
        throw new TProtocolException("Required field 'callerClassNameId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCallerMethodNameId()) {
        throw new TProtocolException("Required field 'callerMethodNameId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetCallerLineNumber()) {
        throw new TProtocolException("Required field 'callerLineNumber' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetLayerTypeId()) {
        throw new TProtocolException("Required field 'layerTypeId' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetMethodLineNumber()) {
        throw new TProtocolException("Required field 'methodLineNumber' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetFileNameId()) {
        throw new TProtocolException("Required field 'fileNameId' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, LocationDTO struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(ID_FIELD_DESC);
      oprot.writeI32(struct.id);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CALLEE_CLASS_NAME_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.calleeClassNameToken);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CALLEE_METHOD_NAME_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.calleeMethodNameToken);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LAYER_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.layerToken);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CALLER_CLASS_NAME_ID_FIELD_DESC);
      oprot.writeI32(struct.callerClassNameId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CALLER_METHOD_NAME_ID_FIELD_DESC);
      oprot.writeI32(struct.callerMethodNameId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(CALLER_LINE_NUMBER_FIELD_DESC);
      oprot.writeI32(struct.callerLineNumber);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(LAYER_TYPE_ID_FIELD_DESC);
      oprot.writeI32(struct.layerTypeId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(METHOD_LINE_NUMBER_FIELD_DESC);
      oprot.writeI32(struct.methodLineNumber);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(FILE_NAME_ID_FIELD_DESC);
      oprot.writeI32(struct.fileNameId);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class LocationDTOTupleSchemeFactory implements SchemeFactory {
    public LocationDTOTupleScheme getScheme() {
      return new LocationDTOTupleScheme();
    }
  }

  private static class LocationDTOTupleScheme extends TupleScheme<LocationDTO> {

    @Override
    public void write(TProtocol prot, LocationDTO struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.id);
      oprot.writeI32(struct.calleeClassNameToken);
      oprot.writeI32(struct.calleeMethodNameToken);
      oprot.writeI32(struct.layerToken);
      oprot.writeI32(struct.callerClassNameId);
      oprot.writeI32(struct.callerMethodNameId);
      oprot.writeI32(struct.callerLineNumber);
      oprot.writeI32(struct.layerTypeId);
      oprot.writeI32(struct.methodLineNumber);
      oprot.writeI32(struct.fileNameId);
    }

    @Override
    public void read(TProtocol prot, LocationDTO struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.id = iprot.readI32();
      struct.setIdIsSet(true);
      struct.calleeClassNameToken = iprot.readI32();
      struct.setCalleeClassNameTokenIsSet(true);
      struct.calleeMethodNameToken = iprot.readI32();
      struct.setCalleeMethodNameTokenIsSet(true);
      struct.layerToken = iprot.readI32();
      struct.setLayerTokenIsSet(true);
      struct.callerClassNameId = iprot.readI32();
      struct.setCallerClassNameIdIsSet(true);
      struct.callerMethodNameId = iprot.readI32();
      struct.setCallerMethodNameIdIsSet(true);
      struct.callerLineNumber = iprot.readI32();
      struct.setCallerLineNumberIsSet(true);
      struct.layerTypeId = iprot.readI32();
      struct.setLayerTypeIdIsSet(true);
      struct.methodLineNumber = iprot.readI32();
      struct.setMethodLineNumberIsSet(true);
      struct.fileNameId = iprot.readI32();
      struct.setFileNameIdIsSet(true);
    }
  }

}
