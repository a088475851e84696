package com.melsaro.diagnostics.client.datasource.builder;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Utility class for working with filters and filter sets.
 */
public final class FilterHelper
{
	private FilterHelper()
	{
	}

	/**
	 * Convert properties to a {@code Set} of {@code Filter} objects.
	 * NOTE: All filters will use the equals function.
	 * @param props properties converted to filters
	 * @return set of equals filters, one per property
	 */
	public static Set<Filter> convertPropertiesToEqualsFilters(Properties props)
	{
		// Properties keys are unique, so each entry yields a filter with a distinct attribute
		// name. The set only drops a filter equal to one already added.
		HashSet<Filter> filters = new HashSet<Filter>();
		// Fetched once before the loop; every filter in the result shares this one function
		// instance.
		Function equality = FunctionFactory.getEqualsInstance();

		Attribute attr;
		for (Map.Entry entry : props.entrySet())
		{
			// toString turns keys or values put in as non-String objects into text. Properties,
			// being a Hashtable, never holds a null key or value.
			attr = new Attribute(entry.getKey().toString(), entry.getValue().toString());
			filters.add(new Filter(attr, equality));
		}
		return filters;
	}

	/**
	 * Convert node identifiers to a {@code Set} of {@code Filter} objects.
	 * NOTE: All filters will use the equals function.
	 * @param nodeData node containing identifying attributes to convert to filters
	 * @return set of equals filters, one per identifying property
	 */
	public static Set<Filter> convertNodeIdentifiersToEqualsFilters(INodeData nodeData)
	{
		// nodeData must not be null. A null result from getIdentifyingQueryProperties throws
		// NullPointerException in the called method.
		return convertPropertiesToEqualsFilters(nodeData.getIdentifyingQueryProperties());
	}

	/**
	 * Converts the name and value to a {@code Filter} using the equals function.
	 * @param attrName name to be converted.
	 * @param attrValue value to be converted.
	 * @return must be equal exactly to the attribute value
	 */
	public static Filter convertToEqualsFilter(String attrName, String attrValue)
	{
		return convertToFilter(attrName, attrValue, FunctionFactory.getEqualsInstance());
	}

	/**
	 * Converts the name and value to a {@code Filter} using the matches function.
	 * @param attrName name to be converted.
	 * @param attrValue value to be converted.
	 * @return must contain or be the regex attrValue
	 */
	public static Filter convertToMatchesFilter(String attrName, String attrValue)
	{
		return convertToFilter(attrName, attrValue, FunctionFactory.getMatchesInstance());
	}

	/**
	 * Converts the name, value and function to a {@code Filter}.
	 * @param attrName name to be converted.
	 * @param attrValue value to be converted.
	 * @param function function.
	 * @return filter
	 */
	public static Filter convertToFilter(String attrName, String attrValue, Function function)
	{
		// Null name or value is passed to Attribute unchecked here; a null function makes the
		// Filter constructor throw NullPointerException.
		Attribute attribute = new Attribute(attrName, attrValue);
		return new Filter(attribute, function);
    }

}
