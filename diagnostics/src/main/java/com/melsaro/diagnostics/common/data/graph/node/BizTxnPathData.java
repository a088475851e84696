/*
 * Models a business transaction path, a distributed node identified by the start-fragment id
 * string in its BTP_START_FRAGMENT_IDS slot. That string is parsed once, lazily, by
 * initFragmentIdentifiers. It yields the probe name, fragment name, arguments, type and
 * application name, plus the web-service name, namespace, operation and port when present. Each
 * getter of a parsed value calls the parser first. The "startprobe" and "startfrag" query keys are
 * computed from those parsed values, and matches checks a live probe and fragment against them
 * through the nested matcher classes.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a BTP. 
 *
 */
public class BizTxnPathData extends AbstractNodeData implements DistributedNodeData {

   private static final long serialVersionUID = 6378434689069545952L;
   public static final String QUERY_PATH_KEY = "biztxnpath";
   /**
    * Type identifier returned by getIdentifier; the identity slots are keyed by NodeIdentifier
    * constants.
    */
   public static final long identifier = 0x800000080000l;
   public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
   
   public static final QueryField<BizTxnPathData> BTP_START_FRAGMENT_IDS_QK = new QueryField.IdentifyingQueryField<BizTxnPathData>("id", NodeIdentifier.BTP_START_FRAGMENT_IDS);
   /**
    * Computed through getStartProbeName, so evaluating this query field triggers the lazy parse.
    */
   public static final QueryField<BizTxnPathData> BTP_START_PROBE_NAME_QK = new QueryField<BizTxnPathData>("startprobe", 0) {
      @Override
      public String getValue(BizTxnPathData nodeData, long pathKey) {
         return nodeData.getStartProbeName();
      }
   };
   public static final QueryField<BizTxnPathData> BTP_START_FRAGMENT_NAME_QK = new QueryField<BizTxnPathData>("startfrag", 0) {
      @Override
      public String getValue(BizTxnPathData nodeData, long pathKey) {
         return nodeData.getStartFragmentName();
      }
   };
   
   static {
      // Only "id" maps to an identity slot; the other two keys are derived from parsed values.
      queryKeys.put("id", BTP_START_FRAGMENT_IDS_QK);
      queryKeys.put("startprobe", BTP_START_PROBE_NAME_QK);
      queryKeys.put("startfrag", BTP_START_FRAGMENT_NAME_QK);
   }
   
   /**
    * Set by the first initFragmentIdentifiers call; the fields below stay null until then, and the
    * four ws fields stay null for paths that are not web services.
    */
   private boolean initDoneOnce = false;
   private String startProbeName;
   private String startFragmentName;
   private String startFragmentArgs;
   private String startFragmentType;
   private String startFragmentApplicationName;
   private boolean isWebService;
   private String wsName;
   private String wsNamespace;
   private String wsOperation;
   private String wsPort;
   

   /** 
    * Object for getting meta data. 
    **/
   public static final BizTxnPathData META = new BizTxnPathData("") {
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
   
   public BizTxnPathData(ProbeData probeData, FragmentData fragmentData) {
      // The id string is built from the probe and fragment by ServerSideFragmentIdentifiers; the
      // distributed source slot stays null.
      super(identifier, new String[] {null, ServerSideFragmentIdentifiers.constructFragmentIdentifier(probeData, fragmentData)});
   }
   public BizTxnPathData(final String startFragIdString) {
      super(identifier, new String[] {null, startFragIdString});
   }
   
   public BizTxnPathData(IQueryPathElement element) {
      super(element);
   }

   public BizTxnPathData(IWritable.DataIn input) throws IOException {
      super(input);
   }

   public void write(IWritable.DataOut output) throws IOException {
      super.write(output);
   }
   
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
   }
   
   /* Returns btp name = startProbeName + ": " + startFragmentName */
   public String getName() {
      // Both parts come from the lazy parse; probe "p1" and fragment "doGet" give "p1: doGet", and
      // a null part appears as the text "null".
      return getStartProbeName() + ": " + getStartFragmentName();
   }
   
   /** Returns default display name */
   public String getDefaultDisplayName() {
      // Order of choice: a non-empty btp_alias, then "name::operation" for web services (wsName
      // "Orders" and operation "submit" give "Orders::submit"), then the start fragment name.
      String name = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.btp_alias.toString());
      if (!StringHelper.isEmpty(name)) {
         return name;
      }
      
      if (isWebService()) return getWsName() + "::" + getWsOperation();
      
      return getStartFragmentName();
   }
   
   public String getStartProbeName() {
      // Each parsed-value getter starts with this call so the fields are filled on first access.
      initFragmentIdentifiers();
      return startProbeName;
   }
   
   public String getStartFragmentName() {
      initFragmentIdentifiers();
      return startFragmentName;
   }
   
   public String getStartFragmentArgs() {
      initFragmentIdentifiers();
      return startFragmentArgs;
   }
   
   public String getStartFragmentType() {
      initFragmentIdentifiers();
      return startFragmentType;
   }
   
   /**
    * @return Returns the startFragmentApplicationName.
    */
   public String getStartFragmentApplicationName() {
      initFragmentIdentifiers();
      return startFragmentApplicationName;
   }
   
   public Map<String, QueryField> getQueryKeyMap() {
      return queryKeys;
   }
   
   public void initFragmentIdentifiers() {
      if (initDoneOnce) return;
      
      // The flag is set before parsing, so if the FragmentIdentifiers constructor throws, later
      // calls do not retry and the fields keep their null values.
      initDoneOnce = true;
      // getStartFragmentIdString holds only the fragment portion of a FragmentIdentifiers string;
      // a "0&" client portion is prepended so that FragmentIdentifiers can parse it.
      FragmentIdentifiers fragmentIdentifiers = new FragmentIdentifiers("0&" + getStartFragmentIdString());
      startProbeName = fragmentIdentifiers.probeID;
      startFragmentName = fragmentIdentifiers.fragmentName;
      startFragmentArgs = fragmentIdentifiers.fragmentArg;
      startFragmentType = fragmentIdentifiers.techType;
      startFragmentApplicationName = fragmentIdentifiers.applicationName;
      // The assignment records the web-service flag, and the ws fields are copied only when it is
      // true.
      if ((isWebService = fragmentIdentifiers.isWebService())) {
         wsName = fragmentIdentifiers.wsInfo.wsName;
         wsNamespace = fragmentIdentifiers.wsInfo.wsNamespace;
         wsOperation = fragmentIdentifiers.wsInfo.wsOperation;
         wsPort = fragmentIdentifiers.wsInfo.wsPort;
      }
   }
   
   public String getStartFragmentIdString() {
      // The raw, unparsed id string from the identity slot; it is also what writeXML emits.
      return this.nodeIdentifier.getValue(NodeIdentifier.BTP_START_FRAGMENT_IDS);
   }

   public void writeXML(HierarchicalStreamWriter writer) {

      // Only the raw id string is written, as an "id" element, and only when it is present.
      if (null != getStartFragmentIdString()) {
         writer.startNode("id");
         writer.setValue(getStartFragmentIdString());
         writer.endNode();
      }
      
   }

   public boolean isEventNode() {
      return true;
   }
    
   public long getIdentifier() {
      return identifier;
   }
   
   public String getDistributedSource() {
      return this.nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
   }

   public String getQueryPathKey() {
      return QUERY_PATH_KEY;
   }

   public long getNodeDataType() {
      return BIZTXN_PATH_TYPE;
   }
   
   public int getStatusNodeType() {
      return NO_STATUS_NODE;
   }
   
   public int getServerCacheRecordType() {
      return SERVER_CHILD_SUMMARY_RECORD;
   }
   
   public boolean isMetaCapable() {
      return false;
   }
   
   public boolean shouldHaveLatencyNode() {
      // Unlike BizTxnData, a path gets a latency node.
      return true;
   }
   
   public boolean isWebService() {
      initFragmentIdentifiers();
      return isWebService;
   }
   
   public String getWsName() {
      initFragmentIdentifiers();
      return wsName;
   }
   
   public String getWsNamespace() {
      initFragmentIdentifiers();
      return wsNamespace;
   }
   
   public String getWsOperation() {
      initFragmentIdentifiers();
      return wsOperation;
   }
   
   public String getWsPort() {
      initFragmentIdentifiers();
      return wsPort;
   }
   
   /**
    * The probe name must match first. After that a web-service path must pass WebServiceMatcher
    * and any other path must pass FragmentMatcher.
    */
   public boolean matches(ProbeData probeData, FragmentData fragmentData) {
      if (!BizTxnPathData.ProbeMatcher.matches(probeData, this)) return false;
      
      // The parsed web-service flag of this path, not the fragment's class, selects the matcher.
      if (isWebService()) {
         if (BizTxnPathData.WebServiceMatcher.matches(fragmentData, this)) {
            return true;
         }
      } else {
         if (BizTxnPathData.FragmentMatcher.matches(fragmentData, this)) {
            return true;
         }
      }
      
      return false;
   }
   
   static class ProbeMatcher {
      static boolean matches(ProbeData probeData, BizTxnPathData btpd) {
         // Case-sensitive String.equals, so probeData and its name must be non-null; a null start
         // probe name on this path simply fails.
         return probeData.getName().equals(btpd.getStartProbeName());
      }
   }
   
   public static class WebServiceMatcher {
      public static boolean matches(FragmentData fragmentData, BizTxnPathData btpd) {
         WebServiceData webServiceData = null;
         // A web-service path never matches a fragment that is not WebServiceData.
         if (!(fragmentData instanceof WebServiceData)) return false;
            
         webServiceData = (WebServiceData) fragmentData;
         // The four plain fragment fields must match first; then the name, namespace, operation
         // and port are each compared with StringHelper.isEqual.
         if (!FragmentMatcher.matches(fragmentData, btpd)) return false;
         if (!StringHelper.isEqual(btpd.getWsName(), webServiceData.getWebServiceName())) return false;
         if (!StringHelper.isEqual(btpd.getWsNamespace(), webServiceData.getWebServiceNamespace())) return false;
         if (!StringHelper.isEqual(btpd.getWsOperation(), webServiceData.getWebServiceOperation())) return false;
         if (!StringHelper.isEqual(btpd.getWsPort(), webServiceData.getWebServicePort())) return false;
         return true;
      }
   }
   
   public static class FragmentMatcher {
      public static boolean matches(FragmentData fragmentData, BizTxnPathData btpd) {
         // All four fields must agree, checked in this order; the first mismatch returns false.
         if (!StringHelper.isEqual(fragmentData.getName(), btpd.getStartFragmentName())) return false;
         if (!StringHelper.isEqual(fragmentData.getFragmentArgs(), btpd.getStartFragmentArgs())) return false;
         if (!StringHelper.isEqual(fragmentData.getIdentifyingType(), btpd.getStartFragmentType())) return false;
         if (!StringHelper.isEqual(fragmentData.getApplicationName(), btpd.getStartFragmentApplicationName())) return false;
         return true;
      }
   }

}
