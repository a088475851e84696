package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ILabelShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ILineShape;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.text.NumberFormat;

/**
 * This class is used to create a scale for the XDU window.
 * The scale line is placed along the top of the diagram 
 * and represents equal time intervals of time down the 
 * request path.
 */
public class XDUHeader {
	private static final boolean debugHeader = false;

	//
	// constants / properties
	//

	private static int SCALE_LINE_HEIGHT = 
		DiagramFactory.get().getProperties().getProperty("xdu.scale.line.height", 100);
	private static int SCALE_Y_POSITION = 
		DiagramFactory.get().getProperties().getProperty("xdu.scale.y.position", 50);
	private static double SCALE_DIVISIONS = 
		DiagramFactory.get().getProperties().getProperty("xdu.scale.divisions", 10);
	private static int SCALE_LABEL_PAD = 
		DiagramFactory.get().getProperties().getProperty("xdu.scale.label.pad", 10);
	private static int MIN_SCALE_DIVISION = 
		DiagramFactory.get().getProperties().getProperty("xdu.scale.min.division.size", 250);

	private static final int MICROSECONDS = 1;
	private static final int MILLISECONDS = 2;
	private static final int SECONDS = 3;
	private static final int MINUTES = 4;
	private static final int HOURS = 5;
	private static final int DAYS = 6;
	private static final int WEEKS = 7;
	private static final int YEARS = 8;
	
	private static final NumberFormat fmt = NumberFormat.getNumberInstance();
	
	private static final long 
		[] SCALE = {
			0, 
			1, // MICROSECONDS
			1000, // MILLISECONDS
			1000000, // SECONDS
			60000000, // MINUTES
			3600000000l, // HOURS
			86400000000l, // DAYS
			604800000000l, // WEEKS
			31536000000000l}; // YEARS
			
			// For years use 365 days

	/**
	 * The line to place as the scale for the XDU view.
	 */
	private static final String LINE_SHAPE = "com.melsaro.diagnostics.client.gui.diagram.LineShape";


	/**
	 * The label displayed with each line (shows the time value of the tick).
	 */
	private static final String LABEL_SHAPE = "com.melsaro.diagnostics.client.gui.diagram.LabelShape";

	//
	// properties
	//
	private static final IResourceManager RESOURCE_MANAGER
		= ResourceManager.getResourceManager(
			com.melsaro.diagnostics.client.resources.ResourceManagerKey.class
		);

	//
	// fields
	//
	private int textHeight = SCALE_LINE_HEIGHT / 2;

	private XDULayout xduLayout = null;
	private IDiagram diagram = null;

	//
	// ctors
	//
	
	/**
	 * This sole constructor associates the newly created scale with the 
	 * diagram layout manager it is part of.  This is used to retrieve 
	 * the unit conversion for each line in the scale.  Also, the
	 * diagram used for this scale must be specified to provide creation 
	 * capabilities.
	 * @param layout The layout manager associated to this header scale.
	 * @param aDiagram The diagram object used to add created objects onto.
	 */
	public XDUHeader(XDULayout layout, IDiagram aDiagram) {
		this.xduLayout = layout;
		this.diagram = aDiagram;
	}

	/**
	 * This method is used to generate and add the XDU header scale to the diagram.
	 * First this method obtains the total time span of the requested transaction.
	 * Then the method uses the time span to compute the intervals displayed in the scale
	 * line and obtains a conversion rate to represent an appropriate width and height for 
	 * the scale.  The method then iterates along the line to display each of the time 
	 * divisions using lines displayed pointing downward and labels indicating the time value.
	 */
	public void generateHeader() throws ClassNotFoundException {
		//
		// create initial line
		//

		long rootUsDuration = xduLayout.getRootUsDuration();
		// No header is drawn for a zero or negative duration.
		if (rootUsDuration <= 0) {
			return;
		}
		// Very short durations are raised to 10 microseconds so the scale has a usable span.
		if (rootUsDuration < 10) {
			rootUsDuration = 10;
		}

		double usPerPixel = xduLayout.getUsPerPixel();

		int width = (int)(rootUsDuration / usPerPixel);
		double division = rootUsDuration / SCALE_DIVISIONS;
		int units = MICROSECONDS;

		int max = getMaxValue(units);
		// Moves to coarser units until the duration fits under the unit's maximum. For example,
		// 5,000,000 us exceeds 999 us and 999 ms, so the scale uses seconds (5 s).
		while (rootUsDuration / SCALE[units] > max) {
			// Dividing by max + 1 (1000, 60, and so on) turns the division size into the next
			// unit.
			division = division / (max + 1);
			units++;
			max = getMaxValue(units);
		}

		// Truncates to whole units and may give 0, which the minimum-width check below corrects.
		division = (int) division;
		int divisionWidth = (int)((division * SCALE[units]) / usPerPixel);

		// Widens the tick spacing to at least MIN_SCALE_DIVISION pixels, rounded up to a whole
		// unit.
		if (divisionWidth < MIN_SCALE_DIVISION) {
			division = (MIN_SCALE_DIVISION * usPerPixel) / (double)(SCALE[units]);
			division = Math.ceil(division);
			divisionWidth = (int)((division * SCALE[units]) / usPerPixel);
		}

		int x = 0;
		double value = 0;
		ILineShape parentLine
			= (ILineShape)diagram.newShape(LINE_SHAPE);
		parentLine.setUserMovable(false);
		parentLine.setUserResizable(false);
		parentLine.setSelectable(false);
		parentLine.setVisible(true);
		diagram.addShape(parentLine);

		boolean moreRoom = false;

		// Fewer than 4 divisions get one decimal place so the labels still differ from each other.
		int numDivisions = width / divisionWidth;
		if (numDivisions < 4) {
			fmt.setMaximumFractionDigits(1);
		} else {
			fmt.setMaximumFractionDigits(0);
		}
		int lastX = width;
		double lastValue = (double)rootUsDuration / (double)(SCALE[units]);
		boolean labelLast = true;
		int nextDivision = 0;
		do {
			// create line
			nextDivision++;
			double nextValue = division * nextDivision;
			int nextX = (int)(nextValue * SCALE[units] / usPerPixel);
			// Ticks within a third of a division from the end are dropped so they do not crowd the
			// end tick.
			if (nextX < width - divisionWidth / 3 ) {
				moreRoom = true;
			} else {
				moreRoom = false;
				// If the last regular tick is within 2% of the width of the end, the end label is
				// hidden.
				if (x > width - width / 50) {
					// hide the last label
					labelLast = false;
				}
			}
			boolean showThisLabelUnits = (x == 0 || !labelLast); // show units if first tick or last tick is off.
			// compute label
			boolean showLabel = true;
			// Only ticks past the expected count are checked for label overlap against the end
			// label.
			if (nextDivision > numDivisions) {

				String thisLabel = computeLabelText(value, units, showThisLabelUnits);
				int thisLabelWidth = computeLabelTextWidth(thisLabel);
				String lastLabel = computeLabelText(lastValue, units, true);
				int lastLabelWidth = computeLabelTextWidth(lastLabel);
				int totalLabelWidths = thisLabelWidth + lastLabelWidth;
				int availableSpace = lastX - x;
				showLabel = (availableSpace > totalLabelWidths);
			}
			addHeaderLine(x, value, width, units, parentLine, showLabel, showThisLabelUnits);
			value = nextValue;
			x = nextX;

 		} while (moreRoom);
		// The end tick always marks the full duration, whatever the division size.
		addHeaderLine(lastX, lastValue, width, units, parentLine, labelLast, true);
	}

	private String unitLabel(int units) {
		switch (units) {
			case MICROSECONDS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.microseconds");
			case MILLISECONDS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.milliseconds");
			case SECONDS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.seconds");
			case MINUTES:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.minutes");
			case HOURS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.hours");
			case DAYS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.days");
			case WEEKS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.weeks");
			case YEARS:
				return RESOURCE_MANAGER.getString("metric.units.abbrev.years");
			default:
				return "unknown";
		}
	}

	private int getMaxValue(int units) {
		int maxValue = 999;
		switch (units) {
			case SECONDS:
				maxValue = 59;
				break;
			case MINUTES:
				maxValue = 59;
				break;
			case HOURS:
				maxValue = 23;
				break;
			case DAYS:
				maxValue = 6;
				break;
			case WEEKS:
				maxValue = 51;
				break;
			case YEARS:
				// Years have no upper limit, so the unit loop in generateHeader always stops at
				// years.
				maxValue = Integer.MAX_VALUE;
				break;
			default:
				break;

		}
		return maxValue;
	}

	private void addHeaderLine(int x, double value, int width, int units,
								ILineShape parentLine, boolean addLabel, boolean showLabelUnits) throws ClassNotFoundException {
		ILineShape line = (ILineShape)diagram.newShape(LINE_SHAPE);
		line.setUserMovable(false);
		line.setUserResizable(false);
		line.setSelectable(false);
		line.setVisible(true);
		diagram.addShape(line);
		if (addLabel) {
			// label
			ILabelShape label =
				(ILabelShape)diagram.newShape(LABEL_SHAPE);
			String labelText = computeLabelText(value, units, showLabelUnits);
			label.setText(labelText);
			diagram.addShape(label);
			int textWidth = computeLabelTextWidth(label.getText());
			label.setSize(textWidth, textHeight);

			// Labels are kept inside the scale: left-aligned at the start, right-aligned at the
			// end, and centred elsewhere.
			if (x <= 0) {
				label.setPosition(x, SCALE_Y_POSITION);
			}
			else if (x >= width) {
				label.setPosition(x - textWidth, SCALE_Y_POSITION);
			}
			else {
				label.setPosition(x - textWidth / 2, SCALE_Y_POSITION);
			}
			label.setUserMovable(false);
			label.setUserResizable(false);
			label.setSelectable(false);
			label.setVisible(true);

			line.addChild(label);
		}

		// set line extents
		line.setPoint1(
			x,
			SCALE_Y_POSITION + textHeight + SCALE_LABEL_PAD
		);
		line.setPoint2(
			x,
			SCALE_Y_POSITION + textHeight + SCALE_LABEL_PAD + SCALE_LINE_HEIGHT
		);
		parentLine.addChild(line);

		// The horizontal line is sized only once, when the tick at 0 is drawn.
		if (x == 0) {
			// add parent line extents
			int lineY = SCALE_Y_POSITION + textHeight + SCALE_LABEL_PAD + SCALE_LINE_HEIGHT / 2;
			parentLine.setPoint1(
				0.0,
				lineY
			);
			parentLine.setPoint2(
				width,
				lineY
			);
		}
	}

	private int computeLabelTextWidth(String label) {
		// rough estimate since the display font is not known.
		return label.length() * (SCALE_LINE_HEIGHT / 4);
	}

	private String computeLabelText(double value, int units, boolean showLabelUnits) {
		String label = "";
		// Values in minutes or larger units get the next smaller unit appended. For example, 2.5
		// minutes becomes 2m30s.
		if (showLabelUnits && units >= MINUTES) {
			// reformat e.g. 2 minutes 20 seconds becomes
			// 2m20s
			double subValue = (value - Math.floor(value)) * SCALE[units];
			subValue = subValue / SCALE[units - 1];
			subValue = Math.floor(subValue);
			label = fmt.format(Math.floor(value)) + unitLabel(units)
				+ (subValue <= 0 ? "" : fmt.format(Math.floor(subValue)) + unitLabel(units - 1));
		} else {
			label = fmt.format(value) + (showLabelUnits ? unitLabel(units) : "");
		}

		return label;
	}
}
