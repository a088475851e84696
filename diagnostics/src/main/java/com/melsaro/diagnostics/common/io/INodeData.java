package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.util.BitTwiddling;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// The exactly-one interface that all nodedata types implement
public interface INodeData extends IWritable, JsonSerialization{

  /**
   * Each type below is one distinct bit of a long, so several types can be OR-ed into one mask.
   * Zero means no type and sets no bit.
   */
  final static public long UNDEFINED_TYPE       = 0L;
  final static public int METHOD_LAYER_TYPE_BIT = 0;
  final static public long METHOD_LAYER_TYPE    = 1L << METHOD_LAYER_TYPE_BIT;
  final static public int PORTLET_LAYER_TYPE_BIT= 1;
  final static public long PORTLET_LAYER_TYPE   = 1L << PORTLET_LAYER_TYPE_BIT;
  final static public int VERSION_LAYER_TYPE_BIT= 2;
  final static public long VERSION_LAYER_TYPE   = 1L << VERSION_LAYER_TYPE_BIT;
  final static public int ORACLE_WAIT_LAYER_TYPE_BIT = 3;
  final static public long ORACLE_WAIT_LAYER_TYPE    = 1L << ORACLE_WAIT_LAYER_TYPE_BIT;
  final static public int REGULAR_FRAGMENT_TYPE_BIT = 4;
  final static public long REGULAR_FRAGMENT_TYPE   = 1L << REGULAR_FRAGMENT_TYPE_BIT;

  final static public int PROBEGROUP_TYPE_BIT   = 8;
  final static public long PROBEGROUP_TYPE      = 1L << PROBEGROUP_TYPE_BIT;
  final static public int UNKNOWN_PROBE_NDTYPE_BIT = 9;
  final static public long UNKNOWN_PROBE_NDTYPE = 1L << (UNKNOWN_PROBE_NDTYPE_BIT);
  final static public int JAVA_PROBE_NDTYPE_BIT = 10;
  final static public long JAVA_PROBE_NDTYPE    = 1L << JAVA_PROBE_NDTYPE_BIT;
  final static public int DOTNET_PROBE_NDTYPE_BIT = 11;
  final static public long DOTNET_PROBE_NDTYPE  = 1L << DOTNET_PROBE_NDTYPE_BIT;
  final static public int SAPR3_PROBE_NDTYPE_BIT = 12;
  final static public long SAPR3_PROBE_NDTYPE   = 1L << SAPR3_PROBE_NDTYPE_BIT;
  final static public int ORACLE_PROBE_NDTYPE_BIT = 13;
  final static public long ORACLE_PROBE_NDTYPE  = 1L << ORACLE_PROBE_NDTYPE_BIT;
  final static public int PROBE_ARC_TYPE_BIT    = 14;
  final static public long PROBE_ARC_TYPE       = 1L << PROBE_ARC_TYPE_BIT;
  final static public int HOST_TYPE_BIT         = 15;
  final static public long HOST_TYPE            = 1L << HOST_TYPE_BIT;
  final static public int METHOD_TYPE_BIT       = 16;
  final static public long METHOD_TYPE          = 1L << METHOD_TYPE_BIT;
  final static public int THREAD_TYPE_BIT       = 17;
  final static public long THREAD_TYPE          = 1L << THREAD_TYPE_BIT;
  final static public int SYNTHETIC_TYPE_BIT    = 18;
  final static public long SYNTHETIC_TYPE       = 1L << SYNTHETIC_TYPE_BIT;
  final static public int TXN_TYPE_BIT          = 19;
  final static public long TXN_TYPE             = 1L << TXN_TYPE_BIT;
  final static public int BLOB_TYPE_BIT         = 20;
  final static public long BLOB_TYPE            = 1L << BLOB_TYPE_BIT;
  final static public int FRAGMENT_ARC_TYPE_BIT = 21;
  final static public long FRAGMENT_ARC_TYPE    = 1L << FRAGMENT_ARC_TYPE_BIT;
  final static public int ALLOCATION_TYPE_BIT   = 22;
  final static public long ALLOCATION_TYPE      = 1L << ALLOCATION_TYPE_BIT;
  final static public int LATENCY_METRIC_TYPE_BIT = 23;
  final static public long LATENCY_METRIC_TYPE  = 1L << LATENCY_METRIC_TYPE_BIT;
  final static public int AVAILABILITY_METRIC_TYPE_BIT = 24;
  final static public long AVAILABILITY_METRIC_TYPE = 1L << AVAILABILITY_METRIC_TYPE_BIT;
  final static public int STATUS_METRIC_TYPE_BIT = 25;
  final static public long STATUS_METRIC_TYPE    = 1L << STATUS_METRIC_TYPE_BIT;
  final static public int SYSTEM_METRIC_TYPE_BIT = 26;
  final static public long SYSTEM_METRIC_TYPE    = 1L << SYSTEM_METRIC_TYPE_BIT;
  final static public int THRESHOLD_VOLATIONS_METRIC_TYPE_BIT = 27;
  final static public long THRESHOLD_VOLATIONS_METRIC_TYPE    = 1L << THRESHOLD_VOLATIONS_METRIC_TYPE_BIT;
  final static public int UNDEFINED_METRIC_TYPE_BIT = 28;
  final static public long UNDEFINED_METRIC_TYPE = 1L << UNDEFINED_METRIC_TYPE_BIT;
  final static public int OBJECT_LOCK_TYPE_BIT = 29;
  final static public long OBJECT_LOCK_TYPE = 1L << OBJECT_LOCK_TYPE_BIT;
  final static public int EXTERNAL_PROBE_NDTYPE_BIT = 30;
  final static public long EXTERNAL_PROBE_NDTYPE = 1L << EXTERNAL_PROBE_NDTYPE_BIT;
  final static public int INDEX_TYPE_BIT = 31;
  final static public long INDEX_TYPE    = 1L << INDEX_TYPE_BIT;
  final static public int SQL_STATEMENT_TYPE_BIT = 32;
  final static public long SQL_STATEMENT_TYPE = 1L << SQL_STATEMENT_TYPE_BIT;
  final static public int TXN_INSTANCE_TYPE_BIT = 33;
  final static public long TXN_INSTANCE_TYPE = 1L << TXN_INSTANCE_TYPE_BIT;
  final static public int SUCCESSFUL_LATENCY_METRIC_TYPE_BIT = 34;
  final static public long SUCCESSFUL_LATENCY_METRIC_TYPE = 1L << SUCCESSFUL_LATENCY_METRIC_TYPE_BIT;
  final static public int PROBE_GROUP_OUTBOUND_ARC_TYPE_BIT = 35;
  final static public long PROBE_GROUP_OUTBOUND_ARC_TYPE = 1L << PROBE_GROUP_OUTBOUND_ARC_TYPE_BIT;
  final static public int APP_TYPE_BIT = 36;
  final static public long APP_TYPE = 1L << APP_TYPE_BIT;
  final static public int APP_CONTENTS_TYPE_BIT = 37;
  final static public long APP_CONTENTS_TYPE = 1L << APP_CONTENTS_TYPE_BIT;
  final static public int PROBE_GROUP_OUTBOUND_ARC_FRAGMENT_TYPE_BIT = 38;
  final static public long PROBE_GROUP_OUTBOUND_ARC_FRAGMENT_TYPE = 1L << PROBE_GROUP_OUTBOUND_ARC_FRAGMENT_TYPE_BIT;
  final static public int PORTLET_TYPE_BIT = 39;
  final static public long PORTLET_TYPE = 1L << PORTLET_TYPE_BIT;
  final static public int MQ_PROBE_NDTYPE_BIT = 40;
  final static public long MQ_PROBE_NDTYPE = 1L << MQ_PROBE_NDTYPE_BIT;
  final static public int MQ_QUEUE_TYPE_BIT = 41;
  final static public long MQ_QUEUE_TYPE = 1L << MQ_QUEUE_TYPE_BIT;
  final static public int MQ_CHANNEL_TYPE_BIT = 42;
  final static public long MQ_CHANNEL_TYPE = 1L << MQ_CHANNEL_TYPE_BIT;
  final static public int COLLECTION_TYPE_BIT = 43;
  final static public long COLLECTION_TYPE = 1L << COLLECTION_TYPE_BIT;
  final static public int CODE_RESOURCE_TYPE_BIT = 44;
  final static public long CODE_RESOURCE_TYPE = 1L << CODE_RESOURCE_TYPE_BIT;
  final static public int APP_METRICS_TYPE_BIT = 45;
  final static public long APP_METRICS_TYPE = 1L << APP_METRICS_TYPE_BIT;
  final static public int SQLSERVER_WAIT_LAYER_TYPE_BIT = 46;
  final static public long SQLSERVER_WAIT_LAYER_TYPE    = 1L << SQLSERVER_WAIT_LAYER_TYPE_BIT;
  final static public int SQLSERVER_PROBE_NDTYPE_BIT = 47;
  final static public long SQLSERVER_PROBE_NDTYPE = 1L << SQLSERVER_PROBE_NDTYPE_BIT;
  final static public int SERVICE_TYPE_BIT = 48;
  final static public long SERVICE_TYPE = 1L << SERVICE_TYPE_BIT;
  final static public int SERVICE_ARC_TYPE_BIT = 49;
  final static public long SERVICE_ARC_TYPE = 1L << SERVICE_ARC_TYPE_BIT;
  final static public int MONITOR_TYPE_BIT = 50;
  final static public long MONITOR_TYPE = 1L << MONITOR_TYPE_BIT;
  final static public int BIZTXN_PATH_TYPE_BIT = 51;
  final static public long BIZTXN_PATH_TYPE = 1L << BIZTXN_PATH_TYPE_BIT;
  final static public int BIZTXN_TYPE_BIT = 52;
  final static public long BIZTXN_TYPE = 1L << BIZTXN_TYPE_BIT;
  final static public int INBOUND_FRAGMENT_ARC_TYPE_BIT = 53;
  final static public long INBOUND_FRAGMENT_ARC_TYPE = 1L << INBOUND_FRAGMENT_ARC_TYPE_BIT;
  final static public int COLLECTION_LEAK_TYPE_BIT = 54;
  final static public long COLLECTION_LEAK_TYPE = 1L << COLLECTION_LEAK_TYPE_BIT;
  final static public int VMWARE_HOST_TYPE_BIT = 55;
  final static public long VMWARE_HOST_TYPE = 1L << VMWARE_HOST_TYPE_BIT;
  final static public int VMWARE_GUEST_TYPE_BIT = 56;
  final static public long VMWARE_GUEST_TYPE = 1L << VMWARE_GUEST_TYPE_BIT;
  final static public int MQ_TOPIC_TYPE_BIT = 57;

  final static public long MQ_TOPIC_TYPE = 1L << MQ_TOPIC_TYPE_BIT;

  final static public int THREAD_STATE_TYPE_BIT = 58;

  final static public long THREAD_STATE_TYPE = 1L << THREAD_STATE_TYPE_BIT;

  final static public int PYTHON_PROBE_NDTYPE_BIT = 59;

  final static public long PYTHON_PROBE_NDTYPE = 1L << PYTHON_PROBE_NDTYPE_BIT;

  final static public int CLIENT_TYPE_BIT = 60;

  final static public long CLIENT_TYPE = 1L << CLIENT_TYPE_BIT;

  final static public int LOG_MESSAGE_TYPE_BIT = 61;

  final static public long LOG_MESSAGE_TYPE = 1L << LOG_MESSAGE_TYPE_BIT;

  final static public int ERROR_TREE_MESSAGE_TYPE_BIT = 62;


  final static public long ERROR_TREE_MESSAGE_TYPE = 1L << ERROR_TREE_MESSAGE_TYPE_BIT;

  /**
   * This is bit 63, the sign bit, so any mask that includes it is negative. It is the highest bit
   * a long can hold.
   */
  final static public long MAX_TYPE = Long.MIN_VALUE;

  //pseudobits are bits used in NodeData to pass around events, one
  //off bits of information around the system.

  //pseudobits need to stay unique and also be 64 or over so we can
  //tell them apart from real data type bits.  They should be in 1-off
  //ranges so we don't accidently collide with real pseudobits in the
  //same range.

  final static public int FIRST_PSEUDOBIT = 65;

  //pseudobits for PGScope from MP
  final static public int PSEUDOBIT_FOR_PG_REQUESTS = FIRST_PSEUDOBIT;
  /**
   * Pseudobits go up by one from FIRST_PSEUDOBIT. Adding one at the end of the chain keeps them
   * unique and at 64 or above, so they never collide with the type bits 0 to 63.
   */
  final static public int PSEUDOBIT_FOR_PG_TRENDED_METHODS =
    PSEUDOBIT_FOR_PG_REQUESTS + 1;
  final static public int PSEUDOBIT_FOR_PORTLET_LIFECYCLE_METHODS =
    PSEUDOBIT_FOR_PG_TRENDED_METHODS + 1;
  final static public int PSEUDOBIT_FOR_MQ_QUEUES =
    PSEUDOBIT_FOR_PORTLET_LIFECYCLE_METHODS + 1;
  final static public int PSEUDOBIT_FOR_EMS_QUEUES =
    PSEUDOBIT_FOR_MQ_QUEUES + 1;
  final static public int PSEUDOBIT_FOR_BY_BROWSER =
    PSEUDOBIT_FOR_EMS_QUEUES + 1;
  final static public int PSEUDOBIT_FOR_BY_LOCATION =
    PSEUDOBIT_FOR_BY_BROWSER + 1;
  final static public int PSEUDOBIT_FOR_WM_QUEUES =
    PSEUDOBIT_FOR_BY_LOCATION + 1;


  /**
   * Set to one past the last pseudobit. A new pseudobit must be chained in before this and this
   * updated to follow it.
   */
  final static public int MAX_PSEUDOBIT  =
    PSEUDOBIT_FOR_WM_QUEUES + 1;

  /**
   * Status node kinds, returned by getStatusNodeType().
   */
  final static public int NO_STATUS_NODE = 0;
  final static public int METRIC_STATUS_NODE = 1;
  final static public int WORSTCHILD_STATUS_NODE=2;
  final static public int CONTENTS_STATUS_NODE=3;
  final static public int CONTRIBUTED_STATUS_NODE=4;
  final static public int APP_METRICS_STATUS_NODE=5;

  /**
   * Unclassified record
   * */
  final static public int SERVER_UNKNOWN_RECORD = 0;
  /**
   * Child summary info for a node. Get cached on startup
   * */
  final static public int SERVER_CHILD_SUMMARY_RECORD = 1;
  /**
   * Latency trend info for node. Trend data is cached as time goes on.
   * */
  final static public int SERVER_LATENCY_TREND_RECORD = 2;
  /**
   * Other trend info for node. Stored in trend queue
   * */
  final static public int SERVER_METRIC_TREND_RECORD = 3;

  /**
   * Used to cache node grouped by by keys info
   * */
  final static public int SERVER_GROUP_BY_RECORD = 4;

  /**
   * Used to cache tree node contents that are constructed on a regular basis
   * */
  final static public int SERVER_STORED_TREE_RECORD = 5;

  /**
   * Used to cache multiple tree node contents records
   * */
  final static public int SERVER_STORED_TREE_RECORDS = 6;

  /**
   * Prepend this before user defined display key name value pairs
   * This allows xml application maps created by the user to exist
   * along side automatically generated summary display names.
   */
  final static public String SUMMARY_DISPLAY_NAME = "summary_display_name";

  // info: key name prefix
  final static public String NII_KEY_PREFIX = "info:";

  public String getName();

  public String getDisplayName();

  /**
   * @return an object whose canAggregate(), equals(), hashCode() methods should be used
   *             for aggregating and sorting this object's instances. Generally, this
   *             will only be different from <code>this</code> if this is wrapping another
   *             object to implement filtering.
   */
  INodeData getAggregationKey();
  
  public boolean isEventNode();
  
  public boolean checkChildrenForData();
 
  public boolean canAggregate( INodeData nodeData );
  
  /**
   * For sorting and aggregating for e.g. treewalking & nodegroups
   */
  @Override
  public boolean equals(Object o);

  @Override
  public int hashCode();
  
  public long longHashCode();
  
  /**
   * Returns <code>this</code> guaranteeing that the returned instance is
   * canonical - i.e., calling the <code>equals()</code> & <code>hashCode()</code> methods
   * on any two such canonical objects, returned by two separate calls will be equal, if
   * they are semantically identical.
   * NOTE: The factory parameter is used to create another (canonical) INodeData instance,
   * if required.
   * @param factory
   * @return a (semantically identical) variant of <code>this</code> whose 
   * <code>equals()</code> and <code>hashCode()</code> methods will be equal 
   * with those of any other INodeData instances returned from this method.
   */
  public INodeData intern(NodeDataFactory factory);

  public boolean isInfoGlobal(String key);

  /**
   * returns "this" except for special cases like INodeArcData where
   * endpoint instead of itself is returned.
   */
  public Object getFactoryKey();

  public String getValueForKey(String key);
  
  public NodeIdentifier getNodeIdentifier();

  /**
   * 
   * @return key/value pairs for use in hyperlinks, e.g. for tree nav.
   */
  public String getLocalKey();
  
  /**
   * @return key-value pairs identifying the semantic or conceptual nature of this object.
   * @param parentPathKey NII key for parent (needed for NII entry lookup) - may be 0 for root nodes
   * @deprecated
   * use getIdentifyingQueryProperties instead
   */
  public Set<String> getDisplayKeys(long parentPathKey);
  
  /**
   * @return key-value pairs identifying all the properties that are important to identifying I.e. online data
   * and history data are linked using all these properties.
   * @param parentPathKey NII key for parent (needed for NII entry lookup) - may be 0 for root nodes
   */
  public Set<String> getAllKeys(long parentPathKey);
  
  /**
   * @return true only if this object can have name-information (NII) entries added to it.
   * Note that it is absolutely illegal to call the various NII mutators/accessors (at least
   * for non-read-ops) on implementations that return false to this query.
   */
  public boolean supportsNII();

  /**
   * @return true if this nodedata can represent itself on the server as a composite app, and also
   * the custom composite app representation can be off-sourced to appcontext given a key.
   */
  public boolean canAddToCompositeApp();

  /**
   *
   * @param pathKey
   * @param name
   * @param value
   * @throws UnsupportedOperationException if this object is immutable.
   * @throws IllegalStateException if this object does not support NII at all, or if an attempt is made to
   * overwrite an existing value.
   * @deprecated
   * This method is deprecated and should not be used.
   * Use setInfoValue() instead.
   */
  public void setInfo(long pathKey, String name, String value);

  /**
   * Sets the info value for the given key.
   * Immutable objects can be mutable under certain circumstances, and the caller
   * should check for UnsupportedOperationException.
   * Note that if this object does not support NII at all, an 
   * IllegalArgumentException is thrown
   */
  public void setInfoValue(long pathKey, String name, Object value);
  
  /**
   * @param pathKey
   * @param name
   * @return value at info key entry, or null if the key is missing.
   * @throws IllegalStateException if the key is present only in some variant that is inherently
   * deleted, e.g., by being bound to an invalid key of an ancestor. Thus, the return value of this
   * method identifies the presence of some entry, not just its eventual use outside this class.
   * @deprecated
   * This method is deprecated and should not be used.
   * Use getInfoValue() instead.
   */
  public String getInfo(String pathKey, String name);
  
  /**
   * 
   * @param name
   * @return all path-key-value entries, or an empty map if none exists. The result from 
   * this method must be a "serializable" Map, in particular after passing through Xstream.
   */
  public Map<String/*path key*/, String/*info value*/> getInfo(String name);
  
  /**
   * Similar to deprecated getInfo().
   * Use this one.
   */
  public Object getInfoValue(String pathKey, String name);
  
  public boolean hasInfoEntries();

  /**
   * Replaces local NII entries, and, if present, NII-entries of all children.
   * @param except object that provides the NII entries.
   * @return true if this object originally had any NII entries, and thus the caller
   * should set an "anyNiiModified" flag.
   */
  public boolean replaceInfo(INodeData except);
  
  /**
   * Copies local NII entries, and, if present, NII-entries of all children from
   * the given source. Conflicting entries are simply left unchanged.
   * @param except
   * @return true only if this object now has any NII entries, whether copied from
   * the given source or those that existed before this call.
   */
  public boolean copyInfo(INodeData except);

  /**
   * Copy the NII entry of particular info property (i.e. pathkey and infokey pair) from the given source
   * @param from
   * @param pathKey
   * @param infoKey
   * @return true if the copy is successful
   */
  public boolean copyInfo(INodeData from, long pathKey, String infoKey);
  
  /**
   * @return properties info that identify a unique node data. Note that these props must be stable (i.e. not statistical)
   *             or else the identity will change.
   */
  public Properties getIdentifyingQueryProperties();
  
  public boolean nodeIdentifiersEquals(INodeData nodeData);
  
  public String getQueryPathKey();
  
  public String describe();

  /**
   * 
   * @param writer
   */
  public void writeXML(HierarchicalStreamWriter writer);
  
  public long getNodeDataType();

  public int getStatusNodeType();

  public int getServerCacheRecordType();
  /**
   * Return true if this node wants to use a latency node handler.
   */
  public boolean shouldHaveLatencyNode();

  /**
   * Make appropriate update to trend data based on the latency field
   * 
   * @param parentNodeData
   *            : trend data needs to know which machine this is from
   * 
   * @return the number of trend fields cached
   */

  public int getTrendFields(INodeData parentNodeData);

  public boolean isMetaCapable();
  
  public int getRevision();
  
  public void incrementRevision();
  
  /**
   * check if the user should be able to see the data behind this node data.
   * @return true if user can see the data.
   */
  public boolean isUserVisible();
  
  public static class Helper {

    /**
     * Returns the text after the second ':' of the key, decoded with StringHelper. For example
     * "info:42:name" gives "name". A key with fewer than two colons comes back unchanged. The
     * "info:" prefix is not checked here.
     */
    public static String getInfoKeyNameFromKey(String key) {
      int idx = key.indexOf((int)':');
      String ret = key;

      if (-1 != idx) {
        idx = key.indexOf((int)':', idx + 1);
        if (-1 != idx) {
          ret = key.substring(idx + 1);
          ret = unescapeKey(ret);
        }
      }

      return ret;
    }

    /**
     * Returns the number between the first and second ':' of an NII key. For example
     * "info:42:name" gives 42. It returns 0 for a key without the "info:" prefix or without a
     * second colon. Long.parseLong throws NumberFormatException if that part is not a number.
     */
    public static long getInfoPathKeyFromKey(String key) {
      long ret = 0;

      if (isInfoKey(key)) {
        int index = key.indexOf((int)':');
        if (-1 != index) {
          int index2 = key.indexOf((int)':', index + 1);
          if (-1 != index2) {
            String pathKeyString = key.substring(index + 1, index2);
            String pathKeyStringUnescaped = unescapeKey(pathKeyString);
            ret = Long.parseLong(pathKeyStringUnescaped);
          }
        }
      }

      return ret;
    }

    public static boolean isInfoKey(String key) {
      return key.startsWith(INodeData.NII_KEY_PREFIX);
    }

    /**
     * Builds "info:<pathKey>:<escaped name>". For example (42, "name") gives "info:42:" plus the
     * encoded name. Only the name is escaped, so the path key must stay a plain number for
     * getInfoPathKeyFromKey to parse it back.
     */
    public static String createInfoQueryKey(long pathKey, String name) {
      return INodeData.NII_KEY_PREFIX + Long.toString(pathKey) + ':' + escapeKey(name);
    }

    private static String escapeKey(final String name) {
      return StringHelper.encodeUtf8(name);
    }

    private static String unescapeKey(final String name) {
      return StringHelper.decodeUtf8(name);
    }

    /**
     * Lists type names from the lowest set bit upward. For example a mask of 0x11 gives
     * METHOD_LAYER_TYPE then REGULAR_FRAGMENT_TYPE. Each pass clears one set bit, so the loop ends
     * after bitCount passes, and a negative mask (bit 63) is handled the same way. A mask of 0
     * gives an empty array.
     */
    public static String[] getDataTypeNamesInNodeMask(long nodeType) {
      long upto = nodeType;
      List<String> al = new ArrayList<>(BitTwiddling.bitCount(upto));
      while (upto != 0) {
        int nodeTypeBit = convertNodeTypeToBit(upto);
        if (nodeTypeBit > nodeTypes.length) {
          al.add("Unknown-" + nodeTypeBit);
        } else {
          al.add(nodeTypes[nodeTypeBit]);
        }
        upto &= ~(1L << nodeTypeBit);
      }
      return al.toArray(new String[al.size()]);
    }

    /**
     * Same walk as getDataTypeNamesInNodeMask, but it returns bit indexes instead of names, lowest
     * first.
     */
    public static Integer[] getDataTypesInNodeMask(long nodeType) {
      long upto = nodeType;
      List<Integer> al = new ArrayList<>(BitTwiddling.bitCount(upto));
      while (upto != 0) {
        int nodeTypeBit = convertNodeTypeToBit(upto);
        if (nodeTypeBit <= nodeTypes.length) {
          al.add(nodeTypeBit);
        }
        upto &= ~(1L << nodeTypeBit);
      }
      return al.toArray(new Integer[al.size()]);
    }

    /**
     * The valid range is 0 to 63. Anything else throws, because a long shift would wrap around
     * instead of failing.
     */
    public static long convertBitToNodeType(int index) {
      if (index < 0 || index >= Long.SIZE) {
        throw new IllegalArgumentException("" + index);
      }
      return 1L << index;
    }

    /**
     * For a single-bit type this is its bit index. For a mask it is the lowest set bit. A mask of
     * 0 has no set bit.
     */
    public static int convertNodeTypeToBit(long nodeType) {
      return BitTwiddling.numberOfTrailingZeros(nodeType);
    }

    public static String getNodeTypeFromBit(int bit) {
      return nodeTypes[bit];
    }

    /**
     * Indexed by bit number: entries 0 to 63 are the type bits, 64 is UNDEFINED_TYPE, and 65
     * onward line up with the pseudobits starting at FIRST_PSEUDOBIT. Inserting or removing an
     * entry shifts every name after it.
     */
    private static final String [] nodeTypes = {
      "METHOD_LAYER_TYPE"
      ,"PORTLET_LAYER_TYPE"
      ,"VERSION_LAYER_TYPE",
      "ORACLE_WAIT_LAYER_TYPE",
      "REGULAR_FRAGMENT_TYPE"
      ,"WEB_SERVICE_TYPE"
      ,"SAP_TYPE"
      ,"ORACLE_TYPE"
      ,"PROBEGROUP_TYPE"
      ,"UNKNOWN_PROBE_NDTYPE"
      ,"JAVA_PROBE_NDTYPE"
      ,"DOTNET_PROBE_NDTYPE"
      ,"SAPR3_PROBE_NDTYPE"
      ,"ORACLE_PROBE_NDTYPE"
      ,"PROBE_ARC_TYPE"
      ,"HOST_TYPE"
      ,"METHOD_TYPE"
      ,"THREAD_TYPE"
      ,"SYNTHETIC_TYPE"
      ,"TXN_TYPE"
      ,"BLOB_TYPE"
      ,"FRAGMENT_ARC_TYPE"
      ,"ALLOCATION_TYPE"
      ,"LATENCY_METRIC_TYPE"
      ,"AVAILABILITY_METRIC_TYPE"
      ,"STATUS_METRIC_TYPE"
      ,"SYSTEM_METRIC_TYPE"
      ,"THRESHOLD_VOLATIONS_METRIC_TYPE"
      ,"UNDEFINED_METRIC_TYPE"
      ,"OBJECT_LOCK_TYPE"
      ,"EXTERNAL_PROBE_NDTYPE"
      ,"INDEX_TYPE"
      ,"SQL_STATEMENT_TYPE"
      ,"TXN_INSTANCE_TYPE"
      ,"SUCCESSFUL_LATENCY_METRIC_TYPE"
      ,"PROBE_GROUP_OUTBOUND_ARC_TYPE"
      ,"APP_TYPE"
      ,"APP_CONTENTS_TYPE"
      ,"PROBE_GROUP_OUTBOUND_ARC_FRAGMENT_TYPE"
      ,"PORTLET_TYPE"
      ,"MQ_PROBE_NDTYPE"
      ,"MQ_QUEUE_TYPE"
      ,"MQ_CHANNEL_TYPE"
      ,"COLLECTION_TYPE"
      ,"CODE_RESOURCE_TYPE"
      ,"APP_METRICS_TYPE"
      ,"SQLSERVER_WAIT_LAYER_TYPE"
      ,"SQLSERVER_PROBE_NDTYPE"
      ,"SERVICE_TYPE"
      ,"SERVICE_ARC_TYPE"
      ,"MONITOR_TYPE"
      ,"BIZTXNPATH_TYPE"
      ,"BIZTXN_TYPE"
      ,"INBOUND_FRAGMENT_ARC_TYPE"
      ,"COLLECTION_LEAK_TYPE"
      ,"VMWARE_HOST_TYPE"
      ,"VMWARE_GUEST_TYPE"
      ,"MQ_TOPIC_TYPE"
      ,"UNUSED_PROBE_NDTYPE"
      ,"PYTHON_PROBE_NDTYPE"
      ,"CLIENT_TYPE"
      ,"61"
      ,"62"
      ,"63"        //misc
      ,"UNDEFINED_TYPE"
      ,"PSEUDOBIT_FOR_PG_REQUESTS"
      ,"PSEUDOBIT_FOR_PG_TRENDED_METHODS"
      ,"PSEUDOBIT_FOR_PORTLET_LIFECYCLE_METHODS"
      ,"PSEUDOBIT_FOR_MQ_QUEUES"
      ,"PSEUDOBIT_FOR_EMS_QUEUES"
      ,"PSEUDOBIT_FOR_BY_BROWSER"
      ,"PSEUDOBIT_FOR_BY_LOCATION"
      ,"PSEUDOBIT_FOR_WM_QUEUES"
    };

    /**
     * Get a value for an NII key lookup where the nodedata should be looked up at a particular pathKey.
     * Example keys for this method are as follows :
     *  "info:" + Long.toString(pathKey)
     *  "info:" + Long.toString(pathKey) + ":" + INodeData.MachineMetaData.ID
     * @param nodeData
     * @param infoQueryKey
     * @param infoPathKey
     * @return
     */
    public static String getValue(INodeData nodeData, String infoQueryKey, long infoPathKey) {
      // A null node gives "" rather than null. For a non-null node the result can still be null.
      if (null == nodeData) {
        return "";
      }

      String value = null;

      // Check for an NII key lookup where nodedata should be looked up at pathKey
      if ((0L != infoPathKey) && INodeData.Helper.isInfoKey(infoQueryKey)) {
        // The NII name is pulled out of the query key and re-keyed under the caller's path key. So
        // "info:7:name" with infoPathKey 42 is looked up as "info:42:name".
        String nodeDataInfoKey = INodeData.Helper.createInfoQueryKey(infoPathKey, INodeData.Helper.getInfoKeyNameFromKey(infoQueryKey));
        value = nodeData.getValueForKey(nodeDataInfoKey);
        // A blank value counts as missing, so the plain lookup below gets a chance.
        if ((null != value) && (0 == value.trim().length())) {
          value = null;
        }
      }

      // If the key is non NII, or the pathKey lookup fails, then use the simple nodedata lookup
      if (null == value) {
        value = nodeData.getValueForKey(infoQueryKey);
      }

      return value;
    }
  }
  
  /**
   * A placeholder INodeData that means nothing.
   */
  public static class Unsupported implements INodeData {
      public boolean canAggregate(final INodeData data) {
          return true;
      }
      
      public long longHashCode() {
          return 0;
      }

      public INodeData getAggregationKey() {
          return this;
      }
      
      public String getName() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String describe() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String getDisplayName() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean isEventNode() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean checkChildrenForData() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public Object getFactoryKey() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String getValueForKey(final String key) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public NodeIdentifier getNodeIdentifier() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String getLocalKey() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public Set<String> getDisplayKeys(final long parentPathKey) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public Set<String> getAllKeys(final long parentPathKey) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean supportsNII() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean canAddToCompositeApp() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public void setInfo(final long pathKey, final String name, final String value) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public void setInfoValue(final long pathKey, final String name, final Object value) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String getInfo(final String pathKey, final String name) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public Map<String/*path key*/, String/*info value*/> getInfo(final String name) {
        throw new UnsupportedOperationException("Not implemented.");
      }

      public Object getInfoValue(final String pathKey, final String name) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean hasInfoEntries() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean replaceInfo(final INodeData except) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean copyInfo(final INodeData except) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public Properties getIdentifyingQueryProperties() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean nodeIdentifiersEquals(final INodeData nodeData) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public String getQueryPathKey() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      /**
       * Serialization writes nothing, so a placeholder can pass through writers without failing.
       */
      public void writeXML(final HierarchicalStreamWriter writer) {
        // Intentionally a no-op
      }
      
      public Class<?> getWritableClass() {
        return this.getClass();
      }
      
      public void write(final DataOut dataOut) throws IOException {
        // Intentionally a no-op
      }
      
      public void writeJson(final Writer writer, final JsonSerialization.Context context) throws IOException {
          // Intentionally a no-op
      }
      
      /**
       * Reports no type bit, so type-mask tests never match a placeholder.
       */
      public long getNodeDataType() {
        return UNDEFINED_TYPE;
      }
      
      public INodeData intern(final NodeDataFactory factory) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean isInfoGlobal(final String key) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public int getRevision() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public void incrementRevision() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public int getStatusNodeType() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public int getServerCacheRecordType() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public int getTrendFields(final INodeData parentNodeData) {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean isMetaCapable() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean shouldHaveLatencyNode() {
        throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean isUserVisible() {
          throw new UnsupportedOperationException("Not implemented.");
      }
      
      public boolean copyInfo(final INodeData from, final long pathKey, final String key) {
          throw new UnsupportedOperationException("Not implemented.");
      }
  }
}
