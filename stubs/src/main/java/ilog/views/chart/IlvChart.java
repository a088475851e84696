/*
 * Stand-in for the ILOG JViews Charts class of the same name (commercial chart library, not served by any
 * registry): a chart component holding axes with their scales and grids, renderers drawing data sources,
 * interactors, decorations, a header, a footer and a legend. Drawn with plain Java2D.
 */
package ilog.views.chart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ilog.views.chart.data.IlvDataSet;
import ilog.views.chart.data.IlvDataSource;
import ilog.views.chart.data.IlvDefaultDataSet;
import ilog.views.chart.renderer.IlvAreaChartRenderer;
import ilog.views.chart.renderer.IlvBarChartRenderer;
import ilog.views.chart.renderer.IlvPolylineChartRenderer;

public class IlvChart extends JComponent {

    /** Chart type: cartesian (x horizontal, y vertical). */
    public static final int CARTESIAN = 1;

    /** Rendering types used by {@link #setRenderingType(int)} and {@link #setDataSource}. */
    public static final int BAR = 0;
    public static final int AREA = 1;
    public static final int POLYLINE = 5;

    private final int type;
    private int renderingType = POLYLINE;
    private final Area chartArea;
    private final JPanel northPanel = new JPanel(new BorderLayout());
    private final JPanel southPanel = new JPanel(new BorderLayout());
    private JComponent header;
    private JComponent footer;
    private IlvLegend legend;
    private Paint backgroundPaint;
    private boolean antiAliasing;
    private boolean projectorReversed;

    private final IlvAxis xAxis = new IlvAxis();
    private final IlvScale xScale;
    private final IlvGrid xGrid = new IlvGrid();
    private boolean xGridVisible = true;
    private final List<IlvAxis> yAxes = new ArrayList<IlvAxis>();
    private final List<IlvScale> yScales = new ArrayList<IlvScale>();
    private final List<IlvGrid> yGrids = new ArrayList<IlvGrid>();
    private boolean yGridVisible = true;

    private final List<IlvChartRenderer> renderers = new ArrayList<IlvChartRenderer>();
    private final List<IlvChartInteractor> interactors = new ArrayList<IlvChartInteractor>();
    private final List<IlvChartDecoration> decorations = new ArrayList<IlvChartDecoration>();
    private final Map<BoundedRangeModel, ChangeListener> boundedModels = new HashMap<BoundedRangeModel, ChangeListener>();
    private boolean updatingRanges;

    public IlvChart() {
        this(CARTESIAN, false);
    }

    /**
     * @param type the chart type ({@link #CARTESIAN})
     * @param scalableFonts whether fonts follow the chart size through an {@link IlvScalableFontManager}
     */
    public IlvChart(int type, boolean scalableFonts) {
        this.type = type;
        setLayout(new BorderLayout());
        setOpaque(true);
        northPanel.setOpaque(false);
        southPanel.setOpaque(false);
        chartArea = new Area();
        xScale = new IlvScale(this, xAxis, true);
        addYAxis(true, true);
        add(northPanel, BorderLayout.NORTH);
        add(chartArea, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
        if (scalableFonts) {
            IlvScalableFontManager.getFontManager(this);
        }
    }

    public int getType() {
        return type;
    }

    // ---------------------------------------------------------------- axes, scales, grids

    public IlvAxis getXAxis() {
        return xAxis;
    }

    public IlvAxis getYAxis(int index) {
        return (index >= 0 && index < yAxes.size()) ? yAxes.get(index) : null;
    }

    public int getYAxisCount() {
        return yAxes.size();
    }

    /** Adds a y axis, with a scale and a grid when asked. */
    public void addYAxis(boolean withScale, boolean withGrid) {
        IlvAxis axis = new IlvAxis();
        yAxes.add(axis);
        yScales.add(withScale ? new IlvScale(this, axis, false) : null);
        yGrids.add(withGrid ? new IlvGrid() : null);
        chartArea.repaint();
    }

    public IlvScale getXScale() {
        return xScale;
    }

    public IlvScale getYScale(int index) {
        return (index >= 0 && index < yScales.size()) ? yScales.get(index) : null;
    }

    public IlvScale getScale(IlvAxis axis) {
        if (axis == xAxis) {
            return xScale;
        }
        int index = yAxes.indexOf(axis);
        return index >= 0 ? yScales.get(index) : null;
    }

    public void setXScaleVisible(boolean visible) {
        xScale.setVisible(visible);
    }

    public void setYScaleTitle(String title) {
        if (getYScale(0) != null) {
            getYScale(0).setTitle(title);
        }
    }

    public void setYScaleTitleRotation(int degrees) {
        if (getYScale(0) != null) {
            getYScale(0).setTitleRotation(degrees);
        }
    }

    public IlvGrid getXGrid() {
        return xGrid;
    }

    public IlvGrid getYGrid(int index) {
        return (index >= 0 && index < yGrids.size()) ? yGrids.get(index) : null;
    }

    public void setXGridVisible(boolean visible) {
        xGridVisible = visible;
        chartArea.repaint();
    }

    public void setYGridVisible(boolean visible) {
        yGridVisible = visible;
        chartArea.repaint();
    }

    public void setXAxisReversed(boolean reversed) {
        xAxis.setReversed(reversed);
        chartArea.repaint();
    }

    public void setYAxisReversed(boolean reversed) {
        for (IlvAxis axis : yAxes) {
            axis.setReversed(reversed);
        }
        chartArea.repaint();
    }

    public boolean isProjectorReversed() {
        return projectorReversed;
    }

    /** A reversed projector shows the x axis vertically and the y axes horizontally. */
    public void setProjectorReversed(boolean reversed) {
        this.projectorReversed = reversed;
        chartArea.repaint();
    }

    // ---------------------------------------------------------------- renderers and data

    public void addRenderer(IlvChartRenderer renderer) {
        addRenderer(renderer, 0);
    }

    public void addRenderer(IlvChartRenderer renderer, int yAxisIndex) {
        if (renderers.contains(renderer)) {
            return;
        }
        renderer.setYAxisIdx(yAxisIndex);
        renderer.setChart(this);
        renderers.add(renderer);
        rendererListChanged();
    }

    public void removeRenderer(IlvChartRenderer renderer) {
        if (renderers.remove(renderer)) {
            renderer.setChart(null);
            rendererListChanged();
        }
    }

    /** Replaces the renderer at <code>index</code> (or adds it at the end). */
    public void setRenderer(int index, IlvChartRenderer renderer) {
        if (index < renderers.size()) {
            IlvChartRenderer old = renderers.get(index);
            old.setChart(null);
            renderer.setYAxisIdx(old.getYAxisIdx());
            renderer.setChart(this);
            renderers.set(index, renderer);
            rendererListChanged();
        } else {
            addRenderer(renderer, 0);
        }
    }

    public IlvChartRenderer getRenderer(int index) {
        return (index >= 0 && index < renderers.size()) ? renderers.get(index) : null;
    }

    public List<IlvChartRenderer> getRenderers() {
        return new ArrayList<IlvChartRenderer>(renderers);
    }

    public Iterator getRendererIterator() {
        return new ArrayList<IlvChartRenderer>(renderers).iterator();
    }

    /** Called when renderers or their data sets come or go: the legend shows the items of the present ones. */
    void rendererListChanged() {
        if (legend != null) {
            legend.setChart(null);
            legend.setChart(this);
        }
        dataChanged();
    }

    public int getRenderingType() {
        return renderingType;
    }

    /** The kind of renderer made for {@link #setDataSource}; a first renderer of another kind is replaced. */
    public void setRenderingType(int renderingType) {
        this.renderingType = renderingType;
        if (!renderers.isEmpty()) {
            IlvChartRenderer old = renderers.get(0);
            IlvChartRenderer replacement = createRenderer(renderingType);
            if (replacement.getClass() != old.getClass()) {
                IlvDataSource source = old.getDataSource();
                old.setDataSource(new ilog.views.chart.data.IlvDefaultDataSource());
                setRenderer(0, replacement);
                replacement.setDataSource(source);
            }
        }
    }

    private static IlvChartRenderer createRenderer(int renderingType) {
        switch (renderingType) {
        case BAR:
            return new IlvBarChartRenderer();
        case AREA:
        case 3: // the memory strip chart's areas, drawn over one another
            return new IlvAreaChartRenderer();
        case 4: // the layer strip chart's areas, stacked
            IlvAreaChartRenderer stacked = new IlvAreaChartRenderer();
            stacked.setMode(IlvPolylineChartRenderer.STACKED);
            return stacked;
        default:
            return new IlvPolylineChartRenderer();
        }
    }

    /** The data source of the first renderer (one of the rendering type is made when there is none). */
    public IlvDataSource getDataSource() {
        if (renderers.isEmpty()) {
            addRenderer(createRenderer(renderingType), 0);
        }
        return renderers.get(0).getDataSource();
    }

    public void setDataSource(IlvDataSource source) {
        if (renderers.isEmpty()) {
            addRenderer(createRenderer(renderingType), 0);
        }
        renderers.get(0).setDataSource(source);
    }

    /** Called when shown data change: the automatic axis ranges are computed again. */
    void dataChanged() {
        updateAutoRanges();
        chartArea.repaint();
    }

    private void updateAutoRanges() {
        if (updatingRanges) {
            return;
        }
        updatingRanges = true;
        try {
            IlvDataInterval xRange = new IlvDataInterval();
            for (IlvChartRenderer renderer : renderers) {
                if (renderer.isViewable()) {
                    xRange.add(renderer.getXRange());
                }
            }
            if (xScale.isCategory() && !xRange.isEmpty()) {
                xRange.set(xRange.getMin() - 0.5, xRange.getMax() + 0.5);
            }
            xAxis.autoUpdate(xRange);
            for (int i = 0; i < yAxes.size(); i++) {
                IlvDataInterval yRange = new IlvDataInterval();
                for (IlvChartRenderer renderer : renderers) {
                    if (renderer.isViewable() && renderer.getYAxisIdx() == i) {
                        yRange.add(renderer.getYRange(null, null));
                    }
                }
                if (!yRange.isEmpty() && renderers.size() > 0 && renderers.get(0) instanceof IlvBarChartRenderer) {
                    yRange.add(0);
                }
                yAxes.get(i).autoUpdate(yRange);
            }
        } finally {
            updatingRanges = false;
        }
    }

    /** The label of the data point at <code>index</code> of the first data set that has labels. */
    String getCategoryLabel(int index) {
        for (IlvChartRenderer renderer : renderers) {
            for (IlvDataSet dataSet : renderer.getDataSource().getDataSets()) {
                if (dataSet instanceof IlvDefaultDataSet && index >= 0 && index < dataSet.getDataCount()) {
                    String label = ((IlvDefaultDataSet) dataSet).getDataLabel(index);
                    if (label != null) {
                        return label;
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- interactors and decorations

    public void addInteractor(IlvChartInteractor interactor) {
        if (!interactors.contains(interactor)) {
            interactors.add(interactor);
            interactor.setChart(this);
        }
    }

    public void removeInteractor(IlvChartInteractor interactor) {
        if (interactors.remove(interactor)) {
            interactor.setChart(null);
        }
    }

    public IlvChartInteractor[] getInteractors() {
        return interactors.toArray(new IlvChartInteractor[interactors.size()]);
    }

    public void addDecoration(IlvChartDecoration decoration) {
        if (!decorations.contains(decoration)) {
            decorations.add(decoration);
            decoration.setChart(this);
            chartArea.repaint();
        }
    }

    public void removeDecoration(IlvChartDecoration decoration) {
        if (decorations.remove(decoration)) {
            decoration.setChart(null);
            chartArea.repaint();
        }
    }

    public List getDecorations() {
        return new ArrayList<IlvChartDecoration>(decorations);
    }

    // ---------------------------------------------------------------- scroll bar models

    /**
     * Binds a range model (a scroll bar's) to an axis: index -1 is the x axis, else a y axis. The model
     * range stands for the data range of the axis and its value and extent for the visible range.
     */
    public void attachBoundedModel(final BoundedRangeModel model, int axisIndex) {
        final IlvAxis axis = (axisIndex < 0) ? xAxis : getYAxis(axisIndex);
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                double modelRange = model.getMaximum() - model.getMinimum();
                if (modelRange <= 0) {
                    return;
                }
                IlvDataInterval data = axis.getDataRange();
                double unit = data.getLength() / modelRange;
                double min = data.getMin() + (model.getValue() - model.getMinimum()) * unit;
                axis.setAdjusting(model.getValueIsAdjusting());
                axis.setVisibleRange(min, min + model.getExtent() * unit);
            }
        };
        detachBoundedModel(model);
        boundedModels.put(model, listener);
        model.addChangeListener(listener);
    }

    public void detachBoundedModel(BoundedRangeModel model) {
        ChangeListener listener = boundedModels.remove(model);
        if (listener != null) {
            model.removeChangeListener(listener);
        }
    }

    // ---------------------------------------------------------------- header, footer, legend, look

    public Area getChartArea() {
        return chartArea;
    }

    public void setChartAreaBorder(Border border) {
        chartArea.setBorder(border);
    }

    public JComponent getHeader() {
        return header;
    }

    public void setHeader(JComponent newHeader) {
        if (header != null) {
            northPanel.remove(header);
        }
        header = newHeader;
        if (newHeader != null) {
            northPanel.add(newHeader, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /** Shows <code>text</code> in a centred label as header. */
    public void setHeaderText(String text) {
        if (header instanceof JLabel) {
            ((JLabel) header).setText(text);
        } else {
            setHeader(new JLabel(text, SwingConstants.CENTER));
        }
    }

    public JComponent getFooter() {
        return footer;
    }

    public void setFooter(JComponent newFooter) {
        if (footer != null) {
            southPanel.remove(footer);
        }
        footer = newFooter;
        if (newFooter != null) {
            southPanel.add(newFooter, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    public IlvLegend getLegend() {
        return legend;
    }

    /** Shows or hides the legend, if any; the plot area takes the room of a hidden legend. */
    public void setLegendVisible(boolean visible) {
        if (legend != null) {
            legend.setVisible(visible);
            revalidate();
            repaint();
        }
    }

    /** Shows <code>newLegend</code> at the default (east) position; null removes the legend. */
    public void setLegend(IlvLegend newLegend) {
        addLegend(newLegend, "East");
    }

    /**
     * Shows <code>newLegend</code> at a position named like the {@link BorderLayout} constraints
     * ("North", "South", "East", "West"; "South_Bottom" and "North_Top" place it outside the footer and
     * header).
     */
    public void addLegend(IlvLegend newLegend, String position) {
        if (legend != null) {
            legend.getParent().remove(legend);
            legend.setChart(null);
        }
        legend = newLegend;
        if (newLegend != null) {
            String pos = position == null ? "East" : position;
            if (pos.startsWith("North")) {
                northPanel.add(newLegend, BorderLayout.NORTH);
            } else if (pos.startsWith("South")) {
                southPanel.add(newLegend, BorderLayout.SOUTH);
            } else if (pos.startsWith("West")) {
                add(newLegend, BorderLayout.WEST);
            } else {
                add(newLegend, BorderLayout.EAST);
            }
            newLegend.setChart(this);
        }
        revalidate();
        repaint();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public void setBackgroundPaint(Paint paint) {
        this.backgroundPaint = paint;
        repaint();
    }

    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(boolean antiAliasing) {
        this.antiAliasing = antiAliasing;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        if (backgroundPaint != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(backgroundPaint);
            g2.fillRect(0, 0, getWidth(), getHeight());
        } else if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /** Paints <code>c</code> into <code>image</code>, or a new image of its size when null. */
    static BufferedImage paintToImage(JComponent c, BufferedImage image, boolean fillBackground) {
        int w = Math.max(1, c.getWidth());
        int h = Math.max(1, c.getHeight());
        if (c.getWidth() == 0 || c.getHeight() == 0) {
            java.awt.Dimension d = c.getPreferredSize();
            w = Math.max(1, d.width);
            h = Math.max(1, d.height);
            c.setSize(w, h);
            c.doLayout();
        }
        BufferedImage result = image != null ? image : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        if (fillBackground) {
            g.setColor(c.getBackground() != null ? c.getBackground() : Color.white);
            g.fillRect(0, 0, result.getWidth(), result.getHeight());
        }
        c.printAll(g);
        g.dispose();
        return result;
    }

    // ---------------------------------------------------------------- the plot area

    /** The part of the chart holding the plot, the scales and the grids. */
    public class Area extends JComponent {

        private Paint areaBackground;
        private Paint plotBackground;
        private boolean filledPlottingArea = true;
        private int leftMargin = 8;
        private int rightMargin = 10;
        private int topMargin = 8;
        private int bottomMargin = 4;

        Area() {
            setOpaque(false);
            MouseDispatcher dispatcher = new MouseDispatcher();
            addMouseListener(dispatcher);
            addMouseMotionListener(dispatcher);
        }

        public IlvChart getChart() {
            return IlvChart.this;
        }

        public void setBackgroundPaint(Paint paint) {
            this.areaBackground = paint;
            repaint();
        }

        public void setPlotBackground(Paint paint) {
            this.plotBackground = paint;
            repaint();
        }

        public void setFilledPlottingArea(boolean filled) {
            this.filledPlottingArea = filled;
            repaint();
        }

        public void setLeftMargin(int margin) {
            leftMargin = margin;
            repaint();
        }

        public void setRightMargin(int margin) {
            rightMargin = margin;
            repaint();
        }

        public void setTopMargin(int margin) {
            topMargin = margin;
            repaint();
        }

        public void setBottomMargin(int margin) {
            bottomMargin = margin;
            repaint();
        }

        private Font fontOf(IlvScale scale) {
            return scale.getLabelFont() != null ? scale.getLabelFont() : getFont() != null ? getFont()
                    : new Font("Dialog", Font.PLAIN, 10);
        }

        /** Room taken by a scale across its axis: tick, labels and title. */
        private int scaleThickness(IlvScale scale, boolean horizontalAxis) {
            if (scale == null || !scale.isVisible()) {
                return 0;
            }
            FontMetrics fm = getFontMetrics(fontOf(scale));
            int size = 5;
            if (scale.isLabelVisible()) {
                if (horizontalAxis) {
                    size += fm.getHeight();
                } else {
                    int widest = 0;
                    for (double v : scale.getStepValues(8)) {
                        String label = scale.computeLabel(v);
                        widest = Math.max(widest, label == null ? 0 : fm.stringWidth(label));
                    }
                    size += widest + 2;
                }
            }
            if (scale.getTitle() != null) {
                size += getFontMetrics(scale.getTitleFont()).getHeight() + 2;
            }
            return size;
        }

        /** The rectangle in which data are plotted. */
        public Rectangle getPlotRect() {
            java.awt.Insets in = getInsets();
            int left = in.left + leftMargin;
            int right = in.right + rightMargin;
            int top = in.top + topMargin;
            int bottom = in.bottom + bottomMargin;
            if (!projectorReversed) {
                bottom += scaleThickness(xScale, true);
                left += scaleThickness(getYScale(0), false);
                for (int i = 1; i < yScales.size(); i++) {
                    right += scaleThickness(yScales.get(i), false);
                }
            } else {
                left += scaleThickness(xScale, false);
                bottom += scaleThickness(getYScale(0), true);
            }
            return new Rectangle(left, top, Math.max(1, getWidth() - left - right),
                    Math.max(1, getHeight() - top - bottom));
        }

        private double fraction(IlvAxis axis, double value) {
            IlvDataInterval range = axis.getVisibleRange();
            double length = range.getMax() - range.getMin();
            double f = (length == 0) ? 0.5 : (value - range.getMin()) / length;
            return axis.isReversed() ? 1 - f : f;
        }

        /** The screen point of the data point (x, y) measured on y axis <code>yAxisIndex</code>. */
        public Point toDisplay(double x, double y, int yAxisIndex) {
            Rectangle r = getPlotRect();
            IlvAxis yAxis = getYAxis(Math.max(0, Math.min(yAxisIndex, yAxes.size() - 1)));
            double fx = fraction(xAxis, x);
            double fy = fraction(yAxis, y);
            if (!projectorReversed) {
                return new Point((int) Math.round(r.x + fx * r.width), (int) Math.round(r.y + r.height - fy * r.height));
            }
            return new Point((int) Math.round(r.x + fy * r.width), (int) Math.round(r.y + r.height - fx * r.height));
        }

        /** The value of <code>scale</code>'s axis at the screen point (x, y). */
        double toValue(IlvScale scale, int x, int y) {
            Rectangle r = getPlotRect();
            boolean horizontal = scale.isXScale() != projectorReversed;
            double f = horizontal ? (x - r.x) / (double) r.width : (r.y + r.height - y) / (double) r.height;
            IlvAxis axis = scale.getAxis();
            if (axis.isReversed()) {
                f = 1 - f;
            }
            IlvDataInterval range = axis.getVisibleRange();
            return range.getMin() + f * (range.getMax() - range.getMin());
        }

        /** Paints the area into <code>image</code> (a new one of the area's size when null). */
        public BufferedImage toImage(BufferedImage image, boolean fillBackground) {
            return paintToImage(this, image, fillBackground);
        }

        protected void paintComponent(Graphics g) {
            updateAutoRanges();
            Graphics2D g2 = (Graphics2D) g.create();
            if (antiAliasing) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            if (areaBackground != null) {
                g2.setPaint(areaBackground);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            Rectangle plot = getPlotRect();
            if (filledPlottingArea && plotBackground != null) {
                Paint paint = plotBackground instanceof IlvColor.ScalingGradient
                        ? ((IlvColor.ScalingGradient) plotBackground).over(plot) : plotBackground;
                g2.setPaint(paint);
                g2.fill(plot);
            }
            paintGrids(g2, plot);
            paintScales(g2, plot, true);
            paintDecorations(g2, plot, true);
            Graphics2D clipped = (Graphics2D) g2.create();
            clipped.clip(new Rectangle(plot.x - 2, plot.y - 2, plot.width + 4, plot.height + 4));
            for (IlvChartRenderer renderer : renderers) {
                if (renderer.isViewable()) {
                    renderer.draw(clipped);
                }
            }
            clipped.dispose();
            paintDecorations(g2, plot, false);
            paintScales(g2, plot, false);
            for (IlvChartInteractor interactor : interactors) {
                interactor.drawFeedback(g2, plot);
            }
            g2.dispose();
        }

        private void paintDecorations(Graphics2D g2, Rectangle plot, boolean under) {
            for (IlvChartDecoration decoration : decorations) {
                if (decoration.isVisible() && (decoration.getDrawOrder() <= 0) == under) {
                    decoration.draw(g2);
                }
            }
        }

        private void paintGrids(Graphics2D g2, Rectangle plot) {
            Stroke oldStroke = g2.getStroke();
            if (xGridVisible && xGrid.isMajorLineVisible()) {
                g2.setPaint(xGrid.getMajorPaint());
                g2.setStroke(xGrid.getMajorStroke());
                for (double v : xScale.getStepValues(maxSteps(plot, true))) {
                    Point p = toDisplay(v, 0, 0);
                    if (!projectorReversed) {
                        g2.drawLine(p.x, plot.y, p.x, plot.y + plot.height);
                    } else {
                        g2.drawLine(plot.x, p.y, plot.x + plot.width, p.y);
                    }
                }
            }
            IlvGrid yGrid = getYGrid(0);
            IlvScale yScale = getYScale(0);
            if (yGridVisible && yGrid != null && yGrid.isMajorLineVisible() && yScale != null) {
                g2.setPaint(yGrid.getMajorPaint());
                g2.setStroke(yGrid.getMajorStroke());
                for (double v : yScale.getStepValues(maxSteps(plot, false))) {
                    Point p = toDisplay(xAxis.getVisibleMin(), v, 0);
                    if (!projectorReversed) {
                        g2.drawLine(plot.x, p.y, plot.x + plot.width, p.y);
                    } else {
                        g2.drawLine(p.x, plot.y, p.x, plot.y + plot.height);
                    }
                }
            }
            g2.setStroke(oldStroke);
        }

        private int maxSteps(Rectangle plot, boolean xSteps) {
            boolean horizontal = xSteps != projectorReversed;
            return Math.max(2, horizontal ? plot.width / 80 : plot.height / 30);
        }

        private void paintScales(Graphics2D g2, Rectangle plot, boolean under) {
            if (xScale.isVisible() && (xScale.getDrawOrder() < 0) == under) {
                paintScale(g2, plot, xScale, -1);
            }
            for (int i = 0; i < yScales.size(); i++) {
                IlvScale scale = yScales.get(i);
                if (scale != null && scale.isVisible() && (scale.getDrawOrder() < 0) == under) {
                    paintScale(g2, plot, scale, i);
                }
            }
        }

        private void paintScale(Graphics2D g2, Rectangle plot, IlvScale scale, int yIndex) {
            boolean horizontal = scale.isXScale() != projectorReversed;
            boolean far = yIndex > 0;
            g2.setColor(getForeground() != null ? getForeground() : Color.black);
            g2.setStroke(new BasicStroke(1f));
            g2.setFont(fontOf(scale));
            FontMetrics fm = g2.getFontMetrics();
            if (horizontal) {
                int y = plot.y + plot.height;
                g2.drawLine(plot.x, y, plot.x + plot.width, y);
            } else {
                int x = far ? plot.x + plot.width : plot.x;
                g2.drawLine(x, plot.y, x, plot.y + plot.height);
            }
            for (double v : scale.getStepValues(maxSteps(plot, scale.isXScale()))) {
                Point p = scale.isXScale() ? toDisplay(v, 0, 0) : toDisplay(xAxis.getVisibleMin(), v, yIndex);
                String label = scale.isLabelVisible() ? scale.computeLabel(v) : null;
                if (horizontal) {
                    int y = plot.y + plot.height;
                    if (scale.isMajorTickVisible()) {
                        g2.drawLine(p.x, y, p.x, y + 4);
                    }
                    if (label != null) {
                        g2.drawString(label, p.x - fm.stringWidth(label) / 2, y + 5 + fm.getAscent());
                    }
                } else {
                    int x = far ? plot.x + plot.width : plot.x;
                    if (scale.isMajorTickVisible()) {
                        g2.drawLine(far ? x : x - 4, p.y, far ? x + 4 : x, p.y);
                    }
                    if (label != null) {
                        int lx = far ? x + 6 : x - 6 - fm.stringWidth(label);
                        g2.drawString(label, lx, p.y + fm.getAscent() / 2);
                    }
                }
            }
            for (IlvScaleAnnotation annotation : scale.getAnnotations()) {
                String text = annotation.getText();
                double v = annotation.getValue();
                Point p = scale.isXScale() ? toDisplay(v, 0, 0) : toDisplay(xAxis.getVisibleMin(), v, yIndex);
                int ax = horizontal ? p.x : (far ? plot.x + plot.width + 20 : plot.x - 20);
                int ay = horizontal ? plot.y + plot.height + fm.getHeight() : p.y;
                annotation.getLabelRenderer().paintLabel(g2, ax, ay, text);
            }
            String title = scale.getTitle();
            if (title != null) {
                g2.setFont(scale.getTitleFont());
                FontMetrics tfm = g2.getFontMetrics();
                if (horizontal) {
                    g2.drawString(title, plot.x + (plot.width - tfm.stringWidth(title)) / 2, getHeight() - tfm.getDescent() - 1);
                } else {
                    AffineTransform old = g2.getTransform();
                    int tx = far ? getWidth() - tfm.getDescent() - 1 : tfm.getAscent() + 1;
                    int ty = plot.y + plot.height / 2;
                    g2.rotate(Math.toRadians(scale.getTitleRotation() != 0 ? scale.getTitleRotation() : -90), tx, ty);
                    g2.drawString(title, tx - tfm.stringWidth(title) / 2, ty);
                    g2.setTransform(old);
                }
            }
        }

        /** Hands mouse input to the interactors, in the order they were added. */
        private class MouseDispatcher implements MouseListener, MouseMotionListener {
            private void dispatch(MouseEvent e, boolean motion) {
                for (IlvChartInteractor interactor : getInteractors()) {
                    if (interactor.isInOperation() || interactor.isHandling(e.getX(), e.getY())
                            || e.getID() == MouseEvent.MOUSE_EXITED) {
                        if (motion) {
                            interactor.processMouseMotionEvent(e);
                        } else {
                            interactor.processMouseEvent(e);
                        }
                        if (e.isConsumed()) {
                            break;
                        }
                    }
                }
            }

            public void mouseClicked(MouseEvent e) {
                dispatch(e, false);
            }

            public void mousePressed(MouseEvent e) {
                dispatch(e, false);
            }

            public void mouseReleased(MouseEvent e) {
                dispatch(e, false);
            }

            public void mouseEntered(MouseEvent e) {
                dispatch(e, false);
            }

            public void mouseExited(MouseEvent e) {
                dispatch(e, false);
            }

            public void mouseDragged(MouseEvent e) {
                dispatch(e, true);
            }

            public void mouseMoved(MouseEvent e) {
                dispatch(e, true);
            }
        }
    }

}
