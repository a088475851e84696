/*
 * Models an outbound arc from a probe to a technology target such as a JDBC or SAP back end. The
 * target type, the source's local key, the direction "outbound" and the tech target go into the
 * identifier array passed to the superclass, so they decide identity. The display name, vendor and
 * connection string are stored as NII info entries instead. The static block extends the parent's
 * query-key map with fields that read these values. updateTargetInfo normalizes a captured arc,
 * rebuilding JDBC arcs around a parsed connection URL, then switches to the symbol manager's
 * reference instance and pushes a changed display name through infoUpdated.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OutboundProbeArcData
   extends ProbeArcData
{
   private static final long serialVersionUID = 5110970951020644714L;
   protected static final long identifier = 1125911047438336L;
   /**
    * Public, mutable, and shared by every instance through getQueryKeyMap; it is filled once in
    * the static block below.
    */
   public static Map<String,QueryField> queryKeys = new HashMap<String, QueryField>();
   @SuppressWarnings("unchecked")
   public static final QueryField<AbstractNodeArcData> TECH_TARGET_QK;
   /**
    * Returned by getTypeSpecificNIIKeys; these are the same three info keys the constructor and
    * updateTargetInfo write.
    */
   private static final NIIKey[] OUTBOUND_NII_KEYS = {NIIKey.targetDisplay, NIIKey.vendor, NIIKey.conn_string};
   static
   {
      // Copying the parent entries first means any key put below with the same name replaces the
      // inherited field.
      queryKeys.putAll(ProbeArcData.queryKeys);
      // Uses the same key, TECH_TARGET, that getTechTarget reads from the node identifier.
      queryKeys.put("techTarget", TECH_TARGET_QK = new QueryField.IdentifyingQueryField<>("techTarget", NodeIdentifier.TECH_TARGET, 1));
      // This field and sourceDisplayName both return the endpoint's display name; they differ only
      // in the integer constructor argument.
      queryKeys.put("probeArcSourceDisplayName", new QueryField<OutboundProbeArcData>("probeArcSourceDisplayName", 2) {
         @Override
         public String getValue(OutboundProbeArcData nodeData, long pathKey) { return nodeData.getEndpoint().getDisplayName(); }
      });
      queryKeys.put("sourceDisplayName", new QueryField<OutboundProbeArcData>("sourceDisplayName", 0) {
         @Override
         public String getValue(OutboundProbeArcData nodeData, long pathKey) { return nodeData.getEndpoint().getDisplayName(); }
      });
      queryKeys.put("destinationDisplayName", new QueryField<OutboundProbeArcData>("destinationDisplayName", 2) {
         @Override
         public String getValue(OutboundProbeArcData nodeData, long pathKey) { return nodeData.getTargetDisplayName(); }
      });
      queryKeys.put(QueryField.VENDOR_KEY, new QueryField<OutboundProbeArcData>(QueryField.VENDOR_KEY, 2) {
         @Override
         public String getValue(OutboundProbeArcData nodeData, long pathKey) { return NIIKey.vendor.getValue(nodeData); }
      });
      queryKeys.put(QueryField.CONN_STRING_KEY, new QueryField<OutboundProbeArcData>(QueryField.CONN_STRING_KEY, 2) {
         @Override
         public String getValue(OutboundProbeArcData nodeData, long pathKey) { return NIIKey.conn_string.getValue(nodeData); }
      });
   }

   /**
    * Template instance with empty strings and null vendor and connection string, so only an empty
    * targetDisplay entry is stored; its identifying query properties are reduced to the direction
    * field alone.
    */
   public static final OutboundProbeArcData META =
      new OutboundProbeArcData(ProbeData.META_ANY, "", "", "", "", null, null) {
         @Override
         protected void getIdentifyingQueryProperties(Properties p) {
            addQueryFieldToProperties(DIRECTION_QK, p);
         }

         @Override
         public String describe() { return "probearc (" + getDirectionString() + ")"; }
      };

   /**
    * Takes the identity's local key from the source itself, so source must be non-null.
    */
   public OutboundProbeArcData(ProbeData source, String techTarget, String targetType, String targetDisplayName, String vendor, String connString)
   {
      this(source, source.getLocalKey(), techTarget, targetType, targetDisplayName, vendor, connString);
   }
   public OutboundProbeArcData(ProbeData source, String sourceLocalKey, String techTarget, String targetType, String targetDisplayName, String vendor, String connString)
   {
      // The second identifier slot depends on the target type: for SAP or JDBC it holds
      // techTarget, otherwise source.getName(). For example, a JDBC arc to tech target "orders"
      // stores "orders" there, while an arc of any other type stores the probe's name.
      super(source, identifier, new String[] { null, usingTechTargetForMatching(targetType) ? techTarget : source.getName(), targetType, sourceLocalKey, "outbound", techTarget });

      // we just set the sources locale key to be this arc data's local key for purposes of identity.
      setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.targetDisplay.toString(), targetDisplayName);
      // targetDisplay is set unconditionally, even to null, while vendor and connection string are
      // stored only when supplied.
      if (vendor != null) setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.vendor.toString(), vendor);
      if (connString != null) setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.conn_string.toString(), connString);
   }

   public OutboundProbeArcData(IQueryPathElement element)
   {
      super(element);
   }

   public OutboundProbeArcData(IWritable.DataIn input) throws IOException
   {
      super(input);
   }

   /**
    * A null name yields the literal "unknown"; any other value is passed with jdbcUrlLength to
    * JDBCProbeArc for extraction.
    */
   public static String parseTarget(String targetName, int jdbcUrlLength)
   {
      if (targetName == null)
      {
         return "unknown";
      }

      return JDBCProbeArc.getTargetFromConnectionURL(targetName, jdbcUrlLength);
   }

   @Override
   public String getTargetDisplayName()
   {
      String targetDisplayName = NIIKey.targetDisplay.getValue(this);
      // Falls back to the target name when no targetDisplay entry exists.
      if (null == targetDisplayName) return getTargetName();
      return targetDisplayName;
   }

   /**
    * Final, so the arc's name is always the tech target, or the target name when the identifier
    * has none.
    */
   @Override
   public final String getName()
   {
      return getTechTarget();
   }

  /**
   * Checks if name value for targetDisplay NII attribute needs to be updated
   * @param arcData
   * @return Node data as a result of checking for/updating NII attribute
   */
   public static OutboundProbeArcData updateTargetInfo(OutboundProbeArcData arcData, ISymbolManager symbolManager, int jdbcUrlLength)
   {
      String targetDisplayName = NIIKey.targetDisplay.getValue(arcData);
      // Non-JDBC arcs keep their current display name, or "unknown" when none is stored; JDBC arcs
      // replace this below.
      String parsedTargetDisplayName = (targetDisplayName == null) ? "unknown" : targetDisplayName;

      String targetType = arcData.getTargetType();
      String vendor = NIIKey.vendor.getValue(arcData);
      String connString = NIIKey.conn_string.getValue(arcData);

      if (TechnologyTypes.JDBC.name.equals(targetType))
      {
         String parsedURL = OutboundProbeArcData.parseTarget(connString, jdbcUrlLength);
         String target = arcData.getTargetName();
         // For a known vendor the arc's existing target name is kept; otherwise the parsed
         // connection URL becomes the target. For example, an unknown vendor with a null
         // connection string gives target "unknown".
         if (!MethodArgs.knownDBVendor(vendor))
         {
            target = parsedURL;
         }

         // synthesize a new arcData block for the parsed JDBC target.
         parsedTargetDisplayName = target;
         // The rebuilt arc carries no vendor entry and stores the parsed URL as its connection
         // string; the endpoint must be a ProbeData for the cast to succeed.
         arcData = new OutboundProbeArcData((ProbeData) arcData.getEndpoint(), target, targetType, parsedTargetDisplayName, null, parsedURL);
      }

      // Sets the display name on the arc handed to the symbol manager before it is swapped for the
      // reference instance.
      arcData.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.targetDisplay.toString(), parsedTargetDisplayName);

      // use the symbol manager's reference instance of this arc.
      arcData = symbolManager.getReferenceNodeData(arcData);

      // check for matching, non-null targetDisplay values: if they don't match, set the
      //     reference node's targetDisplay (NII) to the new value and update.
      String existingTargetDisplayName = NIIKey.targetDisplay.getValue(arcData);
      // parsedTargetDisplayName is never null here, so a missing or different stored value always
      // triggers an update.
      if (null == existingTargetDisplayName ||
         !existingTargetDisplayName.equals(parsedTargetDisplayName))
      {
         arcData.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.targetDisplay.toString(), parsedTargetDisplayName);
         symbolManager.infoUpdated(arcData);
      }

      return arcData;
   }

   @Override
   public INodeData discoveredEndpointKey()
   {
      // Rebuilds the arc from the current endpoint's local key rather than any key stored in this
      // identity; it fails with a cast error if the endpoint is not a ProbeData.
      ProbeData endpoint = (ProbeData) getEndpoint();
      return new OutboundProbeArcData(endpoint, getTechTarget(), getTargetType(), NIIKey.targetDisplay.getValue(this), NIIKey.vendor.getValue(this), NIIKey.conn_string.getValue(this));
   }

   @Override
   public Map<String, QueryField> getQueryKeyMap() { return queryKeys; }

   @Override
   protected NIIKey[] getTypeSpecificNIIKeys()
   {
      return OUTBOUND_NII_KEYS;
   }

   @Override
   public long getIdentifier() { return identifier; }

   @Override
   public void writeXML(HierarchicalStreamWriter writer)
   {
      super.writeXML(writer);
      // Written after the parent's elements; getTechTarget is null only when both the identifier
      // value and the target name are null.
      if (getTechTarget() != null)
      {
         writer.startNode("techTarget");
         writer.setValue(getTechTarget());
         writer.endNode();
      }
   }

   public String getTechTarget()
   {
      String techTarget = getNodeIdentifier().getValue(NodeIdentifier.TECH_TARGET);
      if (techTarget == null)
      {
         // Falls back to the target name when the identifier has no TECH_TARGET value.
         techTarget = getTargetName();
      }
      return techTarget;
   }
}
