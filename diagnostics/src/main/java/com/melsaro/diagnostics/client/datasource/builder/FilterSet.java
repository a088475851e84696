package com.melsaro.diagnostics.client.datasource.builder;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Integrity is enforced on the {@code Map} by ensuring attributes are not duplicated.
 *
 */
public class FilterSet
{
	/**
	 * A mapping of the attribute's name to the filter using the name.
	 */
	private final Map<String, Filter> filterMap;

	/**
	 * Empty filter set.
	 */
	public static final FilterSet EMPTY_FILTER_SET = new FilterSet();

	/** Empty constructor. */
	private FilterSet()
	{
		// Used for EMPTY_FILTER_SET and as the blank start for every copying factory. No method
		// changes a map after its set is built.
		filterMap = new HashMap<String, Filter>();
	}

	/**
	 * Filter set to be used with DataModelBuilder.
	 * Maps each {@link Attribute} name from the specified {@link Filter Filter} objects
	 * to its filter.
	 * After using this method, to determine which filter to use for a given
	 * attribute name, use {@link #getFilter(String)}.
	 * @param filters filters to be bundled into this filter set.
	 */
	private FilterSet(Collection<Filter> filters)
	{
		filterMap = new HashMap<String, Filter>();

		for (Filter filter : filters)
		{
		  // When two filters share a name, the later one overwrites the earlier. Only the
		  // assertion in createFilterSet reports this.
		  filterMap.put(filter.getAttribute().getName(), filter);
		}
	}

	/**
	 * Creates a filter set with unique attributes from the specified filters.
	 * @param filters filters to be bundled into this filter set.
	 * @return a new filter set.
	 */
	public static FilterSet createFilterSet(Filter ... filters)
	{
		// An empty array returns EMPTY_FILTER_SET. A null array makes Arrays.asList throw
		// NullPointerException.
		return createFilterSet(Arrays.asList(filters));
	}

	/**
	 * Creates a filter set with unique attributes from the specified filters.
	 * @param filters filters to be bundled into this filter set.
	 * @return EMPTY_FILTER_SET if filters is null or empty
	 */
	public static FilterSet createFilterSet(Collection<Filter> filters)
	{
		// The shared instance is safe to hand out, because every change method builds a new set.
		if (filters == null || filters.isEmpty())
		{
			return EMPTY_FILTER_SET;
		}
		// Checked only when assertions are enabled. Otherwise duplicates are resolved silently,
		// last one wins.
		assert filtersUnique(filters);

		return new FilterSet(filters);
	}

	/**
	 * Creates a filter set based on an existing filter set, with additional filters. If the
	 * existing filter set has a filter for an attribute which is also defined in the new filters,
	 * then the new filter for that attribute is ignored, preserving the filter in the existing
	 * filter set.
	 * @param existingFilterSet existing filter set with the initial names.
	 * @param newFilters collection of additional filters.
	 * @return a new filter set holding the existing filters and the new filters.
	 */
	public static FilterSet createFilterSet(FilterSet existingFilterSet, Collection<Filter> newFilters)
	{
		// Both arguments must be non-null. The result is always a new instance, even when empty,
		// and still equals EMPTY_FILTER_SET by map comparison.
		assert filtersUnique(newFilters);
		FilterSet newFilterSet = new FilterSet();
		newFilterSet.filterMap.putAll(existingFilterSet.filterMap);
		for (Filter filter : newFilters)
		{
			String attributeName = filter.getAttribute().getName();

			// The existing filter wins. Example: existing host equals "a" and new host contains
			// "b" keep host equals "a".
			if (!newFilterSet.filterMap.containsKey(attributeName))
			{
				newFilterSet.filterMap.put(attributeName, filter);
			}
		}
		return newFilterSet;
	}

	/**
	 * Creates a filter set with the attributes using the equals function from the specified
	 * node data.
	 * @param nodeData node data to be converted to filters.
	 * @return a new filter set.
	 */
	public static FilterSet createFilterSet(INodeData nodeData)
	{
		return createFilterSet(FilterHelper.convertNodeIdentifiersToEqualsFilters(nodeData));
	}

	/**
	 * Creates a filter set with the attributes using the equals function from the specified
	 * properties.
	 * @param props properties specified by the user.
	 * @return a new filter set.
	 */
	public static FilterSet createFilterSet(Properties props)
	{
		return createFilterSet(FilterHelper.convertPropertiesToEqualsFilters(props));
	}

	/**
	 * Retrieves the values contained in this filter set.
	 * @return unmodifiable collection of the filters.
	 */
	public Collection<Filter> values()
	{
		// This is a live view of the map, but the map is never changed after construction.
		return Collections.unmodifiableCollection(filterMap.values());
	}

	/**
     * Retrieve a {@link Filter} that has been set for this FilterSet.
     * @param attributeName name of the attribute for which a filter is to be retrieved.
     * @return the filter for the specified attribute, or null if there is none.
     */
    public Filter getFilter(String attributeName)
    {
        return filterMap.get(attributeName);
    }
	/**
	 * Replace a filter in the filter set.
	 * @param oldAttribute old attribute to be replaced.
	 * @param newFilter new filter to replace the old attribute.
	 * @return a new filter set with the attribute replaced by the new filter.
	 */
    public FilterSet replaceFilter(Attribute oldAttribute, Filter newFilter)
    {
        return replaceFilter(oldAttribute == null ? null : oldAttribute.getName(), newFilter);
    }

    /**
     * Replace a filter in the filter set.
     * @param oldAttributeName old attribute name to be replaced, may be null.
     * @param newFilter new filter to replace the old attribute (may also be null).
     * @return a new filter set with the attribute replaced by the new filter.
     */
    public FilterSet replaceFilter(String oldAttributeName, Filter newFilter)
    {
        // Copy first, so this set is left unchanged.
        FilterSet newFilterSet = new FilterSet();
        newFilterSet.filterMap.putAll(this.filterMap);
        if (oldAttributeName != null)
        {
            // Removing before the put means a new filter with the same name ends up in the map. A
            // null name skips the removal.
            newFilterSet.filterMap.remove(oldAttributeName);
        }
        if (newFilter != null)
        {
            // This also replaces any filter already under the new filter's own name, even when
            // that differs from oldAttributeName.
            newFilterSet.filterMap.put(newFilter.getAttribute().getName(), newFilter);
        }
        return newFilterSet;
    }

	/**
	 * Retrieve whether the {@code Map} is empty or not.
	 * @return true if empty.
	 */
	public boolean isEmpty()
	{
		return filterMap.isEmpty();
	}

	/**
	 * Read resolve used to ensure the one instance of empty is preserved across serialization.
	 * @return {@link #EMPTY_FILTER_SET} if the filter set is empty, else the filter set instance
	 * for this {@link FilterSet} canonicalization
	 * @throws ObjectStreamException not thrown from implementation, but propogated from the
	 * default java object serialization
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (filterMap.isEmpty())
		{
			return EMPTY_FILTER_SET;
		}
		return this;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof FilterSet))
		{
			return false;
		}

		final FilterSet filterSet = (FilterSet) o;

		// Map equality compares names and, through Filter.equals, each attribute and function.
		if (!filterMap.equals(filterSet.filterMap))
		{
			return false;
		}

		return true;
	}

	public int hashCode()
	{
		return filterMap.hashCode();
	}

	public String toString()
	{
		return filterMap.values().toString();
	}


	/**
	 * Validate that the filters are unique for an attribute name.
	 * @param filters filters to check for uniqueness.
	 * @return true if the filters are unique for each respective attribute name.
	 */
	private static boolean filtersUnique(Collection<Filter> filters)
	{
	   // Always returns a value for use in an assert. Duplicates are found by attribute name
	   // alone, even when the functions differ.
	   boolean unique = true;
	   StringBuffer errorBuf = null;
	   Map<String, Filter> sanityFilterMap = new HashMap<String, Filter>();
	   for (Filter filter : filters)
	   {
	      // put returns the filter already stored under this name. Non-null means the name
	      // appeared earlier in the collection.
	      Filter oldFilter = sanityFilterMap.put(filter.getAttribute().getName(), filter);
	      if (oldFilter != null)
	      {
	         if (errorBuf == null)
	         {
	            errorBuf = new StringBuffer("Duplicate filters found for one or more attributes:\n");
	         }
	         // Every duplicate is appended, so the single log entry lists all duplicates. Example:
	         // three filters named host give two lines.
	         errorBuf.append(filter).append(" duplicates ").append(oldFilter).append("\n");
	         unique = false;
	      }
	   }

	   if (errorBuf != null)
	   {
	      Loggers.USER_INTERFACE.severe(errorBuf.toString());
	   }
	   return unique;
	}
}
