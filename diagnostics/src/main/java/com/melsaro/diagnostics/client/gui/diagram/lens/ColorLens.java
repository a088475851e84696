/*
 * Maps a latency value to an RGBA color, computing each of red, green and blue from bounds read
 * from diagram properties under a type prefix. The constructor reads alpha and the line/paint
 * flags and calls setType, which builds one bounds array per channel with one entry per depth.
 * getColor picks each channel's entry by depth and scales it by the ratio of the value to a
 * maximum, then clamps the result to 0..255.
 */
package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.properties.AbstractVisualModifier;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.util.Color;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.Serializable;

public class ColorLens extends AbstractVisualModifier implements ILens {

	static final long serialVersionUID = 8696585369032042616L;

    private static boolean DEBUG_LENS = false;

	/**
	 * Settings for one channel at one depth: the channel starts at min and gains up to colorRange
	 * as the ratio reaches 1, and inverse reverses that direction.
	 */
	private class ColorBounds implements Serializable {
		static final long serialVersionUID = 3337274875740059514L;
		int min;
		int colorRange;
		boolean inverse;
	}

	private ColorBounds[] redBounds, blueBounds, greenBounds;
	private int alpha;
	private boolean colorModifiesLine;
	private boolean colorModifiesPaint;

	public ColorLens(String type) {
		super(true);

		setType(type);
		PropertiesUtil properties = DiagramFactory.get().getProperties();
		alpha = properties.getProperty(type + ".color.alpha", 100);
		colorModifiesLine=properties.getProperty(type + ".color_modifies_line", false);
		colorModifiesPaint=properties.getProperty(type + ".color_modifies_paint", false);
	}

	/** Returns null;
	*/
	public IModifierProperty[] getProperties() { return null; }

	public void setType(String type) {
		redBounds = getPropertyValues(type, "red");
		greenBounds = getPropertyValues(type, "green");
		blueBounds = getPropertyValues(type, "blue");
	}

	protected ColorBounds[] getPropertyValues(String type, String color) {
		PropertiesUtil properties = DiagramFactory.get().getProperties();
		int maxDepth = properties.getProperty(
				type + ".color.max_depth", 0);
		// There are max_depth + 1 entries, so the default max_depth of 0 gives a single entry
		// shared by every depth; missing keys default to 0 or false.
		ColorBounds[] ret = new ColorBounds[1 + maxDepth];
		String name;
		
		for (int index = 0; index < ret.length; index++) {
			ret[index] = new ColorBounds();
			
			name = type + "." + color + ".min_color." + index;
			ret[index].min = properties.getProperty(name, 0);
			name = type + "." + color + ".color_range." + index;
			ret[index].colorRange = properties.getProperty(name, 0);
			name = type + "." + color + ".inverse." + index;
			ret[index].inverse = properties.getProperty(name, false);
		}

		return ret;
	}

	public boolean colorModifiesLine() {
		return colorModifiesLine;
	}
	public boolean colorModifiesPaint() {
		return colorModifiesPaint;
	}

	/**
	 * Depth wraps by modulo, so with 3 entries a depth of 4 uses entry 1.
	 */
	public Color getColor(double total, double summaryMax, byte vmDepth) {
		int redVal = calculateValue(total, summaryMax, redBounds[vmDepth %
				redBounds.length]);
		int greenVal = calculateValue(total, summaryMax, greenBounds[vmDepth %
				greenBounds.length]);
		int blueVal = calculateValue(total, summaryMax, blueBounds[vmDepth %
				blueBounds.length]);
		
		return new Color(redVal, greenVal, blueVal, alpha);
	}

	private int calculateValue(double total, double summaryMax, ColorBounds color) {
		double val = 0.0;

		if (DEBUG_LENS) {
			System.out.println("COLOR min: " + color.min);
			System.out.println("    range: " + color.colorRange);
			System.out.println("    total: " + total);
			System.out.println(" minCallT: " + summaryMax);
		}
		double pct = total / summaryMax;

		if (DEBUG_LENS) {
			System.out.println("      pct: " + pct);
		}
		// A range of zero or less gives a constant min, whatever the latency.
		if (color.colorRange <= 0) {
			val = color.min;
		}
		else {
			val = color.min + (color.colorRange * pct);
			if (color.inverse) {
				// Mirrors the value within [min, min + range]: min 50, range 100, pct 0.25 gives
				// 75, and inverse turns it into 125.
				val = (color.min + color.colorRange) - (val - color.min);
			}
		}
		if (DEBUG_LENS) {
			System.out.println("Value: " + val);
		}
		// Truncates, then clamps to the 0..255 channel range, so 300.7 becomes 255 and -4.2
		// becomes 0.
		int value = (int)val;
		if (value < 0) value = 0;
		else if (value > 255) value = 255;
		return value;
	}
}
