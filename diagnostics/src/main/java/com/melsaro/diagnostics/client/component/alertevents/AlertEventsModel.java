/*
 * Table model whose rows each store one alert event in column 0 and compute every displayed column
 * from that event when read. Threshold and value columns are returned as unit-bearing value
 * holders rather than text, leaving formatting to whatever renders them, and the timestamp is
 * returned as whole seconds.
 */
package com.melsaro.diagnostics.client.component.alertevents;

import com.melsaro.diagnostics.client.component.control.RecordColumnTableModel;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.MetricValueHolder;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEvent;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import javax.swing.table.DefaultTableModel;

public class AlertEventsModel extends DefaultTableModel implements RecordColumnTableModel {
    private static final IResourceManager RESOURCE_MANAGER =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final Formatting FORMATTING =
            new Formatting(new PropertiesUtil(), RESOURCE_MANAGER, null);

    /** Constructor. */
    public AlertEventsModel(String[] columns) {
        // Starts with the given headers and no rows; rows are added by the control.
        super(columns, 0);
    }

    /** {@inheritDoc}*/
    @Override
    public Object getValueAt(int row, int column) {
        // Column 0 is read from the underlying storage whatever column is asked for, since only
        // the event is stored there.
        final AlertEvent event = (AlertEvent)super.getValueAt(row, 0);
        Object result = null;
        if (event == null) {
          return result;
        }

        switch (column) {
          case AlertEventsControl.ENTITY_COLUMN:
             result = event;
             break;
          case AlertEventsControl.ALERT_COLUMN:
              result = event.getAlertName();
              break;
          case AlertEventsControl.TIMESTAMP_COLUMN:
              // Milliseconds are divided as integers before boxing, so 1500 ms yields 1.0 and
              // sub-second precision is dropped.
              result = new Double(event.getTimestamp()/1000L);
              break;
          case AlertEventsControl.METRIC_COLUMN:
                if (event.getResponsibleMetricKey() != null) {
                    // Same derivation as the retriever's message: the AVERAGE metric of the last
                    // node of the responsible metric key, or blank when there is no key.
                    final MetricData metricData = (MetricData) event.getResponsibleMetricKey().getLast();
                    final Metric metric = metricData.getMetric(Metric.Type.AVERAGE);
                    result = FORMATTING.getMetricLabel(metric);
                } else {
                    result = "";
                }
              break;
          case AlertEventsControl.THRESHOLD_COLUMN: {
              // The holder reads the event on each call, so it reports the event's threshold and
              // units at render time.
              result = new MetricValueHolder() {
                  public Metric.Units getMetricUnits() {
                      return event.getMetricUnits();
                  }

                  public double getMetricValue() {
                      return event.getThresholdValue();
                  }
              };
              break;
          }
          case AlertEventsControl.VALUE_COLUMN: {
              result = new MetricValueHolder() {
                  public Metric.Units getMetricUnits() {
                      return event.getMetricUnits();
                  }

                  public double getMetricValue() {
                      return event.getMetricValue();
                  }
              };
              break;
          }
          case AlertEventsControl.STATUS_COLUMN:
              result = event.getStatus();
              break;
          default:
              // Any index outside the seven defined columns throws rather than returning null.
              throw new IllegalStateException("Unknown column: " + column);
        }

        return result;
    }

    /**
     * Tells callers which column carries the row's record, the event itself.
     */
    public int getRecordColumnIndex() {
        return AlertEventsControl.ENTITY_COLUMN;
    }
}
