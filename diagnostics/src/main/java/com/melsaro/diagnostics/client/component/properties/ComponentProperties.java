package com.melsaro.diagnostics.client.component.properties;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ComponentProperties extends PropertiesUtil {
	public static final String EXCLUDED_LIST_KEY = "excludedList";
	  public static final String INCLUDED_LIST_KEY = "includedList";
	  public static final String DESIRED_FORMATTED_UNITS_KEY =
	      "desiredFormattedUnits";
	  public static final String IS_VISIBLE_KEY = "isVisible";

	  private final FilterList excludedList;
	  private final FilterList includedList;
	  private final Map<String, Metric.Units> desiredFormattedUnits;

	  /**
	   * The filter lists and unit map are built once from the ini values, so later puts of those
	   * keys do not change them.
	   */
	  public ComponentProperties( HashMap<String,String> iniProperties ) {
	    _props.putAll(iniProperties);
	    excludedList = new FilterList(getPropertyArrayList(EXCLUDED_LIST_KEY, new ArrayList<String>()));
	    includedList = new FilterList(getPropertyArrayList(INCLUDED_LIST_KEY, new ArrayList<String>()));
	    desiredFormattedUnits = new HashMap<String, Metric.Units>();
	    List<String> unitsList = getPropertyArrayList(DESIRED_FORMATTED_UNITS_KEY, new ArrayList<String>());
	    for (String keyValuePair : unitsList) {
	      // Splitting on the last colon lets keys contain colons; for "a:b:ms" the key is "a:b"
	      // and the unit text "ms". An entry with no colon gives index -1 and substring(0, -1)
	      // throws.
	      int seperatorIndex = keyValuePair.lastIndexOf(":");
	      String key = keyValuePair.substring(0, seperatorIndex);
	      String value = keyValuePair.substring(seperatorIndex + 1);
	      desiredFormattedUnits.put(key, Metric.Units.get(value));
	    }
	  }

	  /**
	   * Returns the list of included metrics. Metrics contained in this list
	   * will be explicitly included in queries,graphs, etc. Other metrics
	   * deemed non-critical may be excluded by default.
	   *
	   * @return the list of included metrics
	   */
	  public FilterList getIncludedList() {
	    return includedList;
	  }

	  /**
	   * Returns the list of metrics which should be explicitly excluded by
	   * default from queries, graphs, etc.
	   *
	   * @return the list of excluded metrics
	   */
	  public FilterList getExcludedList() {
	    return excludedList;
	  }

	  /**
	   * Returns the mapping of metric to desired formatted units. This
	   * allows a graphic to express a desire for metrics to be displayed in a
	   * particular set of units. The absence of a mapping indicates that no
	   * preference exists.
	   *
	   * @return mapping of metrics to desired units
	   */
	  public Map getDesiredFormattedUnits() {
	    return desiredFormattedUnits;
	  }

	  /**
	   * Returns true if the graphic is explicitly specified as visible. This
	   * property allows a graphic to be hidden by default
	   *
	   * @return true if the graphic is visible
	   */
	  public boolean isVisible() {
	    return getProperty(IS_VISIBLE_KEY, true);
	  }

	  /**
	   * Override the put method to intern strings. Keys and values must correctly
	   * implement equals and hashCode in order for this implementation to be
	   * seamless.
	   *
	   * @param key   to place value in
	   * @param value to interned
	   * @return previous value stored under the key
	   * @see PropertiesUtil#put
	   */
	  public Object put(Object key, Object value) {
	    if (value instanceof String) {
	      value = ((String) value).intern();
	    }
	    return _props.put(key, value);
	  }

	  /**
	   * Keys and values are written without escaping, so a quote or angle bracket in a value
	   * yields malformed XML. Every key and value must be a String or the casts fail.
	   */
	  public String toXML() {
	    StringBuffer xml = new StringBuffer();
	    Iterator keyIter = _props.keySet().iterator();

	    xml.append("\t<Properties name=\"").append(getMetaName()).append("\">\n");
	    while (keyIter.hasNext()) {
	      String key = (String) keyIter.next();
	      String value = get(key);
	      xml.append(propertyToXML(key, value));
	    }
	    xml.append("\t</Properties>\n");
	    return xml.toString();
	  }

	  protected StringBuffer propertyToXML(String key, String value) {
	    StringBuffer xml = new StringBuffer();
	    xml.append("\t\t<Param name=\"").append(key).append("\" value=\"").append(
	        value).append(
	        "\"/>\n");
	    return xml;
	  }

	  /**
	   * Get the meta name of this properties object, used by
	   * {@link #toXML} to
	   * produce the XML element.
	   *
	   * @return string with meta name
	   */
	  protected abstract String getMetaName();
}
