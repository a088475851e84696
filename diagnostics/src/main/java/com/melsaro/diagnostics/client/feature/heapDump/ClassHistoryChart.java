/*
 * Plots how the live object count of each class picked in the heap-dump list has changed across
 * the heap dumps taken so far. The constructor builds a line chart with a floating legend below it
 * and a vertical heading label on its left. setData replaces every chart series at once on the
 * Swing thread, one series per class with one point per recorded dump. dispose releases the font
 * manager the chart library keeps for this chart.
 */
package com.melsaro.diagnostics.client.feature.heapDump;

import com.melsaro.diagnostics.client.component.chart.ProfilerLineChart;
import com.melsaro.diagnostics.client.gui.swing.VerticalLabelUI;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class ClassHistoryChart extends JPanel
{
    private final IlvChart chart;

    public ClassHistoryChart(IResourceManager resourceManager)
    {
        setLayout(new BorderLayout());
        setOpaque(false);
        // ProfilerLineChart supplies the data source that setData later clears and refills, and
        // the legend gets one entry per series, labelled with the class name.
        chart = new ProfilerLineChart(resourceManager);
        IlvLegend legend = new IlvLegend();
        // A fully transparent white background lets the floating legend sit over the chart without
        // hiding it.
        legend.setBackground(ColorsAndBorders.getAsTransparent(Color.white, 0));
        legend.setFloating(true);
        legend.setFollowChartResize(true);
        legend.setSymbolSize(new Dimension(5, 5));
        chart.addLegend(legend, "South_Bottom");
        JLabel jl = new JLabel(resourceManager.getString("profiler.class_hist_chart.left_side_label"), Icons.HEAP, SwingConstants.CENTER);
        jl.setUI(new VerticalLabelUI(false));
        jl.setFont(ColorsAndBorders.HEADING_FONT);
        add(jl, BorderLayout.WEST);
        add(chart, BorderLayout.CENTER);
    }

    public void setData(final HistoricalClassStats[] hcs)
    {
        SwingThreader.callInSwingThread(new SwingRunnable()
        {
            protected void doSwingWork()
            {
                IlvDataSource ds = chart.getDataSource();
                // Clearing every series first means the chart shows only the classes passed in
                // this call; an empty array leaves it blank.
                ds.setDataSets(null);
                for (int i = 0; i < hcs.length; i++)
                {
                    IlvDataSet data = new IlvDefaultDataSet(hcs[i].getName());
                    for (Iterator it = hcs[i].iterateHistory(); it.hasNext();)
                    {
                        HistoricalClassStats.Entry e = (HistoricalClassStats.Entry)it.next();
                        // The x value is the dump time in milliseconds since the epoch, so points
                        // from successive dumps line up along a time axis.
                        long m = e.date.getTime();
                        long objectCount = e.statistics.getObjectCount();
                        // A zero count is still plotted, as a point at 0.
                        // ClassListScrollPane.newHeapDump records an all-zero entry for a known
                        // class missing from a dump, so its line drops to 0 instead of ending.
                        if (objectCount == 0)
                        {
                            data.addData(m, 0);
                            continue;
                        }
                        data.addData(m, objectCount);
                    }
                    ds.addDataSet(data);
                }
            }
   });

    }

    public void dispose()
    {
        if (chart != null)
        {
            // The chart library keeps a scalable font manager per chart, and this is the only
            // cleanup the panel does. HeapBreakdownPanel calls it before replacing or dropping the
            // chart.
            IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
            fontManager.dispose();
        }
    }

}
