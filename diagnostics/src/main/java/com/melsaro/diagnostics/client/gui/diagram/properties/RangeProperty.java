package com.melsaro.diagnostics.client.gui.diagram.properties;

import com.melsaro.diagnostics.client.gui.swing.PTripleSlider;
import com.melsaro.diagnostics.client.gui.swing.RangeFilterPanel;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import javax.swing.JComponent;

/**
 * Editor property for a selected min..max window inside a wider rangeMin..rangeMax, shown by a
 * RangeFilterPanel.
 */
public class RangeProperty extends ModifierProperty implements PTripleSlider.IRangeListener {

    static final long serialVersionUID = -5476497861715486276L;

    protected double rangeMin;
    protected double rangeMax;
    protected transient double initialMinValue;
    protected double minValue;
    protected transient double initialMaxValue;
    protected double maxValue;

    public RangeProperty(String name, double rangeMin, double rangeMax, double minValue, double maxValue, boolean enabled) {
        super(name, enabled);
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public RangeProperty(String name) {
        // All bounds 0 give an empty range until the setters supply real limits.
        this(name, 0, 0, 0, 0, true);
    }

    /**
     * Save the initial value in case we need to cancel
     */
    public void propertyInit() {
        super.propertyInit();
        initialMinValue = this.minValue;
        initialMaxValue = this.maxValue;
    }

    /**
     * Set the value back to the value passed to propertyInit()
     */
    public void propertyCanceled() {
        super.propertyCanceled();
        // Unlike NumericSliderProperty, these setters fire no change events, so a cancel is silent
        // to listeners.
        setMinValue(initialMinValue);
        setMaxValue(initialMaxValue);
    }

    /**
     * the min possible value for the range.
     */
    public void setRangeMin(double min) {
        this.rangeMin = min;
    }

    public double getRangeMin() {
        return this.rangeMin;
    }

    /**
     * the max possible value for the range.
     */
    public void setRangeMax(double max) {
        this.rangeMax = max;
    }

    public double getRangeMax() {
        return this.rangeMax;
    }

    /**
     * the currently selected min value for the range.
     */
    public double getMinValue() {
        return this.minValue;
    }

    /**
     * the currently selected max value for the range.
     */
    public double getMaxValue() {
        return this.maxValue;
    }

    /**
     * the currently selected min value for the range.
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /**
     * the currently selected max value for the range.
     */
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    //--------------------------------------------
    //
    // listener related methods
    //--------------------------------------------

    /**
     * called when a range change occurs.
     * @param min the new min value
     * @param max the new max value
     */
    public void rangeChanged(double min, double max) {
        // Values from the panel are stored as given; nothing here checks that min is at most max
        // or stays inside the range.
        setMinValue(min);
        setMaxValue(max);
    }

    /**
     * Method void updateEnabled()
     */
    public void updateEnabled() {
        // Checking the field first avoids calling getComponentView when no view exists.
        if (this.componentView != null) {
            RangeFilterPanel filterPanel = (RangeFilterPanel) getComponentView();
            if (filterPanel != null) {
                // The panel is enabled only when the property is both enabled and editable.
                filterPanel.setFilterEnabled(isEnabled() && isEditable());
            }
        }
    }

    /**
     * Constructs nad initializes the components that make up this property. Method
     * JComponent constructComponentView()
     * @return java.awt.Component
     */
    protected JComponent constructComponentView() {
        try {
            // Bounds the panel rejects end up here; the property then has a null view instead of
            // failing.
            return new RangeFilterPanel(getMinValue(), getMaxValue(), getRangeMin(), getRangeMax(), this);
        } catch (IllegalArgumentException iae) {
            LoggerManager.severe("com.melsaro.opal.common.gui.swing.panel", "Error displaying dialog " + iae.getMessage(), iae);
            return null;
        }
    }

    /**
     * Method void releaseComponentView()
     */
    public void releaseComponentView() {
        RangeFilterPanel filterPanel = (RangeFilterPanel) getComponentView();
        if (filterPanel != null) {
            // Detaching this listener stops a released panel from changing the property's values.
            filterPanel.setRangeListener(null);
        }
        super.releaseComponentView();
    }
}
