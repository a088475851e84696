/*
 * Holds regular-expression filters and reports whether a metric, by its property string, or a
 * plain string matches any of them.
 */
package com.melsaro.diagnostics.client.component.properties;

import com.melsaro.diagnostics.common.data.graph.Metric;

import java.util.List;

/**
 * This implementation of filter design pattern allows for general pattern
 * matching.
 */

public class FilterList {
	
	 final List<String> filterList;
	  
	  public FilterList( List<String> list ){
	    this.filterList = list;
	  }
	  
	  public boolean contains( Metric metric ){
	    String toMatch = Metric.getPropertyFromMetric(metric);
	    return contains( toMatch );
	  }
	  
	  public boolean contains( String toMatch ){
	    // String.matches needs the whole string to match, so "cpu.*" accepts "cpuLoad" and "cpu"
	    // does not; an empty list gives false.
	    for( String filter : filterList )
	        if(toMatch.matches(filter))
	            return true;
	    return false;
	  }
}
