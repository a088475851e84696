/*
 * Searchable for the diagnostics table that matches rows on their record column: each row yields
 * that column's value, and a Summary becomes its data's display name before matching. The slash
 * key opens the search in addition to the keys TableSearchable already accepts.
 */
package com.melsaro.diagnostics.client.component.view;

import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.TableSearchable;
import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.common.data.graph.Summary;

import java.awt.event.KeyEvent;

/**
 * This is a simple wrapper to allow for searching
 * of summary values.
 */
public class DiagnosticsTableSearching extends TableSearchable  {

    public DiagnosticsTableSearching(DiagnosticsTable table) {
        super(table);
    }

    protected Object getElementAt(int row) {
        Object element = null;
        DiagnosticsTable table = (DiagnosticsTable)this.getComponent();

        if (table.getModel() instanceof SortableTableModel) {
            SortableTableModel sortableModel = (SortableTableModel) table.getModel();
            RecordColumnTableModel diagModel = (RecordColumnTableModel) sortableModel.getActualModel();
            int recordColumnIndex = diagModel.getRecordColumnIndex();
            // The record column's model index is converted to a view index first; when that column
            // is hidden the result is -1, and DiagnosticsTable.getValueAt then returns null.
            int column = table.convertColumnIndexToView(recordColumnIndex);
            element = table.getValueAt(row, column);
        }

        // A model not wrapped for sorting yields null for every row.
        return element;
    }

    protected String convertElementToString(Object element) {
        String result;
        if (element instanceof Summary) {
            final Summary summary = (Summary)element;
            result = summary.getData().getDisplayName();
        }
        else {
            result = super.convertElementToString(element);
        }

        return result;
    }

    protected boolean isActivateKey(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.VK_SLASH) {
            return true;
        }

       return super.isActivateKey(keyEvent);
    }
}
