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
 * Marks the end of a fragment that served an HTTP request, with the status sent back.
 */
public class HttpFragmentEndEvent implements TBase<HttpFragmentEndEvent, HttpFragmentEndEvent._Fields>, java.io.Serializable, Cloneable, Comparable<HttpFragmentEndEvent> {
  private static final TStruct STRUCT_DESC = new TStruct("HttpFragmentEndEvent");

  private static final TField HTTP_STATUS_CODE_FIELD_DESC = new TField("httpStatusCode", TType.I32, (short)1);
  private static final TField HTTP_DESCRIPTION_FIELD_DESC = new TField("httpDescription", TType.STRING, (short)2);
  private static final TField URI_TOKEN_FIELD_DESC = new TField("uriToken", TType.I32, (short)3);
  private static final TField FRAGMENT_END_EVENT_FIELD_DESC = new TField("fragmentEndEvent", TType.STRUCT, (short)4);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new HttpFragmentEndEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new HttpFragmentEndEventTupleSchemeFactory());
  }

  public int httpStatusCode; // required
  public String httpDescription; // optional
  public int uriToken; // required
  public FragmentEndEvent fragmentEndEvent; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    HTTP_STATUS_CODE((short)1, "httpStatusCode"),
    HTTP_DESCRIPTION((short)2, "httpDescription"),
    URI_TOKEN((short)3, "uriToken"),
    FRAGMENT_END_EVENT((short)4, "fragmentEndEvent");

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
        case 1: // HTTP_STATUS_CODE
          return HTTP_STATUS_CODE;
        case 2: // HTTP_DESCRIPTION
          return HTTP_DESCRIPTION;
        case 3: // URI_TOKEN
          return URI_TOKEN;
        case 4: // FRAGMENT_END_EVENT
          return FRAGMENT_END_EVENT;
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
  private static final int __HTTPSTATUSCODE_ISSET_ID = 0;
  private static final int __URITOKEN_ISSET_ID = 1;
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.HTTP_STATUS_CODE, new FieldMetaData("httpStatusCode", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.HTTP_DESCRIPTION, new FieldMetaData("httpDescription", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.URI_TOKEN, new FieldMetaData("uriToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FRAGMENT_END_EVENT, new FieldMetaData("fragmentEndEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, FragmentEndEvent.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(HttpFragmentEndEvent.class, metaDataMap);
  }

  public HttpFragmentEndEvent() {
  }

  public HttpFragmentEndEvent(
    int httpStatusCode,
    int uriToken,
    FragmentEndEvent fragmentEndEvent)
  {
    this();
    this.httpStatusCode = httpStatusCode;
    setHttpStatusCodeIsSet(true);
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    this.fragmentEndEvent = fragmentEndEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public HttpFragmentEndEvent(HttpFragmentEndEvent other) {
    __isset_bitfield = other.__isset_bitfield;
    this.httpStatusCode = other.httpStatusCode;
    if (other.isSetHttpDescription()) {
      this.httpDescription = other.httpDescription;
    }
    this.uriToken = other.uriToken;
    if (other.isSetFragmentEndEvent()) {
      this.fragmentEndEvent = new FragmentEndEvent(other.fragmentEndEvent);
    }
  }

  public HttpFragmentEndEvent deepCopy() {
    return new HttpFragmentEndEvent(this);
  }

  @Override
  public void clear() {
    setHttpStatusCodeIsSet(false);
    this.httpStatusCode = 0;
    this.httpDescription = null;
    setUriTokenIsSet(false);
    this.uriToken = 0;
    this.fragmentEndEvent = null;
  }

  public int getHttpStatusCode() {
    return this.httpStatusCode;
  }

  public HttpFragmentEndEvent setHttpStatusCode(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
    setHttpStatusCodeIsSet(true);
    return this;
  }

  public void unsetHttpStatusCode() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID);
  }

  /** Returns true if field httpStatusCode is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpStatusCode() {
    return EncodingUtils.testBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID);
  }

  public void setHttpStatusCodeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HTTPSTATUSCODE_ISSET_ID, value);
  }

  public String getHttpDescription() {
    return this.httpDescription;
  }

  public HttpFragmentEndEvent setHttpDescription(String httpDescription) {
    this.httpDescription = httpDescription;
    return this;
  }

  public void unsetHttpDescription() {
    this.httpDescription = null;
  }

  /** Returns true if field httpDescription is set (has been assigned a value) and false otherwise */
  public boolean isSetHttpDescription() {
    return this.httpDescription != null;
  }

  public void setHttpDescriptionIsSet(boolean value) {
    if (!value) {
      this.httpDescription = null;
    }
  }

  public int getUriToken() {
    return this.uriToken;
  }

  public HttpFragmentEndEvent setUriToken(int uriToken) {
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    return this;
  }

  public void unsetUriToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  /** Returns true if field uriToken is set (has been assigned a value) and false otherwise */
  public boolean isSetUriToken() {
    return EncodingUtils.testBit(__isset_bitfield, __URITOKEN_ISSET_ID);
  }

  public void setUriTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __URITOKEN_ISSET_ID, value);
  }

  public FragmentEndEvent getFragmentEndEvent() {
    return this.fragmentEndEvent;
  }

  public HttpFragmentEndEvent setFragmentEndEvent(FragmentEndEvent fragmentEndEvent) {
    this.fragmentEndEvent = fragmentEndEvent;
    return this;
  }

  public void unsetFragmentEndEvent() {
    this.fragmentEndEvent = null;
  }

  /** Returns true if field fragmentEndEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetFragmentEndEvent() {
    return this.fragmentEndEvent != null;
  }

  public void setFragmentEndEventIsSet(boolean value) {
    if (!value) {
      this.fragmentEndEvent = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case HTTP_STATUS_CODE:
      if (value == null) {
        unsetHttpStatusCode();
      } else {
        setHttpStatusCode((Integer)value);
      }
      break;

    case HTTP_DESCRIPTION:
      if (value == null) {
        unsetHttpDescription();
      } else {
        setHttpDescription((String)value);
      }
      break;

    case URI_TOKEN:
      if (value == null) {
        unsetUriToken();
      } else {
        setUriToken((Integer)value);
      }
      break;

    case FRAGMENT_END_EVENT:
      if (value == null) {
        unsetFragmentEndEvent();
      } else {
        setFragmentEndEvent((FragmentEndEvent)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case HTTP_STATUS_CODE:
      return Integer.valueOf(getHttpStatusCode());

    case HTTP_DESCRIPTION:
      return getHttpDescription();

    case URI_TOKEN:
      return Integer.valueOf(getUriToken());

    case FRAGMENT_END_EVENT:
      return getFragmentEndEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case HTTP_STATUS_CODE:
      return isSetHttpStatusCode();
    case HTTP_DESCRIPTION:
      return isSetHttpDescription();
    case URI_TOKEN:
      return isSetUriToken();
    case FRAGMENT_END_EVENT:
      return isSetFragmentEndEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof HttpFragmentEndEvent)
      return this.equals((HttpFragmentEndEvent)that);
    return false;
  }

  public boolean equals(HttpFragmentEndEvent that) {
    if (that == null)
      return false;

    boolean this_present_httpStatusCode = true;
    boolean that_present_httpStatusCode = true;
    if (this_present_httpStatusCode || that_present_httpStatusCode) {
      if (!(this_present_httpStatusCode && that_present_httpStatusCode))
        return false;
      if (this.httpStatusCode != that.httpStatusCode)
        return false;
    }

    boolean this_present_httpDescription = true && this.isSetHttpDescription();
    boolean that_present_httpDescription = true && that.isSetHttpDescription();
    if (this_present_httpDescription || that_present_httpDescription) {
      if (!(this_present_httpDescription && that_present_httpDescription))
        return false;
      if (!this.httpDescription.equals(that.httpDescription))
        return false;
    }

    boolean this_present_uriToken = true;
    boolean that_present_uriToken = true;
    if (this_present_uriToken || that_present_uriToken) {
      if (!(this_present_uriToken && that_present_uriToken))
        return false;
      if (this.uriToken != that.uriToken)
        return false;
    }

    boolean this_present_fragmentEndEvent = true && this.isSetFragmentEndEvent();
    boolean that_present_fragmentEndEvent = true && that.isSetFragmentEndEvent();
    if (this_present_fragmentEndEvent || that_present_fragmentEndEvent) {
      if (!(this_present_fragmentEndEvent && that_present_fragmentEndEvent))
        return false;
      if (!this.fragmentEndEvent.equals(that.fragmentEndEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_httpStatusCode = true;
    list.add(present_httpStatusCode);
    if (present_httpStatusCode)
      list.add(httpStatusCode);

    boolean present_httpDescription = true && (isSetHttpDescription());
    list.add(present_httpDescription);
    if (present_httpDescription)
      list.add(httpDescription);

    boolean present_uriToken = true;
    list.add(present_uriToken);
    if (present_uriToken)
      list.add(uriToken);

    boolean present_fragmentEndEvent = true && (isSetFragmentEndEvent());
    list.add(present_fragmentEndEvent);
    if (present_fragmentEndEvent)
      list.add(fragmentEndEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(HttpFragmentEndEvent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetHttpStatusCode()).compareTo(other.isSetHttpStatusCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpStatusCode()) {
      lastComparison = TBaseHelper.compareTo(this.httpStatusCode, other.httpStatusCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHttpDescription()).compareTo(other.isSetHttpDescription());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHttpDescription()) {
      lastComparison = TBaseHelper.compareTo(this.httpDescription, other.httpDescription);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUriToken()).compareTo(other.isSetUriToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUriToken()) {
      lastComparison = TBaseHelper.compareTo(this.uriToken, other.uriToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFragmentEndEvent()).compareTo(other.isSetFragmentEndEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFragmentEndEvent()) {
      lastComparison = TBaseHelper.compareTo(this.fragmentEndEvent, other.fragmentEndEvent);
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
    StringBuilder sb = new StringBuilder("HttpFragmentEndEvent(");
    boolean first = true;

    if (!first) sb.append(", ");
    sb.append("httpStatusCode:");
    sb.append(this.httpStatusCode);
    first = false;
    if (isSetHttpDescription()) {
      if (!first) sb.append(", ");
      sb.append("httpDescription:");
      if (this.httpDescription == null) {
        sb.append("null");
      } else {
        sb.append(this.httpDescription);
      }
      first = false;
    }
    if (!first) sb.append(", ");
    sb.append("uriToken:");
    sb.append(this.uriToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fragmentEndEvent:");
    if (this.fragmentEndEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.fragmentEndEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
    if (fragmentEndEvent == null) {
      throw new TProtocolException("Required field 'fragmentEndEvent' was not present! Struct: " + toString());
    }
    // check for sub-struct validity
    if (fragmentEndEvent != null) {
      fragmentEndEvent.validate();
    }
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

  private static class HttpFragmentEndEventStandardSchemeFactory implements SchemeFactory {
    public HttpFragmentEndEventStandardScheme getScheme() {
      return new HttpFragmentEndEventStandardScheme();
    }
  }

  private static class HttpFragmentEndEventStandardScheme extends StandardScheme<HttpFragmentEndEvent> {

    public void read(TProtocol iprot, HttpFragmentEndEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // HTTP_STATUS_CODE
            if (schemeField.type == TType.I32) {
              struct.httpStatusCode = iprot.readI32();
              struct.setHttpStatusCodeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // HTTP_DESCRIPTION
            if (schemeField.type == TType.STRING) {
              struct.httpDescription = iprot.readString();
              struct.setHttpDescriptionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // URI_TOKEN
            if (schemeField.type == TType.I32) {
              struct.uriToken = iprot.readI32();
              struct.setUriTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // FRAGMENT_END_EVENT
            if (schemeField.type == TType.STRUCT) {
              struct.fragmentEndEvent = new FragmentEndEvent();
              struct.fragmentEndEvent.read(iprot);
              struct.setFragmentEndEventIsSet(true);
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
      if (!struct.isSetHttpStatusCode()) {
        throw new TProtocolException("Required field 'httpStatusCode' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetUriToken()) {
        throw new TProtocolException("Required field 'uriToken' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, HttpFragmentEndEvent struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(HTTP_STATUS_CODE_FIELD_DESC);
      oprot.writeI32(struct.httpStatusCode);
      oprot.writeFieldEnd();
      if (struct.httpDescription != null) {
        if (struct.isSetHttpDescription()) {
          oprot.writeFieldBegin(HTTP_DESCRIPTION_FIELD_DESC);
          oprot.writeString(struct.httpDescription);
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldBegin(URI_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.uriToken);
      oprot.writeFieldEnd();
      if (struct.fragmentEndEvent != null) {
        oprot.writeFieldBegin(FRAGMENT_END_EVENT_FIELD_DESC);
        struct.fragmentEndEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class HttpFragmentEndEventTupleSchemeFactory implements SchemeFactory {
    public HttpFragmentEndEventTupleScheme getScheme() {
      return new HttpFragmentEndEventTupleScheme();
    }
  }

  private static class HttpFragmentEndEventTupleScheme extends TupleScheme<HttpFragmentEndEvent> {

    @Override
    public void write(TProtocol prot, HttpFragmentEndEvent struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      oprot.writeI32(struct.httpStatusCode);
      oprot.writeI32(struct.uriToken);
      BitSet optionals = new BitSet();
      if (struct.isSetHttpDescription()) {
        optionals.set(0);
      }
      if (struct.isSetFragmentEndEvent()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetHttpDescription()) {
        oprot.writeString(struct.httpDescription);
      }
      if (struct.isSetFragmentEndEvent()) {
        struct.fragmentEndEvent.write(oprot);
      }
    }

    @Override
    public void read(TProtocol prot, HttpFragmentEndEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      struct.httpStatusCode = iprot.readI32();
      struct.setHttpStatusCodeIsSet(true);
      struct.uriToken = iprot.readI32();
      struct.setUriTokenIsSet(true);
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.httpDescription = iprot.readString();
        struct.setHttpDescriptionIsSet(true);
      }
      if (incoming.get(1)) {
        struct.fragmentEndEvent = new FragmentEndEvent();
        struct.fragmentEndEvent.read(iprot);
        struct.setFragmentEndEventIsSet(true);
      }
    }
  }

}
