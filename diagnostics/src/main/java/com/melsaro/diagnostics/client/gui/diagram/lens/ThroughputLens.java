/*
 * Sets each visible method-call edge's line thickness in proportion to its call count, leaving
 * object shapes untouched. setGraphSummary must run before any visit, since it derives the minimum
 * count and bucket width that _visit divides by; _reset returns edges to the minimum thickness.
 * Both thickness limits are static, read from the diagram factory's properties when the class
 * loads.
 */
package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.common.util.StdDev;

public class ThroughputLens extends AbstractDiagramModifier implements ILens {
	static final long serialVersionUID = 8696585369032042616L;
	private static int MIN_LINE_THICKNESS;

	public ThroughputLens(boolean enabled, ICallGraphDiagram diagram) {
		super("Throughput Thickness Lens", enabled, diagram);
	}
	
	public String getDescription() {
		return "Modifies the view of the Call graph to display calls with more throughput with thicker lines.";
	}
	
	/**
	* @return the properties associated with this modifier.
	*/
	public IModifierProperty[] getProperties() {
		return null;
	}

	public void setDiagram(ICallGraphDiagram diagram) {
		super.setDiagram(diagram);
	}
	
	public void setGraphSummary(IGraphSummary summary) {
		super.setGraphSummary(summary);
		// graphSummary is set by the super call above. Counts within two standard deviations are
		// spread over LINE_THICKNESS_RANGE steps: a deviation of 5 and a range of 10 give a bucket
		// of 1 call.
		StdDev countDev = graphSummary.getVisibleLinkSummary().getCountStdDev();
		double cntRng = countDev.getStdDeviation() * 2;
		cntBucket = cntRng / (double) LINE_THICKNESS_RANGE;
		minCallCount = graphSummary.getVisibleLinkSummary().getMinCallCount();
	}

	public void visit(IShape shape) {
		if (!shape.isVisible()) return;
		super.visit(shape);
	}
	
	protected void _visit(IMethodCallShape callShape) {
		double val = MIN_LINE_THICKNESS;
		
		// Profile diagrams keep the minimum thickness.
		if (!diagram.isProfile()) {
			// With minimum count 3 and bucket 1, count 9 gives 6, count 20 gives 17 and is capped
			// at 12 (with limits 2 and 10), and count 4 gives 1 and is raised to 2. A zero bucket
			// yields infinity or NaN; NaN fails both comparisons and is caught by the last branch.
			val = (callShape.getCount() - minCallCount) / cntBucket;
			if (val < MIN_LINE_THICKNESS)
				val = MIN_LINE_THICKNESS;
			else if (val > MIN_LINE_THICKNESS+LINE_THICKNESS_RANGE)
				val = MIN_LINE_THICKNESS+LINE_THICKNESS_RANGE;
			else if (Double.isNaN(val))
				val  = MIN_LINE_THICKNESS;
		}
		
		__modify(callShape, val);
	}

	protected void _visit(ICalledObjectShape cos) {}
	
	protected void _reset(IMethodCallShape callShape) {
		__modify(callShape, MIN_LINE_THICKNESS);
	}
	
	protected void _reset(ICalledObjectShape shape) {}

	private void __modify(IMethodCallShape callShape, double val) {
		callShape.setLineThickness((float) val);
	}

	private static int LINE_THICKNESS_RANGE = DiagramFactory.get().getProperties().getProperty("pfmt.godel.call_graph.line_thickness_range", 10);
	private double cntBucket;
	private long minCallCount;

	// minimum line thickness is configurable through the diagram properties
	static {
		MIN_LINE_THICKNESS = DiagramFactory.get().getProperties().getProperty("pfmt.godel.call_graph.min_line_thickness", 2);
	}
}
