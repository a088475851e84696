/*
 * Draws a strip chart of the heap over time, with one series for total (reserved) memory and one
 * for used memory. The constructor sets up the chart's axes, styles and interactors, then
 * registers a listener with the data source. Each heap observation is handed to the Swing thread,
 * where it widens the Y axis when total memory reaches a new high and appends a point to both
 * series. The tooltips from the hover interactor and from the highlight listener both come from
 * _generateToolTip.
 */
package com.melsaro.diagnostics.client.feature.memoryUsage;

import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.diagnostics.client.component.helpers.FixedHistoryDataSet;
import com.melsaro.diagnostics.client.component.helpers.HistoryStripChart;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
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
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDefaultDataSource;
import ilog.views.chart.event.ChartHighlightInteractionEvent;
import ilog.views.chart.event.ChartInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;
import ilog.views.chart.graphic.IlvDataLabelAnnotation;
import ilog.views.chart.interactor.IlvChartHighlightInteractor;
import ilog.views.chart.interactor.IlvChartInfoViewInteractor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Displays memory usage over time. Total and used memory are shown.
 */
class MemoryStripChart extends HistoryStripChart {
  private static final String KEY_PREFIX = "profiler.mem_strip_chart";

  private DataListener dataListener;
  /**
   * Largest total memory seen so far; it only grows, and it drives the Y axis maximum.
   */
  private long maxMem = 0;
  /**
   * History value given to both data sets; it is zero until setMemory is called.
   */
  private long memoryLimit = 0;

  protected final IlvChart chart;
  /**
   * Used and total series share the same timestamps, since each accepted observation appends to
   * both.
   */
  protected FixedHistoryDataSet usedMem;
  protected FixedHistoryDataSet totalMem;

  private final Formatting formatting;
  private final String secondFormat;
  private final IResourceManager resourceManager;
  private final SimpleDateFormat dateFormatter;

  public MemoryStripChart(DataSource control, IResourceManager resourceManager) {
    super(new BorderLayout());

    setOpaque(false);
    this.formatting = new Formatting(new PropertiesUtil(), resourceManager);
    this.secondFormat = resourceManager.getString("chart_date_format.second");
    this.resourceManager = resourceManager;

    // Set up the date formatter.
    this.dateFormatter = new SimpleDateFormat(secondFormat);

    chart = new IlvChart();
    chart.setOpaque(false);
    chart.setBackgroundPaint(null);

    chart.setBorder(BorderFactory.createEmptyBorder());
    chart.setChartAreaBorder(BorderFactory.createEmptyBorder());
    chart.getChartArea().setPlotBackground(
          IlvColor.getGradient(1, ColorsAndBorders.BG_GRADIENT_COLOR));
    chart.getChartArea().setBackgroundPaint(null);
    chart.getChartArea().setLeftMargin(60);
    chart.getChartArea().setRightMargin(25);
    chart.setAntiAliasing(true);

    // X Axis defaults
    chart.getXGrid().setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
    chart.getXGrid().setMajorPaint(Color.black);
    chart.getXScale().setDrawOrder(-1);
    chart.getXScale().setLabelFont(ColorsAndBorders.TICK_FONT);

    // X values are millisecond timestamps, so ticks are shown through the resource-defined seconds
    // date pattern.
    chart.getXScale().setLabelFormat(new IlvValueFormat() {
      public String formatValue(double value) {
        return dateFormatter.format(new Date((long)value));
      }
    });

    // Y Axis defaults
    chart.getYAxis(0).setAutoVisibleRange(true);
    chart.getYGrid(0).setMajorStroke(ColorsAndBorders.DASHED_LINE_STROKE);
    chart.getYGrid(0).setMajorPaint(Color.black);
    chart.getYScale(0).setSkippingLabel(true);
    chart.getYScale(0).setLabelFont(ColorsAndBorders.TICK_FONT);

    // Format the Y axis labels as byte amounts
    chart.getYScale(0).setLabelFormat(new IlvValueFormat() {
      public String formatValue(double value) {
        return formatting.promoteValue(Metric.Units.BYTES, value, true);
      }
    });

    // History data set with a fixedHistory renderer
    usedMem = new FixedHistoryDataSet("Used memory", memoryLimit);
    totalMem = new FixedHistoryDataSet("Total memory", memoryLimit);
    // This order fixes the renderer style order below: index 0 is used memory and index 1 is total
    // memory.
    IlvDataSet[] ds = {usedMem, totalMem};
    chart.setDataSource(new IlvDefaultDataSource(ds));
    chart.setRenderingType(3);

    // The reserved memory should be under the used memory.
    chart.getRenderer(0).setStyles(new IlvStyle[] {
      new IlvStyle(ColorsAndBorders.USED_MEMORY_BG, ColorsAndBorders.USED_MEMORY_BG), new IlvStyle(ColorsAndBorders.RESERVED_MEMORY_BG, ColorsAndBorders.RESERVED_MEMORY_BG)
    });

    IlvChartInfoViewInteractor tooltipInteractor = new IlvChartInfoViewInteractor() {
      {
        setPickingMode(2);
      }

      protected String getInfoText(IlvDisplayPoint dp) {
        return _generateToolTip(dp.getDataSet(), dp.getIndex());
      }

    };
    chart.addInteractor(tooltipInteractor);

    // Highlighting a point puts its text in this component's Swing tooltip; leaving the point
    // clears the tooltip.
    ChartInteractionListener lst = new HighlightListener();
    IlvChartHighlightInteractor inter = new IlvChartHighlightInteractor();
    inter.setPickingMode(2);
    inter.addChartInteractionListener(lst);
    chart.addInteractor(inter);

    // Vertical label
    JLabel jl = new JLabel(resourceManager.getString(KEY_PREFIX + ".left_side_label"), Icons.HEAP, JLabel.CENTER);
    jl.setUI(new VerticalLabelUI(false));
    jl.setFont(ColorsAndBorders.HEADING_FONT);
    add(jl, BorderLayout.WEST);

    add(chart, BorderLayout.CENTER);

    // Registration is the last step, so the listener is added only after the data sets and axes
    // exist.
    dataListener = new MyListener();
    control.addListener(dataListener);
  }

  /**
   * Releases only the scalable font manager tied to the chart.
   */
  public void dispose(){
    if (chart != null){
      IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(chart);
      fontManager.dispose();
    }
  }

  // Listen to highlight interaction events and show them as the chart's tooltip
  class HighlightListener implements ChartInteractionListener {

    IlvDataLabelAnnotation highlightAnno = new IlvDataLabelAnnotation();

    public void interactionPerformed(ChartInteractionEvent evt) {
      // The cast holds because the constructor adds this listener only to the highlight
      // interactor.
      ChartHighlightInteractionEvent hevt = (ChartHighlightInteractionEvent) evt;
      IlvDisplayPoint dp = hevt.getDisplayPoint();

      if (hevt.isHighlighted()) {
        MemoryStripChart.this.setToolTipText(_generateToolTip(dp.getDataSet(), dp.getIndex()));
      } else {
        MemoryStripChart.this.setToolTipText(null);
      }
    }
  }

  /**
   * Builds the text for one point from two parts. The timestamp goes through the seconds pattern,
   * and the Y value is divided by 1024 and written as an integer, so 5,242,880 becomes "5,120".
   * The total series is labelled as reserved and any other series as allocated, and both parts
   * fill the tool_tip resource pattern.
   */
  protected String _generateToolTip(IlvDataSet dataset, int index) {
    double dateValue = dataset.getXData(index);
    String date = dateFormatter.format(new Date((long)dateValue));
    String dataValue;

    if (dataset.equals(totalMem)) {
      dataValue = INTEGER_FORMAT.format(dataset.getYData(index) / 1024.0) + " " +
                  resourceManager.getString(KEY_PREFIX + ".tool_tip_reserved");
    } else {
      dataValue = INTEGER_FORMAT.format(dataset.getYData(index) / 1024.0) + " " +
                  resourceManager.getString(KEY_PREFIX + ".tool_tip_allocated");
    }

    return resourceManager.getFormattedString(KEY_PREFIX + ".tool_tip", new String[] {date, dataValue});
  }

  private class MyListener extends DataListener.Adapter {

    // Observations that are not newer than the last one are ignored.
    private double lastTime = Double.MIN_VALUE;

    /**
     * Called by the data source; the work is posted to the Swing thread, so chart and field
     * updates happen there.
     */
    public void newHeapObservation(final HeapInfo hi) {

      SwingThreader.callInSwingThread(new SwingRunnable() {
        protected void doSwingWork() {
          // The axis is only ever widened, with 15% headroom: a total of 200,000,000 sets the
          // maximum to 230,000,000. This check runs even for observations that are dropped below.
          if (hi.total > maxMem) {
            maxMem = hi.total;
            chart.getYAxis(0).setDataMax(maxMem * 1.15);
            chart.getYAxis(0).setDataMin(0);
          }

          if (hi.time > lastTime) {
            lastTime = hi.time;

            totalMem.addData(hi.time, hi.total);
            // Used memory is derived as total minus free: a total of 512 MB with 128 MB free plots
            // 384 MB.
            usedMem.addData(hi.time, (hi.total - hi.free));
          }
        }
      });

    }
  }

  // Format the memory breakdowns as integers.
  static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();

  /**
   * Also used by MegabytesNumberFormat, so changes to it show in both.
   */
  static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

  /**
   * Applies the value as the history setting of both series; the memoryLimit field itself is read
   * only at construction.
   */
  public void setMemory(int memoryLimit) {
    this.memoryLimit = memoryLimit;

    totalMem.setHistory(memoryLimit);
    usedMem.setHistory(memoryLimit);
  }
}
