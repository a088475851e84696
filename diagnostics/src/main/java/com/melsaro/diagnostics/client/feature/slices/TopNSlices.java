/*
 * Charts the transaction types with the largest total time as a top-N bar chart. The listener
 * sends the slice list to updateTopN each time the available slices change. Unlike the web-service
 * chart, getValue scores every record by its total time without checking its type. Its labels are
 * fixed English strings, and the link opens the full slices view with no filtering context.
 */
package com.melsaro.diagnostics.client.feature.slices;

import com.melsaro.appcritic.io.SliceList;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.AggregateRecordTopNChart;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class TopNSlices extends AggregateRecordTopNChart implements SolutionElement {
    /**
     * Only availableSlicesChanged is overridden, so data-model changes alone do not redraw this
     * chart.
     */
    private DataListener dataListener = new DataListener.Adapter() {
        public void availableSlicesChanged(SliceList sliceList) {
            updateTopN(sliceList.getSlices().iterator());
        }
    };

    public TopNSlices(DataSource dataSource, ExternalEnvironment externalEnvironment, final SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
        super(dataSource, externalEnvironment, "Transaction Types", "Total time (ms)", new HyperlinkLabel("<html>This chart shows the transaction<br>types that are taking the most time.<br><br>Click a bar to examine a transaction type<br>in more detail, or <a href='viewAll'>view all transaction types</a>.</html>") {
                    // The href is ignored, and navigation to Target.SLICES carries no context, so
                    // AllSlicesTablePanel shows every slice.
                    public void hrefClicked(String href) {
                        solutionNavigator.navigateTo(Target.SLICES);
                    }
                }, solutionNavigator, resourceManager
        );

        // Registered once in the constructor; this class holds no code that removes the listener.
        dataSource.addListener(dataListener);
    }

    protected Metric.Units getMetricUnits() {
        return Metric.Units.MILLISECONDS;
    }

    /**
     * Shown in place of the chart when there is nothing to rank.
     */
    protected String getNoDataMessage() {
        return "No transaction type breakdown data available.  To look again, press 'Refresh'";
    }

    /**
     * Divides total time by 1000.0 for millisecond units: 45,000 becomes 45.0.
     */
    public double getValue(IAggregateTimedRecord ar) {
        return ar.getTotalTime() / 1000.0;
    }
}
