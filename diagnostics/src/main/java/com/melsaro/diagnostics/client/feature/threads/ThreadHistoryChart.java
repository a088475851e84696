/*
 * Shows, for each thread in a list, a line chart of how a chosen statistic changed between
 * consecutive history snapshots, with a vertical heading label to its left. The constructor sets
 * up the chart: x-axis ticks show snapshot times, y-axis ticks go through Formatting, and there is
 * a legend and per-point data labels. setData rebuilds every data set on the Swing thread and
 * records the min and max plotted values, which the y-axis formatter reads each time it draws
 * labels. dispose releases the chart's scalable font manager.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.melsaro.diagnostics.client.gui.swing.VerticalLabelUI;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvLabelRenderer;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSet;
import ilog.views.chart.data.IlvDefaultDataSource;
import ilog.views.chart.graphic.IlvDataLabelAnnotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chart to view the thread history.
 */
public class ThreadHistoryChart extends JPanel {
    private final IlvChart chart = new IlvChart();
    private final IlvDataLabelAnnotation labelAnno;

    private final String secondFormat;
    private final Formatting formatting;
    private final JLabel chartLabel;
    private final String difference_in;

    /**
     * Range of the values plotted by the last setData, read by the y-axis label formatter on every
     * repaint; both are 0.0 until setData first runs.
     */
    private double min;
    private double max;

    /**
     * Fixed COUNT metric passed to Formatting only so that y-axis ticks can be formatted; it does
     * not come from the plotted data.
     */
    private static final Metric DUMMY_METRIC =
        Metric.getMetric(Metric.Type.COUNT, new Metric.Desc("Change me if needed!!!"));

    ThreadHistoryChart(IResourceManager resourceManager) {

        setLayout(new BorderLayout());
        setOpaque(false);

        secondFormat = resourceManager.getString("chart_date_format.second");
        formatting = new Formatting(new PropertiesUtil(), resourceManager);

        chart.setOpaque(false);
        chart.setBackgroundPaint(null);
        chart.setBorder(BorderFactory.createEmptyBorder());
        chart.setChartAreaBorder(BorderFactory.createEmptyBorder());
        chart.getChartArea().setPlotBackground(null);
        chart.getChartArea().setBackgroundPaint(null);
        chart.getChartArea().setFilledPlottingArea(true);
        chart.getChartArea().setLeftMargin(60);
        chart.getChartArea().setRightMargin(35);
        chart.setAntiAliasing(true);

        Paint bg = IlvColor.getGradient(1, ColorsAndBorders.BG_GRADIENT_COLOR);
        chart.getChartArea().setPlotBackground(bg);

        //xaxis
        chart.getXAxis().setAutoVisibleRange(true);
        chart.getXGrid().setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
        chart.getXGrid().setMajorPaint(Color.black);
        chart.getXScale().setLabelFont(ColorsAndBorders.TICK_FONT);
        chart.getXScale().setLabelFormat(new IlvValueFormat() {
            final DateFormat secFormat = new SimpleDateFormat(secondFormat);

            public String formatValue(double value) {
                return secFormat.format(new Date((long) value));
            }
        });

        //y-axis
        chart.getYAxis(0).setAutoVisibleRange(true);
        chart.getYGrid(0).setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
        chart.getYGrid(0).setMajorPaint(Color.black);
        chart.getYScale(0).setLabelFont(ColorsAndBorders.TICK_FONT);
        chart.getYScale(0).setLabelFormat(new IlvValueFormat() {
            public String formatValue(double value) {
                // Passing the current min and max lets Formatting scale tick labels to the plotted
                // range, so labels follow each new setData.
                return formatting.formatValue(value, DUMMY_METRIC, true, min, max);
            }
        });

        chart.setDataSource(new IlvDefaultDataSource());
        chart.setRenderingType(5);

        IlvLabelRenderer labelRenderer = new IlvLabelRenderer(null, Color.black);
        labelRenderer.setOpaque(false);
        labelRenderer.setBorder(null);
        labelRenderer.setFont(ColorsAndBorders.TICK_FONT);
        labelAnno = new IlvDataLabelAnnotation(labelRenderer);
        chart.getRenderer(0).setAnnotation(labelAnno);

        chart.getRenderer(0).setStyles(ColorsAndBorders.AC_LINE_STYLES);
        IlvLegend legend = new IlvLegend();
        legend.setBackground(ColorsAndBorders.getAsTransparent(Color.white, 0));
        legend.setFloating(true);
        legend.setFollowChartResize(true);
        legend.setSymbolSize(new Dimension(5, 5));
        chart.addLegend(legend, "South_Bottom");

        difference_in = resourceManager.getString("profiler.thread_tool_panel.difference_in");
        // The initial heading names context switches; setData replaces the part after
        // difference_in with the current graph selection.
        chartLabel =
            new JLabel(difference_in
                + " "
                + resourceManager.getString("profiler.thread_tool_panel.table.context_switches"),
                Icons.THREAD_TOOL, JLabel.CENTER);
        chartLabel.setUI(new VerticalLabelUI(false));
        chartLabel.setFont(ColorsAndBorders.HEADING_FONT);

        add(chartLabel, BorderLayout.WEST);
        add(chart, BorderLayout.CENTER);
    }

    /**
     * Clears all data sets, then adds one per thread, named by its display name, with x as
     * snapshot time in milliseconds and y as the change from the previous snapshot using the
     * parent's graph selection. For snapshots s0, s1, s2 at t0, t1, t2 the points are (t0, 0),
     * (t1, delta(s1, s0)) and (t2, delta(s2, s1)).
     */
    void setData(final List<JavaThreadInfo> list, final ThreadToolPanel parentPanel) {
        SwingThreader.callInSwingThread(new SwingRunnable() {
            protected void doSwingWork() {
                IlvDataSource dataSource = chart.getDataSource();
                // Starting min at MAX_VALUE lets the first value replace it; starting max at 0
                // keeps max at 0 or above even if every delta is negative. With no points at all,
                // min stays MAX_VALUE.
                min = Double.MAX_VALUE;
                max = 0;
                // Old series are dropped first so repeated calls do not stack lines.
                dataSource.setDataSets(null);
                for (JavaThreadInfo info : list) {
                    List history = info.getThreadHistory();
                    IlvDataSet data = new IlvDefaultDataSet(info.getDisplayName());
                    for (int i = 0; i < history.size(); ++i) {
                        ThreadHistory threadHistory = (ThreadHistory) history.get(i);
                        long time = threadHistory.getDate().getTime();
                        double value;
                        // The first snapshot has no predecessor and is plotted as 0, so any
                        // non-empty history also pulls min to 0 or below.
                        if (i == 0) {
                            value = 0;
                        }
                        else {
                            value =
                                parentPanel.getGraphSelection().getDelta(
                                    threadHistory.getThreadInfo(),
                                    ((ThreadHistory) history.get(i - 1)).getThreadInfo());
                        }
                        min = Math.min(min, value);
                        max = Math.max(max, value);
                        data.addData(time, value);
                    }
                    dataSource.addDataSet(data);
                }
                // The heading suffix is the string form of the current graph selection.
                chartLabel.setText(difference_in + " " + parentPanel.getGraphSelection());
            }
        });
    }

    /** Free the resources used. */
    public void dispose() {
        if (chart != null) {
            // Gets the font manager tied to this chart and releases it.
            IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
            fontManager.dispose();
        }
    }
}
