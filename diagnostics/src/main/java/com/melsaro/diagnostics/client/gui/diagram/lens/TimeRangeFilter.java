/*
 * Lets the user narrow the call graph to a time window, held in a range property measured from the
 * trace start, and publishes that window as absolute start and end times. configure sets the
 * property's bounds from a TimeRangeConfig; propertiesUpdated commits the property and converts
 * its offsets back to absolute times, which the getters return.
 */
package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.api.TimeRangeConfig;
import com.melsaro.diagnostics.client.gui.diagram.properties.AbstractVisualModifier;
import com.melsaro.diagnostics.client.gui.diagram.properties.RangeProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierContainer;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifierConfig;

public class TimeRangeFilter extends AbstractVisualModifier 
			implements IFilter {

	static final long serialVersionUID = 227630448764349331L;
	private RangeProperty range = new RangeProperty("Time Range");
	private long startOfRange = 0, endOfRange = 0;
	private TimeRangeConfig timeConfig;

	public TimeRangeFilter(boolean enabled) {
		super("Time Range Filter", enabled);
	}

	public IModifierProperty[] getProperties() {
		return new IModifierProperty[] {range};
	}

	public void configure(IVisualModifierConfig[] config) {
		for (int i = 0; i < config.length; i++) {
			if (config[i] instanceof TimeRangeConfig) {
				timeConfig = (TimeRangeConfig) config[i];
				double start = 0;
				// Bounds are offsets: a config spanning 1000 to 5000 gives a range of 0 to 4000.
				// If several configs are passed, the last one wins.
				double end = timeConfig.getEndTime() - timeConfig.getStartTime();
				range.setMinValue(start);
				range.setMaxValue(end);
				range.setRangeMin(start);
				range.setRangeMax(end);
			}
		}
	}
	
	public void objectGenerated(IModifierContainer container) {
		setEditable(false);
		if (!isEnabled())
			container.removeModifier(this);
	}

	public void userModifiedVisibility(Object datum, boolean vis) {
	}

	public void propertiesUpdated() {
		super.propertiesUpdated();
		if (timeConfig != null) {
			double start = timeConfig.getStartTime();
			if (isEnabled()) {
				// Offsets are added back, so picking 500 to 1500 on that range yields 1500 to
				// 2500; a disabled filter covers the whole span.
				startOfRange = (long)(start + range.getMinValue());
				endOfRange = (long)(start + range.getMaxValue());
			} else {
				startOfRange = (long) start;
				endOfRange = timeConfig.getEndTime();
			}
		}
	}
	
	public long getStartOfRange() {
		// Zero marks a window not yet computed, so the first read triggers propertiesUpdated.
		if (startOfRange == 0)
			propertiesUpdated();
		return startOfRange;
	}

	public long getEndOfRange() {
		if (endOfRange == 0)
			propertiesUpdated();
		return endOfRange;
	}

	public String getDescription() {
		return "Filters data out of the call graph which does not fall in the specified time range.";
	}
}
