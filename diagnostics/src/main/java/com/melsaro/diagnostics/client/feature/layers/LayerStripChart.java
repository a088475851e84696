/*
 * Draws a strip chart of per-layer values over time. The constructor sets up an IlvChart with date
 * labels on x and load-formatted labels on y, a hover tooltip naming the data set, and a hidden
 * floating legend, then registers a listener on the data source. Each LayersTrend observation is
 * applied on the Swing thread, creating one FixedHistoryDataSet per layer name on first sight and
 * finding it later through the layers map. setMemory resizes the history of every existing data
 * set.
 */
package com.melsaro.diagnostics.client.feature.layers;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.diagnostics.client.component.helpers.FixedHistoryDataSet;
import com.melsaro.diagnostics.client.component.helpers.HistoryStripChart;
import com.melsaro.diagnostics.client.component.view.chart.HighlightListener;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.VerticalLabelUI;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSource;
import ilog.views.chart.interactor.IlvChartHighlightInteractor;

import java.awt.Color;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Bit of GUI that shows layers profiling.
 */
class LayerStripChart extends HistoryStripChart {

    /**
     * How long before forgetting data.
     */
    private int memoryLimit;

    /**
     * The chart.
     */
    protected final IlvChart chart = new IlvChart();

    /**
     * Keep tabs on layers.
     */
    protected final HashMap layers = new HashMap();

    /**
     * Maximum value.
     */
    protected double max = 0;

    /**
     * My listener.
     */
    private DataListener dataListener;

    /**
     * My cached Formatting instance.
     */
    private final Formatting formatting;

    /**
     * The date format pattern for seconds.
     */
    private final String secondFormat;

    /**
     * C'tor.
     *
     * @param control        my controller.
     * @param resourceManager the resource manager to use.
     * @param icon the icon to show beside the title.
     */
    public LayerStripChart(final DataSource control, final IResourceManager resourceManager, final Icon icon) {
        // Column 1 holds the vertical title label and column 3 the growing chart, with a 4dlu gap
        // between them; there is one row at least 80dlu high.
        super(new FormLayout("min, 4dlu, fill:100dlu:grow",
                "fill:80dlu:grow"));

        setOpaque(false);
        // Kept in a field because the y-axis label format below calls it on every tick.
        formatting = new Formatting(new PropertiesUtil(), resourceManager);
        secondFormat = resourceManager.getString("chart_date_format.second");
        final String title = resourceManager.getString("profiler.layers.title");

        // chart options.
        chart.setOpaque(false);
        chart.setBackgroundPaint(null);
        chart.setBorder(BorderFactory.createEmptyBorder());
        chart.setChartAreaBorder(BorderFactory.createEmptyBorder());
        chart.getChartArea().setPlotBackground(null);
        chart.getChartArea().setBackgroundPaint(null);
        chart.getChartArea().setLeftMargin(60);
        chart.getChartArea().setRightMargin(25);
        chart.setAntiAliasing(true);
        // This gradient replaces the null plot background set a few lines above, so the later call
        // is the one that takes effect.
        final Paint bg = IlvColor.getGradient(1, ColorsAndBorders.BG_GRADIENT_COLOR);
        chart.getChartArea().setPlotBackground(bg);
        chart.getXGrid().setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
        chart.getXGrid().setMajorPaint(Color.black);
        chart.getXScale().setLabelFont(ColorsAndBorders.TICK_FONT);
        chart.getXScale().setLabelFormat(new IlvValueFormat() {

            /**
             * The format to use.
             */
            private final DateFormat fmt = new SimpleDateFormat(secondFormat);

            /* (non-Javadoc)
             * @see ilog.views.chart.IlvValueFormat#formatValue(double)
             */
            public String formatValue(final double value) {
                // Each x value is treated as epoch milliseconds and printed with the resource
                // pattern for seconds.
                return fmt.format(new Date((long) value));
            }

        });
        chart.getYAxis(0).setAutoVisibleRange(true);
        chart.getYAxis(0).setDataMin(0);
        chart.getYGrid(0).setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
        chart.getYGrid(0).setMajorPaint(Color.black);
        chart.getYScale(0).setLabelFont(ColorsAndBorders.TICK_FONT);
        chart.getYScale(0).setLabelFormat(new IlvValueFormat() {

            /**
             * The metric to use.
             */
            private final Metric metric = Metric.getMetric(
                    Metric.Type.LOAD,
                    "latency",
                    Metric.Units.LOAD);

            /* (non-Javadoc)
             * @see ilog.views.chart.IlvValueFormat#formatValue(double)
             */
            public String formatValue(final double value) {
                // The range is read on each call rather than cached, so labels follow the
                // auto-adjusting y range set above.
                final IlvDataInterval dataRange = chart.getYAxis(0).getDataRange();
                final double min = dataRange.getMin();
                final double max = dataRange.getMax();
                return formatting.formatValue(value, metric, false, min, max);
            }

        });

        chart.setRenderingType(4);
        // Starts empty; MyListener adds data sets lazily, one per layer name.
        chart.setDataSource(new IlvDefaultDataSource());
        chart.getRenderer(0).setStyles(ColorsAndBorders.AC_AREA_STYLES);

        final HighlightListener highlightListener = new HighlightListener() {

            /**
             * {@inheritDoc}
             */
            protected void pointHighlighted(final IlvDisplayPoint dp, final boolean highlighted) {
                // The super call keeps the default highlight handling; the tooltip then shows the
                // hovered data set's name and is cleared when the highlight ends.
                super.pointHighlighted(dp, highlighted);
                if (highlighted) {
                    chart.getChartArea().setToolTipText(dp.getDataSet().getName());
                } else {
                    chart.getChartArea().setToolTipText(null);
                }
            }
        };

        final IlvChartHighlightInteractor highlightInteractor = new IlvChartHighlightInteractor();
        highlightInteractor.setHighlightMode(1);
        highlightInteractor.setPickingMode(1);
        highlightInteractor.addChartInteractionListener(highlightListener);
        chart.addInteractor(highlightInteractor);

        final IlvLegend legend = new IlvLegend();
        legend.setBackground(ColorsAndBorders.getAsTransparent(Color.white, 0));
        legend.setFloating(true);
        legend.setFollowChartResize(true);
        chart.addLegend(legend, "South_Bottom");
        // Starts hidden, which matches LayerPanel creating its LegendAction with false and
        // toggling the legend through the chart field.
        chart.setLegendVisible(false);

        final JLabel jl = new JLabel(title, icon, JLabel.CENTER);
        // Draws the title vertically in the narrow first column.
        jl.setUI(new VerticalLabelUI(false));
        jl.setFont(ColorsAndBorders.HEADING_FONT);

        final CellConstraints cc = new CellConstraints();
        add(jl, cc.xy(1, 1));
        add(chart, cc.xy(3, 1));

        // Registered last, after the chart and its data source exist, because the callbacks use
        // chart.getDataSource().
        dataListener = new MyListener();
        control.addListener(dataListener);
    }

    /**
     * {@inheritDoc}
     */
    public void setMemory(final int memoryLimit) {
        // Acts only when the limit changes. Data sets created later read memoryLimit when they are
        // constructed, so they pick up the new value too.
        if (this.memoryLimit != memoryLimit) {
            this.memoryLimit = memoryLimit;
            final IlvDataSource ds = chart.getDataSource();
            // With no data source there is nothing to resize, but the new limit has already been
            // stored.
            if (null == ds) {
                return;
            }

            for (Iterator it = ds.getDataSetIterator(); it.hasNext();) {
                final FixedHistoryDataSet data = (FixedHistoryDataSet) it.next();
                data.setHistory(this.memoryLimit);
            }
        }
    }

    /**
     * Dump the Ilog stuff.
     */
    public void dispose() {
        if (chart != null) {
            // Release the chart's scalable font manager.
            final IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
            fontManager.dispose();
        }
    }

    /**
     * Inner class to receive notifications about new data.
     */
    private class MyListener extends DataListener.Adapter {

        /**
         * {@inheritDoc}
         */
        public void newLayerTrendObservation(final LayersTrend lt) {
            // Ignore the data point if there's no room for the data.
            if (0 == memoryLimit) {
                // memoryLimit starts at 0, so every observation is dropped until setMemory sets a
                // non-zero limit.
                return;
            }

            // The value is a long, but valInPeriod is a double, so the division below is floating
            // point; a zero here yields Infinity or NaN rather than an exception.
            final long microsPerPeriod = lt.getMicrosPerPeriod();
            // The layers map is read and written only inside this runnable, in step with changes
            // to the chart's data source.
            SwingThreader.callInSwingThread(new SwingRunnable() {

                /**
                 * {@inheritDoc}
                 */
                protected void doSwingWork() {
                    for (Iterator it = lt.getLayers(); it.hasNext();) {
                        final LayersTrend.Layer layer = (LayersTrend.Layer) it.next();
                        // Maps a layer name to its data set's index in the chart data source; a
                        // null result means the layer has not been seen yet.
                        final Integer index = (Integer) layers.get(layer.name);
                        final FixedHistoryDataSet data;
                        if (null == index) {
                            data = new FixedHistoryDataSet(layer.name, memoryLimit);
                            chart.getDataSource().addDataSet(data);
                            // The index is taken right after addDataSet, so later observations for
                            // the same name find this data set.
                            layers.put(layer.name, new Integer(chart.getDataSource().getDataSetIndex(data)));
                        } else {
                            data = (FixedHistoryDataSet) chart.getDataSource().getDataSet(index.intValue());
                        }

                        // Every period of the observation is written. Example: a start time of
                        // 5000000 gives x = 5000, and a value of 250000 with microsPerPeriod
                        // 1000000 gives y = 0.25.
                        for (int i = 0; i < lt.getNumberOfPeriods(); ++i) {
                            final double valInPeriod = layer.getValueInPeriod(i);
                            double x = lt.getStartTimeOfPeriod(i) / 1000L;
                            double y = valInPeriod / microsPerPeriod;
                            data.addOrUpdateData(x, y);
                        }
                    }
                }
            });
        }
    }
}
