/*
 * Represents a monitor node in the diagnostics graph whose identity is its type, distributed
 * source, collector and name, all held in the node identifier. Constructors build that identifier
 * from the four values, derive it from an existing NodeIdentifier, read it from a DataIn stream or
 * take it from a query path element. The getters and the entries in queryKeys both read the same
 * identifier slots, so a query on "name", "type" or "collector" matches what the getters return.
 * Two static maps translate type strings to byte ids, and META is a blank instance with empty
 * strings used for meta inspection.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MonitorData extends AbstractNodeData implements DistributedNodeData {

	private static final long serialVersionUID = 5986362419779357535L;

	public static final String QUERY_PATH_KEY = "monitor";

    public static final long identifier = 35184381132800L;

    public static final String UNKNOWN_MONITOR_COLLECTOR_NAME = "Unknown";

    public static final byte UNKNOWN_MONITOR_TYPE = 0x00;

    public static final String UNKNOWN_MONITOR_TYPE_NAME = "Unknown";

    /**
     * Array of the NI keys that might apply to a MonitorData object
     */
    private static final NIIKey[] MONITOR_NII_KEYS = {
        NIIKey.monitored_target,
    };
    /**
     * The static block below fills these maps with only the unknown type, so getTypeId yields 0
     * for every type string unless more entries are put in elsewhere.
     */
    public static final Map<String, Byte> TYPE_ID_BY_STRING = new HashMap<String, Byte>();
    public static final Map<Byte, String> TYPE_STRING_BY_ID = new HashMap<Byte, String>();

    static {
    	// Both the empty string and "Unknown" map to id 0, while the reverse map holds one entry,
    	// so id 0 always reads back as "Unknown".
    	MonitorData.TYPE_ID_BY_STRING.put("", Byte.valueOf(MonitorData.UNKNOWN_MONITOR_TYPE));
    	MonitorData.TYPE_ID_BY_STRING.put(MonitorData.UNKNOWN_MONITOR_TYPE_NAME, Byte.valueOf(MonitorData.UNKNOWN_MONITOR_TYPE));

    	MonitorData.TYPE_STRING_BY_ID.put(Byte.valueOf(MonitorData.UNKNOWN_MONITOR_TYPE), MonitorData.UNKNOWN_MONITOR_TYPE_NAME);
    }

     /**
     * Creates monitor data derived from the given node identifier
     */
    protected MonitorData(String monitorName, String monitorType, String monitorCollector, NodeIdentifier nid) {
        // Array positions follow the commented keys (type, distributed source, collector, name),
        // and the distributed source is left null. Getters read these positions back through the
        // NodeIdentifier constants.
        super(nid.derive(identifier,
            new String[]{
                // TYPE_QK
                monitorType,
                // DISTRIBUTED_SOURCE_QK, unknown
                null,
                // COLLECTOR_QK
                monitorCollector,
                // NAME_QK
                monitorName
            })
        );
    }

    public MonitorData(String monitorName, String monitorType, String monitorCollector) {
        // Same four-value layout as the deriving constructor, but it builds a fresh identifier
        // under this class's identifier instead of deriving from another node.
        super(identifier,
            new String[]{
                // TYPE_QK
                monitorType,
                // DISTRIBUTED_SOURCE_QK, unknown
                null,
                // COLLECTOR_QK
                monitorCollector,
                // NAME_QK
                monitorName
            });
    }

    public MonitorData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public MonitorData(IQueryPathElement element) {
        super(element);
    }

    public Map<String, QueryField> getQueryKeyMap(){
        return queryKeys;
    }

    /**
     * Returns name
     * @return name
     */
    public String getName() {
       return (nodeIdentifier.getValue(NodeIdentifier.MONITOR_NAME));
    }


    /**
     * Returns type
     * @return type
     */
    public String getType() {
       return (nodeIdentifier.getValue(NodeIdentifier.TYPE));
    }

    /**
     * Returns collector
     * @return collector
     */
    public String getCollector() {
       // The collector sits in the METRIC_COLLECTOR slot, the same constant that MetricData uses
       // for its collector, and COLLECTOR_QK queries that slot.
       return (nodeIdentifier.getValue(NodeIdentifier.METRIC_COLLECTOR));
    }

    protected NIIKey[] getTypeSpecificNIIKeys() {
        return MonitorData.MONITOR_NII_KEYS;
    }

    /**
     * Returns the monitored target
     * @return monitored target
     */
    public String getMonitoredTarget() {
        // The monitored target is node info rather than part of the identity. It is looked up
        // under the unspecified path key with the one NII key listed in MONITOR_NII_KEYS.
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.monitored_target.toString());
    }

   public byte getTypeId() {
      // A type not registered in TYPE_ID_BY_STRING, including null, maps to the unknown id.
      return MonitorData.TYPE_ID_BY_STRING.getOrDefault(this.getType(), MonitorData.UNKNOWN_MONITOR_TYPE);
   }

   public boolean canAddToCompositeApp() {
      return (true);
   }

    @Override
     public void writeXML(HierarchicalStreamWriter writer) {
         if (null != this.getName()) {
             writer.startNode("monitorName");
             writer.setValue(this.getName());
             writer.endNode();
         }
         if (null != this.getType()) {
             writer.startNode("monitorType");
             writer.setValue(this.getType());
             writer.endNode();
         }
         if (null != this.getCollector()) {
             writer.startNode("monitorCollector");
             writer.setValue(this.getCollector());
             writer.endNode();
         }
        writer.startNode("localKey");
        writer.setValue(this.getLocalKey());
        writer.endNode();
    }


     public long getNodeDataType() {
        return (MONITOR_TYPE);
    }


     @Override
     public boolean isEventNode() {
         return true;
     }



    public long getIdentifier(){
        return identifier;
    }

    @Override
    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }
    
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public int getStatusNodeType(){
        return WORSTCHILD_STATUS_NODE;
    }

    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    /**
     * Only name, collector and type are registered here; the distributed source slot has no query
     * key in this map.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField<MonitorData> NAME_QK =  new QueryField.IdentifyingQueryField<MonitorData>("name", NodeIdentifier.MONITOR_NAME);
    public static final QueryField<MonitorData> TYPE_QK =  new QueryField.IdentifyingQueryField<MonitorData>("type", NodeIdentifier.TYPE);

    public static final QueryField<MonitorData> COLLECTOR_QK =  new QueryField.IdentifyingQueryField<MonitorData>("collector", NodeIdentifier.METRIC_COLLECTOR);

    static {
        queryKeys.put("name", NAME_QK);
        queryKeys.put("collector", COLLECTOR_QK);
        queryKeys.put("type", TYPE_QK);
    }

    @Override
    public boolean isMetaCapable() {
        return true;
    }


	/**
	 * With empty name, type and collector, this instance matches no real monitor.
	 * allowInspectionOfNII returning true opens node info to inspection, and the empty override
	 * adds no identifying query properties.
	 */
	public static MonitorData META = new MonitorData("", "", "") {
		@Override public String describe() {
			return "monitor (" + getType() + ")";
		}

		protected boolean allowInspectionOfNII() {
            return true;
        }

        protected void getIdentifyingQueryProperties(Properties properties) {
            // properties not relevant to meta data instance
        }
    };

}
