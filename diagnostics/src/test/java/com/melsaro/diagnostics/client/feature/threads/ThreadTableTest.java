package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.appcritic.io.ThreadInfo;
import com.melsaro.appcritic.io.ThreadsData;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.debuggingSupport.LocalDataSource;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.Date;

import ilog.views.chart.IlvChart;
import ilog.views.chart.data.IlvDataSet;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The thread table of the profiler's thread tool, whose columns the user can drag into another
 * order.
 */
public class ThreadTableTest {

    private final StringBuffer chartedThreads = new StringBuffer();
    private final StringBuffer shownTrace = new StringBuffer();

    @Test
    public void aDoubleClickShowsTheSelectedThreadAfterTheColumnsAreReordered() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);
                Frame frame = new Frame();
                ThreadToolPanel panel = new ThreadToolPanel(new LocalDataSource(), resources, environment(frame),
                        new ThreadHelper(resources));
                String dump = "\"main\" #1 prio=5 nid=0x11 runnable\n\tat Shop.run(Shop.java:10)\n"
                        + "\"worker\" #2 prio=5 nid=0x12 waiting\n\tat Shop.work(Shop.java:20)\n";
                panel.addSnapshot(new ThreadsData(null, new ThreadInfo[] {
                        new ThreadInfo(0x11, 0, 0, 1000, 2000, 0, 0, 3, 0, 0),
                        new ThreadInfo(0x12, 0, 0, 4000, 5000, 0, 0, 6, 0, 0)}, dump), new Date());
                ThreadTable table = (ThreadTable) find(panel, ThreadTable.class);
                // the user drags another column in front of the thread names and selects the
                // worker thread, which the chart then shows; a double-click opens its stack traces
                table.moveColumn(1, 0);
                table.setRowSelectionInterval(1, 1);
                for (IlvDataSet dataSet : ((IlvChart) find(panel, IlvChart.class)).getDataSource().getDataSets()) {
                    chartedThreads.append(dataSet.getName()).append(' ');
                }
                table.addThreadDialog(resources, true);
                for (Window window : Window.getWindows()) {
                    if (window instanceof ThreadDialog && window.isDisplayable()) {
                        shownTrace.append(((JTextArea) find(window, JTextArea.class)).getText());
                        window.dispose();
                    }
                }
                frame.dispose();
            }
        });
        assertEquals("worker (0x12)", chartedThreads.toString().trim());
        assertTrue(shownTrace.toString(), shownTrace.indexOf("Shop.work") >= 0);
        assertFalse(shownTrace.toString(), shownTrace.indexOf("Shop.run") >= 0);
    }

    private static Component find(Container container, Class<?> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, type);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ExternalEnvironment environment(final Frame frame) {
        return new ExternalEnvironment() {
            public Frame getFrame() {
                return frame;
            }

            public void visitExternalURL(String url) {
            }

            public URL getServerURL() {
                return null;
            }

            public void showStatus(String status) {
            }
        };
    }
}
