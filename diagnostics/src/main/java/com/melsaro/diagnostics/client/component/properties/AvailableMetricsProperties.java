/*
 * Holds the properties for an available-metrics component and refuses to be built unless a
 * defaultMetric entry is present.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class AvailableMetricsProperties extends ComponentProperties {
	public static final String DEFAULT_METRIC_KEY = "defaultMetric";

	  public AvailableMetricsProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);
	    // This check runs after super has copied the input map, so a missing key makes
	    // construction fail with IllegalArgumentException.
	    if (null == getProperty(DEFAULT_METRIC_KEY)) {
	      throw new IllegalArgumentException("Available metrics component properties require specification for property: " +
	                                         DEFAULT_METRIC_KEY);
	    }
	  }

	  protected String getMetaName() {
	    return "AvailableMetrics";
	  }
}
