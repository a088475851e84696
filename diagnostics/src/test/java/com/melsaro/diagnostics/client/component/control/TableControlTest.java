package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.TableComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.gui.swing.OkCancelPanel;
import com.melsaro.diagnostics.client.gui.swing.table.picker.ColumnPickerDialog;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricSummaryImpl;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A table control built from its component properties shows the summaries its data handle
 * delivers, one row each, sorted on the configured column.
 */
public class TableControlTest {

    private static final Metric.Desc CALLS = new Metric.Desc("Server", "calls", Metric.Units.COUNT);
    private static final Metric AVERAGE_CALLS = Metric.getMetric(Metric.Type.AVERAGE, CALLS);

    private TableControl<DiagnosticsTable, DiagnosticsFeatureState, TableComponentProperties, DiagnosticsTableModel> control;
    private DiagnosticsTable table;
    private DiagnosticsFeatureState state;

    @Test
    public void showsOneRowPerSummarySortedOnTheDefaultColumn() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                build();
                Set<Summary> summaries = new LinkedHashSet<Summary>();
                summaries.add(summary("heap", 40));
                summaries.add(summary("threads", 75));
                summaries.add(summary("sessions", 12));
                control.createSummarySetDataHandleListener(false).dataChanged(summaries, null);
                control.setupInitialSorting();
            }
        });

        assertEquals(3, table.getRowCount());
        int metricColumn = table.getColumnModel().getColumnIndex(
                control.columnList.get(1).getTitle());
        // descending on the average
        assertEquals(75.0, ((Number) table.getValueAt(0, metricColumn)).doubleValue(), 0.0);
        assertEquals(40.0, ((Number) table.getValueAt(1, metricColumn)).doubleValue(), 0.0);
        assertEquals(12.0, ((Number) table.getValueAt(2, metricColumn)).doubleValue(), 0.0);
        assertEquals("threads", control.getKeyForFirstTableRow().getLast().getName());
    }

    /**
     * Picking a row while no row is selected makes that row's summary the feature's selection.
     */
    @Test
    public void pickingARowWithNoneSelectedSelectsItsSummary() throws Exception {
        final Summary heap = summary("heap", 40);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                build();
                Set<Summary> summaries = new LinkedHashSet<Summary>();
                summaries.add(heap);
                summaries.add(summary("threads", 75));
                summaries.add(summary("sessions", 12));
                control.createSummarySetDataHandleListener(false).dataChanged(summaries, null);
                control.setupInitialSorting();
                // descending on the average, so heap is the second row
                table.setRowSelectionInterval(1, 1);
            }
        });
        // the table reports the pick to its control through the event queue
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        assertEquals(heap.getUniqueKey(), state.getSelected().getUniqueKey());
    }

    /**
     * The column picker that the table header's menu opens paints its OK and Cancel panel when
     * Swing repaints that panel alone, as it does right after the dialog first shows.
     */
    @Test
    public void columnPickerPaintsItsOkCancelPanel() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                try {
                    ColumnPickerDialog picker = new ColumnPickerDialog(frame, ResourceManager.getResourceManager(ResourceManagerKey.class));
                    picker.pack();
                    // below the picker lists
                    OkCancelPanel buttons = (OkCancelPanel) picker.getContentPane().getComponent(1);
                    buttons.paint(new BufferedImage(buttons.getWidth(), buttons.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                } finally {
                    frame.dispose();
                }
            }
        });
    }

    private void build() {
        IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);
        HashMap<String, String> ini = new HashMap<String, String>();
        ini.put("queryType", "metric");
        ini.put("currentColumns", "displayName," + Metric.getPropertyFromMetric(AVERAGE_CALLS));
        ini.put("defaultSortingKey", Metric.getPropertyFromMetric(AVERAGE_CALLS));
        TableComponentProperties props = new TableComponentProperties(ini);

        state = new DiagnosticsFeatureState(new SolutionState(null, null), Target.METRICS, null, null);
        state.activate();
        SummaryDataHandle handle = new DataHandleFactory(null).createRootDataHandle(
                GroupBy.MERCURY_SYSTEM_GROUP_BY, null);
        table = new DiagnosticsTable(props, resources);
        control = new TableControl<DiagnosticsTable, DiagnosticsFeatureState, TableComponentProperties, DiagnosticsTableModel>(
                props, state, table, handle, resources, new NavigationContext(), null, null);
        control.listenToFeatureState();
    }

    private static Summary summary(String name, double value) {
        MetricSummaryImpl summary = new MetricSummaryImpl(
                new MetricData(new Metric.Desc("Server", name, Metric.Units.COUNT), "jvm"));
        summary.aggregate(value, 1, value, value, 1000);
        return summary;
    }
}
