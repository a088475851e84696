package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISummaryData;
import com.melsaro.diagnostics.client.gui.diagram.properties.NumericProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.NumericSliderProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.common.util.StdDev;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** <code>CriticalPathFilter</code> filters the graph based on what algorithm
 *	is employed.  Currently, only one method is implemented: filtering
 *	based on how the call time varies from the mean call time
 *	in the graph.
 */
public class CriticalPathFilter extends AbstractDiagramModifier
								implements IFilter {

	static final long serialVersionUID = 7401753304877417654L;

	/** The "Top N Nodes" numeric property. */
	private NumericProperty topNProperty =
		new NumericProperty("Top N Roots:", 5);

	/** The Standard Deviation Property. */
	private NumericSliderProperty stdDProperty =
		new NumericSliderProperty("Nodes Shown:", -1, 1, -1, 10,
							"Less", "More");

	/** A set of CallLink's that have been modified by the user. */
	private Set userModified = null;

	/** A list of the "Top N" root shapes. */
	private List topNList = null;

	/** The time above which links are displayed. */
    private double stdDevCompare;

	private static final boolean deepDebug = false;

	public CriticalPathFilter(boolean enabled,
								ICallGraphDiagram diagram) {
		super("Critical Path Filter", enabled, diagram);

		userModified = new HashSet();
	}

	/** Returns resident properties for this modifier.
	 *	@return the properties for this modifier.
	 */
	public IModifierProperty[] getProperties() {
		return new IModifierProperty [] { topNProperty, stdDProperty };
	}

	/** @return a description of this modifier. */
	public String getDescription() {
		return "Filters the Call graph data based on a notion of \"Critical "
				+ "Path\", the path through the call graph which represents " +
				"the most time spent.";
	}

	/** See IFilter.userModifiedVisibility API */
	public void userModifiedVisibility(Object ob, boolean vis) {
		ICalledObjectShape shape = null;
		IMethodCallShape link = null;

		if (ob instanceof ICalledObjectShape) {
			shape = (ICalledObjectShape)ob;
			// Only incoming links are recorded as user modified; the vis flag is ignored and
			// non-shape objects are skipped.
			Iterator i = shape.getCallerIterator();
			while (i.hasNext()) {
				link = (IMethodCallShape)i.next();
				userModified.add(link);
			}
		}
	}

	/** Clears the set of user modified links. */
	public void propertiesUpdated() {
		super.propertiesUpdated();
		// New property values clear earlier user choices, so this filter controls every link
		// again.
		userModified.clear();
	}

	private double getTime(ICalledObjectShape shape) {
		double time = 0;
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = shape.getTotalTime();
				break;
			case 1:		// average time per call
				// Average mode divides by the count; in integer arithmetic a zero count throws.
				time = shape.getTotalTime() / shape.getCount();
				break;
		}
		return time;
	}

	private double getTime(IMethodCallShape shape) {
		double time = 0;
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = shape.getTotalTime();
				break;
			case 1:		// average time per call
				time = shape.getTotalTime() / shape.getCount();
				break;
		}
		return time;
	}

	/** Method overridden from IVisualDiagramModifier.  This method call is
	 *	necessary in this case so that we can grab the SummaryData object
	 *	for the IDiagramModel.
	 *	@param summary the <code>GraphSummary</code> object constructed for
	 *		this graph.
	 */
	public void setGraphSummary(IGraphSummary summary) {
		super.setGraphSummary(summary);
		// Needs the link summary to be filled, so the summary must be reset and visited before
		// this is called.
		ISummaryData data = graphSummary.getLinkSummary();
		StdDev countDev = data.getTimeStdDev();
		// The slider runs from -1 to 1 and is negated, so "More" lowers the threshold. For
		// example, mean 10, deviation 4 and slider 1 give 10 - 4 = 6.
		double stdDPropValue = stdDProperty.getValue() * -1;
		stdDevCompare = data.getMeanTime() +
						((countDev.getStdDeviation() * stdDPropValue));

		double topNValue = topNProperty.getValue();
		Set roots = diagram.getDiagramRoots();

		if (roots != null) {
			ICalledObjectShape[] rootsArray = (ICalledObjectShape[])
					roots.toArray(new ICalledObjectShape[roots.size()]);
			ICalledObjectShape[] topNArray = null;

			// Roots are sorted only when there are more than N; otherwise all are kept and their
			// visibility is left as it is.
			if (rootsArray.length <= topNValue) {
				topNArray = rootsArray;
			}
			else {
				topNArray = new ICalledObjectShape[(int)topNValue];
				// Sorts by descending time, so the N slowest roots come first.
				Arrays.sort(rootsArray, new Comparator() {
					public int compare(Object o1, Object o2) {
						ICalledObjectShape cs1 = (ICalledObjectShape)o1;
						ICalledObjectShape cs2 = (ICalledObjectShape)o2;

						if (getTime(cs1) > getTime(cs2)) {
							return -1;
						}
						else if (getTime(cs1) < getTime(cs2)) {
							return 1;
							}
						else {
							return 0;
						}
					}

					public boolean equals(Object o1, Object o2) {
						return this.compare(o1, o2) == 0;
					}
				});

				// Entries with index below N stay visible and all others are hidden.
				for (int index = rootsArray.length - 1; index >= 0;
						index--) {

					if (index < topNValue) {
						topNArray[index] = rootsArray[index];
						topNArray[index].setVisible(true);
					}
					else {
						rootsArray[index].setVisible(false);
					}
				}
			}

			// Stays null when the diagram has no roots, and then _visit applies to every link.
			topNList = Arrays.asList(topNArray);
		}
	}

	/** Overridden to filter links based on whether their time exceeds the
	 *	mean link time shifted by the chosen number of standard deviations.
	 *	@param callShape the <code>CallLink</code> panel to be visited.
	 */
	protected void _visit(IMethodCallShape callShape) {
		// Links that the user changed keep their visibility.
		if (userModified.contains(callShape)) {
			return;
		}
		boolean visible = false;
		// Only links strictly above the threshold are shown.
		if (getTime(callShape) >
				stdDevCompare) {
			visible = true;
		}
		if (callShape.isVisible() != visible) {
			ICalledObjectShape caller = (ICalledObjectShape)callShape.getSource();
			// A change is applied only to links whose caller leads back to one of the top-N roots.
			if (topNList == null || caller.containsRoot(topNList)) {
				callShape.setVisible(visible);
			}
		}
	}

	protected void _visit(ICalledObjectShape shape) { }

	protected void _reset(IMethodCallShape shape) {
		shape.setVisible(true);
	}

	protected void _reset(ICalledObjectShape shape) {
		shape.setVisible(true);
	}
}
