/*
 * Colors call links and called-object shapes by latency, using two ColorLens instances configured
 * from the same type. setGraphSummary has to run before visiting, because it stores the largest
 * visible link and method latencies that serve as the scale's maximum. visit skips hidden shapes
 * and dispatches by shape type. Links are always colored at depth 0 and objects at their VM depth;
 * reset recolors a shape as if its latency were zero.
 */
package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.util.Color;

import java.awt.GradientPaint;

public class LatencyColorLens extends AbstractDiagramModifier {

	static final long serialVersionUID = -2177571993345240589L;

	/**
	 * linkLens supplies only link colors; methodLens also decides whether an object's line, its
	 * paint, or both are changed.
	 */
	private ColorLens linkLens;
	private ColorLens methodLens;
	private double maxLinkSummary, maxMethodSummary;

	public LatencyColorLens(String type, boolean enabled,
								ICallGraphDiagram diagram) {
		super("Latency Coloring Lens", enabled, diagram);

		linkLens = new ColorLens(type);
		methodLens = new ColorLens(type);
	}

	/** Returns null
	*/
	public IModifierProperty[] getProperties() { return null; }

	/** @return a description of this modifier. */
	public String getDescription() {
		return "Modifies the view of the graph to display calls with different latencies as different colors.";
	}

	/**
	 * Re-reads the bounds and, once a summary is known, reapplies it so the stored maxima stay
	 * current.
	 */
	private void setType(String type) {
		linkLens.setType(type);
		methodLens.setType(type);
		if (graphSummary != null) {
			setGraphSummary(graphSummary);
		}
	}

	/** Extracts call graph summary */
	public void setGraphSummary(IGraphSummary summary) {
		super.setGraphSummary(summary);

		// The maxima come from the visible summaries, so the slowest visible shape gets a ratio of
		// 1 and its full color range.
		maxLinkSummary = summary.getVisibleLinkSummary().getMaxLatency();
		maxMethodSummary = summary.getVisibleMethodSummary().getMaxLatency();
	}

	public void visit(IShape shape) {
		// Hidden shapes are left with their current colors.
		if (!shape.isVisible()) {
			return;
		}
		super.visit(shape);
	}

	/** Implemented to color the link based on its latency relative to
	 * the maximum visible link latency.
	***/
	protected void _visit(IMethodCallShape callShape) {
		double time = 0;
		// Aggregation 0 uses total time and 1 uses the average per call; any other value leaves
		// time at 0.
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = callShape.getTotalTime();
				break;
			case 1:		// average time per call
				time = callShape.getTotalTime() / callShape.getCount();
				break;
		}

		Color newColor = linkLens.getColor(time, maxLinkSummary,
									(byte)0);

		__modify(callShape, newColor);
	}

	/** Implemented to color the shape based on its latency relative to
	 * the maximum visible method latency.
	***/
	protected void _visit(ICalledObjectShape shape) {
		// Zero-count objects are skipped, avoiding a divide by the count in average mode;
		// GraphSummary leaves them out of its method statistics too.
		if (shape.getCount() <= 0) {
			return;
		}

		double time = 0;
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = shape.getTotalTime();
				break;
			case 1:		// average time per call
				time = shape.getTotalTime() / shape.getCount();
				break;
		}

		Color newColor = methodLens.getColor(time, maxMethodSummary,
									shape.getVmDepth());
		__modify(shape, newColor);
	}

	/**
	 * At latency 0 the ratio is 0, so each channel gets its min, or min + range when inverse is
	 * set.
	 */
	protected void _reset(IMethodCallShape callShape) {
		Color defaultColor = linkLens.getColor(0.0, maxMethodSummary,
											(byte)0);

		__modify(callShape, defaultColor);
	}

	protected void _reset(ICalledObjectShape shape) {
		Color defaultColor = methodLens.getColor(0.0, maxMethodSummary,
												shape.getVmDepth());
		
		__modify(shape, defaultColor);
	}	

	private void __modify(IMethodCallShape shape, Color color) {
		shape.setLineColor(color);
	}

	private void __modify(ICalledObjectShape shape, Color color) {
		// Without either flag, an object's appearance is left unchanged.
		if(methodLens.colorModifiesLine()) shape.setLineColor(color);
		if(methodLens.colorModifiesPaint()) {
			// The gradient runs from the computed color at the top to black at the shape's height,
			// and the label is painted white.
			GradientPaint gp=
				new GradientPaint(0, 0, color.getColor(), 0, (float)shape.getHeight(),
					new java.awt.Color(0,0,0));
			shape.setPaint(
				new com.melsaro.diagnostics.client.gui.diagram.util.GradientPaint(gp));
			shape.getLabelShape().setPaint(new Color(255, 255, 255));
		}
	}
}
