/*
 * Sets up aggregate call graphs for layout with CallGraphLayout. createLayout must run before
 * setupLayout, which passes the shared diagram-root set to that layout; runLayout then runs the
 * layout and clears currentLayout. Root nodes given to generateCallGraph create no shapes here.
 */
package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.Set;

/**
* This class is used to generate an aggregate call graph.
*/
public class CallGraphAggregateGenerator extends CallGraphGen {
	static final long serialVersionUID = 7711585129117951522L;

	/**
	 * Read once from the diagram properties, default 35; with 35, _truncateName turns names over
	 * 38 characters into three dots plus the last 32.
	 */
	private static int TRUNCATE_NAME_LENGTH = 
		DiagramFactory.get().getProperties().getProperty("pfmt.godel.call_graph.aggregate.truncate_name_length", 35);

	/**
	 * The diagram shape for aggregate called objects.
	 */
	private static final String CALLED_OBJECT_SHAPE
		= "com.melsaro.opal.common.gui.diagram.CalledObjectShape";

	/**
	* Constructor initializes all fields.
	*/
	public CallGraphAggregateGenerator(ICallGraphDiagram diagram) {
		super(diagram);
		truncateNameLength = TRUNCATE_NAME_LENGTH;
	}
	
	public void createLayout() {
		currentLayout = new CallGraphLayout();
	}
	
	public void setupLayout() throws NoGraphDataException { 
		Set layoutRoots = getDiagramRoots();

		if (currentLayout instanceof CallGraphLayout) {
			CallGraphLayout layout = (CallGraphLayout)currentLayout;
			// setRoots skips shapes it already holds, so repeated calls add no duplicates.
			layout.setRoots((IShape[])layoutRoots.toArray(new IShape[0]));
		}
	}
	
	protected void displayLayoutError(int result) throws NoGraphDataException {
		// Unless the layout is a CallGraphLayout, no error is logged at all.
		if (currentLayout instanceof CallGraphLayout) {
			switch(result) {
				case CallGraphLayout.ERROR_NO_GRAPH_DATA:
					// This case only logs and throws nothing, so runLayout returns normally.
					LoggerManager.warning(
					"com.melsaro.opal.common.gui.diagram", "Layout failed, no root nodes.");
					break;
				default:
					super.displayLayoutError(result);
					break;
			}
		}
	}

	protected void _rootNode(INode child) {
	}

	public void resetLinks() {
	}
}
