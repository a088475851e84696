/*
 * Shows the collections feature: a placeholder message until the first collection samples arrive,
 * then a split view with the history chart and side panel above and the collection list with
 * baseline controls below. A DataListener registered in the constructor drives it all. Each
 * LWMDData delivery builds the view on first use, then updates CollectionsModel, refreshes the
 * list and rewrites the baseline label. The top-N combo box picks size or growth, and its TopNType
 * byte goes both to the list refresh and, on list selection, to the chart. Most Feature methods
 * return fixed or empty values.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideSplitPane;
import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class CollectionsPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {

    static final String KEY_PREFIX = "profiler.collections";
    private final IResourceManager resourceManager;
    private final CollectionsModel collections;
    private CollectionsChart historyChart;
    private CollectionsScrollPane listScrollPane;
    private JLabel lastBaselined;
    private JButton baselineButton;
    /**
     * Set from the data source description and read only when the side panel is built, so it takes
     * effect only if the description arrives before the first samples.
     */
    private boolean suggestJRockitMemLeak;
    private JComboBox topNBy;
    /**
     * These bytes match the type mask used by CollectionsModel.getCollections and
     * CollectionsChart.setData: 1 is size and 2 is growth.
     */
    private TopNType TopN_BY_GROWTH = new TopNType((byte) 2);
    private TopNType TopN_BY_SIZE = new TopNType((byte) 1);
    /**
     * Size comes first, so it is the combo box's initial selection.
     */
    private TopNType[] CHART_TYPES = new TopNType[]{TopN_BY_SIZE, TopN_BY_GROWTH};
    private DataListener dataListener;

    /**
     * Main constructor for the collections panel. Required params are the
     * control used to fetch and control data on the agent, the current
     * external environment, and the ResourceManager responsible for getting
     * localized strings.
     */
    public CollectionsPanel(final DataSource control,
            final ExternalEnvironment external,
            final SolutionNavigator solutionNavigator,
            final IResourceManager resourceManager) {
        this.resourceManager = resourceManager;

        collections = new CollectionsModel(control);

        //setup initial layout
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        // Placeholder that stays until createMainPanel removes all children.
        add(new JLabel(getNoDataMessage(), SwingConstants.CENTER));

        //add listener to update with new data
        dataListener = new DataListener.Adapter() {

            public void lwmdDataChanged(LWMDData lwmd) {
                // The view is built only when a delivery carries samples. Until then
                // listScrollPane stays null, so empty deliveries keep the placeholder and skip the
                // model update.
                if (listScrollPane == null && lwmd.getSamples((byte) 3).size() > 0)
                    createMainPanel();
                // Each delivery also re-enables the baseline button after a manual baseline
                // disabled it.
                if (listScrollPane != null) {
                    collections.update(lwmd);
                    updateList();

                    // enable baseline button when data arrives
                    baselineButton.setEnabled(true);
                }

                // The label exists only once the view has been built.
                if (lastBaselined != null)
                    updateLastBaselineLabel(lwmd);
            }

            public void dataSourceDescriptionChanged(Properties systemProperties, String description) {
                // Sets the flag for a matching VM name when the four version numbers, compared in
                // order, reach at least 1, 4, 2, 5. For example, [1, 4, 2, 5] sets it, [1, 4, 2,
                // 4] does not, and [1, 5, 0, 0] sets it through the second number.
                if (systemProperties.getProperty("java.vm.name").toLowerCase().indexOf("jrockit") >= 0) {
                    int[] version = Version.getVersionNumbers(systemProperties.getProperty("java.version"), "._", 4);
                    if (version[0] > 1)
                        suggestJRockitMemLeak = true;
                    else if (version[0] == 1) {
                        if (version[1] > 4)
                            suggestJRockitMemLeak = true;
                        else if (version[1] == 4) {
                            if (version[2] > 2)
                                suggestJRockitMemLeak = true;
                            else if (version[2] == 2 && version[3] >= 5)
                                suggestJRockitMemLeak = true;
                        }
                    }
                }
            }
        };

        control.addListener(dataListener);
    }

    /**
     * Creates the main panel once the first collection samples arrive.
     */
    private void createMainPanel() {
        // Removes the placeholder; validate at the end lays out the new children.
        removeAll();
        //make top panel to hold everything
        GradientJPanel topPanel = new GradientJPanel();
        topPanel.setPreferredSize(new java.awt.Dimension(400, 50));

        //make chart panel and put it on the top panel with the label
        historyChart = new CollectionsChart(resourceManager, collections);
        historyChart.setOpaque(false);

        // Columns are a gap, the growing chart, a gap, the side panel right-aligned in 154dlu, and
        // a final gap. The rows are a gap, the growing chart row and another gap.
        FormLayout topLayout = new FormLayout("4dlu, min:grow, 4dlu, right:154dlu, 4dlu");

        PanelBuilder topBuilder = new PanelBuilder(topLayout, topPanel);
        topBuilder.appendUnrelatedComponentsGapRow();
        topBuilder.nextRow();
        topBuilder.appendRow("fill:min:grow");
        topBuilder.nextColumn();
        topBuilder.add(historyChart);
        // Moves past the gap column to the side panel column.
        topBuilder.nextColumn(2);

        // Building the side panel also creates topNBy, which updateList and the list's selection
        // callback both read.
        topBuilder.add(createSidePanel());

        topBuilder.nextRow();
        topBuilder.appendUnrelatedComponentsGapRow();

        //create bottom panel for list
        //make collections list and put it on the bottom panel
        listScrollPane = new CollectionsScrollPane(resourceManager, collections) {
            // Passes the selected top-N type so the chart plots the same measure the list shows.
            void selectionChanged(CollectionStats[] hcs) {
                byte type = ((TopNType) topNBy.getSelectedItem()).type;
                historyChart.setData(hcs, type);
            }
        };
        listScrollPane.setOpaque(true);

        // baseline information panel
        JPanel baselinePanel = new JPanel();
        baselinePanel.setLayout(new FlowLayout());
        lastBaselined = new JLabel();
        lastBaselined.setHorizontalAlignment(SwingConstants.CENTER);
        lastBaselined.setFont(ColorsAndBorders.SMALL_FONT);
        baselinePanel.add(lastBaselined);
        baselineButton = new JButton(resourceManager.getString(KEY_PREFIX + ".baseline_button.label"));
        baselineButton.setToolTipText(resourceManager.getString(KEY_PREFIX + ".baseline_button.tool_tip"));
        // The button disables itself until the next delivery re-enables it, and refreshes the list
        // to show the locally zeroed growth.
        baselineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                collections.manualBaseline();
                baselineButton.setEnabled(false);
                updateList();
            }
        });
        baselinePanel.add(baselineButton);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setPreferredSize(new java.awt.Dimension(400, 50));
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(listScrollPane, BorderLayout.CENTER);
        bottomPanel.add(baselinePanel, BorderLayout.SOUTH);

        // main chart and list splitter
        JideSplitPane splitter = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Chart area goes on top and the list below.
        splitter.add(topPanel);
        splitter.add(bottomPanel);
        add(splitter, BorderLayout.CENTER);
        validate();
    }

    private JPanel createChartSelectorPanel() {
        // Changing the selection refreshes the list for the new type.
        topNBy = new JComboBox(CHART_TYPES);
        topNBy.addActionListener(new ActionListener() {
            DataListener currentListener = null;

            public void actionPerformed(ActionEvent e) {
                updateList();
            }
        });
        FormLayout layout = new FormLayout("pref, 4dlu, pref, 4dlu");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.appendRow("pref");
        builder.addLabel(resourceManager.getString(KEY_PREFIX + ".topn_label"));
        builder.nextColumn(2);
        builder.add(topNBy);

        JPanel panel = builder.getPanel();
        panel.setOpaque(false);
        return panel;
    }

    private JPanel createSidePanel() {
        // Column width is the smaller of the preferred width and 150dlu.
        FormLayout sideLayout = new FormLayout("left:min(150dlu;pref), 4dlu");
        PanelBuilder sideBuilder = new PanelBuilder(sideLayout);
        sideBuilder.appendRow("pref");
        sideBuilder.add(new HyperlinkLabel("<html><body>" + resourceManager.getString(KEY_PREFIX + ".help_label_1") + "</body></html>"));
        sideBuilder.nextRow();
        sideBuilder.appendUnrelatedComponentsGapRow();
        sideBuilder.nextRow();
        sideBuilder.appendRow("pref");
        sideBuilder.add(createChartSelectorPanel());
        sideBuilder.nextRow();
        sideBuilder.appendUnrelatedComponentsGapRow();
        sideBuilder.nextRow();
        sideBuilder.appendRow("pref");
        sideBuilder.add(new HyperlinkLabel("<html><body>" + resourceManager.getString(KEY_PREFIX + ".help_label_2") + "</body></html>"));
        // The extra help row appears only if the flag was already set when this panel is built.
        if (suggestJRockitMemLeak) {
            sideBuilder.nextRow();
            sideBuilder.appendRow("pref");
            sideBuilder.add(new HyperlinkLabel("<html><body>" + resourceManager.getString(KEY_PREFIX + ".jrockit_message") + "</body></html>"));
        }

        JPanel sidePanel = sideBuilder.getPanel();
        sidePanel.setOpaque(false);
        return sidePanel;
    }

    private void updateLastBaselineLabel(LWMDData lwmd) {
        String isBaselined;
        // A timestamp of 0 means no baseline has been taken.
        if (lwmd.getBaselineTimestamp() == 0) {
            isBaselined = resourceManager.getString(KEY_PREFIX + ".not_baselined") + " ";
        } else {
            // The date pattern itself comes from the resource strings.
            DateFormat formatter =
                    new SimpleDateFormat(resourceManager.getString(KEY_PREFIX + ".last_baselined_date_format"));
            String dateString = formatter.format(new Date(lwmd.getBaselineTimestamp()));
            isBaselined = resourceManager.getFormattedString(KEY_PREFIX + ".last_baselined",
                    new String[]{dateString});
        }

        String isManual;
        long baseline = lwmd.getBaseline();
        // A positive value is an automatic baseline interval in milliseconds, shown as readable
        // time; 0 or less selects the manual text.
        if (baseline > 0) {
            Formatting fmt = new Formatting(new PropertiesUtil(), resourceManager);
            String time = fmt.promoteValue(Metric.Units.MILLISECONDS, baseline, true);
            isManual = resourceManager.getFormattedString(KEY_PREFIX + ".baseline_automatic", new String[]{time});
        } else {
            isManual = resourceManager.getString(KEY_PREFIX + ".baseline_manual");
        }


        // The two parts fill the two placeholders of the start message.
        String baselineStr = resourceManager.getFormattedString(KEY_PREFIX + ".baseline_start", new String[]{isBaselined, isManual});
        lastBaselined.setText(baselineStr);
    }

    /**
     * Updates the data shown in the collections list.
     */
    private void updateList() {
        // Valid only after createMainPanel has built topNBy and listScrollPane.
        byte type = ((TopNType) topNBy.getSelectedItem()).type;
        listScrollPane.refresh(type);
    }

    /**
     * Returns a tool tip for this panel.
     */
    public String getTooltip() {
        return resourceManager.getString(KEY_PREFIX + ".tool_tip");
    }

    public Icon getIcon() {
        return Icons.COLLECTIONS;
    }

    public void setNavigationContext(NavigationContext context) {
    }

    /**
     * Returns the priority relative to other features for sorting/display in
     * the solution module.
     */
    public int getPriority() {
        return 10;
    }

    /**
     * Returns the target type to navigate to in order to look at
     * this collections view.
     */
    public Target getTarget() {
        return Target.COLLECTIONS;
    }

    public JPanel getView() {
        return this;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void startUpdating() {
    }

    public void stopUpdating() {
    }

    /**
     * Supports disposing of this feature without disconnecting.
     */
    public void dispose() {
        // historyChart stays null until the first samples build the view, so until then nothing is
        // released.
        if (historyChart != null)
            historyChart.dispose();
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public SummaryDataHandle getDataHandle() {
        return null;
    }

    public FeatureView getFeatureView(FeatureViewType viewType) {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    public void export() throws ExportException {
        // Always throws, consistent with isExportable returning false.
        throw new ExportException("Export not implemented");
    }

    public String toXML() {
        return null;
    }

    public void addListener(Feature.Listener listner) {
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

    private String getNoDataMessage() {
        // Two localized messages, centered on separate lines through HTML.
        return new StringBuffer()
                .append("<html><center>")
                .append(resourceManager.getString("profiler.default.no_data"))
                .append("<br>")
                .append(resourceManager.getString("profiler.collections.no_data"))
                .append("</center></html>").toString();
    }

    /**
     * Combo box item whose toString supplies the displayed localized label; any type other than 1
     * or 2 throws.
     */
    private class TopNType {

        private byte type;

        private TopNType(byte type) {
            this.type = type;
        }

        public String toString() {
            switch (type) {
                case 1:
                    return resourceManager.getString("profiler.collections.topn_by_size");

                case 2:
                    return resourceManager.getString("profiler.collections.topn_by_growth");

                default:
                    throw new IllegalStateException("Unsupported TopN type " + type);
            }
        }
    }
}
