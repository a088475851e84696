/*
 * Holds chart component properties: it keeps the inherited queryType requirement and makes sure
 * the legend entry has a value once construction ends.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class ChartComponentProperties extends QueryingComponentProperties {
	// default chart title
	  public static final String CHART_TITLE_KEY = "chartTitle";
	  public static final String X_AXIS_TITLE_KEY = "xAxisTitle";
	  public static final String CHART_LEGEND_KEY = "legend";

	  public ChartComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);

	    // set default state
	    String legendVisible = getProperty(CHART_LEGEND_KEY);
	    // A missing or zero-length legend is stored as "false" through the interning put, so
	    // readers of the key never see null or an empty string here.
	    if (null == legendVisible || legendVisible.length() == 0) {
	      put(CHART_LEGEND_KEY, "false");
	    }
	  }

	  protected String getMetaName() {
	    return "Chart";
	  }
}
