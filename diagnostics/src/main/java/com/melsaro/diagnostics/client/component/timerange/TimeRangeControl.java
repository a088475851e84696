/*
 * Controls a time-range view. It requests the available granularities once through a data handle,
 * sorts them by duration, shows them or a filtered subset in the view and settles on one in the
 * feature state. The listener made in the constructor detaches itself on its first error-free
 * delivery, so later deliveries do nothing. The granularity comes from the feature state's zoom
 * bounds, then a navigation-context duration, then the preferred-granularity property. When a run
 * is stopping or stopped with an end time, both view clicks and solution-state changes zoom the
 * view to the end of the run.
 */
package com.melsaro.diagnostics.client.component.timerange;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.GranularitiesDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.TimeRangeContext;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class TimeRangeControl<VIEW extends TimeRangeView, STATE extends DiagnosticsFeatureState, PROPS extends TimeRangeProperties>
        extends AbstractComponentControl<VIEW, STATE, PROPS> {
    /**
     * This equals 300000. In grouped mode 1, setViewGranularities always keeps granularities at or
     * below this value, whatever the run duration.
     */
    private static final long SMALLEST_GRANULARITY_DURATION_MICROSECONDS = 30L * 10L * 1000L;
    /**
     * Stays non-null only until the first error-free delivery. The listener compares itself to
     * this field so that it acts only once.
     */
    private DataHandleListener<Set<IGranularityData>> granularitiesListener;

    /**
     * Sorted by ascending duration, with Long.MAX_VALUE entries last. Index order drives the
     * smallest-fit search and the neighbour lookups in getPreviousGranularity and
     * getNextGranularity.
     */
    private final List<IGranularityData> granularitiesList;

    final SolutionState solutionState;
    /**
     * This listener is removed by the solution-state callback once the feature state is zoomed.
     */
    SolutionState.Listener solutionStateListener;

    /**
     * Holds the last run reported by the solution-state listener. It is null before that, and
     * every end-of-run zoom checks it first.
     */
    IRun currentRun;

    public TimeRangeControl(PROPS componentProperties, STATE featureState, VIEW view,
                            IResourceManager resourceManager, DataHandleFactory dataHandleFactory, NavigationContext navigationContext,
                            SolutionState solutionState) {
        super(componentProperties, featureState, view, resourceManager, navigationContext);

        // The handle is built for the group-by current at construction time, so solutionState must
        // be non-null here.
        final GranularitiesDataHandle dataHandle = dataHandleFactory.createGranularityHandle(solutionState.getGroupBy());
        granularitiesList = new ArrayList<IGranularityData>();
        granularitiesListener = createGranularitiesListener(dataHandle);
        // From here on, granularities arrive only through this listener, which hands them to
        // setGranularities.
        dataHandle.addListener(granularitiesListener);
        this.solutionState = solutionState;
    }

    protected void build() {
        view.build();
    }

    protected String getMetaName() {
        return "TimeRange";
    }

    /**
     * Feature-state changes are handled by a TimeRangeControlClosure that holds this control.
     */
    protected FeatureState.Listener createFeatureStateListener() {
        return new TimeRangeControlClosure(this);
    }

    /**
     * Pushes granularities to the view. Mode 1 gets a list filtered by how long the run has
     * lasted, and any other mode gets the whole sorted list. Without a solution state or group-by
     * it does nothing.
     */
    final void setViewGranularities() {
        long offset = featureState.getOffset();

        if ((solutionState == null) || (solutionState.getGroupBy() == null)) {
            return;
        }

        if (solutionState.getGroupBy().getMode() == 1) {
            long runDuration;
            // An offset of 0 gives a run duration of 1. Then only small granularities, the
            // indefinite one and an above-threshold entry that comes first in the list survive the
            // filter.
            if (0 == offset) {
                runDuration = 1;
            } else {
                // Otherwise the run duration is the current time, shifted by the default time
                // zone's offset at the epoch, minus the feature state's offset.
                runDuration = System.currentTimeMillis() + TimeZone.getDefault().getOffset(0) - offset;
            }
            // Filter limits to fit current run duration & maximum bounds
            List<IGranularityData> filteredGranularities = new ArrayList<IGranularityData>();
            long prevGranularityDuration = 0;
            long granularityDuration;
            for (IGranularityData granularity : granularitiesList) {
                granularityDuration = granularity.getDuration();
                if (granularityDuration > SMALLEST_GRANULARITY_DURATION_MICROSECONDS) {
                    // An above-threshold granularity is kept while the run has lasted longer than
                    // the entry before it, so one step past the run length stays available. For a
                    // run of 1000000 with durations 300000, 900000, 3600000 and 86400000, 900000
                    // and 3600000 are kept and 86400000 is dropped.
                    if ((runDuration > prevGranularityDuration) || (granularityDuration == Long.MAX_VALUE)) {
                        // We won't exceed max duration for proposed bounds
                        filteredGranularities.add(granularity);
                    }
                } else {
                    filteredGranularities.add(granularity);
                }
                // The previous duration also advances past dropped entries. Because the list is
                // ascending, once one finite entry is dropped all later finite ones are dropped
                // too.
                prevGranularityDuration = granularityDuration;
            }
            // The view is refreshed only when the list size differs from the view's count minus
            // one. A list of the same size but with different entries is not pushed.
            if (filteredGranularities.size() != ((TimeRangeView) view).getGranularityCount() - 1) {
                ((TimeRangeView) view).setGranularities(filteredGranularities);
            }
        } else {
            // Outside mode 1 the full sorted list goes to the view, under the same size check.
            if (granularitiesList.size() != ((TimeRangeView) view).getGranularityCount() - 1) {
                ((TimeRangeView) view).setGranularities(granularitiesList);
            }
        }
    }

    /**
     * Wraps a real granularity as a custom one labelled with the time_range.custom resource
     * string. The neighbour lookups unwrap it again to find its place in the list.
     */
    final IGranularityData createCustomGranularity(final IGranularityData newGranularity) {
        return new CustomGranularityData(newGranularity, resourceManager
                .getString("time_range.custom"));
    }

    /**
     * Replaces the list with the delivered set sorted ascending. The view receives the list before
     * a granularity is chosen or selected in it.
     */
    private void setGranularities(Set<IGranularityData> granularities) {
        Comparator<IGranularityData> granularityComparator = new Comparator<IGranularityData>() {
            public int compare(IGranularityData granularity1, IGranularityData granularity2) {
                long duration1 = granularity1.getDuration();
                long duration2 = granularity2.getDuration();

                // granularity1 is indefinite
                if (duration1 == Long.MAX_VALUE) {
                    return 1;
                }
                // granularity2 is indefinite
                else if (duration2 == Long.MAX_VALUE) {
                    return -1;
                }

                if (duration2 < duration1) {
                    return 1;
                }
                if (duration2 > duration1) {
                    return -1;
                }
                return 0;
            }
        };
        granularitiesList.clear();
        granularitiesList.addAll(granularities);
        Collections.sort(granularitiesList, granularityComparator);

        setViewGranularities();
        determineWhichGranularityToUse();
    }

    /**
     * An existing feature-state granularity is only selected in the view. Otherwise one is chosen
     * and stored with featureState.setGranularity.
     */
    private void determineWhichGranularityToUse() {
        if (null == featureState.getGranularity()) {
            // no granularity is set so we need to do some work to determine
            // which one to use.
            IGranularityData granularity = null;

            long start = featureState.getZoomStart();
            long end = featureState.getZoomEnd();

            // we check to see if we have valid zoom info. if so, we use it to
            // find a suitable granularity to use.
            if (start > 0 && end > start) {
                IGranularityData realGranularity = GranularityHelper.findSmallestGranularityThatFits(granularitiesList, end - start);
                if (realGranularity == null) {
                    throw new IllegalStateException("Unable to determine " +
                            "granularity based on feature state's zoom start " +
                            "and end time.");
                }
                granularity = createCustomGranularity(realGranularity);
            } else {
                // since we don't have zoom, we go for the preferred granularity.
                // we either look to the component properties for this, or to
                // the duration of the data in the navigation context.
                long preferredDuration;
                // A navigation-context duration of -1 means none was given, so the property is
                // used instead.
                if (navigationContext instanceof TimeRangeContext &&
                        ((TimeRangeContext) navigationContext).getDuration() != -1) {
                    preferredDuration = ((TimeRangeContext) navigationContext).getDuration();
                } else {
                    // The default here equals the 300000 threshold. A property value of MAX yields
                    // Long.MAX_VALUE, which only an indefinite granularity fits.
                    preferredDuration = componentProperties.getProperty(TimeRangeProperties.PREFERRED_GRANULARITY_KEY, 30L * 10L * 1000L);
                }

                granularity = GranularityHelper.findSmallestGranularityThatFits(granularitiesList, preferredDuration);

                if (null == granularity) {
                    Loggers.USER_INTERFACE.warning("Unable to determine a granularity " +
                            "to use. Defaulting to the first in the granularity list.");
                    // Falls back to the shortest granularity. On an empty list, get(0) throws
                    // IndexOutOfBoundsException.
                    granularity = granularitiesList.get(0);
                }
            }

            featureState.setGranularity(granularity);
        } else {
            // we have a granularity in the feature state, so we tell the view
            // to use it.
            view.setSelectedGranularity(featureState.getGranularity());
        }
    }

    /**
     * Returns the entry after the given one in the ascending list, which is the next longer
     * duration; a custom granularity is first unwrapped to its original. At the list's end, the
     * argument itself is returned, still wrapped if custom. An entry not in the list gives index
     * -1, so the first entry is returned.
     */
    final IGranularityData getPreviousGranularity(IGranularityData granularity) {
        IGranularityData currentGranularity;
        if (granularity instanceof CustomGranularityData) {
            CustomGranularityData customGranularity = (CustomGranularityData) granularity;
            currentGranularity = customGranularity.getOriginalGranularityData();
        } else {
            currentGranularity = granularity;
        }
        int currentGranularityIndex = granularitiesList.indexOf(currentGranularity);

        int nextGranularityIndex = currentGranularityIndex + 1;
        IGranularityData nextGranularity;
        if (nextGranularityIndex < granularitiesList.size()) {
            nextGranularity = granularitiesList.get(nextGranularityIndex);
        } else {
            nextGranularity = granularity;
        }
        return nextGranularity;
    }

    /**
     * Returns the entry before the given one, which is the next shorter duration. At index 0, or
     * when the entry is absent (-1 becomes -2), the argument itself is returned.
     */
    final IGranularityData getNextGranularity(IGranularityData granularity) {
        IGranularityData currentGranularity;
        if (granularity instanceof CustomGranularityData) {
            CustomGranularityData customGranularity = (CustomGranularityData) granularity;
            currentGranularity = customGranularity.getOriginalGranularityData();
        } else {
            currentGranularity = granularity;
        }
        int currentGranularityIndex = granularitiesList.indexOf(currentGranularity);

        int previousGranularityIndex = currentGranularityIndex - 1;
        IGranularityData previousGranularity;
        if (previousGranularityIndex >= 0) {
            previousGranularity = granularitiesList.get(previousGranularityIndex);
        } else {
            previousGranularity = granularity;
        }
        return previousGranularity;
    }

    /**
     * Switch view based on EndTime/Duration Behavior
     *
     * @param granularity
     */
    private void switchToEndOfRun(IGranularityData granularity) {
        // Zoom to resolution setting if duration is bounded, otherwise top most
        long duration = granularity.getDuration();

        // Set position based on granularity bounds
        long end = currentRun.getEndTime();
        long start;
        // An indefinite granularity spans the whole run from its start. Otherwise the zoom reaches
        // back one duration from the end, so end 10000 with duration 3000 gives start 7000.
        if (Long.MAX_VALUE == duration) {
            start = currentRun.getStartTime();
        } else {
            start = end - duration;
        }
        featureState.setZoom(start, end, true, granularity);
        featureState.zoomOut(false);
    }

    private DataHandleListener<Set<IGranularityData>> createGranularitiesListener(final GranularitiesDataHandle dataHandle) {
        final DataHandleListener<Set<IGranularityData>> listener = new DataHandleListener.Adapter<Set<IGranularityData>>() {
            public void dataChanged(final Set<IGranularityData> granularities,
                                    final Exception error) {

                // Deliveries that carry an error are ignored, and the listener stays attached.
                if ((error == null) &&
                        (TimeRangeControl.this.granularitiesListener == this)) {
                    // before we do anything, we remove the listener from the
                    // data handle. this prevents any subsequent calls from
                    // this data handle.
                    dataHandle.removeListener(TimeRangeControl.this.granularitiesListener);
                    // Clearing the field makes the identity check fail for any delivery that still
                    // reaches this listener.
                    TimeRangeControl.this.granularitiesListener = null;

                    setGranularities(granularities);
                }
            }
        };

        return listener;
    }

    protected DiagnosticsView.Listener createViewListener() {
        final DiagnosticsView.Listener listener = new DiagnosticsView.Listener.Adapter() {
            public void viewClicked(final Object selectedValue, final MouseEvent clickEvent) {
                if (selectedValue instanceof CustomGranularityData) {
                    // custom granularities are ignored here
                } else if (selectedValue instanceof IGranularityData) {
                    // For a stopping or stopped run with a known end time, a click zooms to the
                    // run's end instead of just storing the granularity.
                    if (currentRun != null &&
                            (currentRun.isStopping() || currentRun.isStopped()) &&
                            currentRun.getEndTime() > 0) {
                        switchToEndOfRun((IGranularityData) selectedValue);
                    } else {
                        // Non-custom granularity.
                        if (!featureState.isActive()) {
                            if (!(selectedValue instanceof CustomGranularityData)) {
                                featureState.activate();
                            }
                        }
                        featureState.setGranularity((IGranularityData) selectedValue);
                    }
                }
                // else do nothing
            }

            public void viewZoomed(final long start, final long end,
                                   final boolean zoomed,
                                   final IGranularityData granularity) {
                // Zooms from the view are forwarded unchanged to the event manager's input
                // listener.
                eventManager.getInputListener()
                        .controlZoomed(start, end, zoomed, granularity);
            }

        };
        return listener;
    }

    final SolutionState.Listener createSolutionStateListener() {
        // When the run has ended, the view is positioned at the end of the run.
        SolutionState.Listener listener = new SolutionState.Listener() {
            public void solutionStateChanged(IRun solution, GroupBy groupBy, GroupBy.Flavor flavor) {
                // The run is recorded on every change, even a null one, so later clicks see the
                // latest run.
                currentRun = solution;

                // This needs a granularity already chosen, so before the granularities arrive no
                // end-of-run zoom happens.
                if (currentRun != null && featureState.getGranularity() != null &&
                        (currentRun.isStopping() || currentRun.isStopped()) &&
                        currentRun.getEndTime() > 0) {
                    switchToEndOfRun(featureState.getGranularity());
                }

                // Once the view is zoomed, later run changes no longer reposition it through this
                // listener.
                if (featureState.isZoomed()) {
                    // We must remove this listener as we regain manual view locations
                    solutionState.removeListener(solutionStateListener);
                }
            }
        };
        return listener;
    }
}
