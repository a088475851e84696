/*
 * Feeds a multi-chart view with trend data for each graphed entity key and each metric of the
 * feature. For every key and metric it derives a summary data handle at the current granularity
 * and then a trend data handle, and registers a listener for that pair in a registry backed by a
 * batched data source. One batch callback detects changes in resolution, hands each trend to its
 * listener, drops graphed series that the batch did not return, and re-registers every handle when
 * the resolution changed. Listeners cache trends in trendMap and call updateGraph, which draws the
 * series, applies the selection and finishes a pending pan. Feature-state events (activation,
 * zoom, pan, metric or granularity change) add or remove series; zoom and pan use listeners that
 * unregister themselves after their first data.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.properties.ChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.component.view.chart.MetricLegend;
import com.melsaro.diagnostics.client.component.view.chart.SeriesLegend;
import com.melsaro.diagnostics.client.datasource.BatchedDataHandleListener;
import com.melsaro.diagnostics.client.datasource.BatchedDataSource;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.DisposableDataHandleListener;
import com.melsaro.diagnostics.client.datasource.EnterpriseServerDataHandle;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.TrendDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.rc.retroweaver.runtime.Enum_;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * A data-handle-based component-control of the multi-mode-charts.
 * 
 * @param <VIEW> The view type, must be a {@link MultiChartView}.
 * @param <STATE> The state type, must be a {@link DiagnosticsFeatureState}.
 * @param <PROPS> The component props type, must be a {@link ChartComponentProperties}.
 */
public class ChartControl<VIEW extends MultiChartView, STATE extends DiagnosticsFeatureState, PROPS extends ChartComponentProperties>
        extends AbstractQueryingComponentControl<VIEW, STATE, PROPS> {

    /**
     * Data structure holding the current data sent to the chart by the trend listeners, indexed by entity key and
     * metric. A trend is added when it is received and removed when its series is removed.
     * <p>
     * In other words, this holds all graphed series.
     */
    protected final HashMap<EntityKey, HashMap<Metric, Trend>> trendMap;

    /**
     * A collection of all trend listeners this class has registered for the entity keys that are currently being
     * graphed.
     */
    protected final MultiTendDataHandleListener trendListeners;

    /**
     * If the feature is resolution zoomed, we can ask the control to zoom as soon as the data starts coming in. This
     * allows immediate update to the zoom when the feature is changed to zoomed status.
     */
    private long lastZoomStart = -1;
    /**
     * Set together with lastZoomStart by zoomed, panned and the first zoomed seriesAdded; -1 means
     * no range is recorded. activated resets only lastZoomStart, and the -1 check in seriesAdded
     * reads only that field.
     */
    private long lastZoomEnd = -1;

    /**
     * Logic to determine pan direction. If NONE, no panning is occurring.
     */

    private Pan panDirection = Pan.NONE;
    
    /**
     * Enumeration built on Enum_ with an explicit name and ordinal. The view reports a direction
     * through viewPanned, it is passed on to view.addSeries, and updateGraph finishes the pan only
     * while it is not NONE.
     */
    public static final class Pan extends Enum_ {
        public static final Pan NONE = new Pan("NONE", 0);
        public static final Pan LEFT = new Pan("LEFT", 1);
        public static final Pan RIGHT = new Pan("RIGHT", 2);
        /**
         * Held in ordinal order. values() returns a clone, so callers cannot change this shared
         * array.
         */
        private static final Pan[] VALUES = {NONE, LEFT, RIGHT};

        public static final Pan[] values() {
            return VALUES.clone();
        }

        public static Pan valueOf(String name) {
            // Lookup by name is delegated to Enum_, with the class resolved from its binary name
            // string.
            return (Pan) Enum_.valueOf(ClassLiteral.getClass("com/melsaro/diagnostics/client/component/control/ChartControl$Pan"),
                    name);
        }

        /**
         * The constructor is private and the class is final, so NONE, LEFT and RIGHT are the only
         * instances.
         */
        private Pan(String name, int ordinal) {
            super(name, ordinal);
        }
    }

    /**
     * Temporary variables to cache panning start and end times
     */
    private long panStart = -1;
    /**
     * panStart and panEnd are written by viewPanned. updateGraph compares each cached trend's
     * start time with panStart and passes both values to view.pan once every trend matches.
     */
    private long panEnd = -1;

    /**
     * Create a new chart control.
     * 
     * @param componentProperties The component properties.
     * @param featureState The feature state object.
     * @param chart The view, must be an implementation of MultiChartView.
     * @param dataHandle The summary data handle, from which trend data handles are derived.
     * @param navContext The navigation context.
     * @param datasource Data source used to refresh the graph details.
     */
    public ChartControl(PROPS componentProperties, STATE featureState, VIEW chart, SummaryDataHandle dataHandle,
            IResourceManager resourceManager, NavigationContext navContext, DataSource datasource) {
        super(componentProperties, featureState, chart, resourceManager, navContext, dataHandle);
        // Every trend handle registered later is queried through a batched source built on this
        // datasource.
        trendListeners = new MultiTendDataHandleListener(datasource);
        trendMap = new HashMap<EntityKey, HashMap<Metric, Trend>>();
        // Records this control's query type on the shared feature state. viewDoubleClicked sets it
        // again before it delegates.
        this.featureState.setQueryType(queryType);
    }

    
    protected String getMetaName() {
        return "Chart";
    }

    /**
     * Set the color map on the view and build it.
     */
    @Override
    protected void build() {
        // The color map for this control's query type is chosen through the feature's color
        // manager and set on the view before view.build() runs.
        ColorManager cm = featureState.getColorManager();
        ColorManager.ColorMap map = cm.getColorMapForDataType(queryType);
        view.setColorMap(map);
        view.build();
    }
    
    @Override
    protected void addSeries(EntityKey summaryKey, Metric metric) {
        // A null key is ignored and nothing is registered.
        if(null == summaryKey) return;
        
        // There is at most one persistent listener per key and metric. If one already exists,
        // repeated seriesAdded or activated events register no second query.
        DiagnosticsTrendListener listener = getListenerForAggregationKeyAndMetric(summaryKey, metric);
        if(listener != null) return;
        // The handle chain is summary handle (at feature granularity), then a trend handle for the
        // metric, then a listener that stays registered after data arrives.
        SummaryDataHandle summaryDataHandle = createSummaryDataHandle(summaryKey, metric);
        TrendDataHandle trendDataHandle = summaryDataHandle.createTrendDataHandle(metric);
        listener = createTrendDataListener(summaryKey, metric, trendDataHandle);
        trendListeners.addListener(trendDataHandle, listener);
    }

    /**
     * Unlike addSeries, this does not check for an existing listener. It always builds a one-shot
     * listener that removes itself after its first data. If the new handle equals one already
     * registered, addListener replaces that handle's listener and does not add the handle to the
     * batch again.
     */
    protected void zoomSeries(EntityKey summaryKey, Metric metric) {
        if(null == summaryKey) return;
        SummaryDataHandle summaryDataHandle = createSummaryDataHandle(summaryKey, metric);
        TrendDataHandle trendDataHandle = summaryDataHandle.createTrendDataHandle(metric);
        DiagnosticsTrendListener listener = createTrendDataZoomListener(summaryKey, metric, trendDataHandle);
        trendListeners.addListener(trendDataHandle, listener);
    }

    @SuppressWarnings("unchecked")
    protected DiagnosticsTrendListener getListenerForAggregationKeyAndMetric(EntityKey trendKey, Metric metric) {
        // Delegates to the registry's linear search over the registered listeners.
        return trendListeners.getListenerForAggregationKeyAndMetric(trendKey, metric);
    }

    @Override
    protected FeatureState.Listener createFeatureStateListener() {
        // Feature-state events are routed to ChartFeatureStateListener.
        return new ChartFeatureStateListener();
    }

    /**
     * Create a new SummaryDataHandle by deriving it from the summary set data handle.
     * 
     * @return A SummaryDataHandle.
     */
    @Override
    protected SummaryDataHandle createSummaryDataHandle(EntityKey key, Metric metric) {
        // The per-key handle comes from summarySetDataHandle and receives featureGranularity. The
        // trend handle derived from it therefore queries at whatever granularity is in effect when
        // this runs.
        SummaryDataHandle summaryDataHandle = summarySetDataHandle.deriveSummaryDataHandleFromSummaryKey(key);
        summaryDataHandle.setGranularity(featureGranularity);
        return summaryDataHandle;
    }

    @Override
    protected void createAndAddDataHandleListener(boolean forZoom) {}

    @Override
    protected void removeAndNullifyDataHandleListener() {}

    @Override
    protected DiagnosticsView.Listener createViewListener() {
        // View events such as selection, double-click, pan and zoom are routed to
        // DiagnosticsPickableChartListener.
        return new DiagnosticsPickableChartListener();
    }

    @SuppressWarnings("unchecked")
    protected void removeSeries(List<EntityKey> summaries, Metric metric) {
        for(EntityKey summaryKey : summaries) {
            //get the listener for this key, if one exists remove it
            DiagnosticsTrendListener listener = getListenerForAggregationKeyAndMetric(summaryKey, metric);
            if(listener != null) {
                trendListeners.removeListener(listener);
            }
            // Returns null when the key never received data, so there is nothing to drop.
            Map<Metric, Trend> innerTrendMap = (Map<Metric, Trend>) trendMap.get(summaryKey);
            if(innerTrendMap != null) {
                innerTrendMap.remove(metric);
            }
        }
        view.removeSeries(summaries, metric);
    }
    
    @Override
    protected void addAllSeries(Collection<EntityKey> summaryKeysToAdd) {
        // With no keys, no queries are started; the chart is redrawn from whatever trends are
        // cached.
        if(0 == summaryKeysToAdd.size()) {
            updateGraph();
            return;
        }
        
        for(EntityKey summaryKey : summaryKeysToAdd) {

            // The feature state is checked per key. Active registers persistent listeners and
            // zoomed registers one-shot listeners. Disposed (while not inactive) returns and stops
            // the whole loop. Any other state leaves the key untouched.
            if(featureState.isActive()) {
                Set<Metric> featureMetrics = getFeatureMetrics();
                for(Metric metric : featureMetrics) {
                    addSeries(summaryKey, metric);
                }
            } else if(featureState.isZoomed()) {
                Set<Metric> featureMetrics = getFeatureMetrics();
                for(Metric metric : featureMetrics) {
                    zoomSeries(summaryKey, metric);
                }
            } else if(!featureState.isInactive() && featureState.isDisposed()) {
                // when disposed we can't add series
                return;
            }
        }
    }

    @Override
    protected List<EntityKey> removeAllSeries() {
        List<EntityKey> summaryKeys = featureState.getGraphedSeriesIdentifiers();
        // The returned list is a separate copy, so granularityChanged can re-add exactly these
        // keys whatever later happens to the feature state's own list.
        List<EntityKey> oldSummaryKeyList = new ArrayList<EntityKey>(summaryKeys);
        // An empty graph only triggers a redraw, and the returned copy is empty.
        if(summaryKeys.isEmpty()) {
            updateGraph();
            return oldSummaryKeyList;
        }
        
        // Calls removeSeries once per feature metric, each time over all keys.
        for(Metric metric : getFeatureMetrics()) {
            removeSeries(oldSummaryKeyList, metric);
        }
        return oldSummaryKeyList;
    }
    
    /**
     * The view zooms right away. Every graphed key and metric is then re-queried with one-shot
     * listeners so the data for the new range replaces the cached trends.
     */
    private void zoom(long start, long end) {
        view.zoom(start, end);
        for(EntityKey summaryKey : featureState.getGraphedSeriesIdentifiers()) {
            Set<Metric> featureMetrics = getFeatureMetrics();
            for(Metric metric : featureMetrics) {
                zoomSeries(summaryKey, metric);
            }
        }
    }
    
    /**
     * Re-queries like zoom but leaves the view alone. The view pans later in updateGraph, once
     * trends for the new range have arrived.
     */
    private void pan() {
        for(EntityKey summaryKey : featureState.getGraphedSeriesIdentifiers()) {
            Set<Metric> featureMetrics = getFeatureMetrics();
            for(Metric metric : featureMetrics) {
                zoomSeries(summaryKey, metric);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private DiagnosticsTrendListener createTrendDataListener(EntityKey trendKey, Metric metric, TrendDataHandle trendDataHandle) {
        // false: the listener stays registered and keeps receiving updates.
        return new DiagnosticsTrendListener(trendKey, metric, trendDataHandle, false);
    }
    
    @SuppressWarnings("unchecked")
    private DiagnosticsTrendListener createTrendDataZoomListener(EntityKey trendKey, Metric metric, TrendDataHandle trendDataHandle) {
        // true: the listener removes itself from trendListeners after its first accepted data.
        return new DiagnosticsTrendListener(trendKey, metric, trendDataHandle, true);
    }
    
    @SuppressWarnings("unchecked")
    protected void updateGraph() {
        // With an empty cache nothing happens, including selection and pan completion.
        if(!trendMap.isEmpty()) {

            // TODO see if we actually just need the iterator, not the list
            List<EntityKey> summaryKeys = featureState.getGraphedSeriesIdentifiers();
            Set<Metric> featureMetrics = getFeatureMetrics();
            Set<EntityKey> trendKeys = trendMap.keySet();
            // Example: panStart 1000 and trends starting at 1000 and 1000 means the pan runs; one
            // trend starting at 500 means it waits for the next data. If every entry is null or
            // missing, the flag stays true.
            boolean readyToPan = true;
            for(Iterator<EntityKey> trendKeyIterator = trendKeys.iterator(); trendKeyIterator.hasNext();) {
                EntityKey trendKey = trendKeyIterator.next();
                Map<Metric, Trend> innerTrendMap = trendMap.get(trendKey);
                for(Metric metric : featureMetrics) {
                    Trend trend = innerTrendMap.get(metric);
                    // Entries may be null because the batch callback sets trends that were not
                    // returned to null instead of removing the key.
                    if(trend == null) continue;

                    if(panStart != trend.getStartTime()) {
                        readyToPan = false;
                    }
                    if(summaryKeys.contains(trendKey)) {
                        view.addSeries(trend, trendKey, panDirection);
                    } else {
                        // remove the trend from the list
                        // avoid ConcurrentModificationException with help from
                        // iterator
                        trendKeyIterator.remove();
                        // break out of this loop
                        break;
                    }
                }
            }
            
            DiagnosticsFeatureSelection selection = featureState.getSelected();
            // The selection is shown only when its key is still among the graphed series.
            if(selection != null) {
                EntityKey selectedKey = selection.getUniqueKey();
                if(selectedKey != null) {
                    if(summaryKeys.contains(selectedKey)) {
                        view.setSelectionDisplay(selectedKey);
                    }
                }
            }
            
            // After the view pans, the direction returns to NONE so later redraws do not pan
            // again.
            if(panDirection != Pan.NONE && readyToPan) {
                view.pan(panStart, panEnd);
                panDirection = Pan.NONE;
            }
        }
    }

    @TestingMethod
    public boolean isReadyToValidate() {
        MultiChartView multiCharts = (MultiChartView) getView();
        List<? extends DiagnosticsChart> charts = multiCharts.getChartList();
        if(charts.isEmpty()) {
            return false;
        }

        if(trendListeners.listeners.isEmpty()) {
            return false;
        }

        return true;
    }

    @TestingMethod
    public void validate(DiagnosticsFeatureState expectedState, DiagnosticsFeatureState actualState) {
        // Check backing state...

        summarySetDataHandle.validateDataHandleQuery(expectedState.getGranularity(), expectedState.getProbeGroup());

        // currently this is purposefully one level shy of validating metrics
        // in turn this only validates AK, granularity and PG
        Set<TrendDataHandle> dataHandles = trendListeners.listeners.keySet();
        Assert.assertTrue("Expected to have at least 1 trend listener...", !dataHandles.isEmpty());
        Iterator<TrendDataHandle> dataHandleIter = dataHandles.iterator();
        while(dataHandleIter.hasNext()) {
            // Each registered trend handle is checked through the EnterpriseServerDataHandle type
            // it is assigned to.
            EnterpriseServerDataHandle handle = dataHandleIter.next();
            handle.validateDataHandleQuery(expectedState.getGranularity(), expectedState.getProbeGroup());
        }

        // Check UI state...
        
        MultiChartView multiCharts = (MultiChartView) getView();
        List<? extends DiagnosticsChart> charts = multiCharts.getChartList();
        // Only the first chart is inspected; isReadyToValidate reports false while the view has no
        // charts.
        DiagnosticsChart chart = charts.get(0);
        // The actual legend must not be a SeriesLegend, and the displayed legend must be a
        // MetricLegend.
        Assert.assertTrue("Expected a MetricSeries, actually have a SeriesLegend.",
                !(chart.getActualLegend() instanceof SeriesLegend));
        Assert.assertTrue("Expected a MetricSeries legend as the real legend.",
                chart.getLegend() instanceof MetricLegend);

        if(null != expectedState.getSelected()) {
            Assert.assertEquals("Expected selection: " + expectedState.getSelected().getUniqueKey()
                    + "; actually selected: " + chart.getSelectedSeriesKey(), expectedState.getSelected()
                    .getUniqueKey(), chart.getSelectedSeriesKey());
        }
    }

    /**
     * Turns feature-state changes into listener registrations and view updates. Most handlers
     * finish by rebuilding the chart titles.
     */
    private class ChartFeatureStateListener extends FeatureStateListener {
        public void selectionChanged(Object selection) {
            // The instanceof test also rejects null. Any selection of another type is ignored.
            if(selection == null || !(selection instanceof DiagnosticsFeatureSelection)) return;
            EntityKey summaryKey = ((DiagnosticsFeatureSelection) selection).getUniqueKey();
            view.setSelectionDisplay(summaryKey);
            view.rebuildTitles();
        }

        // TODO make this add and remove in one go, then update the UI
        public void seriesAdded(List<EntityKey> summaries) {
            // Per key: active registers persistent listeners, zoomed registers one-shot listeners,
            // and disposed returns before the titles are rebuilt.
            for(EntityKey summaryKey : summaries) {
                if(featureState.isActive()) {
                    Set<Metric> featureMetrics = getFeatureMetrics();
                    for(Metric metric : featureMetrics) {
                        addSeries(summaryKey, metric);
                    }
                } else if(featureState.isZoomed()) {
                    // make sure we don't have a null value for our zoom range
                    if(lastZoomStart < 0 && dataHandle.getStartTime() != null && dataHandle.getEndTime() != null) {
                        lastZoomStart = Long.parseLong(dataHandle.getStartTime());
                        lastZoomEnd = Long.parseLong(dataHandle.getEndTime());
                        view.setVisibleTimeRange(lastZoomStart, lastZoomEnd);
                    }
                    Set<Metric> featureMetrics = getFeatureMetrics();
                    for(Metric metric : featureMetrics) {
                        zoomSeries(summaryKey, metric);
                    }
                } else if(featureState.isDisposed()) {
                    // when disposed we can't add series
                    return;
                }
            }
            view.rebuildTitles();
        }

        public void seriesRemoved(List<EntityKey> summaryKeysToBeRemoved) {
            // Calls removeSeries once per feature metric, each time over the whole batch of keys.
            Set<Metric> featureMetrics = getFeatureMetrics();
            for(Metric metric : featureMetrics) {
                removeSeries(summaryKeysToBeRemoved, metric);
            }
            view.rebuildTitles();
        }

        public void metricsChanged(Set<Metric> newMetrics) {
            // In any state other than active or zoomed, only the base class handles the change.
            if(featureState.isActiveOrZoomed()) {
                SetDifferenceListenable metricChanges = new SetDifferenceListenable(false);
                // Primed with the metrics getFeatureMetrics returns before super.metricsChanged
                // runs. No listener is attached yet, so priming reports nothing.
                metricChanges.setChanged(getFeatureMetrics());
                SetListener<Metric> metricChangeListener = new SetListener<Metric>() {
                    // A new metric gets its chart first. In zoomed state the chart receives the
                    // feature zoom range, and each graphed key is queried one-shot; otherwise each
                    // key gets a persistent series.
                    public void added(Metric metric) {
                        view.addMetric(metric);
                        if(featureState.isZoomed()) {
                            view.setVisibleTimeRange(featureState.getZoomStart(), featureState.getZoomEnd());
                        }
                        List<EntityKey> graphedSeriesIdentifiers = featureState.getGraphedSeriesIdentifiers();
                        for(EntityKey key : graphedSeriesIdentifiers) {
                            if(featureState.isZoomed()) zoomSeries(key, metric);
                            else addSeries(key, metric);
                        }
                    }

                    public void removed(Metric metric) {
                        // Passes a copy of the keys list, then drops the metric's chart.
                        removeSeries(new ArrayList<EntityKey>(featureState.getGraphedSeriesIdentifiers()), metric);
                        view.removeMetric(metric);
                    }
                };
                // The listener is attached only around the second setChanged call and removed
                // right after, so it sees only the differences from the primed metrics.
                metricChanges.addListener(metricChangeListener);
                metricChanges.setChanged(newMetrics);
                metricChanges.removeListener(metricChangeListener);
            }
            // The base class is notified in every state, after the charts have been adjusted.
            super.metricsChanged(newMetrics);
        }

        @Override
        public void granularityChanged(IGranularityData granularity) {
            // The base class runs first. Series are then removed and re-added with the same keys,
            // so each re-added key derives fresh handles from createSummaryDataHandle with the
            // featureGranularity in effect at that point.
            super.granularityChanged(granularity);
            List<EntityKey> summaryKeys = removeAllSeries();
            addAllSeries(summaryKeys);
            // A zoomed feature keeps its zoom; otherwise the view zoom is reset.
            if(!featureState.isZoomed()) {
                view.resetZoom();
            }
            view.rebuildTitles();
            view.setButtonStateForGranularity(granularity);
        }

        @Override
        public void probeGroupChanged(ProbeGroupData probeGroup) {
            super.probeGroupChanged(probeGroup);
            view.rebuildTitles();
        }

        /**
         * Records the new range, zooms the view and re-queries every series with one-shot
         * listeners.
         */
        public void zoomed(long start, long end) {
            lastZoomStart = start;
            lastZoomEnd = end;
            zoom(start, end);
            view.rebuildTitles();
        }
        
        /**
         * Records the range and re-queries. The view pans only later, when updateGraph sees data
         * for the cached pan start.
         */
        public void panned(long start, long end) {
            lastZoomStart = start;
            lastZoomEnd = end;
            pan();
            view.rebuildTitles();
        }

        public void zoomReset() {
            view.resetZoom();
        }

        /**
         * Zooms only the view. No series are re-queried.
         */
        public void magnificationZoom(long min, long max) {
            view.zoom(min, max);
        }

        public void activated(FeatureState.Status oldStatus) {
            // The base class runs first. Then every graphed key and metric gets a persistent
            // listener; addSeries skips pairs that are already registered.
            super.activated(oldStatus);
            for(EntityKey summaryKey : featureState.getGraphedSeriesIdentifiers()) {
                Set<Metric> featureMetrics = getFeatureMetrics();
                for(Metric metric : featureMetrics) {
                    addSeries(summaryKey, metric);
                }
            }
            
            // Clears the recorded zoom start so the next zoomed seriesAdded seeds the visible
            // range again.
            lastZoomStart = -1;
            view.rebuildTitles();
            view.initDataRange();
        }

        protected void zoomActivated(FeatureState.Status oldStatus) {
            super.zoomActivated(oldStatus);
            view.setRequiresScrollBar(true);
        }

        public void deactivated(FeatureState.Status oldStatus) {
            //need to copy the summary keys since we are updating the list further down
            List<EntityKey> keysToRemove = new ArrayList<EntityKey>(featureState.getGraphedSeriesIdentifiers());
            Set<Metric> featureMetrics = getFeatureMetrics();
            for(Metric metric : featureMetrics) {
                view.removeSeries(keysToRemove, metric);
            }
            // Throws IllegalStateException if the batched source still reports listening after all
            // its handles are removed.
            trendListeners.removeAllListeners();

            super.deactivated(oldStatus);
        }

        public void disposed(FeatureState.Status oldStatus) {
            // Cached trends are cleared before the base class handles disposal.
            trendMap.clear();
            super.disposed(oldStatus);
        }

        public void thresholdSet(double threshold, Metric metric) {
            // The threshold goes only to the chart showing this metric. If there is no such chart,
            // it is ignored.
            DiagnosticsChart chart = view.getChartForMetric(metric);
            if(chart != null) {
                chart.thresholdSet(threshold, metric);
            }
        }
    }

    protected class DiagnosticsPickableChartListener extends AbstractComponentControl.DiagnosticsViewListener {

        public void seriesSelected(Object selectedValue) {
            // Only a graphed key can become the selection. Any other value, including null, clears
            // the selection.
            List<EntityKey> summaryKeys = featureState.getGraphedSeriesIdentifiers();
            if(!summaryKeys.contains(selectedValue)) {
                featureState.setSelected(null);
                return;
            }
            featureState.setSelected((EntityKey) selectedValue);
        }

        @SuppressWarnings("unchecked")
        public void viewDoubleClicked(Object selectedObject, MouseEvent clickEvent) {
            // The query type is recorded again before the base class handles the double-click.
            featureState.setQueryType(queryType);
            super.viewDoubleClicked(selectedObject, clickEvent);
        }
        
        public void viewPanned(long start, long end, Pan panDirection, IGranularityData targetGranularity) {
            // Direction and range are cached before the input listener is notified, so updateGraph
            // can finish the pan when data for the new range arrives.
            ChartControl.this.panDirection = panDirection;
            ChartControl.this.panStart = start;
            ChartControl.this.panEnd = end;
            eventManager.getInputListener().controlPanned(start, end, panDirection, targetGranularity);
        }

        public void viewZoomed(long start, long end, boolean fromDoubleClick, IGranularityData targetGranularity) {
            // A zoom cancels any pending pan completion.
            ChartControl.this.panDirection = Pan.NONE;
            eventManager.getInputListener().controlZoomed(start, end, fromDoubleClick, targetGranularity);
        }

        public void viewZoomedOut(boolean fromDoubleClickEvent) {
            eventManager.getInputListener().controlZoomedOut(fromDoubleClickEvent);
        }
    }

    /**
     * Receives the trend for one key and metric from one trend handle. It caches the trend in
     * trendMap and redraws the graph; a one-shot listener then unregisters itself.
     */
    protected class DiagnosticsTrendListener extends DisposableDataHandleListener {
        private EntityKey trendKey;
        private Metric metric;
        private TrendDataHandle trendDataHandle;
        private boolean disposeAfterFirstData;

        public DiagnosticsTrendListener(EntityKey trendKey, Metric metric, TrendDataHandle trendDataHandle, boolean disposeAfterFirstData) {
            this.trendKey = trendKey;
            this.metric = metric;
            this.trendDataHandle = trendDataHandle;
            this.disposeAfterFirstData = disposeAfterFirstData;
        }

        public boolean listensWithAggregationKeyAndMetric(EntityKey key, Metric otherMetric) {
            // True only when both the key and the metric are equal.
            if(trendKey.equals(key) && metric.equals(otherMetric)) {
                return true;
            }
            return false;
        }

        public TrendDataHandle getDataHandle() {
            return trendDataHandle;
        }

        @SuppressWarnings("unchecked")
        public void dataChanged(Set<Trend> trends, Exception error) {
            // Data arriving in any state other than active or zoomed is dropped. Development
            // builds log it as a warning if the feature is inactive and as severe otherwise.
            if(!featureState.isActiveOrZoomed()) {
                if(Version.isDevelopmentVersion()) {
                    if(featureState.isInactive()) {
                        Loggers.USER_INTERFACE.warning("Received data after feature was deactivated");
                    } else {
                        Loggers.USER_INTERFACE.severe("Received data after feature was disposed");
                    }
                }
                return;
            } else {
                // On an error or a null set the method returns before a redraw or self-removal, so
                // a one-shot listener stays registered.
                if(null != error || null == trends) return;
                // More than one trend throws IllegalArgumentException with the trend names. The
                // batch callback catches and logs it.
                if(trends.size() > 1) {
                    StringBuffer buf = new StringBuffer();
                    for(Trend trend : trends) {
                        buf.append("  ").append(trend.getName());
                    }
                    throw new IllegalArgumentException("single trend listener received multiple trends: " + buf);
                }

                List<EntityKey> summaryKeys = featureState.getGraphedSeriesIdentifiers();
                
                for(Trend trend : trends) {
                    // These assertions run only when assertions are enabled.
                    assert null != trend : "Listener received null trend";
                    assert trend.getUniqueKey().equals(trendKey) : "Listener received data for trend it didn't ask for. "
                            + "Asking for: '" + trendKey.toString() + "'; received: '" + trend.getUniqueKey() + "'";
                    
                    // The trend is cached only while its key is graphed. Otherwise the loop ends
                    // and nothing is stored.
                    if(summaryKeys.contains(trendKey)) {
                        HashMap<Metric, Trend> innerTrendMap = trendMap.get(trendKey);
                        // The inner map is created the first time data arrives for a key.
                        if(innerTrendMap == null) {
                            innerTrendMap = new HashMap<Metric, Trend>();
                            trendMap.put(trendKey, innerTrendMap);
                        }
                        innerTrendMap.put(metric, trend);
                    } else {
                        break;
                    }
                }

                // then at the end redraw the graph with the latest map
                updateGraph();
                
                // Self-removal happens after the redraw. removeListener throws if the registry now
                // maps this handle to a different listener.
                if(disposeAfterFirstData){
                    // remove this listener, we don't need it anymore
                    trendListeners.removeListener(this);
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void dataChanged(Object trends, Exception error) {
            // The untyped callback is cast to a set of trends and handled by the typed overload.
            dataChanged((Set<Trend>) trends, error);
        }

        public void dispose() {
            // Detaches only from the trend handle; the registry map and the batched source are not
            // changed here.
            trendDataHandle.removeListener(this);
        }
    }

    /**
     * Registry mapping each trend handle to its listener, all queried through one batched data
     * source. It also tracks the last trend resolution seen, which sets each handle's update
     * frequency.
     */
    private class MultiTendDataHandleListener {
        /**
         * For each trend data handle that we're tracking (by metric and AK),
         * this hash holds the individual listeners we create.
         */
        private final Map<TrendDataHandle, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> listeners = new HashMap<TrendDataHandle, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener>();

        /**
         * Listener that holds actual DataSource specific logic for trend handles
         */
        private final BatchedDataSource<Set<Trend>> batchedDataSource;

        /**
         * Long.MIN_VALUE means no resolution is known. It is reset whenever the registry becomes
         * empty.
         */
        private long lastKnownResolution = Long.MIN_VALUE;

        @SuppressWarnings("unchecked")
        private MultiTendDataHandleListener(DataSource datasource) {
            // TODO Implement comparison between datasource / data
            // handles instead of just overwriting the old one if present

            batchedDataSource = new BatchedDataSource<Set<Trend>>(datasource,
                    new BatchedDataHandleListener<Set<Trend>>() {
                        // Handles one batch of results. It updates the data interval, compares
                        // resolutions, dispatches to listeners, removes series that were not
                        // returned, and re-registers all handles when the resolution changed.
                        public void dataChanged(Map<DataHandle<Set<Trend>>, Set<Trend>> results,
                                Map<DataHandle<Set<Trend>>, Exception> errors) {
                            boolean needToUpdate = false;
                            long resolution = Long.MIN_VALUE;
                            long sanityResolution = Long.MIN_VALUE;
                            boolean dataIntervalUpdated = false;
                            // Copied two levels deep, so the removals below leave trendMap
                            // untouched. Whatever remains afterwards was graphed but not returned
                            // in this batch.
                            Map<EntityKey, HashMap<Metric, Trend>> graphedTrendMap = new HashMap<EntityKey, HashMap<Metric, Trend>>(
                                    trendMap);
                            for(Map.Entry<EntityKey, HashMap<Metric, Trend>> entry : graphedTrendMap.entrySet()) {
                                Map<Metric, Trend> valueMap = entry.getValue();
                                entry.setValue(new HashMap<Metric, Trend>(valueMap));
                            }
                            // avoid a concurrent modification exception
                            List<ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> dhlCopy = new ArrayList<ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener>(
                                    listeners.values());
                            for(DiagnosticsTrendListener dhl : dhlCopy) {
                                try {
                                    boolean doDataDispatch = true;
                                    TrendDataHandle dh = dhl.getDataHandle();
                                    Set<Trend> newTrends = results.get(dh);
                                    if(null != newTrends && !newTrends.isEmpty()) {
                                        // remove it from cache
                                        // TODO fix the assumption that there's
                                        // one trend per dh (actually one trend
                                        // per listener is what's happening)
                                        Trend trend = newTrends.iterator().next();
                                        if(graphedTrendMap.containsKey(trend.getUniqueKey())) {
                                            Map<Metric, Trend> metricMap = graphedTrendMap.get(trend.getUniqueKey());
                                            if(metricMap.containsKey(trend.getMetric())) {
                                                metricMap.remove(trend.getMetric());
                                                if(metricMap.isEmpty()) {
                                                    graphedTrendMap.remove(trend.getUniqueKey());
                                                }
                                            }
                                        }

                                        // The feature's data interval comes from the first
                                        // non-empty result in the batch.
                                        if(!dataIntervalUpdated) {
                                            featureState.setDataInterval(trend.getStartTime(), trend.getEndTime());
                                            dataIntervalUpdated = true;
                                        }
                                        // needToUpdate becomes true when a trend's resolution
                                        // differs from lastKnownResolution, with MIN_VALUE
                                        // counting as unknown. Example: unknown then 60000
                                        // updates; 60000 then 60000 does not; 60000 then 300000
                                        // updates. Once true, resolution stops changing.
                                        if(!needToUpdate) {
                                            // pull the resolution from a trend
                                            resolution = trend.getTrendResolution();
                                            if(Long.MIN_VALUE != lastKnownResolution || Long.MIN_VALUE != resolution) {
                                                if(Long.MIN_VALUE == lastKnownResolution
                                                        && Long.MIN_VALUE != resolution) {
                                                    needToUpdate = true;
                                                } else if(Long.MIN_VALUE != lastKnownResolution
                                                        && Long.MIN_VALUE == resolution) {
                                                    needToUpdate = true;
                                                } else if(lastKnownResolution != resolution) {
                                                    needToUpdate = true;
                                                }
                                            }
                                        }
                                        // now that we've gotten our trend, set
                                        // doDataDispatch according to whether
                                        // or not this trend is inconsistent
                                        // with other trends
                                        if(Long.MIN_VALUE == sanityResolution) {
                                            sanityResolution = trend.getTrendResolution();
                                        } else if((sanityResolution == Long.MIN_VALUE && trend.getTrendResolution() != Long.MIN_VALUE)
                                                || (sanityResolution != Long.MIN_VALUE && sanityResolution != trend
                                                        .getTrendResolution())) {
                                            // if we receive a mix of trends
                                            // with different granularities,
                                            // request a new batch of info from
                                            // the server this dlh just won't get
                                            // any data.
                                            needToUpdate = true;
                                            doDataDispatch = false;
                                        }
                                    }
                                    // Handles with no results are still dispatched with their
                                    // error. The listener ignores a null set or an error, but an
                                    // empty set still reaches its redraw.
                                    if(doDataDispatch) {
                                        dhl.dataChanged(newTrends, errors.get(dh));
                                    }
                                } catch(Throwable e) {
                                    // A failure in one listener, including a thrown multi-trend
                                    // error, is logged and the others are still processed.
                                    Loggers.USER_INTERFACE.severe(e, e);
                                }
                            }

                            // the variable graphedTrendMap contains all trends
                            // that were previously rendered in the graph but
                            // were not received as a result of this round of
                            // queries; we can safely remove these trends from
                            // the graph
                            if(!graphedTrendMap.isEmpty() && featureState.isActive()) {

                                for(Map.Entry<EntityKey, HashMap<Metric, Trend>> entry : graphedTrendMap.entrySet()) {
                                    EntityKey key = entry.getKey();
                                    List<EntityKey> keyList = new ArrayList<EntityKey>();
                                    keyList.add(key);
                                    Map<Metric, Trend> valueMap = entry.getValue();
                                    for(Iterator<Map.Entry<Metric, Trend>> metricIterator = valueMap.entrySet().iterator(); metricIterator
                                            .hasNext();) {
                                        Map.Entry<Metric, Trend> metricEntry = metricIterator.next();
                                        Metric metric = metricEntry.getKey();
                                        view.removeSeries(keyList, metric);
                                        Map<Metric, Trend> metricMap = trendMap.get(key);
                                        if(metricMap != null && metricMap.containsKey(metric)) {
                                            metricMap.put(metric, null);
                                        }
                                    }
                                }
                            }

                            if(needToUpdate) {
                                // The snapshot is taken after dispatch, so one-shot listeners that
                                // already removed themselves are not re-added.
                                Map<DataHandle<Set<Trend>>, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> copy = new HashMap<DataHandle<Set<Trend>>, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener>(
                                        listeners);
                                for(Map.Entry<DataHandle<Set<Trend>>, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> entry : copy
                                        .entrySet()) {
                                    // remove all old listeners
                                    removeListener(entry.getValue());
                                }
                                // set the new resolution to use
                                lastKnownResolution = resolution;
                                // then create new listeners
                                for(Map.Entry<DataHandle<Set<Trend>>, ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> entry : copy
                                        .entrySet()) {
                                    // (forcing the given generics; we know they
                                    // match because the generic in copy matched
                                    // the generic of listeners' entries
                                    addListener((TrendDataHandle) entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    });
        }

        /**
         * Removes the handle from the batch first and then from the map. If the map held another
         * listener or none for the handle, it throws after the batch removal has already happened.
         * It returns true whenever it does not throw.
         */
        private boolean removeListener(ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener diagnosticsTrendListener) {
            batchedDataSource.removeHandle(diagnosticsTrendListener.getDataHandle());
            if(listeners.remove(diagnosticsTrendListener.getDataHandle()) != diagnosticsTrendListener) {
                throw new IllegalArgumentException("Removing listener that wasn't added");
            }
            if(listeners.isEmpty()) {
                lastKnownResolution = Long.MIN_VALUE;
            }
            return true;
        }

        private void addListener(TrendDataHandle dh,
                ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener listener) {
            // A known resolution is divided by 1000 and cast to int; for example, 300000 gives
            // 300. An unknown resolution gives Integer.MIN_VALUE.
            dh.setUpdateFrequency(Long.MIN_VALUE != lastKnownResolution ? (int) (lastKnownResolution / 1000)
                    : Integer.MIN_VALUE);
            // A listener already mapped to an equal handle is replaced. Only handles not yet
            // mapped are added to the batch, so no handle is added twice.
            ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener oldListener = listeners.remove(dh);
            listeners.put(dh, listener);
            if(oldListener == null) {
                batchedDataSource.addHandle(dh);
            }
        }

        @SuppressWarnings("unchecked")
        private ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener getListenerForAggregationKeyAndMetric(
                EntityKey trendKey, Metric metric) {
            // Linear scan that returns the first listener matching the key and metric, or null.
            for(Iterator<ChartControl<VIEW, STATE, PROPS>.DiagnosticsTrendListener> iterator = listeners.values()
                    .iterator(); iterator.hasNext();) {
                DiagnosticsTrendListener listener = iterator.next();
                if(listener.listensWithAggregationKeyAndMetric(trendKey, metric)) {
                    return listener;
                }
            }
            return null;
        }

        private void removeAllListeners() {
            // remove through the iterator, since we'll be changing the map
            for(Iterator<TrendDataHandle> iterator = listeners.keySet().iterator(); iterator.hasNext();) {
                TrendDataHandle handle = iterator.next();
                batchedDataSource.removeHandle(handle);
                iterator.remove();
            }

            // Every handle has been removed, so a batched source that still reports listening
            // raises IllegalStateException.
            if(batchedDataSource.isListening()) {
                throw new IllegalStateException();
            }

            lastKnownResolution = Long.MIN_VALUE;
        }
    }
}
