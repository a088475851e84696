package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A data model for call graph tree tables. This allows the CallGraphFrame to
 * use the same model for a diagram and the diagram's sub-tree nodes
 */
public abstract class CallGraphShapeModel extends CallGraphModel implements IDiagramListener {

    /** A shape-based call graph tree node wrapper for a diagram */
    protected static class CGSNode extends CallGraphModel.CGNode {
        private ICallGraphDiagram mDiagram;

        public CGSNode(IDiagram diagram) {
            this.mDiagram = (ICallGraphDiagram) diagram;

            // add the diagram's roots to the set of children
            Set diagramRoots = this.mDiagram.getDiagramRoots();

            // A diagram with no roots gives an empty root node.
            if (diagramRoots != null) {
                ICalledObjectShape curRoot;

                Iterator roots = diagramRoots.iterator();

                while (roots.hasNext()) {
                    curRoot = (ICalledObjectShape) roots.next();
                    // Synthetic shapes only join disjoint subgraphs and are not shown as rows.
                    if (!curRoot.isSynthetic()) {
                        this.nodes.add(curRoot);
                    }
                }
            }
        }

        public ICallGraphDiagram getDiagram() {
            return this.mDiagram;
        }
    }

    /* ********************** CallGraphShapeModel methods ************* */
    /**
     * Create a call graph model for a root diagram, a list of column names, and a
     * list of column types.
     * @param root the diagram for the data graph
     * @param columnNames a list of column names
     * @param columnTypes a list of column types
     */
    public CallGraphShapeModel(IDiagram root, String[] columnNames, Class[] columnTypes) {
        // The root wraps the diagram, and this model listens so structure changes refresh the
        // tree.
        super(new CGSNode(root), columnNames, columnTypes);
        root.addDiagramListener(this);
    }

    /*
     * TreeModel methods
     */
    /**
     * Get the parent of a given node. In a CallGraphShapeModel, if the node passed
     * in is not a diagram, the node's parent is defined to be the unique caller of
     * the node. A node may now have two callers but both callers must have the same
     * calledObjectRep If the caller's calledObjectRep is a synthetic shape, then
     * the node's parent is null. (Synthetic shapes are used to connect disjoint
     * subgraphs)
     * @param node the node of interest
     * @return null (node is diagram) or the unique caller of a CalledObjectShape
     * @pre node is a member of the tree
     */

    public Object getParent(Object node) {
        Object ret = null;

        if (node instanceof ICalledObjectShape) {
            ICalledObjectShape shape = (ICalledObjectShape) node;

            if (shape.getCallerCount() > 0) {
                // Only the first caller is used; with several callers the parent depends on
                // iteration order.
                IMethodCallShape call = (IMethodCallShape) shape.getCallerIterator().next();

                ICalledObjectShape source;

                source = (ICalledObjectShape) call.getSource();
                if (!source.isSynthetic()) {
                    ret = source;
                } else {
                    ret = null;
                }
            }
        } else if (node instanceof CGSNode) {
            ret = null;
        }

        return ret;
    }

    /**
     * Get the child of <code>node</code> at index <code>i</code>. If node is a
     * diagram, this is the list of root diagram shapes. If node is a CalledShape,
     * the children are the CalledShapes it connects to. <code>index</code> must be
     * between 0 and <code>getChildCount(node)</code>.
     * @param node the node of interest
     * @param index the number of the child of <code>node</code>
     * @return the index'th child of <code>node</code>
     * @pre index >= 0 and index < getChildCount(node)
     */

    public Object getChild(Object node, int index) {
        Object ret = null;

        // The CGNode root answers from its list; any other node falls through to the shape's
        // method calls.
        ret = super.getChild(node, index);

        if (ret == null) {
            if (node instanceof ICalledObjectShape) {
                ICalledObjectShape call = (ICalledObjectShape) node;
                // not synthetic, must be target
                ICalledObjectShape target;

                // With a synthetic target the child is null, though it still counts in
                // getChildCount.
                target = (ICalledObjectShape) call.getMethodCall(index).getTarget();
                if (!target.isSynthetic()) {
                    ret = target;
                } else {
                    ret = null;
                }
            }
        }

        return ret;
    }

    /**
     * Get the number of children for a node. If the node is a diagram, this is the
     * number of root diagram shapes. If the node is a CalledShape, this is the
     * number of calls it makes, the number of synthetic nodes, and the number of
     * diagram roots of its called object rep.
     * @param node the node of interest
     * @return the number of children of <code>node</code>
     */

    public int getChildCount(Object node) {
        /* Figure out the count. */
        int ret = super.getChildCount(node);

        if (ret >= 0) {
            return ret;
        } else {
            if (node instanceof ICalledObjectShape) {
                ICalledObjectShape call = (ICalledObjectShape) node;
                // Counts every method call, including those to synthetic targets.
                return call.getMethodCallCount();
            }

            return -1;
        }
    }

    /**
     * Find the path to <code>node</code> in call graph space. The path is found
     * from the root of the diagram or the root of the synthetic nodes to the node
     * in question.
     * @param node the node of interest
     * @produces an array of CalledObjectShapes that give the path from the root of
     * the call graph (or synthetic root) to <code>node</code>
     * @pre node is not a diagram
     */

    public Object[] getPath(Object node) {
        ArrayList path = new ArrayList();
        path.add(0, node);

        while (null != node) {
            if (node instanceof ICalledObjectShape) {
                ICalledObjectShape shape = (ICalledObjectShape) node;
                if (shape.getCallerCount() > 0) {
                    node = null;

                    Iterator shapes = shape.getCallerIterator();
                    while (shapes.hasNext()) {
                        IMethodCallShape call = (IMethodCallShape) shapes.next();
                        IShape callSource = call.getSource();
                        // Skipping shapes already on the path stops recursive call cycles from
                        // looping forever.
                        if (!path.contains(callSource)) {
                            path.add(0, callSource);
                            node = callSource;
                            // Only the first caller not already on the path is followed.
                            break;
                        }
                    }
                } else {
                    node = null;
                }
            } else {
                node = null;
            }
        }

        path.add(0, getRoot());

        return path.toArray(new Object[0]);
    }

    /* IDiagramListener methods */
    public void diagramChanged(IDiagram theDiagram) {
        /* Notify the listeners of this structural change. */
        fireTreeStructureChanged(theDiagram, new Object[] { getRoot() }, new int[0], null);
    }
}
