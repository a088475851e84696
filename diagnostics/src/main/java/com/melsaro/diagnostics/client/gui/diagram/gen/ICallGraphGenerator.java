package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.common.data.graph.INode;

import java.util.Collection;
import java.util.Set;

/**
* This interface is used to declare the required behaviors of a call graph generator.
*/
public interface ICallGraphGenerator {
	/**
	* The maximum number of nested calls.
	*/
	static final int MAXIMUM_NESTED =
		DiagramFactory.get().getProperties()
			.getProperty("pfmt.godel.call_graph.maximum_nested", 50);

	/**
	* Generate a model of the call graph
	*/
	void generateCallGraph(Collection<INode> rootNodes);

	/**
	* This method returns the diagram roots added to when generating the call graph.
	*/
	Set getDiagramRoots();

	/**
	* This method is called after the call graph model is generated.
	*/
	void finishCallGraph();

	/**
	* This method sets up which layout is to be generated.
	*/
	void createLayout();

	/**
	* This method is used to setup each specific layout for the 
	* different layouts implemented in different general types.
	* @throws NoGraphDataException If the traces filtered contained no graph data.
	* @see	CallGraphAggregateGenerator#setupLayout
	*/
	void setupLayout() throws NoGraphDataException;

	/**
	* This method is called to lay out the call graph shapes.
	* @exception NoGraphDataException If the traces filtered exist but contain no graph data
	* @see	#setupLayout
	*/
	void runLayout() throws NoGraphDataException;

	/**
	* This method is called to connect self link calls to their respective owner node.
	*/
	void resetLinks();

	/**
	* This method is used to track if the layout has been run at least once.  Typically, 
	* extending classes do not modify the expected false initial return value.
	* @return If the layout has been processed at least once.
	*/
	boolean layedOutOnce();

	
}
