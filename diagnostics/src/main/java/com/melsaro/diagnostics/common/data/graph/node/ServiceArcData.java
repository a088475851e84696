package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base arc between a service (or the probe that calls it) and a web service target. The direction
 * lives in identifier key NodeIdentifier.SERVICE_DIRECTION, and a missing value counts as
 * outbound.
 */
public class ServiceArcData
   extends AbstractNodeArcData
{
   private static final long serialVersionUID = 4617853016428190512L;
   public static final String QUERY_PATH_KEY = "servicearc";
   // distributed source | target name | target type | endpoint id | service direction
   protected static final long identifier = 0x0000100098080000L;
   public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
   public static final QueryField<AbstractNodeArcData> DIRECTION_QK;
   static
   {
      queryKeys.putAll(AbstractNodeArcData.queryKeys);
      // DIRECTION_QK is the only identifying property that the META instances of subclasses keep.
      queryKeys.put("direction", DIRECTION_QK = new QueryField.IdentifyingQueryField<>("direction", NodeIdentifier.SERVICE_DIRECTION, 1));
      queryKeys.put("endpointDisplayName", new QueryField<ServiceArcData>("endpointDisplayName", 0) {
         @Override
         public String getValue(ServiceArcData nodeData, long pathKey) { return nodeData.getEndpoint().getDisplayName(); }
      });
   }

   /**
    * Template instance with no identifying query properties.
    */
   public static final ServiceArcData META = new ServiceArcData(ServiceData.META, "", "", "", (byte) 1) {
      @Override
      protected void getIdentifyingQueryProperties(Properties p) {
      }

      @Override
      protected boolean allowInspectionOfNII() { return true; }
   };

   protected ServiceArcData(AbstractNodeData endpoint, String targetName, String targetType, byte direction)
   {
      this(endpoint, endpoint.getLocalKey(), targetName, targetType, direction);
   }

   protected ServiceArcData(AbstractNodeData endpoint, String endpointLocalKey, String targetName, String targetType, byte direction)
   {
      // The slots are the distributed source (null here), the target name, the target type, the
      // endpoint key and the direction.
      super(endpoint, identifier, new String[] {null, targetName, targetType, endpointLocalKey, directionToString(direction)});
   }

   public ServiceArcData(IQueryPathElement element) { super(element); }

   public ServiceArcData(IWritable.DataIn input) throws IOException { super(input); }

   /**
    * The name of the service level target of a web service call to the given target: its host and
    * port followed by its path, the same name the caller side builds for its outbound arc.
    */
   public static String createWebServiceTargetName(String callerProbeTarget)
   {
      return MethodArgs.getHostPort(callerProbeTarget) + MethodArgs.getURIPath(callerProbeTarget);
   }

   @Override
   public INodeData discoveredEndpointKey()
   {
      // The base type cannot tell which concrete arc to build, so subclasses must override this.
      throw new UnsupportedOperationException("Which service arc?");
   }

   @Override
   public final String getQueryPathKey() { return QUERY_PATH_KEY; }
   @Override
   public long getIdentifier() { return identifier; }
   @Override
   public Map<String, QueryField> getQueryKeyMap() { return queryKeys; }

   @Override
   public void writeXML(HierarchicalStreamWriter writer)
   {
      super.writeXML(writer);
      writer.startNode("direction");
      writer.setValue(getDirectionString());
      writer.endNode();
   }

   public String getDirectionString()
   {
      String direction = getNodeIdentifier().getValue(NodeIdentifier.SERVICE_DIRECTION);
      if (null == direction) direction = "outbound";
      return direction;
   }

   @Override
   public final byte getDirection()
   {
      return getDirectionString().equals("outbound") ? (byte) 0 : (byte) 1;
   }

   @Override
   public long getNodeDataType() { return 1L << 47; }

   @Override
   public int getServerCacheRecordType() { return SERVER_CHILD_SUMMARY_RECORD; }

   @Override
   public boolean shouldHaveLatencyNode() { return true; }
}
