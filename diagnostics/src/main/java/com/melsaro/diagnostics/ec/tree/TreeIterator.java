package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.ec.api.INode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Walks a tree depth first, parents before children, starting with the given node itself.
 * The tree must not change during the walk.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeIterator<T extends INode> {

	private final TreeIteratorElement.IIteratorElementCreator creator;

	/**
	 * The elements whose children are still being walked, with their child iterators.
	 */
	private final LinkedList<Object[]> stack = new LinkedList<Object[]>();

	private TreeIteratorElement<T> next;

	public TreeIterator( INode rootNode ) {
		this(rootNode, TreeIteratorElement.ITERATOR_ELEMENT_CREATOR);
	}

	public TreeIterator( INode rootNode, TreeIteratorElement.IIteratorElementCreator creator ) {
		this.creator = creator;
		this.next = creator.createIteratorElement(null, rootNode);
	}

	public boolean hasNext() {
		return null != next;
	}

	public TreeIteratorElement<T> nextNode() {
		if (null == next) {
			throw new NoSuchElementException();
		}
		TreeIteratorElement<T> current = next;
		next = null;

		stack.addLast(new Object[] { current, current.node.childIterator() });
		while (!stack.isEmpty()) {
			Object[] top = stack.getLast();
			Iterator children = (Iterator)top[1];
			if (children.hasNext()) {
				next = creator.createIteratorElement((TreeIteratorElement)top[0], (INode)children.next());
				break;
			}
			stack.removeLast();
		}
		return current;
	}
}
