/*
 * Base navigation context holding an optional selected data node and an optional selected metric
 * node. Both are fixed at construction and may be null. The shorter constructors pass null for the
 * values they omit.
 */
package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.io.INodeData;

public class NavigationContext implements SolutionElement {
    private final INodeData selectedData;
    private final INodeData selectedMetric;

    public NavigationContext() {
        this(null, null);
    }

    public NavigationContext(final INodeData selectedData) {
        this(selectedData, null);
    }

    public NavigationContext(final INodeData selectedData, final INodeData selectedMetric) {
        this.selectedData = selectedData;
        this.selectedMetric = selectedMetric;
    }

    public INodeData getSelectedData() {
        return selectedData;
    }

    public INodeData getSelectedMetric() {
        return selectedMetric;
    }
}
