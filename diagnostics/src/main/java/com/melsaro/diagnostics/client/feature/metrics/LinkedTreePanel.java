package com.melsaro.diagnostics.client.feature.metrics;

import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A scrollable tree panel that notifies its listeners when nodes in the tree are selected or deselected.
 */
public class LinkedTreePanel extends JPanel implements Listenable<LinkedTreePanel.Listener> {

    /**
     * Final so the constructor, the selection listener and removeNotify all work on the same
     * JTree.
     */
    private final JTree tree;
    private TreeSelectionListener treeSelectionListener;

    /**
     * Selection changes reach outside listeners only through this delegate's input listener.
     */
    private SwingEventListenable<Listener> delegate = new SwingEventListenable<Listener>(Listener.class, 1);

    public LinkedTreePanel(TreeModel treeModel) {
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Large-model mode is set before the rows are expanded below.
        tree.setLargeModel(true);

        // Depth 1 expands only the rows visible now: with the root hidden, that shows each
        // collector's children.
        expandAllRows(1);

        setupRenderers();
        setupTreeListener();

        final JScrollPane scroller = new JScrollPane(tree);
        scroller.getViewport().setBackground(tree.getBackground());

        setLayout(new BorderLayout());
        add(scroller, BorderLayout.CENTER);
    }

    // Helper function to expand all rows in the tree
    private void expandAllRows(int depth) {
        tree.getModel();
        // Row 0 is the first visible child because the root is hidden.
        expandRows(tree, 0, tree.getRowCount(), depth);
    }

    // Expands the rows from row up to rowCount. If the depth is greater than one, newly added rows are expanded
    // as well, with the depth decremented for each level. The return value is the number of rows added from this
    // call.
    private int expandRows(JTree tree, int row, int rowCount, int depth) {
        int rowsAdded = 0;
        // rowCount grows as expansion inserts rows, so the loop also reaches rows revealed during
        // this call.
        while (row < rowCount) {
            tree.expandRow(row);
            // Rows expanding this one added; for example, 10 rows before and 13 after means 3 new
            // rows below it.
            int added = tree.getRowCount() - rowCount;
            rowCount += added;
            // At depth 1 new rows stay collapsed and are only stepped over.
            if (added > 0 && depth > 1) {
                // Rows were added, continue expanding them.
                added += expandRows(tree, row + 1, rowCount, depth - 1);
            }
            // Skip the rows just revealed, which the recursion already handled, then move to the
            // next sibling.
            row += added;
            rowsAdded += added;
            row++;
        }
        return rowsAdded;
    }

    private void setupRenderers() {
        // there is no point to having icons next to the node labels
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        // All four icon setters are cleared so no kind of node shows an icon, open, closed or
        // leaf.
        renderer.setIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        renderer.setLeafIcon(null);
        tree.setCellRenderer(renderer);
        // make sure the tree scrolls as nodes are expanded
        tree.setScrollsOnExpand(true);
    }

    private void setupTreeListener() {
        // create the tree selection listener that just passes the selections
        // on to the listener to the tree selection events.
        treeSelectionListener = new TreeSelectionListener() {
            // One event can carry several paths, so each path is sorted into the added or the
            // removed list.
            public void valueChanged(TreeSelectionEvent e) {
                List<TreeNode> added = new ArrayList<TreeNode>();
                List<TreeNode> removed = new ArrayList<TreeNode>();

                TreePath[] paths = e.getPaths();
                for (int i = 0; i < paths.length; i++) {
                    // Forwarded objects are the nodes at the ends of the paths, not the paths
                    // themselves.
                    TreeNode node = (TreeNode) paths[i].getLastPathComponent();
                    if (e.isAddedPath(i)) {
                        added.add(node);
                    } else {
                        removed.add(node);
                    }
                }
                // Both arrays are always non-null and may be empty.
                Object[] selected = added.toArray();
                Object[] deselected = removed.toArray();

                delegate.getInputListener().selectionChanged(selected, deselected);
            }
        };

        // add the tree selection listener to the tree selection model
        TreeSelectionModel sm = tree.getSelectionModel();
        sm.addTreeSelectionListener(treeSelectionListener);
    }

    public void addNotify() {
        super.addNotify();
        if (null == treeSelectionListener) {
            setupTreeListener();
        }
    }

    /**
     * Detaches the selection listener when the panel leaves its hierarchy; the null check makes a
     * second call do nothing.
     */
    public void removeNotify() {
        if (null != treeSelectionListener) {
            TreeSelectionModel sm = tree.getSelectionModel();
            sm.removeTreeSelectionListener(treeSelectionListener);
            treeSelectionListener = null;
        }
        // super.removeNotify runs last, after the listener is gone.
        super.removeNotify();
    }

    public void addListener(Listener outgoing) {
        delegate.addListener(outgoing);
    }

    public boolean removeListener(Listener outgoing) {
        return delegate.removeListener(outgoing);
    }

    public JTree getTree() {
        return tree;
    }

    public interface Listener {
        /**
         * Notifies listeners that a node has been selected or deselected in the tree.
         *
         * @param added New nodes that have been selected.
         * @param removed Nodes that are no longer selected.
         */
        void selectionChanged(Object[] added, Object[] removed);
    }

}
