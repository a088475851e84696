package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.Ucmdb.CiType;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory.DataHandleType;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A map from key to filter, so it holds at most one filter per key. The static factory methods
 * return new sets and do not change their inputs, but addToFilterSet changes this set in place.
 */
public class FilterSet {

  /**
   * This is a shared instance that factory methods return for empty input. addToFilterSet would
   * change it for every caller.
   */
  public static final FilterSet EMPTY_FILTER_SET = new FilterSet();

  public static final FilterSet EMPTY_CONTEXT_SET = new FilterSet();

  private final Map<String, Filter> filterMap = new HashMap<String, Filter>();

  private FilterSet() {

  }


  private FilterSet(final Collection<Filter> filters) {
    for (Filter filter : filters) {
      // Keys come from createKey, but createFilterSet(FilterSet, Collection) and addToFilterSet
      // use the attribute name. The two methods agree only when createKey returns that name.
      filterMap.put(filter.createKey(), filter);
    }
  }


  /**
   * Create a FilterSet from the specified Filters. Only the last Filter is
   * used if duplicate attributes exist, and will cause an assertion error.
   *
   * @param filters Filters to be included in the FilterSet
   * @return The FilterSet with the specified Filters.
   */
  public static FilterSet createFilterSet(final Filter... filters) {
    return createFilterSet(Arrays.asList(filters));
  }


  /**
   * Create a FilterSet from the specified Filters. Only the last Filter is
   * used if duplicate attributes exist, and will cause an assertion error.
   *
   * @param filters Filters to be included in the FilterSet
   * @return The FilterSet with the specified Filters
   */
  public static FilterSet createFilterSet(final Collection<Filter> filters) {
    if((filters==null) || (filters.isEmpty())) {
      // Return empty filter set since no filters were specified
      return EMPTY_FILTER_SET;
    }else{
      // The uniqueness check runs only when assertions are enabled. When they are off, duplicates
      // are merged quietly and the last filter for a key wins.
      assert filtersUnique(filters);
      return new FilterSet(filters);
    }
  }


  /**
   * Non-destructively add Filters to the existing FilterSet. Updating the returned
   * FilterSet will not affect the original FilterSet, and vice versa.
   * <p><b>Note:</b> duplicate attributes will be ignored (old attribute is honored);
   *                 Filters are not inserted by default!
   *
   * @param existingFilterSet An existing FilterSet to add Filters to
   * @param newFilters Filters to add to <i>existingFilterSet</i>
   * @return The FilterSet with added Filters of <i>newFilters</i>
   */
  public static FilterSet createFilterSet(final FilterSet existingFilterSet,
                                          final Collection<Filter>   newFilters) {
    assert filtersUnique(newFilters);
    FilterSet newFilterSet = new FilterSet();
    // Default old and new sets
    if (null != existingFilterSet) {
      newFilterSet.filterMap.putAll(existingFilterSet.filterMap);
    }
    // Add new filters (ignoring any rejected)
    for (Filter filter : newFilters) {
      String attributeName = filter.getAttribute().getName();
      // A filter whose attribute name is already present is dropped, so the existing filter takes
      // precedence over the new one.
      if (!newFilterSet.filterMap.containsKey(attributeName)) {
        newFilterSet.filterMap.put(attributeName, filter);
      }
    }
    return newFilterSet;
  }


  /**
   * Non-destructively merge two FilterSets. Updating the returned
   * FilterSet will not affect the original FilterSets, and vice versa.
   * <p><b>Note:</b> for duplicate keys the Filter of <i>newFilters</i> wins.
   *
   * @param existingFilterSet An existing FilterSet to add Filters to
   * @param newFilters Filters to add to <i>existingFilterSet</i>
   * @return The FilterSet with added Filters of <i>newFilters</i>
   */
  public static FilterSet createFilterSet(final FilterSet existingFilterSet,
      final FilterSet newFilters) {
    FilterSet newFilterSet = new FilterSet();
    // Default old and new sets
    if (null != existingFilterSet) {
      newFilterSet.filterMap.putAll(existingFilterSet.filterMap);
    }
    if (null != newFilters) {
      // Applied second, so for matching keys the entries of newFilters replace the existing ones.
      newFilterSet.filterMap.putAll(newFilters.filterMap);
    }
    return newFilterSet;
  }

  /**
   * Create a FilterSet from the specified IdentifyingQueryProperties
   *
   * @param nodeData
   *          INodeData that provides identifying query properties as filters
   * @return A FilterSet with the IdentifyingQueryProperties from the
   *         specified node as Filters
   */
  public static FilterSet createFilterSet(final INodeData nodeData) {
    return createFilterSet(FilterHelper.convertNodeIdentifiersToEqualsFilters(nodeData));
  }


  /**
   * Create a FilterSet from the specified properties. Properties are assumed
   * to be name-value Strings to construct equality Filters with the same names
   * and values.
   *
   * @param props Properties to convert to a FilterSet.
   * @return The FilterSet with Filters constructed from <i>props</i>.
   */
  public static FilterSet createFilterSet(final Properties props) {
    return createFilterSet(FilterHelper.convertPropertiesToEqualsFilters(props));
  }


  /**
   * Create a FilterSet from the set application (if set/selected).
   *
   * @param selectedApplication Application selected to construct an application filter from.
   *
   * @return  The FilterSet with an application filter. An empty FilterSet is returned if
   *          <i>selectedApplication</i> is null or the everything application.
   */
  public static FilterSet createFilterSet(final AppData selectedApplication) {
    // Both null and the everything application mean that no application restriction applies.
    if (null != selectedApplication && !selectedApplication.isEverythingApp()) {
      Filter appFilter = new ApplicationFilter(selectedApplication);
      FilterSet newFilters = createFilterSet(Collections.singleton(appFilter));
      return newFilters;
    }
    else {
      return EMPTY_FILTER_SET;
    }
  }


  /**
   * Create a FilterSet from the set application, if the application filter
   * applies to this data handle type.
   *
   * @param application the curently set application
   * @param dataHandleType the type for which the filter set is being created
   * @return a FilterSet with the applciation-related filter, if applicable.
   */
  public static FilterSet createFilterSet(final AppData application,
      final DataHandleType dataHandleType) {

    if (!ApplicationFilter.appliesToApplication(dataHandleType)) {
      return EMPTY_FILTER_SET;
    }

    return createFilterSet(application);
  }


  /**
   * Create a FilterSet for the specified node, application and data handle type.
   *
   * @param nodeData the node whose identifying query properties become filters
   * @param selectedApplication Application selected to construct an application filter from.
   * @param type the data handle type the application filters must be usable for
   * @return FilterSet for nodeData, plus the application filters usable for <i>type</i>
   */
  public static FilterSet createFilterSet(final INodeData nodeData, final AppData selectedApplication,
      final DataHandleType type) {

    // create application filter (if not "All Applications" application)
    FilterSet appFilterSet = FilterSet.createFilterSet(selectedApplication);

    // create context filter
    FilterSet nodeFiterSet = FilterSet.createFilterSet(nodeData);

    // add application filter if applicable
    for (Filter filter : appFilterSet.values()) {
      // Each application filter is added only if it supports type; a node filter that has the same
      // name is kept.
      if (filter.canBeUsedFor(type)) {
        nodeFiterSet = FilterSet.createFilterSet(nodeFiterSet, Collections.singleton(filter));
      }
    }

    return nodeFiterSet;
  }


  /**
   * Add Filter to current FilterSet (overwrites filter of the attribute name that corresponds
   * to <i>newFilter</i> if exists).
   *
   * @param newFilter New Filter to add (BEWARE: may overwrite existing filter!)
   */
  public void addToFilterSet(Filter newFilter) {
    this.filterMap.put(newFilter.getAttribute().getName(), newFilter);

  }


  /**
   * @return Values of Filters in FilterSet. Collection is immutable.
   */
  public Collection<Filter> values() {
    return Collections.unmodifiableCollection(filterMap.values());
  }


  /**
   * Find the Filter for the specified AttributeName
   *
   * @param attributeName name of attribute whose filter is yielded
   * @return Filter for the specified AttributeName, or null if there is none
   */
  public Filter getFilter(String attributeName) {
    return filterMap.get(attributeName);
  }

  /**
   * A null oldAttribute removes nothing, so the call just adds newFilter to a copy of this set.
   */
  public FilterSet replaceFilter(Attribute oldAttribute, Filter newFilter) {
    return replaceFilter(oldAttribute == null ? null : oldAttribute.getName(), newFilter);
  }

  public FilterSet replaceFilter(String oldAttributeName, Filter newFilter) {
    FilterSet newFilterSet = new FilterSet();
    newFilterSet.filterMap.putAll(this.filterMap);

    if (oldAttributeName != null) {
      newFilterSet.filterMap.remove(oldAttributeName);
    }

    if (newFilter != null) {
      newFilterSet.filterMap.put(newFilter.createKey(), newFilter);
    }
    return newFilterSet;
  }

  public boolean isEmpty() {
    return filterMap.isEmpty();
  }


  /**
   * Runs during deserialization. An empty set is replaced by the shared EMPTY_FILTER_SET, and
   * plain attribute names that NIIKey accepts are moved to their info query key.
   */
  private Object readResolve() throws ObjectStreamException {

    // patching reading old dialogs FilterSets
    if (filterMap.isEmpty()) {
      return EMPTY_FILTER_SET;
    }

    Map<String, Filter> upgradedFilterMap = new HashMap<String, Filter>();

    for (Map.Entry<String, Filter> entry : filterMap.entrySet()) {
      String entryKey = entry.getKey();
      Filter filter = entry.getValue();
      Attribute attribute = filter.getAttribute();

      String key = filter.createKey();
      assert entryKey.equals(key) : "Filter set create key=" + key
          + "; entry key="+entryKey;

      if (!INodeData.Helper.isInfoKey(attribute.getName())) {
        try {
          // if the attribute is a valid key, switch to its info query key
          NIIKey.valueOf(attribute.getName());
          entryKey = INodeData.Helper.createInfoQueryKey(0L, attribute.getName());
          attribute = new Attribute(entryKey, attribute.getValue());
        }
        catch (Exception e) {
          // nothing needs to be done
        }
        // The attribute is recreated even when the key is unchanged, so every non-info entry is
        // rebuilt.
        upgradedFilterMap.put(entryKey, new Filter(attribute, filter.getFunction())); // a new instance of Filter should also be recreated upon updating the key
      } else {
        // filter already has only valid key, just update the filterMap
        upgradedFilterMap.put(entryKey, filter);
      }
    }

    filterMap.clear();
    filterMap.putAll(upgradedFilterMap);

    return this;
  }


  /**
   * Appends "[f1,f2]" to path. If path already ends in ']', the last bracket is reopened and the
   * filters are added to that list, e.g. "x[a]" becomes "x[a,b]". An empty set leaves path
   * unchanged.
   */
  public void getQualifers(StringBuffer path){

    Iterator<Filter> filtersIterator = values().iterator();
    if (filtersIterator.hasNext()) {
      // reuse an already open qualifier list at the end of the path
      if (path.length() > 0 && ']'==path.charAt(path.length() - 1)) {
        path.deleteCharAt(path.length() -1);
        path.append(",");
      } else {
        path.append("[");
      }
      while (filtersIterator.hasNext()) {
        Filter filter = filtersIterator.next();
        path.append(filter.apply());
        if (filtersIterator.hasNext()) {
          path.append(",");
        }
      }
      path.append("]");
    }
  }
  public String getQualifers() {
    StringBuffer sb = new StringBuffer();
    getQualifers(sb);
    return sb.toString();
  }



  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof FilterSet)) {
      return false;
    }

    FilterSet filterSet = (FilterSet) o;

    if (!filterMap.equals(filterSet.filterMap)) {
      return false;
    }

    return true;
  }


  @Override
  public int hashCode() {
    return filterMap.hashCode();
  }


  @Override
  public String toString() {
    return filterMap.values().toString();
  }


  /**
   * Returns false and logs every clash when two filters share a createKey, and it always returns
   * true otherwise; it is meant to be called from assert.
   */
  private static boolean filtersUnique(final Collection<Filter> filters) {

    // Sanity check for duplicate attributes
    StringBuffer errorBuf = null;
    Map<String, Filter> sanityFilterMap = new HashMap<String, Filter>();
    for (Filter filter : filters) {
      Filter oldFilter = sanityFilterMap.put(filter.createKey(), filter);
      if (oldFilter != null) {
        if (errorBuf == null) {
          errorBuf = new StringBuffer("Duplicate filters found for one or more attributes:\n");
        }
        errorBuf.append(filter).append(" duplicates ").append(oldFilter).append("\n");
      }
    }
    if (errorBuf != null) {
      Loggers.USER_INTERFACE.severe(errorBuf.toString());
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * A null CiType gives the empty set. Otherwise the set holds one CiTypeFilter that matches
   * cmdbId on the info query key of the type.
   */
  public static FilterSet createFilterSet(final CiType ci, final String cmdbId) {
    return ci == null ? EMPTY_FILTER_SET
         : createFilterSet(new CiTypeFilter(FilterHelper.convertToEqualsFilter(INodeData.Helper.createInfoQueryKey(0L, ci.toNIIKey()), cmdbId)));
  }
}
