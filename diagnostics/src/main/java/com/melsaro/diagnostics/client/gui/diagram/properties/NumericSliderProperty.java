package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor property that maps a double range onto an integer JSlider by multiplying by granularity;
 * the stored value is the slider position divided by granularity.
 */
public class NumericSliderProperty extends ModifierProperty implements ChangeListener {

    //common values for granularity
    public static final double WHOLE = 1.0;
    /**
     * Granularity is a scale factor: with TENTHS a range of 0.0 to 1.5 becomes slider positions 0
     * to 15.
     */
    public static final double TENTHS = 10;
    public static final double HUNDREDTHS = 100;
    public static final double THOUSANDTHS = 1000;

    private static final int DEFAULT_LABEL_LENGTH = 55;

    static final long serialVersionUID = 3583527267815099154L;

    protected double rangeMin;
    protected double rangeMax;
    protected String minLabel;
    protected String maxLabel;
    /**
     * Transient, so after deserialization it holds 0.0 until propertyInit runs again.
     */
    protected transient double initialValue;
    protected double value;
    protected double granularity;

    protected transient JSlider slider;

    /**
     * Constructor public NumericSliderProperty(String name, double rangeMin,double
     * rangeMax, double initialValue, double granularity, String minLabel, String
     * maxLabel).
     * @param name java.lang.String (name for the property)
     * @param rangeMin double (min and max for the slider
     * @param rangeMax double
     * @param initialValue double
     * @param granularity double (number of values between 0..1 that the slider supports)
     * @param minLabel java.lang.String (labels for the slider)
     * @param maxLabel java.lang.String
     */
    public NumericSliderProperty(String name, double rangeMin, double rangeMax, double initialValue, double granularity, String minLabel, String maxLabel) {
        super(name, true);
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        // Only value is set here; initialValue stays 0.0 until propertyInit, so a cancel before
        // init resets to 0.0.
        this.value = initialValue;
        this.granularity = granularity;
    }

    /**
     * Method public double getValue()
     * @return
     */
    public double getValue() {
        return this.value;
    }

    /**
     * Method public void setValue()
     * @param newValue
     */
    public void setValue(double newValue) {
        double old = value;
        value = newValue;
        // Listeners fire only on a real change; setting the same double twice sends one event.
        if (old != value) {
            fireValueChanged(new Double(old));
        }
    }

    /**
     * Method public void setRangeMin()
     * @param min
     */
    public void setRangeMin(double min) {
        this.rangeMin = min;
    }

    /**
     * Method public double getRangeMin()
     * @return
     */
    public double getRangeMin() {
        return this.rangeMin;
    }

    /**
     * Method public void setRangeMax()
     * @param max
     */
    public void setRangeMax(double max) {
        this.rangeMax = max;
    }

    /**
     * Method public double getRangeMax()
     * @return
     */
    public double getRangeMax() {
        return this.rangeMax;
    }

    /**
     * Save the initial value in case we need to cancel. Method void propertyInit()
     */
    public void propertyInit() {
        super.propertyInit();
        // Must run before editing starts, because propertyCanceled restores whatever is captured
        // here.
        initialValue = value;
    }

    /**
     * Set the value back to the value passed to propertyInit() Method void
     * propertyCanceled()
     */
    public void propertyCanceled() {
        super.propertyCanceled();
        // Goes through setValue so listeners see the rollback as an ordinary change.
        setValue(initialValue);
    }

    /**
     * Set the component enabled State Method void updateEnabled()
     */
    public void updateEnabled() {
        updateEnabled(slider);
    }

    /**
     * Constructs nad initializes the components that make up this property. Method
     * JComponent constructComponentView()
     * @return java.awt.Component
     */
    protected JComponent constructComponentView() {
        FormLayout formLayout = new FormLayout("right:" + DEFAULT_LABEL_LENGTH + "dlu, 7dlu, f:p:g", "p");
        PanelBuilder pb = new PanelBuilder(formLayout);
        CellConstraints cc = new CellConstraints();
        pb.addLabel(this.name, cc.xy(1, 1));
        // The casts truncate toward zero: rangeMax 2.345 with HUNDREDTHS gives 234, so the top of
        // the range can be cut off.
        int sliderMin = (int) (this.rangeMin * granularity);
        int sliderMax = (int) (this.rangeMax * granularity);
        // A value outside the scaled range makes the JSlider constructor throw
        // IllegalArgumentException.
        int sliderValue = (int) (getValue() * granularity);
        this.slider = new JSlider(JSlider.HORIZONTAL, sliderMin, sliderMax, sliderValue);
        this.slider.setPaintLabels(true);
        Hashtable labels = new Hashtable();
        // If sliderMin equals sliderMax the second put replaces the first, leaving only the max
        // label.
        labels.put(new Integer(sliderMin), new JLabel(this.minLabel));
        labels.put(new Integer(sliderMax), new JLabel(this.maxLabel));
        this.slider.setLabelTable(labels);
        pb.add(this.slider, cc.xy(3, 1));
        // The listener is added after the initial value is set, so building the view fires no
        // change.
        this.slider.addChangeListener(this);
        return pb.getPanel();
    }

    /**
     * Method void releaseComponentView() Releases component View to be recreated
     * for future edit It is used to clear a component from any events watched
     */
    public void releaseComponentView() {
        if (slider != null) {
            // Removing the listener stops a detached slider from writing into this property.
            this.slider.removeChangeListener(this);
            this.slider = null;
        }
        super.releaseComponentView();
    }

    /**
     * Method void stateChanged()
     * @param ce javax.swing.event.ChangeEvent
     */
    public void stateChanged(ChangeEvent ce) {
        JSlider slider = (JSlider) ce.getSource();
        // Only the final position is stored, so dragging sends one value change instead of one per
        // step.
        if (!slider.getValueIsAdjusting()) {
            int value = slider.getValue();
            // A slider position of 15 with TENTHS stores 1.5.
            setValue((double) value / this.granularity);
        }
    }
}
