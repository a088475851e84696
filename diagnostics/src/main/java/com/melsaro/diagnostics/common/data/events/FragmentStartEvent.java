/*
 * Holds one fragment-start event record of eleven Thrift fields (eight int tokens, two strings and
 * a nested FragmentEvent) and converts it to and from Thrift protocols. Callers fill it through
 * chained setters or the four-argument constructor, then call read or write. Those two methods
 * choose between a field-tagged standard scheme and a compact positional tuple scheme, based on
 * the protocol in use. The int fields record presence in one shared bit byte, while the strings
 * and the nested struct count as present when non-null. The standard reader demands uriToken, and
 * validate, run after each standard read and before each standard write, demands diagArg and
 * fragmentEvent.
 */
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
 * Field values are public and can be assigned directly. A direct assignment to an int field leaves
 * its isset bit untouched, so the serializers, toString and the presence checks would still treat
 * an optional int as absent unless the matching setXIsSet(true) is also called.
 */
public class FragmentStartEvent implements TBase<FragmentStartEvent, FragmentStartEvent._Fields>, Serializable, Cloneable, Comparable<FragmentStartEvent> {
  /**
   * Struct name that the standard scheme passes to writeStructBegin; the tuple scheme writes no
   * struct header at all.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FragmentStartEvent");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id. The ids 1 to 11 must
   * agree with findByThriftId and with the case labels in the standard reader, otherwise the
   * reader skips the field.
   */
  private static final TField TXN_NAME_TOKEN_FIELD_DESC = new TField("txnNameToken", TType.I32, (short)1);
  private static final TField TXN_ID_TOKEN_FIELD_DESC = new TField("txnIdToken", TType.I32, (short)2);
  private static final TField HOST_NAME_TOKEN_FIELD_DESC = new TField("hostNameToken", TType.I32, (short)3);
  private static final TField SESSION_NAME_TOKEN_FIELD_DESC = new TField("sessionNameToken", TType.I32, (short)4);
  private static final TField LOCATION_NAME_TOKEN_FIELD_DESC = new TField("locationNameToken", TType.I32, (short)5);
  private static final TField LOCATION_ID_TOKEN_FIELD_DESC = new TField("locationIdToken", TType.I32, (short)6);
  private static final TField TRANSACTION_TYPE_FIELD_DESC = new TField("transactionType", TType.I32, (short)7);
  private static final TField URI_TOKEN_FIELD_DESC = new TField("uriToken", TType.I32, (short)8);
  private static final TField REMOTE_CONSUMER_ID_FIELD_DESC = new TField("remoteConsumerId", TType.STRING, (short)9);
  private static final TField DIAG_ARG_FIELD_DESC = new TField("diagArg", TType.STRING, (short)10);
  private static final TField FRAGMENT_EVENT_FIELD_DESC = new TField("fragmentEvent", TType.STRUCT, (short)11);

  /**
   * Maps a scheme class to the factory that builds it. read and write look up the protocol's
   * getScheme() result here, so a protocol that reports any other scheme class finds no entry.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new FragmentStartEventStandardSchemeFactory());
    schemes.put(TupleScheme.class, new FragmentStartEventTupleSchemeFactory());
  }

  /**
   * For the eight ints, presence is kept in __isset_bitfield rather than in the value, so 0 can be
   * a real, set value.
   */
  public int txnNameToken;
  public int txnIdToken;
  public int hostNameToken;
  public int sessionNameToken;
  public int locationNameToken;
  public int locationIdToken;
  public int transactionType;
  public int uriToken;
  /**
   * The two strings and the nested struct have no isset bit: null means absent and any non-null
   * reference counts as set.
   */
  public String remoteConsumerId;
  public String diagArg;
  public FragmentEvent fragmentEvent;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    TXN_NAME_TOKEN((short)1, "txnNameToken"),
    TXN_ID_TOKEN((short)2, "txnIdToken"),
    HOST_NAME_TOKEN((short)3, "hostNameToken"),
    SESSION_NAME_TOKEN((short)4, "sessionNameToken"),
    LOCATION_NAME_TOKEN((short)5, "locationNameToken"),
    LOCATION_ID_TOKEN((short)6, "locationIdToken"),
    TRANSACTION_TYPE((short)7, "transactionType"),
    URI_TOKEN((short)8, "uriToken"),
    REMOTE_CONSUMER_ID((short)9, "remoteConsumerId"),
    DIAG_ARG((short)10, "diagArg"),
    FRAGMENT_EVENT((short)11, "fragmentEvent");

    /**
     * Index from field name to constant, filled once from EnumSet.allOf in the static block below.
     * Names are matched exactly as written, so findByName("TxnNameToken") returns null.
     */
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
      // Maps wire ids to constants. Ids outside 1 to 11, including 0 and negative values, fall to
      // the default and give null, which fieldForId passes straight back to its caller.
      switch(fieldId) {
        case 1: // TXN_NAME_TOKEN
          return TXN_NAME_TOKEN;
        case 2: // TXN_ID_TOKEN
          return TXN_ID_TOKEN;
        case 3: // HOST_NAME_TOKEN
          return HOST_NAME_TOKEN;
        case 4: // SESSION_NAME_TOKEN
          return SESSION_NAME_TOKEN;
        case 5: // LOCATION_NAME_TOKEN
          return LOCATION_NAME_TOKEN;
        case 6: // LOCATION_ID_TOKEN
          return LOCATION_ID_TOKEN;
        case 7: // TRANSACTION_TYPE
          return TRANSACTION_TYPE;
        case 8: // URI_TOKEN
          return URI_TOKEN;
        case 9: // REMOTE_CONSUMER_ID
          return REMOTE_CONSUMER_ID;
        case 10: // DIAG_ARG
          return DIAG_ARG;
        case 11: // FRAGMENT_EVENT
          return FRAGMENT_EVENT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps findByThriftId for callers that cannot handle an unknown id; an id of 12, for
      // example, raises IllegalArgumentException with the message "Field 12 doesn't exist!".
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

    /**
     * Id and name are fixed per constant when the enum loads, and the TFieldIdEnum getters return
     * them unchanged.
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

  // isset id assignments
  private static final int __TXNNAMETOKEN_ISSET_ID = 0;
  /**
   * Bit positions 0 to 7 inside __isset_bitfield, one per int field; eight positions exactly fill
   * the byte.
   */
  private static final int __TXNIDTOKEN_ISSET_ID = 1;
  private static final int __HOSTNAMETOKEN_ISSET_ID = 2;
  private static final int __SESSIONNAMETOKEN_ISSET_ID = 3;
  private static final int __LOCATIONNAMETOKEN_ISSET_ID = 4;
  private static final int __LOCATIONIDTOKEN_ISSET_ID = 5;
  private static final int __TRANSACTIONTYPE_ISSET_ID = 6;
  private static final int __URITOKEN_ISSET_ID = 7;
  /**
   * Presence bits for the int fields; after setTxnIdToken and setUriToken, for example, bits 1 and
   * 7 are set. The copy constructor copies the byte whole, and readObject resets it to 0.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists the seven int fields other than uriToken, the same seven that metaDataMap marks
   * OPTIONAL.
   */
  private static final _Fields optionals[] = {_Fields.TXN_NAME_TOKEN,_Fields.TXN_ID_TOKEN,_Fields.HOST_NAME_TOKEN,_Fields.SESSION_NAME_TOKEN,_Fields.LOCATION_NAME_TOKEN,_Fields.LOCATION_ID_TOKEN,_Fields.TRANSACTION_TYPE};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Requirement and type per field, keyed by the enum: uriToken, diagArg and fragmentEvent are
    // REQUIRED, remoteConsumerId is DEFAULT and the other seven are OPTIONAL.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.TXN_NAME_TOKEN, new FieldMetaData("txnNameToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.TXN_ID_TOKEN, new FieldMetaData("txnIdToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.HOST_NAME_TOKEN, new FieldMetaData("hostNameToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SESSION_NAME_TOKEN, new FieldMetaData("sessionNameToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.LOCATION_NAME_TOKEN, new FieldMetaData("locationNameToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.LOCATION_ID_TOKEN, new FieldMetaData("locationIdToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.TRANSACTION_TYPE, new FieldMetaData("transactionType", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.URI_TOKEN, new FieldMetaData("uriToken", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REMOTE_CONSUMER_ID, new FieldMetaData("remoteConsumerId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DIAG_ARG, new FieldMetaData("diagArg", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.FRAGMENT_EVENT, new FieldMetaData("fragmentEvent", TFieldRequirementType.REQUIRED, 
        new StructMetaData(TType.STRUCT, FragmentEvent.class)));
    // The map is wrapped unmodifiable so that this shared static metadata cannot be altered. It is
    // then registered with FieldMetaData under this class so it can be looked up by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(FragmentStartEvent.class, metaDataMap);
  }

  /**
   * Leaves every int at 0 with no isset bit and every reference null, so the instance fails
   * validate until diagArg and fragmentEvent are assigned.
   */
  public FragmentStartEvent() {
  }

  /**
   * Sets the three wire-required fields plus remoteConsumerId. uriToken also gets its isset bit,
   * so isSetUriToken reports true. A null reference argument simply leaves that field absent.
   */
  public FragmentStartEvent(
    int uriToken,
    String remoteConsumerId,
    String diagArg,
    FragmentEvent fragmentEvent)
  {
    this();
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    this.remoteConsumerId = remoteConsumerId;
    this.diagArg = diagArg;
    this.fragmentEvent = fragmentEvent;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FragmentStartEvent(FragmentStartEvent other) {
    // Copying the whole bit byte carries over presence for all eight ints in one step; the int
    // values themselves are copied whatever their bits say.
    __isset_bitfield = other.__isset_bitfield;
    this.txnNameToken = other.txnNameToken;
    this.txnIdToken = other.txnIdToken;
    this.hostNameToken = other.hostNameToken;
    this.sessionNameToken = other.sessionNameToken;
    this.locationNameToken = other.locationNameToken;
    this.locationIdToken = other.locationIdToken;
    this.transactionType = other.transactionType;
    this.uriToken = other.uriToken;
    // Strings are shared rather than duplicated, which is enough because Java strings are
    // immutable; absent references stay null.
    if (other.isSetRemoteConsumerId()) {
      this.remoteConsumerId = other.remoteConsumerId;
    }
    if (other.isSetDiagArg()) {
      this.diagArg = other.diagArg;
    }
    if (other.isSetFragmentEvent()) {
      // The nested struct gets a new instance built by FragmentEvent's copy constructor instead of
      // sharing the source's reference.
      this.fragmentEvent = new FragmentEvent(other.fragmentEvent);
    }
  }

  /**
   * Returns a new instance built by the copy constructor above.
   */
  public FragmentStartEvent deepCopy() {
    return new FragmentStartEvent(this);
  }

  @Override
  public void clear() {
    // Returns every field to the state left by the no-argument constructor: all bits cleared, ints
    // zeroed and references nulled. The unset methods only clear a bit; this method also
    // overwrites the stored values.
    setTxnNameTokenIsSet(false);
    this.txnNameToken = 0;
    setTxnIdTokenIsSet(false);
    this.txnIdToken = 0;
    setHostNameTokenIsSet(false);
    this.hostNameToken = 0;
    setSessionNameTokenIsSet(false);
    this.sessionNameToken = 0;
    setLocationNameTokenIsSet(false);
    this.locationNameToken = 0;
    setLocationIdTokenIsSet(false);
    this.locationIdToken = 0;
    setTransactionTypeIsSet(false);
    this.transactionType = 0;
    setUriTokenIsSet(false);
    this.uriToken = 0;
    this.remoteConsumerId = null;
    this.diagArg = null;
    this.fragmentEvent = null;
  }

  public int getTxnNameToken() {
    return this.txnNameToken;
  }

  /**
   * Each int setter stores the value, raises the matching isset bit and returns this, so calls can
   * be chained, as in new FragmentStartEvent().setUriToken(5).setDiagArg(s).
   */
  public FragmentStartEvent setTxnNameToken(int txnNameToken) {
    this.txnNameToken = txnNameToken;
    setTxnNameTokenIsSet(true);
    return this;
  }

  /**
   * Only clears the presence bit. The old value stays in the public field, so the getter still
   * returns it while the writers, equals and hashCode ignore it.
   */
  public void unsetTxnNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TXNNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field txnNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetTxnNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __TXNNAMETOKEN_ISSET_ID);
  }

  /**
   * Lets a caller who assigned the public field directly mark it present, or absent, without
   * changing the value.
   */
  public void setTxnNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TXNNAMETOKEN_ISSET_ID, value);
  }

  public int getTxnIdToken() {
    return this.txnIdToken;
  }

  public FragmentStartEvent setTxnIdToken(int txnIdToken) {
    this.txnIdToken = txnIdToken;
    setTxnIdTokenIsSet(true);
    return this;
  }

  public void unsetTxnIdToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TXNIDTOKEN_ISSET_ID);
  }

  /** Returns true if field txnIdToken is set (has been assigned a value) and false otherwise */
  public boolean isSetTxnIdToken() {
    return EncodingUtils.testBit(__isset_bitfield, __TXNIDTOKEN_ISSET_ID);
  }

  public void setTxnIdTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TXNIDTOKEN_ISSET_ID, value);
  }

  public int getHostNameToken() {
    return this.hostNameToken;
  }

  public FragmentStartEvent setHostNameToken(int hostNameToken) {
    this.hostNameToken = hostNameToken;
    setHostNameTokenIsSet(true);
    return this;
  }

  public void unsetHostNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HOSTNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field hostNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetHostNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __HOSTNAMETOKEN_ISSET_ID);
  }

  public void setHostNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HOSTNAMETOKEN_ISSET_ID, value);
  }

  public int getSessionNameToken() {
    return this.sessionNameToken;
  }

  public FragmentStartEvent setSessionNameToken(int sessionNameToken) {
    this.sessionNameToken = sessionNameToken;
    setSessionNameTokenIsSet(true);
    return this;
  }

  public void unsetSessionNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __SESSIONNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field sessionNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetSessionNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __SESSIONNAMETOKEN_ISSET_ID);
  }

  public void setSessionNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __SESSIONNAMETOKEN_ISSET_ID, value);
  }

  public int getLocationNameToken() {
    return this.locationNameToken;
  }

  public FragmentStartEvent setLocationNameToken(int locationNameToken) {
    this.locationNameToken = locationNameToken;
    setLocationNameTokenIsSet(true);
    return this;
  }

  public void unsetLocationNameToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LOCATIONNAMETOKEN_ISSET_ID);
  }

  /** Returns true if field locationNameToken is set (has been assigned a value) and false otherwise */
  public boolean isSetLocationNameToken() {
    return EncodingUtils.testBit(__isset_bitfield, __LOCATIONNAMETOKEN_ISSET_ID);
  }

  public void setLocationNameTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LOCATIONNAMETOKEN_ISSET_ID, value);
  }

  public int getLocationIdToken() {
    return this.locationIdToken;
  }

  public FragmentStartEvent setLocationIdToken(int locationIdToken) {
    this.locationIdToken = locationIdToken;
    setLocationIdTokenIsSet(true);
    return this;
  }

  public void unsetLocationIdToken() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __LOCATIONIDTOKEN_ISSET_ID);
  }

  /** Returns true if field locationIdToken is set (has been assigned a value) and false otherwise */
  public boolean isSetLocationIdToken() {
    return EncodingUtils.testBit(__isset_bitfield, __LOCATIONIDTOKEN_ISSET_ID);
  }

  public void setLocationIdTokenIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __LOCATIONIDTOKEN_ISSET_ID, value);
  }

  public int getTransactionType() {
    return this.transactionType;
  }

  public FragmentStartEvent setTransactionType(int transactionType) {
    this.transactionType = transactionType;
    setTransactionTypeIsSet(true);
    return this;
  }

  public void unsetTransactionType() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TRANSACTIONTYPE_ISSET_ID);
  }

  /** Returns true if field transactionType is set (has been assigned a value) and false otherwise */
  public boolean isSetTransactionType() {
    return EncodingUtils.testBit(__isset_bitfield, __TRANSACTIONTYPE_ISSET_ID);
  }

  public void setTransactionTypeIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TRANSACTIONTYPE_ISSET_ID, value);
  }

  public int getUriToken() {
    return this.uriToken;
  }

  /**
   * uriToken has an isset bit like the optional ints, but both the standard and the tuple writer
   * send it whether or not that bit is set.
   */
  public FragmentStartEvent setUriToken(int uriToken) {
    this.uriToken = uriToken;
    setUriTokenIsSet(true);
    return this;
  }

  /**
   * Clearing this bit does not stop either writer from sending uriToken. It does make compareTo
   * order this instance before one whose bit is set.
   */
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

  public String getRemoteConsumerId() {
    return this.remoteConsumerId;
  }

  /**
   * Reference setters just store the argument; passing null is the same as unsetting, because
   * presence is derived from non-null.
   */
  public FragmentStartEvent setRemoteConsumerId(String remoteConsumerId) {
    this.remoteConsumerId = remoteConsumerId;
    return this;
  }

  public void unsetRemoteConsumerId() {
    this.remoteConsumerId = null;
  }

  /** Returns true if field remoteConsumerId is set (has been assigned a value) and false otherwise */
  public boolean isSetRemoteConsumerId() {
    return this.remoteConsumerId != null;
  }

  /**
   * Only false has an effect, nulling the field. true changes nothing, because a reference field
   * becomes present only when a value is assigned.
   */
  public void setRemoteConsumerIdIsSet(boolean value) {
    if (!value) {
      this.remoteConsumerId = null;
    }
  }

  public String getDiagArg() {
    return this.diagArg;
  }

  public FragmentStartEvent setDiagArg(String diagArg) {
    this.diagArg = diagArg;
    return this;
  }

  public void unsetDiagArg() {
    this.diagArg = null;
  }

  /** Returns true if field diagArg is set (has been assigned a value) and false otherwise */
  public boolean isSetDiagArg() {
    return this.diagArg != null;
  }

  public void setDiagArgIsSet(boolean value) {
    if (!value) {
      this.diagArg = null;
    }
  }

  public FragmentEvent getFragmentEvent() {
    return this.fragmentEvent;
  }

  /**
   * Stores the reference without copying, so later changes made through the caller's FragmentEvent
   * object are visible through this event.
   */
  public FragmentStartEvent setFragmentEvent(FragmentEvent fragmentEvent) {
    this.fragmentEvent = fragmentEvent;
    return this;
  }

  public void unsetFragmentEvent() {
    this.fragmentEvent = null;
  }

  /** Returns true if field fragmentEvent is set (has been assigned a value) and false otherwise */
  public boolean isSetFragmentEvent() {
    return this.fragmentEvent != null;
  }

  public void setFragmentEventIsSet(boolean value) {
    if (!value) {
      this.fragmentEvent = null;
    }
  }

  /**
   * Generic setter keyed by field: null unsets the field, and any other value is cast to the
   * field's Java type. Passing a Long for an int field, for example, throws ClassCastException
   * before anything is stored.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TXN_NAME_TOKEN:
      if (value == null) {
        unsetTxnNameToken();
      } else {
        setTxnNameToken((Integer)value);
      }
      break;

    case TXN_ID_TOKEN:
      if (value == null) {
        unsetTxnIdToken();
      } else {
        setTxnIdToken((Integer)value);
      }
      break;

    case HOST_NAME_TOKEN:
      if (value == null) {
        unsetHostNameToken();
      } else {
        setHostNameToken((Integer)value);
      }
      break;

    case SESSION_NAME_TOKEN:
      if (value == null) {
        unsetSessionNameToken();
      } else {
        setSessionNameToken((Integer)value);
      }
      break;

    case LOCATION_NAME_TOKEN:
      if (value == null) {
        unsetLocationNameToken();
      } else {
        setLocationNameToken((Integer)value);
      }
      break;

    case LOCATION_ID_TOKEN:
      if (value == null) {
        unsetLocationIdToken();
      } else {
        setLocationIdToken((Integer)value);
      }
      break;

    case TRANSACTION_TYPE:
      if (value == null) {
        unsetTransactionType();
      } else {
        setTransactionType((Integer)value);
      }
      break;

    case URI_TOKEN:
      if (value == null) {
        unsetUriToken();
      } else {
        setUriToken((Integer)value);
      }
      break;

    case REMOTE_CONSUMER_ID:
      if (value == null) {
        unsetRemoteConsumerId();
      } else {
        setRemoteConsumerId((String)value);
      }
      break;

    case DIAG_ARG:
      if (value == null) {
        unsetDiagArg();
      } else {
        setDiagArg((String)value);
      }
      break;

    case FRAGMENT_EVENT:
      if (value == null) {
        unsetFragmentEvent();
      } else {
        setFragmentEvent((FragmentEvent)value);
      }
      break;

    }
  }

  /**
   * Generic getter that boxes ints with Integer.valueOf. It ignores isset bits, so an unset int
   * reads as its stored value, which is 0 after construction. A null field fails at the switch
   * with NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TXN_NAME_TOKEN:
      return Integer.valueOf(getTxnNameToken());

    case TXN_ID_TOKEN:
      return Integer.valueOf(getTxnIdToken());

    case HOST_NAME_TOKEN:
      return Integer.valueOf(getHostNameToken());

    case SESSION_NAME_TOKEN:
      return Integer.valueOf(getSessionNameToken());

    case LOCATION_NAME_TOKEN:
      return Integer.valueOf(getLocationNameToken());

    case LOCATION_ID_TOKEN:
      return Integer.valueOf(getLocationIdToken());

    case TRANSACTION_TYPE:
      return Integer.valueOf(getTransactionType());

    case URI_TOKEN:
      return Integer.valueOf(getUriToken());

    case REMOTE_CONSUMER_ID:
      return getRemoteConsumerId();

    case DIAG_ARG:
      return getDiagArg();

    case FRAGMENT_EVENT:
      return getFragmentEvent();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null with IllegalArgumentException, then delegates to the isSet method for that
    // field.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case TXN_NAME_TOKEN:
      return isSetTxnNameToken();
    case TXN_ID_TOKEN:
      return isSetTxnIdToken();
    case HOST_NAME_TOKEN:
      return isSetHostNameToken();
    case SESSION_NAME_TOKEN:
      return isSetSessionNameToken();
    case LOCATION_NAME_TOKEN:
      return isSetLocationNameToken();
    case LOCATION_ID_TOKEN:
      return isSetLocationIdToken();
    case TRANSACTION_TYPE:
      return isSetTransactionType();
    case URI_TOKEN:
      return isSetUriToken();
    case REMOTE_CONSUMER_ID:
      return isSetRemoteConsumerId();
    case DIAG_ARG:
      return isSetDiagArg();
    case FRAGMENT_EVENT:
      return isSetFragmentEvent();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Returns false for null or for an object of another type; otherwise delegates to the typed
    // overload.
    if (that == null)
      return false;
    if (that instanceof FragmentStartEvent)
      return this.equals((FragmentStartEvent)that);
    return false;
  }

  /**
   * Compares field by field in id order and stops at the first difference. A field set on one side
   * and absent on the other makes the events unequal. A field absent on both sides is skipped, so
   * stale values behind cleared bits do not matter.
   */
  public boolean equals(FragmentStartEvent that) {
    if (that == null)
      return false;

    boolean this_present_txnNameToken = true && this.isSetTxnNameToken();
    boolean that_present_txnNameToken = true && that.isSetTxnNameToken();
    if (this_present_txnNameToken || that_present_txnNameToken) {
      if (!(this_present_txnNameToken && that_present_txnNameToken))
        return false;
      if (this.txnNameToken != that.txnNameToken)
        return false;
    }

    boolean this_present_txnIdToken = true && this.isSetTxnIdToken();
    boolean that_present_txnIdToken = true && that.isSetTxnIdToken();
    if (this_present_txnIdToken || that_present_txnIdToken) {
      if (!(this_present_txnIdToken && that_present_txnIdToken))
        return false;
      if (this.txnIdToken != that.txnIdToken)
        return false;
    }

    boolean this_present_hostNameToken = true && this.isSetHostNameToken();
    boolean that_present_hostNameToken = true && that.isSetHostNameToken();
    if (this_present_hostNameToken || that_present_hostNameToken) {
      if (!(this_present_hostNameToken && that_present_hostNameToken))
        return false;
      if (this.hostNameToken != that.hostNameToken)
        return false;
    }

    boolean this_present_sessionNameToken = true && this.isSetSessionNameToken();
    boolean that_present_sessionNameToken = true && that.isSetSessionNameToken();
    if (this_present_sessionNameToken || that_present_sessionNameToken) {
      if (!(this_present_sessionNameToken && that_present_sessionNameToken))
        return false;
      if (this.sessionNameToken != that.sessionNameToken)
        return false;
    }

    boolean this_present_locationNameToken = true && this.isSetLocationNameToken();
    boolean that_present_locationNameToken = true && that.isSetLocationNameToken();
    if (this_present_locationNameToken || that_present_locationNameToken) {
      if (!(this_present_locationNameToken && that_present_locationNameToken))
        return false;
      if (this.locationNameToken != that.locationNameToken)
        return false;
    }

    boolean this_present_locationIdToken = true && this.isSetLocationIdToken();
    boolean that_present_locationIdToken = true && that.isSetLocationIdToken();
    if (this_present_locationIdToken || that_present_locationIdToken) {
      if (!(this_present_locationIdToken && that_present_locationIdToken))
        return false;
      if (this.locationIdToken != that.locationIdToken)
        return false;
    }

    boolean this_present_transactionType = true && this.isSetTransactionType();
    boolean that_present_transactionType = true && that.isSetTransactionType();
    if (this_present_transactionType || that_present_transactionType) {
      if (!(this_present_transactionType && that_present_transactionType))
        return false;
      if (this.transactionType != that.transactionType)
        return false;
    }

    // uriToken is treated as always present here, so it is compared by value even when either
    // side's bit is cleared.
    boolean this_present_uriToken = true;
    boolean that_present_uriToken = true;
    if (this_present_uriToken || that_present_uriToken) {
      if (!(this_present_uriToken && that_present_uriToken))
        return false;
      if (this.uriToken != that.uriToken)
        return false;
    }

    boolean this_present_remoteConsumerId = true && this.isSetRemoteConsumerId();
    boolean that_present_remoteConsumerId = true && that.isSetRemoteConsumerId();
    if (this_present_remoteConsumerId || that_present_remoteConsumerId) {
      if (!(this_present_remoteConsumerId && that_present_remoteConsumerId))
        return false;
      // Both references are non-null at this point, because presence means non-null, so calling
      // equals on this side never meets null.
      if (!this.remoteConsumerId.equals(that.remoteConsumerId))
        return false;
    }

    boolean this_present_diagArg = true && this.isSetDiagArg();
    boolean that_present_diagArg = true && that.isSetDiagArg();
    if (this_present_diagArg || that_present_diagArg) {
      if (!(this_present_diagArg && that_present_diagArg))
        return false;
      if (!this.diagArg.equals(that.diagArg))
        return false;
    }

    boolean this_present_fragmentEvent = true && this.isSetFragmentEvent();
    boolean that_present_fragmentEvent = true && that.isSetFragmentEvent();
    if (this_present_fragmentEvent || that_present_fragmentEvent) {
      if (!(this_present_fragmentEvent && that_present_fragmentEvent))
        return false;
      // The nested comparison is delegated to FragmentEvent.equals.
      if (!this.fragmentEvent.equals(that.fragmentEvent))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Builds a list holding a presence flag for each field, followed by the field's value when it
    // is present, then hashes the list. With only uriToken 5, diagArg "x" and fragmentEvent f set,
    // the list is seven false entries, true, 5, false, true, "x", true, f. Leaving out absent
    // values keeps the hash consistent with equals.
    List<Object> list = new ArrayList<Object>();

    boolean present_txnNameToken = true && (isSetTxnNameToken());
    list.add(present_txnNameToken);
    if (present_txnNameToken)
      list.add(txnNameToken);

    boolean present_txnIdToken = true && (isSetTxnIdToken());
    list.add(present_txnIdToken);
    if (present_txnIdToken)
      list.add(txnIdToken);

    boolean present_hostNameToken = true && (isSetHostNameToken());
    list.add(present_hostNameToken);
    if (present_hostNameToken)
      list.add(hostNameToken);

    boolean present_sessionNameToken = true && (isSetSessionNameToken());
    list.add(present_sessionNameToken);
    if (present_sessionNameToken)
      list.add(sessionNameToken);

    boolean present_locationNameToken = true && (isSetLocationNameToken());
    list.add(present_locationNameToken);
    if (present_locationNameToken)
      list.add(locationNameToken);

    boolean present_locationIdToken = true && (isSetLocationIdToken());
    list.add(present_locationIdToken);
    if (present_locationIdToken)
      list.add(locationIdToken);

    boolean present_transactionType = true && (isSetTransactionType());
    list.add(present_transactionType);
    if (present_transactionType)
      list.add(transactionType);

    // As in equals, uriToken always contributes its value, whatever its bit.
    boolean present_uriToken = true;
    list.add(present_uriToken);
    if (present_uriToken)
      list.add(uriToken);

    boolean present_remoteConsumerId = true && (isSetRemoteConsumerId());
    list.add(present_remoteConsumerId);
    if (present_remoteConsumerId)
      list.add(remoteConsumerId);

    boolean present_diagArg = true && (isSetDiagArg());
    list.add(present_diagArg);
    if (present_diagArg)
      list.add(diagArg);

    boolean present_fragmentEvent = true && (isSetFragmentEvent());
    list.add(present_fragmentEvent);
    if (present_fragmentEvent)
      list.add(fragmentEvent);

    return list.hashCode();
  }

  @Override
  public int compareTo(FragmentStartEvent other) {
    // An object of another runtime class, such as a subclass, is ordered by class name before any
    // field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Each field is compared in two steps, in id order: presence first, where false sorts before
    // true, then the value when both sides have it. If this event lacks txnNameToken and the other
    // has it, for example, the result is negative whatever the later fields hold.
    lastComparison = Boolean.valueOf(isSetTxnNameToken()).compareTo(other.isSetTxnNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTxnNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.txnNameToken, other.txnNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTxnIdToken()).compareTo(other.isSetTxnIdToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTxnIdToken()) {
      lastComparison = TBaseHelper.compareTo(this.txnIdToken, other.txnIdToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHostNameToken()).compareTo(other.isSetHostNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHostNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.hostNameToken, other.hostNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSessionNameToken()).compareTo(other.isSetSessionNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSessionNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.sessionNameToken, other.sessionNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLocationNameToken()).compareTo(other.isSetLocationNameToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLocationNameToken()) {
      lastComparison = TBaseHelper.compareTo(this.locationNameToken, other.locationNameToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLocationIdToken()).compareTo(other.isSetLocationIdToken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLocationIdToken()) {
      lastComparison = TBaseHelper.compareTo(this.locationIdToken, other.locationIdToken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTransactionType()).compareTo(other.isSetTransactionType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTransactionType()) {
      lastComparison = TBaseHelper.compareTo(this.transactionType, other.transactionType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Here uriToken is ordered first by its isset bit and only then by value.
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
    lastComparison = Boolean.valueOf(isSetRemoteConsumerId()).compareTo(other.isSetRemoteConsumerId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRemoteConsumerId()) {
      lastComparison = TBaseHelper.compareTo(this.remoteConsumerId, other.remoteConsumerId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDiagArg()).compareTo(other.isSetDiagArg());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDiagArg()) {
      lastComparison = TBaseHelper.compareTo(this.diagArg, other.diagArg);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFragmentEvent()).compareTo(other.isSetFragmentEvent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFragmentEvent()) {
      // The nested struct is ordered through TBaseHelper, which uses FragmentEvent's own
      // compareTo.
      lastComparison = TBaseHelper.compareTo(this.fragmentEvent, other.fragmentEvent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for an unknown id, just as findByThriftId does.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // Picks the scheme from the protocol: TTupleProtocol reports TupleScheme and the other
    // protocols report StandardScheme. The matching factory creates a fresh scheme object for each
    // call.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // Writes go through the same lookup; only the standard scheme runs validate before it writes.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Optional ints appear only when their bit is set, while uriToken and the three reference
    // fields are always printed, with null shown as "null". With only uriToken 5 and diagArg "x"
    // set, the text is FragmentStartEvent(uriToken:5, remoteConsumerId:null, diagArg:x,
    // fragmentEvent:null).
    StringBuilder sb = new StringBuilder("FragmentStartEvent(");
    boolean first = true;

    if (isSetTxnNameToken()) {
      sb.append("txnNameToken:");
      sb.append(this.txnNameToken);
      first = false;
    }
    if (isSetTxnIdToken()) {
      if (!first) sb.append(", ");
      sb.append("txnIdToken:");
      sb.append(this.txnIdToken);
      first = false;
    }
    if (isSetHostNameToken()) {
      if (!first) sb.append(", ");
      sb.append("hostNameToken:");
      sb.append(this.hostNameToken);
      first = false;
    }
    if (isSetSessionNameToken()) {
      if (!first) sb.append(", ");
      sb.append("sessionNameToken:");
      sb.append(this.sessionNameToken);
      first = false;
    }
    if (isSetLocationNameToken()) {
      if (!first) sb.append(", ");
      sb.append("locationNameToken:");
      sb.append(this.locationNameToken);
      first = false;
    }
    if (isSetLocationIdToken()) {
      if (!first) sb.append(", ");
      sb.append("locationIdToken:");
      sb.append(this.locationIdToken);
      first = false;
    }
    if (isSetTransactionType()) {
      if (!first) sb.append(", ");
      sb.append("transactionType:");
      sb.append(this.transactionType);
      first = false;
    }
    // A separator is needed here only if some optional int was printed; after uriToken, first is
    // always false.
    if (!first) sb.append(", ");
    sb.append("uriToken:");
    sb.append(this.uriToken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("remoteConsumerId:");
    if (this.remoteConsumerId == null) {
      sb.append("null");
    } else {
      sb.append(this.remoteConsumerId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("diagArg:");
    if (this.diagArg == null) {
      sb.append("null");
    } else {
      sb.append(this.diagArg);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fragmentEvent:");
    if (this.fragmentEvent == null) {
      sb.append("null");
    } else {
      sb.append(this.fragmentEvent);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the reference fields marked required. uriToken cannot be checked here because a
   * primitive has no null state, so the standard reader tests its bit instead. The nested struct
   * is validated recursively, so a failure inside fragmentEvent surfaces from this call.
   */
  public void validate() throws TException {
    // check for required fields
    if (diagArg == null) {
      // The message embeds toString, so the text of the whole struct appears in the exception.
      throw new TProtocolException("Required field 'diagArg' was not present! Struct: " + toString());
    }
    if (fragmentEvent == null) {
      throw new TProtocolException("Required field 'fragmentEvent' was not present! Struct: " + toString());
    }
    if (fragmentEvent != null) {
      fragmentEvent.validate();
    }
  }

  /**
   * Java serialization writes the struct with the compact Thrift protocol directly onto the object
   * stream. That protocol selects the standard scheme, so validate runs. TException is wrapped in
   * IOException to fit the serialization signature.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Reads back the compact encoding produced by writeObject. A missing required field or a
   * validate failure comes out as an IOException wrapping the TProtocolException.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't run the default constructor, so reset the isset bits here.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Factory registered for StandardScheme; each call returns a new scheme object.
   */
  private static class FragmentStartEventStandardSchemeFactory implements SchemeFactory {
    public FragmentStartEventStandardScheme getScheme() {
      return new FragmentStartEventStandardScheme();
    }
  }

  /**
   * Field-tagged encoding: every field is preceded by its id and type, and a stop marker ends the
   * struct. Fields can therefore arrive in any order, and unknown ones can be skipped.
   */
  private static class FragmentStartEventStandardScheme extends StandardScheme<FragmentStartEvent> {

    /**
     * Reads fields until the stop marker, dispatching on the field id. An unknown id, or a known
     * id with an unexpected type, is skipped rather than treated as an error. Nothing is cleared
     * before reading, so fields absent from the input keep whatever the instance already held.
     */
    public void read(TProtocol iprot, FragmentStartEvent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // readFieldBegin returns type STOP at the end of the struct, which ends the loop.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // TXN_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              // Raising the bit along with the value is what lets the uriToken check, the writers
              // and equals see the field as present.
              struct.txnNameToken = iprot.readI32();
              struct.setTxnNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // TXN_ID_TOKEN
            if (schemeField.type == TType.I32) {
              struct.txnIdToken = iprot.readI32();
              struct.setTxnIdTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // HOST_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              struct.hostNameToken = iprot.readI32();
              struct.setHostNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // SESSION_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              struct.sessionNameToken = iprot.readI32();
              struct.setSessionNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // LOCATION_NAME_TOKEN
            if (schemeField.type == TType.I32) {
              struct.locationNameToken = iprot.readI32();
              struct.setLocationNameTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // LOCATION_ID_TOKEN
            if (schemeField.type == TType.I32) {
              struct.locationIdToken = iprot.readI32();
              struct.setLocationIdTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // TRANSACTION_TYPE
            if (schemeField.type == TType.I32) {
              struct.transactionType = iprot.readI32();
              struct.setTransactionTypeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // URI_TOKEN
            if (schemeField.type == TType.I32) {
              struct.uriToken = iprot.readI32();
              struct.setUriTokenIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // REMOTE_CONSUMER_ID
            if (schemeField.type == TType.STRING) {
              // setRemoteConsumerIdIsSet(true) changes nothing; the non-null string just read is
              // what makes the field present.
              struct.remoteConsumerId = iprot.readString();
              struct.setRemoteConsumerIdIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // DIAG_ARG
            if (schemeField.type == TType.STRING) {
              struct.diagArg = iprot.readString();
              struct.setDiagArgIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // FRAGMENT_EVENT
            if (schemeField.type == TType.STRUCT) {
              // A new FragmentEvent is built and filled from the same protocol, replacing any
              // earlier reference.
              struct.fragmentEvent = new FragmentEvent();
              struct.fragmentEvent.read(iprot);
              struct.setFragmentEventIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Every field, whether read or skipped, is closed with readFieldEnd before the next one is
        // read.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetUriToken()) {
        // The uriToken bit must have been set, either by this stream or by an earlier assignment
        // to this instance; otherwise reading fails before validate runs.
        throw new TProtocolException("Required field 'uriToken' was not found in serialized data! Struct: " + toString());
      }
      // The reference requirements are enforced next, so a stream without diagArg or fragmentEvent
      // is rejected only after it has been fully consumed.
      struct.validate();
    }

    public void write(TProtocol oprot, FragmentStartEvent struct) throws TException {
      // validate runs before any bytes are written, so a struct missing diagArg or fragmentEvent
      // produces no partial output from this method.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Optional ints are written in id order, and only when their bit is set.
      if (struct.isSetTxnNameToken()) {
        oprot.writeFieldBegin(TXN_NAME_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.txnNameToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetTxnIdToken()) {
        oprot.writeFieldBegin(TXN_ID_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.txnIdToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetHostNameToken()) {
        oprot.writeFieldBegin(HOST_NAME_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.hostNameToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetSessionNameToken()) {
        oprot.writeFieldBegin(SESSION_NAME_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.sessionNameToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLocationNameToken()) {
        oprot.writeFieldBegin(LOCATION_NAME_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.locationNameToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLocationIdToken()) {
        oprot.writeFieldBegin(LOCATION_ID_TOKEN_FIELD_DESC);
        oprot.writeI32(struct.locationIdToken);
        oprot.writeFieldEnd();
      }
      if (struct.isSetTransactionType()) {
        oprot.writeFieldBegin(TRANSACTION_TYPE_FIELD_DESC);
        oprot.writeI32(struct.transactionType);
        oprot.writeFieldEnd();
      }
      // uriToken is written unconditionally, whatever its bit says.
      oprot.writeFieldBegin(URI_TOKEN_FIELD_DESC);
      oprot.writeI32(struct.uriToken);
      oprot.writeFieldEnd();
      // Reference fields are written when non-null. After validate, diagArg and fragmentEvent
      // always pass this test, so remoteConsumerId is the only one that can be omitted.
      if (struct.remoteConsumerId != null) {
        oprot.writeFieldBegin(REMOTE_CONSUMER_ID_FIELD_DESC);
        oprot.writeString(struct.remoteConsumerId);
        oprot.writeFieldEnd();
      }
      if (struct.diagArg != null) {
        oprot.writeFieldBegin(DIAG_ARG_FIELD_DESC);
        oprot.writeString(struct.diagArg);
        oprot.writeFieldEnd();
      }
      if (struct.fragmentEvent != null) {
        oprot.writeFieldBegin(FRAGMENT_EVENT_FIELD_DESC);
        struct.fragmentEvent.write(oprot);
        oprot.writeFieldEnd();
      }
      // The stop marker tells the reader that the struct is complete.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Factory registered for TupleScheme, which is selected when the protocol is TTupleProtocol.
   */
  private static class FragmentStartEventTupleSchemeFactory implements SchemeFactory {
    public FragmentStartEventTupleScheme getScheme() {
      return new FragmentStartEventTupleScheme();
    }
  }

  /**
   * Positional encoding with no field ids: the required fields come first in a fixed order, then
   * an 8-bit presence set, then the optional values that are present. Reader and writer must list
   * fields in exactly the same order, because nothing on the wire labels them.
   */
  private static class FragmentStartEventTupleScheme extends TupleScheme<FragmentStartEvent> {

    @Override
    public void write(TProtocol prot, FragmentStartEvent struct) throws TException {
      // The cast ties this scheme to TTupleProtocol, the protocol whose getScheme selects it.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // The required values go first and carry no presence information, so the reader always
      // expects all three.
      oprot.writeI32(struct.uriToken);
      oprot.writeString(struct.diagArg);
      struct.fragmentEvent.write(oprot);
      // Bits 0 to 6 stand for the seven optional ints in id order, and bit 7 stands for
      // remoteConsumerId. With txnIdToken and remoteConsumerId present, for example, bits 1 and 7
      // are set and exactly those two values follow, txnIdToken first.
      BitSet optionals = new BitSet();
      if (struct.isSetTxnNameToken()) {
        optionals.set(0);
      }
      if (struct.isSetTxnIdToken()) {
        optionals.set(1);
      }
      if (struct.isSetHostNameToken()) {
        optionals.set(2);
      }
      if (struct.isSetSessionNameToken()) {
        optionals.set(3);
      }
      if (struct.isSetLocationNameToken()) {
        optionals.set(4);
      }
      if (struct.isSetLocationIdToken()) {
        optionals.set(5);
      }
      if (struct.isSetTransactionType()) {
        optionals.set(6);
      }
      if (struct.isSetRemoteConsumerId()) {
        optionals.set(7);
      }
      // Writes exactly 8 bits, matching readBitSet(8) on the read side.
      oprot.writeBitSet(optionals, 8);
      if (struct.isSetTxnNameToken()) {
        oprot.writeI32(struct.txnNameToken);
      }
      if (struct.isSetTxnIdToken()) {
        oprot.writeI32(struct.txnIdToken);
      }
      if (struct.isSetHostNameToken()) {
        oprot.writeI32(struct.hostNameToken);
      }
      if (struct.isSetSessionNameToken()) {
        oprot.writeI32(struct.sessionNameToken);
      }
      if (struct.isSetLocationNameToken()) {
        oprot.writeI32(struct.locationNameToken);
      }
      if (struct.isSetLocationIdToken()) {
        oprot.writeI32(struct.locationIdToken);
      }
      if (struct.isSetTransactionType()) {
        oprot.writeI32(struct.transactionType);
      }
      if (struct.isSetRemoteConsumerId()) {
        oprot.writeString(struct.remoteConsumerId);
      }
    }

    @Override
    public void read(TProtocol prot, FragmentStartEvent struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads in the same order as write: uriToken, diagArg, then the nested struct, each marked
      // present without any check.
      struct.uriToken = iprot.readI32();
      struct.setUriTokenIsSet(true);
      struct.diagArg = iprot.readString();
      struct.setDiagArgIsSet(true);
      struct.fragmentEvent = new FragmentEvent();
      struct.fragmentEvent.read(iprot);
      struct.setFragmentEventIsSet(true);
      // Each set bit means one value follows in the stream, so values are consumed strictly in bit
      // order, 0 to 7.
      BitSet incoming = iprot.readBitSet(8);
      if (incoming.get(0)) {
        struct.txnNameToken = iprot.readI32();
        struct.setTxnNameTokenIsSet(true);
      }
      if (incoming.get(1)) {
        struct.txnIdToken = iprot.readI32();
        struct.setTxnIdTokenIsSet(true);
      }
      if (incoming.get(2)) {
        struct.hostNameToken = iprot.readI32();
        struct.setHostNameTokenIsSet(true);
      }
      if (incoming.get(3)) {
        struct.sessionNameToken = iprot.readI32();
        struct.setSessionNameTokenIsSet(true);
      }
      if (incoming.get(4)) {
        struct.locationNameToken = iprot.readI32();
        struct.setLocationNameTokenIsSet(true);
      }
      if (incoming.get(5)) {
        struct.locationIdToken = iprot.readI32();
        struct.setLocationIdTokenIsSet(true);
      }
      if (incoming.get(6)) {
        struct.transactionType = iprot.readI32();
        struct.setTransactionTypeIsSet(true);
      }
      // remoteConsumerId is the only reference field carried as optional in this encoding. It is
      // read only when bit 7 is set; otherwise the field keeps its earlier value.
      if (incoming.get(7)) {
        struct.remoteConsumerId = iprot.readString();
        struct.setRemoteConsumerIdIsSet(true);
      }
    }
  }

}
