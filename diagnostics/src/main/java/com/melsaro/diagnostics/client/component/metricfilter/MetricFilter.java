package com.melsaro.diagnostics.client.component.metricfilter;

import com.melsaro.diagnostics.client.component.properties.ComponentProperties;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.graph.Metric;

public class MetricFilter implements SolutionElement {
	
	 /**
	  * Latency metrics always pass and the included list overrides the type rule, so a MAX, MIN or
	  * TOTAL metric still shows when it matches an included pattern.
	  */
	 public boolean shouldDisplayMetric(Metric metric,
	                                 ComponentProperties componentProperties) {
	    // first let latency metrics through
	    if (Metric.isLatencyMetric(metric)) {
	      return true;
	    }
	    // Included entries are regular expressions matched against the metric's property string,
	    // not exact names.
	    if (componentProperties.getIncludedList().contains(metric)) {
	      return true;
	    }
	    Metric.Type metricType = metric.getType();
	    // if Metric.Type.MAX == then return false
	    if (Metric.Type.MAX == metricType) {
	      return false;
	    }
	    // if Metric.Type.MIN == then return false
	    if (Metric.Type.MIN == metricType) {
	      return false;
	    }
	    // if Metric.Type.TOTAL == then return false
	    if (Metric.Type.TOTAL == metricType) {
	      return false;
	    }
	    // all other types get though
	    return true;
	  }
}
