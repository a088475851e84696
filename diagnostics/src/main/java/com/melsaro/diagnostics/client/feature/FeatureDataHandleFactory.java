/*
 * Builds the SummaryDataHandle for a feature that is about to show a given Target. With no parent
 * feature it reads the handle from configuration; otherwise it drills from the parent's handle,
 * selection and granularity. createFeatureDataHandle picks one case from the navigation context
 * type and the parent and target, then delegates to helpers. drillSideways and
 * createProbeGroupSummaryDataHandle start from a probe-group handle filtered by the selected
 * entity, createChildDataHandle drills from the parent's own handle, and
 * createFeatureRootDataHandle consults the ConfigReader. All paths but the copy of the parent's
 * handle finish by taking the time range of a TimeRangeContext, if it has one.
 */
package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterHelper;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.datasource.builder.Function;
import com.melsaro.diagnostics.client.datasource.builder.FunctionFactory;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.LRNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.ProbeGroupNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.TimeRangeContext;
import com.melsaro.diagnostics.client.xml.ConfigReader;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.io.INodeArcData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.LinkedList;
import java.util.List;

public class FeatureDataHandleFactory extends DataHandleFactory {
    /**
     * Queried for its group-by each time a root handle is created, so every root handle built here
     * uses the group-by current at that moment.
     */
    private final SolutionState solutionState;

    public FeatureDataHandleFactory(DataSource dataSource, SolutionState solutionState) {
        super(dataSource);
        this.solutionState = solutionState;
    }

    /**
     * Takes a {@link Feature} and the move target, then creates the new handle.
     * @param reader configuration giving the feature data handles
     * @param parentFeature existing feature or null
     * @param target Target to create
     * @param context The context of the viewpoint
     * @return new data handle or reused (if parentFeature was the same)
     */
    public SummaryDataHandle createFeatureDataHandle(final ConfigReader reader, final Feature parentFeature, final Target target, final NavigationContext context) {
        // One equals function shared by every attribute filter built in this method, so each of
        // them matches by equality.
        Function equals = FunctionFactory.getEqualsInstance();
        SummaryDataHandle dataHandle;

        // With no parent there is nothing to drill from, so the configured or root handle is used
        // without granularity, and the context type is not looked at.
        if (parentFeature == null) {
            dataHandle = createFeatureRootDataHandle(reader, target, null);
        } else if (context instanceof BACNavigationContext) {
            // Starting from BAC
            if (target.equals(Target.HOSTS) || target.equals(Target.TRANSACTIONS)) {
                // BAC Transactions, Hosts go into the root handle
                dataHandle = createRootDataHandle(solutionState.getGroupBy(), null);
            } else {
                // Targets other than hosts and transactions narrow the root handle by the BAC
                // transaction list, or else by probe group and probe.
                BACNavigationContext navBAC = (BACNavigationContext) context;
                dataHandle = createRootDataHandle(solutionState.getGroupBy(), null);
                List transactions = navBAC.getTransactionList();

                // Only a list of exactly one transaction gives a transactions handle filtered on
                // name and profileName; an empty list or several transactions take the probe-group
                // path below instead.
                if (transactions.size() == 1) {
                    // Exactly one transaction: filter by its name and profile
                    SummarySetDataHandle transactionSetHandle = dataHandle.drillDown(DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE);
                    BACNavigationContext.Transaction transaction = (BACNavigationContext.Transaction) transactions.get(0);
                    FilterSet filterSet = FilterSet.createFilterSet(
                            new Filter(new Attribute("name", transaction.getName()), equals),
                            new Filter(new Attribute("profileName", transaction.getProfile()), equals)
                    );
                    dataHandle = transactionSetHandle.deriveSummaryDataHandle(filterSet);
                } else {
                    // The probe-group level is filtered on name when the context knows a group
                    // name; with no name, all probe groups are used.
                    SummarySetDataHandle probeGroupSetHandle = dataHandle.drillDown(DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);
                    // Filter by probe group only when a probe group name is known
                    if (navBAC.getProbeGroupName() != null) {
                        FilterSet filterSet = FilterSet.createFilterSet(new Filter(new Attribute("name", navBAC.getProbeGroupName()), equals));
                        dataHandle = probeGroupSetHandle.deriveSummaryDataHandle(filterSet);
                    } else {
                        dataHandle = probeGroupSetHandle.deriveSummaryDataHandle();
                    }
                    // Virtual machine vs probes
                    if (target.equals(Target.VIRTUAL_MACHINES)) {
                        // That's it; the probe group handle is used as is.
                    } else {
                        // Both probe name and host name are needed to pick one probe. If either is
                        // null, a server-request target gets all probes of the group, and any
                        // other target keeps the probe-group handle.
                        if (navBAC.getProbeName() != null && navBAC.getHostName() != null) {
                            // Filter by probe when the probe and host names are known
                            SummarySetDataHandle ssdh = dataHandle.drillDown(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE);
                            FilterSet filterSet = FilterSet.createFilterSet(
                                    new Filter(new Attribute("name", navBAC.getProbeName()), equals),
                                    new Filter(new Attribute("hostName", navBAC.getHostName()), equals)
                            );
                            dataHandle = ssdh.deriveSummaryDataHandle(filterSet);
                        } else if (target.isServerRequest()) {
                            SummarySetDataHandle ssdh = dataHandle.drillDown(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE);
                            dataHandle = ssdh.deriveSummaryDataHandle();
                        }
                    }
                }
            }
        } else if (context instanceof LRNavigationContext) {
            // Any LR context gets the plain root handle, whatever the target, with no granularity.
            dataHandle = createRootDataHandle(solutionState.getGroupBy(), null);
        } else if (parentFeature.getTarget().equals(Target.HEAT_CHART) ||
                parentFeature.getTarget().equals(Target.ORACLE_HEAT_CHART) ||
                parentFeature.getTarget().equals(Target.METADATA_MANAGEMENT_SCREEN) ||
                parentFeature.getTarget().equals(Target.ALERT_EVENTS_SCREEN)) {
            // The parent state must be a DiagnosticsFeatureState with a selection, because the
            // selected entity's unique key decides every branch below.
            DiagnosticsFeatureState parentFeatureState = (DiagnosticsFeatureState) parentFeature.getFeatureState();
            EntityKey uniqueKey = parentFeatureState.getSelected().getUniqueKey();

            if (target.equals(Target.HOSTS)) {
                dataHandle = createRootDataHandle(solutionState.getGroupBy(), parentFeatureState.getGranularity());
            } else if (target.isProbe()) { // Probe group down to probe
                dataHandle = createProbeGroupSummaryDataHandle(parentFeatureState, context, uniqueKey);
            } else if (target.equals(Target.SERVER_REQUESTS) && uniqueKey.getLast() instanceof FragmentArcData) {
                // A selected outbound call on one of these screens leads to server requests by
                // filtering the probes level on the call's endpoint.
                dataHandle = drillSideways(parentFeature, context, ProbeArcData.class, DataHandleType.PROBES_DATA_HANDLE_TYPE);
            } else {
                SummaryDataHandle rootDataHandle = createRootDataHandle(solutionState.getGroupBy(), parentFeatureState.getGranularity());
                if (uniqueKey.getLast() instanceof FragmentData && target.isServerRequest()) {
                    // Fragment down to probes
                    //  must trim off the FragmentData since we have no data type for that
                    LinkedList nodeDataPath = new LinkedList(uniqueKey.getNodeDataPath());
                    // The trimmed path identifies the parent level to drill from.
                    nodeDataPath.removeLast();
                    // For example, a key of three nodes ending in a fragment becomes a key of its
                    // first two, and the probes level is derived under that shorter key.
                    EntityKey newKey = new NodeDataPathKey(nodeDataPath);
                    dataHandle = rootDataHandle.drillDownAndDerive(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE, newKey);
                } else if (uniqueKey.getLast() instanceof SqlStatementData && target.equals(Target.SQL_SCREEN)) {
                    // SQL Statement down to the SQL screen
                    //  must trim off the SqlStatementData
                    LinkedList nodeDataPath = new LinkedList(uniqueKey.getNodeDataPath());
                    nodeDataPath.removeLast();
                    EntityKey newKey = new NodeDataPathKey(nodeDataPath);
                    // The trimmed key is drilled to the probe arcs level, which holds the SQL
                    // statement's parent entries.
                    dataHandle = rootDataHandle.drillDownAndDerive(DataHandleFactory.DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE, newKey);
                } else if (uniqueKey.getLast() instanceof FragmentArcData && target.equals(Target.OUTBOUND_CALLS)) {
                    // Outbound calls down to child outbound calls
                    //  must trim off the FragmentArcData
                    LinkedList nodeDataPath = new LinkedList(uniqueKey.getNodeDataPath());
                    nodeDataPath.removeLast();
                    EntityKey newKey = new NodeDataPathKey(nodeDataPath);
                    dataHandle = rootDataHandle.drillDownAndDerive(DataHandleFactory.DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE, newKey);
                } else {
                    // Any other selection derives a probe-group handle from the full key. Only a
                    // ProbeGroupData selection with a server-request target drills one level
                    // further, to all probes of that group.
                    dataHandle = rootDataHandle.drillDownAndDerive(DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE, uniqueKey);

                    if (uniqueKey.getLast() instanceof ProbeGroupData && target.isServerRequest()) {
                        // Probe group down to probes
                        SummarySetDataHandle ssdh = dataHandle.drillDown(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE);
                        dataHandle = ssdh.deriveSummaryDataHandle();
                    }
                }
            }
        } else if (parentFeature.getTarget().equals(Target.HOSTS) || target.equals(Target.HOSTS)) {
            // Hosts down to VM or whatever
            DiagnosticsFeatureState parentFeatureState = (DiagnosticsFeatureState) parentFeature.getFeatureState();
            // Hosts as parent or as target: the configured or root handle at the parent's
            // granularity is used, and the parent's time window is copied after the granularity
            // check.
            dataHandle = createFeatureRootDataHandle(reader, target, parentFeatureState.getGranularity());
            // A null granularity here is rejected whichever way the handle was built, whether
            // configured or created from the parent's granularity.
            if (null == dataHandle.getGranularity()) {
                throw new IllegalStateException("The root data handle does not contain a granularity");
            }
            SummaryDataHandle parentHandle = parentFeature.getDataHandle();
            dataHandle.setStartTime(parentHandle.getStartTime());
            dataHandle.setEndTime(parentHandle.getEndTime());
        } else if (target.equals(parentFeature.getTarget()) && !target.isLayers() || (target.isProbe() && parentFeature.getTarget().isProbe())) {

            // Same non-layers target as the parent, or probe to probe: the parent's handle is
            // copied. Because && binds tighter than ||, the probe-to-probe case also applies to
            // layers targets.
            SummaryDataHandle newHandle = new SummaryDataHandle(parentFeature.getDataHandle(), null);

            FeatureState fs = parentFeature.getFeatureState();
            if (fs instanceof DiagnosticsFeatureState) {
                DiagnosticsFeatureState dfs = (DiagnosticsFeatureState) fs;
                // Takes the parent's current granularity. If the parent state is of another type,
                // the copy is left as the constructor made it.
                newHandle.setGranularity(dfs.getGranularity());
            }
            // Returns before the time-range step at the end, so a TimeRangeContext never changes a
            // handle copied from the parent.
            return newHandle;
        } else if (parentFeature.getTarget().isServerRequest() && target.equals(Target.OUTBOUND_CALLS)) {
            // Probe (server request) -> Outbound Calls
            dataHandle = drillSideways(parentFeature, context, ProbeData.class, DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE);
        } else if ((parentFeature.getTarget().equals(Target.OUTBOUND_CALLS) || parentFeature.getTarget().equals(Target.OUTBOUND_WEB_SERVICES)) && target.equals(Target.SERVER_REQUESTS)) {
            // Outbound Call/Web Service -> Server Request
            dataHandle = drillSideways(parentFeature, context, ProbeArcData.class, DataHandleType.PROBES_DATA_HANDLE_TYPE);
        } else {
            // Every case not matched above drills from the parent's own handle and selection.
            dataHandle = createChildDataHandle(parentFeature, target);
        }

        // Apply the time range of the navigation context, if any
        if (context instanceof TimeRangeContext && ((TimeRangeContext) context).hasTimeRange()) {
            // Start and end are stored as strings. They replace any time window copied from the
            // parent earlier, including the one set in drillSideways.
            dataHandle.setStartTime(String.valueOf(((TimeRangeContext) context).getStart()));
            dataHandle.setEndTime(String.valueOf(((TimeRangeContext) context).getEnd()));
        }

        return dataHandle;
    }

    /**
     * Moves across to a related level under the same probe group. The entity of sourceClass in the
     * parent's selected key becomes a filter on the targetType level. An arc gives its endpoint's
     * identifying properties, another node gives sourceId equal to its local key, and no match
     * gives the empty filter set, which covers the whole level.
     */
    private SummaryDataHandle drillSideways(Feature parentFeature, NavigationContext context, Class<? extends INodeData> sourceClass, DataHandleType targetType) {
        DiagnosticsFeatureState parentFeatureState = (DiagnosticsFeatureState) parentFeature.getFeatureState();
        EntityKey uniqueKey = null;

        if (null != parentFeatureState.getSelected()) {
            uniqueKey = parentFeatureState.getSelected().getUniqueKey();
        }

        // Create a handle to get to the probe group
        SummaryDataHandle probeGroupHandle = createProbeGroupSummaryDataHandle(parentFeatureState, context, uniqueKey);
        // Find the object we clicked on
        INodeData data = EntityKeyHelper.getDataOfType(sourceClass, uniqueKey);
        FilterSet filterSet;
        if (data instanceof INodeArcData) {
            filterSet = FilterSet.createFilterSet(((INodeArcData) data).getIdentifyingQueryPropertiesForEndpoint());
        } else if (data != null) {
            filterSet = FilterSet.createFilterSet(FilterHelper.convertToEqualsFilter("sourceId", data.getLocalKey()));
        } else {
            filterSet = FilterSet.EMPTY_FILTER_SET;
        }
        SummarySetDataHandle summarySetDataHandle = probeGroupHandle.drillDown(targetType);
        SummaryDataHandle dataHandle = summarySetDataHandle.deriveSummaryDataHandle(filterSet);
        // When the selected leaf is a DistributedNodeData, its distributed source becomes the
        // handle's local server id.
        if (uniqueKey != null && uniqueKey.getLast() instanceof DistributedNodeData) {
            DistributedNodeData dnd = (DistributedNodeData) uniqueKey.getLast();
            dataHandle.setLocalServerId(dnd.getDistributedSource());
        }
        // The parent handle's start and end are copied last, so the sideways handle covers the
        // parent's time window.
        dataHandle.setStartTime(parentFeature.getDataHandle().getStartTime());
        dataHandle.setEndTime(parentFeature.getDataHandle().getEndTime());
        return dataHandle;
    }

    /**
     * Builds a root handle at the parent's granularity and drills it to probe groups. A
     * ProbeGroupNavigationContext names the group directly; otherwise the ProbeGroupData found in
     * the key is used as the filter, and a key without one gives the empty filter set.
     */
    private SummaryDataHandle createProbeGroupSummaryDataHandle(DiagnosticsFeatureState parentFeatureState, NavigationContext context, EntityKey uniqueKey) {
        SummaryDataHandle rootDataHandle = createRootDataHandle(solutionState.getGroupBy(), parentFeatureState.getGranularity());
        SummarySetDataHandle probeGroupSetHandle = rootDataHandle.drillDown(DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);
        FilterSet filterSet;
        if (context instanceof ProbeGroupNavigationContext) {
            ProbeGroupData probeGroupData = ((ProbeGroupNavigationContext) context).getProbeGroup();
            filterSet = FilterSet.createFilterSet(probeGroupData);
        } else {
            filterSet = getFilterHolderForClassFromKey(ProbeGroupData.class, uniqueKey);
        }
        return probeGroupSetHandle.deriveSummaryDataHandle(filterSet);
    }

    /**
     * Finds the entry of type clazz in the key and filters by it. When the key holds no such
     * entry, the empty filter set is returned instead.
     */
    private FilterSet getFilterHolderForClassFromKey(Class<? extends INodeData> clazz, EntityKey key) {
        INodeData data = EntityKeyHelper.getDataOfType(clazz, key);
        FilterSet filterSet;
        if (data != null) {
            filterSet = FilterSet.createFilterSet(data);
        } else {
            filterSet = FilterSet.EMPTY_FILTER_SET;
        }
        return filterSet;
    }

    /**
     * Drills the parent's handle by the query type its state reports, then derives the handle for
     * the selected summary key. With no selection, it derives with a null key.
     */
    private SummaryDataHandle createChildDataHandle(final Feature parentFeature, final Target target) {
        SummaryDataHandle parentHandle = parentFeature.getDataHandle();

        // Both the query type and the selection come from a DiagnosticsFeatureState, so any other
        // state type is refused here.
        if (!(parentFeature.getFeatureState() instanceof DiagnosticsFeatureState)) {
            throw new IllegalStateException("You can't drill down if you don't have a record to drill down from!");
        }
        DiagnosticsFeatureState parentFeatureState = (DiagnosticsFeatureState) parentFeature.getFeatureState();
        DataHandleType queryType = parentFeatureState.getQueryType();
        SummarySetDataHandle ssdh = parentHandle.drillDown(queryType);

        EntityKey parentSelected = null;
        SummaryDataHandle dataHandle;
        if (null != parentFeatureState.getSelected()) {
            parentSelected = parentFeatureState.getSelected().getUniqueKey();
            dataHandle = ssdh.deriveSummaryDataHandleFromSummaryKey(parentSelected);
        } else {
            dataHandle = ssdh.deriveSummaryDataHandleFromSummaryKey(null);
        }

        // Transaction -> Server Requests through its probe groups and probes
        if (parentSelected != null && parentSelected.getLast() instanceof TxnData && target.isServerRequest()) {
            // The selected transaction node is passed with an empty filter set at both the
            // probe-group step and the probes step, so the server-request handle is derived for
            // that transaction.
            SummarySetDataHandle probeGroupSetHandle = dataHandle.drillDown(DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);
            SummaryDataHandle probeGroupHandle = probeGroupSetHandle.deriveSummaryDataHandle(FilterSet.EMPTY_FILTER_SET, parentSelected.getLast());
            SummarySetDataHandle probeSetHandle = probeGroupHandle.drillDown(DataHandleType.PROBES_DATA_HANDLE_TYPE);
            dataHandle = probeSetHandle.deriveSummaryDataHandle(FilterSet.EMPTY_FILTER_SET, parentSelected.getLast());
        }

        // Applied last, so the handle from the transaction branch also gets the parent's
        // granularity.
        dataHandle.setGranularity(parentFeatureState.getGranularity());
        return dataHandle;
    }

    /**
     * Returns the {@link SummaryDataHandle} configured for the target in the {@link ConfigReader}.
     *
     * If no handle is configured for the target, a root handle is created and the
     * configured default data handle, if any, is applied to it.
     *
     * @param reader configuration giving the feature data handles
     * @param target target whose data handle is wanted
     * @param granularity granularity of a newly created root handle
     * @return the data handle for the target
     */
    private SummaryDataHandle createFeatureRootDataHandle(final ConfigReader reader, final Target target, final IGranularityData granularity) {
        // Looked up by the target's string form. A configured query replaces the root handle
        // entirely, so the granularity argument is not used on that path.
        String dataHandleQuery = reader.getFeatureDataHandle(target.toString());
        SummaryDataHandle dataHandle;
        if (null != dataHandleQuery) {
            dataHandle = recreateDataHandle(dataHandleQuery, solutionState.getGroupBy());
        } else {
            dataHandle = createRootDataHandle(solutionState.getGroupBy(), granularity);
            String defaultQuery = reader.getFeatureDefaultDataHandle(target.toString());
            // A default resolves the cached handle type for the query name and adds any configured
            // action params to the root before drilling. The root is then drilled and derived with
            // a null filter set and a null node.
            if (null != defaultQuery) {
                DataHandleType defaultType = DataHandleType.getCachedHandleType(defaultQuery);
                String defaultParamString = reader.getFeatureDefaultDataHandleActionParams(target.toString());
                if (null != defaultParamString) {
                    dataHandle.addOtherActionParams(defaultParamString);
                }
                SummarySetDataHandle ssdh = dataHandle.drillDown(defaultType);
                dataHandle = ssdh.deriveSummaryDataHandle(null, null);
            }
        }
        return dataHandle;
    }
}
