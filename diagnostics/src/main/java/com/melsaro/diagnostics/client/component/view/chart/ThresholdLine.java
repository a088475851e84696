package com.melsaro.diagnostics.client.component.view.chart;

import com.melsaro.diagnostics.client.component.view.chart.renderer.DiagnosticsPolylineStyle;

import ilog.views.chart.IlvAxis;
import ilog.views.chart.IlvLabelRenderer;
import ilog.views.chart.IlvScale;
import ilog.views.chart.IlvScaleAnnotation;
import ilog.views.chart.graphic.IlvDataIndicator;

import java.awt.Color;

import javax.swing.BorderFactory;

/**
 * Represents one threshold line in the chart.
 *
 */
public class ThresholdLine {

    /** The chart */
    private final DiagnosticsChart chart;

    /** The index of the axis to which the threshold is assigned */
    private final int axisIdx;

    /** The label color. */
    private static final Color LABEL_COLOR = Color.black;

    /** The line color */
    private static final Color LINE_COLOR = Color.red;

    /** The label background color. */
    protected final Color labelBackgroundColor;

    /** The threshold value. */
    private final double threshold;

    /** The original indicator (dashed line), if any. */
    private IlvDataIndicator indicator;

    /**
     * Annotation that annotates the threshold using chart labels.
     */
    private IlvScaleAnnotation annotation;

    /**
     * Creates the thresholdLine
     *
     * @param chart           the chart.
     * @param axisIdx         the index of the axis to which the threshold is assigned.
     * @param labelBackColor  the background color
     * @param threshold       the threshold value.
     */
    public ThresholdLine(final DiagnosticsChart chart, final int axisIdx, final Color labelBackColor,
                         final double threshold) {
        this.chart = chart;
        this.axisIdx = axisIdx;
        this.labelBackgroundColor = labelBackColor;
        this.threshold = threshold;
    }

    /**
     * Draws the threshold line on the chart.
     */
    public void display() {
        // The indicator and annotation are created fresh on every call, so calling display twice
        // without remove leaves the first pair attached and unreachable.
        indicator = createIndicator();
        annotation = createAnnotation();
        // If getAxis has no scale, createAnnotation returned null, and this scale is null too, so
        // no annotation is added here.
        final IlvScale scale = chart.getScale(getAxis());
        chart.addDecoration(indicator);
        if (scale != null) {
            scale.addAnnotation(annotation);
        }
        // Both objects are created at value 0.0; update moves them to the threshold and makes the
        // indicator visible.
        update();
    }

    /**
     * Removes the threshold line from the chart.
     */
    public void remove() {
        final IlvScale scale = chart.getScale(getAxis());
        // Removal uses the objects from the last display call, so remove must follow display.
        if (scale != null) {
            scale.removeAnnotation(annotation);
        }
        chart.removeDecoration(indicator);
    }

    /**
     * Creates the chart decoration with a red horizontal line
     *
     * @return the threshold indicator
     */
    private IlvDataIndicator createIndicator() {
        final DiagnosticsPolylineStyle style = new DiagnosticsPolylineStyle(1.0f, LINE_COLOR, true);
        // The indicator starts at 0.0 and is bound to axisIdx; update sets the real value
        // afterwards.
        final IlvDataIndicator indicator = new IlvDataIndicator(axisIdx, 0.0, null);
        indicator.setStyle(style);
        // Draw order 10 is meant to put the line above the normal series renderers.
        indicator.setDrawOrder(10);
        return indicator;

    }

    /**
     * Creates the annotation object
     *
     * @return the annotation that is added to the scale.
     */
    private IlvScaleAnnotation createAnnotation() {
        // A chart without a scale for this axis gets no label; update skips a null annotation.
        if (chart.getScale(getAxis()) == null) {
            return null; // no axis annotation possible when no axis
        }

        final IlvScaleAnnotation annotation = new IlvScaleAnnotation(0.0, null);
        configureRenderer(annotation.getLabelRenderer(), labelBackgroundColor);
        return annotation;
    }

    /**
     * Returns the y axis for this threshold line
     *
     * @return the axis associated to axisIdx.
     */
    private IlvAxis getAxis() {
        return chart.getYAxis(axisIdx);
    }

    /**
     * Configures the label renderer on the annotation
     *
     * @param labelRenderer the renderer for the label.
     * @param backgroundColor the background color of the label.
     */
    private void configureRenderer(final IlvLabelRenderer labelRenderer, final Color backgroundColor) {
        labelRenderer.setColor(LABEL_COLOR);
        labelRenderer.setBackground(backgroundColor);
        labelRenderer.setOpaque(true);
        // A black outline with 2 pixels of padding on the left and right keeps the label text off
        // the border.
        labelRenderer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LABEL_COLOR),
                    BorderFactory.createEmptyBorder(0, 2, 0, 2)));
    }

    /**
     * Refreshes the threshold line.  Sets the indicator to the threshold value and shows it.  The scale annotation
     * is also set.
     */
    private void update() {
        final IlvScale scale = chart.getScale(getAxis());

        // Show dotted (red) line
        final IlvDataIndicator indic = indicator;
        if (indic != null) {
            // Update the indicator for the indicator types 0 and 1
            if ((indic.getType() == 0) || (indic.getType() == 1)) {
                indic.setValue(threshold);
            }

            if (!indic.isVisible()) {
                indic.setVisible(true);
            }
        }

        // Set annotation
        final IlvScaleAnnotation anno = annotation;
        if (anno != null) {

            anno.setValue(threshold);
            // The annotation is added again only if it has lost its scale, so repeated updates
            // don't add it twice.
            if (anno.getScale() == null) {
                scale.addAnnotation(anno);
            }
        }

        // The chart area is repainted so the new value shows without waiting for other chart
        // changes.
        chart.getChartArea().repaint();
    }
}
