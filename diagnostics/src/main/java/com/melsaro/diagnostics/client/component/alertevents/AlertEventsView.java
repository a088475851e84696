/*
 * Presents alert event records as a read-only Swing table that plugs into the diagnostics view
 * framework. A RecordColumnTableModel is wrapped in a styling sorting model before the table keeps
 * it. Renderers are chosen by column position alone. The view serializes to XML under a fixed name
 * and has no title.
 */
package com.melsaro.diagnostics.client.component.alertevents;

import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.EnterpriseTable;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class AlertEventsView extends EnterpriseTable implements DiagnosticsView {
    /**
     * Only a RecordColumnTableModel ends up wrapped in AltRowStyledSortingModel, and that wrapper
     * is the table's final model; any other model is installed as given.
     */
    public void setModel(TableModel tableModel) {
        if (tableModel instanceof RecordColumnTableModel) {
            super.setModel(tableModel);
            AltRowStyledSortingModel stylingModel = new AltRowStyledSortingModel(tableModel);
            super.setModel(stylingModel);
        } else {
            super.setModel(tableModel);
        }
    }

    public String getTitle() {
        return null;
    }

    public String toXML() {
        return ViewXmlHelper.toXML("AlertEvents");
    }

    /**
     * The row is ignored, so every cell in a column shares one renderer: column 0 entity key,
     * column 2 timestamp, columns 4 and 5 metric value, column 6 status, and columns 1, 3 and
     * anything past 6 plain label.
     */
    public TableCellRenderer getCellRenderer(int row, int col) {
        TableCellRenderer tcr;
        if (col == 0) {
            tcr = TableRendering.getDefaultRenderer(TableRendering.ColumnType.ENTITY_KEY_HOLDER);
        } else if (col == 2) {
            tcr = TableRendering.getDefaultRenderer(TableRendering.ColumnType.TIMESTAMP);
        } else if (col == 6) {
            tcr = TableRendering.getDefaultRenderer(TableRendering.ColumnType.STATUS);
        } else if (col == 4 || col == 5) {
            tcr = TableRendering.getDefaultRenderer(TableRendering.ColumnType.METRIC_VALUE_HOLDER);
        } else {
            tcr = TableRendering.getDefaultRenderer(TableRendering.ColumnType.LABEL);
        }
        return tcr;
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }


}
