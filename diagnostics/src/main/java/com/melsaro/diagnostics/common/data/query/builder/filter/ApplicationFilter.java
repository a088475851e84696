/*
 * Builds a filter on one application's UID, matched with a contains function against the apps key.
 * Whether the filter applies to a given data handle type depends on the application's
 * discovery-policies info. Without the applyAppFilterToProbeContents text, the filter is limited
 * to a fixed list of primary handle types. With that text, any type that appliesToApplication
 * accepts is allowed.
 */
package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

public class ApplicationFilter extends Filter {

    private final boolean includesProbeContents;

    public ApplicationFilter(AppData selectedApplication) {

        super(getAttribute(selectedApplication), FunctionFactory.getContainsInstance());
        String discoveryPolicies = selectedApplication.getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.app_discovery_policies.toString());
        // A missing policies value is handled like one without the marker, so the result is true
        // and the filter is restricted to the listed types.
        includesProbeContents = discoveryPolicies == null ? true : !discoveryPolicies.contains("applyAppFilterToProbeContents");
    }

    private static Attribute getAttribute(AppData appData) {

        // Commas on both sides keep a UID such as 12 from matching inside ",112,".
        String uidSearch = "," + appData.getUID() + ",";
        return new Attribute(NIIKey.apps.getKey(0L), uidSearch);
    }

    @Override
    public boolean canBeUsedFor(DataHandleFactory.DataHandleType dataHandleType) {

        // Each candidate is compared through getPrimaryHandleType of its type string. Aggregate
        // fragment types are instead matched when the prototype node name appears anywhere in the
        // type string.
        if (includesProbeContents) {

            return appliesToApplication(dataHandleType) && (

                    DataHandleFactory.DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.PROBE_GROUP_ARCS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.BIZTXN_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.HOSTS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.APP_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.MONITOR_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            DataHandleFactory.DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) ||
                            dataHandleType.getType().contains(DataHandleFactory.DataHandleType.AGRREGATE_FRAGMENT_HANDLE_TYPE.getPrototypicalNodeData().getName())

            );
        }

        // With the marker present, the handle-type list above does not restrict the filter; only
        // the exclusions in appliesToApplication remain.
        return appliesToApplication(dataHandleType);
    }

    /**
     * A null type returns true. Otherwise layers, application metrics and business transaction
     * path primary types are rejected, and so is any type whose prototype node has the index
     * type's query path key.
     */
    public static boolean appliesToApplication(DataHandleFactory.DataHandleType dataHandleType) {

        boolean applies = true;

        if (dataHandleType != null) {

            applies = !DataHandleFactory.DataHandleType.LAYERS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) &&
                    !DataHandleFactory.DataHandleType.APP_METRICS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType())) &&
                    !DataHandleFactory.DataHandleType.BIZTXN_PATH_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType()))
            ;


            // Types without prototype node data skip the index comparison rather than
            // dereferencing a null.
            if (dataHandleType.getPrototypicalNodeData() != null) {

                applies = applies &&
                        !DataHandleFactory.DataHandleType.INDEX_DATA_HANDLE_TYPE.getPrototypicalNodeData().getQueryPathKey().equals(dataHandleType.getPrototypicalNodeData().getQueryPathKey());
            }

        }

        return applies;
    }
}
