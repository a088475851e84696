/*
 * Limits summaries to the hosts that report probe data under a selected probe group. The
 * constructor takes the probe group and probe from one of three kinds of navigation context. It
 * copies the caller's group-by, granularity and time range into a root handle, drills to probe
 * groups filtered by name, then drills to probes with a probe filter. Activation, granularity,
 * probe group and zoom changes each rebuild the probe handle and may attach a listener. That
 * listener refills hostList and fires filterChanged, and contains answers from hostList once data
 * has arrived.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterHelper;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.datasource.builder.Function;
import com.melsaro.diagnostics.client.datasource.builder.FunctionFactory;
import com.melsaro.diagnostics.client.feature.FeatureDataContext;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.ProbeGroupNavigationContext;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class QueryingHostsFilter extends HostsFilter implements DiagnosticsFilter {

    /**
     * Filter applied when drilling down to probes. It is built once in the
     * constructor from the navigation context.
     */
    private final FilterSet probeFilterSet;

    /**
     * Data handle for the selected probe group.
     */
    private final SummaryDataHandle probeGroupSummaryDataHandle;

    /**
     * Recreated whenever the probe group, granularity or zoom range changes.
     */
    private SummarySetDataHandle probeSummarySetDataHandle;


    /**
     * The listener attached to the current probeSummarySetDataHandle, or null. It must be detached
     * from the old handle before that handle is replaced, or the stale handle's callbacks would
     * still clear hostList and fire events.
     */
    private DataHandleListener<Set<Summary>> probeDataHandleListener;

    private final DiagnosticsFeatureState featureState;

    /**
     * Events reach the listeners registered through addListener via getInputListener().
     */
    @SuppressWarnings(value = "unchecked")
    private final transient SwingEventListenable<Listener> eventManager =
            new SwingEventListenable<Listener>(Listener.class, 0);

    /**
     * True between activateFilter and deactivateFilter; zoomActivated also clears it, so after a
     * zoom nothing listens until activateFilter runs again.
     */
    private boolean isActive;

    private ProbeGroupData currentProbeGroup;
    /**
     * Set only from a BACNavigationContext. Both names are nulled on the first match in received
     * data, which turns off matching in later callbacks; probeFilterSet, already built from the
     * name, is unchanged.
     */
    private String BACProbeName;
    private String BACProbeGroupName;
    /**
     * Set on the first callback without an error and never reset, which switches contains from the
     * graph lookup to hostList.
     */
    private boolean dataReceived;

    /**
     * BAC contexts supply names, probe group contexts supply the group and possibly a selected
     * probe, and any other context looks both up in the feature data context's node list. No
     * listener is attached here, so no data arrives before activation or a zoom or update call.
     */
    public QueryingHostsFilter(DataHandleFactory dataHandleFactory, SummaryDataHandle dataHandle, NavigationContext navigationContext, DiagnosticsFeatureState featureState) {
        this.featureState = featureState;
        ProbeData probeData = null;
        isActive = false;

        if (navigationContext instanceof BACNavigationContext) {
            BACProbeGroupName = ((BACNavigationContext) navigationContext).getProbeGroupName();
            BACProbeName = ((BACNavigationContext) navigationContext).getProbeName();
        } else if (navigationContext instanceof ProbeGroupNavigationContext) {
            currentProbeGroup = ((ProbeGroupNavigationContext) navigationContext).getProbeGroup();
            if (navigationContext.getSelectedData() instanceof ProbeData) {
                probeData = (ProbeData) navigationContext.getSelectedData();
            }
        } else {
            FeatureDataContext dataContext = featureState.getFeatureDataContext();
            currentProbeGroup = EntityKeyHelper.getDataOfType(ProbeGroupData.class, dataContext.getNodeDataList());
            probeData = EntityKeyHelper.getDataOfType(ProbeData.class, dataContext.getNodeDataList());
        }

        // The root handle copies the caller's group-by, granularity and start and end times, so
        // both drilldowns query the same window.
        SummaryDataHandle rootDataHandle = dataHandleFactory.createRootDataHandle(dataHandle.getGroupBy(),
                dataHandle.getGranularity());
        rootDataHandle.setStartTime(dataHandle.getStartTime());
        rootDataHandle.setEndTime(dataHandle.getEndTime());

        // drilldown to probe groups, part of path of probes to traverse.
        SummarySetDataHandle probeGroupSummarySetDataHandle =
                rootDataHandle.drillDown(DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);

        // filter to selected probe group
        FilterSet filterSet;
        // A BAC group name takes precedence over the resolved probe group; with neither, the empty
        // filter set leaves probe groups unrestricted.
        if (BACProbeGroupName != null) {
            filterSet = FilterSet.createFilterSet(FilterHelper.convertToEqualsFilter("name", BACProbeGroupName));
        } else if (currentProbeGroup != null && currentProbeGroup.getName() != null) {
            filterSet = FilterSet.createFilterSet(FilterHelper.convertToEqualsFilter("name", currentProbeGroup.getName()));
        } else {
            filterSet = FilterSet.EMPTY_FILTER_SET;
        }

        probeGroupSummaryDataHandle = probeGroupSummarySetDataHandle.deriveSummaryDataHandle(filterSet);

        // Order of precedence: an equals filter on the BAC probe name, then the selected probe's
        // identifying query properties, else no probe restriction.
        if (BACProbeName != null) {
            // restrict probes to the one named by the BAC context
            Attribute attr = new Attribute("name", BACProbeName);
            Function equality = FunctionFactory.getEqualsInstance();
            probeFilterSet = FilterSet.createFilterSet(new Filter(attr, equality));
        } else if (probeData != null) {
            Properties identifyingQueryProperties = probeData.getIdentifyingQueryProperties();
            probeFilterSet = FilterSet.createFilterSet(identifyingQueryProperties);
        } else {
            probeFilterSet = FilterSet.EMPTY_FILTER_SET;
        }

        // This handle has no listener and no probe group or granularity set. Every path that
        // attaches a listener first replaces it through recreateProbeSummarySetDataHandle.
        probeSummarySetDataHandle = probeGroupSummaryDataHandle.drillDown(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE, probeFilterSet);
    }

    /**
     * Convenience constructor for when we know the ProbeGroup
     */
    public QueryingHostsFilter(DataHandleFactory dataHandleFactory, SummaryDataHandle dataHandle, NavigationContext navigationContext, DiagnosticsFeatureState featureState, ProbeGroupData probeGroup) {
        this(dataHandleFactory, dataHandle, navigationContext, featureState);
        // Assigned after the delegated constructor has built both filter sets, so it only reaches
        // handles recreated later through setProbeGroup, not the name filter.
        this.currentProbeGroup = probeGroup;
    }


    public void addListener(Listener listener) {
        eventManager.addListener(listener);
    }

    public void removeListener(Listener listener) {
        eventManager.removeListener(listener);
    }

    protected String getMetaName() {
        return "QueryingHosts";
    }

    /**
     * Recreates the probe summary set data handle. This happens when the
     * filter is reactivated, when the granularity changes, when the probe
     * group is updated and when the zoom range changes.
     */
    private void recreateProbeSummarySetDataHandle() {
        // remove the listener from the old handle
        if (probeDataHandleListener != null) {
            // Detach before replacing the handle so only the new handle can update hostList.
            probeSummarySetDataHandle.removeListener(probeDataHandleListener);
            probeDataHandleListener = null;
        }

        // drilldown to probes, using filter
        probeSummarySetDataHandle =
                probeGroupSummaryDataHandle.drillDown(DataHandleFactory.DataHandleType.PROBES_DATA_HANDLE_TYPE, probeFilterSet);
        // Each new handle takes the current probe group and the feature state's granularity.
        probeSummarySetDataHandle.setProbeGroup(currentProbeGroup);
        probeSummarySetDataHandle.setGranularity(featureState.getGranularity());
    }

    /**
     * Attaches only while zooming or active; otherwise the probe handle stays without a listener,
     * because recreation has already cleared it.
     */
    private void createAndAddProbeSummarySetDataHandleListener(boolean zooming) {
        // only listen while zooming or active
        if (zooming || isActive) {
            // Normally already null, since every caller recreates the handle first, which detaches
            // it.
            if (probeDataHandleListener != null) {
                probeSummarySetDataHandle.removeListener(probeDataHandleListener);
            }
            probeDataHandleListener = createProbeSummarySetDataHandleListener(zooming);
            if (null != probeDataHandleListener) {
                probeSummarySetDataHandle.addListener(probeDataHandleListener);
            }
        }
    }

    /**
     * The captured zooming flag makes the listener one-shot (zoom) or persistent (active).
     */
    private DataHandleListener<Set<Summary>> createProbeSummarySetDataHandleListener(final boolean zooming) {

        DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>() {
            public void dataChanged(Set<Summary> summaries, Exception error) {

                // In zoom mode the listener removes itself on its first callback. The identity
                // check keeps an older listener from clearing the field for its replacement.
                if (zooming && this == probeDataHandleListener) {
                    // If we are zooming, we only get the data once, remove the listener now
                    probeSummarySetDataHandle.removeListener(probeDataHandleListener);
                    probeDataHandleListener = null;
                }

                // On error hostList and listeners are left as they were. In zoom mode the listener
                // has already been removed, so a failed zoom query brings no further updates.
                if (null != error) {
                    return;
                }

                dataReceived = true;

                List<Summary> probeSummaries = new ArrayList<Summary>(summaries);

                // BAC optimizations
                if (BACProbeName != null || BACProbeGroupName != null) {
                    boolean foundProbeGroup = false;
                    for (Summary summary : summaries) {
                        // The inner break only leaves the path loop, so this flag ends the scan
                        // over summaries after the first match.
                        if (foundProbeGroup) break;
                        for (INodeData data : summary.getPath()) {
                            if (data instanceof ProbeGroupData) {
                                ProbeGroupData pgData = (ProbeGroupData) data;
                                String pgDisplayName = pgData.getDisplayName();
                                String probeDisplayName = summary.getUniqueKey().getLast().getDisplayName();
                                if ((pgDisplayName != null && pgDisplayName.equals(BACProbeGroupName)) ||
                                        (probeDisplayName != null && probeDisplayName.equals(BACProbeName))) {
                                    // match was found, stop looking
                                    BACProbeName = null;
                                    // Clearing both names means at most one match is ever applied.
                                    BACProbeGroupName = null;
                                    featureState.setProbeGroup(pgData);
                                    foundProbeGroup = true;
                                    break;
                                }
                            }
                        }
                    }

                }

                // Add all the resources that are in the new set.
                hostList.clear();
                // The host list is cleared and refilled from the whole summary set, with or
                // without a BAC match, so hosts missing from the new result drop out.
                updateHostList(probeSummaries);

                // fire event
                eventManager.getInputListener().filterChanged();
            }
        };

        return listener;
    }

    /**
     * Before any data arrives, membership falls back to whether the summary's unique key is on the
     * graph; afterwards its aggregation key is looked up in hostList.
     */
    public boolean contains(Summary summary) {
        if (dataReceived) {
            return hostList.contains(summary.getData().getAggregationKey());
        }

        return featureState.isOnGraph(summary.getUniqueKey());
    }

    /**
     * Activates the filter and starts listening for probe data.
     */
    public void activateFilter() {
        // Repeated calls do nothing; the first one rebuilds the handle and attaches a persistent
        // listener.
        if (!isActive) {
            isActive = true;
            reactivate(false);
        }
    }

    /**
     * Only detaches the listener; the next activation builds a fresh handle anyway.
     */
    public void deactivateFilter() {
        if (isActive) {
            isActive = false;
            if (probeDataHandleListener != null) {
                probeSummarySetDataHandle.removeListener(probeDataHandleListener);
                probeDataHandleListener = null;
            }
        }
    }

    /**
     * Disposal only deactivates.
     */
    public void disposeFilter() {
        deactivateFilter();
    }


    /**
     * Rejects null before touching any state. The listener is reattached only if zoomed or active.
     */
    public void updateProbeGroup(ProbeGroupData probeGroup, boolean isZoomed) {
        if (probeGroup == null) {
            throw new IllegalArgumentException("The probe group must not be null");
        }

        currentProbeGroup = probeGroup;
        recreateProbeSummarySetDataHandle();
        createAndAddProbeSummarySetDataHandleListener(isZoomed);
    }


    public void updateGranularity(IGranularityData granularity) {
        // The new handle takes its granularity from the feature state.
        recreateProbeSummarySetDataHandle();// gets the data set for this dimension

        boolean isZoomed = featureState.isZoomed();

        // When not zoomed, start and end are cleared on both handles, so queries are not bound to
        // a previous range; when zoomed they are kept.
        if (!isZoomed) {
            probeGroupSummaryDataHandle.setStartTime(null);
            probeGroupSummaryDataHandle.setEndTime(null);
            probeSummarySetDataHandle.setStartTime(null);
            probeSummarySetDataHandle.setEndTime(null);
        }
        createAndAddProbeSummarySetDataHandleListener(isZoomed);
    }

    /**
     * Clearing isActive first turns reactivation into a one-shot zoom fetch, and a later
     * activateFilter is not skipped by its guard.
     */
    public void zoomActivated() {
        isActive = false;
        reactivate(true);
    }

    /**
     * Times are passed as decimal strings; start 1500 becomes "1500". The listener is always
     * one-shot here.
     */
    public void updateZoomed(long start, long end) {
        recreateProbeSummarySetDataHandle();
        String startTime = String.valueOf(start);
        String endTime = String.valueOf(end);
        probeSummarySetDataHandle.setStartTime(startTime);
        probeSummarySetDataHandle.setEndTime(endTime);
        createAndAddProbeSummarySetDataHandleListener(true);
    }

    /**
     * Shared by activateFilter and zoomActivated: a fresh probe handle, then a listener in the
     * given mode.
     */
    private void reactivate(boolean zooming) {

        // this gets the set of data for this dimension
        recreateProbeSummarySetDataHandle();
        createAndAddProbeSummarySetDataHandleListener(zooming);
    }

    /**
     * filterChanged fires only after a callback without an error, once hostList has been rebuilt.
     */
    public static interface Listener {
        /**
         * Called when the probe summaries have been refreshed.
         */
        public void filterChanged();
    }
}
