/*
 * Shows a call graph diagram as a tree table and keeps row selection and diagram shape selection
 * in step in both directions, passing the record of each selected shape to registered listeners.
 * The constructor builds the table, expands every row, installs renderers, links the selections,
 * and then selects the first row when the diagram has roots. Each selection listener sets the
 * shared linkSelectionChanging flag while it changes the other side, so the change does not echo
 * back. removeNotify detaches both listeners.
 */
package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.swing.table.HeaderRenderer;
import com.melsaro.diagnostics.client.gui.swing.treetable.PTreeTable;
import com.melsaro.diagnostics.client.gui.swing.treetable.TreeTableModel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Panel displaying the tree table itself
 */
public class TreeTablePanel extends JPanel implements Listenable<TreeTablePanel.Listener> {
  private PLxGraph graph;
  private final PTreeTable treeTable;
  private ItemListener graphSelectionListener;
  private ListSelectionListener treeTableSelectionListener;
  /**
   * Set only while this panel is changing the table or graph selection itself; both selection
   * listeners return early while it is true.
   */
  private boolean linkSelectionChanging;
  /**
   * Listeners are reached through getInputListener, which forwards a single selectionChanged call
   * to every registered Listener.
   */
  private SwingEventListenable<Listener> delegate = new SwingEventListenable<Listener>(Listener.class, 1);
  private CallGraphTreeRenderer callGraphTreeRenderer;

  public TreeTablePanel(ICallGraphDiagram diagram, boolean isInstanceTree) {
    // The anonymous subclass overrides the renderer hook so the tree column uses
    // CallGraphTreeTableCellRenderer, which sets tooltips per node.
    treeTable = new PTreeTable(new AggregateCallGraphShapeModel(diagram, isInstanceTree)) {
      protected void createTreeTableCellRenderer(TreeTableModel treeTableModel) {
        tree = new CallGraphTreeTableCellRenderer(this, treeTableModel);
      }
    };
    treeTable.setOpaque(false);
    treeTable.setBackground(ColorsAndBorders.TRANSPARENT);

    expandAllRows();
    setupRenderers();
    JScrollPane scroller = new JScrollPane(treeTable);
    scroller.setOpaque(false);
    scroller.setBackground(ColorsAndBorders.TRANSPARENT);
    scroller.getViewport().setOpaque(false);
    scroller.getViewport().setBackground(ColorsAndBorders.TRANSPARENT);
    setLayout(new BorderLayout());
    add(scroller, BorderLayout.CENTER);
    setOpaque(false);
    setBackground(ColorsAndBorders.TRANSPARENT);
    // The diagram's UI object must be a PLxGraph, or this cast throws ClassCastException.
    setupDiagramTableLink((PLxGraph) diagram.getUiObject());
    // set initial selection
    Set roots = diagram.getDiagramRoots();
    // Selects the first row only when the diagram has at least one root; the table listener
    // installed just above then selects the matching shape.
    if ((null != roots) && roots.iterator().hasNext()) treeTable.changeSelection(0, 0, false, false);
  }

  private void expandAllRows() {
    JTree tree = treeTable.getTree();
    TreeModel model = tree.getModel();
    expandAllRows(tree, 0, tree.getRowCount());
  }

  /**
   * Expands rows from row up to rowCount; after each expandRow, the rise in getRowCount over the
   * tracked count is taken as the rows just revealed, and those are expanded by a recursive call
   * before the loop moves past them. For example, expanding a root that shows 3 children raises
   * rowCount by 3 and recurses from the next row.
   */
  private int expandAllRows(JTree tree, int row, int rowCount) {
    int rowsAdded = 0;
    for (; row < rowCount; row++) {
      tree.expandRow(row);
      int added = tree.getRowCount() - rowCount;
      rowCount += added;
      if (added > 0) {
        expandAllRows(tree, row + 1, rowCount);
        row += added;
        rowsAdded += added;
      }
    }
    return rowsAdded;
  }

  /**
   * Every column gets the shared header renderer, and the model's renderer for that column when it
   * has one. Column 0 (the tree) is given a preferred width of 300, and the others are sized to
   * fit.
   */
  private void setupRenderers() {
    TableCellRenderer headerRenderer = new HeaderRenderer(treeTable);
    CallGraphModel model = (CallGraphModel) treeTable.getTree().getModel();
    for (int i = 0; i < treeTable.getColumnCount(); i++) {
      TableColumn col = treeTable.getColumnModel().getColumn(i);
      TableCellRenderer cellRenderer = model.getCellRenderer(i);
      if (cellRenderer != null) col.setCellRenderer(cellRenderer);
      col.setHeaderRenderer(headerRenderer);
      if (0 == i) col.setPreferredWidth(300);
      else col.sizeWidthToFit();
    }
    callGraphTreeRenderer = new CallGraphTreeRenderer();
    treeTable.getTree().setCellRenderer(callGraphTreeRenderer);
    treeTable.getTree().setScrollsOnExpand(true);
    // The indents can only be set through BasicTreeUI; other tree UIs keep their own indents.
    if (treeTable.getTree().getUI() instanceof BasicTreeUI) {
      BasicTreeUI treeUI = (BasicTreeUI) treeTable.getTree().getUI();
      treeUI.setLeftChildIndent(4);
      treeUI.setRightChildIndent(8);
    }
  }

  private void setupDiagramTableLink(final PLxGraph g) {
    graph = g;
    // A DESELECTED event clears the table rows. A SELECTED event whose item is an LxComponent
    // carrying an ICalledObjectShape selects that shape's row and sends its record to listeners;
    // other items are ignored.
    graphSelectionListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (linkSelectionChanging) return;
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          try {
            // clear tree table selection
            linkSelectionChanging = true;
            treeTable.clearSelection();
          } finally {
            linkSelectionChanging = false;
          }
        } else if (e.getStateChange() == ItemEvent.SELECTED) {
          // select tree table row
          Object ob = e.getItem();
          if (ob instanceof LxComponent) {
            LxComponent selected = (LxComponent) ob;
            Object data = selected.getUserData();
            if (data instanceof ICalledObjectShape) {
              selectTreeTableRowForShape((ICalledObjectShape) data);
              IRecord record = ((ICalledObjectShape) data).getRecord();
              delegate.getInputListener().selectionChanged(record);
            }
          }
        }
      }
    };
    graph.addItemListener(graphSelectionListener);
    // Ignores events still adjusting. No selected row (-1) clears the graph selection; otherwise a
    // column 0 value that is an ICalledObjectShape is selected in the graph and its record is sent
    // to listeners.
    treeTableSelectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;
        if (linkSelectionChanging) return;
        int selectedRow = treeTable.getSelectedRow();
        if (selectedRow < 0) g.clearSelection();
        else {
          Object selected = treeTable.getValueAt(selectedRow, 0);
          if (selected instanceof ICalledObjectShape) {
            ICalledObjectShape shape = (ICalledObjectShape) selected;
            selectShape(shape);
            IRecord record = shape.getRecord();
            delegate.getInputListener().selectionChanged(record);
          }
        }
      }
    };
    ListSelectionModel sm = treeTable.getSelectionModel();
    sm.addListSelectionListener(treeTableSelectionListener);
  }

  /**
   * Clears the graph and selects the shape only if it is visible. The flag keeps the resulting
   * graph item events from driving the table, and finally resets it even if selection throws.
   */
  private void selectShape(ICalledObjectShape shape) {
    try {
      linkSelectionChanging = true;
      graph.clearSelection();
      if (shape.isVisible()) shape.setSelected(true);
    } finally {
      linkSelectionChanging = false;
    }
  }

  /**
   * Detaches both listeners and drops the graph reference when the panel leaves its hierarchy;
   * nothing in this class reinstalls them, so the selections stay unlinked afterwards.
   */
  public void removeNotify() {
    // remove listeners
    if (null != graph && null != graphSelectionListener) {
      graph.removeItemListener(graphSelectionListener);
      graphSelectionListener = null;
      graph = null;
    }
    if (null != treeTableSelectionListener) {
      ListSelectionModel sm = treeTable.getSelectionModel();
      sm.removeListSelectionListener(treeTableSelectionListener);
      treeTableSelectionListener = null;
    }
    super.removeNotify();
  }

  /**
   * Builds the path from the model's root to the shape and expands its parent so the row exists.
   * It then looks up the row, selects column 0, and centers the view on it, all under the flag so
   * the graph is not reselected.
   */
  private void selectTreeTableRowForShape(ICalledObjectShape shape) {
    CallGraphModel model = (CallGraphModel) treeTable.getTree().getModel();
    TreePath selectedPath = new TreePath(model.getPath(shape));
    if (selectedPath != null) {
      try {
        linkSelectionChanging = true;
        treeTable.clearSelection();
        JTree tree = treeTable.getTree();
        tree.expandPath(selectedPath.getParentPath());
        int row = tree.getRowForPath(selectedPath);
        treeTable.changeSelection(row, 0, false, false);
        treeTable.centerOnRow(row, false);
      } finally {
        linkSelectionChanging = false;
      }
    }
  }

  public void addListener(Listener outgoing) {
    delegate.addListener(outgoing);
  }

  /**
   * Returns the delegate's result for whether the listener was removed.
   */
  public boolean removeListener(Listener outgoing) {
    return delegate.removeListener(outgoing);
  }

  /**
   * Receives the record of a shape selected from either the diagram or the table; clearing a
   * selection sends nothing.
   */
  public interface Listener {
    void selectionChanged(IRecord record);
  }

  public PTreeTable getTreeTable() {
    return treeTable;
  }

  /**
   * Sets the tooltip on the shared tree renderer for each value before the superclass renders it.
   */
  private class CallGraphTreeTableCellRenderer extends PTreeTable.TreeTableCellRenderer {
    public CallGraphTreeTableCellRenderer(PTreeTable treeTable, TreeModel model) {
      super(treeTable, model);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      if (value instanceof INode) {
        // An INode's tooltip is its data's display name; an ICalledObjectShape gives its own
        // tooltip text.
        String text = ((INode) value).getData().getDisplayName();
        callGraphTreeRenderer.setToolTipText(text);
      } else if (value instanceof ICalledObjectShape) {
        ICalledObjectShape shape = (ICalledObjectShape) value;
        callGraphTreeRenderer.setToolTipText(shape.getToolTipText());
      } else {
        // Clearing it keeps a previous row's tooltip from showing on a value of another type.
        callGraphTreeRenderer.setToolTipText(null);
      }
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }
}
