/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): the ticks, labels and title drawn along one axis of a chart.
 */
package ilog.views.chart;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class IlvScale {

    private final IlvChart chart;
    private final IlvAxis axis;
    private final boolean xScale;
    private Font labelFont = new Font("Dialog", Font.PLAIN, 10);
    private Font titleFont = new Font("Dialog", Font.PLAIN, 11);
    private IlvValueFormat labelFormat;
    private IlvStepsDefinition stepsDefinition = new IlvDefaultStepsDefinition();
    private String title;
    private int titleRotation;
    private boolean visible = true;
    private int drawOrder;
    private boolean majorTickVisible = true;
    private boolean minorTickVisible;
    private boolean labelVisible = true;
    private boolean category;
    private boolean skippingLabel = true;
    private int labelAlignment;
    private final List<IlvScaleAnnotation> annotations = new ArrayList<IlvScaleAnnotation>();

    IlvScale(IlvChart chart, IlvAxis axis, boolean xScale) {
        this.chart = chart;
        this.axis = axis;
        this.xScale = xScale;
    }

    public IlvAxis getAxis() {
        return axis;
    }

    public IlvChart getChart() {
        return chart;
    }

    public boolean isXScale() {
        return xScale;
    }

    /**
     * The text of the label at <code>value</code>: the label format when set, else for a category scale
     * the label of the data point at that index, else the steps definition's label.
     */
    public String computeLabel(double value) {
        if (labelFormat != null) {
            return labelFormat.formatValue(value);
        }
        if (category) {
            String label = chart.getCategoryLabel((int) Math.round(value));
            if (label != null) {
                return label;
            }
        }
        return stepsDefinition.computeLabel(value);
    }

    /** The values of the major ticks inside the visible range of the axis. */
    public double[] getStepValues(int maxSteps) {
        IlvDataInterval range = axis.getVisibleRange();
        if (category) {
            int first = (int) Math.ceil(range.getMin());
            int last = (int) Math.floor(range.getMax());
            int count = Math.max(0, last - first + 1);
            int skip = (skippingLabel && count > maxSteps && maxSteps > 0) ? (count + maxSteps - 1) / maxSteps : 1;
            List<Double> values = new ArrayList<Double>();
            for (int v = first; v <= last; v += skip) {
                values.add((double) v);
            }
            double[] steps = new double[values.size()];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = values.get(i);
            }
            return steps;
        }
        return stepsDefinition.computeSteps(range, maxSteps);
    }

    /** The data value at the given point of the chart area. */
    public double toValue(int x, int y) {
        return chart.getChartArea().toValue(this, x, y);
    }

    public void recalc() {
        chart.getChartArea().repaint();
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font font) {
        this.labelFont = font;
        recalc();
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font font) {
        this.titleFont = font;
        recalc();
    }

    public IlvValueFormat getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(IlvValueFormat format) {
        this.labelFormat = format;
        recalc();
    }

    public IlvStepsDefinition getStepsDefinition() {
        return stepsDefinition;
    }

    public void setStepsDefinition(IlvStepsDefinition definition) {
        this.stepsDefinition = (definition != null) ? definition : new IlvDefaultStepsDefinition();
        recalc();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        recalc();
    }

    public int getTitleRotation() {
        return titleRotation;
    }

    /** The title rotation in degrees (multiples of 90 are drawn turned). */
    public void setTitleRotation(int degrees) {
        this.titleRotation = degrees;
        recalc();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        chart.getChartArea().revalidate();
        recalc();
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    /** Scales with a negative draw order are drawn before (under) the renderers. */
    public void setDrawOrder(int drawOrder) {
        this.drawOrder = drawOrder;
        recalc();
    }

    public boolean isMajorTickVisible() {
        return majorTickVisible;
    }

    public void setMajorTickVisible(boolean visible) {
        this.majorTickVisible = visible;
        recalc();
    }

    public boolean isMinorTickVisible() {
        return minorTickVisible;
    }

    public void setMinorTickVisible(boolean visible) {
        this.minorTickVisible = visible;
        recalc();
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }

    public void setLabelVisible(boolean visible) {
        this.labelVisible = visible;
        recalc();
    }

    public boolean isCategory() {
        return category;
    }

    /** A category scale has one step per data index, labelled from the data labels. */
    public void setCategory(boolean category) {
        this.category = category;
        recalc();
    }

    public boolean isSkippingLabel() {
        return skippingLabel;
    }

    public void setSkippingLabel(boolean skipping) {
        this.skippingLabel = skipping;
        recalc();
    }

    public int getLabelAlignment() {
        return labelAlignment;
    }

    /** A {@link javax.swing.SwingConstants} alignment of the labels against their ticks. */
    public void setLabelAlignment(int alignment) {
        this.labelAlignment = alignment;
        recalc();
    }

    public void addAnnotation(IlvScaleAnnotation annotation) {
        annotations.add(annotation);
        annotation.setScale(this);
        recalc();
    }

    public void removeAnnotation(IlvScaleAnnotation annotation) {
        if (annotations.remove(annotation)) {
            annotation.setScale(null);
            recalc();
        }
    }

    public IlvScaleAnnotation[] getAnnotations() {
        return annotations.toArray(new IlvScaleAnnotation[annotations.size()]);
    }
}
