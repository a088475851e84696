/*
 * Sizes each row of a JTable to the preferred height of the Component stored in one column, and
 * returns that Component itself as the cell's renderer. The constructor hooks resizeRows to every
 * model change and to every table property change other than "ancestor", so heights follow data
 * and layout updates. getTableCellRendererComponent reads the Component straight from the table,
 * ignores the passed value and rejects any other column.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

public class ByColumnTableCellRenderer implements TableCellRenderer {
    private final int onColumn;
    private final JTable table;

    public ByColumnTableCellRenderer(final int onColumn,
                                     JTable table) {
        this.onColumn = onColumn;
        this.table = table;

        // The listener is bound to the model present at construction.
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                resizeRows();
            }
        });
        table.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String pName = evt.getPropertyName();
                if (!pName.equals("ancestor")) {
                    resizeRows();
                }
            }
        });
    }

    public void resizeRows() {
        // Heights come from the renderer component itself, e.g. a cell whose Component prefers 42
        // pixels gets a 42-pixel row; rows already at that height are left alone.
        for (int i = 0; i < table.getRowCount(); i++) {
            int rowHeight =
                    (int) (getTableCellRendererComponent(
                            table, table.getValueAt(i, onColumn), false, false,
                            i, onColumn).getPreferredSize().getHeight());
            if (table.getRowHeight(i) != rowHeight) {
                table.setRowHeight(i, rowHeight);
            }

        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column) {
        if (column != onColumn) {
            throw new IllegalArgumentException(
                    "Called for column " + column + ", constructed for "
                    + "column " + onColumn);
        }

        // Values in this column must be Components, or the cast throws ClassCastException.
        Component component = (Component) table.getValueAt(row, column);
        if (table.getRowHeight(row) != component.getPreferredSize().getHeight()) {
        }

        return component;
    }
}
