/*
 * Shows every recorded SQL statement as a table row, with a name column and latency columns for
 * total time, average time, call count and exceptions. The listener installed by addListener
 * replaces the whole record list each time the data source reports a new SQL aggregate. As a
 * result, the table mirrors the latest snapshot instead of piling up rows.
 */
package com.melsaro.diagnostics.client.feature.sql;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.diagnostics.client.component.helpers.AggregateEventTableModel;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

class AllSQLTableModel extends AggregateEventTableModel {
    private static final String KEY_PREFIX = "profiler.sql_table";
    private DataListener dataListener;

    public AllSQLTableModel(IResourceManager resourceManager) {
        // Each inner array defines one column as its header text and the Metric read for it; the
        // first column has no metric, so it carries the statement name.
        super(new Object[][]{
                      {resourceManager.getString(KEY_PREFIX + ".name_column"), null
                      },
                      {resourceManager.getString(KEY_PREFIX + ".total_time_column"), Metric.getMetric(Metric.Type.TOTAL, "latency")
                      },
                      {resourceManager.getString(KEY_PREFIX + ".avg_time_column"), Metric.getMetric(Metric.Type.AVERAGE, "latency")
                      },
                      {resourceManager.getString(KEY_PREFIX + ".count_column"), Metric.getMetric(Metric.Type.COUNT, "latency")
                      },
                      {resourceManager.getString(KEY_PREFIX + ".exceptions_column"), Metric.getMetric(Metric.Type.EXCEPTION_COUNT, "latency")
                      }
              });
    }

    protected void addListener(final DataSource dataSource) {
        // Removing the old listener first stops repeated calls on one source from stacking
        // listeners that would each reset the rows.
        if (dataListener != null) {
            dataSource.removeListener(dataListener);
            dataListener = null;
        }
        dataListener = new DataListener.Adapter() {
            public void topNSQLChanged(AggregateTopN topNSQL) {
                setRecordList(topNSQL.getAllValues());
            }
        };
        dataSource.addListener(dataListener);
    }
}
