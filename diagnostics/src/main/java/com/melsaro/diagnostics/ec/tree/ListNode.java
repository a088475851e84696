/*
 * Keeps a node's children in a linked list that preserves insertion order and is created only on
 * the first add or front insert. Until then, the iterators, count and last-child lookup return
 * empty results or null. Both add methods set each child's parent to this node.
 */
package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.INode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * <code>ListNode</code> provides an abstract base implementation for many <code>INode</code>
 * objects that may contain other descendants.  
 * 
 */
public abstract class ListNode extends Node {

	// -- fields ----------------------------------------------------- //
	/**
	 *  A <code>LinkedList</code> containing all of the children of this node
	 */
	protected LinkedList children;
	
	protected ListNode() {
		super();
	}

	public Iterator childIterator() {
		if( null == children ) {
			return EMPTY_ITERATOR;			
		} else {
			return children.iterator();
		}
	}

	/**
	 * The index goes to LinkedList.listIterator, which throws IndexOutOfBoundsException unless it
	 * lies between 0 and childCount(). With no list, the index is ignored and an empty iterator is
	 * returned.
	 */
	public ListIterator childListIterator( int idx ) {
		if( null == children ) {
			return EMPTY_ITERATOR;			
		} else {
			return children.listIterator( idx );
		}
	}

	public int childCount() {
		if( null == children ) {
			return 0;
		}
		return children.size();
	}

	/**
	 * Returns null both when no list exists and when removals have emptied it.
	 */
	public INode getLastChild() {
		if( childCount() > 0) {
			return (INode)children.getLast();
		}
		return null;
	}

	public void insertChildFirst( Node child ) {
		if( null == children ) {
			children = new LinkedList();
		}
		children.add( 0, child );
		child.parent = this;
	}

	public void addChild( Node child ) {
		if( null == children ) {
			children = new LinkedList();
		}

		children.add( child );
		child.parent = this;
	}

	public void removeChild( Node child ) {
		if( null != children ) {
			// Removes only the first element equal to the child, and the removed child's parent
			// field is left unchanged.
			children.remove( child );
		}
	}

	public void removeLastChild() {
		if( null != children ) {
			// If the list exists but is empty, LinkedList.removeLast throws
			// NoSuchElementException.
			children.removeLast();
		}
	}
	
    public void appendCommandString(StringBuffer buf, int depth,
    	IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
                           TxnInfoTable txnInfoTable,
                        MethodInfoTable methodInfoTable) {
    	
        
    	for( Iterator children = childIterator(); children.hasNext(); ) {
    		Node child = (Node)children.next();
    		
    		child.appendCommandString( buf, depth + 1, 
    			globalSymbolTable, probeSymbolTable, 
    			txnInfoTable, methodInfoTable);
    	}
    }
}
