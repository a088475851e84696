package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.ec.api.INode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Walks a tree and hands each node to a visitor.
 * <p>
 * <code>traverse</code> walks depth first: each node is visited before its children and finished
 * after them.  <code>traverseBreadthFirst</code> visits level by level, and the visitor may take
 * nodes out of the tree while it walks.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeTraversal {

	protected final INode rootNode;
	protected final AbstractVisitor visitor;
	protected final TreeIteratorElement.IIteratorElementCreator elementCreator;

	public TreeTraversal( INode rootNode, AbstractVisitor visitor ) {
		this(rootNode, visitor, TreeIteratorElement.ITERATOR_ELEMENT_CREATOR);
	}

	public TreeTraversal( INode rootNode, AbstractVisitor visitor,
		TreeIteratorElement.IIteratorElementCreator elementCreator ) {
		this.rootNode = rootNode;
		this.visitor = visitor;
		this.elementCreator = elementCreator;
	}

	/**
	 * Depth first: visit(node), visit(node, element), the children, then finishVisit(node).
	 */
	public void traverse() {
		LinkedList<Object[]> stack = new LinkedList<Object[]>();
		TreeIteratorElement element = elementCreator.createIteratorElement(null, rootNode);
		enter(element);
		stack.addLast(new Object[] { element, rootNode.childIterator() });

		while (!stack.isEmpty()) {
			Object[] top = stack.getLast();
			Iterator children = (Iterator)top[1];
			if (children.hasNext()) {
				INode child = (INode)children.next();
				element = elementCreator.createIteratorElement((TreeIteratorElement)top[0], child);
				enter(element);
				stack.addLast(new Object[] { element, child.childIterator() });
			}
			else {
				stack.removeLast();
				visitor.finishVisit(((TreeIteratorElement)top[0]).node);
			}
		}
	}

	/**
	 * Breadth first: visit(node) and visit(node, element) for each node, level by level.
	 * The children of a level are read once the whole level has been visited, and the nodes the
	 * visitor took out of the tree meanwhile (their parent is null) are not descended into.
	 * Nodes have no finish step in this order.
	 */
	public void traverseBreadthFirst() {
		List<TreeIteratorElement> level = new ArrayList<TreeIteratorElement>();
		TreeIteratorElement root = elementCreator.createIteratorElement(null, rootNode);
		level.add(root);

		while (!level.isEmpty()) {
			for (TreeIteratorElement element : level) {
				enter(element);
			}

			List<TreeIteratorElement> nextLevel = new ArrayList<TreeIteratorElement>();
			for (TreeIteratorElement element : level) {
				if (element != root && null == element.node.getParent()) {
					continue;
				}
				for (Iterator children = element.node.childIterator(); children.hasNext(); ) {
					nextLevel.add(elementCreator.createIteratorElement(element, (INode)children.next()));
				}
			}
			level = nextLevel;
		}
	}

	private void enter( TreeIteratorElement element ) {
		visitor.visit(element.node);
		visitor.visit(element.node, element);
	}

	/**
	 * Receives the nodes of a traversal; every step does nothing unless overridden.
	 */
	public static abstract class AbstractVisitor {

		public void visit( INode node ) {
		}

		public void visit( INode node, TreeIteratorElement element ) {
		}

		public void finishVisit( INode node ) {
		}
	}
}
