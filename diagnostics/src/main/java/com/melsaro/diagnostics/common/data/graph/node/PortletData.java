/*
 * Models a portlet node whose identity is the portlet name, stored under
 * NodeIdentifier.PORTLET_NAME. The name is exposed as an identifying query field, read by getName
 * and written by writeXML. It also reports a distributed source, "portlets" as its query path key,
 * and worst-child status. META is a template with an empty name and no identifying query
 * properties.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PortletData extends AbstractNodeData
   implements DistributedNodeData
{
   public static final String QUERY_PATH_KEY = "portlets";
   public static final long identifier = 1099512152064L;
   public static Map<String,QueryField> queryKeys = new HashMap<String, QueryField>();
   public static final QueryField<PortletData> NAME_QK;
   /**
    * Registered once in the static block; every instance returns this same map.
    */
   static
   {
      // The name is stored under key PORTLET_NAME, and getName reads the same key.
      queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<PortletData>("name", NodeIdentifier.PORTLET_NAME));
   }
   private static final long serialVersionUID = 3257154151104929255L;
   public static PortletData META = new PortletData("")
   {
      @Override
      protected void getIdentifyingQueryProperties(Properties p) {
      }

      @Override
      protected boolean allowInspectionOfNII() { return true; }
   };

   /**
    * Derives the identity from an existing identifier, using this class's identifier and the
    * portlet name.
    */
   protected PortletData(String portletName, NodeIdentifier nid)
   {
      super(nid.derive(identifier, new String[] {null, portletName}));
   }
   public PortletData(String portletName)
   {
      // Builds a fresh identity from this class's identifier and the portlet name.
      super(identifier, new String[] { null, portletName });
   }

   public PortletData(IWritable.DataIn input) throws IOException { super(input); }

   public PortletData(IQueryPathElement element)
   {
      super(element);
   }

   /**
    * Delegates to the parent without adding portlet-specific fields.
    */
   @Override
   public void write(IWritable.DataOut output) throws IOException
   {
      super.write(output);
   }

   /**
    * Uses only default Java serialization, with no extra fields written.
    */
   private void writeObject(java.io.ObjectOutputStream out) throws IOException
   {
      out.defaultWriteObject();
   }

   @Override
   public Map<String, QueryField> getQueryKeyMap() { return queryKeys; }

   @Override
   public String getName()
   {
      return nodeIdentifier.getValue(NodeIdentifier.PORTLET_NAME);
   }

   @Override
   public boolean canAddToCompositeApp() { return true; }

   @Override
   public void writeXML(HierarchicalStreamWriter writer)
   {
      // The name element is omitted entirely when no name is stored.
      if (null != getName())
      {
         writer.startNode("name");
         writer.setValue(getName());
         writer.endNode();
      }
   }

   @Override
   public long getNodeDataType() { return PORTLET_TYPE; }

   @Override
   public boolean isEventNode() { return true; }

   @Override
   public long getIdentifier()
   {
      return identifier;
   }

   // ---------------------- DistributedNodeData Interface Methods --------------------------
   @Override
   public String getDistributedSource()
   {
      // Reads the distributed source from identifier key DISTRIBUTED_SOURCE.
      return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
   }

   @Override
   public String getQueryPathKey() {
      return QUERY_PATH_KEY;
   }

   @Override
   public int getStatusNodeType()
   {
      // The portlet's status is taken from its worst child.
      return WORSTCHILD_STATUS_NODE;
   }
   @Override
   public int getServerCacheRecordType() { return SERVER_CHILD_SUMMARY_RECORD; }

   @Override
   public boolean isMetaCapable() { return true; }
}
