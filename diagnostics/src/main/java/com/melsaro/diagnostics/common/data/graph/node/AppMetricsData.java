package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Distributed node for application metrics. Its identity has two slots: a distributed source under
 * key DISTRIBUTED_SOURCE and a name under key WELL_KNOWN_UNIQUE_STATIC_NAME.
 */
public class AppMetricsData extends AbstractNodeData implements DistributedNodeData {

   public static final String QUERY_PATH_KEY = "app_metrics";
    
   public static final long identifier       = 0x80001l;
   public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
   static {
      queryKeys.put("uniqueKey", new QueryField.IdentifyingQueryField<AppMetricsData>(
            "uniqueKey", NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME));
   }
   
   /** 
    * Object for getting meta data. 
    **/
   public static final AppMetricsData META = new AppMetricsData() {
      protected void getIdentifyingQueryProperties(Properties p) {
      }

      /* (non-Javadoc)
       * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#allowInspectionOfNII()
       */
      @Override
      protected boolean allowInspectionOfNII() {
         return true;
      }
   }; 

   public AppMetricsData() {
      // The distributed-source slot starts as null and the name is fixed to "appMetrics". Every
      // instance built this way has the same name.
      super(identifier, new String[] {"appMetrics", null});
   }

   public AppMetricsData(IWritable.DataIn input) throws IOException {
      super(input);
   }
   
   public AppMetricsData(IQueryPathElement element) {
      super(element);
   }

   
   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryKeyMap()
    */
   public Map<String, QueryField> getQueryKeyMap() {
      return queryKeys;
   }
   
   
   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.io.IWritable#getIdentifier()
    */
   public long getIdentifier() {
      return identifier;
   }
     
   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryPathKey()
    */
   public String getQueryPathKey() {
      return QUERY_PATH_KEY;
   }
   
   public long getNodeDataType() {
      return APP_METRICS_TYPE;
   }
   
    
   public int getServerCacheRecordType() {
      return SERVER_CHILD_SUMMARY_RECORD;
   }
   
   public String getDistributedSource() {
      // The key DISTRIBUTED_SOURCE (0x80000) is the low part of the identifier 0x80001, and it is the same source key
      // used by the other distributed node types.
      return this.nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
   }
   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getName()
    */
   @Override
   public String getName() {
      return this.nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
   }
      
   public boolean isMetaCapable() {
      return true;
   }
   public int getStatusNodeType() {
      return APP_METRICS_STATUS_NODE;
   }
   /**
    * This node stores no node info, unlike the other node types here, which keep their properties
    * as info values.
    */
   public boolean supportsNII() {
      return false;
   }
}
