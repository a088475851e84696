/*
 * Holds properties for components that run queries; construction fails without a non-empty
 * queryType, and every subclass inherits this check.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class QueryingComponentProperties extends ComponentProperties {
	
	public static final String QUERY_TYPE_KEY = "queryType";
	  public static final String DEFAULT_SORTING_KEY = "defaultSortingKey";

	  public QueryingComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);

	    // Reads the raw input map rather than the stored properties, so the value is tested
	    // exactly as it was given.
	    String queryType = iniProperties.get(QUERY_TYPE_KEY);
	    if (null == queryType || queryType.length() == 0) {
	      throw new IllegalArgumentException("Querying component properties require specification for property: " + QUERY_TYPE_KEY);
	    }
	  }

	  protected String getMetaName() {
	    return "Querying";
	  }
}
