/*
 * Table model that applies an optional DiagnosticsFilter to choose which summaries stay as rows.
 * It overrides shouldAddToTable, so summaries the filter rejects are dropped on each refresh.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.table.DiagnosticsColumn;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.format.Formatting;

import java.util.List;

public class FilteredTableModel extends DiagnosticsTableModel {

    protected DiagnosticsFilter<Summary> filter;

    public FilteredTableModel(DiagnosticsFeatureState featureState, SummaryDataHandle dataHandle, Formatting formatting, Object[][] data,
                              List<DiagnosticsColumn> columns, ColorManager.ColorMap colorMap) {
        super(featureState, dataHandle, formatting, data, columns, colorMap);
    }

    public FilteredTableModel(DiagnosticsFeatureState featureState, SummaryDataHandle dataHandle, Formatting formatting, Object[][] data,
                              List<DiagnosticsColumn> columns, ColorManager.ColorMap colorMap,
                              DiagnosticsFilter<Summary> filter) {
        this(featureState, dataHandle, formatting, data, columns, colorMap);
        // The filter is assigned after the delegated constructor returns, so it is still null
        // while the base constructor runs.
        this.filter = filter;
    }

    /**
     * Only stores the filter; existing rows change on the next refresh, such as a call to
     * refilterTableModel.
     */
    public void setFilter(DiagnosticsFilter<Summary> filter) {
        this.filter = filter;
    }

    @Override
    protected boolean shouldAddToTable(Summary summary) {
        // With no filter set, every summary is accepted.
        if (filter != null) {
            return filter.contains(summary);
        }
        return true;
    }
}
