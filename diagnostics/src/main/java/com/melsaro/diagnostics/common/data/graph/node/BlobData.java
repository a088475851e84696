package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.BlobType;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Node data identifying a stored blob by path key, timestamp, type and sequence number,
 * together with a set of index keys.
 */
public class BlobData implements INodeData {

  /**
   * Query path key for blob nodes; also returned by getQueryPathKey.
   */
  public static final String QUERY_PATH_KEY = "blob";
  private final Map<String, String> keys;
  private final short sequence;
  private final BlobType type;
  private final long timestamp;
  private final long pathKey;
  private static final String NAME = "blob";
  /**
   * Keys that getDisplayKeys removes. getAllKeys still reports them, and getValueForKey still
   * answers for them.
   */
  private static final Set<String> NON_DISPLAYABLE_KEYS = new TreeSet<String>();

  private static final String PATHKEY = "pathkey";
  private static final String TIMESTAMP = "timestamp";
  private static final String TYPE = "type";
  private static final String SEQUENCE = "sequence";
  private static final String KEY_NAME = "name";
  private static final String KEY_VALUE = "value";


  static {
    NON_DISPLAYABLE_KEYS.add(PATHKEY);
    NON_DISPLAYABLE_KEYS.add(SEQUENCE);
  }

  /**
   * Creates a new blob data for the given parameters
   *
   * @param pathKey The view or event path key
   * @param timestamp The timestamp at which this blob was stored
   * @param type The type which can be used to describe the content of the blob
   * @param sequence The sequence number
   * @param indexKeys The full set of metadata identifying the blob (anything to uniquely identify)
   */
  public BlobData(long pathKey, long timestamp, BlobType type, short sequence, Map<String, String> indexKeys) {
    this.pathKey = pathKey;
    this.timestamp = timestamp;
    this.type = type;
    this.sequence = sequence;
    // Index keys are copied into a private map, so later changes to the caller's map do not reach
    // this instance. A null map gives an empty key set.
    this.keys = new HashMap<String, String>();
    if (null != indexKeys) {
      this.keys.putAll(indexKeys);
    }
  }

  /**
   * I am the constructor used to restore the bean from serialization
   *
   * @param input The source stream
   * @throws IOException If there is an error reading class
   */
  public BlobData(IWritable.DataIn input) throws IOException {
    // Streams with a version above 16 are rejected. Any version up to 16 is read with the same
    // field layout.
    byte version = input.readByte();
    if (version > 16) {
      throw new IOException("can't read future release versions. current: " + 16 + " stream: " + version);
    }
    this.pathKey = input.readLong();
    this.timestamp = input.readMillisecondTimestamp();
    // The type is written with getName(), so BlobType.valueOf must accept that same string for the
    // value to round-trip.
    this.type = BlobType.valueOf(input.readAnyString());
    this.sequence = input.readShort();

    this.keys = new HashMap<String, String>();
    String key;
    // Name/value pairs repeat until a null name, the terminator that write() emits on binary
    // streams. An empty key map is just the terminator.
    while (true) {
      key = input.readAnyString();
      if (null == key) {
        break;
      }
      String value = input.readAnyString();
      this.keys.put(key, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long longHashCode() {
    // hashCode is not overridden in this class, so this is the identity hash widened to long.
    return this.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  public Class getWritableClass() {
    return this.getClass();
  }

  /**
   * Writes this instance
   *
   * @param output The destination stream
   * @throws IOException If there is an error writing
   */
  public void write(IWritable.DataOut output) throws IOException {
    // The field order here must match the order the DataIn constructor reads them: version,
    // pathKey, timestamp, type, sequence, then the key pairs.
    output.writeVersion();
    output.writeLong(this.pathKey, PATHKEY);
    output.writeLong(this.timestamp, TIMESTAMP);
    output.writeAnyString(this.type.getName(), TYPE);
    output.writeShort(this.sequence, SEQUENCE);
    // HashMap order is unspecified. The reader puts pairs back into a map, so order does not
    // matter, but a duplicate name would keep only the last value.
    for (Map.Entry<String, String> entry : this.keys.entrySet()) {
      output.writeAnyString(entry.getKey(), KEY_NAME);
      output.writeAnyString(entry.getValue(), KEY_VALUE);
    }
    // binary streams mark the end of the key list with a null name
    if (!output.toXML()) {
      output.writeAnyString(null, KEY_NAME);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  public String getDisplayName() {
    return NAME;
  }

  /**
   * Each blob is its own aggregation key; canAggregate always refuses merging.
   */
  public INodeData getAggregationKey() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isEventNode() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean checkChildrenForData() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean canAggregate(INodeData data) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public Object getFactoryKey() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  public String getValueForKey(String key) {
    // Fixed fields are checked first, so an index key named pathkey, timestamp, type or sequence
    // can never be read through this method.
    if (PATHKEY.equals(key)) {
      return Long.toString(this.pathKey);
    }
    if (TIMESTAMP.equals(key)) {
      return Long.toString(this.timestamp);
    }
    if (TYPE.equals(key)) {
      return this.type.toString();
    }
    if (SEQUENCE.equals(key)) {
      return Short.toString(this.sequence);
    }
    // Returns null when the key is neither a fixed field nor an index key.
    return this.keys.get(key);
  }

  /**
   * {@inheritDoc}
   */
  public NodeIdentifier getNodeIdentifier() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getLocalKey() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  public Set<String> getDisplayKeys(long pathKey) {
    // getAllKeys builds a new set on every call, so removing from it leaves no shared state
    // altered.
    Set<String> ret = getAllKeys(pathKey);
    ret.removeAll(NON_DISPLAYABLE_KEYS);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public Set<String> getAllKeys(long pathKey) {
    Set<String> ret = new HashSet<String>();
    ret.add(PATHKEY);
    ret.add(TIMESTAMP);
    ret.add(TYPE);
    ret.add(SEQUENCE);
    ret.addAll(this.keys.keySet());
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public Properties getIdentifyingQueryProperties() {
    // Only the four fixed fields identify a blob here; index keys are left out.
    Properties ret = new Properties();
    ret.put(PATHKEY, Long.toString(this.pathKey));
    ret.put(TIMESTAMP, Long.toString(this.timestamp));
    ret.put(TYPE, this.type.getName());
    ret.put(SEQUENCE, Short.toString(this.sequence));
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public boolean nodeIdentifiersEquals(INodeData o) {
    // equals is not overridden in this class, so identifiers match only for the same instance.
    return equals(o);
  }

  /**
   * {@inheritDoc}
   */
  public String getQueryPathKey() {
    return QUERY_PATH_KEY;
  }

  /**
   * {@inheritDoc}
   */
  public String describe() {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  public IQueryPathElement createQueryPathElement() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  public void writeXML(HierarchicalStreamWriter writer) {
    // Only the fixed fields go to XML; index keys are not written by this method.
    writeXMLField(PATHKEY, writer, Long.toString(this.pathKey));
    writeXMLField(TIMESTAMP, writer, Long.toString(this.timestamp));
    writeXMLField(TYPE, writer, this.type.getName());
    writeXMLField(SEQUENCE, writer, Short.toString(this.sequence));
  }

  /**
   * {@inheritDoc}
   */
  public long getNodeDataType() {
    // Node data type flag is bit 20, 1L << 20 = 1048576.
    return BLOB_TYPE;
  }

  /**
   * Writes this information to the output
   *
   * @param key The name of the XML node
   * @param writer The destination of the info
   * @param value The value to write
   */
  private void writeXMLField(String key, HierarchicalStreamWriter writer, String value) {
    writer.startNode(key);
    // A null value is written as an empty element rather than being skipped.
    if (null == value) {
      value = "";
    }
    writer.setValue(value);
    writer.endNode();
  }

  /**
   * Gets the pathKey that this blob is associated with
   *
   * @return the pathKey that this blob is associated with
   */
  public long getPathKey() {
    return pathKey;
  }

  /**
   * Gets the timestamp at which this blob is associated with
   *
   * @return the timestamp at which this blob is associated with
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Gets the type of blob this is
   *
   * @return the type of blob this is
   */
  public BlobType getType() {
    return type;
  }

  /**
   * Gets the sequence number of this blob data
   *
   * @return the sequence number of this blob data
   */
  public short getSequence() {
    return sequence;
  }

  /**
   * {@inheritDoc}
   */
  public void setInfo(long pathKey, String name, String value) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public void setInfoValue(long pathKey, String name, Object value) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public String getInfo(String pathKey, String name) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, String> getInfo(String name) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public Object getInfoValue(String pathKey, String name) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasInfoEntries() {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public boolean replaceInfo(INodeData data) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public boolean copyInfo(INodeData data) {
    throw new UnsupportedOperationException("not yet implemented, merge this with the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public boolean supportsNII() {
    return false;
  }

  public boolean canAddToCompositeApp() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public BlobData intern(NodeDataFactory factory) {
    // No interning; the factory is ignored and the same instance is returned.
    return this;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isInfoGlobal(String key) {
    throw new UnsupportedOperationException("not yet imnplemented, merge this wil the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public int getRevision() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  public void incrementRevision() {
    throw new UnsupportedOperationException("not yet imnplemented, merge this wil the index keys, probably just extend AND");
  }

  /**
   * {@inheritDoc}
   */
  public int getStatusNodeType() {
    return NO_STATUS_NODE;
  }

  /**
   * {@inheritDoc}
   */
  public int getServerCacheRecordType() {
    return SERVER_UNKNOWN_RECORD;
  }

  public int getTrendFields(INodeData parentNodeData) {
    // 511 is 0x1FF, the nine low bits all set.
    return 511;
  }

  public boolean isMetaCapable() {
    return false;
  }

  public boolean copyInfo(INodeData from, long pathKey, String key) {
    return false;
  }

  public boolean shouldHaveLatencyNode() {
    return false;
  }

  public boolean isUserVisible() {
    return true;
  }
}
