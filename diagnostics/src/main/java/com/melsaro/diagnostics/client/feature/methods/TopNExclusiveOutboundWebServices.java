/*
 * Charts outbound web-service calls ranked by average exclusive time per call, with a hyperlink
 * that opens the all-methods table already filtered to web services. getValue gives a per-call
 * time only to remote-method records whose target type is Web Service, and 0 to everything else.
 * getTopNNumber asks the chart for seven entries.
 */
package com.melsaro.diagnostics.client.feature.methods;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.FlattenedTopNChart;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class TopNExclusiveOutboundWebServices extends FlattenedTopNChart implements SolutionElement {

    private static final String KEY_PREFIX = "profiler.top_n_excl_outbound_ws";

    public TopNExclusiveOutboundWebServices(
            DataSource control,
            ExternalEnvironment applicationContext,
            final SolutionNavigator solutionNavigator,
            final IResourceManager resources) {
        super(control,
                applicationContext,
                resources.getString(KEY_PREFIX + ".left_side_label"),
                resources.getString(KEY_PREFIX + ".range_axis_label"),
                new HyperlinkLabel("<html>" + resources.getFormattedString(KEY_PREFIX + ".right_side_label", new String[]{
                        "<a href='viewAll'>" + resources.getString(KEY_PREFIX + ".right_side_label_hyperlink") + "</a>."}) + "</html>") {

                    public void hrefClicked(String linkID) {
                        // Builds an outbound-only context carrying the translated Web Service
                        // name, which AllMethodsTablePanel looks up among its combo's display
                        // names.
                        NavigationContext navigationContext = new AllMethodsFilteringContext(resources.getString("type_filter.Web_Service"));
                        solutionNavigator.navigateTo(Target.METHODS, navigationContext);
                    }
                },
                solutionNavigator, resources);
    }

    //
    // TopNEvaluator IMPLEMENTATION
    //

    protected com.melsaro.diagnostics.common.data.graph.Metric.Units getMetricUnits() {
        return com.melsaro.diagnostics.common.data.graph.Metric.Units.MILLISECONDS;
    }

    //
    // DataEvaluator IMPLEMENTATION
    //

    public double getValue(com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord ar) {
        com.melsaro.diagnostics.common.io.INodeData data = ar.getData();
        if (data instanceof com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData) {
            // The target type is read from the node identifier and compared, ignoring case, with
            // "Web Service", the same value the all-methods type filter uses.
            String type = com.melsaro.diagnostics.common.data.captureevents.MethodArgs.getTargetType(data.getNodeIdentifier().getValue(8192L));
            if (null != type && type.equalsIgnoreCase("Web Service")) {
                // average exclusive time per call
                return (double) ar.getExclusiveTime() / 1000.0 / (double) ar.getCount();
            }
        }
        // Data that is not a remote method, and remote methods of any other target type, score 0.
        return 0;
    }

    //
    // TopNChart IMPLEMENTATION
    //

    protected int getTopNNumber() {
        // Number of entries this chart asks its superclass to show.
        return 7;
    }

    protected String getNoDataMessage() {
        return resourceManager.getString(KEY_PREFIX + ".no_data_mesg");
    }
}
