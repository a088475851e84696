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
 * I represent an event in a client timing monitors namespace.
 *
 */
public class ClientMonitorData extends AbstractNodeData {

  public static final String QUERY_PATH_KEY = "client";
  /**
   * Bits 55 and 46 are the same bits the name and uri query fields use and that getName and
   * getFragmentUri read back.
   */
  public static final long identifier = 1L << 55 | 1L << 46;
  public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
  public static final QueryField<ClientMonitorData> CLIENT_URI_QK;
  public static final QueryField<ClientMonitorData> FRAGMENT_URI_QK;
  private static final long serialVersionUID = -6776440240953878205L;

  static {
    // Query keys name and uri both identify the node, on CLIENT_URI and FRAGMENT_URI.
    queryKeys.put("name", CLIENT_URI_QK = new QueryField.IdentifyingQueryField<ClientMonitorData>("name", NodeIdentifier.CLIENT_URI));
    queryKeys.put("uri", FRAGMENT_URI_QK = new QueryField.IdentifyingQueryField<ClientMonitorData>("uri", NodeIdentifier.FRAGMENT_URI));
  }

  /**
   * {@inheritDoc}
   */
  protected ClientMonitorData(String clientUri, String fragmentName, NodeIdentifier nid) {
    // Value order {fragmentName, clientUri} must match the public constructor, since the getters
    // read by bit rather than by position.
    super(nid.derive(identifier, new String[]{fragmentName, clientUri}));
  }

  /**
   * @param clientUri The client uri of this timing namespace.
   * @param fragmentName The name of the fragment for which the client timing ns will belong.
   * @pre clientUri != null
   * @pre fragmentName != null
   */
  public ClientMonitorData(String clientUri, String fragmentName) {
    super(identifier, new String[]{fragmentName, clientUri});
  }

  /**
   * {@inheritDoc}
   */
  public ClientMonitorData(IWritable.DataIn input) throws IOException {
    super(input);
  }

  /**
   * {@inheritDoc}
   */
  public ClientMonitorData(IQueryPathElement element) {
    super(element);
  }

  /**
   * @param output The destination to write the data
   * @throws IOException passed through
   */
  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
  }

  /**
   * I am the method invoked by the system for custom serialization.
   *
   * @param out The stream to write to.
   * @throws IOException Passed through.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Only default serialization is used; all state lives in fields written by defaultWriteObject.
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
   * @return The name of the fragment tied to this timing namespace.
   */
  public String getName() {
    return this.nodeIdentifier.getValue(NodeIdentifier.CLIENT_URI);
  }

  /**
   *
   * @return The fragment of this timing namespace (not the fragment name).
   */
  public String getFragmentUri() {
    return this.nodeIdentifier.getValue(NodeIdentifier.FRAGMENT_URI);
  }

  /**
   * I return true. I can be added to a composite application.
   *
   * @return true (see the method)
   */
  public boolean canAddToCompositeApp() {
    return true;
  }

  /**
   * @param writer The XML stream writer
   * @pre writer != null
   */
  public void writeXML(HierarchicalStreamWriter writer) {
    // Absent values are skipped instead of being written as empty elements.
    if (null != getName()) {
      writer.startNode("name");
      writer.setValue(getName());
      writer.endNode();
    }
    if (null != getFragmentUri()) {
      writer.startNode("uri");
      writer.setValue(getFragmentUri());
      writer.endNode();
    }
  }

  /**
   * {@inheritDoc}
   */
  public long getNodeDataType() {
    // Node data type flag is bit 60.
    return CLIENT_TYPE;
  }

  /**
   * I always return true.  The client monitor data is specifically an event so can have children.
   *
   * @return true (see the method)
   */
  public boolean isEventNode() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public long getIdentifier() {
    return identifier;
  }

  /**
   * {@inheritDoc}
   */
  public String getQueryPathKey() {
    return QUERY_PATH_KEY;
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
  public boolean checkChildrenForData() {
    return true;
  }
  public boolean isMetaCapable() {
    return true;
  }

  /**
   * META uses empty strings. The overrides add no identifying query properties and allow
   * inspection of NII entries.
   */
  public static ClientMonitorData META = new ClientMonitorData("", "") {

    protected void getIdentifyingQueryProperties(Properties p) {
    }

    protected boolean allowInspectionOfNII() {
      return true;
    }
  };
}
