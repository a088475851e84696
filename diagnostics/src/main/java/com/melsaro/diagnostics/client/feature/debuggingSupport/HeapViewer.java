/*
 * Shows a "Heap Trends" view, built from a JVMHeapPanel that its own component container creates.
 * The container is constructed with the Solution. registerEverythingElse registers the panel and
 * binds DataSource to LocalDataSource before the inherited registrations run, so a DataSource
 * resolved from this container reads this JVM's own memory. The primary view fetches the panel
 * from the container and turns its help label off. The feature keeps no state, data handle or
 * listeners of its own.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.memoryUsage.JVMHeapPanel;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;

import javax.swing.JPanel;

public class HeapViewer extends TypeSafePicoContainer<SolutionElement> implements DebuggingFeature {
    public HeapViewer(Solution solution) {
        super(solution);
    }

    /**
     * Registering these two before calling super means a DataSource lookup in this container is
     * answered with LocalDataSource.
     */
    public void registerEverythingElse() {
        registerComponentImplementation(JVMHeapPanel.class, JVMHeapPanel.class);
        registerComponentImplementation(DataSource.class, LocalDataSource.class);
        super.registerEverythingElse();
    }

    public void activate() {
    }

    public void addListener(Feature.Listener listner) {
    }

    public void deactivate() {
    }

    public void dispose() {
    }

    public void export() throws ExportException {
    }

    public SummaryDataHandle getDataHandle() {
        return null;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl("Heap Trends");
    }

    public FeatureState getFeatureState() {
        return null;
    }

    /**
     * The view type is ignored; every call returns a new View.
     */
    public FeatureView getFeatureView(FeatureViewType viewType) {
        return new View();
    }

    public int getPriority() {
        return 30;
    }

    public Target getTarget() {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }

    public String toXML() {
        return null;
    }

    private class View implements FeatureView {
        public FeatureViewType getType() {
            return FeatureViewType.PRIMARY;
        }

        public JPanel getView() {
            // Each call fetches the panel from the container and applies updateHelpLabel(false)
            // before returning it.
            JVMHeapPanel panel = getComponentInstance(JVMHeapPanel.class);
            panel.updateHelpLabel(false);
            return panel;
        }
    }
}
