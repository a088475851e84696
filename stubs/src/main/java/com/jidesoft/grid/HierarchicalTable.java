/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a table whose rows can open to show a child component (made by a component factory from
 * the HierarchicalTableModel's child value) under their cells. Sorts on header clicks when its model is
 * a SortableTableModel and applies that model's cell styles.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.jidesoft.plaf.basic.BasicHierarchicalTableUI;

public class HierarchicalTable extends JTable {

    private static final int TOGGLE_WIDTH = 14;

    private HierarchicalTableComponentFactory componentFactory;
    private final Map<Integer, Component> children = new HashMap<Integer, Component>();
    private int expandableColumn;
    private Color disabledBackground;
    private Color marginBackground;
    private boolean paintMarginBackground;

    public HierarchicalTable() {
        super();
        setUI(new BasicHierarchicalTableUI());
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (row < 0 || column != expandableColumn) {
                    return;
                }
                Rectangle cell = getCellRect(row, column, false);
                if (e.getX() - cell.x < TOGGLE_WIDTH && isExpandable(row)) {
                    if (isExpanded(row)) {
                        collapseRow(row);
                    } else {
                        expandRow(row);
                    }
                }
            }
        });
    }

    protected JTableHeader createDefaultTableHeader() {
        JTableHeader header = super.createDefaultTableHeader();
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                SortableTableModel model = SortableTableModel.getSortableTableModel(getModel());
                int column = columnAtPoint(e.getPoint());
                if (model != null && column >= 0 && e.getButton() == MouseEvent.BUTTON1) {
                    model.toggleSortOrder(convertColumnIndexToModel(column));
                }
            }
        });
        return header;
    }

    public void setComponentFactory(HierarchicalTableComponentFactory factory) {
        this.componentFactory = factory;
    }

    public HierarchicalTableComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public int getExpandableColumn() {
        return expandableColumn;
    }

    public void setExpandableColumn(int column) {
        this.expandableColumn = column;
        repaint();
    }

    /** The HierarchicalTableModel under any wrapping models, or null. */
    public HierarchicalTableModel getHierarchicalModel() {
        TableModel m = getModel();
        while (m instanceof DefaultTableModelWrapper) {
            m = ((DefaultTableModelWrapper) m).getActualModel();
        }
        return (m instanceof HierarchicalTableModel) ? (HierarchicalTableModel) m : null;
    }

    /** The row of the innermost model shown at view row <code>row</code>. */
    public int getActualRowAt(int row) {
        int r = convertRowIndexToModel(row);
        TableModel m = getModel();
        while (m instanceof DefaultTableModelWrapper && r >= 0) {
            DefaultTableModelWrapper w = (DefaultTableModelWrapper) m;
            r = (r < w._indexes.length) ? w._indexes[r] : -1;
            m = w.getActualModel();
        }
        return r;
    }

    private int viewRowOf(int actualRow) {
        for (int row = 0; row < getRowCount(); row++) {
            if (getActualRowAt(row) == actualRow) {
                return row;
            }
        }
        return -1;
    }

    private boolean isExpandable(int row) {
        HierarchicalTableModel model = getHierarchicalModel();
        int actual = getActualRowAt(row);
        return model != null && actual >= 0 && model.hasChild(actual) && model.isExpandable(actual);
    }

    public boolean isExpanded(int row) {
        return children.containsKey(getActualRowAt(row));
    }

    public void expandRow(int row) {
        HierarchicalTableModel model = getHierarchicalModel();
        int actual = getActualRowAt(row);
        if (model == null || componentFactory == null || actual < 0 || children.containsKey(actual)
                || !model.hasChild(actual)) {
            return;
        }
        Component child = componentFactory.createChildComponent(this, model.getChildValueAt(actual), actual);
        if (child == null) {
            return;
        }
        children.put(actual, child);
        add(child);
        updateRowHeights();
    }

    public void collapseRow(int row) {
        int actual = getActualRowAt(row);
        Component child = children.remove(actual);
        if (child != null) {
            remove(child);
            if (componentFactory != null) {
                componentFactory.destroyChildComponent(this, child, actual);
            }
            updateRowHeights();
        }
    }

    public void expandAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    public void collapseAllRows() {
        for (int row = 0; row < getRowCount(); row++) {
            collapseRow(row);
        }
    }

    private void updateRowHeights() {
        int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            Component child = children.get(getActualRowAt(row));
            int height = base + (child != null ? child.getPreferredSize().height : 0);
            if (getRowHeight(row) != height) {
                setRowHeight(row, height);
            }
        }
        revalidate();
        repaint();
    }

    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (children != null && !children.isEmpty()) {
            HierarchicalTableModel model = getHierarchicalModel();
            for (Integer actual : children.keySet().toArray(new Integer[0])) {
                if (model == null || actual >= model.getRowCount()) {
                    Component child = children.remove(actual);
                    remove(child);
                    if (componentFactory != null) {
                        componentFactory.destroyChildComponent(this, child, actual);
                    }
                }
            }
            updateRowHeights();
        }
    }

    /** Cells keep the plain row height; the rest of an expanded row belongs to its child component. */
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        if (children != null && row >= 0 && row < getRowCount() && children.containsKey(getActualRowAt(row))) {
            r.height = Math.min(r.height, getRowHeight());
        }
        return r;
    }

    public void doLayout() {
        super.doLayout();
        int base = getRowHeight();
        for (Map.Entry<Integer, Component> e : children.entrySet()) {
            int row = viewRowOf(e.getKey());
            if (row < 0) {
                e.getValue().setBounds(0, 0, 0, 0);
                continue;
            }
            Rectangle full = super.getCellRect(row, 0, true);
            Dimension pref = e.getValue().getPreferredSize();
            e.getValue().setBounds(0, full.y + base, getWidth(), Math.max(0, Math.min(pref.height, full.height - base)));
        }
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        TableModel model = getModel();
        if (model instanceof SortableTableModel && ((SortableTableModel) model).isCellStyleOn() && !isRowSelected(row)) {
            CellStyle style = ((SortableTableModel) model).getCellStyleAt(convertRowIndexToModel(row),
                    convertColumnIndexToModel(column));
            if (style != null && style.getBackground() != null) {
                c.setBackground(style.getBackground());
            }
            if (style != null && style.getForeground() != null) {
                c.setForeground(style.getForeground());
            }
        }
        if (!isEnabled() && disabledBackground != null) {
            c.setBackground(disabledBackground);
        }
        return c;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getColumnCount() <= expandableColumn) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        for (int row = 0; row < getRowCount(); row++) {
            Rectangle cell = getCellRect(row, expandableColumn, false);
            if (clip != null && !clip.intersects(cell)) {
                continue;
            }
            if (isExpandable(row)) {
                int size = 8;
                int x = cell.x + (TOGGLE_WIDTH - size) / 2;
                int y = cell.y + (cell.height - size) / 2;
                g.setColor(Color.white);
                g.fillRect(x, y, size, size);
                g.setColor(Color.darkGray);
                g.drawRect(x, y, size, size);
                g.drawLine(x + 2, y + size / 2, x + size - 2, y + size / 2);
                if (!isExpanded(row)) {
                    g.drawLine(x + size / 2, y + 2, x + size / 2, y + size - 2);
                }
            }
        }
        if (paintMarginBackground && marginBackground != null) {
            for (Map.Entry<Integer, Component> e : children.entrySet()) {
                Rectangle r = e.getValue().getBounds();
                g.setColor(marginBackground);
                g.fillRect(0, r.y, ExpandablePanel.MARGIN, r.height);
            }
        }
    }

    public void setDisabledBackground(Color color) {
        this.disabledBackground = color;
        repaint();
    }

    public Color getDisabledBackground() {
        return disabledBackground;
    }

    public void setMarginBackground(Color color) {
        this.marginBackground = color;
        repaint();
    }

    public Color getMarginBackground() {
        return marginBackground;
    }

    public void setPaintMarginBackground(boolean paint) {
        this.paintMarginBackground = paint;
        repaint();
    }

    public boolean isPaintMarginBackground() {
        return paintMarginBackground;
    }
}
