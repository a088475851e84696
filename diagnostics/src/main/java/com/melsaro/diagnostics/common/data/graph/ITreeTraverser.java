package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Interface for helper class
 */
public interface ITreeTraverser {
    /**
     * One method is called when a node in the tree is
     * entered.
     * The input data should be, including the current depth,
     * the current node, and its location within the tree.
     * <p/>
     * The traversal mechanism expects one of the value
     * types CANCEL, GO_DEEPER,REMOVE_NODE,SKIP,TOO_DEEP to be
     * returned, which tells it how to behave in the event
     * that more children are to be looked at.  If children
     * should not be entered, then one of the SKIP, REMOVE_NODE,
     * or TOO_DEEP values should be returned.  In this case,
     * the level which is returned will be the one passed
     * to the exitNode event.  Of course CANCEL will stop the
     * iteration
     */
    Level enterNode(ITreeNode node, Level level);

    /**
     * The opposite of enter, this tells the traverser
     * that the node in question has just been
     * exited.
     * The return must be one of true or false, telling whether
     * other nodes to be traversed or not.
     */
    boolean exitNode(Level level);

    /**
     * One frame of the traversal stack. The parent links form the path back to the root, and the
     * child iterator holds the resume point within this node.
     */
    static public class Level {
        private final Level parent;

        private final ITreeNode node;

        private final Iterator childIterator;

        /**
         * This constructor is a convenience for passing back the
         * one of the constants from the enterNode event
         */
        private Level() {
            // Sentinel instances have no node, parent or iterator, so getNodeData returns null for
            // them and toString would fail.
            parent = null;
            this.node = null;
            this.childIterator = null;
        }

        public Level(ITreeNode node, Level parent) {
            this.node = node;
            this.parent = parent;
            // The iterator is taken at construction time, so children added later may not be seen
            // by this frame.
            this.childIterator = node.getChildIterator();
        }

        public final Level getParent() {
            return parent;
        }

        public final ITreeNode getNode() {
            return node;
        }

        public final INodeData getNodeData() {
            return null != node ? node.getData() : null;
        }

        public final Iterator getChildIterator() {
            return childIterator;
        }

        /**
         * Builds the path root-first by prepending ancestors, so the last element is always this
         * level.
         */
        public List<Level> getPath() {
            final LinkedList<Level> list = new LinkedList<Level>();
            list.add(this);
            for (Level iter = parent; null != iter; iter = iter.parent) {
                list.addFirst(iter);
            }
            return list;
        }

        @Override
        public String toString() {
            final StringBuffer ret = new StringBuffer();
            for (Level lev : getPath()) {
                // This dereferences the node, so it must only be called on real levels and never
                // on sentinel constants.
                ret.append(lev.getNode().getData());
                ret.append(",");
            }
            return ret.toString();
        }
    }

    /**
     * Any CANCEL indicates that the traversal should
     * complete.
     */
    Level CANCEL = new Level();

    /**
     * Any returned GO_DEEPER value indicates to the traverser that it should continue
     * traversing deeper
     */
    static final Level GO_DEEPER = null;

    /**
     * Any returned TOO_DEEP value indicates to the traverser that it should not continue to any children deeper
     * below this node
     */
    final Level TOO_DEEP = new Level();

    /**
     * Any returned REMOVE_NODE value indicates to the traverser that it should remove the current node
     * from the traverser.
     */
    final Level REMOVE_NODE = new Level();

    /**
     * Any returned SKIP value indicates to the traverser that it should not
     * a) enter the current node and b) should not continue to any children deeper
     * below this node
     */
    final Level SKIP = new Level();

}
