/*
 * Draws a bar chart of the web-service records that rank highest, reusing the top-N logic of
 * AggregateRecordTopNChart. Whenever the data source reports a changed data model, the listener
 * passes the root list's children to updateTopN. getValue gives 0 to any record whose data is not
 * WebServiceData and lets the base class score the rest. Clicking the link in the side label opens
 * the roots view, filtered by the localized web-service type name.
 */
package com.melsaro.diagnostics.client.feature.roots;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.AggregateRecordTopNChart;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.Icon;

public class TopNWebServices extends AggregateRecordTopNChart implements SolutionElement {
    private static final String KEY_PREFIX = "profiler.top_n_web_services";

    /**
     * Field initializers run after super() returns but before the rest of the constructor body, so
     * this listener already exists when the constructor registers it.
     */
    private DataListener dataListener = new DataListener.Adapter() {
        public void dataModelChanged(RootList probeData) {
            updateTopN(probeData.getChildIterator());
        }
    };

    public TopNWebServices(DataSource dataSource, ExternalEnvironment externalEnvironment, final SolutionNavigator solutionNavigator, final IResourceManager resourceManager) {
        // The right-side label is a formatted resource string whose one argument is an anchor with
        // href 'viewAll' around the localized link text, and the whole text is wrapped in html
        // tags so HyperlinkLabel can render the link.
        super(dataSource, externalEnvironment,
                resourceManager.getString(KEY_PREFIX + ".left_side_label"),
                resourceManager.getString(KEY_PREFIX + ".range_axis_label"),
                new HyperlinkLabel(
                        "<html>"
                        + resourceManager.getFormattedString(KEY_PREFIX + ".right_side_label", new String[]{
                                "<a href='viewAll'>"
                                + resourceManager.getString(KEY_PREFIX + ".right_side_label_hyperlink")
                                + "</a>."
                        })
                        + "</html>") {
                    // The href value is not checked, so any link in the label leads to the same
                    // filtered roots view.
                    public void hrefClicked(String href) {
                        NavigationContext context = new RootEventsFilteringContext(resourceManager.getString("type_filter.Web_Service"));
                        solutionNavigator.navigateTo(Target.ROOTS, context);
                    }
                }, solutionNavigator, resourceManager);
        dataSource.addListener(dataListener);
    }

    protected Metric.Units getMetricUnits() {
        return Metric.Units.MILLISECONDS;
    }

    public double getValue(IAggregateTimedRecord ar) {
        // Records of any other data type score 0 instead of their measured time.
        if (!(ar.getData() instanceof WebServiceData)) {
            return 0;
        }
        return super.getValue(ar);
    }

    /**
     * The chart shows at most seven bars.
     */
    protected int getTopNNumber() {
        return 7;
    }

    protected Icon getIcon() {
        return Icons.SERVER_REQUESTS;
    }
}
