/*
 * Builds the localized text that describes an alert violation. It takes the entity name and the
 * responsible metric from the last elements of the event's keys. It formats the metric label and
 * both values through one shared Formatting instance, then fills them into a resource-bundle
 * message.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

public class AlertUtil {
  private static final IResourceManager RESOURCE_MANAGER =
          ResourceManager.getResourceManager(ResourceManagerKey.class);
  private static final Formatting FORMATTING = new Formatting(RESOURCE_MANAGER);

  public static final String getFormattedViolationString(AlertEvent alertEvent) {
    String entityName = alertEvent.getEntityKey().getLast().getDisplayName();
    // The last element of the responsible metric key must be a MetricData, otherwise this cast
    // throws ClassCastException.
    MetricData metricData = (MetricData) alertEvent.getResponsibleMetricKey().getLast();
    Metric metric = metricData.getMetric(alertEvent.getMetricType());
    String metricName = FORMATTING.getMetricLabel(metric);
    Metric.Units units = Metric.Units.get(alertEvent.getMetricUnits().getKey());
    String thresholdValue = FORMATTING.promoteValue(units, alertEvent.getThresholdValue(), true);
    String metricValue = FORMATTING.promoteValue(units, alertEvent.getMetricValue(), true);
    // Arguments are positional, so the message pattern's placeholders follow this order: metric
    // label, entity, threshold, actual value.
    String violationMessge = RESOURCE_MANAGER.getFormattedString("alert.event.violation.text",
            new String[] {
              metricName, entityName, thresholdValue, metricValue
            });
    return violationMessge;
  }
}
