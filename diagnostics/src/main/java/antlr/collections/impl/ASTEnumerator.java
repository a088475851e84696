/*
 * Enumerates the AST nodes held in a Vector in order, from slot 0 through the vector's
 * lastElement, locking on the enumerator wrapper while it checks and reads each slot.
 */
package antlr.collections.impl;

import antlr.collections.AST;
import antlr.collections.ASTEnumeration;

import java.util.NoSuchElementException;

public class ASTEnumerator implements ASTEnumeration {

	VectorEnumerator	nodes;
	int					index;

	public ASTEnumerator(Vector v) {
		nodes = new VectorEnumerator(v);
	}

	public boolean hasMoreNodes() {
		synchronized (nodes) {
			return index <= nodes.vector.lastElement;
		}
	}

	public AST nextNode() {
		synchronized (nodes) {
			if (index > nodes.vector.lastElement)
				throw new NoSuchElementException("ASTEnumerator");
			return (AST) nodes.vector.data[index++];
		}
	}
}
