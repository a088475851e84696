package com.melsaro.diagnostics.client.feature.layers;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.helpers.HistoryPanel;
import com.melsaro.diagnostics.client.component.helpers.HistoryStripChart;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Bit of GUI that shows layer profiling.
 */
public class LayerPanel extends HistoryPanel implements SolutionElement {

    /**
     * The main chart.
     */
    private LayerStripChart layerStripChart;

    /**
     * Button to switch on and off the legend.
     */
    private final JButton legendButton;

    /**
     * Label to explain what to do.
     */
    private final HyperlinkLabel helpLabel;

    /**
     * My resource manager.
     */
    private final IResourceManager resourceManager;

    /**
     * C'tor.
     *
     * @param control        my controller.
     * @param resourceManager the resource manager to use.
     */
    public LayerPanel(final DataSource control, final IResourceManager resourceManager) {
        super(control, resourceManager);
        this.resourceManager = resourceManager;
        // Wraps the resource text in html so the label renders it as html, which lets it wrap
        // inside the side column.
        helpLabel = new HyperlinkLabel(new StringBuffer()
                .append("<html><body>")
                .append(resourceManager.getString("profiler.layers.help"))
                .append("</body></html>").toString());
        // The legend starts hidden, matching the chart, which turns its legend off at
        // construction.
        legendButton = new JButton(new LegendAction(false));

        FormLayout sideLayout = new FormLayout(
                "right:min(100dlu;pref), 4dlu");

        PanelBuilder sideBuilder = new PanelBuilder(sideLayout);
        // The glue row above takes the spare height, pushing the help label and button to the
        // bottom of the side panel.
        sideBuilder.appendGlueRow();
        sideBuilder.appendRow("pref");
        sideBuilder.nextLine();
        sideBuilder.add(helpLabel);

        sideBuilder.appendUnrelatedComponentsGapRow();

        // Moves past the gap row so the button row is appended after it, not into the gap.
        sideBuilder.nextLine();
        sideBuilder.appendRow("pref");
        sideBuilder.nextLine();
        // Fills the button across the column width and centres it vertically in its row.
        sideBuilder.add(legendButton, new CellConstraints(sideBuilder.getColumn(), sideBuilder.getRow(),
                CellConstraints.FILL, CellConstraints.CENTER));

        JPanel sidePanel = sideBuilder.getPanel();
        sidePanel.setOpaque(false);

        // The empty 4dlu columns are margins; the chart takes the growing column and the side
        // panel the fixed right column.
        FormLayout mainLayout = new FormLayout("4dlu, min:grow, 4dlu, right:100dlu");

        PanelBuilder mainBuilder = new PanelBuilder(mainLayout, this);
        mainBuilder.appendRow("fill:min:grow");
        // Skips the first margin column before adding the chart.
        mainBuilder.nextColumn();
        mainBuilder.add(getHistoryStripChart());
        // Skips the gap column so the side panel lands in the right-hand column.
        mainBuilder.nextColumn(2);
        mainBuilder.add(sidePanel);
    }

    /**
     * {@inheritDoc}
     */
    protected HistoryStripChart createHistoryStripChart(final IResourceManager resourceManager) {
        // Keeps a reference to the concrete chart so the legend action and dispose can reach it.
        layerStripChart = new LayerStripChart(getDataSource(), resourceManager, Icons.LAYERS);
        return layerStripChart;
    }

    /**
     * Action to show and hide the chart legend.
     */
    private class LegendAction extends AbstractAction {

        /**
         * The string to use when the legend is hidden.
         */
        private final String SHOW_LEGEND = resourceManager.getString("profiler.layers.show_legend");

        /**
         * The string to use when the legend is showing.
         */
        private final String HIDE_LEGEND = resourceManager.getString("profiler.layers.hide_legend");

        /**
         * Keeps track of whether the legend is showing or not.
         */
        private boolean showLegend;

        /**
         * C'tor.
         *
         * @param showLegend whether the legend starts out shown.
         */
        public LegendAction(final boolean showLegend) {
            this.showLegend = showLegend;
            updateName();
        }

        /**
         * Updates the action's name.
         */
        private void updateName() {
            if (showLegend) {
                putValue(Action.NAME, HIDE_LEGEND);
            } else {
                putValue(Action.NAME, SHOW_LEGEND);
            }
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(final ActionEvent e) {
            showLegend = !showLegend;
            // Flips the chart's legend and then relabels the button so the text always offers the
            // opposite state.
            layerStripChart.chart.setLegendVisible(showLegend);
            updateName();
        }
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.solution.SolutionElement#dispose()
     */
    public void dispose() {
        // The chart is only created via createHistoryStripChart, so it can still be null here.
        if (layerStripChart != null) {
            layerStripChart.dispose();
        }
    }
}
