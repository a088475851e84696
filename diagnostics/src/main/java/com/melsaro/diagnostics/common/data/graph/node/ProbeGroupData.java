/*
 * Represents a probe group as a graph node identified by its name, with a second identifier slot
 * read back as the distributed source. Instances are built from a name, a binary stream or a query
 * path element. The name is exposed through query fields, an equality path element, XML output and
 * the factory key. A shared META template with an empty name adds no identifying query properties.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProbeGroupData extends AbstractNodeData implements DistributedNodeData {
    public static final String QUERY_PATH_KEY = "probegroup";
    static final long serialVersionUID = -5115124532915662853L;
    public static final long identifier =        0x80800L;

    /**
     * Registry returned by getQueryKeyMap; both entries are identifying fields that read
     * identifier slots.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField<ProbeGroupData> NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupData>
        ("name", NodeIdentifier.PROBE_GROUP_NAME) ;

    static {
        queryKeys.put("name", NAME_QK);
        // The source slot, key DISTRIBUTED_SOURCE, is also read by getDistributedSource.
        queryKeys.put("source",
                      new QueryField.IdentifyingQueryField<ProbeGroupData>
                      ("source", NodeIdentifier.DISTRIBUTED_SOURCE,
                       0));
    }

    /**
     * Template group with an empty name; it adds nothing to the identifying query properties and
     * allows inspection of node info.
     */
    public static final ProbeGroupData META = new ProbeGroupData("") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            // empty, don't add anything
        }
        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };

    public ProbeGroupData(String probeGroupName) {
        // The second slot starts as null; only the name is supplied here.
        super(identifier, new String[] {probeGroupName, null});
    }

    public ProbeGroupData(IWritable.DataIn din) throws IOException {
        super(din);
    }

    public ProbeGroupData(IQueryPathElement element) {
        super(element);
    }


    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    /**
     * Only default field serialization.
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.defaultWriteObject();
    }


    @Override
    public boolean checkChildrenForData() {
        return true;
    }

    /**
     * Unlike ProbeData, probe groups cannot be added to a composite application.
     */
    @Override
    public boolean canAddToCompositeApp() {
        return false;
    }

    /**
     * The factory key is just the name as a string; a null name becomes "null" through
     * StringBuffer.append.
     */
    @Override public Object getFactoryKey() {
        StringBuffer key = new StringBuffer();
        key.append(this.getName());
        return key.toString();
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.PROBE_GROUP_NAME);
    }


    /**
     * Writes a single probeGroupName element, or nothing when the name is null.
     */
    @Override
    public void writeXML(HierarchicalStreamWriter writer) {

          if (null != this.getName()) {
             writer.startNode("probeGroupName");
             writer.setValue(this.getName());
             writer.endNode();
          }
    }


    @Override
    public long getIdentifier()
    {
        return identifier;
    }

    @Override
    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    @Override
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    /**
     * Equality path element on the name alone; the source field is not part of it.
     */
    @Override
    public IQueryPathElement createQueryPathElement() {
        String elt = QUERY_PATH_KEY;
        String keys[] = {"name"};
        NodeDataFieldMatcher matchers[] = {
                new NodeDataFieldMatcher(NAME_QK, getName(), 
                        NodeDataFieldMatcher.Type.equals)};
        return new QueryPathElement(elt, keys, matchers,
                                    IQueryPathElement.Type.EQUALITY);
    }


    @Override
    public long getNodeDataType() {
        return PROBEGROUP_TYPE;
    }

    /**
     * Fixed test fixture with a constant group name.
     */
    public static ProbeGroupData createUTData() {
        return new ProbeGroupData("ut_probeGroupData");
    }

    /**
     * The number of types is small and hard coded since this identifies which
     * of the server side grid structures to use..
     * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getStatusNodeType()
     */
    @Override
    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    @Override
    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    @Override
    public boolean isMetaCapable() {
        return true;
    }

    @Override
    public boolean shouldHaveLatencyNode() {
        return true;
    }
}
