/*
 * Lists all SQL statements in a record table backed by an AllSQLTableModel, and plugs into the
 * feature and solution frameworks. Title and tooltip come from resource keys under
 * profiler.all_sql_panel. Its navigation target is Target.SQL, the same target that the TopNSQL
 * chart's link jumps to. Double-clicking a row opens that statement in a dialog through
 * SqlStatementPanel, with its average latency, call count and exception count.
 */
package com.melsaro.diagnostics.client.feature.sql;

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
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class AllSQLTablePanel extends RecordTablePanel implements ProfilerFeature, SolutionElement {
    private static final String KEY_PREFIX = "profiler.all_sql_panel";

    public AllSQLTablePanel(DataSource control, ExternalEnvironment ext, SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
        // The table model takes the same resource manager, so its column headers and this panel's
        // labels resolve from one source.
        super(control, solutionNavigator, new AllSQLTableModel(resourceManager), resourceManager);
    }

    public Icon getIcon() {
        return Icons.SQL;
    }

    public String getTooltip() {
        return resources.getString(KEY_PREFIX + ".tool_tip");
    }

    public void setNavigationContext(NavigationContext context) {
    }

    public int getPriority() {
        return 10;
    }

    public Target getTarget() {
        return Target.SQL;
    }

    public String toXML() {
        return null;

    }

    public Feature.Description getDescription() {
        // The title is looked up on every call rather than cached, so it follows whatever the
        // resource manager returns at that moment.
        return new Feature.Description.Impl(resources.getString(KEY_PREFIX + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void startUpdating() {
    }

    public void stopUpdating() {
    }

    protected void rowDoubleClicked(SolutionNavigator solutionNavigator, MouseEvent clickEvent, Object event) {
        // The row object must be an IAggregateTimedRecord; any other type throws
        // ClassCastException here before a dialog opens.
        IAggregateTimedRecord ar = (IAggregateTimedRecord) event;
        SqlStatementPanel.showSqlInDialog(solutionNavigator.getExternalEnvironment(), ar, resources);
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
     * Callers get ExportException on every call, which matches isExportable returning false, so
     * check that first.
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
