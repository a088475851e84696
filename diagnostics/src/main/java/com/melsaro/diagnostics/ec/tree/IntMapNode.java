/*
 * Keeps a node's children in an int-keyed hash map that is created only when the first child is
 * added. Until then, the accessors return an empty iterator, zero or null. Adding a child also
 * sets that child's parent to this node, and command-string output walks the children one level
 * deeper.
 */
package com.melsaro.diagnostics.ec.tree;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.collections.tinymaps.IntMapIterator;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IIntMapNode;
import com.melsaro.diagnostics.ec.api.INode;

import java.util.Iterator;

/**
 * <code>IntMapNode</code> models a node that may have many children connected
 * via a Hash Map.
 * 
 */
public abstract class IntMapNode extends Node implements IIntMapNode {

	protected OpenIntObjectHashMap children;

	protected IntMapNode() {
		super();
	}

	public Iterator<ProbeNode> childIterator() {
		if (null == children) {
			return EMPTY_ITERATOR;
		} else {
			return new IntMapIterator(children);
		}
	}

	public int childCount() {
		if (null == children) {
			return 0;
		}
		return children.size();
	}

	public void addChild(int key, Node child) {
		if (null == children) {
			// The map is created lazily with room for ten entries, and a child put under an
			// existing key replaces the earlier one.
			children = new OpenIntObjectHashMap(10);
		}

		children.put(key, child);
		child.parent = this;
	}

	public INode getChildById(int id) {
		if (null == children) {
			return null;
		} else {
			return (Node) children.get(id);
		}
	}

	public void removeChild(int key) {
		if (null != children) {
			children.removeKey(key);
		}
	}

	public void removeChild(Node child) {
		if (null == children)
			return;
		// The colt map reports a value it does not hold as Integer.MIN_VALUE, so that result means
		// the child is absent and nothing is removed.
		int key = children.keyOf(child);
		if (Integer.MIN_VALUE != key) {
			children.removeKey(key);
		}
	}

    public void appendCommandString(StringBuffer buf, int depth,
    	IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
                           TxnInfoTable txnInfoTable,
                        MethodInfoTable methodInfoTable) {
    	
        
    	// Writes nothing for this node itself and visits the children in the map's iteration
    	// order.
    	for( Iterator children = childIterator(); children.hasNext(); ) {
    		Node child = (Node)children.next();
    		
    		child.appendCommandString( buf, depth + 1, 
    			globalSymbolTable, probeSymbolTable, 
    			txnInfoTable, methodInfoTable);
    	}
    }
}
