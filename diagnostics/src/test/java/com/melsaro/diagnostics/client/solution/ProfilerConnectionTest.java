package com.melsaro.diagnostics.client.solution;

import com.melsaro.appcritic.web.LoopbackProbe;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.profiler.AppCriticApp;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvLegendItem;
import ilog.views.chart.data.IlvDataSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The profiler client under a display: its connection panel, filled in and submitted, connects to
 * a probe's profiler functions and opens the tabs; a wrong password or a probe that is not there
 * brings the panel back with the client's message.
 */
public class ProfilerConnectionTest {

    private LoopbackProbe probe;
    private AppCriticApp app;

    @Before
    public void start() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // a probe that timed one method, sample.Shop.order, three times
        LoopbackProbe.Data data = new LoopbackProbe.Data() {
            public Serializable getMethodsData(String slice) {
                RootList rootList = new RootList(new ProbeData(getProbeID(), ProbeData.JAVA_PROBE_TYPE_NAME,
                        new HostData("localhost", "Linux", "", "Default")));
                ITreeNode node = rootList.createChildNode(new MethodData("sample.Shop", "order", "()V", new LayerData("Shop")));
                ((AggregateTimedRecord) node.getRecord()).aggregate(6000, 3, 0, 0, 1000, 3000, 0, 0, 0);
                return rootList;
            }
        };
        // and spent half, three and two tenths of its last five seconds in the layers Web, Logic and Store
        long period = (System.currentTimeMillis() * 1000 / data.trend.getMicrosPerPeriod() - 1) * data.trend.getMicrosPerPeriod();
        for (String[] layer : new String[][] {{"Web", "5"}, {"Logic", "3"}, {"Store", "2"}}) {
            data.trend.getLayer(layer[0]).enterLayer(period);
            data.trend.getLayer(layer[0]).exitLayer(period, period + data.trend.getMicrosPerPeriod() * Integer.parseInt(layer[1]) / 10);
        }
        probe = new LoopbackProbe(data, "admin", "secret");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app = new AppCriticApp();
                app.init();
                ApplicationNavigator navigator = app.getApplication().getComponentInstance(ApplicationNavigator.class);
                navigator.getDefaultSolution().promptForConnection(null, new ConnectionSettings());
                app.setVisible(true);
            }
        });
    }

    @After
    public void stop() throws Exception {
        if (null != app) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    app.getApplication().stop();
                    app.getApplication().dispose();
                    app.dispose();
                }
            });
        }
        if (null != probe) {
            probe.stop();
        }
    }

    @Test
    public void connectsAndShowsTheProbesTabs() throws Exception {
        login(probe.profilerUrl.getPort(), "secret");
        final JTabbedPane tabs = waitFor(JTabbedPane.class);
        assertEquals(resource("profiler.all_summaries_panel.title"), tabs.getTitleAt(0));
        // the summary tab names the probe it is connected to
        assertTrue(waitForLabel(tabs.getComponentAt(0), "probe-7"));
        // its layers chart stacks the layers (the three shares reach the whole period) and its legend names them
        final IlvChart layers = layersChart(tabs.getComponentAt(0));
        for (int i = 0; i < 600 && layers.getYAxis(0).getDataRange().getMax() < 0.99; i++) {
            Thread.sleep(50);
        }
        assertEquals(1.0, layers.getYAxis(0).getDataRange().getMax(), 0.01);
        final List<String> legend = new ArrayList<String>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (JButton button : findAll(tabs.getComponentAt(0), JButton.class, new ArrayList<JButton>())) {
                    if (resource("profiler.layers.show_legend").equals(button.getText())) {
                        button.doClick();
                    }
                }
                for (IlvLegendItem item : layers.getLegend().getLegendItems()) {
                    legend.add(item.isShowing() ? item.getLabel() : null);
                }
            }
        });
        Collections.sort(legend);
        assertEquals("[Logic, Store, Web]", legend.toString());
        // the methods tab lists the method the probe timed
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(tabs.indexOfTab(resource("profiler.all_methods_panel.title")));
            }
        });
        final JTable methods = find(tabs.getSelectedComponent(), JTable.class);
        for (int i = 0; i < 600 && 0 == methods.getRowCount(); i++) {
            Thread.sleep(50);
        }
        final String[] shown = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                shown[0] = ((JLabel) methods.prepareRenderer(methods.getCellRenderer(0, 0), 0, 0)).getText();
            }
        });
        assertEquals(1, methods.getRowCount());
        assertTrue(shown[0], shown[0].contains("order"));
    }

    @Test
    public void aWrongPasswordBringsBackThePanelWithTheRefusal() throws Exception {
        login(probe.profilerUrl.getPort(), "wrong");
        // the probe's web server answers a wrong password with 403 Forbidden
        assertTrue(waitForLabel(app.getContentPane(), ResourceManager.getResourceManager(ResourceManagerKey.class)
                .getFormattedString("profiler.connection_error.cannot_connect", new String[] {HttpForbiddenException.class.getName()})));
    }

    @Test
    public void aPasswordWithAnAtSignAndASlashConnects() throws Exception {
        probe.stop();
        probe = new LoopbackProbe(new LoopbackProbe.Data(), "admin", "se@cret/1");
        login(probe.profilerUrl.getPort(), "se@cret/1");
        assertEquals(resource("profiler.all_summaries_panel.title"), waitFor(JTabbedPane.class).getTitleAt(0));
    }

    @Test
    public void aProbeThatIsNotThereBringsBackThePanelWithTheConnectionError() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        login(closedPort, "secret");
        assertTrue(waitForLabel(app.getContentPane(), "Connection refused"));
    }

    private static String resource(String key) {
        return ResourceManager.getResourceManager(ResourceManagerKey.class).getString(key);
    }

    /** Types the probe's address and the credentials into the connection panel and presses Enter. */
    private void login(final int port, final String password) throws Exception {
        final BasicConnectionSettingsPanel panel = waitFor(BasicConnectionSettingsPanel.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.probeHost.setText(probe.profilerUrl.getHost());
                panel.probePort.setSelectedItem(String.valueOf(port));
                panel.username.setText("admin");
                panel.password.setText(password);
                panel.password.postActionEvent();
            }
        });
    }

    private <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            T found = find(app.getContentPane(), type);
            if (null != found && ((Component) found).isShowing()) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Waits up to 30 s (a failing connection is tried five times) for a label showing the text. */
    private boolean waitForLabel(Component root, String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (hasLabel(root, text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean hasLabel(Component c, String text) {
        String shown = (c instanceof JLabel) ? ((JLabel) c).getText() : (c instanceof JTextComponent) ? ((JTextComponent) c).getText() : null;
        // an HTML label gives back its text laid out over several lines
        if (null != shown && shown.replaceAll("\\s+", " ").contains(text) && c.isShowing()) {
            return true;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (hasLabel(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The chart of the summary tab that shows the layer Web. */
    private static IlvChart layersChart(Component tab) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (IlvChart chart : findAll(tab, IlvChart.class, new ArrayList<IlvChart>())) {
                for (IlvDataSet dataSet : chart.getDataSource().getDataSets()) {
                    if ("Web".equals(dataSet.getName())) {
                        return chart;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no layers chart shown");
    }

    private static <T> List<T> findAll(Component c, Class<T> type, List<T> into) {
        if (type.isInstance(c)) {
            into.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                findAll(child, type, into);
            }
        }
        return into;
    }

    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }
}
