/*
 * Models one business transaction as a distributed node whose identity holds two slots, the
 * distributed source and the transaction id. Only the id is exposed, as the identifying "id" query
 * key. The display name comes from the biz_txn_name info entry and falls back to the id, and
 * writeXML emits just that name. META, built with an empty id, is the metadata template.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a single Business Transaction (BT)
 */
public class BizTxnData extends AbstractNodeData implements DistributedNodeData {

   private static final long serialVersionUID = 804515469190969086L;
   
   public static final String QUERY_PATH_KEY = "biztxn";
   
   public static final String BAC_TXNID_PREFIX = "b:";
   /**
    * Length of BAC_TXNID_PREFIX, which is 2.
    */
   public static final int prefixLength = BAC_TXNID_PREFIX.length();
   
   /**
    * Type identifier returned by getIdentifier; unlike AppData, the identity slots here are keyed
    * by NodeIdentifier constants.
    */
   public static final long identifier       = 0x1000000080000l;
   public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
   public static final QueryField<BizTxnData> BIZTXN_ID_QK = new QueryField.IdentifyingQueryField<BizTxnData>("id", NodeIdentifier.BIZTXN_ID);
   static {
      queryKeys.put("id", BIZTXN_ID_QK);
   }
   
   /** 
    * Object for getting meta data. 
    **/
   public static final BizTxnData META = new BizTxnData("") {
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

   public BizTxnData(String id) {
      // The source slot starts null; the id goes into the second slot, which getId reads back
      // under BIZTXN_ID.
      super(identifier, new String[] {null, id});
   }

   public BizTxnData(IWritable.DataIn input) throws IOException {
      super(input);
   }

   public void write(IWritable.DataOut output) throws IOException {
      super.write(output);
   }
   
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
   }
    

   public BizTxnData(IQueryPathElement element) {
      super(element);
   }

   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryPathKey()
    */
   public String getQueryPathKey() {
      return QUERY_PATH_KEY;
   }

   
   public long getNodeDataType() {
      return BIZTXN_TYPE;
   }
   
   
   
   public String getDistributedSource() {
      return this.nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
   }

   
   /**
    * Returns "BTName" (NIIKey.biz_txn_name) - and if not set, returns getId for BT
    */
   public String getName() {
      String name = (String) getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.biz_txn_name.name());
      // An empty name counts as unset: with biz_txn_name "" and id "checkout" the result is
      // "checkout".
      if (name == null || name.length() == 0) {
         return getId();
      } else {
         return name;
      }
   }
   
   
   /**
    * Returns the id of the BT
    */
   public String getId() {
      return this.nodeIdentifier.getValue(NodeIdentifier.BIZTXN_ID);
   }
    
   /** Returns default display name */
   public String getDefaultDisplayName() {
      return getName();
   }

   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryKeyMap()
    */
   public Map<String, QueryField> getQueryKeyMap() {
      return queryKeys;
   }

   public String getApps() {
      // Reads the apps info value through a query key built for path 0.
      return getValueForKey(INodeData.Helper.createInfoQueryKey(0, NIIKey.apps.name()));
   }

   public void writeXML(HierarchicalStreamWriter writer) {

      // Because getName falls back to the id, the element is skipped only when the name is empty
      // or missing and the id is null too.
      if (null != getName()) {
         writer.startNode("bizTxnName");
         writer.setValue(getName());
         writer.endNode();
      }
      
   }

   /**
    * Marks BTs as event nodes, as BizTxnPathData also does.
    */
   public boolean isEventNode() {
      return true;
   }

   public boolean canAddToCompositeApp() {
      return true;
   }
   
    
   public int getStatusNodeType() {
      return WORSTCHILD_STATUS_NODE;
   }
   
   public long getIdentifier() {
      return identifier;
   }
   public int getServerCacheRecordType() {
      return SERVER_CHILD_SUMMARY_RECORD;
   }
   public boolean isMetaCapable() {
      return true;
   }
   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#shouldHaveLatencyNode()
    */
   public boolean shouldHaveLatencyNode() {
      // Unlike BizTxnPathData, a BT gets no latency node.
      return false;
   }
   
}
