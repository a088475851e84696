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

/**
 * I am the data that represents code resource information in a monitor.  I can be defined globally or
 * from distributed data sources.  Name behavior is like a standard class name.
 *
 */
public class CodeResourceData extends AbstractNodeData implements DistributedNodeData {

  public static final String QUERY_PATH_KEY = "code_resources";
  /**
   * Bit 41 holds the resource name, and bit 19 the distributed source read by
   * getDistributedSource.
   */
  public static final long identifier = 1L << 41 | 1L << 19;
  /**
   * META is built during static initialisation before queryKeys and NAME_QK are assigned, so
   * constructing it must not depend on them.
   */
  public static CodeResourceData META = new CodeResourceData("") {

    protected void getIdentifyingQueryProperties(Properties p) {
    }

    protected boolean allowInspectionOfNII() {
      return true;
    }
  };
  private static final long serialVersionUID = 3257154151104929255L;
  public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
  public static final QueryField<CodeResourceData> NAME_QK;

  static {
    queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<CodeResourceData>("name", NodeIdentifier.RESOURCE_NAME));
    // fileName is a derived, non-identifying field computed from the name.
    queryKeys.put("fileName", new QueryField<CodeResourceData>("fileName", 2) {

      /**
       * {@inheritDoc}
       */
      public String getValue(CodeResourceData nodeData, long pathKey) {
        String name = nodeData.getName();
        // lastIndexOf gives -1 when there is no slash, so idx becomes 0 and the whole name is
        // returned. For "a/b/C.class", idx is 4 and the result is "C.class".
        int idx = name.lastIndexOf('/') + 1;
        // A trailing slash makes idx equal to the length, so the whole name is returned instead of
        // an empty string.
        if ((idx >= 0) && (idx < name.length())) {
          return name.substring(idx);
        } else {
          return name;
        }
      }
    });
  }

  /**
   * @param nid The node identifier.
   * @param name The name of the code resource (fq include extension such as "foo.bar.Class.class").
   * @pre nid != null
   * @pre name != null
   */
  protected CodeResourceData(String name, NodeIdentifier nid) {
    // The first slot, the distributed source on bit 19, is left null. The name takes the second
    // slot.
    super(nid.derive(identifier, new String[]{null, name}));
  }

  /**
   * @param name The name of the code resource (fq include extension such as "foo.bar.Class.class").
   * @pre name != null
   */
  public CodeResourceData(String name) {
    // Same layout as the protected constructor: source null, then the name.
    super(identifier, new String[]{null, name});
  }

  /**
   * {@inheritDoc}
   */
  public CodeResourceData(IWritable.DataIn input) throws IOException {
    super(input);
  }

  /**
   * {@inheritDoc}
   */
  public CodeResourceData(IQueryPathElement element) {
    super(element);
  }

  /**
   * I am the method invoked by the system for custom serialization.
   *
   * @param out The stream to write to.
   * @throws IOException Passed through.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, QueryField> getQueryKeyMap() {
    return queryKeys;
  }

  /**
   *
   * @return The name of the code resource (fully qualified).
   */
  public String getName() {
    return this.nodeIdentifier.getValue(NodeIdentifier.RESOURCE_NAME);
  }

  /**
   * I return true.  I can be added to a composite out of the box.
   *
   * @return true (see the method)
   */
  public boolean canAddToCompositeApp() {
    return true;
  }

  /**
   * @param writer The XML stream writer.
   * @pre writer != null
   */
  public void writeXML(HierarchicalStreamWriter writer) {
    if (null != getName()) {
      writer.startNode("name");
      writer.setValue(getName());
      writer.endNode();
    }
  }

  public boolean isEventNode() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public long getIdentifier() {
    return identifier;
  }

  public String getDistributedSource() {
    return this.nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
  }

  /**
   * @return the status node type for events
   */
  public int getStatusNodeType() {
    return WORSTCHILD_STATUS_NODE;
  }

  /**
   * @return the server cache record type for events
   */
  public int getServerCacheRecordType() {
    return SERVER_CHILD_SUMMARY_RECORD;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isMetaCapable() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public long getNodeDataType() {
    // Node data type flag is bit 44.
    return CODE_RESOURCE_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  public String getQueryPathKey() {
    return QUERY_PATH_KEY;
  }
}
