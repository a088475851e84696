/*
 * Control for the available-metrics table. When the feature state has no metric selection, it
 * seeds one from the defaultMetric property, then builds its view. It registers neither a view
 * listener nor a feature-state listener and returns null from both factory methods.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.AvailableMetricsProperties;
import com.melsaro.diagnostics.client.component.view.AvailableMetricsView;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.List;

/** <code>AvailableMetricsControl</code> is a control for the available metrics table. */
public class AvailableMetricsControl
        extends AbstractComponentControl<AvailableMetricsView, DiagnosticsFeatureState, AvailableMetricsProperties> {

    public AvailableMetricsControl(
                        AvailableMetricsProperties componentProperties,
                        DiagnosticsFeatureState featureState,
                        AvailableMetricsView view, IResourceManager resourceManager,
                        NavigationContext navigationContext) {
        super(componentProperties, featureState, view, resourceManager, navigationContext);

        // initialize metrics from the default metric property
        if (featureState.getMetrics().isEmpty()) {

            //noinspection unchecked
            List<String> metricsStrings = componentProperties.getPropertyArrayList("defaultMetric", new ArrayList());
            // This runs only when the state has no metrics, so an existing selection is never
            // overwritten; the empty ArrayList passed above is the fallback value for a missing
            // property.
            featureState.setMetrics(Metric.getMetricsFromPropertyList(metricsStrings));
        }
    }

    protected DiagnosticsView.Listener createViewListener() {
        // no view listener
        return null;
    }

    protected void build() {
        view.build();
        // Runs after view.build(), so the list is set on a view that has already been built.
        view.setAvailableMetricList(null);
    }

    protected FeatureState.Listener createFeatureStateListener() {
        // no feature state listener
        return null;
    }

    /**
     * Fixed name returned for this control.
     */
    protected String getMetaName() {
        return "AvailableMetrics";
    }

}
