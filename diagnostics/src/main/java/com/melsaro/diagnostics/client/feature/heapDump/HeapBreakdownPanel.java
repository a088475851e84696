/*
 * Heap-dump feature view: shows a prompt to take a dump until the first dump arrives, then a split
 * view with a class-history chart on top and the class table below. A DataListener registered on
 * the DataSource in the constructor receives every dump. It builds the split view once, switches
 * to a message panel when a dump is empty, passes nonempty dumps to the class table and navigates
 * to the heap-dump target. Selections in the class table feed the chart. A combo of
 * automatic-sampling triggers attaches one more listener at a time to the same DataSource, and the
 * heap-size triggers request a dump once the heap total has grown by a set amount since the last
 * dump.
 */
package com.melsaro.diagnostics.client.feature.heapDump;

import com.melsaro.appcritic.io.ClassStatistics;
import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.StreamedList;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PrettyCenteredMessageJPanel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.developer.actions.HeapDumpAction;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Main GUI for heap analysis.
 */
public class HeapBreakdownPanel extends JPanel implements ProfilerFeature, SolutionElement
{
    private static final String KEY_PREFIX = "profiler.heap_breakdown_panel";

    private final DataSource control;
    private final IResourceManager resourceManager;

    private ClassListScrollPane listScrollPane;
    private ClassHistoryChart classHistoryChart;
    private JSplitPane splitter;

    /**
     * Heap total recorded at the most recent dump. It is a field of the outer panel, so every
     * trigger shares it and switching triggers keeps the same baseline.
     */
    private long lastDumpedAtHeapSize = 0L;
    private DataListener dataListener;

    /**
     * Tracks the heap total from observations and copies it into lastDumpedAtHeapSize on each
     * dump. Used alone, it keeps that baseline current without ever requesting a dump.
     */
    private class LastDumpedAt extends DataListener.Adapter
    {
        /**
         * Last hi.total seen; it stays 0 until the first observation reaches this listener.
         */
        long lastTotalSizeSeen;

        public void newHeapObservation(HeapInfo hi)
        {
            lastTotalSizeSeen = hi.total;
        }

        public void newHeapDump(StreamedList<ClassStatistics> l)
        {
            lastDumpedAtHeapSize = lastTotalSizeSeen;
        }
    }

    /**
     * Requests a dump when the heap total has grown by more than meg * 1024 * 1024 beyond the
     * baseline from the last dump.
     */
    private class HeapSizeTrigger extends LastDumpedAt
    {
        /**
         * Growth step shown in the label and used in the threshold. The values passed, 10 to 100,
         * give at most 104,857,600, which stays within int range.
         */
        final int meg;

        public HeapSizeTrigger(int desc)
        {
            meg = desc;
        }

        public String toString()
        {
            return resourceManager.getFormattedString(KEY_PREFIX + ".heapsize_trigger", 
            		new String[] {String.valueOf(meg)});
        }

        public void newHeapObservation(HeapInfo hi)
        {
            super.newHeapObservation(hi);
            // Example: with meg 10 and a baseline of 200,000,000 the threshold is 210,485,760. An
            // observation of 211,000,000 triggers a dump; one of 210,000,000 does not.
            if (hi.total > (lastDumpedAtHeapSize + (meg * 1024 * 1024)))
            {
                // The baseline moves at once, so further observations that arrive before the dump
                // do not request more dumps. When the dump comes, newHeapDump resets the baseline
                // to the last total seen.
                lastDumpedAtHeapSize = hi.total;
                control.heapDump();
            }
        }
    }

    /**
     * The combo shows these entries through toString. The first entry only keeps the baseline
     * current and never requests a dump.
     */
    private final DataListener[] TRIGGERS = {new LastDumpedAt()
                                             {
                                                 public String toString()
                                                 {
                                                     return resourceManager.getString(KEY_PREFIX + ".no_auto_sample");
                                                 }
                                             },
                                             new HeapSizeTrigger(10),
                                             new HeapSizeTrigger(25),
                                             new HeapSizeTrigger(50),
                                             new HeapSizeTrigger(75),
                                             new HeapSizeTrigger(100)};
    private final JComboBox triggerCombo = new JComboBox(TRIGGERS);

    {
        // This initializer runs before the constructor body assigns control, hence the null check
        // in the handler. No trigger is attached until the first action event, because the combo's
        // initial selection is made before this listener is added.
        triggerCombo.addActionListener(new ActionListener()
        {
            // The trigger this combo registered last. It is removed before the new choice is
            // added, so at most one trigger is attached to control.
            DataListener currentListener = null;

            public void actionPerformed(ActionEvent e)
            {
                if (control == null)
                {
                    LoggerManager.warning(HeapBreakdownPanel.class, "triggerCombo.actionPerformed called while control==null");
                    return;
                }
                DataListener dl = (DataListener)triggerCombo.getSelectedItem();
                if (currentListener != null)
                {
                    control.removeListener(currentListener);
                }
                currentListener = dl;
                control.addListener(currentListener);
            }
        });
        triggerCombo.setFont(ColorsAndBorders.SMALL_FONT);
        triggerCombo.setOpaque(false);
        triggerCombo.setBackground(Color.WHITE);
    }

    public HeapBreakdownPanel(final DataSource control, final SolutionNavigator solutionNavigator,
            final IResourceManager resourceManager)
    {
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        this.control = control;
        this.resourceManager = resourceManager;
        // Placeholder shown until a dump arrives; its HTML link to 'snap' displays the dump icon.
        PrettyCenteredMessageJPanel msgPanel = new PrettyCenteredMessageJPanel(
        		new StringBuffer().append("<html><body><center>")
        		.append(resourceManager.getString(KEY_PREFIX + ".no_snapshot")).append("<br>").append("<br>")
        		.append("<br>")
        		.append(resourceManager.getFormattedString(KEY_PREFIX + ".take_snapshot", new String[] {
        				new StringBuffer()
                		.append(" &nbsp;&nbsp;<a href='snap'><img valign='bottom' border=0 src='")
                		.append(Icons.DUMP_URL).append("'></a> &nbsp;&nbsp;").toString()
        		}))
        		.append("<br><br>")
        		.append(resourceManager.getString(KEY_PREFIX + ".warning_1")).append("<br>")
        		.append(resourceManager.getString(KEY_PREFIX + ".warning_2")).append("<br>")
        		.append(resourceManager.getString(KEY_PREFIX + ".warning_3")).toString())
        {
            // Any link click requests a dump through HeapDumpAction with a null event; the URL is
            // not examined.
            public void hrefClicked(String url)
            {
                new HeapDumpAction(control, resourceManager).actionPerformed(null);
            }
        };
        add(msgPanel, BorderLayout.CENTER);
        // Only newHeapDump is overridden here; every other DataListener callback keeps the
        // Adapter's behaviour.
        dataListener = new DataListener.Adapter()
        {
            public void newHeapDump(final StreamedList<ClassStatistics> sl)
            {
                // An empty dump replaces the whole view with the dump's message, even after the
                // table exists. The existing list and chart objects are kept, and the next
                // nonempty dump shows them again.
                if (sl.results.isEmpty())
                {
                    // Shows the dump's own message text as HTML.
                    JPanel msgPanel = new PrettyCenteredMessageJPanel(new StringBuffer().append("<html><body>")
                                                   .append(sl.getMessage()).toString());
                    if (listScrollPane == null)
                    {
                        removeAll();
                        add(msgPanel, BorderLayout.CENTER);
                        validate();
                    }
                    else
                    {
                        removeAll();
                                add(msgPanel, BorderLayout.CENTER);
                        validate();
                    }
                    return;
                }
                else
                {
                    // On the first nonempty dump this builds the chart, its description and
                    // trigger panel, the class list and the splitter; later dumps reuse them.
                    if (listScrollPane == null)
                    {
                        removeAll();
                        if (classHistoryChart != null)
                        {
                            classHistoryChart.dispose();
                        }
                        // The chart is created before the list, so the list's deferred first-row
                        // selection finds classHistoryChart already set.
                        classHistoryChart = new ClassHistoryChart(resourceManager);
                        classHistoryChart.setOpaque(false);
                        // The preferred size sets the chart area's starting height in the split.
                        classHistoryChart.setPreferredSize(new Dimension(200, 400));
                        GradientJPanel topPanel = new GradientJPanel();
                        topPanel.setLayout(new BorderLayout());
                        topPanel.add(classHistoryChart, BorderLayout.CENTER);
                        JPanel eastPanel = new JPanel(new BorderLayout());
                        eastPanel.setOpaque(false);
                        eastPanel.add(new HyperlinkLabel(new StringBuffer()
                        		.append("<html><body><br><br><center>")
                        		.append(resourceManager.getString(KEY_PREFIX + ".chart_desc_1"))
                        		.append("<br>").append(resourceManager.getString(KEY_PREFIX + ".chart_desc_2"))
                        		.append("<br>").append(resourceManager.getString(KEY_PREFIX + ".chart_desc_3"))
                        		.append("<br><br>")
                        		.append(resourceManager.getFormattedString(KEY_PREFIX + ".take_sample", new String[] {
                        				new StringBuffer().append("&nbsp;&nbsp;<a href='snap'><img valign='bottom' border=0 src='")
                        				.append(Icons.DUMP_URL).append("'></a> &nbsp;&nbsp;").toString()
                        		}))
                        		.append("<br><br>").toString())
                        {
                            public void hrefClicked(String url)
                            {
                                new HeapDumpAction(control, resourceManager).actionPerformed(null);
                            }
                        }, BorderLayout.CENTER);
                        // The trigger combo sits below the chart description.
                        eastPanel.add(triggerCombo, BorderLayout.SOUTH);
                        topPanel.add(eastPanel, BorderLayout.EAST);
                        listScrollPane = new ClassListScrollPane(resourceManager)
                        {
                            // Passes each selection change straight to the chart, which replaces
                            // all of its series.
                            void selectionChanged(HistoricalClassStats[] selectedClasses)
                            {
                                classHistoryChart.setData(selectedClasses);
                            }
                        };
                        listScrollPane.setOpaque(true);
                        splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                        splitter.setTopComponent(topPanel);
                        splitter.setBottomComponent(listScrollPane);
                        add(splitter, BorderLayout.CENTER);
                        validate();
                    }
                    else if (splitter.getParent() != HeapBreakdownPanel.this)
                    {
                        // an empty dump replaced the view with its message
                        removeAll();
                        add(splitter, BorderLayout.CENTER);
                        validate();
                    }
                    // The list is updated after the splitter is in place, and only then is the
                    // navigator asked to show this feature's target.
                    listScrollPane.newHeapDump(sl);
                    solutionNavigator.navigateTo(Target.HEAPDUMP);
                }
            }
        };
        control.addListener(dataListener);
    }

    public javax.swing.Icon getIcon()
    {
        return Icons.HEAP;
    }

    public void setNavigationContext(NavigationContext context)
    {
    }

    public String getTooltip()
    {
        return resourceManager.getString(KEY_PREFIX + ".tool_tip");
    }

    public int getPriority()
    {
        return 11;
    }

    public Target getTarget()
    {
        return Target.HEAPDUMP;
    }

    public JPanel getView()
    {
        return this;
    }

    public Feature.Description getDescription()
    {
        return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX + ".title"));
    }

    /**
     * No saved state is kept, so null is returned.
     */
    public DiagnosticsFeatureState getFeatureState()
    {
        return null;
    }

    public void startUpdating()
    {
    }

    public void stopUpdating()
    {
    }

    /**
     * Releases the chart's font manager if a chart was built; nothing else is released here.
     */
    public void dispose()
    {
        if (classHistoryChart != null)
        {
            classHistoryChart.dispose();
        }
    }

    public void activate()
    {
    }

    public void deactivate()
    {
    }

    public SummaryDataHandle getDataHandle()
    {
        return null;
    }

    public FeatureView getFeatureView(FeatureViewType viewType)
    {
        return null;
    }

    public boolean isExportable()
    {
        return false;
    }

    public void export() throws ExportException
    {
        // Always throws, consistent with isExportable returning false.
        throw new ExportException("Export not implemented");
    }

    public String toXML()
    {
        return null;
    }

    public void addListener(Feature.Listener listner)
    {
    }

    public boolean removeListener(Feature.Listener listener)
    {
        return false;
    }
}
