package com.melsaro.diagnostics.client.component.properties;

import java.util.ArrayList;
import java.util.HashMap;

public class InspectorComponentProperties extends QueryingComponentProperties {
	// Inspector specific only
	  public static final String EXCLUDED_FROM_GRAPH_LIST_KEY = "excludedFromGraphList";

	  /**
	   * Assigned in the constructor, so it is never null after construction.
	   */
	  private FilterList excludedFromGraphList = null;

	  public InspectorComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);

	    excludedFromGraphList =
	        new FilterList(getPropertyArrayList(EXCLUDED_FROM_GRAPH_LIST_KEY, new ArrayList<String>()));
	  }

	  /**
	   * Returns the list of metric types that should be excluded from the graph
	   * by default.
	   *
	   * @return The EXCLUDED_FROM_GRAPH_LIST_KEY filter list
	   */
	  public FilterList getExcludedFromGraphList() {
	    return excludedFromGraphList;
	  }

	  protected String getMetaName() {
	    return "Inspector";
	  }
}
