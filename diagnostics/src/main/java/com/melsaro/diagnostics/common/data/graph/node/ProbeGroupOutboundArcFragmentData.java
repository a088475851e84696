package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This node represents the fragment level target of an outbound arc from a probe group, below the
 * probe group arc of the same target. It has the identity layout of ProbeGroupOutboundArcData;
 * its name is the call target (the fragment called) as seen by the source.
 */
public class ProbeGroupOutboundArcFragmentData
        extends AbstractNodeData
        implements DistributedNodeData {

    private static final long serialVersionUID = 6164285913420398871L;
    public static final String QUERY_PATH_KEY = "probegrouparcfragment";
    public static final QueryField<ProbeGroupOutboundArcFragmentData> NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcFragmentData>
        ("name", NodeIdentifier.TARGET_NAME) ;
    public static final QueryField<ProbeGroupOutboundArcFragmentData> TARGET_NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcFragmentData>
        ("targetName", NodeIdentifier.TARGET_NAME) ;
    public static final QueryField<ProbeGroupOutboundArcFragmentData> TARGET_TYPE_QK =
        new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcFragmentData>
        ("targetType", NodeIdentifier.TARGET_TYPE) ;
    public static final QueryField<ProbeGroupOutboundArcFragmentData> DIRECTION_QK =
            new QueryField.IdentifyingQueryField<ProbeGroupOutboundArcFragmentData>
        ("direction", NodeIdentifier.DIRECTION, 1) ;
    public static final Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    static {
        queryKeys.put("name", NAME_QK);
        queryKeys.put("targetName", TARGET_NAME_QK);
        queryKeys.put("targetType", TARGET_TYPE_QK);
        queryKeys.put("direction", DIRECTION_QK);
    }
    private static final long identifier = 0x218080000L;

    public static final ProbeGroupOutboundArcFragmentData META =
        new ProbeGroupOutboundArcFragmentData("", "") {
            @Override
            protected void getIdentifyingQueryProperties(Properties p) {
            }
            @Override
            protected boolean allowInspectionOfNII() {
                return true;
            }
        };

    public ProbeGroupOutboundArcFragmentData(String callTarget, String callType) {
        // The slots are source, target name, target type and direction, as in the probe group arc.
        super(identifier, null, callTarget, callType, "outbound");
    }

    public ProbeGroupOutboundArcFragmentData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public ProbeGroupOutboundArcFragmentData(IQueryPathElement element) {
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
        return 1L << 49;
    }

    public final byte getDirection() {
        return 0;
    }

    @Override
    public final String getName() {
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
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }
}
