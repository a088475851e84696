package com.melsaro.diagnostics.client.gui.diagram.lens;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISummaryData;

import java.io.Serializable;

/** Statistical Summary about a Call Graph Diagram.
*/
public class GraphSummary implements IGraphSummary, Serializable {

	static final long serialVersionUID = 2936585832813133565L;

	/**
	 * Read once when the class loads, from the diagram properties, defaulting to 2 and 10.
	 */
	private static int MIN_LINE_THICKNESS =
		DiagramFactory.get().getProperties().getProperty(
			"pfmt.godel.call_graph.min_line_thickness", 2);
	private static int LINE_THICKNESS_RANGE =
		DiagramFactory.get().getProperties().getProperty(
			"pfmt.godel.call_graph.line_thickness_range", 10);

	/** The diagram being summarized. */
	protected ICallGraphDiagram diagram;

	/**	Protected <code>SummaryData</code> object for params. */
	protected transient SummaryData linkSummaryData;
						/**	Protected <code>SummaryData</code> object for params. */
	protected transient SummaryData methodSummaryData;
						/**	Protected <code>SummaryData</code> object for params. */
	protected transient SummaryData visibleLinkSummaryData;
						/**	Protected <code>SummaryData</code> object for params. */
	protected transient SummaryData visibleMethodSummaryData;
	
	public GraphSummary(ICallGraphDiagram diagram) {
		this.diagram = diagram;
	}

	/** @return the associated <code>ICallGraphDiagram</code> object. */
	public ICallGraphDiagram getDiagram() { return diagram; }

	public void setDiagram(ICallGraphDiagram v) { diagram = v; }

	/** Accessor method for Statistics of all calls.
     *	@return the <code>SummaryData</code> object, null before
     *	<code>resetGraphSummary</code> is called.
	 */
	public ISummaryData getLinkSummary() { return linkSummaryData; }

	/** Accessor method for Statistics of all objects.
     *	@return the <code>SummaryData</code> object, null before
     *	<code>resetGraphSummary</code> is called.
	 */
	public ISummaryData getMethodSummary() { return methodSummaryData; }

	/** Accessor method for Statistics of visible calls.
     *	@return the <code>SummaryData</code> object, null before
     *	<code>resetGraphSummary</code> is called.
	 */
	public ISummaryData getVisibleLinkSummary() {
		return visibleLinkSummaryData;
	}
	
	/** Accessor method for Statistics of visible methods.
     *	@return the <code>SummaryData</code> object, null before
     *	<code>resetGraphSummary</code> is called.
	 */
	public ISummaryData getVisibleMethodSummary() {
		return visibleMethodSummaryData;
	}

	/** Initializes the SummaryData objects. */
	public void resetGraphSummary() {
		linkSummaryData = new SummaryData();
		methodSummaryData = new SummaryData();
		visibleLinkSummaryData = new SummaryData();
		visibleMethodSummaryData = new SummaryData();
	}

	/** Visit shape and dispatch to type-specific visit method. 
	 * @param shape the shape to visit.
	 */
	public void visit(IShape shape) {
		if (shape instanceof IMethodCallShape) {
			_visit((IMethodCallShape)shape);
		}
		else if (shape instanceof ICalledObjectShape) {
			_visit((ICalledObjectShape)shape);
		}
	}

	/** Updates the link summary data. */
	private void _visit(IMethodCallShape callShape) {
		// Every link is counted, including hidden ones, and visible links are also added to the
		// visible totals.
		long count = callShape.getCount();
		double time = 0;
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = callShape.getTotalTime();
				break;
			case 1:		// average time per call
				time = callShape.getTotalTime() / callShape.getCount();
				break;
		}

		linkSummaryData.updateSummaryData(count, time);
		if (callShape.isVisible()) {
			visibleLinkSummaryData.updateSummaryData(count, time);
		}
	}

	/** Updates the method summary data. */
	private void _visit(ICalledObjectShape shape) {
		long count = shape.getCount();
		
		// Shapes with no calls are left out of both method summaries, which also avoids dividing
		// by zero in average mode.
		if (count == 0)
			return;
			
		double time = 0;
		switch (diagram.getLatencyAggregation()) {
			case 0:		// total time
				time = shape.getTotalTime();
				break;
			case 1:		// average time per call
				time = shape.getTotalTime() / shape.getCount();
				break;
		}

		methodSummaryData.updateSummaryData(count, time);
		if (shape.isVisible()) {
			visibleMethodSummaryData.updateSummaryData(count, time);
		}
	}

	public String toString() {
		return "GraphSummary:\n  Method: " + methodSummaryData +
				"\n  Link: " + linkSummaryData +
				"\n  Visible Method: " + visibleMethodSummaryData +
				"\n  Visible Link: " + visibleLinkSummaryData;
	}
}
