/*
 * Base type for probe arcs. It defines the "probearc" query path key and a query-key map that adds
 * direction and endpoint fields to the inherited arc keys. It reads the direction from the node
 * identifier, treating a missing value as "outbound". It writes the arc's name and direction as
 * XML. Subclasses supply the identifier and value array through the protected constructor, and the
 * stream constructor restores the endpoint name into ENDPOINT_ID after reading.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProbeArcData
   extends AbstractNodeArcData
{
   private static final long serialVersionUID = -352149378029004795L;
   public static final String WEB_SERVICE_CONSUMER_TARGET_TYPE = "Web Service Consumer"; //$NON-NLS-1$
   public static final String CONSUMER_TARGET_TYPE = "Consumer"; //$NON-NLS-1$
   public static final String TOPLEVEL_TARGET_TYPE = "TopLevel"; //$NON-NLS-1$
   public static final String QUERY_PATH_KEY = "probearc";
   protected static final long identifier = 11140595712L;
   public static Map<String,QueryField> queryKeys = new HashMap<String, QueryField>();
   @SuppressWarnings("unchecked")
   public static final QueryField<AbstractNodeArcData> DIRECTION_QK;
   static
   {
      queryKeys.putAll(AbstractNodeArcData.queryKeys);
      // DIRECTION_QK is the field that subclass META templates add as their only identifying query
      // property.
      queryKeys.put("direction", DIRECTION_QK = new QueryField.IdentifyingQueryField<>("direction", NodeIdentifier.DIRECTION, 1));

      // Casts the endpoint to ProbeData, so this field only works on arcs whose endpoint is a
      // probe.
      queryKeys.put("endpointAddress", new QueryField<ProbeArcData>("endpointAddress", 2) {
         @Override
         public String getValue(ProbeArcData nodeData, long pathKey) { return ((ProbeData) nodeData.getEndpoint()).getHostAddress(); }
      });
      queryKeys.put("endpointDisplayName", new QueryField<ProbeArcData>("endpointDisplayName", 0) {
         @Override
         public String getValue(ProbeArcData nodeData, long pathKey) { return nodeData.getEndpoint().getDisplayName(); }
      });

   }

   /**
    * Template with five empty or fixed values ending in "inbound"; it adds no identifying query
    * properties and allows NII inspection.
    */
   public static final ProbeArcData META = new ProbeArcData(ProbeData.META_ANY, identifier, new String[] { "", "", "", "", "inbound" }) {
      @Override
      protected void getIdentifyingQueryProperties(Properties p) {
      }

      @Override
      protected boolean allowInspectionOfNII() { return true; }
   };

   /**
    * Protected so that only subclasses choose the identifier constant and the layout of the value
    * array.
    */
   protected ProbeArcData(ProbeData endpoint, long identifier, String[] identifiers)
   {
      super(endpoint, identifier, identifiers);
   }

   public ProbeArcData(IQueryPathElement element) { super(element); }
   public ProbeArcData(IWritable.DataIn input) throws IOException
   {
      super(input);
      // The endpoint name is copied into key ENDPOINT_ID after deserialization, so lookups by that
      // key work on instances read from a stream.
      if (endpoint != null)
      {
         String endpointName = endpoint.getName();
         getNodeIdentifier().setValue(NodeIdentifier.ENDPOINT_ID, endpointName);
      }
   }

   /**
    * Subclasses such as OutboundProbeArcData override this; calling it on a plain ProbeArcData
    * throws an Error.
    */
   @Override
   public INodeData discoveredEndpointKey()
   {
      throw new UnsupportedClassVersionError("Which probe arc?");
   }

   @Override
   public final String getQueryPathKey() { return QUERY_PATH_KEY; }
   @Override
   public long getIdentifier() { return identifier; }
   @Override
   public Map<String, QueryField> getQueryKeyMap()
   {
      return queryKeys;
   }
   @Override
   public void writeXML(HierarchicalStreamWriter writer)
   {
      super.writeXML(writer);
      // probeArcName is skipped when the name is null, but the direction element is always
      // written.
      if (null != getName())
      {
         writer.startNode("probeArcName");
         writer.setValue(getName());
         writer.endNode();
      }
      writer.startNode("direction");
      writer.setValue(getDirectionString());
      writer.endNode();
   }

   protected static boolean usingTechTargetForMatching(String type)
   {
      // Only SAP and JDBC targets are matched by tech target; a null type returns false.
      return TechnologyTypes.SAP.name.equals(type) || TechnologyTypes.JDBC.name.equals(type);
   }

   public String getDirectionString()
   {
      String direction = getNodeIdentifier().getValue(NodeIdentifier.DIRECTION);
      // A missing DIRECTION value is read as "outbound", which also affects getDirection and
      // getDirectionChar.
      if (null == direction) direction = "outbound";
      return direction;
   }

   public char getDirectionChar()
   {
      // For example, "outbound" gives 'o' and "inbound" gives 'i'.
      return getDirectionString().charAt(0);
   }

   @Override
   public final byte getDirection()
   {
      // Only the exact string "outbound" maps to 0; every other value, including "inbound", maps
      // to 1.
      return getDirectionString().equals("outbound") ?
            (byte) 0 :
            (byte) 1;
   }

   /**
    * Builds the target name of an arc for the given tier.
    *
    * @param targetName
    * @param tier
    * @return the target name with the tier appended
    */
   public static String createRMITargetName(String targetName, byte tier)
   {
      // The byte is appended as a decimal number, so ("orders", 2) gives "orders:Tier2" and a tier
      // of -1 gives "orders:Tier-1".
      return targetName + ":Tier" + tier;
   }

   @Override
   public long getNodeDataType()
   {
      return PROBE_ARC_TYPE;
   }

   @Override
   public int getServerCacheRecordType() {	return SERVER_CHILD_SUMMARY_RECORD;	}

   @Override
   public boolean canAddToCompositeApp() { return true; }

   @Override
   public boolean shouldHaveLatencyNode() { return true; }

}
