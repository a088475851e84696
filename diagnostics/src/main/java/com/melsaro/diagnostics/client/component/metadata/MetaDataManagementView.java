/*
 * Shows the metadata summary table. A record-column model is wrapped in an alternating-row sorting
 * model, a cell renderer is picked for each column index, and every cell is kept read-only.
 */
package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.EnterpriseTable;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class MetaDataManagementView extends EnterpriseTable
	implements DiagnosticsView
{

    @Override
    public void setModel(TableModel tableModel) {
        // For record models, the raw model is set first and then replaced by the sorting wrapper
        // around it. As a result, getModel() returns the wrapper, which the control casts to
        // SortableTableModel.
        if (tableModel instanceof RecordColumnTableModel) {
            super.setModel(tableModel);
            EnterpriseTable.AltRowStyledSortingModel wrapper = new EnterpriseTable.AltRowStyledSortingModel(tableModel);
            super.setModel(wrapper);
        }
        else {
            super.setModel(tableModel);
        }
    }

    /**
     * @see com.melsaro.diagnostics.client.component.view.DiagnosticsView#getTitle()
     */
    public String getTitle() {
        // The view supplies no title.
        return null;
    }

    /**
     * @see com.melsaro.diagnostics.client.component.view.DiagnosticsView#toXML()
     */
    public String toXML() {
        // The XML is built from the fixed name "MetaDataManagement", the same name the control
        // returns from getMetaName.
        return ViewXmlHelper.toXML("MetaDataManagement");
    }
    
    /**
     * The info column uses the metadata flags renderer, the entity column uses the entity key
     * renderer, and the last-fired column uses the timestamp renderer. The type and alert columns
     * fall through to the plain label renderer.
     */
    public TableCellRenderer getCellRenderer(int row, int col){
        TableCellRenderer def = null;
        if (col == MetaDataManagementControl.INFO_COLUMN) {
            def = TableRendering.getDefaultRenderer(TableRendering.ColumnType.METADATA);
        } else if(col == MetaDataManagementControl.ENTITY_COLUMN){
            def = TableRendering.getDefaultRenderer(TableRendering.ColumnType.ENTITY_KEY_HOLDER);
        } else if(col == MetaDataManagementControl.LAST_FIRED_COLUMN){
            def = TableRendering.getDefaultRenderer(TableRendering.ColumnType.TIMESTAMP);
        } else{
        	def = TableRendering.getDefaultRenderer(TableRendering.ColumnType.LABEL);
        }
        return def;
    }

    public boolean isCellEditable(int row, int column) {
    	return false; //nothing is ever editable from this view.
    }

}
