/*
 * Supplies rows for a table of every slice, one aggregate record per transaction type. It shows
 * total and average latency, count and exception count through the inherited metric columns, plus
 * a sixth Layer column. The listener reloads the rows from the slice list each time the available
 * slices change. The Layer column is computed here, and every other column is left to
 * AggregateEventTableModel.
 */
package com.melsaro.diagnostics.client.feature.slices;

import com.melsaro.appcritic.io.SliceList;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.component.helpers.AggregateEventTableModel;
import com.melsaro.diagnostics.client.component.table.TableRendering;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.io.INodeData;

class AllSlicesTableModel extends AggregateEventTableModel {

    DataSource dataSource;
    Application application;
    private DataListener dataListener;

    public AllSlicesTableModel(Application app, DataSource ds) {
        // Column 5, Layer, has no metric, so its class, rendering type and value are supplied by
        // the overrides below.
        super(new Object[][] {
            { "Method Name", null },
            { "Total time(ms)", Metric.getMetric(Metric.Type.TOTAL, "latency") },
            { "Avg time(ms)", Metric.getMetric(Metric.Type.AVERAGE, "latency") },
            { "Count", Metric.getMetric(Metric.Type.COUNT, "latency") },
            { "Exceptions", Metric.getMetric(Metric.Type.EXCEPTION_COUNT, "latency") },
            { "         Layer         ", null }
        });
        dataSource = ds;
        application = app;
    }

    protected Class<?> getColumnClass(int col, Metric metric) {
        switch (col) {
            case 5:
                return String.class;
            default:
                return super.getColumnClass(col, metric);
        }
    }

    protected TableRendering.ColumnType getColumnType(int col, Metric metric) {
        switch (col) {
            case 5:
                return TableRendering.ColumnType.LABEL;
            default:
                return super.getColumnType(col, metric);
        }
    }
    
    /**
     * The layer name exists only for data that implements ILayeredData. Other records show an
     * empty string instead of null.
     */
    protected Object getValueAt(int col, IRecord record, Metric metric) {
        switch (col) {
            case 5:
                INodeData d = record.getData();
                if (d instanceof ILayeredData) {
                    return ((ILayeredData)d).getLayerData().getName();
                } else {
                    return "";
                }
            default:
                return super.getValueAt(col, record, metric);
        }
    }

    /**
     * Any earlier listener is removed from the source given now before a new one is added, so
     * calling this twice with one source does not register it twice.
     */
    protected void addListener(DataSource myDataSource) {
        if (dataListener != null) {
            myDataSource.removeListener(dataListener);
            dataListener = null;
        }
        dataListener = new DataListener.Adapter() {
            public void availableSlicesChanged(SliceList sliceList) {
                // The slice list's own slices become the table rows on each change.
                setRecordList(sliceList.getSlices());
            }
        };
        myDataSource.addListener(dataListener);
    }
}
