/*
 * Read-only table model for the heat chart in which every row is hierarchical and reports a child
 * whose value is the row's own record. The control's component factory turns that record into a
 * probe group panel. Only the no-data placeholder row is not expandable, and row-update notices
 * are given an empty handler.
 */
package com.melsaro.diagnostics.client.component.control.heatchart;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.format.Formatting;

import java.util.List;

public class HeatChartModel extends DiagnosticsTableModel {


    public HeatChartModel(DiagnosticsFeatureState featureState,
                          SummaryDataHandle dataHandle,
                          Formatting formatting,
                          Object[][] columns,
                          List<DiagnosticsColumn> columnList, ColorManager.ColorMap colorMap) {

        super(featureState, dataHandle, formatting, columns, columnList, colorMap);
    }

    /**
     * Overrides the base hook with no action, so row updates cause nothing extra in this model.
     */
    protected void handleRowsUpdated(int firstIndex, int indices) {
        //nothing
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public boolean isExpandable(int row) {
        //assumes the persisted data set is one level deep
        IRecord record = getRecord(row);
        // The placeholder is matched by identity, and every other record counts as expandable.
        if (record == DiagnosticsTableModel.NO_DATA_SUMMARY) {
            return false;
        } else {
            return true;
        }
    }

    // TreePanel implementing methods

    public boolean isHierarchical(int row) {
        return true;
    }

    public boolean hasChild(int row) {
        return true;
    }

    public Object getChildValueAt(int row) {
        // The child value is the row's record, which the control's component factory receives and
        // maps to a panel through its ProbeGroupData.
        return getRecord(row);
    }
}
