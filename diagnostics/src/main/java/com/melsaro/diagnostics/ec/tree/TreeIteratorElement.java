package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.ec.api.INode;

/**
 * One node met by a <code>TreeIterator</code> or a <code>TreeTraversal</code>, with the element of
 * its parent, so that visitors can see where in the tree the node is.
 */
public class TreeIteratorElement<T extends INode> {

	/**
	 * Creates plain elements.
	 */
	@SuppressWarnings("rawtypes")
	public static final IIteratorElementCreator ITERATOR_ELEMENT_CREATOR = new IIteratorElementCreator<INode>() {
		public TreeIteratorElement<INode> createIteratorElement(TreeIteratorElement<INode> parentElement, INode node) {
			return new TreeIteratorElement<INode>(parentElement, node);
		}
	};

	public final T node;

	/**
	 * The element of the parent node, null for the node the walk started at.
	 */
	public final TreeIteratorElement<T> parentElement;

	private final int depth;

	/**
	 * An object of the visitor's own tree that the nodes below this one hang from; handed down
	 * from the parent element and null unless a visitor sets it.
	 */
	protected Object baseNode;

	public TreeIteratorElement( TreeIteratorElement<T> parentElement, T node ) {
		this.parentElement = parentElement;
		this.node = node;
		if (null == parentElement) {
			depth = 0;
		}
		else {
			depth = parentElement.depth + 1;
			baseNode = parentElement.baseNode;
		}
	}

	/**
	 * The number of steps from the node the walk started at, which has depth 0.
	 */
	public int getDepth() {
		return depth;
	}

	public TreeIteratorElement<T> getParentElement() {
		return parentElement;
	}

	public Object getBaseNode() {
		return baseNode;
	}

	/**
	 * Makes the elements of a walk, so that a walk can carry extra state in each element.
	 */
	public static interface IIteratorElementCreator<T extends INode> {
		public TreeIteratorElement<T> createIteratorElement( TreeIteratorElement<T> parentElement, T node );
	}
}
