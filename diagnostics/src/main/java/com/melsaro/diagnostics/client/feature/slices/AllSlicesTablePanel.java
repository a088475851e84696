/*
 * Puts AllSlicesTableModel in a RecordTablePanel and offers the table as a profiler feature for
 * Target.SLICES, with a fixed tooltip, description and priority. Most Feature and SolutionElement
 * methods return constants or do nothing: no feature state, data handle or feature view, and no
 * listener support. Rows update through the model's own data-source listener rather than through
 * startUpdating or stopUpdating.
 */
package com.melsaro.diagnostics.client.feature.slices;

import com.melsaro.diagnostics.client.application.Application;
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
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class AllSlicesTablePanel extends RecordTablePanel implements ProfilerFeature, SolutionElement {
    public AllSlicesTablePanel(Application application, DataSource dataSource, ExternalEnvironment externalEnvironment, SolutionNavigator solutionNavigator) {
        // The model gets the same data source as the panel. The final argument to the base panel
        // is null.
        super(dataSource, solutionNavigator, new AllSlicesTableModel(application, dataSource), null);
    }

    public Icon getIcon() {
        return Icons.TABLE;
    }

    /**
     * Navigation contexts are ignored, so navigating here always shows every slice.
     */
    public void setNavigationContext(NavigationContext context) {
    }

    public String getTooltip() {
        return "Shows statistics for all the transaction types of your application";
    }

    public int getPriority() {
        // The value 3 is this feature's priority among the features that report one.
        return 3;
    }

    public Target getTarget() {
        return Target.SLICES;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Transactions");
    }

    /**
     * Callers receive null for feature state, data handle, feature view and XML, and must handle
     * that.
     */
    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void startUpdating() {
    }

    public void stopUpdating() {
    }

    protected void rowDoubleClicked(final SolutionNavigator solutionNavigator, MouseEvent clickEvent, Object row) {
        if(row instanceof IAggregateRecord) {
            IAggregateRecord record = (IAggregateRecord) row;
            record.getData().getName();
        }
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

    /**
     * isExportable reports false and export always throws ExportException, so callers should check
     * isExportable first.
     */
    public boolean isExportable() {
        return false;
    }

    public void export() throws ExportException {
        throw new ExportException("Export not implemented");
    }

    public String toXML() {
        return null;
    }

    /**
     * Feature listeners are not stored. removeListener always returns false because none was ever
     * added.
     */
    public void addListener(Feature.Listener listner) {
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }
}
