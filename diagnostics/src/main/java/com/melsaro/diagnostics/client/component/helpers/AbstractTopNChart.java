/*
 * Builds a panel that shows a top-N bar chart: a vertical heading label sits on the left, the
 * chart and a no-data message share the middle cell, and a supplied help component sits on the
 * right. Subclasses build a data source and a matching list of charted objects and pass both to
 * updateChartDataSource. That method either installs them and shows the chart, or shows the
 * no-data label instead. lastChartedList is shared state: the pick and highlight listeners look up
 * the object at a point's index in it and hand it to the subclass hooks _chartMouseClicked and
 * _generateToolTip.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.VerticalLabelUI;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.event.ChartHighlightInteractionEvent;
import ilog.views.chart.event.ChartInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;
import ilog.views.chart.graphic.IlvDataRenderingHint;
import ilog.views.chart.interactor.IlvChartHighlightInteractor;
import ilog.views.chart.interactor.IlvChartPickInteractor;

import java.awt.Color;
import java.awt.Cursor;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Base class for TopN charting panels
 */
public abstract class AbstractTopNChart extends JPanel {
    /**
     * Default bar count returned by getTopNNumber; subclasses change the count by overriding that
     * method.
     */
    protected static final int N_NUMBER = 4;
    protected IlvChart chart;
    protected final DataSource control;
    protected final ExternalEnvironment external;
    protected final SolutionNavigator solutionNavigator;
    protected final String leftSideLabel;
    protected final String rangeAxisLabel;
    /**
     * Cursor type id passed to Cursor.getPredefinedCursor while a bar is hovered; it starts as
     * HAND_CURSOR and subclasses may reassign it.
     */
    protected int hoverCursor;
    protected final IResourceManager resourceManager;
    /**
     * Component placed in the right-hand column of the layout.
     */
    private final JComponent helpLabel;
    /**
     * Occupies the same cell as the chart; showChart makes exactly one of the two visible.
     */
    private final JLabel noData;

    /**
     * Objects behind the bars, in the same order as the data set's points, because the listeners
     * index it with the picked point's index; it is replaced only when a non-empty data source is
     * installed.
     */
    protected List lastChartedList;

    /**
     * Read each time a y-axis label is formatted, so the subclass's units decide how tick values
     * are promoted.
     */
    abstract protected Metric.Units getMetricUnits();

    /**
     * Receives the lastChartedList entry at the clicked point's index, which may be a padding
     * entry rather than a record.
     */
    abstract protected void _chartMouseClicked(Object clickedTarget);
    /**
     * The returned text becomes the chart area's tool tip; null leaves no tool tip.
     */
    abstract protected String _generateToolTip(Object hoverTarget);

    public AbstractTopNChart(
        DataSource control, ExternalEnvironment external, String leftSideLabel, String rangeAxisLabel,
        JComponent rightSideLabel, SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
        this.control = control;
        this.external = external;
        this.solutionNavigator = solutionNavigator;
        this.helpLabel = rightSideLabel;
        this.leftSideLabel = leftSideLabel;
        this.rangeAxisLabel = rangeAxisLabel;
        this.resourceManager = resourceManager;

        setOpaque(false);
        setBackground(null);

        // getNoDataMessage is overridable and reads resourceManager, so the fields above must
        // already be assigned at this point.
        noData = new JLabel(getNoDataMessage(), SwingConstants.CENTER);
        hoverCursor = Cursor.HAND_CURSOR;

        chart = new IlvChart();
        chart.setOpaque(false);
        chart.setBackgroundPaint(null);
        chart.setBorder(BorderFactory.createEmptyBorder());
        chart.setChartAreaBorder(BorderFactory.createEmptyBorder());
        // Only the plot area gets a gradient; the panel, the chart and the chart area are left
        // transparent so the parent's background shows through.
        chart.getChartArea().setPlotBackground(IlvColor.getGradient(1, ColorsAndBorders.BG_GRADIENT_COLOR));
        chart.getChartArea().setBackgroundPaint(null);
        chart.getChartArea().setRightMargin(30);

        chart.setAntiAliasing(true);
        chart.setRenderingType(0);
        // axis stuff
        chart.setProjectorReversed(true);
        chart.setXAxisReversed(false);
        chart.setYAxisReversed(false);
        // x grid (vertical grid lines)
        chart.getXGrid().setMajorLineVisible(false);
        chart.getXGrid().setMinorLineVisible(false);
        // x scale (labels)
        chart.getXScale().setCategory(true);
        // the labels draw over the tick marks -- so we just have to have the grid lines
        chart.getXScale().setDrawOrder(-1);
        chart.getXScale().setMajorTickVisible(false);
        chart.getXScale().setSkippingLabel(false);
        chart.getXScale().setLabelAlignment(4);
        chart.getXScale().setLabelFont(ColorsAndBorders.TICK_FONT);
        chart.getXAxis().setAutoVisibleRange(true);
        // major y grid
        chart.getYGrid(0).setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
        chart.getYGrid(0).setMajorPaint(Color.black);
        // y scale
        chart.getYScale(0).setDrawOrder(-1);
        chart.getYScale(0).setTitle(rangeAxisLabel);
        chart.getYScale(0).setTitleFont(ColorsAndBorders.TICK_FONT);
        chart.getYScale(0).setLabelFont(ColorsAndBorders.TICK_FONT);

        chart.getYAxis(0).setAutoVisibleRange(true);
        // Y tick labels go through Formatting.promoteValue with the subclass's units; one
        // Formatting instance is built per format object and reused for every label.
        chart.getYScale(0).setLabelFormat(new IlvValueFormat() {
            private final Formatting formatting = new Formatting(new PropertiesUtil(), resourceManager);

            public String formatValue(double v) {
                return formatting.promoteValue(getMetricUnits(), v, true);
            }
        });

        // Clicks on a bar reach _chartMouseClicked through DataPickListener.
        IlvChartPickInteractor pickInteractor = new IlvChartPickInteractor();
        pickInteractor.setPickingMode(1);
        pickInteractor.addChartInteractionListener(new DataPickListener());
        chart.addInteractor(pickInteractor);

        // Hovering is handled by HighlightListener, which sets the cursor, the tool tip and the
        // per-bar highlight hint.
        ChartInteractionListener listener = new HighlightListener();
        IlvChartHighlightInteractor interactor = new IlvChartHighlightInteractor();
        interactor.setPickingMode(1);
        interactor.addChartInteractionListener(listener);
        chart.addInteractor(interactor);

        // Hidden until updateChartDataSource installs non-empty data.
        chart.setVisible(false);

        JLabel jl = new JLabel(leftSideLabel, getIcon(), SwingConstants.CENTER);
        jl.setUI(new VerticalLabelUI(false));
        jl.setFont(ColorsAndBorders.HEADING_FONT);
        // Three columns (heading at least 20dlu, chart growing, help 100dlu) and a middle row at
        // least 100dlu tall between two 1dlu spacer rows.
        setLayout(new FormLayout("max(20dlu;pref), min:grow, 100dlu",
                                 "1dlu, max(100dlu;pref), 1dlu"));
        CellConstraints cc = new CellConstraints();
        // Chart and noData are added to the same cell, spanning column 2 from row 2 down into the
        // bottom spacer row.
        add(chart, cc.xywh(2, 2, 1, 2));
        add(noData, cc.xywh(2, 2, 1, 2));

        add(jl, cc.xy(1, 2));
        add(helpLabel, cc.xy(3, 2));
    }

    /**
     * Releases the scalable font manager obtained for the chart.
     */
    public void dispose() {
        if (chart != null) {
            IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
            fontManager.dispose();
        }
    }

    /**
     * Toggles the chart and the no-data label in opposite directions, then repaints the chart.
     */
    protected void showChart(boolean show) {
        noData.setVisible(!show);
        chart.setVisible(show);
        chart.repaint();
    }

    protected Icon getIcon() {
        return Icons.BARS;
    }


    /**
     * Turns a picked display point into the lastChartedList entry at the same index.
     */
    class DataPickListener implements ChartInteractionListener {
        public void interactionPerformed(ChartInteractionEvent e) {
            IlvDisplayPoint dp = e.getDisplayPoint();
            _chartMouseClicked(lastChartedList.get(dp.getIndex()));
        }
    }

    /**
     * IlvDataRenderingHint that changes how hovered-over bars are drawn.
     */
    class HighlightHint implements IlvDataRenderingHint {
        /**
         * Applied on top of the bar's normal style, so a hovered bar keeps its colour but with
         * changed intensity.
         */
        IlvStyle.Change change = new IlvStyle.IntensityChange(1);

        public IlvStyle getStyle(IlvDisplayPoint dp, IlvStyle defaultStyle) {
            try {
                // Styles are taken from the end of the table: with 4 points, index 0 uses style 3
                // and index 3 uses style 0. Any exception, such as a missing data source or an
                // index outside the table, falls back to the default style.
                int n = chart.getDataSource().getDataSet(0).getDataCount();
                return change.change(ColorsAndBorders.AC_BAR_STYLES[n - 1 - dp.index]);
            } catch (Exception e) {
                return defaultStyle;
            }
        }
    }

    /**
     * Mouse listener that highlights the hovered bar and shows its tool tip
     */
    class HighlightListener implements ChartInteractionListener {
        /**
         * A single hint instance is shared by every hovered bar.
         */
        IlvDataRenderingHint highlightHint = new HighlightHint();

        public void interactionPerformed(ChartInteractionEvent evt) {
            ChartHighlightInteractionEvent hevt = (ChartHighlightInteractionEvent) evt;
            IlvDisplayPoint dp = hevt.getDisplayPoint();
            // On highlight, the cursor, the tool tip and the hint are set for that one point only.
            if (hevt.isHighlighted()) {
                chart.setCursor(Cursor.getPredefinedCursor(hoverCursor));

                // let the subclass generate tooltips based on the hovered object
                chart.getChartArea().setToolTipText(_generateToolTip(lastChartedList.get(dp.getIndex())));

                //-- make the target get highlighted
                dp.getRenderer().setRenderingHint(dp.getDataSet(), dp.getIndex(), highlightHint);
            } else {
                // On unhighlight, the default cursor is restored, the tool tip is cleared and the
                // per-point hint is removed.
                chart.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                chart.getChartArea().setToolTipText(null);
                dp.getRenderer().setRenderingHint(dp.getDataSet(), dp.getIndex(), null);
            }
        }
    }

    /**
     * Get the N number for Top N. default is 4, subclasses can override
     * @return the N number
     */
    protected int getTopNNumber() {
        return N_NUMBER;
    }

    protected String getNoDataMessage() {
        // The message comes from the resource manager under a fixed key.
        return resourceManager.getString("profiler.default.no_data");
    }

    protected String getShortName(String full) {
        // Names starting with "/" or already ending in "..." are returned unchanged; all others
        // are reduced through Formatting.justTheName.
        if (!full.startsWith("/") && !full.endsWith("...")) {
            return Formatting.justTheName(full);
        } else {
            return full;
        }
    }

    /**
     * Shorten display names longer than 40 characters.
     *
     * @param name
     * @return shorter name
     */
    protected String shortenName(String name) {
        final int MAX_LENGTH = 40;
        // A 50-character name gives middle 25 and chop max(5,2)=5. Characters 0 to 19 are kept,
        // "..." is added, then everything from index 30 on: 20+3+20 = 43 characters. A
        // 41-character name gives chop max(0,2)=2, so 18+3+19 = 40 characters.
        if (name.length() > MAX_LENGTH) {
            StringBuffer buff = new StringBuffer();
            int middle = name.length() / 2;
            int chop = Math.max((name.length() - MAX_LENGTH) / 2, 2);
            buff.append(name.substring(0, middle - chop));
            buff.append("...");
            buff.append(name.substring(middle + chop));
            return buff.toString();
        } else {
            return name;
        }
    }

    /**
     * Gives each bar its colour using the same reversed index into AC_BAR_STYLES as HighlightHint,
     * falling back to the default style on any exception.
     */
    private class BarRenderingHint implements IlvDataRenderingHint {
        /**
         * Override that allows for changing the colors of the bars.
         */
        public IlvStyle getStyle(IlvDisplayPoint dp, IlvStyle defaultStyle) {
            try {
                int n = chart.getDataSource().getDataSet(0).getDataCount();
                return ColorsAndBorders.AC_BAR_STYLES[n - 1 - dp.index];
            } catch (Exception e) {
                return defaultStyle;
            }
        }
    }

    /**
     * Update the chart on the screen with the given data source and list
     *
     * @param data       the new data source
     * @param newTopNList the new chart data
     * @param maxValue   the largest charted value
     */
    protected final void updateChartDataSource(IlvDataSource data, List newTopNList, double maxValue) {
        // Only data set 0 is checked. A null source, a missing set or a zero count shows the
        // no-data label and leaves the previous data source and lastChartedList in place.
        if (null != data && null != data.getDataSet(0)) {
            int count = data.getDataSet(0).getDataCount();
            if (0 != count) {

                chart.setDataSource(data);
                lastChartedList = newTopNList;

                // Have the renderer assign colors to individual bars.
                chart.getRenderer(0).setRenderingHint(new BarRenderingHint());

                // pad the y range (so the top bar doesn't butt against the top)
                chart.getYAxis(0).setDataMin(0.0);
                // The y range runs from 0 to maxValue+1; for example, a largest value of 12.5
                // gives a range of 0 to 13.5.
                chart.getYAxis(0).setDataMax(maxValue+1.0);

                // Recalculated so the category labels follow the new data set.
                chart.getXScale().recalc();
                showChart(true);
                return;
            }
        }

        // Reached for every case in which the data is not installed.
        showChart(false);
    }
}
