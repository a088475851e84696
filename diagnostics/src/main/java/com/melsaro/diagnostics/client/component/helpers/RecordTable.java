package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.gui.swing.table.AltRowHilightJTable;
import com.melsaro.diagnostics.client.gui.swing.table.TableSorter;

import javax.swing.table.TableModel;

/**
 * Generic Table class for displaying Records.
 */
public class RecordTable extends AltRowHilightJTable {
    public RecordTable(TableModel model) {
        super(model);
        // Unwraps a sorter to reach the record model that supplies the initial sort column.
        if (model instanceof TableSorter) {
            model = ((TableSorter)model).getModel();
        }
        // Always default sorting to show the highest values first
        if (model instanceof RecordTableModel) {
            int sortCol = ((RecordTableModel)model).getInitialSortColumnIndex();
            setSortedColumnIndex(sortCol);
            setSortedColumnAscending(false);
        }
    }
}
