package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;

/**
 * Adds the probe group being navigated to on top of the selected data that the base context holds.
 */
public class ProbeGroupNavigationContext extends NavigationContext {

    /**
     * Set once by the constructor; no setter exists.
     */
    private ProbeGroupData probeGroup;

    public ProbeGroupNavigationContext(final INodeData selectedData, final ProbeGroupData probeGroup) {
        super(selectedData);
        this.probeGroup = probeGroup;
    }

    public ProbeGroupData getProbeGroup() {
        return probeGroup;
    }
}
