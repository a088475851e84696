package com.melsaro.diagnostics.client.component.topN;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.AbstractSummarySetComponentControl;
import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.util.SummaryComparators;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * TopNControl is responsible for Top N logic.
 *
 */
public class TopNControl<
    VIEW extends TopNView,
    STATE extends DiagnosticsFeatureState,
    PROPS extends QueryingComponentProperties>
    extends AbstractSummarySetComponentControl<VIEW, STATE, PROPS> {

    /**
     * Default value for Top N.
     */
    static final Integer DEFAULT_TOP_N = 5;

    /**
     * Custom value for Top N.
     */
    public static final Integer CUSTOM_TOP_N = -1;

    /**
     * Metric which represents current sorting policy.
     */
    private Metric sortingMetric;

    /**
     * List of sorted summaries.
     */
    private List<Summary> sortedSummaries;

    /**
     * Construct a new TopNControl.
     *
     * @param componentProperties the ComponentProperties for the component this control is for.
     * @param featureState the FeatureState containing the data for the component this control is for.
     * @param view the View for the component this control is for.
     * @param resourceManager the IResourceManager for looking up Resources.
     * @param dataHandle the DataHandle for gathering the data for the component this control is for.
     */
    public TopNControl(PROPS componentProperties, STATE featureState, VIEW view,
        IResourceManager resourceManager, SummaryDataHandle dataHandle, NavigationContext navContext) {

        super(componentProperties, featureState, view, dataHandle, resourceManager, navContext);

        sortingMetric = Metric.getMetricFromProperty(componentProperties.getProperty("defaultSortingKey"));

        featureState.setSortingMetric(sortingMetric);

        sortedSummaries = new ArrayList<Summary>();

        // Only fills in the default when no value is stored yet, so a previously chosen Top N in
        // the shared state is kept.
        if (featureState.getGraphTopN() == null){
            featureState.setGraphTopN(DEFAULT_TOP_N);
        }
    }

    protected void build() {
        view.build();
        view.selectButton(featureState.getGraphTopN());
    }

    protected FeatureState.Listener createFeatureStateListener() {
        return new TopNFeatureStateListener();
    }

    protected DiagnosticsViewListener createViewListener() {
        return new DiagnosticsViewListener();
    }

    /**
     * The TopNFeatureStateListener: as every querying control's, it asks for the summaries when the feature
     * activates and again when the granularity or probe group arrives.
     */
    protected class TopNFeatureStateListener extends AbstractComponentControl.FeatureStateListener {

        public void seriesAdded(List<EntityKey> summaryKeys) {
            if (featureState.isDisposed()) {
                return;
            }
            // In custom mode series are picked by hand, so when the set changes the view is kept
            // on the custom button and nothing is added automatically.
            if (featureState.getGraphTopN().equals(CUSTOM_TOP_N)) {
                view.selectButton(CUSTOM_TOP_N);
            }
        }

        public void seriesRemoved(List<EntityKey> summaries) {
            if (featureState.getGraphTopN().equals(CUSTOM_TOP_N)) {
                view.selectButton(CUSTOM_TOP_N);
            }
        }

        public void graphTopNChanged(Integer topN) {
            view.selectButton(topN);
        }

        public void sortingMetricChanged(Metric newSortingKey) {
            // Set the graph top metric to the passed in metric.
            if (sortingMetric != null && !sortingMetric.equals(newSortingKey)) {
                sortingMetric = newSortingKey;
                view.setSortingMetric(newSortingKey);
                if (featureState.getGraphTopN() != null) {
                    // A null argument re-sorts the summaries already held instead of replacing
                    // them.
                    sortSummaries(null);
                }
            }
        }
    }

    protected class DiagnosticsViewListener extends DiagnosticsView.Listener.Adapter {
        public void seriesSelected(Object selectedValue) {
            if (selectedValue instanceof Integer) {
                Integer newTopN = (Integer) selectedValue;
                // Ignores re-selection of the current value, which avoids re-graphing for nothing.
                if (!newTopN.equals(featureState.getGraphTopN())) {
                    featureState.setGraphTopN(newTopN);
                    graphSortedSummaries();
                }
            }
        }
    }

    public DataHandleListener<Set<Summary>> createSummarySetDataHandleListener(boolean oneTime){
        DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>() {
            public void dataChanged(Set<Summary> summaries, Exception error) {
                if (error != null) {
                    return;
                }

                // Sorting and graphing only happen while the feature is active or zoomed.
                // Otherwise the new data is dropped and sortedSummaries keeps its old contents.
                if (featureState.isActiveOrZoomed()) {
                    sortSummaries(summaries);
                }

                if (oneTime) {
                    // A one-time listener unregisters itself after its first successful delivery.
                    // The identity check keeps it from removing a newer listener that has already
                    // replaced it.
                    if (this == summarySetDataHandleListener) {
                        summarySetDataHandle.removeListener(summarySetDataHandleListener);
                        summarySetDataHandleListener = null;
                    }
                }
            }
        };
        return listener;
    }

    protected String getMetaName(){
        return "TopN";
    }

    /**
     * Sorts summaries based on their summary metric.
     * @param summaries the summaries to sort.
     */
    private void sortSummaries(Set<Summary> summaries) {
        Comparator<? super Summary> c = SummaryComparators.getSummaryComparator(sortingMetric);

        // With null, the previous list is re-sorted in place with the current comparator.
        if (summaries != null) {
            sortedSummaries = new ArrayList<Summary>(summaries);
        }
        Collections.sort(sortedSummaries, c);
        graphSortedSummaries();
    }

    /**
     * Adds the Summary keys to the chart if they should be added.
     */
    protected void graphSortedSummaries(){
        // CUSTOM_TOP_N (-1) means the graph is managed by hand, so nothing is added or removed
        // automatically.
        if(!featureState.getGraphTopN().equals(CUSTOM_TOP_N)){
            int graphTopN = featureState.getGraphTopN();
            List<Summary> filteredSummaries = new ArrayList<Summary>();
            for(Summary summary : sortedSummaries){
                if(shouldAddToGraph(summary)){
                    filteredSummaries.add(summary);
                }
            }
            int numberOfSummaries = filteredSummaries.size();
            // Use the smallest number of summaries from the graphTopN number and the number of summaries available.  This
            // will prevent an ArrayIndexOutOfBoundsException.
            int numberOfSummariesToGraph = Math.min(graphTopN, numberOfSummaries);
            // Skipped when Top N is 0 or no summaries pass shouldAddToGraph, so nothing is removed
            // then either.
            if(numberOfSummariesToGraph > 0){
                List<EntityKey> summariesToAdd = new ArrayList<EntityKey>();
                for (int i = 0; i < numberOfSummariesToGraph; i++) {
                    boolean chartMetric = true;
                    try{
                        Number ret = filteredSummaries.get(i).getValueForMetric(sortingMetric);
                        // NaN or Double.MIN_VALUE readings and metrics the summary cannot supply
                        // are not charted. Such a summary still counts toward the top N slots, so
                        // fewer than N series may be added.
                        if(Double.isNaN(ret.doubleValue()) || ret.doubleValue() == Double.MIN_VALUE){
                            chartMetric = false;
                        }
                    }catch(IllegalArgumentException iae){
                        chartMetric = false;
                    }
                    if(chartMetric){
                        summariesToAdd.add(filteredSummaries.get(i).getUniqueKey());
                    }
                }
                if(!summariesToAdd.isEmpty()){
                    featureState.addToGraph(summariesToAdd);
                }

                // Everything ranked below the top N is removed. For example with N=5 and 8
                // filtered summaries, indices 5 to 7 are removed.
                if(graphTopN < numberOfSummaries){
                    List<EntityKey> summariesToRemove = new ArrayList<EntityKey>();
                    for (int j = graphTopN; j < numberOfSummaries; j++) {
                        summariesToRemove.add(filteredSummaries.get(j).getUniqueKey());
                    }
                    featureState.removeFromGraph(summariesToRemove);
                }
            }
        }
    }

    /**
     * Hook for implementors to control whether the summary should be added to the graph.
     *
     * @param summary the summary which might be added to the graph
     *
     * @return <code>true</code> if the summary should be added to the graph, <code>false</code> otherwise.
     */
    protected boolean shouldAddToGraph(Summary summary) {
        return true;
    }
}
