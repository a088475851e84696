/*
 * Decides which metrics to drop by testing a category id, collector name and metric name against
 * ordered include and exclude filter lists. The lists come either from XML child elements carrying
 * an order attribute or from "name:category" strings ordered by array position. A TreeMap keyed by
 * order sorts the filters. doFilter drops a metric that no include filter matches, or that any
 * exclude filter matches. Each filter compiles its non-empty, non-"*" fields as regular
 * expressions; the name is searched for anywhere, while category and collector name must match in
 * full.
 */
package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.Namespace;

public class MetricFilters
{
	private List<MetricFilterData> excludeOrderList;
	private List<MetricFilterData> includeOrderList;
	
	private String taskName;
	
	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder("TaskName:" + taskName);
		buff.append("\n\nExclude Patterns in Order \n");
		for(MetricFilterData iterable_element : excludeOrderList )
		{
			buff.append(iterable_element);
			buff.append("\n");
		}
		buff.append("\nInclude Patterns in Order \n");
		for(MetricFilterData iterable_element : includeOrderList )
		{
			buff.append(iterable_element);
			buff.append("\n");
		}
		
		return buff.toString();
	}
	private static final String EXCLUDE_FILTER = "metric-exclude-filter";
	private static final String INCLUDE_FILTER = "metric-include-filter";
	
	public MetricFilters(String taskName,Element element,Logger logger,Namespace namespace)
	{
		this.taskName = taskName;
		Iterator<Element> includeElements = 
			element.getChildren(INCLUDE_FILTER,namespace).iterator();
		
		Iterator<Element> excludeElements = 
			element.getChildren(EXCLUDE_FILTER, namespace).iterator();

		// The TreeMap keyed by order yields filters in ascending order. A later element with the
		// same order replaces the earlier one, which is logged and discarded.
		Map<Integer, MetricFilterData> metricMap = new TreeMap<Integer, MetricFilterData>();
		
		while(includeElements.hasNext())
		{
			MetricFilterData data = new MetricFilterData(includeElements.next());
			MetricFilterData replaced = metricMap.put( new Integer(data.order),data);
			if (replaced != null)
			{
				logger.warning("Duplicate [order] attribute specifed on filters. Dropping inclustion filter " + replaced);
			}
		}
		includeOrderList = new ArrayList<MetricFilterData>(metricMap.size());
		Iterator<Integer> mapIterator = metricMap.keySet().iterator();
		while (mapIterator.hasNext())
        {
			includeOrderList.add(metricMap.get(mapIterator.next()));
        }
		
		// The map is reused for the exclude filters, so it must be emptied first.
		metricMap.clear();
		while(excludeElements.hasNext())
		{
			MetricFilterData data = new MetricFilterData(excludeElements.next());
			MetricFilterData replaced = metricMap.put( new Integer(data.order),data);
			if (replaced != null)
			{
				logger.warning("Duplicate [order] attribute specifed on filters. Dropping exclustion filter " + replaced);
			}
		}
		
		// The XML-built exclude list always starts with an order-0 filter whose name pattern
		// "status" is searched for, so any metric name containing "status" is excluded before the
		// configured filters are tried.
		excludeOrderList = new ArrayList<MetricFilterData>(metricMap.size());
		
		//For exclustion, the first element always excludes names matching "status".
		excludeOrderList.add(new MetricFilterData(0,"status","",""));
		
		mapIterator = metricMap.keySet().iterator();
		while (mapIterator.hasNext())
        {
			excludeOrderList.add(metricMap.get(mapIterator.next()));
        }
	}
	
	/**
	 * Builds the filters from "name:category" patterns, ordered by array position.
	 * @param taskName
	 * @param includes
	 * @param excludes
	 * @param logger
	 */
	public MetricFilters(String taskName, String[] includes, String[] excludes,
	                     Logger logger)
	{
		this.taskName = taskName;
		Map<Integer, MetricFilterData> metricMap = new TreeMap<Integer, MetricFilterData>();
		for(int i=0;i<includes.length;i++)
		{
			String nameCatPattern = includes[i];
			MetricFilterData data = createFromNameCatDefn(nameCatPattern, i, logger);
			// Keys here are distinct array indices, so no filter is replaced in this constructor.
			MetricFilterData replaced = metricMap.put( i,data);
			if (replaced != null)
			{
				logger.warning("Duplicate [order] attribute specifed on filters. Dropping inclustion filter " + replaced);
			}
		}
		includeOrderList = new ArrayList<MetricFilterData>(metricMap.size());
		Iterator<Integer> mapIterator = metricMap.keySet().iterator();
		while (mapIterator.hasNext())
        {
			includeOrderList.add(metricMap.get(mapIterator.next()));
        }
		
		metricMap.clear();
		for(int i=0;i<excludes.length;i++)
		{
			String nameCatPattern = excludes[i];
			MetricFilterData data = createFromNameCatDefn(nameCatPattern, i, logger);
			MetricFilterData replaced = metricMap.put( i,data);
			if (replaced != null)
			{
				logger.warning("Duplicate [order] attribute specifed on filters. Dropping exclustion filter " + replaced);
			}
		}
		
		// Unlike the XML constructor, this one adds no built-in "status" exclusion.
		excludeOrderList = new ArrayList<MetricFilterData>(metricMap.size());
		
		mapIterator = metricMap.keySet().iterator();
		while (mapIterator.hasNext())
        {
			excludeOrderList.add(metricMap.get(mapIterator.next()));
        }
	}
	
	private MetricFilterData createFromNameCatDefn(String nameCatPattern, int order, Logger logger)
    {
	    // Only the first ':' splits the string. Example: "cpu.*:Host:x" gives name "cpu.*" and
	    // category "Host:x".
	    int pos = nameCatPattern.indexOf(':');
	    if (pos == -1)
	    {
	    	logger.warning("Invalid include pattern " + nameCatPattern+ " (separator : missing)");
	    }
	    // When ':' is missing, the whole pattern is used as the name and any category matches.
	    String name = pos == -1 ? nameCatPattern : nameCatPattern.substring(0,pos);
	    String cat = pos == -1 ? "" : nameCatPattern.substring(pos+1);
	    
	    // A null collector name leaves that field untested.
	    return new MetricFilterData(order, name, cat, null);
    }
	
	public boolean doFilter(String categoryId,String collectorName,String name)
	{
		// A metric is dropped when it fails the include test or passes the exclude test; the two
		// checks are independent.
		return !include(categoryId, collectorName, name) || 
			exclude(categoryId, collectorName, name);
	}
	
	public boolean include(String categoryId,String collectorName,String name)
	{
		// With no include filters everything is included. Otherwise the first matching filter ends
		// the scan, and false means none matched.
		boolean rtnBool = includeOrderList.size()==0 ? true:false;
		for (MetricFilterData filterData : includeOrderList)
		{
			rtnBool = filterData.matches(categoryId, collectorName, name);
			if (rtnBool)
			{
				break;
			}
		}
		return rtnBool;
	}
	
	public boolean exclude(String categoryId,String collectorName,String name)
	{
		// An empty exclude list excludes nothing.
		boolean rtnBool = false;
		for (MetricFilterData filterData : excludeOrderList)
		{
			rtnBool = filterData.matches(categoryId, collectorName, name);
			if (rtnBool)
				break;
		}
		return rtnBool;
	}
		
	class MetricFilterData
	{
		
		@Override
		public String toString()
		{
			String categoryText = categoryPattern==null?"*":categoryPattern.toString();
			String collectorNameText = collectorNamePattern==null?"*":collectorNamePattern.toString();
			String nameText = namePattern==null?"*":namePattern.toString();
			return "[" + order + "]\tCategoryIdPattern:" + categoryText + "\n\tCollectorNamePattern:" + collectorNameText +
				"\n\tNamePattern:" + nameText;
		}
		private int order;
		private Pattern namePattern;
		private Pattern categoryPattern;
		private Pattern collectorNamePattern;
		
		MetricFilterData(Element element)
		{
			// A missing or non-numeric order attribute makes Integer.parseInt throw
			// NumberFormatException.
			this(Integer.parseInt(element.getAttributeValue("order")),
					element.getAttributeValue("name"),
					element.getAttributeValue("category"),
					element.getAttributeValue("collector-name"));
		}
		
		MetricFilterData(int order,String name,String category,
				String collectorName)
		{
			this.order = order;
			// A null, empty or "*" value leaves its pattern null, so that field is not tested. Any
			// other value is compiled, and an invalid regular expression throws
			// PatternSyntaxException.
			if (name != null)
			{
				if (name.length() > 0)
				{
					if (!name.equals("*"))
					{
						this.namePattern = Pattern.compile(name);
					}
				}
			}
			
			if (category != null)
			{
				if (category.length() > 0)
				{
					if (!category.equals("*"))
					{
						this.categoryPattern = Pattern.compile(category);
					}
				}
			}
	
			if (collectorName != null)
			{
				if (collectorName.length() > 0)
				{
					if (!collectorName.equals("*"))
					{
						this.collectorNamePattern = Pattern.compile(collectorName);
					}
				}
			}
		}
		
		/*
		 * A pattern is only checked against a non-null (and for names,
		 * non-empty) value; missing values are treated as matching.
		 */
		private boolean matches(String categoryId,String collectorName,String name)
		{
			//If the filter has none of the patterns. 
			//then we always return false
			if (this.categoryPattern == null && 
				this.collectorNamePattern == null && 
				this.namePattern == null)
			{
				return false;
			}
			
			// The checks are chained: each runs only while the earlier ones matched, so the first
			// failing pattern makes the result false.
			boolean matches = true;
			
			if (this.categoryPattern != null)
			{
				if (categoryId != null)
					matches = categoryPattern.matcher(categoryId).matches();
			}
			
			if (matches)
			{
				if (this.collectorNamePattern != null)
				{
					if (collectorName != null)
					{
						if (collectorName.length()>0)
							matches = collectorNamePattern.matcher(collectorName).matches();
					}
				}
			}
			
			if (matches)
			{
				// The name uses find, so a partial match suffices: pattern "cpu" matches
				// "total.cpu.load".
				if (this.namePattern != null)
				{
					if (name != null)
					{
						if (name.length()>0)
							matches = namePattern.matcher(name).find();
					}
				}
			}
			
			return matches;
		}
	}

	public String getTaskName()
    {
    	return taskName;
    }

}
