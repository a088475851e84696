/*
 * Plots metric trends over time as lines or stacked areas on up to two y axes, as a Swing chart
 * built on the chart library's IlvChart. Each graphed metric is mapped to the left or the right
 * data source, and each trend becomes a TrendDataSet in that source. Adding, panning or removing a
 * series rebuilds that axis's renderer, recomputes the shared x data range and rescales the y
 * axes. Most toolbar buttons and the pick and mouse listeners do not change data themselves; they
 * report zoom, pan, selection and click requests to the registered Listener objects. Callers
 * construct the chart, call initChart, then setInConciseView, then addMetric before addSeries. The
 * x axis holds times minus the feature state's offset.
 */
package com.melsaro.diagnostics.client.component.view.chart;

import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.helpers.ChartTitleBuilder;
import com.melsaro.diagnostics.client.component.properties.ChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.component.view.chart.data.DataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.InstanceTreeDataSet;
import com.melsaro.diagnostics.client.component.view.chart.data.TrendDataSet;
import com.melsaro.diagnostics.client.component.view.chart.interactor.CustomPanInteractor;
import com.melsaro.diagnostics.client.component.view.chart.interactor.DisplayNameTooltipInteractor;
import com.melsaro.diagnostics.client.component.view.chart.interactor.InstanceTreeDataPicker;
import com.melsaro.diagnostics.client.component.view.chart.interactor.PickInteractor;
import com.melsaro.diagnostics.client.component.view.chart.interactor.VariableZoomInteractor;
import com.melsaro.diagnostics.client.component.view.chart.marker.InstanceTreeMarkerFactory;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DashIcon;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DashPatternWrapper;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DashPatterns;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DiagnosticsPolylineStyle;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DisplayNameAreaRenderer;
import com.melsaro.diagnostics.client.component.view.chart.renderer.DisplayNameLineRenderer;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.formatting.DiagnosticsTimeStepsDefinition;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvChart;
import ilog.views.chart.IlvChartInteractor;
import ilog.views.chart.IlvChartRenderer;
import ilog.views.chart.IlvColor;
import ilog.views.chart.IlvDataInterval;
import ilog.views.chart.IlvDataWindow;
import ilog.views.chart.IlvDefaultStepsDefinition;
import ilog.views.chart.IlvDisplayPoint;
import ilog.views.chart.IlvLegend;
import ilog.views.chart.IlvScalableFontManager;
import ilog.views.chart.IlvScale;
import ilog.views.chart.IlvStyle;
import ilog.views.chart.IlvValueFormat;
import ilog.views.chart.data.IlvDataPoints;
import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSource;
import ilog.views.chart.event.AxisChangeEvent;
import ilog.views.chart.event.AxisListener;
import ilog.views.chart.event.AxisRangeEvent;
import ilog.views.chart.event.ChartInteractionEvent;
import ilog.views.chart.event.ChartInteractionListener;
import ilog.views.chart.graphic.IlvMarker;
import ilog.views.chart.graphic.IlvMarkerFactory;
import ilog.views.chart.interactor.IlvChartHighlightInteractor;
import ilog.views.chart.interactor.IlvChartPanInteractor;
import ilog.views.chart.interactor.IlvChartPickInteractor;
import ilog.views.chart.renderer.IlvPolylineChartRenderer;
import ilog.views.chart.renderer.IlvSinglePolylineRenderer;
import ilog.views.util.java2d.IlvPattern;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputAdapter;

import junit.framework.Assert;

/**
 * Axis index 0 is the left y scale and 1 the right. dataSourceLeft and dataSourceRight feed
 * rendererLeft and rendererRight, and dataSourceMap records which of the two each metric uses, so
 * several compatible metrics can share one source.
 */
public class DiagnosticsChart extends IlvChart implements DiagnosticsView {

	/**
	 * Set once by initChart and changeable by resetChartType. LINE allows two axes and several
	 * metrics. STACKED_AREA takes one metric, fills areas and turns autoscale off.
	 */
	public enum Type {
		LINE, STACKED_AREA
	}

	private static final Font BOLD_FONT = new Font("Dialog", Font.BOLD, 12);

	private static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 10);

	/**
	 * Upper bound on metrics in a line chart; hasAvailableAxis enforces it, addMetric does not.
	 */
	private static final int MAX_METRICS = 4;
	
	/**
	 * Selected trends are drawn with a 5 wide stroke and size 3 markers, the others with 3 and 2;
	 * configureRendererForDataSet applies these.
	 */
	private static final int SELECTED_LINE_THICKNESS = 5;
	
	private static final int SELECTED_MARKER_SIZE = 3;

        public static final int UNSELECTED_LINE_THICKNESS = 3;
	
	public static final int UNSELECTED_MARKER_SIZE = 2;
	
	/**
	 * Instance tree points draw only markers over a transparent line, so their markers are larger
	 * and their gradient fill is intensity-shifted.
	 */
	private static final int INSTANCE_MARKER_SIZE = 7;
	
	private static final int INSTANCE_MARKER_INTENSITY_CHANGE = 2;

	private static final int LEFT_Y_SCALE_INDEX = 0;

	private static final int RIGHT_Y_SCALE_INDEX = 1;
	
	/**
	 * Resource key prefix for the value part of an axis title. It is public so other classes can
	 * build the same keys.
	 */
	public static final String VALUE_AXIS_KEY = "metric.type.axis.label.";

	private static final String METRIC_NAME_AXIS_LABEL_PFX = "metric.name.axis.label.";

	/**
	 * A metric whose name starts with this text counts as a heap metric. Heap metrics with equal
	 * units may share an axis even when their names differ.
	 */
	private static final String HEAP_DESC_SUBSTRING = "Heap";

	private IlvDefaultDataSource dataSourceLeft;

	private IlvDefaultDataSource dataSourceRight;

	/**
	 * Holds one dash pattern per metric, assigned lazily by findIconForMetric. The same pattern
	 * drives the legend icon and the line stroke, so all trends of a metric share a dash style.
	 */
	private final Map<Metric, DashPatternWrapper> dashMap;

	/**
	 * Dispatches view events (zoom, pan, series selection, clicks) to the registered Listener
	 * objects through getInputListener.
	 */
	private final SwingEventListenable<Listener> listenable;

	private IlvPolylineChartRenderer rendererLeft;

	private IlvPolylineChartRenderer rendererRight;

	private Type chartType;

	private final Formatting formatting;

	private final IResourceManager resourceManager;

	/**
	 * Maps each trend key to its series color. initChart sets it and dispose clears it.
	 */
	private ColorManager.ColorMap colorMap;

	/**
	 * Insertion-ordered map from each graphed metric to dataSourceLeft or dataSourceRight. Its
	 * keys are the graphed metrics, and several metrics may map to the same source.
	 */
	private final Map<Metric, IlvDefaultDataSource> dataSourceMap;

	/**
	 * Becomes false once a metric is placed on the second axis. It becomes true again when
	 * removeMetric leaves an axis empty.
	 */
	private boolean hasAvailableAxis;

	/**
	 * Keys of the trends added to the chart. isZoomable returns false while it is empty, and
	 * removeSeries keeps a key while more than one trend uses it.
	 */
	private final Set<EntityKey> entitySet;

	private VariableZoomInteractor zoomer;

	private CustomPanInteractor zoomPanner;

	/**
	 * Zoom granularity of the most recently added or panned trend; zoomChart sends it along with
	 * zoom requests.
	 */
	private IGranularityData targetZoomGranularity;

	/**
	 * Non-null only while a part of the data range is scrolled into view. attachScrollBar binds
	 * its model to the x axis, and discardScrollBar and dispose unbind it.
	 */
	private JScrollBar scrollBar;

	private final Map<Metric, Icon> iconMap;

	private boolean useSeriesLegend;

	/**
	 * Null until setInConciseView runs. addSeries and panSeriesRight throw while it is null, and
	 * several methods unbox it, so they need it set first.
	 */
	private Boolean isConcise = null;

	/**
	 * Set by build. initChart refuses to run a second time and resetChartType refuses to run
	 * before it.
	 */
	private boolean isBuilt;

	protected HighlightListener highlightListener;

	protected IlvChartHighlightInteractor highlightInteractorLeft;

	protected IlvChartHighlightInteractor highlightInteractorRight;

	private ChartTitleBuilder titleBuilder;

	private JLabel titleLabel;

	private final MouseClickListener navigationClickListener;

	private IlvChartPickInteractor pickInteractorLeft;

	private IlvChartPickInteractor pickInteractorRight;

	private ChartInteractionListener pickListener;

	private final DiagnosticsFeatureState featureState;

	private FeatureState.Listener featureStateListener;

	private final ChartComponentProperties componentProperties;

	private AxisListener axisListener;

	private final MetricLegendMenu metricLegendMenu;

	/**
	 * Key of the series drawn with emphasis. It also chooses which trend's threshold the threshold
	 * line shows.
	 */
	protected EntityKey selectedSeriesKey;

	/**
	 * When true, a line chart fits each y axis's visible range to the data inside the visible x
	 * range. The autoscale button and pause toggle it, and stacked area charts force it off.
	 */
	private boolean autoScaleYAxisForLineCharts;

	private JButton autoScaleButton;

	private JButton zoomOutButton;

	private JButton panLeftButton;

	private JButton panRightButton;

	private JButton pauseButton;

	private JButton playButton;

	private ConciseChartFooter conciseChartFooter;

	private AbstractLegend legend;

	/**
	 * Legend item whose metric currently shows a threshold, or null. There is at most one, because
	 * displayThreshold clears all the others.
	 */
	private MetricLegendItem thresholdMetricItem;

	private ThresholdLine thresholdLine;

	/**
	 * Static cache of fill patterns keyed by color, shared by every chart instance; dispose on any
	 * chart clears it for all of them.
	 */
	private static final Map<Color, IlvPattern> colorToPatternMap = new HashMap<Color, IlvPattern>();

	public DiagnosticsChart(IResourceManager resourceManager, DiagnosticsFeatureState featureState,
			ChartComponentProperties chartComponentProperties, NavigationContext navigationContext,
			DiagnosticsTimeStepsDefinition timeStepsDefinition) {
		super(1, true);

		getChartArea().setTopMargin(4);
		getChartArea().setBottomMargin(32);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

		this.resourceManager = resourceManager;
		this.componentProperties = chartComponentProperties;

		titleBuilder = new ChartTitleBuilder(this, featureState, resourceManager, chartComponentProperties);

		// X labels come from the supplied time steps definition. The x scale stays hidden until a
		// series with valid data is added.
		getXScale().setStepsDefinition(timeStepsDefinition);

		setXScaleVisible(false);

		formatting = new Formatting(chartComponentProperties, resourceManager, chartComponentProperties
				.getDesiredFormattedUnits());

		listenable = new SwingEventListenable<Listener>(Listener.class, 0);
		entitySet = new HashSet<EntityKey>();

		dataSourceLeft = new IlvDefaultDataSource();
		dataSourceRight = new IlvDefaultDataSource();
		dataSourceMap = new LinkedHashMap<Metric, IlvDefaultDataSource>();
		iconMap = new LinkedHashMap<Metric, Icon>();

		this.navigationClickListener = new MouseClickListener();

		isBuilt = false;
		hasAvailableAxis = true;
		dashMap = new HashMap<Metric, DashPatternWrapper>();

		this.featureState = featureState;

		// Disposes this chart when the feature state reaches DISPOSED, so the chart lives no
		// longer than its feature state.
		featureStateListener = createFeatureStateListener();
		this.featureState.addListener(featureStateListener);
		metricLegendMenu = new MetricLegendMenu(resourceManager, featureState, this);

		autoScaleYAxisForLineCharts = false;

	}

	/**
	 * Returns the live key view of dataSourceMap, not a copy. Callers see later additions and
	 * removals, and removing a key through it drops that metric's mapping.
	 */
	public Set<Metric> graphedMetrics() {
		return dataSourceMap.keySet();

	}

	/**
	 * A stacked area chart takes a single metric, so it has room only while empty. A line chart
	 * needs fewer than MAX_METRICS metrics. A metric joining an existing axis needs nothing more,
	 * while one needing its own axis also needs hasAvailableAxis. Example: three metrics all on
	 * the left give true either way; four metrics give false either way.
	 */
	public boolean hasAvailableAxis(boolean addToExistingAxis) {
		if (chartType == Type.STACKED_AREA) {
			return graphedMetrics().isEmpty();
		}

		boolean hasRoom = graphedMetrics().size() < MAX_METRICS;
		if (addToExistingAxis) {
			return hasRoom;
		} else {
			return hasAvailableAxis && hasRoom;
		}
	}

	/**
	 * A concise chart, or one not yet set either way, shows the title as its header text and takes
	 * titleLabel from that header. A non-concise chart keeps its own titleLabel inside the toolbar
	 * header from addChartToolbar, so only the text changes, padded with two spaces.
	 */
	public void buildTitle() {
		if ((isConcise == null) || isConcise.booleanValue()) {
			setHeaderText(titleBuilder.buildTitle());
			titleLabel = (JLabel) getHeader();
		} else {
			titleLabel.setText("  " + titleBuilder.buildTitle());
		}
		titleLabel.setOpaque(false);
		titleLabel.setBackground(ColorsAndBorders.TRANSPARENT);
		titleLabel.setFont(BOLD_FONT);
	}

	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Styles the chart and adds a second y axis. It also adds an initial right renderer, hides the
	 * right scale, and attaches an x axis listener that rescales both y axes once a change
	 * settles. It throws unless initChart has set chartType and colorMap. It also creates
	 * titleLabel, which a later non-concise setInConciseView places in its toolbar.
	 */
	public void build() {
		if ((chartType != null) && (colorMap != null)) {

			setAntiAliasing(true);
			setOpaque(false);
			setBackground(ColorsAndBorders.WHITE_WASH);
			setBackground(ColorsAndBorders.WHITE_WASH);
			setForeground(Color.black);
			getXScale().setLabelFont(PLAIN_FONT);
			getXScale().setTitleFont(PLAIN_FONT);

			Paint bg = IlvColor.getGradient(1, ColorsAndBorders.CHART_BG_COLOR);
			getChartArea().setPlotBackground(bg);
			getChartArea().setOpaque(false);
			getChartArea().getChart().setOpaque(false);
			getChartArea().getChart().setBackgroundPaint(ColorsAndBorders.WHITE_WASH);
			getChartArea().setBackgroundPaint(ColorsAndBorders.TRANSPARENT);

                    // The right axis uses square markers while setupAxis gives left line renderers
                    // circles, so series on the two axes can be told apart.
                    rendererRight = new DisplayNameLineRenderer(colorMap, this, formatting,
                            IlvMarkerFactory.getSquareMarker());

			rendererRight.setDataSource(dataSourceRight);
			addYAxis(true, false);

			addRenderer(rendererRight, RIGHT_Y_SCALE_INDEX);
			getYScale(RIGHT_Y_SCALE_INDEX).setVisible(false);

			getYScale(LEFT_Y_SCALE_INDEX).setLabelFont(PLAIN_FONT);
			getYScale(LEFT_Y_SCALE_INDEX).setTitleFont(PLAIN_FONT);

			getYScale(RIGHT_Y_SCALE_INDEX).setLabelFont(PLAIN_FONT);
			getYScale(RIGHT_Y_SCALE_INDEX).setTitleFont(PLAIN_FONT);

			axisListener = new AxisListener() {
				public void axisRangeChanged(AxisRangeEvent evt) {
					// Only a finished change of the visible range rescales, so dragging or
					// animated panning does not rescale on every step.
					if (evt.isChangedEvent() && !evt.isAdjusting() && evt.isVisibleRangeEvent()) {
						updateDisplay();
					}

				}

				public void axisChanged(AxisChangeEvent evt) {
					// Handles one kind of axis change, and again only after adjusting has stopped.
					if ((evt.getType() == 1) &&
							(!evt.isAdjusting())) {
						updateDisplay();
					}

				}

				private void updateDisplay() {
					scaleYAxes();
				}
			};

			getXAxis().addAxisListener(axisListener);
			titleLabel = new JLabel();
			titleLabel.setOpaque(false);
			isBuilt = true;

		} else {
			throw new IllegalStateException("You must set the chart type and colorMap before "
					+ "building the chart.  Use initChart() to set these values");
		}
	}

	/**
	 * Only non-concise charts get a toolbar. It holds titleLabel, then the autoscale, zoom out,
	 * pan left, pan right, pause and play buttons. It relies on build having created titleLabel.
	 * The autoscale button starts hidden. In concise charts the button fields stay null, which
	 * setButtonStateForGranularity checks through panLeftButton.
	 */
	private void addChartToolbar() {
		if (!isConcise) {
			JPanel header = new JPanel(new BorderLayout());
			Box box = Box.createHorizontalBox();
			header.add(box);
			JPanel textPanel = new JPanel(new BorderLayout());
			textPanel.setOpaque(false);
			textPanel.add(titleLabel, 0);
			box.add(textPanel);
			box.add(Box.createHorizontalStrut(6));

			autoScaleButton = createAutoScaleButton();
			box.add(autoScaleButton, new Float(1.0f));
			autoScaleButton.setVisible(false);

			zoomOutButton = createZoomOutButton();
			box.add(zoomOutButton, new Float(1.0f));

			panLeftButton = createPanLeftButton();
			box.add(panLeftButton, new Float(1.0f));

			panRightButton = createPanRightButton();
			box.add(panRightButton, new Float(1.0f));

			pauseButton = createPauseButton();
			box.add(pauseButton, new Float(1.0f));

			playButton = createPlayButton();
			box.add(playButton, new Float(1.0f));

			box.setOpaque(false);
			setHeader(header);
		}
	}

	/**
	 * Each y axis gets its own tooltip and highlight interactor, and in non-concise charts its own
	 * pick interactor, because an interactor serves only the axis index it is set to. Both
	 * tooltips share one InstanceTreeDataPicker. Picks go to PickListener. Highlight events go to
	 * highlightListener, and MouseClickListener reads the highlighted points on click.
	 */
	private void addInteractors() {
		InstanceTreeDataPicker instanceTreeDataPicker = new InstanceTreeDataPicker(this);
		DisplayNameTooltipInteractor tooltipperLeft = new DisplayNameTooltipInteractor(instanceTreeDataPicker);
		addInteractor(tooltipperLeft);
		DisplayNameTooltipInteractor tooltipperRight = new DisplayNameTooltipInteractor(instanceTreeDataPicker);
		tooltipperRight.setYAxisIndex(RIGHT_Y_SCALE_INDEX);
		addInteractor(tooltipperRight);
		if (!isConcise) {
			pickListener = new PickListener();
			pickInteractorLeft = new PickInteractor(listenable, instanceTreeDataPicker);
			pickInteractorLeft.setPickingMode(1);
			pickInteractorLeft.addChartInteractionListener(pickListener);
			addInteractor(pickInteractorLeft);
			pickInteractorRight = new PickInteractor(listenable, instanceTreeDataPicker);
			pickInteractorRight.setPickingMode(1);
			pickInteractorRight.addChartInteractionListener(pickListener);
			pickInteractorRight.setYAxisIndex(RIGHT_Y_SCALE_INDEX);
			addInteractor(pickInteractorRight);

		}

		highlightListener = new HighlightListener();
		highlightInteractorLeft = new IlvChartHighlightInteractor();
		highlightInteractorLeft.setHighlightMode(1);
		highlightInteractorLeft.setPickingMode(1);
		highlightInteractorLeft.addChartInteractionListener(highlightListener);
		highlightInteractorRight = new IlvChartHighlightInteractor();
		highlightInteractorRight.setHighlightMode(1);
		highlightInteractorRight.setPickingMode(1);
		highlightInteractorRight.setYAxisIndex(RIGHT_Y_SCALE_INDEX);
		highlightInteractorRight.addChartInteractionListener(highlightListener);
		addInteractor(highlightInteractorLeft);
		addInteractor(highlightInteractorRight);

		IlvChartPanInteractor panner = new IlvChartPanInteractor();
		addInteractor(panner);

		// zoomer handles zooms. It has its own handler for zooms
		zoomer = new VariableZoomInteractor();
		// Concise charts get neither the zoomer nor the zoom panner. setInConciseView also removes
		// or re-adds the zoomer after this returns.
		if (!isConcise) {
			addInteractor(zoomer);
			zoomPanner = new CustomPanInteractor();
			addInteractor(zoomPanner);
		}
	}

	public String toXML() {
		return ViewXmlHelper.toXML("Chart");
	}

	/**
	 * The chart is not opaque, so the whole component area is first filled with the background
	 * paint. Otherwise whatever lies beneath would show through before the chart paints.
	 */
	protected void paintComponent(Graphics graphics) {
		Graphics2D graphics2d = (Graphics2D) graphics;
		graphics2d.setPaint(getBackgroundPaint());
		graphics.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(graphics);
	}

	private JButton createZoomOutButton() {
		Dimension size = new Dimension(24, 24);

		String tooltip = resourceManager.getString("chart_zoom_out_tooltip");
		Icon icon = Icons.ZOOM_OUT;
		JButton b = new JButton(icon);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag passed to listeners is true when no scroll bar is attached.
				listenable.getInputListener().viewZoomedOut(scrollBar == null);
			}

		});

		initializeButton(b, size, tooltip);
		return b;
	}

	private JButton createAutoScaleButton() {
		Dimension size = new Dimension(24, 24);

		String tooltip = resourceManager.getString("chart_autoscale_on_tooltip");

		JButton b = new JideToggleButton(Icons.AUTO_SCALE_OFF);

		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleAutoScale();
			}
		});

		initializeButton(b, size, tooltip);
		return b;
	}

	/**
	 * Flips autoscale and swaps the icon and tooltip, so the tooltip names what a further click
	 * does. It rescales the y axes at once. It throws without a toolbar, as in concise charts.
	 */
	private void toggleAutoScale() {
		if (autoScaleButton == null) {
			throw new IllegalStateException("Illegal attempt to toggle autoscale with no button.");
		}
		autoScaleYAxisForLineCharts = !autoScaleYAxisForLineCharts;
		if (autoScaleYAxisForLineCharts) {
			autoScaleButton.setToolTipText(resourceManager.getString("chart_autoscale_off_tooltip"));
			autoScaleButton.setIcon(Icons.AUTO_SCALE_ON);
		} else {
			autoScaleButton.setToolTipText(resourceManager.getString("chart_autoscale_on_tooltip"));
			autoScaleButton.setIcon(Icons.AUTO_SCALE_OFF);
		}
		scaleYAxes();

	}

	private JButton createPanLeftButton() {
		Dimension size = new Dimension(24, 24);

		String tooltip = resourceManager.getString("chart_pan_left_tooltip");
		Icon icon = Icons.PAN_LEFT;
		JButton b = new JButton(icon);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Requests a window of the same length just before the current data interval, with
				// the offset added. Example: interval 10000 to 13000 with offset 500 gives newMin
				// 7499 and newMax 10499, a 3000 long window.
				long min = featureState.getDataInterval().getDataStartTime();
				long max = featureState.getDataInterval().getDataEndTime();

				long newMax = min + featureState.getOffset() - 1;
				long newMin = min - (max - min) + featureState.getOffset() - 1;
				listenable.getInputListener().viewPanned(newMin, newMax, ChartControl.Pan.LEFT,
						featureState.getGranularity());
			}
		});

		initializeButton(b, size, tooltip);
		return b;
	}

	private JButton createPanRightButton() {
		Dimension size = new Dimension(24, 24);

		String tooltip = resourceManager.getString("chart_pan_right_tooltip");
		Icon icon = Icons.PAN_RIGHT;
		JButton b = new JButton(icon);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Requests a window of the same length just after the current interval. For 10000
				// to 13000 with offset 500, newMin is 13501 and newMax 16501.
				long min = featureState.getDataInterval().getDataStartTime();
				long max = featureState.getDataInterval().getDataEndTime();

				long newMin = max + featureState.getOffset() + 1;
				long newMax = max + (max - min) + featureState.getOffset() + 1;
				listenable.getInputListener().viewPanned(newMin, newMax, ChartControl.Pan.RIGHT,
						featureState.getGranularity());
			}
		});

		initializeButton(b, size, tooltip);
		return b;
	}

	private JButton createPauseButton() {
		Dimension size = new Dimension(24, 24);
		String tooltip = resourceManager.getString("chart_pause_tooltip");
		Icon icon = Icons.PAUSE;
		JButton b = new JButton(icon);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pause();
			}
		});
		initializeButton(b, size, tooltip);
		return b;
	}

	/**
	 * Pauses the chart by turning autoscale on and zooming to the current data range of the x axis.
	 */
	public void pause() {
		// Autoscale is switched on through toggleAutoScale so the icon and tooltip follow, and the
		// toggle button's selection is flipped to match. This needs the toolbar, so pausing a
		// concise chart with autoscale off throws.
		if (!autoScaleYAxisForLineCharts) {
			toggleAutoScale();
			autoScaleButton.setSelected(!autoScaleButton.isSelected());
		}
		// The x axis stores times minus the offset, so the offset is added back before a zoom to
		// the whole current data range is requested.
		IlvDataInterval xRange = getXAxis().getDataRange();
		long min = (long) xRange.getMin();
		long max = (long) xRange.getMax();

		long newMin = min + featureState.getOffset();
		long newMax = max + featureState.getOffset();
		listenable.getInputListener().viewZoomed(newMin, newMax, true, featureState.getGranularity());

	}

	/**
	 * This method is in to support testing only.
	 */
	@TestingMethod
	public JButton getPauseButton() {
		return pauseButton;
	}

	/**
	 * This method is in to support testing only.
	 */
	@TestingMethod
	public JButton getPanLeftButton() {
		return panLeftButton;
	}

	/**
	 * This method is in to support testing only.
	 */
	@TestingMethod
	public JButton getPanRightButton() {
		return panRightButton;
	}

	/**
	 * This method is in to support testing only.
	 */
	@TestingMethod
	public JButton getPlayButton() {
		return playButton;
	}

	private JButton createPlayButton() {
		Dimension size = new Dimension(24, 24);
		String tooltip = resourceManager.getString("chart_play_tooltip");
		Icon icon = Icons.PLAY;
		JButton b = new JButton(icon);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Play drops the local zoom and any scroll bar, returns a custom granularity to
				// the one it was derived from, and reactivates the feature state.
				resetZoom();
				IGranularityData currentGran = featureState.getGranularity();
				if (currentGran instanceof CustomGranularityData) {
					CustomGranularityData custom = (CustomGranularityData) currentGran;
					featureState.setGranularity(custom.getOriginalGranularityData());
				}
				featureState.activate();
			}
		});

		initializeButton(b, size, tooltip);
		return b;
	}

	/**
	 * Fixes the button at the given size for minimum, preferred and maximum, so the horizontal box
	 * does not stretch it. The button takes no focus and draws no border.
	 */
	private void initializeButton(JButton b, Dimension size, String tooltip) {

		b.setPreferredSize(size);
		b.setMaximumSize(size);
		b.setMinimumSize(size);
		b.setToolTipText(tooltip);
		b.setFocusable(false);
		b.setOpaque(false);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setBorderPainted(false);
	}

	/**
	 * Returns at once for concise charts, whose toolbar buttons are null, and for a null
	 * granularity. For a standard granularity, panning and play are off, pause is on, and zoom out
	 * is off only for the granularity named "max". For a CustomGranularityData, play is on and
	 * pause off, while panning and zoom out are off only when its original granularity is named
	 * "max".
	 */
	public void setButtonStateForGranularity(IGranularityData gran) {
		if ((panLeftButton == null) || (gran == null)) {
			return;
		}
		boolean custom = gran instanceof CustomGranularityData;
		if (!custom) {
			panLeftButton.setEnabled(false);
			panRightButton.setEnabled(false);
			playButton.setEnabled(false);
			pauseButton.setEnabled(true);
			if (gran.getName().equals("max")) {
				zoomOutButton.setEnabled(false);
			} else {
				zoomOutButton.setEnabled(true);
			}
		} else {
			String name = ((CustomGranularityData) gran).getOriginalGranularityData().getName();
			boolean normalGranularity = !(name.equals("max"));
			panLeftButton.setEnabled(normalGranularity);
			panRightButton.setEnabled(normalGranularity);
			zoomOutButton.setEnabled(normalGranularity);
			playButton.setEnabled(true);
			pauseButton.setEnabled(false);
		}

	}

	/**
	 * Scales the y axes. An axis showing a percent metric gets the data range [0, 100]. For other axes, when all
	 * values are equal the data range is widened by 25% on each side ([0, 1] when the values are zero), otherwise
	 * the data range is computed automatically. Line charts with autoscale on fit the visible range to the visible
	 * data in the same way; all other charts use an automatic visible range.
	 */
	private void scaleYAxes() {
		// No axis is scaled while the visible x range is empty.
		IlvDataInterval visibleXRange = getXAxis().getVisibleRange();
		if (visibleXRange.isEmpty()) {
			return;
		}
		boolean leftAxisIsPercent = false;
		boolean rightAxisIsPercent = false;
		// An axis counts as percent when any metric mapped to its data source has PERCENT units.
		// Metrics with null units are only logged.
		for (Metric metric : dataSourceMap.keySet()) {
			Metric.Units units = metric.getUnits();
			if (units == null) {
				Loggers.USER_INTERFACE.debug("No units or invalid units specified for the metric "
								+ metric.toString() + ".   This can" + " be caused by an incorrect entry for "
								+ "this metric in <probe_install_dir>/etc/metrics.config");
			} else if (Metric.Units.PERCENT.equals(metric.getUnits())) {
				if (dataSourceMap.get(metric) == dataSourceLeft) {
					leftAxisIsPercent = true;
				} else {
					rightAxisIsPercent = true;
				}
			}
		}

		for (int index = 0; index < getYAxisCount(); index++) {
			if (((LEFT_Y_SCALE_INDEX == index) && leftAxisIsPercent) ||
					((RIGHT_Y_SCALE_INDEX == index) && rightAxisIsPercent)) {
				getYAxis(index).setDataRange(0.0, 100.0);
			} else {
				// Each axis gets two ranges: one over the whole x data range, for the data range,
				// and one over the visible x range, for autoscale.
				IlvDataInterval dataYRange = getYDataRange(this, index, getXAxis().getDataRange());
				IlvDataInterval visibleYRange = getYDataRange(this, index, visibleXRange);

				if (!dataYRange.isEmpty()) {
					if (dataYRange.getMin() == dataYRange.getMax()) {
						if (dataYRange.getMin() == 0.0) {
							getYAxis(index).setDataMin(0.0);
							getYAxis(index).setDataMax(1.0);
						} else {
							double val = dataYRange.getMin();
							// Example: when every value is 8, the data range becomes 6 to 10.
							double low = val * 0.75;
							double high = val * 1.25;
							getYAxis(index).setDataMin(low);
							getYAxis(index).setDataMax(high);
						}
					} else {
						getYAxis(index).setAutoDataRange(true);
					}
				}

				// Autoscale applies only to line charts; otherwise the library picks the visible
				// range.
				if ((this.chartType != Type.STACKED_AREA) && autoScaleYAxisForLineCharts) {
					if (!visibleYRange.isEmpty()) {
						if (visibleYRange.getMin() == visibleYRange.getMax()) {
							IlvDataInterval newVisibleYRange;
							if (visibleYRange.getMin() != 0.0) {
								newVisibleYRange = new IlvDataInterval(visibleYRange.getMin() * 0.75,
										visibleYRange.getMax() * 1.25);
							} else {
								newVisibleYRange = new IlvDataInterval(0.0, 1.0);
							}
							getYAxis(index).setVisibleRange(newVisibleYRange);
						} else {
							getYAxis(index).setVisibleRange(visibleYRange);
						}
					}
				} else {
					getYAxis(index).setAutoVisibleRange(true);
				}

			}
		}
	}

	/**
	 * Combines the Y ranges of the viewable renderers attached to the given y axis over the given x range, and
	 * adjusts the result with the default steps definition.
	 * 
	 * @param chart
	 * @param yAxisIdx
	 * @param xRange
	 * @return the combine Y range to be used for the setting Y range of an axis
	 */
	private static IlvDataInterval getYDataRange(IlvChart chart, int yAxisIdx, IlvDataInterval xRange) {
		// Only viewable renderers on the requested axis contribute. tmpRange is handed back to
		// getYRange on each pass, and its value is added into res before the next pass overwrites
		// it. With no such renderer, nothing is added to res before the steps adjustment.
		IlvDataInterval res = new IlvDataInterval();
		Iterator iter = chart.getRendererIterator();
		IlvDataInterval tmpRange = null;
		while (iter.hasNext()) {
			IlvChartRenderer r = (IlvChartRenderer) iter.next();
			if (r.isViewable() && (r.getYAxisIdx() == yAxisIdx)) {
				tmpRange = r.getYRange(xRange, tmpRange);
				res.add(tmpRange);
			}
		}

		IlvDefaultStepsDefinition.adjustRange(res);
		return res;
	}

	/**
	 * Makes newItem the threshold item: it gets the selected series' color and every other
	 * MetricLegendItem loses its threshold. The legend is then laid out again and the line for
	 * newItem's metric drawn.
	 */
	void displayThreshold(MetricLegendItem newItem) {
		thresholdMetricItem = newItem;
		Component[] components = getActualLegend().getComponents();
		for (Component comp : components) {
			if ((comp != null) && (comp instanceof MetricLegendItem)) {
				MetricLegendItem item = (MetricLegendItem) comp;
				if (item == newItem) {
					thresholdMetricItem.addThreshold(colorMap.getColor(selectedSeriesKey));
				} else {
					item.removeThreshold();
				}
			}
		}
		getActualLegend().validate();
		getActualLegend().repaint();
		activateThresholdLine(newItem.getMetric());
	}

	/**
	 * Returns null while no legend item shows a threshold.
	 */
	Metric getThresholdMetric() {
		Metric currentlyThresholdedMetric = null;
		if (null != thresholdMetricItem) {
			currentlyThresholdedMetric = thresholdMetricItem.getMetric();
		}
		return currentlyThresholdedMetric;
	}

	/**
	 * Finds the selected series' TrendDataSet for this metric and draws a line at that trend's
	 * critical threshold for the metric's type. If the metric has no data source or the selected
	 * series has no trend for it, nothing changes and any existing line stays.
	 */
	private void activateThresholdLine(Metric metric) {
		IlvDataSource dataSource = dataSourceMap.get(metric);
		if (dataSource == null) {
			return;
		}
		IlvDataSet[] dataSetArray = dataSource.getDataSets();
		for (int index = 0; index < dataSetArray.length; index++) {
			IlvDataSet dataSet = dataSetArray[index];
			if (dataSet instanceof TrendDataSet) {
				TrendDataSet trendDataSet = (TrendDataSet) dataSet;
				boolean isSelected = trendDataSet.getTrendKey().equals(selectedSeriesKey);
				if (isSelected && trendDataSet.getMetric().equals(metric)) {
					activateThresholdLine(trendDataSet.getTrend().getThreshold().getCritVal(metric.getType()), metric);
					return;
				}
			}
		}

	}

	/**
	 * The previous line is removed first, so at most one exists. A zero threshold draws nothing,
	 * and a negative one is drawn at its absolute value, so -80 draws at 80. A metric on neither
	 * axis draws nothing.
	 */
	private void activateThresholdLine(double thresholdValue, Metric metric) {
		removeThresholdLine();
		if (thresholdValue == 0) {
			return;
		}
		if (thresholdValue < 0) {
			thresholdValue *= -1;
		}
		int axis = getAxisForMetric(metric);
		if (axis >= 0) {
			thresholdLine = new ThresholdLine(this, axis, ColorsAndBorders.CHART_BG_COLOR, thresholdValue);
			thresholdLine.display();
		}
	}

	private void removeThresholdLine() {
		if (thresholdLine != null) {
			thresholdLine.remove();
			thresholdLine = null;
		}
	}

	/**
	 * Clears the current threshold item and its line; thresholdMetricItem must be set.
	 */
	void removeThreshold(MetricLegendItem newItem) {
		thresholdMetricItem.removeThreshold();
		thresholdMetricItem = null;
		getActualLegend().validate();
		getActualLegend().repaint();
		removeThresholdLine();
	}

	/**
	 * Redraws the line with the new value only when the value belongs to the metric whose
	 * threshold is shown.
	 */
	public void thresholdSet(double threshold, Metric metric) {
		if ((thresholdMetricItem != null) && (thresholdMetricItem.getMetric().equals(metric))) {
			activateThresholdLine(threshold, metric);
		}
	}

	/**
	 * Returns -1 when the metric is mapped to neither data source.
	 */
	private int getAxisForMetric(Metric metric) {
		IlvDataSource ds = dataSourceMap.get(metric);
		if (ds == dataSourceLeft) {
			return LEFT_Y_SCALE_INDEX;
		} else if (ds == dataSourceRight) {
			return RIGHT_Y_SCALE_INDEX;
		} else {
			return -1;
		}

	}

	/**
	 * The visible title comes from buildTitle and titleLabel; this method always returns null.
	 */
	public String getTitle() {
		return null;
	}

	/**
	 * Zooms the chart to the given range in local dataspace and attaches a scroll bar if there is none yet.
	 */
	public void setZoom(long start, long end) {
		// start and end include the feature state's offset. setVisibleTimeRange removes the offset
		// itself, and the later subtraction puts them in axis units for the scroll bar. Example:
		// axis data range 0 to 10000, offset 500, start 2500 and end 5500 give vMin 2000, vLength
		// 3000 and dMax 10000. An attached scroll bar keeps its old values.
		setVisibleTimeRange(start, end);
		start -= featureState.getOffset();
		end -= featureState.getOffset();
		if (scrollBar == null) {
			IlvAxis xAxis = getXAxis();
			IlvDataInterval dataRange = xAxis.getDataRange();
			double dMax = dataRange.getMax() - dataRange.getMin();
			double vMin = start - dataRange.getMin();
			double vLength = end - start;
			attachScrollBar(vMin, vLength, dMax);
		}
	}

	/**
	 * Pans the chart to the given range in local dataspace
	 */
	public void setPan(long start, long end) {
		// The target y window comes from left-source points inside the new x range, widened by 10%
		// down and up, so minimum 50 and maximum 80 become 45 and 88. Without such points, the
		// current left visible y range is kept. The zoom panner animates to the window; then the
		// sources are trimmed and the x data range set to exactly the new range.
		start -= featureState.getOffset();
		end -= featureState.getOffset();

		double minY = Double.MAX_VALUE;
		double maxY = Double.MIN_VALUE;
		@SuppressWarnings({ "unchecked" }) Iterator<IlvDataSet> iterator = dataSourceLeft.getDataSetIterator();
		while (iterator.hasNext()) {
			IlvDataSet dataSet = iterator.next();
			for (int i = 0; i < dataSet.getDataCount(); i++) {
				double curX = dataSet.getXData(i);
				if ((curX >= start) && (curX <= end)) {
					double curY = dataSet.getYData(i);
					minY = Math.min(minY, curY);
					maxY = Math.max(maxY, curY);
				}
			}
		}
		if ((maxY < minY) || (minY == Double.MAX_VALUE)) {
			minY = getYAxis(0).getVisibleMin();
			maxY = getYAxis(0).getVisibleMax();
		} else {
			minY *= 0.9;
			maxY *= 1.1;
		}
		IlvDataWindow window = new IlvDataWindow(start, end, minY, maxY);
		zoomPanner.setAnimationStep(20);
		zoomPanner.setWindow(window);
		zoomPanner.doIt();

		trimSeries();

		getXAxis().setDataMin(start);
		getXAxis().setDataMax(end);
	}

	/**
	 * Trims the data sources so data cannot be retrieved that is outside the new visible range. This prevents the user
	 * from panning the chart beyond the new range. Because this makes the data irrevocably invisible to the chart, the
	 * scrollbar is made invisible as well.
	 */
	private void trimSeries() {
		trimDataSource(dataSourceLeft);
		trimDataSource(dataSourceRight);
		// Trimming replaces the data sets, so the selection styling is applied again to the new
		// ones.
		setSelectionDisplay(selectedSeriesKey);
		discardScrollBar();
	}

	/**
	 * Trims this datasource so that the points in its TrendDataSets are contained within the time range of their
	 * trend. Points outside that range are gone forever for this dataset.
	 * 
	 * @param dataSource -
	 *            the IlvDataSource to trim
	 */
	private void trimDataSource(IlvDefaultDataSource dataSource) {
		IlvDataSet[] dataSetArray = dataSource.getDataSets();
		for (int index = 0; index < dataSetArray.length; index++) {
			DataSet dataSet = (DataSet) dataSetArray[index];
			if (dataSet instanceof TrendDataSet) {
				TrendDataSet oldTrendSet = (TrendDataSet) dataSet;
				Trend trend = oldTrendSet.getTrend();
				IlvDataInterval interval = new IlvDataInterval(trend.getStartTime(), trend.getEndTime());
				// Each trend set is rebuilt from its trend with its interval set to the trend's
				// own start and end. The old set is disposed once it has left the source. Sets of
				// other kinds stay as they are.
				DataSet newDataSet = new TrendDataSet(trend, featureState.getOffset(), chartType, interval);
				dataSource.setDataSet(index, newDataSet);
				oldTrendSet.dispose();
			}
		}
	}

	/**
	 * Sets the visible time range in local data space.
	 * 
	 * @param start -
	 *            the l.d.s. beginning time
	 * @param end -
	 *            the l.d.s. end time
	 */

	public void setVisibleTimeRange(long start, long end) {
		getXAxis().setVisibleRange(start - featureState.getOffset(), end - featureState.getOffset());
	}

	/**
	 * Reports the visible x range, with the offset added back, as a zoom request. ZOOM_DOWN sends
	 * true and every other mode false, together with the granularity of the last added or panned
	 * trend.
	 */
	public void zoomChart(VariableZoomInteractor.ZoomMode zoomMode) {
		IlvDataInterval xRange = getXAxis().getVisibleRange();
		long min = (long) xRange.getMin();
		long max = (long) xRange.getMax();
		min += featureState.getOffset();
		max += featureState.getOffset();
		if (zoomMode == VariableZoomInteractor.ZoomMode.ZOOM_DOWN) {
			listenable.getInputListener().viewZoomed(min, max, true, targetZoomGranularity);
		} else {
			listenable.getInputListener().viewZoomed(min, max, false, targetZoomGranularity);
		}
	}

	/**
	 * Lets the x axis pick its visible range again and drops the scroll bar.
	 */
	public void resetZoom() {
		getXAxis().setAutoVisibleRange(true);
		discardScrollBar();
		repaint();
	}

	/**
	 * Drops the scroll bar: a chart that is not concise loses its footer, and the scroll bar's model
	 * is detached from the x axis.
	 */
	private void discardScrollBar() {
		// A concise chart keeps its footer, which holds the series legend.
		if ((isConcise != null) && !isConcise) {
			setFooter(null);
		}
		if (scrollBar != null) {
			detachBoundedModel(scrollBar.getModel());
		}
		scrollBar = null;
	}

	/**
	 * Does nothing if a scroll bar exists. The new bar's model is bound to the x axis, so
	 * scrolling moves the visible range. A concise chart shows the bar in its footer. A
	 * non-concise chart makes it the footer only when some series has valid data; otherwise
	 * addSeries shows it later.
	 */
	public void attachScrollBar(double vMin, double vLength, double dMax) {
		if (scrollBar == null) {
			scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

			validateAndSetScrollBarDimensions(vMin, vLength, dMax);
			if (isConcise) {
				conciseChartFooter.attachScrollBar(scrollBar);
			} else if (!isEmptyDataSource(dataSourceLeft) || !isEmptyDataSource(dataSourceRight)) {
				setFooter(scrollBar);
			}
			attachBoundedModel(scrollBar.getModel(), -1);
		}
	}

	/**
	 * When the visible range equals the data range there is nothing to scroll, and the bar is
	 * discarded. Otherwise the bar is resized to the new ranges, measured from the data minimum.
	 */
	private void resetScrollBar() {
		IlvDataInterval dataRange = getXAxis().getDataRange();
		IlvDataInterval visiRange = getXAxis().getVisibleRange();
		if ((dataRange.getMin() == visiRange.getMin()) && (dataRange.getMax() == visiRange.getMax())) {
			resetZoom();
		} else {
			double dMax = dataRange.getMax() - dataRange.getMin();
			double vMin = visiRange.getMin() - dataRange.getMin();
			double vLength = visiRange.getMax() - dataRange.getMin() - vMin;
			validateAndSetScrollBarDimensions(vMin, vLength, dMax);
		}
	}

	/**
	 * Sets automatic scroll bar range without reducing extent. If the new range parameters are illegal they are
	 * adjusted to be legal.
	 * 
	 * @param vMin
	 *            - the minimum of the scroll bar
	 * @param vLength
	 *            - the initial length of the scroll bar
	 * @param dMax
	 *            - the maximum of the scroll bar
	 */
	private void validateAndSetScrollBarDimensions(double vMin, double vLength, double dMax) {
		if (scrollBar == null) {
			return;
		}

		// A thumb that would end past the maximum is shortened: vMin 8000 and vLength 3000 with
		// dMax 10000 give vLength 2000.
		if ((vMin + vLength) > dMax) {
			Loggers.USER_INTERFACE.warning("Attempt to set illegal range parameters on scroll bar.");
			vLength = dMax - vMin;
		}

		// Scroll bar values are ints, so a range beyond Integer.MAX_VALUE is scaled down in
		// proportion. dMax 4e9 gives a factor of about 0.537, so vMin 1e9 becomes 536870911. Both
		// increments are a twentieth of the thumb length, for example 150 for 3000.
		if (dMax > (double) Integer.MAX_VALUE) {
			double scaleValue = (double) (Integer.MAX_VALUE - 1) / dMax;
			int newDMax = Integer.MAX_VALUE - 1;
			int newVMin = (int) (vMin * scaleValue);
			int newVLength = (int) (vLength * scaleValue);
			scrollBar.setValues(newVMin, newVLength, 0, newDMax);
			scrollBar.setUnitIncrement(newVLength / 20);
			scrollBar.setBlockIncrement(newVLength / 20);
		} else {
			scrollBar.setValues((int) vMin, (int) vLength, 0, (int) dMax);
			scrollBar.setUnitIncrement((int) vLength / 20);
			scrollBar.setBlockIncrement((int) vLength / 20);
		}
	}

	/**
	 * Returns false while no trend has been added. Otherwise the answer comes from the trend of
	 * the first TrendDataSet found in dataSourceMap order, asked with the offset added. With no
	 * TrendDataSet at all the result is false.
	 */
	public boolean isZoomable(double zoomStart, double zoomEnd) {
		if (entitySet.isEmpty()) {
			return false;
		}
		boolean result = false;
		long min = (long) zoomStart;
		long max = (long) zoomEnd;
		long offset = featureState.getOffset();
		for (Map.Entry nextEntry : dataSourceMap.entrySet()) {
			IlvDefaultDataSource nextDataSource = (IlvDefaultDataSource) nextEntry.getValue();
			IlvDataSet[] dataSetArray = nextDataSource.getDataSets();
			for (IlvDataSet dataSet : dataSetArray) {
				if (dataSet instanceof TrendDataSet) {
					return ((TrendDataSet) dataSet).getTrend().isZoomable(min + offset, max + offset);
				}
			}
		}
		return result;
	}

	/**
	 * Initializes the Chart. This should be called once before the component is used.
	 * 
	 * @param chartType
	 *            The type of graph to display.
	 * @param colorMap
	 *            The color map used for coloring all series appropriately to the image.
	 * @throws IllegalStateException
	 *             If the view has already been initialized.
	 */
	public void initChart(Type chartType, ColorManager.ColorMap colorMap) {
		if (isBuilt) {
			throw new IllegalStateException("Chart has already been built.  Use resetChartType() ");
		}
		this.chartType = chartType;
		this.colorMap = colorMap;

		// configureAutoScaleButton runs right after build, but only a non-concise setInConciseView
		// creates the autoscale button.
		build();
		configureAutoScaleButton();
	}

	/**
	 * Resets the Chart type. This should be called only after the component has been built.
	 * 
	 * @param newChartType
	 *            The type of graph to display.
	 * @throws IllegalStateException
	 *             If the initChart() has not yet been called.
	 */
	public void resetChartType(Type newChartType) {
		if (!isBuilt) {
			throw new IllegalStateException("Cannot rebuild the chart before "
					+ "it has been built.  User initChart() ");
		}
		// Only the type changes. setupAxis builds renderers of the new type on the next addSeries
		// or pan.
		this.chartType = newChartType;
		configureAutoScaleButton();
	}

	/**
	 * Stacked area charts hide the button and turn autoscale off, since scaleYAxes ignores
	 * autoscale for them; line charts show the button. Without a toolbar nothing changes.
	 */
	private void configureAutoScaleButton() {
		if (chartType == Type.STACKED_AREA) {
			if (autoScaleButton != null) {
				autoScaleButton.setVisible(false);
				autoScaleYAxisForLineCharts = false;
			}
		} else {
			if (autoScaleButton != null) {
				autoScaleButton.setVisible(true);
			}
		}
	}

	/**
	 * Replaces one axis's renderer with a new one for the current chart type, bound to the given
	 * data source, and returns it for the caller to store. The old renderer is removed only if the
	 * chart still holds it; in a development build a stray one is logged. Ticks and labels are
	 * turned on when the new data is valid, never turned off here.
	 */
	private IlvPolylineChartRenderer setupAxis(boolean hasValidData, IlvPolylineChartRenderer rendererToRemove,
			IlvDefaultDataSource dataSource, int axis) {
		List renderers = getRenderers();
		if ((null != rendererToRemove) && (null != renderers)) {
			if (renderers.contains(rendererToRemove)) {
				removeRenderer(rendererToRemove);
				// This work-around makes the ILOG chart use less memory.
				rendererToRemove.setDataSource(new ILogMemoryLeakWorkAroundDataSource());
			} else if (Version.isDevelopmentVersion()) {
				String axisName = 1 == axis ? "right" : "left";
				Loggers.USER_INTERFACE.severe("Attempting to remove a " + axisName
						+ " axis renderer not connected to the chart: " + rendererToRemove);
			}
		}

		IlvPolylineChartRenderer newRenderer;
		if (Type.STACKED_AREA == chartType) {
			newRenderer = new DisplayNameAreaRenderer(colorMap);
			newRenderer.setMode(2);
		} else {
                    newRenderer = new DisplayNameLineRenderer(colorMap, this, formatting,
                            IlvMarkerFactory.getCircleMarker());
		}

		addRenderer(newRenderer, axis);
		newRenderer.setDataSource(dataSource);
		if (hasValidData) {
			showYScale(axis, true); // Turn the axis on
		}
		return newRenderer;
	}

	/**
	 * Sets the chart view to be concise or non-concise. A concise view has no toolbar, no pick and zoom interactors,
	 * and shows its series legend in a footer. This method should be called immediately after being constructed.
	 * 
	 * @param newIsConcise
	 *            set to true if this view is to be concise
	 */
	public void setInConciseView(boolean newIsConcise) {
		isConcise = new Boolean(newIsConcise);

		addChartToolbar();
		buildTitle();
		JComponent header = getHeader();
		header.setOpaque(false);
		header.setFont(BOLD_FONT);

		// navigationClickListener is removed as a mouse listener before it is added, so repeated
		// calls do not register it twice for clicks.
		addInteractors();
		removeMouseListener(navigationClickListener);
		getChartArea().removeMouseListener(navigationClickListener);
		if (isConcise) {
			// Concise charts always use the series legend in their own footer. Non-concise charts
			// use it only when the "legend" property is set, and the metric legend otherwise.
			useSeriesLegend = true;
			conciseChartFooter = new ConciseChartFooter();
			setFooter(conciseChartFooter);
			removeInteractor(zoomer);

		} else {
			useSeriesLegend = componentProperties.getProperty("legend", false);
			addInteractor(zoomer);
		}
		addMouseListener(navigationClickListener);
		addMouseMotionListener(navigationClickListener);
		getChartArea().addMouseListener(navigationClickListener);
		getChartArea().addMouseMotionListener(navigationClickListener);

		// Before build no legend is installed.
		if (isBuilt) {
			setLegend(createLegend());
		}

	}

	/**
	 * Adds the interactor unless it is already on the chart.
	 */
	public void addInteractor(IlvChartInteractor interactor) {
		IlvChartInteractor[] interactors = getInteractors();
		if (null != interactors) {
			for (IlvChartInteractor curr : interactors) {
				if (curr.equals(interactor)) {
					return;
				}
			}
		}
		super.addInteractor(interactor);
	}

	/**
	 * Removes the interactor only if it is on the chart.
	 */
	public void removeInteractor(IlvChartInteractor interactor) {
		IlvChartInteractor[] interactors = getInteractors();
		if (null != interactors) {
			for (IlvChartInteractor curr : interactors) {
				if (curr.equals(interactor)) {
					super.removeInteractor(interactor);
					return;
				}
			}
		}
	}

	/**
	 * Removes the series corresponding to the keys from the dataSource for this metric
	 * 
	 * @param seriesKeys -
	 *            the unique keys for the series to be removed
	 * @param metric -
	 *            the metric tied to the series to be removed
	 */
	public void removeSeries(List<EntityKey> seriesKeys, Metric metric) {
		// Remove a series key from the entity set unless it still has more than one trend
		for (Iterator<EntityKey> removedKeyIterator = seriesKeys.iterator(); removedKeyIterator.hasNext();) {
			EntityKey nextKey = removedKeyIterator.next();
			if (!hasMultipleTrendsForSeriesKey(nextKey)) {
				entitySet.remove(nextKey);
			}
		}

		IlvDefaultDataSource dataSource = dataSourceMap.get(metric);
		if (dataSource != null) {
			IlvDataSet[] dataSetArray = dataSource.getDataSets();
			EntityKey instanceTreeTrendKey = null;
			// Remove the data sets iterating backwards to avoid array index
			// out of bounds exception.
			for (int index = dataSetArray.length - 1; index >= 0; index--) {
				DataSet dataSet = (DataSet) dataSetArray[index];

				// We delay removing instance tree data until after the parent
				// trend has been removed.
				if ((instanceTreeTrendKey == null) && (dataSet instanceof InstanceTreeDataSet)) {
					instanceTreeTrendKey = dataSet.getTrendKey();
				} else if (dataSet instanceof TrendDataSet) {
					Metric trendMetric = dataSet.getMetric();
					EntityKey trendKey = dataSet.getTrendKey();
					// Only this metric's sets for the given keys are removed; the same key on
					// another metric sharing this source stays.
					if (trendMetric.equals(metric) && seriesKeys.contains(trendKey)) {
						dataSource.setDataSet(index, null);
					}
				}
			}

			// Instance tree sets are removed only when no remaining trend for the same key has an
			// instance tree metric, so they go with the last trend they belong to.
			if (instanceTreeTrendKey != null) {
				dataSetArray = dataSource.getDataSets();
				boolean removeInstanceTreeDataSets = true;
				for (int index = 0; index < dataSetArray.length; index++) {
					DataSet dataSet = (DataSet) dataSetArray[index];

					if ((dataSet instanceof TrendDataSet) &&
							instanceTreeTrendKey.equals(dataSet.getTrendKey()) &&
							InstanceTreeDataSet.isInstanceTreeMetric(dataSet.getMetric())) {
						removeInstanceTreeDataSets = false;
						break;
					}
				}
				if (removeInstanceTreeDataSets) {
					// Remove the instance tree data sets
					for (int index = dataSetArray.length - 1; index >= 0; index--) {
						IlvDataSet dataSet = dataSetArray[index];
						if (dataSet instanceof InstanceTreeDataSet) {
							dataSource.setDataSet(index, null);
						}
					}
				}

			}

			// Once no valid trend is left, the axis stays visible but loses its ticks and labels.
			if (isEmptyDataSource(dataSource)) {
				if (dataSource == dataSourceRight) {
					showYScale(RIGHT_Y_SCALE_INDEX, false);
				} else {
					showYScale(LEFT_Y_SCALE_INDEX, false);
				}
			}
		}

		/*
		 * If no data source has data left to graph, hide the x scale, the grids and the scroll bar.
		 */
		if (isEmptyDataSource(dataSourceLeft) && isEmptyDataSource(dataSourceRight)) {
			setXScaleVisible(false);
			setXGridVisible(false);
			setYGridVisible(false);
			if (scrollBar != null) {
				if (null == conciseChartFooter) {
					setFooter(null);
					repaint();
				} else {
					conciseChartFooter.attachScrollBar(null);
				}
			}
		}

		// Concise charts rebuild the series legend after each removal; non-concise legends are
		// rebuilt by addMetric and removeMetric.
		if (isConcise) {
			legend.rebuild();
		}
		scaleYAxes();
	}

	/**
	 * Counts only TrendDataSets with valid data, so a source holding only instance tree sets, or
	 * trends without valid data, is empty.
	 */
	private boolean isEmptyDataSource(IlvDataSource dataSource) {
		IlvDataSet[] dataSetArray = dataSource.getDataSets();
		boolean isEmpty = true;
		for (int i = 0; i < dataSetArray.length; i++) {
			if ((dataSetArray[i] instanceof TrendDataSet) && ((TrendDataSet) dataSetArray[i]).hasValidData()) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	/**
	 * Counts matching TrendDataSets over every entry of dataSourceMap and stops at the second.
	 */
	private boolean hasMultipleTrendsForSeriesKey(EntityKey key) {
		int count = 0;
		for (IlvDefaultDataSource nextDataSource : dataSourceMap.values()) {
			IlvDataSet[] dataSetArray = nextDataSource.getDataSets();
			for (IlvDataSet dataSet : dataSetArray) {
				if ((dataSet instanceof TrendDataSet) && ((TrendDataSet) dataSet).getTrendKey().equals(key)) {
					if (++count > 1) {
						return true;
					}

				}
			}
		}
		return false;
	}

	/**
	 * Adds the trend to appropriate renderer and data source. An existing data set with the same trend key and metric
	 * is replaced.
	 * 
	 * @param trend -
	 *            the trendData to add to the chart
	 * @param summaryKey -
	 *            the entity for the series
	 * 
	 * @throws IllegalStateException
	 *             if the chart view has not been initialized as in or out of concise representation
	 */
	public void addSeries(Trend trend, EntityKey summaryKey) {
		if (isConcise == null) {
			throw new IllegalStateException(
					"Illegal addition of a series to a chart which has not been designated as concise or non-concise");
		}

		boolean trendHasValidData = false;
		targetZoomGranularity = trend.getZoomGranularity();

		Metric trendMetric = trend.getMetric();
		// setAxesLabels throws unless addMetric has mapped this metric to a data source, so
		// addMetric must come first.
		setAxesLabels(trendMetric);

		// keep a running total of entities in order to stop adding to this view
		EntityKey trendKey = trend.getUniqueKey();
		entitySet.add(trendKey);

		// Associate this new trend with the appropriate dataSource
		IlvDefaultDataSource dataSource = dataSourceMap.get(trendMetric);
		if (dataSource != null) {
			int trendIndex = -1;

			// Looks for an existing set with the same trend key and metric to replace.
			IlvDataSet[] dataSetArray = dataSource.getDataSets();
			for (int index = 0; index < dataSetArray.length; index++) {
				DataSet dataSet = (DataSet) dataSetArray[index];
				if ((dataSet instanceof TrendDataSet) &&
						dataSet.getTrendKey().equals(trendKey) &&
						dataSet.getMetric().equals(trend.getMetric())) {
					trendIndex = index;
					break;
				}
			}

			// in stacked series we must display all series, so we need to make
			// sure to limit the range of the
			// common x axis, leaving out data where the series do not overlap
			IlvDataInterval minMax = getCommonSeriesDataRange(trend, trendIndex);

			// get the epoch of the range with which the trend is dealing.
			long offset = featureState.getOffset();
			TrendDataSet newTrendDataSet = new TrendDataSet(trend, offset, chartType, minMax);

			// If the series has no valid data, its axis should
			// remain hidden, labels too.
			trendHasValidData = newTrendDataSet.hasValidData();

			// The axis renderer is rebuilt, bound to the source, before the set is added or
			// replaced.
			if (dataSourceLeft == dataSource) {
				rendererLeft = setupAxis(trendHasValidData, rendererLeft, dataSourceLeft, LEFT_Y_SCALE_INDEX);
			} else {
				rendererRight = setupAxis(trendHasValidData, rendererRight, dataSourceRight, RIGHT_Y_SCALE_INDEX);
			}

			if (trendIndex < 0) {
				dataSource.addDataSet(newTrendDataSet);
			} else {
				// Replace the existing data set for this trend.
				TrendDataSet oldDataSet = (TrendDataSet) dataSource.getDataSet(trendIndex);
				oldDataSet.dispose();
				dataSource.setDataSet(trendIndex, newTrendDataSet);
			}

			// The x data range is recomputed from every trend after the change.
			setDataRange();
			// When this is the source's only data set and a threshold item is set, the threshold
			// is displayed again so the line follows the new trend.
			if (1 == dataSource.getDataSetCount()) {
				if (null != thresholdMetricItem) {
					displayThreshold(thresholdMetricItem);
				}
			}
		}

		// X scale, grid setting
		if (trendHasValidData) {
			setXScaleVisible(true);
			setXGridVisible(true);
			setYGridVisible(true);

			// A scroll bar kept while no series had valid data is shown again once one does.
			if (scrollBar != null) {
				if (null == conciseChartFooter) {
					setFooter(scrollBar);
				} else {
					conciseChartFooter.attachScrollBar(scrollBar);
				}
			}
		}

		if (isConcise) {
			legend.rebuild();
		}
		if (conciseChartFooter != null) {
			conciseChartFooter.revalidate();
			conciseChartFooter.repaint();
		}
	}

	/**
	 * Resets the pan data for the given trend.
	 * 
	 * @param trend
	 * @param summaryKey
	 * @param panDirection -
	 *            left or right
	 */
	public void panSeries(Trend trend, EntityKey summaryKey, ChartControl.Pan panDirection) {
		// NONE is rejected; LEFT goes to panSeriesLeft and every other direction to
		// panSeriesRight.
		if (panDirection == ChartControl.Pan.NONE) {
			throw new IllegalStateException("Illegal attempt to pan without pan direction.");
		}
		if (panDirection == ChartControl.Pan.LEFT) {
			panSeriesLeft(trend, summaryKey);
		} else {
			panSeriesRight(trend, summaryKey);
		}
	}

	/**
	 * Only non-concise charts pan; others throw. Like addSeries, it replaces the trend's data set,
	 * but it uses the trend's own range as interval and keeps old points with x after the new
	 * set's x range. The new earlier span and the old later span then form one series. Example:
	 * new x range up to 500 and old points at 400, 600 and 700 keep 600 and 700.
	 */
	public void panSeriesLeft(Trend trend, EntityKey summaryKey) {
		if ((isConcise != null) && !isConcise) {
			boolean trendHasValidData = false;
			targetZoomGranularity = trend.getZoomGranularity();

			Metric trendMetric = trend.getMetric();
			setAxesLabels(trendMetric);

			// keep a running total of entities in order to stop adding to this
			// view
			EntityKey trendKey = trend.getUniqueKey();
			entitySet.add(trendKey);

			// Associate this new trend with the appropriate dataSource
			IlvDefaultDataSource dataSource = dataSourceMap.get(trendMetric);
			if (dataSource != null) {
				int trendIndex = -1;

				IlvDataSet[] dataSetArray = dataSource.getDataSets();
				for (int index = 0; index < dataSetArray.length; index++) {
					DataSet dataSet = (DataSet) dataSetArray[index];
					if ((dataSet instanceof TrendDataSet) &&
							dataSet.getTrendKey().equals(trendKey) &&
							dataSet.getMetric().equals(trend.getMetric())) {
						trendIndex = index;
						break;
					}
				}

				// get the epoch of the range with which the trend is dealing.
				long offset = featureState.getOffset();
				IlvDataInterval dl = new IlvDataInterval(trend.getStartTime(), trend.getEndTime());
				TrendDataSet newTrendDataSet = new TrendDataSet(trend, offset, chartType, dl);

				// If the series has no valid data, its axis should
				// remain hidden, labels too.
				trendHasValidData = newTrendDataSet.hasValidData();

				if (dataSourceLeft == dataSource) {
					rendererLeft = setupAxis(trendHasValidData, rendererLeft, dataSourceLeft, LEFT_Y_SCALE_INDEX);
				} else {
					rendererRight = setupAxis(trendHasValidData, rendererRight, dataSourceRight, RIGHT_Y_SCALE_INDEX);
				}

				if (trendIndex < 0) {
					dataSource.addDataSet(newTrendDataSet);
				} else {
					// Keep the old points that lie after the new range.
					TrendDataSet oldDataSet = (TrendDataSet) dataSource.getDataSet(trendIndex);
					for (int p = 0; p < oldDataSet.getDataCount(); p++) {
						double oldX = oldDataSet.getXData(p);
						if (oldX > newTrendDataSet.getXRange().getMax()) {
							double oldY = oldDataSet.getYData(p);
							newTrendDataSet.addData(oldX, oldY);
						}
					}
					oldDataSet.dispose();
					dataSource.setDataSet(trendIndex, newTrendDataSet);
				}

				setDataRange();

			}

			// X scale, grid settings
			if (trendHasValidData) {
				setXScaleVisible(true);
				setXGridVisible(true);
				setYGridVisible(true);
			}
		} else {
			throw new IllegalStateException("Illegal pan: " + trend.getData().getDisplayName());
		}
	}

	/**
	 * Mirrors panSeriesLeft, but throws only when concise mode is undecided, and merges the other
	 * way. Old points with x before the new set's x range come first, then the new set's points,
	 * and the combined arrays replace the new set's data. Example: new x range from 500 and old
	 * points at 300, 400 and 600 keep 300 and 400 ahead of the new points.
	 */
	public void panSeriesRight(Trend trend, EntityKey summaryKey) {
		if (isConcise == null) {
			throw new IllegalStateException(
					"Illegal addition of a series to a chart which has not been designated as concise or non-concise");
		}

		boolean trendHasValidData = false;
		targetZoomGranularity = trend.getZoomGranularity();

		Metric trendMetric = trend.getMetric();
		setAxesLabels(trendMetric);

		// keep a running total of entities in order to stop adding to this view
		EntityKey trendKey = trend.getUniqueKey();
		entitySet.add(trendKey);

		// Associate this new trend with the appropriate dataSource
		IlvDefaultDataSource dataSource = dataSourceMap.get(trendMetric);
		if (dataSource != null) {
			int trendIndex = -1;

			IlvDataSet[] dataSetArray = dataSource.getDataSets();
			for (int index = 0; index < dataSetArray.length; index++) {
				DataSet dataSet = (DataSet) dataSetArray[index];
				if ((dataSet instanceof TrendDataSet) &&
						dataSet.getTrendKey().equals(trendKey) &&
						dataSet.getMetric().equals(trend.getMetric())) {
					trendIndex = index;
					break;
				}
			}

			// get the epoch of the range with which the trend is dealing.
			long offset = featureState.getOffset();
			IlvDataInterval dl = new IlvDataInterval(trend.getStartTime(), trend.getEndTime());
			TrendDataSet newTrendDataSet = new TrendDataSet(trend, offset, chartType, dl);

			// If the series has no valid data, its axis should
			// remain hidden, labels too.
			trendHasValidData = newTrendDataSet.hasValidData();

			if (dataSourceLeft == dataSource) {
				rendererLeft = setupAxis(trendHasValidData, rendererLeft, dataSourceLeft, LEFT_Y_SCALE_INDEX);
			} else {
				rendererRight = setupAxis(trendHasValidData, rendererRight, dataSourceRight, RIGHT_Y_SCALE_INDEX);
			}

			if (trendIndex < 0) {
				dataSource.addDataSet(newTrendDataSet);
			} else {
				// Keep the old points that lie before the new range.
				TrendDataSet oldDataSet = (TrendDataSet) dataSource.getDataSet(trendIndex);

				IlvDataPoints newPoints = new IlvDataPoints(0);
				for (int p = 0; p < oldDataSet.getDataCount(); p++) {
					double oldX = oldDataSet.getXData(p);
					if (oldX < newTrendDataSet.getXRange().getMin()) {
						double oldY = oldDataSet.getYData(p);
						newPoints.add(oldX, oldY);
					}
				}
				// The new set may hold no data; then only the kept old points remain.
				if (null != newTrendDataSet.getData()) {
					newPoints.add(newTrendDataSet.getData());
				}

				newTrendDataSet.setData(newPoints.getXValues(), newPoints.getYValues(), newPoints.size());
				oldDataSet.dispose();
				dataSource.setDataSet(trendIndex, newTrendDataSet);
			}
			setDataRange();

		}

		// X scale, grid settings
		if (trendHasValidData) {
			setXScaleVisible(true);
			setXGridVisible(true);
			setYGridVisible(true);
		}
	}

	/**
	 * Spans the x data range over the start and end times of every trend on both sources. The
	 * offset is subtracted at the end to give axis units. Example: trends from 2000 to 5000 and
	 * 3000 to 8000 with offset 1000 give an axis data range of 1000 to 7000.
	 */
	private void setDataRange() {
		double newDataMin = Double.MAX_VALUE;
		double newDataMax = Double.MIN_VALUE;

		for (IlvDataSource dataSource : new IlvDataSource[] { dataSourceLeft, dataSourceRight }) {
			for (Iterator iterator = dataSource.getDataSetIterator(); iterator.hasNext();) {
				IlvDataSet nextDataSet = (IlvDataSet) iterator.next();
				if (nextDataSet instanceof TrendDataSet) {
					Trend trend = ((TrendDataSet) nextDataSet).getTrend();
					newDataMax = Math.max(newDataMax, trend.getEndTime());
					newDataMin = Math.min(newDataMin, trend.getStartTime());
				}
			}
		}

		// The case for using the visible interval times instead is if we are
		// zoomed to a time (possibly where no samples exists) and we are
		// starting to push entities into the graph properly. In that case
		// we want to use the visible interval time for the starting time
		// of the series.
		boolean resetBar = false;
		if (featureState.isZoomed()) {
			if (((getXAxis().getVisibleMin()) + featureState.getOffset()) < newDataMin) {
				newDataMin = getXAxis().getVisibleMin() + featureState.getOffset();
				resetBar = true;
			}
			if (((getXAxis().getVisibleMax()) + featureState.getOffset()) > newDataMax) {
				newDataMax = getXAxis().getVisibleMax() + featureState.getOffset();
				resetBar = true;
			}
			// When zoomed and the visible range already lies inside the trends, a scroll bar is
			// attached if the visible range is shorter than the data range and none exists yet.
			// These reads use the axis ranges from before the update below.
			if (!resetBar) {
				IlvDataInterval visiRange = getXAxis().getVisibleRange();
				IlvDataInterval dataRange = getXAxis().getDataRange();
				double dMax = dataRange.getMax() - dataRange.getMin();
				double vMin = visiRange.getMin() - dataRange.getMin();
				double vLength = visiRange.getMax() - visiRange.getMin();
				if ((vLength < dMax) && (scrollBar == null)) {
					attachScrollBar(vMin, vLength, dMax);
				}
			}
		}

		if (newDataMax < newDataMin) {
			Loggers.USER_INTERFACE.warning("Server returned series end:" + newDataMax + " less than begin: "
					+ newDataMin);
		}

		/*
		 * Times below 1000 ms are not real dates; fall back to the visible range, the current time or the series end.
		 */
		if (newDataMax < 1000.0) {
			Loggers.USER_INTERFACE.warning("Server returned series end:" + newDataMax + " ms, absolute");
			if (((getXAxis().getVisibleMax()) + featureState.getOffset()) > 1000.0) {
				newDataMax = getXAxis().getVisibleMax() + featureState.getOffset();
			} else {
				newDataMax = System.currentTimeMillis();
			}
		}
		if (newDataMin < 1000.0) {
			Loggers.USER_INTERFACE.warning("Server returned series begin:" + newDataMin + " ms, absolute");
			if (((getXAxis().getVisibleMin()) + featureState.getOffset()) > 1000.0) {
				newDataMin = getXAxis().getVisibleMin() + featureState.getOffset();
			} else {
				newDataMin = newDataMax;
			}
		}

		getXAxis().setDataMin(newDataMin - featureState.getOffset());
		getXAxis().setDataMax(newDataMax - featureState.getOffset());

		// Without zoom, a granularity longer than 300000 and more than 2% shorter than the data
		// span shows only its last duration. Example: duration 600000 and data from 1000000 to
		// 1700000 (span 700000, above 612000) zoom to 1100000 through 1700000.
		IGranularityData gran = featureState.getGranularity();
		if (gran != null) {
			long duration = gran.getDuration();
			if ((duration > 300000L) && !featureState.isZoomed()
					&& ((duration * 1.02) < (newDataMax - newDataMin))) {
				long start = (long) newDataMax - duration;
				long end = (long) newDataMax;
				setZoom(start, end);

			}
			// If the data range was widened to the visible range, the scroll bar is resized or
			// dropped to match.
			if (resetBar) {
				resetScrollBar();
			}
		} else {
			// A chart with data must have a granularity; when this throws, the x range has already
			// been updated.
			throw new IllegalStateException("Chart has data but no granularity.");
		}

	}

	/**
	 * Line charts get an interval from Double.MIN_VALUE to Double.MAX_VALUE. A stacked area chart
	 * intersects the new trend's span with every other trend on the left source, skipping the set
	 * being replaced. Example: new trend 100 to 500 and another trend 200 to 600 give 200 to 500.
	 */
	private IlvDataInterval getCommonSeriesDataRange(Trend trend, int trendIndex) {
		IlvDataInterval minMax = new IlvDataInterval(Double.MIN_VALUE, Double.MAX_VALUE);
		if (chartType != Type.STACKED_AREA) {
			return minMax;
		}
		IlvDataSet[] dataSets = dataSourceLeft.getDataSets();
		double trendMin = trend.getStartTime();
		double trendMax = trend.getEndTime();
		for (int i = 0; i < dataSets.length; i++) {
			if (i != trendIndex) {
				IlvDataSet nextDataSet = dataSets[i];
				if (nextDataSet instanceof TrendDataSet) {
					Trend nextTrend = ((TrendDataSet) nextDataSet).getTrend();
					trendMin = Math.max(trendMin, nextTrend.getStartTime());
					trendMax = Math.min(trendMax, nextTrend.getEndTime());
				}
			}
		}
		minMax.setMin(trendMin);
		minMax.setMax(trendMax);
		return minMax;
	}

	/**
	 * Sets the labels of the y axis of the graph to be the metric units value.
	 * 
	 * @param metric -
	 *            the metric to label on the axis
	 * @throws IllegalStateException
	 *             of metric does not appear in either dataSourceLeft or dataSourceRight
	 */
	private void setAxesLabels(Metric metric) {
		IlvDefaultDataSource dataSource = dataSourceMap.get(metric);
		int axesIndex;
		if (dataSource == dataSourceLeft) {
			axesIndex = LEFT_Y_SCALE_INDEX;
		} else if (dataSource == dataSourceRight) {
			axesIndex = RIGHT_Y_SCALE_INDEX;
		} else {
			throw new IllegalStateException("Unrecognized data source for metric: " + formatting.getMetricLabel(metric));
		}

		// The anonymous format captures this metric, so the last metric labeled on an axis decides
		// that axis's tick text until the next call.
		getYScale(axesIndex).setLabelFormat(new IlvValueFormat() {
			public String formatValue(double value) {
				return setFormatting(value, metric, axesIndex);
			}

		});
	}

	/**
	 * Case-sensitive prefix test: "HeapUsed" matches, "UsedHeap" does not.
	 */
	private boolean isHeapMetric(Metric metric) {
		return metric.getName().indexOf(HEAP_DESC_SUBSTRING) == 0;
	}

	/**
	 * Returns true iff the two passed metrics given can appear on the same chart axis.
	 * <p>
	 * Two metrics may share an axis if they have the same name <em>or</em> are both Heap metrics, and have the same
	 * non-null units.
	 * 
	 * @param firstMetric,
	 *            secondMetric - the Metric to test for compatibility
	 * @return - true iff these metrics should share an axis
	 */
	public boolean metricsAreAxisCompatible(Metric firstMetric, Metric secondMetric) {
		boolean descriptionsMatch = ((firstMetric.getName().equals(secondMetric.getName())) ||
				(isHeapMetric(firstMetric) && isHeapMetric(secondMetric)));

		if (descriptionsMatch && (firstMetric.getUnits() != null) &&
				firstMetric.getUnits().equals(secondMetric.getUnits())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ticks are formatted against the axis's current data range, so the formatting can follow its
	 * span. If that range starts below zero, the axis data minimum is raised to zero and this tick
	 * shows the raw number.
	 */
	private String setFormatting(double value, Metric metric, int scaleIndex) {
		IlvDataInterval range = getYAxis(scaleIndex).getDataRange();
		double min = range.getMin();
		double max = range.getMax();
		if (min < 0) {
			getYAxis(scaleIndex).setDataMin(0.0);
			return String.valueOf(value);
		}
		return formatting.formatValue(value, metric, true, min, max);

	}

	/*
	 * @see IlvChart#createLegend()
	 */

	protected IlvLegend createLegend() {
		// The legend built here is kept in the legend field, which addMetric, removeMetric and the
		// series methods rebuild.
		if (useSeriesLegend) {
			legend = new SeriesLegend(this, PLAIN_FONT, componentProperties.getExcludedList(), navigationClickListener);

		} else {
			legend = new MetricLegend(this, PLAIN_FONT, iconMap, formatting, metricLegendMenu, resourceManager);
		}
		return legend;
	}

	public AbstractLegend getActualLegend() {
		return this.legend;
	}

	/**
	 * The series legend goes into the concise footer, so it needs conciseChartFooter; the metric
	 * legend is added below the chart.
	 */
	public void setLegend(IlvLegend aLegend) {
		if (useSeriesLegend) {
			conciseChartFooter.setLegend(aLegend);
		} else {
			addLegend(aLegend, "South_Bottom");
		}

	}

	/**
	 * Renders the selected trend prominently.
	 */
	public void setSelectionDisplay(EntityKey seriesKey) {
		if ((isConcise != null) && !isConcise) {
			// Only non-concise charts show a selection. Both sources are restyled, the y axes
			// rescaled, and the threshold marker moved to the new series' color. Line and marker
			// are hidden when featureState reports the series is not on the graph.
			selectedSeriesKey = seriesKey;
			setSelectionForDataSource(dataSourceLeft, rendererLeft, seriesKey, IlvMarkerFactory.getCircleMarker());
			setSelectionForDataSource(dataSourceRight, rendererRight, seriesKey, IlvMarkerFactory.getSquareMarker());
			scaleYAxes();

			if (thresholdMetricItem != null) {
				if (featureState.isOnGraph(seriesKey)) {
					thresholdMetricItem.addThreshold(colorMap.getColor(selectedSeriesKey));
					activateThresholdLine(thresholdMetricItem.getMetric());
				} else {
					removeThresholdLine();
					thresholdMetricItem.removeThreshold();
				}
				thresholdMetricItem.repaint();

			}
		}
	}

	/**
	 * Prep the passed data source's TrendDataSets for rendering and add them to the dataSource.
	 * 
	 * @param dataSource
	 * @param renderer
	 * @param seriesKey
	 *            - the key for the selected series we wish to emphasize in rendering.
	 * @param pointMarker -
	 *            the point marker to be used to render point markers for this dataSource
	 */
	private void setSelectionForDataSource(IlvDefaultDataSource dataSource, IlvPolylineChartRenderer renderer,
			EntityKey seriesKey, IlvMarker pointMarker) {

		List<TrendDataSet> selected = new ArrayList<TrendDataSet>();
		if (isConcise) {
			throw new IllegalStateException("Illegal attempt to represent selection on a concise chart.");
		}

		// Remove any instance tree data if we need to add it back later.
		IlvDataSet[] origDataSetArray = dataSource.getDataSets();
		for (int index = origDataSetArray.length - 1; index >= 0; index--) {
			if (origDataSetArray[index] instanceof InstanceTreeDataSet) {
				dataSource.setDataSet(index, null);
			}
		}

		IlvDataSet[] trendDataSetArray = dataSource.getDataSets();
		// Line charts detach every remaining set here and re-add them below, unselected ones first
		// in reverse order. Each re-added set needs its polyline styled again.
		if (chartType == Type.LINE) {
			for (int index = trendDataSetArray.length - 1; index >= 0; index--) {
				dataSource.setDataSet(index, null); // remove ALL data sets
			}
		}

		List<InstanceTreeDataSet> instanceTreeDataSets = null;

		// update all trends in this dataSource so the trend matching the
		// seriesKey remains drawn after all others.
		for (int index = trendDataSetArray.length - 1; index >= 0; index--) {
			// The cast relies on only TrendDataSets being left after the instance tree sets were
			// removed above.
			TrendDataSet trendDataSet = (TrendDataSet) trendDataSetArray[index];
			boolean isSelected = trendDataSet.getTrendKey().equals(seriesKey);
			if (chartType == Type.LINE) {
				if (isSelected) {
					selected.add(trendDataSet);
				} else {
					dataSource.addDataSet(trendDataSet);
					configureRendererForDataSet(dataSource, trendDataSet, isSelected, renderer, pointMarker);
				}
				// The instance tree sets are rebuilt only once, from the first selected trend
				// whose metric has instance tree data.
				if (isSelected && (instanceTreeDataSets == null) && InstanceTreeDataSet.isInstanceTreeMetric(trendDataSet.getMetric())) {
					instanceTreeDataSets = InstanceTreeDataSet.createInstanceTreeDataSets(trendDataSet.getTrend(),
							featureState.getOffset());
				}
			} else {
				// Stacked area charts keep the order and only restyle. Each area takes its series
				// color, and the selected one is filled with its color's pattern from
				// getPatternForColor.
				IlvSinglePolylineRenderer r = renderer.getPolyline(index);
				Color seriesColor = getColorForDataSet(trendDataSet);
				IlvPattern pattern = getPatternForColor(seriesColor);
				IlvStyle style = new IlvStyle(seriesColor, seriesColor);
				if (trendDataSet.getTrendKey().equals(seriesKey)) {
					r.setStyle(style.setFillPaint(pattern));
				} else {
					r.setStyle(style);
				}
			}
		}
		// Selected trends are added last so they draw over the others, with the thick selected
		// stroke.
		if (selected.size() > 0) {
				for (TrendDataSet set : selected) {
						dataSource.addDataSet(set);
						configureRendererForDataSet(dataSource, set, true, renderer, pointMarker);
				}
		}

		if ((instanceTreeDataSets != null) && !instanceTreeDataSets.isEmpty()) {
			// The x data maximum is pushed out when instance tree data ends after it, so those
			// markers stay inside the data range.
			double dataMax = getXAxis().getDataMax();
			for (InstanceTreeDataSet instanceTreeDataSet : instanceTreeDataSets) {
				if (instanceTreeDataSet.getEndTimeInMillis() > dataMax) {
					dataMax = instanceTreeDataSet.getEndTimeInMillis();
				}
			}
			if (dataMax > getXAxis().getDataMax()) {
				getXAxis().setDataMax(dataMax);
			}
			for (InstanceTreeDataSet instanceTreeDataSet : instanceTreeDataSets) {
				dataSource.addDataSet(instanceTreeDataSet);
						boolean isSelected = true;
				configureRendererForDataSet(dataSource, instanceTreeDataSet, isSelected, renderer, pointMarker);
			}
		}

	}

	private Color getColorForDataSet(DataSet dataSet) {
		EntityKey trendKey = dataSet.getTrendKey();
		return colorMap.getColor(trendKey);
	}

	/**
	 * Dark colors, whose red, green and blue sum to less than 500, get a pattern with light gray;
	 * lighter ones get dark gray. Example: pure red sums to 255 and gets light gray, while (200,
	 * 200, 200) sums to 600 and gets dark gray. Each color's pattern is built once and cached.
	 */
	private static IlvPattern getPatternForColor(Color seriesColor) {
		IlvPattern pattern = colorToPatternMap.get(seriesColor);
		if (null == pattern) {
			int rgb = seriesColor.getRed() + seriesColor.getGreen() + seriesColor.getBlue();
			if (rgb < 500) {
				pattern = new IlvPattern(13, Color.LIGHT_GRAY, seriesColor);
			} else {
				pattern = new IlvPattern(13, Color.DARK_GRAY, seriesColor);
			}
			colorToPatternMap.put(seriesColor, pattern);
		}
		return pattern;
	}

	/**
	 * The metric's dash pattern, assigned on first use, gives a dashed stroke when it is non-empty
	 * and a solid stroke of the same width when empty.
	 */
	public Stroke getStrokeForDataSet(float linewidth, TrendDataSet trendDataSet) {

		Metric metric = trendDataSet.getMetric();
		DashPatternWrapper dashPattern = findIconForMetric(metric);
		BasicStroke stroke;
		if (dashPattern.getPattern().length > 0) {

			// Dashed stroke if the pattern is not solid
			stroke = new BasicStroke(linewidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, dashPattern
					.getPattern(), 0);
		} else {
			stroke = new BasicStroke(linewidth);
		}
		return stroke;
	}

	/**
	 * Maps a new metric to an axis and sets its legend icon and axis title. The first metric
	 * always takes the left source. In a line chart, an unmapped metric shares the axis of the
	 * first compatible metric, else takes the source not in use, and throws when both are used.
	 * Stacked area charts map only their first metric, and every metric gets the layers icon. It
	 * needs setInConciseView first.
	 */
	public void addMetric(Metric metric) {
		String metricNameResourcePrefix = isHeapMetric(metric) ? METRIC_NAME_AXIS_LABEL_PFX
				: "metric.name.label.";

		String axisTitle = formatting.getMetricLabel(metric, metricNameResourcePrefix, VALUE_AXIS_KEY);
		DashPatternWrapper dashPattern = findIconForMetric(metric);
		if (dataSourceMap.isEmpty()) {
			dataSourceMap.put(metric, dataSourceLeft);
			setYScaleTitle(axisTitle);
			setYScaleTitleRotation(270);
			// The axis is shown with its title, but without ticks or labels until a series with
			// valid data arrives.
			showYScale(LEFT_Y_SCALE_INDEX, false);
			iconMap.put(metric, new DashIcon(dashPattern.getPattern(), true));
		} else if ((chartType == Type.LINE) && (dataSourceMap.get(metric) == null)) {
			boolean matchedAxis = false;
			for (Map.Entry metricEntry : dataSourceMap.entrySet()) {
				Metric mapMetric = (Metric) metricEntry.getKey();
				if (metricsAreAxisCompatible(metric, mapMetric)) {
					dataSourceMap.put(metric, (IlvDefaultDataSource) metricEntry.getValue());
					// The second DashIcon argument is true exactly when the metric uses the left
					// source.
					iconMap.put(metric, new DashIcon(dashPattern.getPattern(), dataSourceLeft == metricEntry.getValue()));
					matchedAxis = true;
					break;
				}
			}

			if (!matchedAxis) {
				Set dataSourceSet = new HashSet(dataSourceMap.values());
				// Here no mapped metric is compatible, so exactly one source may be in use; two
				// sources in use mean both axes are taken.
				if (dataSourceSet.size() != 1) {
					throw new IllegalStateException("Unexpected number of data sources: " + dataSourceSet.size()
							+ ": " + dataSourceSet);
				}
				IlvDefaultDataSource inUseDataSource = (IlvDefaultDataSource) dataSourceSet.iterator().next();

				int scaleIndex;
				if (inUseDataSource == dataSourceLeft) {
					dataSourceMap.put(metric, dataSourceRight);
					iconMap.put(metric, new DashIcon(dashPattern.getPattern(), false));
					scaleIndex = RIGHT_Y_SCALE_INDEX;
				} else if (inUseDataSource == dataSourceRight) {
					dataSourceMap.put(metric, dataSourceLeft);
					iconMap.put(metric, new DashIcon(dashPattern.getPattern(), true));
					scaleIndex = LEFT_Y_SCALE_INDEX;
				} else {
					throw new IllegalStateException("Unrecognized data source in dataSourceMap.");
				}

				IlvScale scale = getYScale(scaleIndex);
				// Start the newly used axis with the data range [0, 1].
				scale.getAxis().setDataRange(0.0, 1.0);
				scale.setTitle(axisTitle);
				scale.setTitleRotation(270);
				showYScale(scaleIndex, false);
				hasAvailableAxis = false;
			}
		}
		if (chartType == Type.STACKED_AREA) {
			iconMap.put(metric, Icons.LAYERS);
		}

		if (!isConcise) {
			legend.rebuild();
		}

		buildTitle();
	}

	/**
	 * Removes a metric from this chart. Attempting to remove a metric whose trends have not all been removed generates
	 * an IllegalStateException.
	 * 
	 * @throws IllegalStateException
	 */
	public void removeMetric(Metric metric) {
		IlvDefaultDataSource dataSource = dataSourceMap.get(metric);

		if ((dataSource != null) && (dataSource.getDataSetCount() > 0)) {
			IlvDataSet[] dataSetArray = dataSource.getDataSets();
			for (int index = 0; index < dataSetArray.length; index++) {
				DataSet ds = (DataSet) dataSetArray[index];
				if (ds.getMetric() != null) {
					if (ds.getMetric().equals(metric)) {
						if (ds instanceof TrendDataSet) {
							throw new IllegalStateException(
									"Attempting to remove the metric " + metric.toString() +
											" from the chart before all trends for that metric have been removed");
						}
					}
				}
			}
		}

		dataSourceMap.remove(metric);
		iconMap.remove(metric);
		dashMap.remove(metric);

		// An axis no metric maps to any more hides its scale and makes an axis available again for
		// hasAvailableAxis.
		boolean leftAxisEmpty = true;
		boolean rightAxisEmpty = true;
		for (IlvDefaultDataSource ds : dataSourceMap.values()) {
			if (dataSourceLeft == ds) {
				leftAxisEmpty = false;
			} else {
				rightAxisEmpty = false;
			}
		}
		if (leftAxisEmpty || rightAxisEmpty) {
			hasAvailableAxis = true;
			if (leftAxisEmpty) {
				getYScale(LEFT_Y_SCALE_INDEX).setVisible(false);
			}
			if (rightAxisEmpty) {
				getYScale(RIGHT_Y_SCALE_INDEX).setVisible(false);
			}
		}

		if (!isConcise) {
			legend.rebuild();
		}
		buildTitle();

	}

	/**
	 * Returns the metric's dash pattern. On first request it takes the next pattern DashPatterns
	 * offers, given those already in dashMap; removeMetric releases it again.
	 */
	private DashPatternWrapper findIconForMetric(Metric metric) {
		DashPatternWrapper dashPattern = dashMap.get(metric);
		if (dashPattern == null) {
			float[] dashes = DashPatterns.getNextAvailablePattern(dashMap);
			dashPattern = new DashPatternWrapper(dashes);
			dashMap.put(metric, dashPattern);
		}
		return dashPattern;
	}

	/**
	 * Styles the polyline the renderer draws for the set's index in the source; a set not in the
	 * source is left alone. Instance tree sets draw only type-specific markers, black-outlined
	 * with a gradient of the series color. Trend sets use the metric's dash stroke, thicker and
	 * with larger markers when selected.
	 */
	private void configureRendererForDataSet(IlvDataSource dataSource, DataSet dataSet, boolean isSelected,
			IlvPolylineChartRenderer renderer, IlvMarker pointMarker) {
		int index = dataSource.getDataSetIndex(dataSet);
		if (index > -1) {
			IlvSinglePolylineRenderer r = renderer.getPolyline(index);
			int markerSize;
			Color seriesColor = getColorForDataSet(dataSet);
			IlvStyle style;
			IlvStyle markerStyle;
			if (dataSet instanceof InstanceTreeDataSet) {
				style = new IlvStyle(ColorsAndBorders.TRANSPARENT);
				markerStyle = new IlvStyle(new BasicStroke(4.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL),
						Color.BLACK, IlvColor.getGradient(3, seriesColor));
				markerStyle = new IlvStyle.IntensityChange(INSTANCE_MARKER_INTENSITY_CHANGE).change(markerStyle);
				Metric.Type type = ((InstanceTreeDataSet) dataSet).getMetricType();
				pointMarker = InstanceTreeMarkerFactory.createInstanceTreeMarker(type);
				markerSize = INSTANCE_MARKER_SIZE;
			} else if (dataSet instanceof TrendDataSet) {
				TrendDataSet trendDataSet = (TrendDataSet) dataSet;
				markerStyle = new IlvStyle(Color.black, seriesColor);
				if (isSelected) {
					Stroke stroke = getStrokeForDataSet(SELECTED_LINE_THICKNESS, trendDataSet);
					style = new DiagnosticsPolylineStyle(stroke, seriesColor, true);
					markerSize = SELECTED_MARKER_SIZE;
				} else {
					Stroke stroke = getStrokeForDataSet(UNSELECTED_LINE_THICKNESS, trendDataSet);
					style = new DiagnosticsPolylineStyle(stroke, seriesColor, true);
					markerSize = UNSELECTED_MARKER_SIZE;
				}
			} else {
				throw new IllegalStateException("Unknown IlvDataSet type: " + dataSet);
			}
			r.setMarker(pointMarker);
			r.setStyle(style);
			r.setMarkerStyle(markerStyle);
			r.setMarkerSize(markerSize);
		}
	}

	/**
	 * The scale is made visible either way; the flag decides only ticks and labels.
	 */
	private void showYScale(int scaleIndex, boolean showTicksAndValues) {
		IlvScale scale = getYScale(scaleIndex);
		scale.setVisible(true);
		scale.setLabelVisible(showTicksAndValues);
		scale.setMajorTickVisible(showTicksAndValues);
		scale.setMinorTickVisible(showTicksAndValues);
	}

	public void addListener(Listener listener) {
		this.listenable.addListener(listener);
	}

	public void removeListener(Listener listener) {
		this.listenable.removeListener(listener);
	}

	/**
	 * Unbinds the scroll bar, clears the maps and the shared pattern cache, drops interactors and
	 * listeners, and stops listening to the feature state. It runs when the feature state reports
	 * DISPOSED.
	 */
	public void dispose() {
		if (scrollBar != null) {
			detachBoundedModel(scrollBar.getModel());
		}

		colorToPatternMap.clear();

		colorMap = null;
		dataSourceMap.clear();
		entitySet.clear();
		dashMap.clear();
		zoomer = null;
		iconMap.clear();

		cleanUpRenderersAndListeners();
		featureState.removeListener(featureStateListener);

		featureStateListener = null;

		IlvScalableFontManager fontManager = IlvScalableFontManager.getFontManager(this);
		fontManager.dispose();

	}

	/**
	 * Listeners are detached from the interactors before the interactors leave the chart.
	 * removeInteractor skips interactors the chart does not hold, so the null pick interactors of
	 * concise charts are skipped.
	 */
	private void cleanUpRenderersAndListeners() {

		if (null != legend) {
			legend.dispose();
			legend = null;
		}

		if (null != navigationClickListener) {
			removeMouseListener(navigationClickListener);
			getChartArea().removeMouseListener(navigationClickListener);
		}

		if (null != highlightInteractorLeft) {
			highlightInteractorLeft.removeChartInteractionListener(highlightListener);
		}
		if (null != highlightInteractorRight) {
			highlightInteractorRight.removeChartInteractionListener(highlightListener);
		}
		highlightListener = null;
		removeInteractor(highlightInteractorLeft);
		removeInteractor(highlightInteractorRight);
		highlightInteractorLeft = null;
		highlightInteractorRight = null;
		if (null != pickInteractorLeft) {
			pickInteractorLeft.removeChartInteractionListener(pickListener);
		}
		if (null != pickInteractorRight) {
			pickInteractorRight.removeChartInteractionListener(pickListener);
		}
		pickListener = null;
		removeInteractor(pickInteractorRight);
		removeInteractor(pickInteractorLeft);
		pickInteractorLeft = null;
		pickInteractorRight = null;

		getXAxis().removeAxisListener(axisListener);
		axisListener = null;

		rendererLeft = null;
		rendererRight = null;
	}

	private FeatureState.Listener createFeatureStateListener() {
		FeatureState.Listener listener = new FeatureState.Listener.Adapter() {
			public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
				if (FeatureState.Status.DISPOSED == newStatus) {
					DiagnosticsChart.this.dispose();
				}
			}
		};
		return listener;
	}

	/**
	 * Method used for testing.
	 * 
	 * @return the selectedSeriesKey
	 */
	@TestingMethod
	public EntityKey getSelectedSeriesKey() {
		return selectedSeriesKey;
	}

	/**
	 * Used for testing.
	 */
	@TestingMethod
	public void validateRenderers() {
		// Fails a JUnit assertion unless both renderers exist and each sits on its own axis index.
		Assert.assertNotNull("Left renderer is null", rendererLeft);
		Assert.assertEquals("Left renderer is not attached to left axis!", LEFT_Y_SCALE_INDEX, rendererLeft
				.getYAxisIdx());
		Assert.assertNotNull("Right renderer is null", rendererRight);
		Assert.assertEquals("Right renderer is not attached to right axis!", RIGHT_Y_SCALE_INDEX, rendererRight
				.getYAxisIdx());
	}

	/**
	 * Method used for testing.
	 * 
	 * @return the left data source
	 */

	@TestingMethod
	public IlvDataSource getDataSourceLeft() {
		return dataSourceLeft;
	}

	/**
	 * Method used for testing.
	 * 
	 * @return the right data source
	 */
	@TestingMethod
	public IlvDataSource getDataSourceRight() {
		return dataSourceRight;
	}

	/**
	 * DataSource map used for testing.
	 */
	@TestingMethod
	public Map<Metric, IlvDefaultDataSource> getDataSourceMap() {
		// Returns a copy, so a test cannot change the chart's mapping through it.
		return new HashMap<Metric, IlvDefaultDataSource>(dataSourceMap);
	}

	/**
	 * Reports the trend key of a picked TrendDataSet as a series selection; picks on other sets,
	 * such as instance tree markers, are ignored.
	 */
	class PickListener implements ChartInteractionListener {

		public void interactionPerformed(ChartInteractionEvent evt) {
			IlvDisplayPoint point = evt.getDisplayPoint();
			DataSet dataSet = (DataSet) point.getDataSet();

			if (dataSet instanceof TrendDataSet) {
				EntityKey trendKey = dataSet.getTrendKey();
				listenable.getInputListener().seriesSelected(trendKey);
			}

		}

	}

	/**
	 * Turns mouse presses, releases and clicks into viewClicked or viewDoubleClicked events. Each
	 * event carries the object under the highlight: an instance tree summary, a trend, or null. A
	 * drag suppresses the events that follow until the next press, so dragging does not count as a
	 * click.
	 */
	private class MouseClickListener extends MouseInputAdapter {

		private boolean supressEvents;

		public void mousePressed(MouseEvent e) {
			supressEvents = false;
			handle(e);
		}

		public void mouseReleased(MouseEvent e) {
			handle(e);
		}

		public void mouseClicked(MouseEvent e) {
			handle(e);
		}

		public void mouseDragged(MouseEvent e) {
			supressEvents = true;
		}

		private void handle(MouseEvent event) {
			if (supressEvents) {
				return;
			}

			Object selection = null;
			IlvDisplayPoint point = null;
			// The left highlight interactor wins; the right one is asked only when the left has no
			// point.
			if (highlightInteractorLeft != null) {
				point = highlightInteractorLeft.getHighlightedPoint();
			}
			if (null == point && highlightInteractorRight != null) {
				point = highlightInteractorRight.getHighlightedPoint();
			}
			if (null != point) {
				IlvDataSet dataSet = point.getDataSet();
				if (dataSet instanceof InstanceTreeDataSet) {
					InstanceTreeDataSet instanceTreeDataSet = (InstanceTreeDataSet) dataSet;
					selection = instanceTreeDataSet.getTreeSummary();
				} else if (dataSet instanceof TrendDataSet) {
					TrendDataSet trendDataSet = (TrendDataSet) dataSet;
					selection = trendDataSet.getTrend();
				} else {
					selection = null;
				}
			}

			// Force tooltips to go away.
			ToolTipManager.sharedInstance().setEnabled(false);
			ToolTipManager.sharedInstance().setEnabled(true);

			// Events with a click count of 1 go to viewClicked and those with 2 to
			// viewDoubleClicked; higher counts are dropped.
			if (1 == event.getClickCount()) {
				listenable.getInputListener().viewClicked(selection, event);
			} else if (2 == event.getClickCount()) {
				listenable.getInputListener().viewDoubleClicked(selection, event);
			}
		}
	};

}
