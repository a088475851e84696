/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): a labelled mark on a scale at a given value.
 */
package ilog.views.chart;

public class IlvScaleAnnotation {

    private double value;
    private String text;
    private IlvScale scale;
    private final IlvLabelRenderer labelRenderer = new IlvLabelRenderer();

    public IlvScaleAnnotation(double value, String text) {
        this.value = value;
        this.text = text;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        if (scale != null) {
            scale.recalc();
        }
    }

    /** The text shown; without one, the scale's label for the value. */
    public String getText() {
        return (text != null || scale == null) ? text : scale.computeLabel(value);
    }

    public void setText(String text) {
        this.text = text;
    }

    public IlvLabelRenderer getLabelRenderer() {
        return labelRenderer;
    }

    public IlvScale getScale() {
        return scale;
    }

    void setScale(IlvScale scale) {
        this.scale = scale;
    }
}
