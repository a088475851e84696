/*
 * Connects a data filter view to the shared feature state in both directions. When the state's
 * selection changes, the listener takes the last node of the selected entity key and passes it,
 * with the current filter set, to the view's updateSelection. Filter edits from the view arrive as
 * a seriesDeselected call with the previous attribute, then a seriesSelected call with the new
 * attribute or null. The listener keeps the first value and uses it to choose which filter to
 * replace in the state's filter set.
 */
package com.melsaro.diagnostics.client.component.datafilter;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.datasource.builder.Function;
import com.melsaro.diagnostics.client.datasource.builder.FunctionFactory;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class DataFilterControl<VIEW extends DataFilterView, STATE extends DiagnosticsFeatureState, PROPS extends DataFilterProperties> extends AbstractComponentControl<VIEW, STATE, PROPS> {

    public DataFilterControl(PROPS props, STATE featureState, VIEW view, IResourceManager resourceManager, NavigationContext navigationContext) {
        super(props, featureState, view, resourceManager, navigationContext);
    }

    public void build() {
        view.build();
    }

    public FeatureState.Listener createFeatureStateListener() {
        return new FeatureState.Listener.Adapter() {
            public void selectionChanged(Object selection) {
                // This stays null unless the selection has a non-null key. With null, the view
                // skips rebuilding its attribute list and only refreshes the shown filter.
                INodeData newSelection = null;
                if (selection instanceof DiagnosticsFeatureSelection) {
                    EntityKey key = ((DiagnosticsFeatureSelection) selection).getUniqueKey();
                    if (null != key) {
                        newSelection = key.getLast();
                    }
                }

                view.updateSelection(
                        newSelection,
                        featureState.getFilters()
                );
            }
        };
    }

    public String getMetaName() {
        return "DataFilter";
    }

    public DiagnosticsView.Listener createViewListener() {
        DiagnosticsView.Listener listener = new DiagnosticsViewListener() {
            // Set by seriesDeselected and read by the next seriesSelected, so that call order is
            // required. Before any deselection it is null, and replaceFilter receives null as the
            // filter to replace.
            private Attribute oldAttribute = null;

            public void seriesDeselected(Object deselectedValue) {
                if (deselectedValue instanceof Attribute) {
                    this.oldAttribute = (Attribute) deselectedValue;
                }
            }

            public void seriesSelected(Object selectedValue) {
                FilterSet filterSet = null;

                if (null == selectedValue) {
                    // Remove filter.
                    filterSet = featureState.getFilters().replaceFilter(oldAttribute, null);
                } else if (selectedValue instanceof Attribute) {
                    // Add filter.
                    Attribute filterAttribute = (Attribute) selectedValue;
                    // Every filter added here uses the function from
                    // FunctionFactory.getContainsInstance, whichever attribute was chosen.
                    Function contains = FunctionFactory.getContainsInstance();

                    Filter newFilter = new Filter(filterAttribute, contains);

                    filterSet = featureState.getFilters().replaceFilter(oldAttribute, newFilter);
                } else {
                    throw new IllegalStateException("Got a non Attribute selection: " + selectedValue);
                }

                // A null result from replaceFilter leaves the state's filters as they were.
                if (null != filterSet) {
                    featureState.setFilters(filterSet);
                }
            }
        };

        return listener;
    }
}
