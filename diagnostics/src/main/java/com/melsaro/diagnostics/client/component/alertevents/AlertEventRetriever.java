/*
 * Watches the solution state and, for the first grouping it sees, fetches the available
 * granularities, keeps the first one, and then opens an alert-events query on the probe-group
 * summary under that grouping. Each result set from the query is compared with the previous one.
 * The first set after activation is only stored, and every later event not seen before is turned
 * into a bold-labelled HTML message and posted to the error manager. Shared mutable state is the
 * grouping, the chosen granularity, the active flag and the last event list. Activate may run
 * before a granularity exists, in which case the granularity callback re-runs it once one arrives.
 */
package com.melsaro.diagnostics.client.component.alertevents;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.GetAlertEventsHandle;
import com.melsaro.diagnostics.client.datasource.GranularitiesDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEvent;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import mercury.picocontainer.Startable;

/**
 * A not-user-visible solution element that acts as an Alert Event Watcher.
 * When an alert event is received, it posts it to the error manager.
 */
public class AlertEventRetriever implements SolutionElement, Startable {

    /**
     * Set on the first non-null grouping from the solution state; drives both the granularity
     * lookup and the root data handle built in activate.
     */
    private GroupBy groupBy;
    private final SolutionState solutionState;
    private final DataHandleFactory dataHandleFactory;
    private final ErrorManager errorManager;
    private final IResourceManager resources;
    private final SolutionState.Listener solutionListener;
    /**
     * Pending one-shot listener for the granularity lookup; the callback compares itself against
     * this field, so replacing or clearing the field makes older callbacks inert.
     */
    private DataHandleListener<Set<IGranularityData>> granularitiesListener;
    private static final IResourceManager RESOURCE_MANAGER =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    /**
     * Shared formatter for metric labels, built on the static resource manager rather than on the
     * one passed to the constructor.
     */
    private static final Formatting FORMATTING =
            new Formatting(new PropertiesUtil(), RESOURCE_MANAGER, null);

    // granularity used for the alert events query
    private IGranularityData granularity;
    private GetAlertEventsListener alertEventsListener;
    private GetAlertEventsHandle alertEventsHandle;
    /**
     * Last event list seen by the query; null means the next result is a baseline that posts
     * nothing.
     */
    private List<AlertEvent> alertEventsList;
    /**
     * Records that activate was requested, so the granularity callback can start the query once a
     * granularity becomes available.
     */
    private boolean active = false;

    // Some handy constants for building error messages.
    private static final String LINE_BREAK = "<br>";
    private static final String BOLD = "<b>";
    private static final String UNBOLD = "</b>";
    private static final String SPACE = " ";

    // cached resource manager strings
    private final String noRecentDataStatusString;
    private final String redStatusString;
    private final String noStatusString;
    private final String alertName;
    private final String alertEntity;
    private final String alertTime;
    private final String alertStatus;
    private final String metricLabel;
    private final String thresholdLabel;
    private final String valueLabel;
    private final String recentlyExceededThreshold;

    /**
     * Reads every label once up front and registers with the solution state during construction,
     * so state changes can arrive whether or not start has been called.
     */
    public AlertEventRetriever(SolutionState solutionState,
                               DataHandleFactory factory,
                               ErrorManager errorManager,
                               IResourceManager resourceManager) {
        this.dataHandleFactory = factory;
        this.solutionState = solutionState;
        this.errorManager = errorManager;
        this.resources = resourceManager;

        this.noRecentDataStatusString = resources.getString("status.display_name.no_recent_data");
        this.redStatusString =  resources.getString("status.display_name.red");
        this.noStatusString =  resources.getString("status.display_name.no_status");
        this.alertName = resources.getString("alert_retriever.alert.name");
        this.alertEntity = resources.getString("alert_retriever.alert.entity");
        this.alertTime = resources.getString("alert_retriever.alert.time");
        this.alertStatus = resources.getString("alert_retriever.alert.status");
        this.metricLabel = resources.getString("alert_retriever.alert.metric");
        this.thresholdLabel = resources.getString("alert_retriever.alert.threshold");
        this.valueLabel = resources.getString("alert_retriever.alert.value");
        this.recentlyExceededThreshold =
                resources.getString("alert_retriever.alert.recently_exceeded_threshold");

        solutionListener = createSolutionListener();
    }

    public void start() {
    }

    /**
     * Stopping detaches the query listener and forgets the last event list, so a later activation
     * begins with a fresh silent baseline.
     */
    public void stop() {
        deactivate();
    }

    public void dispose() {
    }

    // We'll gather alert events for only the first granularity.
    public void activate() {
        // The flag is set even when no granularity is known yet; the granularity callback checks
        // it and calls back into this method.
        this.active = true;

        // Only query once a granularity is known.
        if (null != granularity) {
                // The query chain is the root summary for the current grouping, then its
                // probe-group set, then one derived summary whose alert-events handle carries the
                // chosen granularity.
                SummaryDataHandle rootDataHandle =
                        dataHandleFactory.createRootDataHandle(groupBy, null);
                SummarySetDataHandle probeGroupSetHandle = rootDataHandle.drillDown(
                        DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE);
                SummaryDataHandle dataHandle = probeGroupSetHandle.deriveSummaryDataHandle();

                // Each call builds a fresh handle and listener and overwrites the old references,
                // so callers run deactivate first, as the solution listener does, to detach the
                // previous listener.
                this.alertEventsHandle = dataHandle.createGetAlertEventsHandle();
                this.alertEventsHandle.setGranularity(granularity);
                this.alertEventsListener = new GetAlertEventsListener();
                this.alertEventsHandle.addListener(alertEventsListener);
        }
    }

    /**
     * Clears the flag, detaches the current query listener and resets the baseline; both
     * references are null-checked, so it also works when no query was ever opened.
     */
    public void deactivate() {
        this.active = false;

        if ((alertEventsHandle != null) && (alertEventsListener != null)) {
            alertEventsHandle.removeListener(alertEventsListener);
        }

        this.alertEventsHandle = null;
        this.alertEventsListener = null;
        // Dropping the list makes the first result after the next activation a silent baseline, so
        // events already present at that point are not posted again.
        this.alertEventsList = null;
    }

    /**
     * Pass along the alert events that appear to be different than the
     * ones we've already processed.  New alert events are posted to the
     * error manager; the first list received is only recorded.
     *
     * @param newAlertEventsList list of alert events
     */
     private void setAlertEventList(final List<AlertEvent> newAlertEventsList) {
         boolean firstSet = false;

         if (alertEventsList == null) {
             alertEventsList = new ArrayList<AlertEvent>();
             firstSet = true;
         }

         // Captured as final so the anonymous listener below can read it; on the baseline call
         // every added event is ignored.
         final boolean notify = !firstSet;

         // The differ is primed with the previous list before any listener is attached, so that
         // call reports nothing and the second call below reports only the change from old to new.
         final SetDifferenceListenable<AlertEvent> changes =
             new SetDifferenceListenable<AlertEvent>(false);
         changes.listChanged(alertEventsList);

         changes.addListener(new SetListener<AlertEvent>() {
             // Per-call formatter built on the injected resource manager, used for the threshold
             // and value numbers; the shared static one is used only for the metric label.
             private final Formatting formatting =
                 new Formatting(new PropertiesUtil(), resources,
                                Collections.EMPTY_MAP);

             public void added(AlertEvent data) {
                 if (notify) {
                    // Format the timestamp from the data.
                    String date = new Date(data.getTimestamp()).toString();

                    // Get the entity's display name.
                    String entityName = data.getEntityKey().getLast().getDisplayName();

                    // Message layout is name, time, entity and status lines, each a bold label, a
                    // space and the value, separated by line-break tags.
                    StringBuffer alertBuffer = new StringBuffer();
                    alertBuffer.append(BOLD).append(alertName).append(UNBOLD).append(SPACE);
                    alertBuffer.append(data.getAlertName()).append(LINE_BREAK);
                    alertBuffer.append(BOLD).append(alertTime).append(UNBOLD).append(SPACE);
                    alertBuffer.append(date).append(LINE_BREAK);
                    alertBuffer.append(BOLD).append(alertEntity).append(UNBOLD).append(SPACE);
                    alertBuffer.append(entityName).append(LINE_BREAK);
                    alertBuffer.append(BOLD).append(alertStatus).append(UNBOLD).append(SPACE);

                    // Append the specific alert details depending on the
                    // current status.
                    switch (data.getStatus()) {
                        // Status 4 gets the red label plus metric, threshold and value details;
                        // status 1 gets the no-recent-data label; any other status gets the
                        // generic no-status label.
                        case 4:
                            // The alert exceeded the red threshold.
                            alertBuffer.append(redStatusString).append(LINE_BREAK);
                            alertBuffer.append(BOLD).append(metricLabel).append(UNBOLD).append(SPACE);
                            String formattedMetric;
                            // The metric is the AVERAGE metric of the last node in the responsible
                            // metric key, which must be a MetricData or the cast throws; with no
                            // key the metric line is left blank.
                            if (data.getResponsibleMetricKey() != null) {
                                MetricData metricData =
                                        (MetricData) data.getResponsibleMetricKey().getLast();
                                Metric metric = metricData.getMetric(Metric.Type.AVERAGE);
                                formattedMetric = FORMATTING.getMetricLabel(metric);
                            } else {
                                formattedMetric = "";
                            }
                            alertBuffer.append(formattedMetric).append(LINE_BREAK);
                            // Add the threshold value.
                            Metric.Units metricUnits = Metric.Units.get(data.getMetricUnits().getKey());
                            // Units are looked up by the event's unit key and used to format the
                            // threshold; the same units are reused for the measured value below.
                            String formattedThresholdValue =
                                    formatting.promoteValue(metricUnits, data.getThresholdValue(), true);
                            alertBuffer.append(BOLD).append(thresholdLabel).append(UNBOLD);
                            alertBuffer.append(SPACE).append(formattedThresholdValue).append(LINE_BREAK);

                            // If the alert is above the threshold recently, also append
                            // the value at the time of the violation.
                            int percentAsInt = (int) data.getPercentOverThreshold();
                            // The cast truncates toward zero, so 12.9 percent over reports 12,
                            // while 0.7 percent becomes 0 and takes the else branch, which appends
                            // only the recently-exceeded text with no value line.
                            if (percentAsInt > 0) {
                                String formattedMetricValue =
                                        formatting.promoteValue(metricUnits, data.getMetricValue(), true);
                                alertBuffer.append(BOLD).append(valueLabel).append(UNBOLD);
                                alertBuffer.append(SPACE).append(formattedMetricValue).append(LINE_BREAK);
                                alertBuffer.append(resources.getFormattedString(
                                  "alert_retriever.alert.percent_over_threshold",
                                  new String[]{Integer.toString(percentAsInt)}));
                            } else {
                                alertBuffer.append(recentlyExceededThreshold);
                            }
                            break;
                        case 1:
                            alertBuffer.append(noRecentDataStatusString);
                            break;
                        default:
                            alertBuffer.append(noStatusString);
                            break;
                    }

                    // Post the error.
                    errorManager.postError(alertBuffer.toString());
                 }
             }

             public void removed(AlertEvent data) {
                 // do nothing
             }
         });

         // Reports events present in the new list but absent from the previous one; removals reach
         // the listener but are ignored.
         changes.listChanged(newAlertEventsList);
         // The new list becomes the baseline for the next comparison, including after the silent
         // first call.
         alertEventsList = newAlertEventsList;
     }

    /**
     * Creates and listens to a SolutionState Listener.
     *
     * @return the SolutionState Listener.
     */
    private SolutionState.Listener createSolutionListener() {
        // The first non-null grouping starts a granularity lookup without querying yet; every
        // other call tears down the current query and re-queries with the new grouping and the
        // granularity already chosen.
        SolutionState.Listener newSolutionListener = new SolutionState.Listener() {
            public void solutionStateChanged(final IRun run,
                                             final GroupBy groupBy,
                                             final GroupBy.Flavor flavor) {
                // On the first non-null group by, resolve the granularities
                // before querying alert events.
                if ((null != groupBy) && (null == getGroupBy())) {
                    setGroupBy(groupBy);
                    listenForGranularities();
                } else {
                    // Remove the old handle first, then query with the new
                    // group by.
                    deactivate();
                    // A null grouping clears the field, so the next non-null grouping goes through
                    // the granularity lookup again.
                    setGroupBy(groupBy);
                    activate();
                }
            }
        };

        // Registered here, during construction, so the retriever reacts to state changes from the
        // moment it exists.
        solutionState.addListener(newSolutionListener);

        return newSolutionListener;
    }

    private void listenForGranularities() {
        // Builds the lookup for the current grouping; assigning the pending listener field disarms
        // the callback of any earlier lookup.
        GranularitiesDataHandle dataHandle = dataHandleFactory.createGranularityHandle(groupBy);
        granularitiesListener = createGranularitiesListener(dataHandle);
        dataHandle.addListener(granularitiesListener);
    }

    private DataHandleListener<Set<IGranularityData>> createGranularitiesListener(
            final GranularitiesDataHandle dataHandle) {
        DataHandleListener<Set<IGranularityData>> listener =
                new DataHandleListener.Adapter<Set<IGranularityData>>() {
                    public void dataChanged(Set<IGranularityData> granularities, Exception error) {
                        // On error the listener stays attached and waiting; a callback from a
                        // listener that is no longer the pending one is ignored.
                        if ((null == error) && (this == granularitiesListener)) {
                            // Detaching and clearing the field makes the lookup one-shot, so later
                            // updates to the granularity set do not change the chosen granularity.
                            dataHandle.removeListener(granularitiesListener);
                            granularitiesListener = null;

                            // Set first one as default.
                            Object[] grans = granularities.toArray();
                            // Keeps whichever element the set's iteration order yields first.
                            granularity = (IGranularityData) grans[0];
                            // Starts the query only if activate was requested earlier; otherwise a
                            // later activate picks up this granularity.
                            if (active) {
                                activate();
                            }
                        }
                    }
                };

        return listener;
    }

    private GroupBy getGroupBy() {
        return groupBy;
    }

    private void setGroupBy(final GroupBy groupBy) {
        this.groupBy = groupBy;        
    }

    /**
     * Listens to changes in the alert events data that is returned from the server.
     */
    private class GetAlertEventsListener
            extends DataHandleListener.Adapter<AlertEventHolder> {

        /**
         * Constructor.
         */
        public GetAlertEventsListener() {
        }

        /**
         * When data changes, a new set of alert events is returned, which
         * is compared against the events already processed.
         *
         * @param alertEventsHolder the new alert events
         * @param error the error reported by the server, or null
         */
        public void dataChanged(AlertEventHolder alertEventsHolder, Exception error) {
            // Server errors are logged and nothing is posted; a null holder or null set is ignored
            // and leaves the baseline unchanged.
            if (error != null) {
                Loggers.USER_INTERFACE.warning(
                    "Server reports error on attempt to get alert events: " + error);
            } else if (alertEventsHolder != null) {
                Set alertEventSet = alertEventsHolder.getAlertEventSet();
                if (alertEventSet != null) {
                    // The set is copied into a new list, so the stored baseline does not share the
                    // holder's collection.
                    setAlertEventList(new ArrayList(alertEventSet));
                }
            }
        }
    }
}
