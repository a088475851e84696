/*
 * Produces a chart title from resource-string patterns and caches it until the chart's set of
 * graphed metrics changes. buildTitle calls needsRebuild, which snapshots the chart's metrics and
 * stores the snapshot when it differs from the last one. Only then does rebuildTitle fill the
 * title pattern's {metric_pattern} placeholder with a comma-separated metric list and blank its
 * {timerange_pattern} placeholder. The metrics field is shared state, so needsRebuild must refresh
 * it before buildMetrics reads it.
 */
package com.melsaro.diagnostics.client.component.helpers;

import com.melsaro.diagnostics.client.component.properties.ChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.chart.DiagnosticsChart;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Rebuilds a chart title based on the graphed metrics
 */
@SuppressWarnings({"JavaDoc"})
public class ChartTitleBuilder {
  private final DiagnosticsChart chart;
  private final DiagnosticsFeatureState featureState;
  private final IResourceManager resourceManager;
  private final Formatting formatting;

  // Last built title, returned unchanged while the metric set stays the same; it is set on the
  // first buildTitle call, because metrics starts out null.
  private String title;
  // Resource text found through the component's chartTitle property; any metric whose formatted
  // label equals it is left out of the list.
  private String target;
  // Snapshot of the graphed metrics taken at the last rebuild; null until the first buildTitle
  // call.
  private Set<Metric> metrics;

  private static final String TITLE_PATTERN_KEY      = "chart_title.title.pattern";

  private static final String METRIC_PATTERN_KEY     = "chart_title.metric.pattern";
  private static final String METRIC_JOIN_KEY        = "chart_title.metric.join";
  private static final String TIMERANGE_PATTERN_KEY  = "chart_title.timerange.pattern";
  private static final String TIMERANGE_CUSTOM_KEY   = "chart_title.timerange.custom";

  private static final String TIMERANGE_LAST_N_KEY   = "chart_title.timerange.lastN";
  private static final String SUB_PATTERN_METRIC     = "{metric_pattern}";
  private static final String SUB_PATTERN_TIMERANGE  = "{timerange_pattern}";
  private static final String PATTERN_METRICS        = "{metrics}";
  private static final String PATTERN_TIMERANGE      = "{timerange}";
  private static final String PATTERN_LENGTH         = "{length}";

  private static final String PATTERN_LAST_N         = "{lastN}";

  public ChartTitleBuilder(final DiagnosticsChart chart, final DiagnosticsFeatureState featureState,
                           final IResourceManager resourceManager, final ChartComponentProperties componentProperties) {
    this.chart = chart;
    this.featureState = featureState;
    this.resourceManager = resourceManager;
    formatting = new Formatting(componentProperties, resourceManager);
    target = resourceManager.getString(componentProperties.getProperty("chartTitle"));
  }

  public String buildTitle() {
    if (needsRebuild()) {
      return rebuildTitle();
    }
    else {
      return title;
    }
  }

  // Compares as sets: equal size plus containsAll means equal. A change in order therefore
  // triggers no rebuild, but any added, removed or swapped metric does, and the new set replaces
  // the snapshot.
  private boolean needsRebuild() {
    boolean rebuild = false;
    final Set<Metric> tmp_metrics = new HashSet<Metric>(chart.graphedMetrics());

    if (tmp_metrics != null) {
      if ((metrics == null) || (metrics.size() != tmp_metrics.size()) || !metrics.containsAll(tmp_metrics)) {
        metrics = tmp_metrics;
        rebuild = true;
      }
    }
    return rebuild;
  }

  private String rebuildTitle() {
    final StringBuffer buffer = new StringBuffer(resourceManager.getString(TITLE_PATTERN_KEY));

    buildMetrics(buffer);
    buildTimeRange(buffer);

    // Trimming drops the spaces left around blanked placeholders and the trailing space added
    // after the metric pattern.
    title = buffer.toString().trim();
    return title;
  }

  /**
   * Title for the graphed metrics.
   */
  private void buildMetrics(final StringBuffer buffer) {
    final StringBuffer metricPattern = new StringBuffer(resourceManager.getString(METRIC_PATTERN_KEY));
    final String metricJoin = resourceManager.getString(METRIC_JOIN_KEY);

    if ((metrics != null) && (metrics.size() > 0)) {
      final StringBuffer metricList = new StringBuffer();
      int index = 0;
      // With labels A, B and C, none equal to the target: A is appended and index becomes 1; B
      // gets ", " because index 1 is not 2; C gets " " + join + " ", giving "A, B <join> C". index
      // counts only printed labels.
      for (Metric metric : metrics) {
        final String metricLabel = formatting.getMetricLabel(metric);
        if (!metricLabel.equals(target)) { //don't print the target metric
          if (metricList.length() > 0) {
            if (index == metrics.size() - 1) {
              metricList.append(" ");
              metricList.append(metricJoin);
            }
            else {
              metricList.append(",");
            }
            metricList.append(" ");
          }
          metricList.append(metricLabel);
          index++;
        }
      }
      // All three steps must succeed: the list is not blank, the metric pattern holds {metrics},
      // and the title holds {metric_pattern}. The pattern is inserted with a trailing space so it
      // stays apart from the text after it; otherwise the placeholder is blanked below.
      if ((metricList.toString().trim().length() > 0) &&
          replace(metricPattern, PATTERN_METRICS, metricList.toString()) &&
          replace(buffer, SUB_PATTERN_METRIC, new StringBuffer().append(metricPattern.toString()).append(" ").toString())) {
        return;
      }
    }

    //default to setting the sub pattern to blank
    replace(buffer, SUB_PATTERN_METRIC, "");
  }

  private void buildTimeRange(final StringBuffer buffer) {
    featureState.getGranularity();
    new StringBuffer(resourceManager.getString(TIMERANGE_PATTERN_KEY));

    // the time range is not shown in the title
    replace(buffer, SUB_PATTERN_TIMERANGE, "");
  }


  // Replaces only the first occurrence and reports whether it did; a null argument or an absent
  // placeholder leaves the buffer untouched and returns false.
  private boolean replace(final StringBuffer buffer, final String toReplace, final String newString) {
    boolean replaced = false;
    if (buffer != null) {
      if (toReplace != null) {
        if (newString != null) {
          final int start = buffer.indexOf(toReplace);
          if (start >= 0) {
            buffer.replace(start, start + toReplace.length(), newString);
            replaced = true;
          }
        }
      }
    }

    return replaced;
  }

}
