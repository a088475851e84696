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
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorProcess;

import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.data.IlvDataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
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
            // the inspector's average, added to the graph, shows the probe group's trend over a time axis
            assertTrue("charted on " + screen, waitFor(new Check() {
                public boolean done() {
                    return addToGraph(app.getContentPane(), resources.getString("metric.type.label.average"))
                            && hasChartedPoints(app.getContentPane());
                }
            }));
        }
    }

    @Test
    public void theInspectorFollowsARowClickedInTheTable() throws Exception {
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start();
        // two requests of the probe shop-probe: one entered by com.acme.Shop.checkout (layer Web), one by
        // com.acme.Orders.place (layer Business, location 12)
        EventChannel.Outgoing channel = aggregator.connectProbe();
        String[] symbols = { "Web", "com.acme.Shop", "checkout", "/shop/cart", "Business", "com.acme.Orders", "place" };
        for (int i = 0; i < symbols.length; i++) {
            channel.sendStringEncoding(i + 1, symbols[i]);
        }
        channel.sendLocationData(11, 2, 3, 1, -1, -1, 0, -1);
        channel.sendLocationData(12, 6, 7, 5, -1, -1, 0, -1);
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        long now = System.currentTimeMillis() * 1000;
        ProbeAggregatorProcess.addRequest(events, now, 200000);
        ProbeAggregatorProcess.addRequest(events, now + 300000, 100000);
        events.get(5).initICaptureEvent(12);
        events.get(6).initICaptureEvent(12);
        ProbeAggregatorProcess.sendAndClose(channel, events);
        centralServer = new CentralServerStandIn(0, "http://127.0.0.1:" + aggregator.webPort);
        centralServer.start();
        open(centralServer.getBaseUrl().replace("http://", "http://admin:demo@") + "/");
        assertTrue(waitFor(new Check() {
            public boolean done() {
                return clickScreen(app, resources.getString("layers_screen.title"));
            }
        }));
        assertTrue("log of the aggregator:\n" + aggregator.log(), waitFor(new Check() {
            public boolean done() {
                return hasTableRow(app.getContentPane(), "Web") && hasTableRow(app.getContentPane(), "Business");
            }
        }));
        // the inspector shows the first row; a click on the other row shows that one
        final String[] other = new String[1];
        assertTrue(waitFor(new Check() {
            public boolean done() {
                other[0] = inspects(app.getContentPane(), "Web") ? "Business" : inspects(app.getContentPane(), "Business") ? "Web" : null;
                return null != other[0];
            }
        }));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                clickRow(app.getContentPane(), other[0]);
            }
        });
        assertTrue("inspects " + other[0], waitFor(new Check() {
            public boolean done() {
                return inspects(app.getContentPane(), other[0]);
            }
        }));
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
        return null != cell(c, text);
    }

    /** The table and the row and column of the cell that names text, or null. */
    private static Object[] cell(Component c, String text) {
        for (JTable table : shown(c, DiagnosticsTable.class, new ArrayList<JTable>())) {
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    if (text.equals(String.valueOf(table.getValueAt(row, column)))) {
                        return new Object[] {table, row, column};
                    }
                }
            }
        }
        return null;
    }

    /** The table and the row and column of the chart column's cell in the row that names text, or null. */
    private static Object[] chartCell(Component c, String text) {
        Object[] cell = cell(c, text);
        if (null != cell) {
            JTable table = (JTable) cell[0];
            cell[2] = table.convertColumnIndexToView(((DiagnosticsTableModel) ((SortableTableModel) table.getModel())
                    .getActualModel()).getChartColumnIndex());
        }
        return cell;
    }

    /** Presses, releases and clicks the mouse on the cell that names text, as a click on the row does. */
    private static void clickRow(Component c, String text) {
        Object[] cell = cell(c, text);
        JTable table = (JTable) cell[0];
        Rectangle r = table.getCellRect((Integer) cell[1], (Integer) cell[2], false);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, (int) r.getCenterX(),
                    (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1));
        }
    }

    /** Whether the inspector shows the entity of that name. */
    private static boolean inspects(Component c, String name) {
        for (DiagnosticsInspector inspector : shown(c, DiagnosticsInspector.class, new ArrayList<DiagnosticsInspector>())) {
            Property first = inspector.getPropertyTable().getPropertyTableModel().getPropertyAt(0);
            return null != first && name.equals(first.getCategory());
        }
        return false;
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

    /** Whether a chart shows points over its time axis. */
    private static boolean hasChartedPoints(Component c) {
        for (MultiChartView view : shown(c, MultiChartView.class, new ArrayList<MultiChartView>())) {
            for (DiagnosticsChart chart : view.getChartList()) {
                for (IlvChartRenderer renderer : chart.getRenderers()) {
                    for (IlvDataSet dataSet : renderer.getDataSource().getDataSets()) {
                        if (dataSet.getDataCount() > 0 && chart.getXScale().isVisible()) {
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
