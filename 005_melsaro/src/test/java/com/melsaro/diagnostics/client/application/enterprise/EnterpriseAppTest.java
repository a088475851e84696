package com.melsaro.diagnostics.client.application.enterprise;

import centralserver.CentralServerStandIn;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.SortableTableModel;
import com.melsaro.diagnostics.client.component.SideBar.ButtonGroupPanel;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.view.DiagnosticsInspector;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorProcess;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * The enterprise client under a display, started by its main with a server URL: the central
 * server stand-in, which passes /query/ on to a probe aggregator (started from a copy of its
 * install dir) that a probe streams requests to. The screens fill their tables and time ranges
 * from what the aggregator answers; a server that is not there refuses the connection.
 */
public class EnterpriseAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);

    private ProbeAggregatorProcess aggregator;

    private EnterpriseApp app;

    private CentralServerStandIn centralServer;

    @Before
    public void needsADisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void stop() throws Exception {
        if (null != app) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    app.dispose();
                }
            });
        }
        if (null != centralServer) {
            centralServer.stop();
        }
        if (null != aggregator) {
            aggregator.stop();
        }
    }

    @Test
    public void screensShowAndChartWhatTheProbeAggregatorAnswersThroughTheCentralServer() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start();
        // one request (200 ms) of the probe shop-probe in probe group shop
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        ProbeAggregatorProcess.addRequest(events, System.currentTimeMillis() * 1000, 200000);
        aggregator.streamShopRequests(events);
        centralServer = new CentralServerStandIn(0, "http://127.0.0.1:" + aggregator.webPort);
        centralServer.start();
        // the user goes with the URL, as the central server passes it on to the aggregator
        open(centralServer.getBaseUrl().replace("http://", "http://admin:demo@") + "/");
        for (String screen : new String[] {"load_screen.title", "probe_groups_screen.title"}) {
            assertTrue("screen " + screen, waitFor(new Check() {
                public boolean done() {
                    return clickScreen(app, resources.getString(screen));
                }
            }));
            // the probe group of the streamed request, over the aggregator's one granularity
            boolean shown = waitFor(new Check() {
                public boolean done() {
                    return hasTableRow(app.getContentPane(), "shop") && hasText(app.getContentPane(), "5m");
                }
            });
            assertTrue("log of the aggregator:\n" + aggregator.log(), shown);
            // the load screen's top 5 put the probe group on the graph; on the other screen the user ticks its chart column
            assertTrue("on the graph on " + screen, waitFor(new Check() {
                public boolean done() {
                    return screen.startsWith("load") ? isOnGraph(app.getContentPane(), "shop") : tickChartColumn(app.getContentPane(), "shop");
                }
            }));
            // the inspector's average, added to the graph, shows the probe group's trend
            assertTrue("charted on " + screen, waitFor(new Check() {
                public boolean done() {
                    return addToGraph(app.getContentPane(), resources.getString("metric.type.label.average"))
                            && hasChartedPoints(app.getContentPane());
                }
            }));
        }
    }

    @Test
    public void aServerThatIsDownGivesTheNoServerMessage() throws Exception {
        int closedPort = ProbeAggregatorProcess.freePort();
        open("http://127.0.0.1:" + closedPort + "/");
        final String message = resources.getFormattedString("enterprise.no_probe",
                new String[] {"http://127.0.0.1:" + closedPort + "/profiler"});
        assertTrue(waitFor(new Check() {
            public boolean done() {
                return hasText(app.getContentPane(), message);
            }
        }));
    }

    private void open(String serverUrl) throws Exception {
        EnterpriseApp.main(new String[] {serverUrl});
        app = EnterpriseApp.getInstance();
    }

    /** A condition on the frame, looked at on the Swing thread. */
    private interface Check {
        boolean done();
    }

    /** Waits up to 60 s (a failing connection is tried five times) for the check to hold. */
    private boolean waitFor(final Check check) throws Exception {
        for (int i = 0; i < 1200; i++) {
            final boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    done[0] = check.done();
                }
            });
            if (done[0]) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Clicks the side bar's button for the screen, once the side bar shows it. */
    private static boolean clickScreen(Component c, String screen) {
        for (SideBar sideBar : shown(c, SideBar.class, new ArrayList<SideBar>())) {
            for (ButtonGroupPanel panel : sideBar.getButtonGroupPanels()) {
                for (ButtonGroupPanel.ScreenButton button : panel.getButtons()) {
                    if (screen.equals(button.getScreenName())) {
                        button.doClick();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasTableRow(Component c, String text) {
        return null != chartCell(c, text);
    }

    /** The table and the row and column of the chart column's cell in the row that names text, or null. */
    private static Object[] chartCell(Component c, String text) {
        for (JTable table : shown(c, DiagnosticsTable.class, new ArrayList<JTable>())) {
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    if (text.equals(String.valueOf(table.getValueAt(row, column)))) {
                        int chart = table.convertColumnIndexToView(((DiagnosticsTableModel) ((SortableTableModel) table.getModel())
                                .getActualModel()).getChartColumnIndex());
                        return new Object[] {table, row, chart};
                    }
                }
            }
        }
        return null;
    }

    private static boolean isOnGraph(Component c, String text) {
        Object[] cell = chartCell(c, text);
        return null != cell && Boolean.TRUE.equals(((JTable) cell[0]).getValueAt((Integer) cell[1], (Integer) cell[2]));
    }

    /** Ticks the chart column of the row that names text, as a click on its box does. */
    private static boolean tickChartColumn(Component c, String text) {
        Object[] cell = chartCell(c, text);
        if (null != cell) {
            ((JTable) cell[0]).setValueAt(Boolean.TRUE, (Integer) cell[1], (Integer) cell[2]);
        }
        return isOnGraph(c, text);
    }

    /** Selects the inspector's property of the metric and ticks the add-to-graph box that then shows. */
    private boolean addToGraph(Component c, String metric) {
        for (DiagnosticsInspector inspector : shown(c, DiagnosticsInspector.class, new ArrayList<DiagnosticsInspector>())) {
            PropertyTable table = inspector.getPropertyTable();
            for (int row = 0; row < table.getRowCount(); row++) {
                Property property = table.getPropertyTableModel().getPropertyAt(row);
                if (null != property && metric.equals(property.getDisplayName()) && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            for (JCheckBox box : shown(inspector, JCheckBox.class, new ArrayList<JCheckBox>())) {
                if (resources.getString("inspector.add_to_graph").equals(box.getText())) {
                    if (!box.isSelected()) {
                        box.doClick();
                    }
                    return box.isSelected();
                }
            }
        }
        return false;
    }

    private static boolean hasChartedPoints(Component c) {
        for (MultiChartView view : shown(c, MultiChartView.class, new ArrayList<MultiChartView>())) {
            for (DiagnosticsChart chart : view.getChartList()) {
                for (IlvChartRenderer renderer : chart.getRenderers()) {
                    for (IlvDataSet dataSet : renderer.getDataSource().getDataSets()) {
                        if (dataSet.getDataCount() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasText(Component c, String text) {
        for (JTextComponent textComponent : shown(c, JTextComponent.class, new ArrayList<JTextComponent>())) {
            // an HTML pane gives back its text laid out over several lines
            if (textComponent.getText().replaceAll("\\s+", " ").contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The components of the type that show in c, c included. */
    private static <T> List<T> shown(Component c, Class<? extends T> type, List<T> into) {
        if (type.isInstance(c) && c.isShowing()) {
            into.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                shown(child, type, into);
            }
        }
        return into;
    }
}
