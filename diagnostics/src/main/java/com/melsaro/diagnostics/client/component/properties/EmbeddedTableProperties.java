/*
 * Builds table properties for an embedded table, either from a plain map or from heat chart
 * properties, giving it a new query type and one heat chart column list as its current columns.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.HashMap;

public class EmbeddedTableProperties extends TableComponentProperties {
	public EmbeddedTableProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);
	  }

	  public EmbeddedTableProperties(HeatChartComponentProperties iniProperties,
	                                 String myQueryType, String cloneColumnsKey) {
	    super(overrideQueryType(iniProperties, myQueryType));
	    // The copy must come before the removals below, since cloneColumnsKey may name one of the
	    // keys they drop, such as hostColumns.
	    setProperty(CURRENT_COLUMNS_KEY, getProperty(cloneColumnsKey));
	    remove(HeatChartComponentProperties.TABLE_ORDER_KEY);
	    remove(HeatChartComponentProperties.HOST_COLUMNS_KEY);
	    remove(HeatChartComponentProperties.PROBE_COLUMNS_KEY);
	  }

	  /**
	   * Static because it has to run before the superclass constructor, which checks queryType.
	   */
	  private static HashMap<String,String> overrideQueryType(
	      HeatChartComponentProperties props, String value) {
	    HashMap newmap = new HashMap(props.getPropertiesForPrefix(""));
	    newmap.put(QUERY_TYPE_KEY, value);
	    return newmap;
	  }

	  protected StringBuffer propertyToXML(String key, String value) {
	    // Only the XML output is rewritten; the stored queryType stays "probe".
	    if (QUERY_TYPE_KEY.equals(key) &&
	        "probe".equals(value)) {
	      return super.propertyToXML(QUERY_TYPE_KEY,
	                                 "probegroup/probe");
	    }
	    return super.propertyToXML(key, value);
	  }

	  protected String getMetaName() {
	    return "EmbeddedTable";
	  }
}
