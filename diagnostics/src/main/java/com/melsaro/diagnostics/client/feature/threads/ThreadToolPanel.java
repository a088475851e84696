package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.appcritic.io.ThreadInfo;
import com.melsaro.appcritic.io.ThreadsData;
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
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.developer.actions.ThreadToolAction;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The profiler's thread tool: each snapshot the probe sends (the native threads of its process
 * with their times, and the Java thread dump) adds to the history of every thread. The table
 * shows the threads of the last snapshot, as totals or as the change since the one before; the
 * chart shows the history of the selected threads under the chosen measure.
 */
public class ThreadToolPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {
    private static final String KEY_PREFIX = ThreadHelper.KEY_PREFIX;

    /**
     * Matches the header line of a thread in a Java thread dump: its quoted name and its native id.
     */
    private static final Pattern THREAD_HEADER = Pattern.compile("^\"(.*)\".*\\bnid=(0x[0-9a-fA-F]+|[0-9]+)");

    /**
     * The measure the chart shows.
     */
    public enum GraphSelection {
        KERNEL_TIME("kernel_time") {
            double getDelta(ThreadInfo now, ThreadInfo before) {
                return now.getKernelTimeMS() - before.getKernelTimeMS();
            }
        },
        USER_TIME("user_time") {
            double getDelta(ThreadInfo now, ThreadInfo before) {
                return now.getUserTimeMS() - before.getUserTimeMS();
            }
        },
        WAIT_TIME("wait_time") {
            double getDelta(ThreadInfo now, ThreadInfo before) {
                return now.getWaitTimeMS() - before.getWaitTimeMS();
            }
        },
        CONTEXT_SWITCHES("context_switches") {
            double getDelta(ThreadInfo now, ThreadInfo before) {
                return now.getContextSwitchCount() - before.getContextSwitchCount();
            }
        };

        private final String key;
        private String label;

        GraphSelection(String key) {
            this.key = key;
        }

        /**
         * The growth of this measure from the earlier snapshot of a thread to the later one.
         */
        abstract double getDelta(ThreadInfo now, ThreadInfo before);

        public String toString() {
            return null == label ? key : label;
        }
    }

    /**
     * Column totals of the table, which its percentages are taken against.
     */
    public static class ThreadTallyInformation {
        public double kernelTime;
        public double userTime;
        public double waitTime;
        public double contextSwitches;

        void add(ThreadInfo now, ThreadInfo before) {
            kernelTime += now.getKernelTimeMS() - (null == before ? 0 : before.getKernelTimeMS());
            userTime += now.getUserTimeMS() - (null == before ? 0 : before.getUserTimeMS());
            waitTime += now.getWaitTimeMS() - (null == before ? 0 : before.getWaitTimeMS());
            contextSwitches += now.getContextSwitchCount() - (null == before ? 0 : before.getContextSwitchCount());
        }
    }

    private final IResourceManager resourceManager;
    private final ExternalEnvironment externalEnvironment;
    private final ThreadHelper threadHelper;
    private final ThreadTable table;
    private final ThreadHistoryChart chart;
    private final JCheckBox showDeltas;
    private final JCheckBox showPercent;
    private final JComboBox graphSelection;

    /**
     * Every thread seen, live or dead, by native id.
     */
    private final HashMap<Integer, JavaThreadInfo> threadsByNativeId = new HashMap<Integer, JavaThreadInfo>();
    private final Map<String, JavaThreadInfo> nativeDisplayMap = new HashMap<String, JavaThreadInfo>();
    private List<JavaThreadInfo> threadsArray = new ArrayList<JavaThreadInfo>();
    private final LinkedList<Date> threadDumpDates = new LinkedList<Date>();
    private ThreadTallyInformation totalTally = new ThreadTallyInformation();
    private ThreadTallyInformation diffTally = new ThreadTallyInformation();

    public ThreadToolPanel(DataSource dataSource, IResourceManager resourceManager,
                           ExternalEnvironment externalEnvironment, ThreadHelper threadHelper) {
        this.resourceManager = resourceManager;
        this.externalEnvironment = externalEnvironment;
        this.threadHelper = threadHelper;
        setLayout(new BorderLayout());

        for (GraphSelection selection : GraphSelection.values()) {
            selection.label = resourceManager.getString(ThreadTableModel.KEY_PREFIX + "." + selection.key);
        }

        table = new ThreadTable(this, resourceManager, threadHelper);
        chart = new ThreadHistoryChart(resourceManager);

        ActionListener redisplay = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                table.repaint();
                updateGraph();
            }
        };
        showDeltas = new JCheckBox(resourceManager.getString(KEY_PREFIX + ".show_deltas"), true);
        showDeltas.setOpaque(false);
        showDeltas.addActionListener(redisplay);
        showPercent = new JCheckBox(resourceManager.getString(KEY_PREFIX + ".show_percent"), false);
        showPercent.setOpaque(false);
        showPercent.addActionListener(redisplay);
        graphSelection = new JComboBox(GraphSelection.values());
        graphSelection.addActionListener(redisplay);
        JButton stackTraces = new JButton(resourceManager.getString(KEY_PREFIX + ".stack_traces"));
        stackTraces.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!threadDumpDates.isEmpty()) {
                    table.addThreadDialog(ThreadToolPanel.this.resourceManager, table.getSelectedRow() >= 0);
                }
            }
        });

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.setOpaque(false);
        controls.add(new JButton(new ThreadToolAction(dataSource, resourceManager)));
        controls.add(showDeltas);
        controls.add(showPercent);
        controls.add(graphSelection);
        controls.add(stackTraces);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), chart);
        split.setResizeWeight(0.6);
        add(controls, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);

        dataSource.addListener(new DataListener.Adapter() {
            public void threadsChanged(final ThreadsData data) {
                SwingThreader.callInSwingThread(new SwingRunnable() {
                    protected void doSwingWork() {
                        addSnapshot(data, new Date());
                    }
                });
            }
        });
    }

    /**
     * Adds a snapshot to the history: threads new in it are added, threads missing from it are
     * marked dead, and the table and chart show the result.
     */
    void addSnapshot(ThreadsData data, Date date) {
        if (null == data.getThreads()) {
            return;
        }
        Map<Integer, String[]> dumpByNativeId = parseThreadDump(data.getThreadDump());
        threadDumpDates.add(date);
        while (threadDumpDates.size() > ThreadHelper.getHistoryLimit()) {
            threadDumpDates.removeFirst();
        }
        ThreadTallyInformation total = new ThreadTallyInformation();
        ThreadTallyInformation diff = new ThreadTallyInformation();
        Map<Integer, JavaThreadInfo> alive = new HashMap<Integer, JavaThreadInfo>();
        for (Object o : data.getThreads()) {
            ThreadInfo info = (ThreadInfo) o;
            Integer id = info.getThreadNativeId();
            String[] dump = dumpByNativeId.get(id);
            String trace = null == dump ? threadHelper.getNotAvailableString() : dump[1];
            JavaThreadInfo thread = threadsByNativeId.get(id);
            ThreadInfo before = null;
            if (null == thread || thread.isDead()) {
                String name = null == dump ? threadHelper.getNotAvailableString() : dump[0];
                thread = new JavaThreadInfo(id, name, trace, info, date, threadHelper);
                threadsByNativeId.put(id, thread);
            }
            else {
                before = thread.getCurrentThreadHistory().getThreadInfo();
                thread.addInfo(new ThreadHistory(trace, info, date));
            }
            alive.put(id, thread);
            total.add(info, null);
            diff.add(info, null == before ? info : before);
        }
        for (JavaThreadInfo thread : threadsByNativeId.values()) {
            int id = thread.getCurrentThreadHistory().getThreadInfo().getThreadNativeId();
            if (!alive.containsKey(id) && !thread.isDead()) {
                thread.setDead();
            }
        }
        List<JavaThreadInfo> threads = new ArrayList<JavaThreadInfo>(threadsByNativeId.values());
        Collections.sort(threads);
        nativeDisplayMap.clear();
        for (JavaThreadInfo thread : threads) {
            nativeDisplayMap.put(thread.getDisplayName(), thread);
        }
        threadsArray = threads;
        totalTally = total;
        diffTally = diff;
        table.setThreads(threads, threadsByNativeId, threadDumpDates);
        table.getThreadModel().fireTableDataChanged();
        updateGraph();
    }

    /**
     * The name and stack trace of each thread of a Java thread dump, by native id.
     */
    static Map<Integer, String[]> parseThreadDump(String dump) {
        Map<Integer, String[]> threads = new HashMap<Integer, String[]>();
        if (null == dump) {
            return threads;
        }
        Integer id = null;
        String name = null;
        StringBuilder trace = new StringBuilder();
        for (String line : dump.split("\r?\n")) {
            Matcher header = THREAD_HEADER.matcher(line);
            if (header.find()) {
                if (null != id) {
                    threads.put(id, new String[]{name, trace.toString()});
                }
                name = header.group(1);
                String nid = header.group(2);
                id = nid.startsWith("0x") ? (int) Long.parseLong(nid.substring(2), 16) : Integer.parseInt(nid);
                trace.setLength(0);
            }
            if (null != id) {
                trace.append(line).append('\n');
            }
        }
        if (null != id) {
            threads.put(id, new String[]{name, trace.toString()});
        }
        return threads;
    }

    /**
     * Charts the selected threads, or all threads when none is selected.
     */
    void updateGraph() {
        List<JavaThreadInfo> shown = new ArrayList<JavaThreadInfo>();
        for (int row : table.getSelectedRows()) {
            // the first row is selected before the first sample fills the table
            JavaThreadInfo thread = (row < table.getRowCount()) ? nativeDisplayMap.get(table.getValueAt(row, table.convertColumnIndexToView(0))) : null;
            if (null != thread) {
                shown.add(thread);
            }
        }
        chart.setData(shown.isEmpty() ? threadsArray : shown, this);
    }

    GraphSelection getGraphSelection() {
        return (GraphSelection) graphSelection.getSelectedItem();
    }

    Map<String, JavaThreadInfo> getNativeDisplayMap() {
        return nativeDisplayMap;
    }

    LinkedList<Date> getThreadDumpDates() {
        return threadDumpDates;
    }

    List<JavaThreadInfo> getThreadsArray() {
        return threadsArray;
    }

    ExternalEnvironment getExternalEnvironment() {
        return externalEnvironment;
    }

    boolean getShowDeltas() {
        return showDeltas.isSelected();
    }

    boolean getShowPercent() {
        return showPercent.isSelected();
    }

    ThreadTallyInformation getDiffTally() {
        return diffTally;
    }

    ThreadTallyInformation getTotalTally() {
        return totalTally;
    }

    //---- ProfilerFeature ---------------------------------------------------------------------

    public String getTooltip() {
        return resourceManager.getString(KEY_PREFIX + ".tool_tip");
    }

    public Icon getIcon() {
        return Icons.THREAD_TOOL;
    }

    public void setNavigationContext(NavigationContext context) {
    }

    public int getPriority() {
        return 5;
    }

    public Target getTarget() {
        return Target.THREAD_TOOL;
    }

    public JPanel getView() {
        return this;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void dispose() {
        chart.dispose();
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public SummaryDataHandle getDataHandle() {
        return null;
    }

    public FeatureView getFeatureView(FeatureViewType featureViewType) {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    public void export() throws ExportException {
        throw new ExportException("Export not implemented");
    }

    public String toXML() {
        return null;
    }

    public void addListener(Feature.Listener listener) {
    }

    public boolean removeListener(Feature.Listener listener) {
        return false;
    }
}
