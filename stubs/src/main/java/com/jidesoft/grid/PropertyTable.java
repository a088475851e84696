/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a two-column (name, value) table of properties; renderers and editors of the value column
 * come from CellRendererManager and CellEditorManager by the property's type and editor context.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PropertyTable extends JTable {

    /** Non-editable values shown like the editable ones. */
    public static final int SHOW_NONEDITABLE_NEITHER = 0;
    /** Non-editable values greyed out. */
    public static final int SHOW_NONEDITABLE_GRAYED = 1;

    private Color disabledForeground = Color.gray;
    private Color marginBackground;
    private int showNonEditable = SHOW_NONEDITABLE_GRAYED;
    private final PropertyTableCellRenderer defaultRenderer = new PropertyTableCellRenderer();

    public PropertyTable() {
        this(new PropertyTableModel(null));
    }

    public PropertyTable(PropertyTableModel model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);
    }

    public PropertyTableModel getPropertyTableModel() {
        TableModel model = getModel();
        return (model instanceof PropertyTableModel) ? (PropertyTableModel) model : new PropertyTableModel(null);
    }

    public Property getSelectedProperty() {
        int row = getSelectedRow();
        return row < 0 ? null : getPropertyTableModel().getPropertyAt(row);
    }

    public void setSelectedProperty(Property property) {
        int row = getPropertyTableModel().getPropertyRow(property);
        if (row >= 0) {
            setRowSelectionInterval(row, row);
            scrollRectToVisible(getCellRect(row, 0, true));
        } else {
            clearSelection();
        }
    }

    public Color getDisabledForeground() {
        return showNonEditable == SHOW_NONEDITABLE_NEITHER ? null : disabledForeground;
    }

    public void setDisabledForeground(Color color) {
        this.disabledForeground = color;
        repaint();
    }

    public void setShowNonEditable(int mode) {
        this.showNonEditable = mode;
        repaint();
    }

    public int getShowNonEditable() {
        return showNonEditable;
    }

    public Color getMarginBackground() {
        return marginBackground;
    }

    public void setMarginBackground(Color color) {
        this.marginBackground = color;
        repaint();
    }

    /** All categories are shown open; this table never folds them. */
    public void expandFirstLevel() {
        getPropertyTableModel().refresh();
    }

    /** The cell at a point, as (column, row), or null outside the cells. */
    public Point getCellAt(Point p) {
        int row = rowAtPoint(p);
        int column = columnAtPoint(p);
        return (row < 0 || column < 0) ? null : new Point(column, row);
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        Property p = getPropertyTableModel().getPropertyAt(row);
        if (column == 1 && p != null && !p.isCategoryRow() && p.getType() != null) {
            TableCellRenderer r = CellRendererManager.getRenderer(p.getType(), p.getEditorContext());
            if (r != null) {
                return r;
            }
        }
        return defaultRenderer;
    }

    public TableCellEditor getCellEditor(int row, int column) {
        Property p = getPropertyTableModel().getPropertyAt(row);
        if (column == 1 && p != null && p.getType() != null) {
            CellEditor e = CellEditorManager.getEditor(p.getType(), p.getEditorContext());
            if (e instanceof TableCellEditor) {
                return (TableCellEditor) e;
            }
        }
        return super.getCellEditor(row, column);
    }

    protected void paintComponent(Graphics g) {
        if (marginBackground != null && marginBackground.getAlpha() > 0 && isOpaque()) {
            g.setColor(marginBackground);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

}
