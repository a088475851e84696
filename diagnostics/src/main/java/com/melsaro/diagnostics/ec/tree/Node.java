package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.INode;

import java.util.Collections;
import java.util.ListIterator;

/**
 * <code>Node</code> is the base of every node of the correlation and aggregation trees.
 * It keeps the link to the parent node; the subclasses decide how children are held.
 */
public abstract class Node implements INode {

	/**
	 * Handed back by nodes that have no children yet.
	 */
	@SuppressWarnings("rawtypes")
	protected static final ListIterator EMPTY_ITERATOR = Collections.emptyListIterator();

	/**
	 * The node holding this one, or null for a root or a node taken out of its tree.
	 */
	public Node parent;

	protected Node() {
		super();
	}

	public INode getParent() {
		return parent;
	}

	/**
	 * Adds a child to this node and makes this node its parent.
	 */
	public abstract void addChild( Node child );

	/**
	 * Takes a child out of this node.
	 */
	public abstract void removeChild( Node child );

	/**
	 * Appends a readable form of this node and its descendants to the buffer, indented by depth.
	 */
	public abstract void appendCommandString(StringBuffer buf, int depth,
		IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
		TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable);
}
