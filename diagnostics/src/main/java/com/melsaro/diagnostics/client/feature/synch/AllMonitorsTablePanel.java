/*
 * Presents the synchronization view, where an AllMonitorsTableModel feeds a RecordTablePanel and a
 * MessageOrContentPanel switches between that table and a help message. The constructor shows the
 * message unless the model reported lock data while the table panel was being built. Later, the
 * model's dataArrived callback sets the flag and swaps the table back in. Double-clicking a row
 * opens a profile for the lock record against the RootList the model last received. Most Feature
 * and SolutionElement methods are empty or return null, false or fixed values.
 */
package com.melsaro.diagnostics.client.feature.synch;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.helpers.RecordTablePanel;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.MessageOrContentPanel;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;

import javax.swing.Icon;
import javax.swing.JPanel;

public class AllMonitorsTablePanel implements ProfilerFeature, SolutionElement {
    final MessageOrContentPanel msgOrContent = new MessageOrContentPanel();
    final RecordTablePanel aggregateRecordTablePanel;
    /**
     * Set by the model callback; read once by the constructor to decide whether the help message
     * replaces the table.
     */
    boolean dataArrived = false;
    final AllMonitorsTableModel model = new AllMonitorsTableModel() {
        protected void dataArrived() {
            AllMonitorsTablePanel.this.dataArrived = true;
            // The model is created in a field initializer, before the constructor assigns
            // aggregateRecordTablePanel, so a callback fired while the RecordTablePanel is still
            // being constructed finds the field null and only sets the flag.
            if (aggregateRecordTablePanel != null) {
                msgOrContent.displayContent(aggregateRecordTablePanel.getView());
            }
        }
    };

    public AllMonitorsTablePanel(DataSource control,
                                 ExternalEnvironment ext,
                                 SolutionNavigator solutionNavigator) {
        aggregateRecordTablePanel = new RecordTablePanel(control, solutionNavigator, model, null);
        // Content is shown first and the message put in its place only when no data has arrived
        // yet, so a later dataArrived call can bring back the same table view.
        msgOrContent.displayContent(aggregateRecordTablePanel.getView());

        if (!dataArrived) {
            // The text is HTML and explains how to enable synchronization instrumentation in the
            // probe's points file; pressing Refresh may also bring in data.
            msgOrContent.displayMessage(
                 "<center>No synchronization data collected yet</center>" +
                 "<p><br>" +
                 "This may simply be because no synchronization events have occurred yet<br>" +
                 "(press 'Refresh' to look again), or it may be because synchronization<br>" +
                 "instrumentation is not enabled.<br>" +
                 "<br>" +
                 "Synchronization instrumentation is relatively expensive and must be<br>" +
                 "scoped to one or more Java classes (specified as regular expressions)<br>" +
                 "<br>" +
                 "To enable synchronization instrumentation for all classes and sub-packages<br>" +
                 "under com.mycompany.mycomponent, add (or uncomment) the following lines<br>" +
                 "from the etc/auto_detect.points file in the probe directory:<br>" +
                 "<br><ul><pre>" +
                 "[Synchronization]\n" +
                 "keyword = synchronized\n" +
                 "scope = !com\\.mycompany\\.mycomponent\\..*\n" +
                 "</pre></ul>");
        }
    }

    public Icon getIcon() {
        return Icons.TABLE;
    }

    public String getTooltip() {
        return "Shows statistics for all the instrumented synchronized objects in your application";
    }

    public void setNavigationContext(NavigationContext context) {
    }

    public int getPriority() {
        return 10;
    }

    public void save() {
    }

    public Target getTarget() {
        return Target.MONITORS;
    }

    public String toXML() {
        return null;
    }

    /**
     * Returns the switching panel rather than the table, so whichever of message or table is
     * current is what gets embedded.
     */
    public JPanel getView() {
        return msgOrContent.panel;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Synchronization");
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }


    public void startUpdating() {
    }

    public void stopUpdating() {
    }

    public void dispose() {
    }


    /**
     * handle double-click in table
     * @param solutionNavigator
     * @param e
     * @param external
     */
    protected void rowDoubleClicked(SolutionNavigator solutionNavigator, Object e, ExternalEnvironment external) {
        // The root list is null before the first data update; the cast relies on the model holding
        // only IAggregateRecord rows, which is all its listener puts in the list.
        RootList rootList = model.getRootList();
        solutionNavigator.openProfileForAggregate((IAggregateRecord) e, rootList);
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

    /**
     * isExportable returns false, matching this method, which throws on every call.
     */
    public void export() throws ExportException {
        throw new ExportException("Export not implemented");
    }

    public void addListener(Feature.Listener listner) {
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }
}
