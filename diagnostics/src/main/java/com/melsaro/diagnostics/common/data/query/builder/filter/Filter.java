/*
 * Pairs an attribute with a function that produces the filter's string form, and decides which
 * data handle types the filter may be applied to. A static table maps handle types to the keys
 * returned by getAllKeys(0L) on their node metadata. canBeUsedFor first rejects some types
 * outright and narrows index types to client browser or location paths. It then requires the
 * attribute name, or its info-key form, to appear in that type's key set. Subclasses override
 * canBeUsedFor, isForQueryPathKey and createKey to change where a filter applies and how it is
 * keyed, while equals and hashCode rest on attribute and function.
 */
package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Filter {

    /**
     * Filled in the static block and only read afterwards. A handle type absent from the map
     * imposes no key restriction in canBeUsedFor. Keys are taken for id 0L, the same id used when
     * building info query keys below.
     */
    private static final Map<DataHandleFactory.DataHandleType, Set<String>> dataHandleTypeToMetaNode =
            new HashMap<DataHandleFactory.DataHandleType, Set<String>>();

    static {

        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.APP_CONTENTS_DATA_HANDLE_TYPE, AppContentsData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.APP_DATA_HANDLE_TYPE, AppData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.APP_METRICS_DATA_HANDLE_TYPE, AppMetricsData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.CODE_RESOURCE_DATA_HANDLE_TYPE, CodeResourceData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.COLLECTION_DATA_HANDLE_TYPE, CollectionData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.COLLECTION_LEAK_DATA_HANDLE_TYPE, CollectionLeakData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.FRAGMENT_ARCS_DATA_HANDLE_TYPE, FragmentArcData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.HOSTS_DATA_HANDLE_TYPE, HostData.META.getAllKeys(0L));
        // The layer, Oracle wait, SQL Server wait and version types all draw on LayerData, each
        // through a different metadata object.
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.LAYERS_DATA_HANDLE_TYPE, LayerData.META_METHOD.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.METHOD_DATA_HANDLE_TYPE, MethodData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.METRIC_DATA_HANDLE_TYPE, MetricData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.MQ_CHANNEL_DATA_HANDLE_TYPE, MQChannelData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.MQ_QUEUE_DATA_HANDLE_TYPE, MQQueueData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.MQ_TOPIC_DATA_HANDLE_TYPE, MQTopicData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.ORACLE_WAIT_DATA_HANDLE_TYPE, LayerData.META_ORACLE_WAIT.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.SQLSERVER_WAIT_DATA_HANDLE_TYPE, LayerData.META_SQLSERVER_WAIT.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PORTLET_NEW_DATA_HANDLE_TYPE, PortletData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE, ProbeArcData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PROBE_GROUP_ARC_FRAGMENT_DATA_HANDLE_TYPE, ProbeGroupOutboundArcFragmentData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PROBE_GROUP_ARCS_DATA_HANDLE_TYPE, ProbeGroupOutboundArcData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE, ProbeGroupData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE, ProbeData.META_ANY.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.SERVER_REQUESTS_DATA_HANDLE_TYPE, FragmentData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE, SqlStatementData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE, TxnData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.VERSIONS_DATA_HANDLE_TYPE, LayerData.META_VERSION.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.MONITOR_DATA_HANDLE_TYPE, MonitorData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.SERVICES_DATA_HANDLE_TYPE, ServiceData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.SERVICE_ARCS_DATA_HANDLE_TYPE, ServiceArcData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.VMWARE_HOST_DATA_HANDLE_TYPE, VMwareHostData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.VMWARE_GUEST_DATA_HANDLE_TYPE, VMwareGuestData.META.getAllKeys(0L));
        dataHandleTypeToMetaNode.put(DataHandleFactory.DataHandleType.CLIENT_DATA_HANDLE_TYPE, ClientMonitorData.META.getAllKeys(0L));

    }

    private final Attribute attribute;
    private final Function function;


    /**
     * Both arguments must be non-null; equals, hashCode, apply and canBeUsedFor dereference them
     * without checks.
     */
    public Filter(Attribute attribute, Function function) {

        if (null == attribute) {

            throw new NullPointerException();

        }

        if (null == function) {

            throw new NullPointerException();

        }

        this.attribute = attribute;
        this.function = function;


    }

    /**
     * dataHandleType must not be null, because its type string is read once the first test passes.
     */
    public boolean canBeUsedFor(DataHandleFactory.DataHandleType dataHandleType) {

        // Probe groups are rejected only on an exact type match, while application metrics is
        // rejected through its primary handle type.
        boolean canUse = !DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE.equals(dataHandleType) &&
                !DataHandleFactory.DataHandleType.APP_METRICS_DATA_HANDLE_TYPE.equals(DataHandleFactory.DataHandleType.getPrimaryHandleType(dataHandleType.getType()));

        if (canUse) {

            if (DataHandleFactory.DataHandleType.INDEX_DATA_HANDLE_TYPE.getPrimaryType().equals(dataHandleType.getPrimaryType())) {

                List<String> queryPathStrings = DataHandleFactory.splitQueryString(dataHandleType.getType());

                // The second-to-last path segment decides: for a split of [a, b, c], b must equal
                // the client browser or client location type string. A type that splits into one
                // segment or none keeps canUse true.
                if (queryPathStrings.size() > 1) {

                    final String queryPathPortion = queryPathStrings.get(queryPathStrings.size() - 2);
                    canUse = DataHandleFactory.DataHandleType.CLIENT_BROWSER_HANDLE_TYPE.getType().equals(queryPathPortion) ||
                             DataHandleFactory.DataHandleType.CLIENT_LOCATION_HANDLE_TYPE.getType().equals(queryPathPortion);

                }
            }
        }

        if (canUse) {

            // A null key set means the type is not in the table, and canUse stays true, so the
            // filter is applied without a key check.
            Set<String> availableKeys = dataHandleTypeToMetaNode.get(DataHandleFactory.DataHandleType.getCachedHandleType(dataHandleType.getType()));

            if (null != availableKeys) {

                String infoKeyName = attribute.getName();
                canUse = availableKeys.contains(infoKeyName);

                // for filtering on non-info keys
                if (!canUse && !INodeData.Helper.isInfoKey(infoKeyName)) {

                    // The name is rewritten as an info query key for id 0L and looked up again, so
                    // an attribute given by its bare name still matches metadata that lists only
                    // the info form.
                    infoKeyName = INodeData.Helper.createInfoQueryKey(0L, attribute.getName());
                    canUse = availableKeys.contains(infoKeyName);

                }
            }

            // The rejection is only logged at debug level; the caller just receives false.
            if (!canUse) {

                Loggers.USER_INTERFACE.debug("Not applying filter for attribute '" + attribute + "' " +
                        "to data handle type: " + dataHandleType.getType());

            }
        }

        return canUse;
    }

    /**
     * The string comes entirely from the function applied to this filter's attribute; toString
     * returns the same text.
     */
    public String apply() {
        return function.apply(attribute);
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public Function getFunction() {
        return function;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;

        }

        boolean isEqual = false;

        if (obj instanceof Filter) {

            // Any Filter subclass instance passes the instanceof test, so this comparison rests on
            // attribute and function alone.
            isEqual = attribute.equals(((Filter) obj).attribute) && function.equals(((Filter) obj).function);

        }

        return isEqual;
    }

    @Override
    public int hashCode() {

        int result;

        result = attribute.hashCode();
        // Multiplier 29 mixes the two hashes so that the same attribute and function give the same
        // result, as equals requires.
        result = (29 * result) + function.hashCode();

        return result;
    }

    @Override
    public String toString() {

        return apply();
    }

    //------------------------------------------------------------------------------------------------------------

    public boolean isForQueryPathKey(String node) {

        // The node string is turned into a cached handle type and run through canBeUsedFor.
        // ContextFilter replaces this with an exact key comparison.
        return canBeUsedFor(DataHandleFactory.DataHandleType.getCachedHandleType(node));
    }

    //------------------------------------------------------------------------------------------------------------

    public String createKey() {

        // Only the attribute name is used, so filters on the same attribute with different
        // functions share a key; ContextFilter prefixes its path to this.
        return attribute.getName();
    }

    //------------------------------------------------------------------------------------------------------------
}
