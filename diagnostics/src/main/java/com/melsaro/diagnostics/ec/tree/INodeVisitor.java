package com.melsaro.diagnostics.ec.tree;

/**
 * The INodeVisitor interface is implemented by classes that traverse the various
 * tree structures by using a TreeIterator.
 */
public interface INodeVisitor
{
	/**
	 * Called for each node visited in the tree, before the children of
	 * the node are visited.
	 */
	public void enterNode(TreeIteratorElement traceEventNodeElement);

	/**
	 * Called for each node after any and all children have been visited.
	 */
	public void leaveNode(TreeIteratorElement traceEventNodeElement);

}
