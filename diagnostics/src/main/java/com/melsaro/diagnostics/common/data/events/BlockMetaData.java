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
import java.util.Iterator;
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
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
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
 * One block sent by a probe: the events, with the locations and symbols they refer to.
 */
public class BlockMetaData implements TBase<BlockMetaData, BlockMetaData._Fields>, java.io.Serializable, Cloneable, Comparable<BlockMetaData> {
  private static final TStruct STRUCT_DESC = new TStruct("BlockMetaData");

  private static final TField EVENTS_FIELD_DESC = new TField("events", TType.LIST, (short)1);
  private static final TField LOCATIONS_FIELD_DESC = new TField("locations", TType.LIST, (short)2);
  private static final TField SYMBOLS_FIELD_DESC = new TField("symbols", TType.LIST, (short)3);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new BlockMetaDataStandardSchemeFactory());
    schemes.put(TupleScheme.class, new BlockMetaDataTupleSchemeFactory());
  }

  public List<EventDTO> events; // optional
  public List<LocationDTO> locations; // optional
  public List<SymbolDTO> symbols; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    EVENTS((short)1, "events"),
    LOCATIONS((short)2, "locations"),
    SYMBOLS((short)3, "symbols");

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
        case 1: // EVENTS
          return EVENTS;
        case 2: // LOCATIONS
          return LOCATIONS;
        case 3: // SYMBOLS
          return SYMBOLS;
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
    tmpMap.put(_Fields.EVENTS, new FieldMetaData("events", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, EventDTO.class))));
    tmpMap.put(_Fields.LOCATIONS, new FieldMetaData("locations", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, LocationDTO.class))));
    tmpMap.put(_Fields.SYMBOLS, new FieldMetaData("symbols", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, SymbolDTO.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(BlockMetaData.class, metaDataMap);
  }

  public BlockMetaData() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public BlockMetaData(BlockMetaData other) {
    if (other.isSetEvents()) {
      List<EventDTO> __this__events = new ArrayList<EventDTO>(other.events.size());
      for (EventDTO other_element : other.events) {
        __this__events.add(new EventDTO(other_element));
      }
      this.events = __this__events;
    }
    if (other.isSetLocations()) {
      List<LocationDTO> __this__locations = new ArrayList<LocationDTO>(other.locations.size());
      for (LocationDTO other_element : other.locations) {
        __this__locations.add(new LocationDTO(other_element));
      }
      this.locations = __this__locations;
    }
    if (other.isSetSymbols()) {
      List<SymbolDTO> __this__symbols = new ArrayList<SymbolDTO>(other.symbols.size());
      for (SymbolDTO other_element : other.symbols) {
        __this__symbols.add(new SymbolDTO(other_element));
      }
      this.symbols = __this__symbols;
    }
  }

  public BlockMetaData deepCopy() {
    return new BlockMetaData(this);
  }

  @Override
  public void clear() {
    this.events = null;
    this.locations = null;
    this.symbols = null;
  }

  public int getEventsSize() {
    return (this.events == null) ? 0 : this.events.size();
  }

  public Iterator<EventDTO> getEventsIterator() {
    return (this.events == null) ? null : this.events.iterator();
  }

  public void addToEvents(EventDTO elem) {
    if (this.events == null) {
      this.events = new ArrayList<EventDTO>();
    }
    this.events.add(elem);
  }

  public List<EventDTO> getEvents() {
    return this.events;
  }

  public BlockMetaData setEvents(List<EventDTO> events) {
    this.events = events;
    return this;
  }

  public void unsetEvents() {
    this.events = null;
  }

  /** Returns true if field events is set (has been assigned a value) and false otherwise */
  public boolean isSetEvents() {
    return this.events != null;
  }

  public void setEventsIsSet(boolean value) {
    if (!value) {
      this.events = null;
    }
  }

  public int getLocationsSize() {
    return (this.locations == null) ? 0 : this.locations.size();
  }

  public Iterator<LocationDTO> getLocationsIterator() {
    return (this.locations == null) ? null : this.locations.iterator();
  }

  public void addToLocations(LocationDTO elem) {
    if (this.locations == null) {
      this.locations = new ArrayList<LocationDTO>();
    }
    this.locations.add(elem);
  }

  public List<LocationDTO> getLocations() {
    return this.locations;
  }

  public BlockMetaData setLocations(List<LocationDTO> locations) {
    this.locations = locations;
    return this;
  }

  public void unsetLocations() {
    this.locations = null;
  }

  /** Returns true if field locations is set (has been assigned a value) and false otherwise */
  public boolean isSetLocations() {
    return this.locations != null;
  }

  public void setLocationsIsSet(boolean value) {
    if (!value) {
      this.locations = null;
    }
  }

  public int getSymbolsSize() {
    return (this.symbols == null) ? 0 : this.symbols.size();
  }

  public Iterator<SymbolDTO> getSymbolsIterator() {
    return (this.symbols == null) ? null : this.symbols.iterator();
  }

  public void addToSymbols(SymbolDTO elem) {
    if (this.symbols == null) {
      this.symbols = new ArrayList<SymbolDTO>();
    }
    this.symbols.add(elem);
  }

  public List<SymbolDTO> getSymbols() {
    return this.symbols;
  }

  public BlockMetaData setSymbols(List<SymbolDTO> symbols) {
    this.symbols = symbols;
    return this;
  }

  public void unsetSymbols() {
    this.symbols = null;
  }

  /** Returns true if field symbols is set (has been assigned a value) and false otherwise */
  public boolean isSetSymbols() {
    return this.symbols != null;
  }

  public void setSymbolsIsSet(boolean value) {
    if (!value) {
      this.symbols = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case EVENTS:
      if (value == null) {
        unsetEvents();
      } else {
        setEvents((List<EventDTO>)value);
      }
      break;

    case LOCATIONS:
      if (value == null) {
        unsetLocations();
      } else {
        setLocations((List<LocationDTO>)value);
      }
      break;

    case SYMBOLS:
      if (value == null) {
        unsetSymbols();
      } else {
        setSymbols((List<SymbolDTO>)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case EVENTS:
      return getEvents();

    case LOCATIONS:
      return getLocations();

    case SYMBOLS:
      return getSymbols();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case EVENTS:
      return isSetEvents();
    case LOCATIONS:
      return isSetLocations();
    case SYMBOLS:
      return isSetSymbols();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof BlockMetaData)
      return this.equals((BlockMetaData)that);
    return false;
  }

  public boolean equals(BlockMetaData that) {
    if (that == null)
      return false;

    boolean this_present_events = true && this.isSetEvents();
    boolean that_present_events = true && that.isSetEvents();
    if (this_present_events || that_present_events) {
      if (!(this_present_events && that_present_events))
        return false;
      if (!this.events.equals(that.events))
        return false;
    }

    boolean this_present_locations = true && this.isSetLocations();
    boolean that_present_locations = true && that.isSetLocations();
    if (this_present_locations || that_present_locations) {
      if (!(this_present_locations && that_present_locations))
        return false;
      if (!this.locations.equals(that.locations))
        return false;
    }

    boolean this_present_symbols = true && this.isSetSymbols();
    boolean that_present_symbols = true && that.isSetSymbols();
    if (this_present_symbols || that_present_symbols) {
      if (!(this_present_symbols && that_present_symbols))
        return false;
      if (!this.symbols.equals(that.symbols))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_events = true && (isSetEvents());
    list.add(present_events);
    if (present_events)
      list.add(events);

    boolean present_locations = true && (isSetLocations());
    list.add(present_locations);
    if (present_locations)
      list.add(locations);

    boolean present_symbols = true && (isSetSymbols());
    list.add(present_symbols);
    if (present_symbols)
      list.add(symbols);

    return list.hashCode();
  }

  @Override
  public int compareTo(BlockMetaData other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetEvents()).compareTo(other.isSetEvents());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEvents()) {
      lastComparison = TBaseHelper.compareTo(this.events, other.events);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLocations()).compareTo(other.isSetLocations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLocations()) {
      lastComparison = TBaseHelper.compareTo(this.locations, other.locations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSymbols()).compareTo(other.isSetSymbols());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSymbols()) {
      lastComparison = TBaseHelper.compareTo(this.symbols, other.symbols);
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
    StringBuilder sb = new StringBuilder("BlockMetaData(");
    boolean first = true;

    if (isSetEvents()) {
      if (!first) sb.append(", ");
      sb.append("events:");
      if (this.events == null) {
        sb.append("null");
      } else {
        sb.append(this.events);
      }
      first = false;
    }
    if (isSetLocations()) {
      if (!first) sb.append(", ");
      sb.append("locations:");
      if (this.locations == null) {
        sb.append("null");
      } else {
        sb.append(this.locations);
      }
      first = false;
    }
    if (isSetSymbols()) {
      if (!first) sb.append(", ");
      sb.append("symbols:");
      if (this.symbols == null) {
        sb.append("null");
      } else {
        sb.append(this.symbols);
      }
      first = false;
    }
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
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class BlockMetaDataStandardSchemeFactory implements SchemeFactory {
    public BlockMetaDataStandardScheme getScheme() {
      return new BlockMetaDataStandardScheme();
    }
  }

  private static class BlockMetaDataStandardScheme extends StandardScheme<BlockMetaData> {

    public void read(TProtocol iprot, BlockMetaData struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // EVENTS
            if (schemeField.type == TType.LIST) {
              {
                TList _list0 = iprot.readListBegin();
                struct.events = new ArrayList<EventDTO>(_list0.size);
                EventDTO _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = new EventDTO();
                  _elem1.read(iprot);
                  struct.events.add(_elem1);
                }
                iprot.readListEnd();
              }
              struct.setEventsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // LOCATIONS
            if (schemeField.type == TType.LIST) {
              {
                TList _list3 = iprot.readListBegin();
                struct.locations = new ArrayList<LocationDTO>(_list3.size);
                LocationDTO _elem4;
                for (int _i5 = 0; _i5 < _list3.size; ++_i5)
                {
                  _elem4 = new LocationDTO();
                  _elem4.read(iprot);
                  struct.locations.add(_elem4);
                }
                iprot.readListEnd();
              }
              struct.setLocationsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SYMBOLS
            if (schemeField.type == TType.LIST) {
              {
                TList _list6 = iprot.readListBegin();
                struct.symbols = new ArrayList<SymbolDTO>(_list6.size);
                SymbolDTO _elem7;
                for (int _i8 = 0; _i8 < _list6.size; ++_i8)
                {
                  _elem7 = new SymbolDTO();
                  _elem7.read(iprot);
                  struct.symbols.add(_elem7);
                }
                iprot.readListEnd();
              }
              struct.setSymbolsIsSet(true);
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
      struct.validate();
    }

    public void write(TProtocol oprot, BlockMetaData struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.events != null) {
        if (struct.isSetEvents()) {
          oprot.writeFieldBegin(EVENTS_FIELD_DESC);
          {
            oprot.writeListBegin(new TList(TType.STRUCT, struct.events.size()));
            for (EventDTO _iter9 : struct.events)
            {
              _iter9.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.locations != null) {
        if (struct.isSetLocations()) {
          oprot.writeFieldBegin(LOCATIONS_FIELD_DESC);
          {
            oprot.writeListBegin(new TList(TType.STRUCT, struct.locations.size()));
            for (LocationDTO _iter10 : struct.locations)
            {
              _iter10.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.symbols != null) {
        if (struct.isSetSymbols()) {
          oprot.writeFieldBegin(SYMBOLS_FIELD_DESC);
          {
            oprot.writeListBegin(new TList(TType.STRUCT, struct.symbols.size()));
            for (SymbolDTO _iter11 : struct.symbols)
            {
              _iter11.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class BlockMetaDataTupleSchemeFactory implements SchemeFactory {
    public BlockMetaDataTupleScheme getScheme() {
      return new BlockMetaDataTupleScheme();
    }
  }

  private static class BlockMetaDataTupleScheme extends TupleScheme<BlockMetaData> {

    @Override
    public void write(TProtocol prot, BlockMetaData struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetEvents()) {
        optionals.set(0);
      }
      if (struct.isSetLocations()) {
        optionals.set(1);
      }
      if (struct.isSetSymbols()) {
        optionals.set(2);
      }
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetEvents()) {
        {
          oprot.writeI32(struct.events.size());
          for (EventDTO _iter12 : struct.events)
          {
            _iter12.write(oprot);
          }
        }
      }
      if (struct.isSetLocations()) {
        {
          oprot.writeI32(struct.locations.size());
          for (LocationDTO _iter13 : struct.locations)
          {
            _iter13.write(oprot);
          }
        }
      }
      if (struct.isSetSymbols()) {
        {
          oprot.writeI32(struct.symbols.size());
          for (SymbolDTO _iter14 : struct.symbols)
          {
            _iter14.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(TProtocol prot, BlockMetaData struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        {
          TList _list15 = new TList(TType.STRUCT, iprot.readI32());
          struct.events = new ArrayList<EventDTO>(_list15.size);
          EventDTO _elem16;
          for (int _i17 = 0; _i17 < _list15.size; ++_i17)
          {
            _elem16 = new EventDTO();
            _elem16.read(iprot);
            struct.events.add(_elem16);
          }
        }
        struct.setEventsIsSet(true);
      }
      if (incoming.get(1)) {
        {
          TList _list18 = new TList(TType.STRUCT, iprot.readI32());
          struct.locations = new ArrayList<LocationDTO>(_list18.size);
          LocationDTO _elem19;
          for (int _i20 = 0; _i20 < _list18.size; ++_i20)
          {
            _elem19 = new LocationDTO();
            _elem19.read(iprot);
            struct.locations.add(_elem19);
          }
        }
        struct.setLocationsIsSet(true);
      }
      if (incoming.get(2)) {
        {
          TList _list21 = new TList(TType.STRUCT, iprot.readI32());
          struct.symbols = new ArrayList<SymbolDTO>(_list21.size);
          SymbolDTO _elem22;
          for (int _i23 = 0; _i23 < _list21.size; ++_i23)
          {
            _elem22 = new SymbolDTO();
            _elem22.read(iprot);
            struct.symbols.add(_elem22);
          }
        }
        struct.setSymbolsIsSet(true);
      }
    }
  }

}
