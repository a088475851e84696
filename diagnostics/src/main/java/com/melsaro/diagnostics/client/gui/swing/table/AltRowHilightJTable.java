package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.gui.swing.table.toggleSortTable.JSortTable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A sortable table whose unselected rows alternate between two background colours.
 */
public class AltRowHilightJTable extends JSortTable {

    public AltRowHilightJTable(TableModel model) {
        super(model);
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (!isRowSelected(row)) {
            // Row 0 gets the white wash, then the rows alternate with the blue wash.
            c.setBackground(0 == (row % 2) ? ColorsAndBorders.WHITE_WASH : ColorsAndBorders.BLUE_WASH);
        }
        return c;
    }
}
