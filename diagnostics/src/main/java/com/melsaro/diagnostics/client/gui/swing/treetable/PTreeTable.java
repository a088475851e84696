package com.melsaro.diagnostics.client.gui.swing.treetable;

import com.melsaro.diagnostics.client.gui.swing.PTable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table whose first column of class {@link TreeTableModel} shows a tree: each row of the table
 * is a visible row of the tree, and the other columns show the values of that row's node.
 */
public class PTreeTable extends PTable {

    /** The tree drawn in the tree column. */
    protected TreeTableCellRenderer tree;

    public PTreeTable(TreeTableModel treeTableModel) {
        super();
        createTreeTableCellRenderer(treeTableModel);
        // Rows and tree share one selection.
        ListToTreeSelectionModel selectionModel = new ListToTreeSelectionModel();
        tree.setSelectionModel(selectionModel);
        setSelectionModel(selectionModel.getListSelectionModel());
        setModel(new TreeTableModelAdapter(treeTableModel, tree));
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        setShowGrid(false);
        setIntercellSpacing(new java.awt.Dimension(0, 0));
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        }
        tree.setRowHeight(getRowHeight());
    }

    /** Makes the tree of the tree column; subclasses may use a renderer of their own. */
    protected void createTreeTableCellRenderer(TreeTableModel treeTableModel) {
        tree = new TreeTableCellRenderer(this, treeTableModel);
    }

    public JTree getTree() {
        return tree;
    }

    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (null != tree && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(rowHeight);
        }
    }

    /** The tree column takes clicks through its editor, which hands them to the tree. */
    public int getEditingRow() {
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
    }

    /** The tree, drawn one row at a time in the tree column. */
    public static class TreeTableCellRenderer extends JTree implements TableCellRenderer {
        private final PTreeTable treeTable;
        protected int visibleRow;

        public TreeTableCellRenderer(PTreeTable treeTable, TreeModel model) {
            super(model);
            this.treeTable = treeTable;
            setRootVisible(false);
            setShowsRootHandles(true);
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, treeTable.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    /** Hands mouse presses in the tree column to the tree (to open and close nodes). */
    private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
            return tree;
        }

        public Object getCellEditorValue() {
            return null;
        }

        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) e;
                for (int col = getColumnCount() - 1; col >= 0; col--) {
                    if (getColumnClass(col) == TreeTableModel.class) {
                        MouseEvent forTree = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(),
                                me.getX() - getCellRect(0, col, true).x, me.getY(), me.getClickCount(),
                                me.isPopupTrigger(), me.getButton());
                        tree.dispatchEvent(forTree);
                        break;
                    }
                }
            }
            return false;
        }
    }

    /** Shows the visible rows of the tree as table rows. */
    private static class TreeTableModelAdapter extends AbstractTableModel {
        private final TreeTableModel treeTableModel;
        private final JTree tree;

        TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
            this.treeTableModel = treeTableModel;
            this.tree = tree;
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent event) {
                    fireLater();
                }

                public void treeCollapsed(TreeExpansionEvent event) {
                    fireLater();
                }
            });
            treeTableModel.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) {
                    fireLater();
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    fireLater();
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                    fireLater();
                }

                public void treeStructureChanged(TreeModelEvent e) {
                    fireLater();
                }
            });
        }

        /** The tree updates its rows after the model events, so the table follows afterwards. */
        private void fireLater() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireTableDataChanged();
                }
            });
        }

        public int getColumnCount() {
            return treeTableModel.getColumnCount();
        }

        public String getColumnName(int column) {
            return treeTableModel.getColumnName(column);
        }

        public Class getColumnClass(int column) {
            return treeTableModel.getColumnClass(column);
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        private Object nodeForRow(int row) {
            TreePath path = tree.getPathForRow(row);
            return null == path ? null : path.getLastPathComponent();
        }

        public Object getValueAt(int row, int column) {
            Object node = nodeForRow(row);
            return null == node ? null : treeTableModel.getValueAt(node, column);
        }

        public boolean isCellEditable(int row, int column) {
            Object node = nodeForRow(row);
            return null != node && treeTableModel.isCellEditable(node, column);
        }

        public void setValueAt(Object value, int row, int column) {
            Object node = nodeForRow(row);
            if (null != node) {
                treeTableModel.setValueAt(value, node, column);
            }
        }
    }

    /** A tree selection model that keeps the table's row selection in step with it. */
    private class ListToTreeSelectionModel extends DefaultTreeSelectionModel {
        private boolean updating;

        ListToTreeSelectionModel() {
            getListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (updating || null == tree) {
                        return;
                    }
                    updating = true;
                    try {
                        clearSelection();
                        ListSelectionModel lsm = listSelectionModel;
                        int min = lsm.getMinSelectionIndex();
                        int max = lsm.getMaxSelectionIndex();
                        if (min >= 0) {
                            for (int row = min; row <= max; row++) {
                                if (lsm.isSelectedIndex(row)) {
                                    TreePath path = tree.getPathForRow(row);
                                    if (null != path) {
                                        addSelectionPath(path);
                                    }
                                }
                            }
                        }
                    } finally {
                        updating = false;
                    }
                }
            });
        }

        ListSelectionModel getListSelectionModel() {
            return listSelectionModel;
        }

        public void resetRowSelection() {
            if (!updating) {
                updating = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updating = false;
                }
            }
        }
    }
}
