/*
 * Shows a centered "no exceptions" message with a refresh link until the data source first reports
 * a non-empty exception list, then replaces that message with an ExceptionsScrollPane exactly
 * once. The constructor builds the north usage label, the south warning label and a center wrapper
 * panel, then registers a data listener whose only job is that one swap. After the swap the scroll
 * pane's own listener receives later updates, and this panel's listener returns without doing
 * anything. The feature-interface methods are mostly no-ops or return null or false, and export
 * always throws.
 */
package com.melsaro.diagnostics.client.feature.exceptions;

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
import com.melsaro.diagnostics.client.gui.swing.PrettyCenteredMessageJPanel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.developer.actions.RefreshAction;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Pseudo feature that introduces the exceptions panel.
 */
public class ExceptionsPanel extends JPanel implements ProfilerFeature, SolutionElement {
    /** resource manager for this instance */
    private final IResourceManager resourceManager;

    /** localization resource key prefix */
    private final String keyPrefix = "profiler.exceptions_panel";

    /** the exceptions will be added to this center panel, to replace the message panel */
    private JPanel centerPanel;

    /** the data source of the exception data */
    private DataSource datasource;

    /** datasource listener */
    private DataListener dataListener;

    /** parent/frame for this panel */
    private ExternalEnvironment external;

    /** the scrollpane showing the exceptions table */
    private ExceptionsScrollPane scrollPane = null;

    /**
     * Constructor - create and add the components to this compontent.
     *
     * @param datasource the source of the data to view
     * @param solutionNavigator used to get the external environment
     */
    public ExceptionsPanel(DataSource datasource, SolutionNavigator solutionNavigator, final RefreshAction refresh,
            IResourceManager resourceManager) {

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        this.datasource = datasource;
        external = solutionNavigator.getExternalEnvironment();
        this.resourceManager = resourceManager;
        // The check_exceptions string is formatted with an inline refresh-icon link as its single
        // argument, so the icon appears wherever that localized text places its placeholder.
        JPanel msgPanel = new PrettyCenteredMessageJPanel(
                "<html><body><center>"
                        + resourceManager.getString(keyPrefix + ".no_exceptions")
                        + "<br>"
                        + "<br>"
                        + "<br>"
                        + resourceManager.getFormattedString(keyPrefix + ".check_exceptions",
                        new String[]{"&nbsp;&nbsp;<a href='snap'><img valign='bottom' border=0 src='"
                        + Icons.REFRESH + "'>"
                        + "</a>&nbsp;&nbsp;"})) {

            // The url is ignored, so any link in the message triggers a refresh; the refresh-icon
            // link is the only link in this HTML.
            public void hrefClicked(String url) {
                // A null event is passed because no real ActionEvent exists for a hyperlink click.
                refresh.actionPerformed(null);
            }
        };

        // The wrapper lets the message be swapped for the table with removeAll on this panel
        // alone, leaving the north and south labels untouched.
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(msgPanel, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        JLabel warning = new JLabel("<html><hr><center>"
                + resourceManager.getString(keyPrefix + ".warning_line_1") + "<br>"
                + resourceManager.getString(keyPrefix + ".warning_line_2")
                + "<br></center></html>");
        warning.setOpaque(false);
        warning.setBackground(null);
        warning.setHorizontalAlignment(SwingConstants.CENTER);
        add(warning, BorderLayout.SOUTH);

        JLabel usage = new JLabel("<html><br><center>"
                + resourceManager.getString(keyPrefix + ".show_stack_trace")
                + "<hr></center></html>");
        usage.setOpaque(false);
        usage.setBackground(null);
        usage.setHorizontalAlignment(SwingConstants.CENTER);
        add(usage, BorderLayout.NORTH);

        // Only the first non-empty list does anything; a null or empty list, or any call after the
        // scroll pane exists, returns without changes.
        dataListener = new DataListener.Adapter() {
            public void exceptionListChanged(HashMap<String, MutableLong> newExceptionList) {
                if (null == scrollPane) {
                    if (null == newExceptionList || newExceptionList.isEmpty()) {
                        return;
                    }

                    // Clears the message panel so that the table alone fills the center region.
                    centerPanel.removeAll();
                    // The new scroll pane adds its own listener to the same data source in its
                    // constructor, which is why this listener goes quiet once scrollPane is set.
                    scrollPane = new ExceptionsScrollPane(
                            ExceptionsPanel.this.datasource, ExceptionsPanel.this.external, resourceManager);
                    // The scroll pane registered its listener after this event started, so the
                    // list that caused the swap is handed to it directly; without this call the
                    // table would stay empty until the next update.
                    scrollPane.exceptionListChanged(newExceptionList);

                    centerPanel.add(scrollPane, BorderLayout.CENTER);
                    // Components changed after the panel may already be on screen, so validate
                    // re-lays out the hierarchy for the table to appear.
                    ExceptionsPanel.this.validate();
                }
            }
        };

        datasource.addListener(dataListener);
    }

    //
    // ProfilerFeature implementation
    //

    public Icon getIcon() {
        return Icons.EXCLAIM;
    }

    public Target getTarget() {
        return Target.EXCEPTIONS;
    }

    public void setNavigationContext(NavigationContext nc) {
        // do nothing
    }

    public String toXML() {
        // do nothng
        return null;
    }

    public String getTooltip() {
        return resourceManager.getString(keyPrefix + ".tool_tip");
    }

    public int getPriority() {
        return 10;
    }

    public JPanel getView() {
        return this;
    }

    //
    // Feature implementation
    //

    public Feature.Description getDescription() {
        return new Feature.Description.Impl(resourceManager.getString(keyPrefix + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        // No feature state is kept for this pseudo feature, so callers get null.
        return null;
    }

    public SummaryDataHandle getDataHandle() {
        // no data, not a real feature
        return null;
    }

    public FeatureView getFeatureView(FeatureViewType type) {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    /**
     * Listeners are discarded rather than stored, which is why removeListener can only report
     * false.
     */
    public void addListener(Feature.Listener listner) {
        // do nothing
    }
    public boolean removeListener(Feature.Listener listener) {
        // listeners are not tracked
        return false;
    }


    public void startUpdating() {
        /* no need to update something that is static*/
    }
    public void stopUpdating() {
        /* no need to update something that is static*/
    }
    public void dispose() {
    }

    public void activate() {
    }
    public void deactivate() {
    }

    public void export() throws ExportException {
        // Export always fails, matching isExportable returning false.
        throw new ExportException("Export not implemented");
    }
}
