/*
 * Adds probe and host column lists and a table order to table properties. These are checked only
 * after the inherited checks for queryType and currentColumns have passed. One constructor takes a
 * raw map. The other copies an existing heat chart's properties, replaces only queryType and runs
 * the same checks again.
 */
package com.melsaro.diagnostics.client.component.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeatChartComponentProperties extends TableComponentProperties {
	
	public static final String PROBE_GROUP_KEY = "probeGroup";
	  public static final String PROBE_COLUMNS_KEY = "probeColumns";
	  public static final String HOST_COLUMNS_KEY = "hostColumns";
	  public static final String TABLE_ORDER_KEY = "tableOrder";
	  public static final String ORDER_PROBES_FIRST = "probes_first";
	  public static final String ORDER_HOSTS_FIRST = "hosts_first";

	  public HeatChartComponentProperties(HashMap<String,String> iniProperties) {
	    super(iniProperties);
	    enforceDefinitions();
	  }

	  public HeatChartComponentProperties(HeatChartComponentProperties iniProperties,
	                                      String myQueryType) {
	    super(addQueryType(iniProperties, myQueryType));
	    enforceDefinitions();
	  }

	  /**
	   * Both constructors call this. Keys are tested in the order tableOrder, probeColumns,
	   * hostColumns, and the first failure throws IllegalArgumentException. For tableOrder only
	   * presence is tested.
	   */
	  private void enforceDefinitions() {
	    // check for required properties
	    if (getProperty(TABLE_ORDER_KEY) == null) {
	      throw new IllegalArgumentException("Component properties require specification for property: " + TABLE_ORDER_KEY);
	    }
	    List<String> columnKeys = getPropertyArrayList(PROBE_COLUMNS_KEY, new ArrayList<String>());
	    // An absent key falls back to the empty default list, so missing and empty column lists
	    // are rejected alike.
	    if (columnKeys.size() == 0) {
	      throw new IllegalArgumentException("Component properties require specification for property: " + PROBE_COLUMNS_KEY);
	    }
	    columnKeys = getPropertyArrayList(HOST_COLUMNS_KEY, new ArrayList<String>());
	    if (columnKeys.size() == 0) {
	      throw new IllegalArgumentException("Component properties require specification for property: " + HOST_COLUMNS_KEY);
	    }
	  }

	  /**
	   * Builds a fresh map before super runs, since Java allows no statement ahead of the
	   * superclass constructor call.
	   */
	  private static HashMap<String,String> addQueryType(HeatChartComponentProperties props,
	                                    String value) {
	    HashMap newmap = new HashMap(props.getPropertiesForPrefix(""));
	    newmap.put(QUERY_TYPE_KEY, value);
	    return newmap;
	  }

	  protected String getMetaName() {
	    return "HeatChart";
	  }
}
