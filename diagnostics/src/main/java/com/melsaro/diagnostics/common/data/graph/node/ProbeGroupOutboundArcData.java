/*
 * Node for the target of a probe group's outbound arc, identified by a four-slot array: a null
 * first slot, target name, target type, and the direction string "outbound". getName returns the
 * target name. The query path key, key map, node data type and name getters are final, so
 * subclasses such as META keep them. The META template uses an empty name and type and adds no
 * identifying query properties.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This node represents the target for an outbound arc from a probe group.
 * Its name is the target name as seen by the source.
 */
public class ProbeGroupOutboundArcData
        extends AbstractNodeData
        implements DistributedNodeData {

    private static final long serialVersionUID = 2436822292689805269L;
    public static final String QUERY_PATH_KEY = "probegrouparc";
    /**
     * NAME_QK and TARGET_NAME_QK share key TARGET_NAME, so both read the same identifier slot,
     * matching getName returning the target name.
     */
    public static final QueryField<ProbeGroupOutboundArcData> NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcData>
        ("name", NodeIdentifier.TARGET_NAME) ;
    public static final QueryField<ProbeGroupOutboundArcData> TARGET_NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcData>
        ("targetName", NodeIdentifier.TARGET_NAME) ;
    public static final QueryField<ProbeGroupOutboundArcData> TARGET_TYPE_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcData>
        ("targetType", NodeIdentifier.TARGET_TYPE) ;
    public static final QueryField<ProbeGroupOutboundArcData> DIRECTION_QK =
            new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcData>
        ("direction", NodeIdentifier.DIRECTION, 1) ;
    /**
     * Final map filled once in the static block below; getQueryKeyMap returns it directly.
     */
    public static final Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    static {
        queryKeys.put("name", NAME_QK);
        queryKeys.put("targetName", TARGET_NAME_QK);
        queryKeys.put("targetType", TARGET_TYPE_QK);
        queryKeys.put("direction", DIRECTION_QK);
    }
    /**
     * Private type identifier passed to the base constructor and returned by getIdentifier.
     */
    private static final long identifier = 0x218080000L;

    /**
     * Template arc with empty target name and type; its identifying query properties stay empty
     * and inspection of node info is allowed.
     */
    public static final ProbeGroupOutboundArcData META =
        new ProbeGroupOutboundArcData("", "") {
            @Override
            protected void getIdentifyingQueryProperties(Properties p) {
                // empty of course
            }
            @Override
            protected boolean allowInspectionOfNII() {
                return true;
            }
        };

    public ProbeGroupOutboundArcData(String targetName, String targetType) {
        // Slot order is fixed: null, target name, target type, then "outbound" for the direction
        // field.
        super(identifier, new String[] {null, targetName, targetType, "outbound"});

    }

    public ProbeGroupOutboundArcData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public ProbeGroupOutboundArcData(IQueryPathElement element) {
        super(element);
    }

    @Override
    public final Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    @Override
    public final String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public final long getNodeDataType() {
        return PROBE_GROUP_OUTBOUND_ARC_TYPE;
    }

    /**
     * Returns the constant 0 for every instance; the direction slot in the identifier is not read
     * here.
     */
    public final byte getDirection() {
        return 0;
    }

    @Override
    public final String getName() {
        // Our target name is our name
        return getTargetName();
    }

    public final String getTargetName() {
        return getNodeIdentifier().getValue(NodeIdentifier.TARGET_NAME);
    }

    public final String getTargetType() {
        return getNodeIdentifier().getValue(NodeIdentifier.TARGET_TYPE);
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
    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    @Override
    public String getDistributedSource() {
        // Read from the DISTRIBUTED_SOURCE slot; unlike ProbeGroupData's source field, none of
        // this class's query fields maps to it.
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }
}
