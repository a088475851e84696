/*
 * Adds a heat-chart probe group selection to the diagnostics feature state, held only in memory as
 * a transient field. It starts null from either constructor and stays null until
 * setSelectedProbeGroup is called.
 */
package com.melsaro.diagnostics.client.feature.state;

import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

public class HeatChartFeatureState extends DiagnosticsFeatureState {
    //the selected probe group for the heat chart
    private transient ProbeGroupData selectedProbeGroup;

    public HeatChartFeatureState(SolutionState solutionState, Target target, XmlUtil xmlUtil, NavigationContext context) {
        super(solutionState, target, xmlUtil, context);
        // The explicit null matches the field's default, so both constructors leave no group
        // selected.
        this.selectedProbeGroup = null;
    }

    public HeatChartFeatureState() {}
    
    public void setSelectedProbeGroup(ProbeGroupData probeGroup) {
        this.selectedProbeGroup = probeGroup;        
    }
    
    public ProbeGroupData getSelectedProbeGroup() {
        return this.selectedProbeGroup;
    }    
}
