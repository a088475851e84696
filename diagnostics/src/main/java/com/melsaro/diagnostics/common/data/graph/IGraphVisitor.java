/*
 * Declares a visitor callback that receives a source node, a call node, and flags for the first
 * and last visit. Level is a traversal frame that links to its parent frame and holds one graph
 * node with that node's child iterator.
 */
package com.melsaro.diagnostics.common.data.graph;

import java.util.Iterator;

public interface IGraphVisitor {
  public void visit(IGraphNode fromNode, IGraphCallNode toCall, boolean isFirstTime, boolean isLastTime);

  public static class Level {
    private final Level     parent;
    private final IGraphNode node;

    private final Iterator  childIterator;

    /**
     * Should never be called
     */
    private Level() {
      parent = null;
      node = null;
      childIterator = null;
    }

    public Level(IGraphNode node, Level parent) {
      this.node = node;
      this.parent = parent;
      // The iterator is fetched once and stored, so every getChildIterator call returns the same
      // instance and progress through the children carries over between calls.
      childIterator = node.getChildIterator();
    }

    public final Level getParent() {
      return parent;
    }

    public final IGraphNode getNode() {
      return node;
    }

    public final Iterator getChildIterator() {
      return childIterator;
    }
  }
}
