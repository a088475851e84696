package com.melsaro.diagnostics.common.data.graph;

/**
 *
 * Applies a visitor pattern to the node tree.
 *
 */
public interface INodeVisitor 
{
	/**
	 * Called once for each node the traversal reaches.
	 */
	public void visitNode( INode node );
	
}
