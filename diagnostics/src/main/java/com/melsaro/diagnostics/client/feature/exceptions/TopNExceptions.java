/*
 * Charts the top entries ranked by exception count, reusing FlattenedTopNChart for layout, data
 * and navigation, and supplying only the labels, icon, units and per-record value. The right-side
 * label carries a link that sends the navigator to Target.EXCEPTIONS, the same target
 * ExceptionsPanel reports, so users can go from the summary chart to the full exception list.
 */
package com.melsaro.diagnostics.client.feature.exceptions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.FlattenedTopNChart;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.Icon;

public class TopNExceptions extends FlattenedTopNChart implements SolutionElement {
    /** localization resource key prefix */
    private static final String KEY_PREFIX = "profiler.top_n_exceptions";

    public TopNExceptions(ExternalEnvironment external, DataSource datasource, final SolutionNavigator solutionNavigator,
            IResourceManager resourceManager) {

        // Arguments go to the superclass in its order: data source, environment, left label,
        // range-axis label, the clickable description label, navigator and resource manager.
        super(datasource, external,
                resourceManager.getString(KEY_PREFIX + ".left_side_label"),
                resourceManager.getString(KEY_PREFIX + ".range_axis_label"),
                new HyperlinkLabel("<html>"
                        + resourceManager.getString(KEY_PREFIX + ".right_side_label_desc")
                        + "<br>"
                        + "<br>"
                        + resourceManager.getFormattedString(KEY_PREFIX + ".right_side_label_instructions", new String[]{
                        "<a href='viewAll'>"
                        + resourceManager.getString(KEY_PREFIX + ".right_side_label_instructions_hyperlink")
                        + "</a>."})
                        + "</html>") {
                    // The href value is not checked; the viewAll link is the only one in the
                    // label, so every click navigates to the exceptions view.
                    public void hrefClicked(String href) {
                        solutionNavigator.navigateTo(Target.EXCEPTIONS);
                    }
                },
                solutionNavigator,
                resourceManager);
    }

    protected Metric.Units getMetricUnits() {
        return Metric.Units.COUNT;
    }

    protected Icon getIcon() {
        return Icons.EXCLAIM;
    }

    protected String getNoDataMessage() {
        // The resource manager used here is the one passed to the superclass constructor, reached
        // through an inherited member because this class declares no such field.
        return resourceManager.getString(KEY_PREFIX + ".no_data_mesg");
    }

    public double getValue(IAggregateTimedRecord ar) {
        // Each aggregate record is ranked by its exception count, widened to double, which fits
        // the COUNT units reported above.
        return ar.getExceptionCount();
    }
}
