/*
 * Charts the top methods ranked by exclusive CPU time, beside a label whose hyperlink opens the
 * all-methods table. The constructor hands the superclass the data source, the axis labels and an
 * HTML hyperlink label. The class supplies the per-record value, the milliseconds units and the
 * no-data text.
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

public class TopNCpuExclusiveMethods extends FlattenedTopNChart implements SolutionElement {

    private static final String KEY_PREFIX = "profiler.top_n_cpu_excl_methods";

    public TopNCpuExclusiveMethods(
            DataSource control,
            ExternalEnvironment applicationContext,
            final SolutionNavigator solutionNavigator,
            final IResourceManager resources) {
        super(control,
                applicationContext,
                resources.getString(KEY_PREFIX + ".left_side_label"),
                resources.getString(KEY_PREFIX + ".range_axis_label"),
                new HyperlinkLabel("<html>" +
                        resources.getString(KEY_PREFIX + ".right_side_label_desc") +
                        "<br><br>" +
                        resources.getFormattedString(KEY_PREFIX + ".right_side_label_instructions", new String[]{"<a href='viewAll'>" +
                                resources.getString(KEY_PREFIX + ".right_side_label_instructions_hyperlink") +
                                "</a>."}) + "</html>") {

                    // The link ID is not read; any click navigates to the methods target with a
                    // default context, which turns outbound-only filtering off so the table lists
                    // every method.
                    public void hrefClicked(String linkID) {
                        NavigationContext navigationContext = new AllMethodsFilteringContext();
                        solutionNavigator.navigateTo(Target.METHODS, navigationContext);
                    }
                },
                solutionNavigator,
                resources);
    }

    //
    // TopNChart IMPLEMENTATION
    //

    protected com.melsaro.diagnostics.common.data.graph.Metric.Units getMetricUnits() {
        return com.melsaro.diagnostics.common.data.graph.Metric.Units.MILLISECONDS;
    }

    protected String getNoDataMessage() {
        return resourceManager.getString(KEY_PREFIX + ".no_data_mesg");
    }

    //
    // DataEvaluator IMPLEMENTATION
    //

    public double getValue(com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord ar) {
        // Exclusive CPU time is divided by 1000.0 to fit the milliseconds units above, so 4500
        // gives 4.5.
        return (double) ar.getExclusiveCpuTime() / 1000.0;
    }

}
