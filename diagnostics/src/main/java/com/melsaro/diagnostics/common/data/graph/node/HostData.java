/*
 * Identifies a host node by a three-slot identifier: host name, a distributed source that the
 * four-argument constructor leaves null, and a system group. Platform and IP addresses are kept as
 * info entries under the unspecified path key rather than in the identifier. The static queryKeys
 * map, shared by all instances, maps query field names onto these identifier slots. A process-wide
 * volatile flag records whether host names should be lowercased, and META serves as a template
 * that exposes the MAC and platform info keys.
 */
package com.melsaro.diagnostics.common.data.graph.node;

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

public class HostData extends AbstractNodeData implements DistributedNodeData {

    private static final long serialVersionUID = 2436822292688623569L;
    public static final String QUERY_PATH_KEY = "host";
    public static final long identifier = 2621504L;
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    /**
     * Volatile so that a change made through setShouldUseLowercaseHostnames is seen by other
     * threads calling shouldUseLowercaseHostnames.
     */
    private static volatile boolean shouldUseLowerCase = false;
    public static final QueryField NAME_QK;

    static {
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<HostData>("name",
                NodeIdentifier.HOST_NAME));
        queryKeys.put("source", new QueryField.IdentifyingQueryField<HostData>("source",
                NodeIdentifier.DISTRIBUTED_SOURCE, 0));
        queryKeys.put("systemGroup", new QueryField.IdentifyingQueryField<HostData>("systemGroup",
                NodeIdentifier.SYSTEM_GROUP, 1));
    }

    public HostData(String name, String platform, String ips, String systemGroup) {
        // Slot order is host name, distributed source, system group. getIdentificationFields
        // rebuilds this same layout, so the two must change together. Platform and ips are stored
        // only when non-empty.
        super(identifier, new String[] { name, null, systemGroup });
        if (StringHelper.isEmpty(platform) == false) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.os_platform.toString(), platform);
        }

        if (StringHelper.isEmpty(ips) == false) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.address.toString(), ips);
        }
    }

    protected HostData(long identifier, String[] fields) {
        super(identifier, fields);
    }

    public HostData(IQueryPathElement filteredQueryPathElement) {
        super(filteredQueryPathElement);
    }

    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    public HostData() {
        // Every argument is null, so no platform or address info is stored.
        this(null, null, null, null);
    }

    protected String[] getIdentificationFields() {
        return new String[] { getName(), null, getSystemGroup() };
    }

    public HostData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    @Override
    protected byte getCycloneVersion() {
        return 2;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public String getSystemGroup() {
        return nodeIdentifier.getValue(NodeIdentifier.SYSTEM_GROUP);
    }

    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.HOST_NAME);
    }

    public String getAddress() {
        // Reads the ips string that the four-argument constructor stored under the address key.
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.address.toString());
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    public String getQueryPathKey() {
        return HostData.QUERY_PATH_KEY;
    }

    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);
        String systemGroup = getSystemGroup();
        // The systemGroup element is written only when the group is non-null.
        if (null != systemGroup) {
            writer.startNode("systemGroup");
            writer.setValue(systemGroup);
            writer.endNode();
        }
    }

    public long getNodeDataType() {
        return HOST_TYPE;
    }

    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    public boolean isMetaCapable() {
        return true;
    }

    public boolean canAddToCompositeApp() {
        return true;
    }

    public static HostData createUTData() {
        return new HostData("ut_host_name", "ut_platform", "ut_ips", "ut_system_group");
    }

    public static void setShouldUseLowercaseHostnames(boolean b) {
        shouldUseLowerCase = b;
    }

    public static boolean shouldUseLowercaseHostnames() {
        return shouldUseLowerCase;
    }

    public String getMACAddress() {
        // No constructor here stores the mac key; the result is whatever info entry exists under
        // that key, cast to String.
        return (String) getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.mac.toString());
    }

    /**
     * Template with an empty name and system group. It contributes no identifying query
     * properties, allows inspection of node info, and lists mac and os_platform as its
     * type-specific info keys.
     */
    public static final HostData META = new HostData("", null, null, "") {

        protected void getIdentifyingQueryProperties(Properties p) {
            return;
        }

        protected boolean allowInspectionOfNII() {
            return true;
        }

        protected NIIKey[] getTypeSpecificNIIKeys() {
            return new NIIKey[] { NIIKey.mac, NIIKey.os_platform };
        }
    };
}
