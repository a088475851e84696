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
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.Icon;

/**
 * This panel supports selecting the top performing items out of those listed
 * in the RootList sent back for each batch that comes in.
 * 
 */
public class TopNRoots extends AggregateRecordTopNChart implements SolutionElement{
    private static final String KEY_PREFIX = "profiler.top_n_roots";

    private DataListener dataListener = new DataListener.Adapter() {
        public void dataModelChanged(RootList probeData) {
            // Updating the top N is an expensive operation, so some throttling will be needed should this result in a UI hang.
            // This can be done by having a "lastSecondUpdateTime" variable that tracks when the below code was last run.  Its value
            // can then be used to ignore updates for a configurable amount of time.
            updateTopN(probeData.getChildIterator());            
        }
    };

    
    public TopNRoots(DataSource control, ExternalEnvironment external, final SolutionNavigator solutionNavigator, final IResourceManager resourceManager) {
        super(control, external, 
                resourceManager.getString(KEY_PREFIX + ".left_side_label"),
                resourceManager.getString(KEY_PREFIX + ".range_axis_label"),
                new HyperlinkLabel(new StringBuffer().
                      append("<html>").
                      append(resourceManager.getString(KEY_PREFIX + ".right_side_label_desc")).
                      append("<br>").
                      append("<br>").
                      append(resourceManager.getFormattedString(KEY_PREFIX + ".right_side_label_instructions",
                                              new String[] {
                                                    new StringBuffer().
                                                        append("<a href='viewAll'>").
                                                        append(resourceManager.getString(KEY_PREFIX + ".right_side_label_instructions_hyperlink")).
                                                        append("</a>.").
                                                        toString()
                                          })).       
                                          append("</html>").
                                          toString()) {
            public void hrefClicked(String _href) {
                // A null filter opens the root events view showing all event types.
                NavigationContext context = new RootEventsFilteringContext(null);
                
                solutionNavigator.navigateTo(Target.ROOTS, context);
            }                        
        },
        solutionNavigator,
        resourceManager
        );

        // Registered at the end of the constructor, after the superclass has been set up.
        control.addListener(dataListener);
    }

    protected Metric.Units getMetricUnits() {
        return Metric.Units.MILLISECONDS;
    }

    protected Icon getIcon() {
        return Icons.SERVER_REQUESTS;
    }  
}
