package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.melsaro.diagnostics.client.gui.swing.treetable.AbstractTreeTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableCellRenderer;

/**
 * An encapsulation of a call graph model for use with a JTreeTable.
 */
public abstract class CallGraphModel extends AbstractTreeTableModel {

    /**
     * Indexed directly by column number, so a column outside its length throws.
     */
    private String[] mColumnNames;

    private Class[] mColumnTypes;

    /* ***************** methods for inheritors to implement ********** */
    //TreeModel
    public abstract Object getParent(Object node);

    //TreeTableModel
    public abstract TableCellRenderer getCellRenderer(int column);

    public abstract Object getValueAt(Object node, int column);

    /* *************************************************************** */

    /**
     * Create a call graph model for a root node, a list of column names, and a list of
     * column types.
     * @param root the diagram for the data graph
     * @param columnNames a list of column names
     * @param columnTypes a list of column types
     */
    public CallGraphModel(Object root, String[] columnNames, Class[] columnTypes) {
        super(root);

        this.mColumnNames = columnNames;
        this.mColumnTypes = columnTypes;
    }

    /* ******* methods that all subclasses will use ************ */
    //TreeModel
    /**
     * Find the number of children of a given parent node
     * @param parent the parent to get the children for
     * @return the number of children of the given parent node
     */

    public int getChildCount(Object parent) {
        if (parent instanceof CGNode) {
            return ((CGNode) parent).getChildCount();
        }
        // -1 tells subclasses this node is not a CGNode so they can count it themselves.
        return -1; /* an error */
    }

    /**
     * Get the index'th child node of parent. The index must be less than the value
     * returned by getChildCount() fro the given parent.
     * @param parent the parent whose child is of interest
     * @param index the child index
     * @return the index'th child foa given parent
     */

    public Object getChild(Object parent, int index) {
        if (parent instanceof CGNode) {
            return ((CGNode) parent).getChildAt(index);
        }
        // Null tells subclasses to resolve the child themselves.
        return null; /* an error */
    }

    /**
     * Get the path to a given node, starting from the root of the tree.
     * @param node the node of interest
     * @return the path to the given node
     */

    public Object[] getPath(Object node) {
        ArrayList path = new ArrayList();
        // Built backwards: each ancestor is inserted at the front, then the root last, so the path
        // reads root first.
        path.add(0, node);

        Object parent = getParent(node);

        while (parent != null) {
            path.add(0, parent);
            parent = getParent(parent);
        }

        // Added even when the walk already reached the root, since getParent of the root returns
        // null.
        path.add(0, getRoot());

        return path.toArray(new Object[0]);
    }

    /**
     * @return whether or not this node is a leaf
     */

    public boolean isLeaf(Object node) {
        // A -1 count from an unknown node also means not a leaf.
        return this.getChildCount(node) == 0;
    }

    //TreeTableModel
    /**
     * Get the number of columns
     */

    public int getColumnCount() {
        return mColumnNames.length;
    }

    /**
     * Get the name of a given column
     * @param column the number of the desired column
     * @return the name of the desired column
     */

    public String getColumnName(int column) {
        return mColumnNames[column];
    }

    /**
     * Get the type of data to be stored in a given column
     * @param column the number of the desired column
     * @return the type of data to be stored in the desired column
     */

    public Class getColumnClass(int column) {
        return mColumnTypes[column];
    }

    /** A generic node in the call graph tree */
    protected static class CGNode {
        /**
         * Fixed list of children; CGNode starts with a copy of the given collection.
         */
        protected List nodes = new ArrayList();

        public CGNode() {
        }

        /**
         * Build a CGNode that starts with a given root collection of nodes.
         * @param rootNodes the collection of nodes to start with
         */
        public CGNode(Collection rootNodes) {
            this();

            this.nodes.addAll(rootNodes);
        }

        public int getChildCount() {
            return this.nodes.size();
        }

        public Object getChildAt(int index) {
            return this.nodes.get(index);
        }

        public String toString() {
            // The root row shows as "Root" in the tree column.
            return "Root";
        }
    }
}
