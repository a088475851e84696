/*
 * Turns properties, node identifiers and single name/value pairs into Filter objects, each pairing
 * an Attribute with a comparison Function. It also converts "|"-separated wildcard patterns into
 * one case-insensitive regex alternation and back into readable text. buildQueryFilters takes a
 * data-handle type and a node path, picks the private builder for that type's primary type, and
 * that builder adds filters to the caller's collection based on the path's last node. The builder
 * also returns an attribute name, which buildQueryFilters passes back. The class keeps no state,
 * so the collection passed in is the only thing the methods share and change.
 */
package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory.DataHandleType;
import com.melsaro.diagnostics.common.io.INodeArcData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class FilterHelper {

  private FilterHelper() {

  }

  // Properties conversion - for converting properties to equals filters.
  // Keys are attribute names and values are attribute values.
  public static Set<Filter> convertPropertiesToEqualsFilters(Properties props) {
    // One equals Function instance is shared by every filter built here, and each key and value
    // goes through toString, so non-String entries are accepted. Because entrySet covers only the
    // table's own entries, defaults chained into a Properties object are not turned into filters.
    HashSet<Filter> filters = new HashSet<>();
    Function equality = FunctionFactory.getEqualsInstance();
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      Attribute attr = new Attribute(entry.getKey().toString(), entry.getValue().toString());
      filters.add(new Filter(attr, equality));
    }
    return filters;
  }


  // Node conversion - for converting node's identifiers to equals filters.
  // Keys are attribute names and values are attribute values. See NodeData
  // implementations for details on how identifiers are selected.
  public static Set<Filter> convertNodeIdentifiersToEqualsFilters(INodeData nodeData) {
    // Whatever the node reports as identifying query properties becomes equality filters, so the
    // node alone decides which attributes take part.
    return FilterHelper.convertPropertiesToEqualsFilters(nodeData.getIdentifyingQueryProperties());
  }


  // Attribute conversion - for converting attributes to filters
  public static Filter convertToEqualsFilter(final String attrName,
      final String attrValue) {
    return FilterHelper.convertToFilter(attrName, attrValue,
        FunctionFactory.getEqualsInstance());
  }


  public static Filter convertToContainsFilter(final String attrName, final String attrValue) {
    return FilterHelper.convertToFilter(attrName, attrValue,
        FunctionFactory.getContainsInstance());
  }


  public static Filter convertToNotEqualsFilter(final String attrName,
      final String attrValue) {
    return FilterHelper.convertToFilter(attrName, attrValue,
        FunctionFactory.getNotEqualsInstance());
  }


  public static Filter convertToMatchesFilter(final String attrName,
      final String attrValue) {
    return FilterHelper.convertToFilter(attrName, attrValue,
        FunctionFactory.getMatchesInstance());
  }


  // General case
  public static Filter convertToFilter(final String attrName,
      final String attrValue, final Function function) {

    // All the named converters above end here; they differ only in which FunctionFactory instance
    // they pass.
    Attribute attribute = new Attribute(attrName, attrValue);
    return new Filter(attribute, function);
  }


  // Adds an equals filter to the collection unless the value is null
  public static void createAndAddEqualsFilter(final String attrName,
      final String attrValue, final Collection<Filter> filters) {
    // A null value means no filter is added at all. An empty string still produces a filter.
    if (null != attrValue) {
      Filter filter = FilterHelper.convertToEqualsFilter(attrName, attrValue);
      filters.add(filter);
    }
  }


  public static void createAndAddNotEqualsFilter(final String attrName,
      final String attrValue, final Collection<Filter> filters) {
    // Same null rule as the equals variant; buildProbeArcsQueryFilter relies on "" being non-null
    // to always add its not-equals filter.
    if (null != attrValue) {
      Filter filter = FilterHelper.convertToNotEqualsFilter(attrName, attrValue);
      filters.add(filter);
    }
  }


  public static void createAndAddMatchesFilter(final String attrName,
      final String attrValue, final Collection<Filter> filters) {
    if (null != attrValue) {
      Filter filter = FilterHelper.convertToMatchesFilter(attrName, attrValue);
      filters.add(filter);
    }
  }


  /**
   * Turns one glob-like value, where * is the only wildcard, into a regex that quotes everything
   * else; e.g. "a*b" gives "\Qa\E.*\Qb\E" and "*x" gives ".*\Qx\E".
   */
  public static String getQuotedRegExpForGlob(final String value) {
    // Each backslash is first written as an escaped backslash outside the quoted run, so a
    // literal backslash in the input cannot combine with the \Q or \E added below into a
    // quoting command.
    String result = value.replaceAll("\\\\", "\\\\E\\\\\\\\\\\\Q");
    // Runs after the backslash step so that the \E and \Q inserted here are not themselves
    // rewritten. Example: "a**b" becomes "\Qa\E.*\Q\E.*\Qb\E" after wrapping, and the final step
    // leaves "\Qa\E.*.*\Qb\E".
    result = result.replaceAll("\\*", "\\\\E.*\\\\Q"); // replace * with .*
    result = "\\Q" + result + "\\E";
    // An empty input becomes "\Q\E" after wrapping and then "", so an empty value yields an empty
    // regex.
    return result.replaceAll("\\\\Q\\\\E", ""); // removes the double quoting when a * is in the begining or in the end.
  }

  public static String getCaseInsensitiveOrRegExpFor(
      final List<String> values, String regExpression) {

    // A null list always gives null. A regex that is already given is returned unchanged and the
    // list is ignored.
    if (null != values) {
      if (null == regExpression) {
        StringBuffer buffer = new StringBuffer();
        for (String value : values) {
          if (buffer.length() > 0) {
            buffer.append("|");
          }
          else { // Only make case-insensitive once
            // The (?i) flag sits at the very start, so it covers every alternative. Example:
            // ["a*", "b"] gives "(?i)(\Qa\E.*)|(\Qb\E)".
            buffer.append("(?i)");
          }
          buffer.append("(");
          buffer.append(getQuotedRegExpForGlob(value));
          buffer.append(")");
        }
        // An empty list leaves the buffer empty and yields null rather than "".
        regExpression = buffer.length() > 0 ? buffer.toString() : null;
      }
    }
    else {
      regExpression = null;
    }
    return regExpression;
  }

  public static String getReadableOrRegEx(String value){
    if(value!=null && value.length()!=0){
      String result=value;
      // Undoes the regex form step by step, and the order matters. ".*\Q" and "\E.*" must become
      // "*" before the bare \Q and \E are removed, or the ".*" would survive. Example:
      // "(?i)(\Qa\E.*)|(\Qb\E)" goes to "(\Qa*)|(\Qb\E)", then "(a*)|(b)", and finally "a*|b".
      result=result.replaceAll("\\(\\?i\\)", "");
      result=result.replaceAll("\\.\\*\\\\Q", "*");
      result=result.replaceAll("\\\\E\\.\\*", "*");
      result=result.replaceAll("\\\\Q", "");
      result=result.replaceAll("\\\\E", "");
      // Runs after the \Q/\E removal, so a quoted backslash, written as \\ between the runs,
      // collapses back to one backslash.
      result=result.replaceAll("\\\\\\\\", "\\\\");
      //readable code should have only single backslash and not with the additional enclosing brackets.
      result=result.replaceAll("\\(", "");
      // Every parenthesis is removed, including any that were part of a quoted value, and the "|"
      // separators are kept.
      result=result.replaceAll("\\)", "");
      return result;
    }
    return value;
  }
  public static String getCaseInsensitiveOrRegExpFor(final String in) {
    if (in == null) {
      return null;
    }
    // Whitespace around each "|" is dropped. "a | b*" splits into ["a", "b*"]. An empty input
    // splits into one empty string, which gives "(?i)()".
    String[] values = in.split("\\s*\\|\\s*");
    String ret = null;
    // Passing a null regex forces the list overload to build a new pattern instead of returning an
    // existing one.
    return getCaseInsensitiveOrRegExpFor(Arrays.asList(values), ret);
  }

  public final static String buildQueryFilters(
      final Collection<Filter> filters,
      final DataHandleType dataHandleType,
      final NodeDataPathKey nodeDataPath) {

    // With no last node, no filters are added and "" is returned.
    if (nodeDataPath.getLast() == null) {
      return "";
    }

    String dataHandlePrimaryType = dataHandleType.getPrimaryType();

    // Only primary types are compared, so every handle type sharing a primary type takes the same
    // builder. The first match in this chain wins.
    if (DataHandleType.PROBES_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildProbesQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.PROBE_ARCS_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildProbeArcsQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.FRAGMENT_ARCS_DATA_HANDLE_TYPE
        .getPrimaryType().equals(dataHandlePrimaryType)) {
      return FilterHelper.buildFragmentArcsQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.SERVER_REQUESTS_DATA_HANDLE_TYPE
        .getPrimaryType().equals(dataHandlePrimaryType)) {
      return FilterHelper.buildServerRequestsQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.HOSTS_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildHostQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.VMWARE_GUEST_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildVMwareGuestQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.VMWARE_HOST_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildVMwareHostQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.BIZTXN_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildBusinessTxnQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.TRANSACTIONS_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildSyntheticTxnQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.SQL_STATEMENT_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildSQLQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.APP_METRICS_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildApplicationQueryFilter(filters, nodeDataPath);
    }
    else if (DataHandleType.LAYERS_DATA_HANDLE_TYPE.getPrimaryType().equals(
        dataHandlePrimaryType)) {
      return FilterHelper.buildLayerQueryFilter(filters, nodeDataPath);
    }
    // For a primary type not listed above, the collection is left untouched and "" is returned.
    return "";
  }


  private final static String buildApplicationQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String uniqueNameKey = "uniqueKey";

    INodeData last = nodeDataPath.getLast();

    // Only an AppMetricsData last node adds filters, and then "uniqueKey" is returned instead of
    // "name".
    if ((last instanceof AppMetricsData)) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
      return uniqueNameKey;
    }

    return nameKey;
  }


  private final static String buildBusinessTxnQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String idKey = "id";
    INodeData last = nodeDataPath.getLast();

    // A BizTxnData last node contributes its identifiers and switches the returned name to "id".
    // Any other node adds nothing.
    if (last instanceof BizTxnData) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
      return idKey;
    }
    else {
      return nameKey;
    }
  }

  private final static String buildFragmentArcsQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String endpointIdKey = "endpointId";

    INodeData last = nodeDataPath.getLast();
    // The two if statements are separate, so a node that passes this check is still tested against
    // the chain below. The return value is "name" in every case.
    if (last instanceof FragmentArcData) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }
    if (last instanceof FragmentData) {
      // A fragment is matched by its local key against "endpointId", not by its identifying
      // properties.
      filters.add(convertToEqualsFilter(endpointIdKey, last.getLocalKey()));
    }
    else if ((last instanceof OutboundProbeArcData)
        || (last instanceof ProbeData) || (last instanceof AppMetricsData)
        || (last instanceof HostData)) {
      // no filter is added for these node types
    }
    else {
      // Any node type not named above only gets a log message, and no filter is added.
      Loggers.USER_INTERFACE.info("If you are drilling sideways to Outbound Calls, "
          + "you must supply a FragmentData for the drill parameters");
    }
    return nameKey;

  }


  private final static String buildHostQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    INodeData last = nodeDataPath.getLast();

    // For a VMware guest, the filter is built from the guest's own name, and a null name adds
    // nothing.
    if (last instanceof VMwareGuestData) {
      // VMware guests are matched by host name
      String hostFQDN = last.getName();
      if (null != hostFQDN) {
        filters.add(convertToEqualsFilter(nameKey, hostFQDN));
      }
    }
    else {
      // Any other node is first replaced by the host of a ProbeData found in the path. The
      // instanceof test also skips a null result, and in that case the last node itself is used if
      // it is a HostData.
      ProbeData probeData = EntityKeyHelper.getProbeData(nodeDataPath
          .getNodeDataPath());

      if (probeData instanceof ProbeData) {
        last = (probeData).getHostData();
      }

      if (last instanceof HostData) {
        filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
      }
    }

    return nameKey;
  }


  private final static String buildLayerQueryFilter(final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    // no filter is added for layers

    nodeDataPath.getLast();

    // Layers never add filters. The getLast result above is discarded.
    return nameKey;
  }


  private final static String buildProbeArcsQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "targetName";
    String endpointIdKey = "endpointId";

    INodeData last = nodeDataPath.getLast();

    // A ProbeArcData last node contributes its identifiers, and the method returns "endpointId".
    if (last instanceof ProbeArcData) { // drilling down from probe arc data
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
      return endpointIdKey;
    }
    else { // neither Probes nor ProbeArcs dataHandle should show
      // themselves when inArc's target is empty
      createAndAddNotEqualsFilter(nameKey, "", filters);
      return nameKey;
    }

  }


  private final static String buildProbesQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String hostNameKey = "hostName";
    INodeData last = nodeDataPath.getLast();

    if (last instanceof HostData) {
      // Unlike the host and VMware builders, this does not check the host name for null before
      // building the filter.
      filters.add(convertToEqualsFilter(hostNameKey, last.getName()));
      return hostNameKey;
    }
    else {
      // For non-host nodes, the filters come from the ProbeData found in the path. If none is
      // found, nothing is added and "name" is still returned.
      ProbeData probeData = EntityKeyHelper.getProbeData(nodeDataPath
          .getNodeDataPath());
      if (probeData instanceof ProbeData) {
        filters
            .addAll(convertNodeIdentifiersToEqualsFilters(probeData));
      }
      return nameKey;
    }
  }


  private final static String buildServerRequestsQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String endpointIdKey = "endpointId";
    String clientMonitorKey = "uri";
    INodeData last = nodeDataPath.getLast();

    // A FragmentData last node adds its identifiers but keeps the default "name" return.
    if (last instanceof FragmentData) { // if drilling down from fragments
      // add identifying query properties
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }
    else {
      if (last instanceof FragmentArcData) { // if drilling down from inArc
        // add identifying query properties for arcs
        filters.addAll(convertPropertiesToEqualsFilters(((INodeArcData) last)
            .getIdentifyingQueryPropertiesForEndpoint()));
        return endpointIdKey;
      }
      else if (last instanceof ClientMonitorData) {
        // A ClientMonitorData matches the "uri" attribute against the monitor's fragment URI, and
        // "uri" is returned.
        filters.add(convertToEqualsFilter(clientMonitorKey,
            ((ClientMonitorData) last).getFragmentUri()
            ));
        return clientMonitorKey;
      }
    }

    // Any other node adds no filter.
    return nameKey;
  }


  private final static String buildSQLQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    String firstSeenKey = "firstSeen";
    INodeData last = nodeDataPath.getLast();

    // A SqlStatementData adds its identifiers and keeps "name". A FragmentData instead filters
    // "firstSeen" by the display name worked out from the node and the path, and returns
    // "firstSeen".
    if (last instanceof SqlStatementData) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }
    else if (last instanceof FragmentData) {
      filters.add(convertToEqualsFilter(firstSeenKey,
          EntityKeyHelper.getDisplayName(last, nodeDataPath
              .getNodeDataPath())));
      return firstSeenKey;
    }
    return nameKey;
  }


  private final static String buildSyntheticTxnQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    INodeData last = nodeDataPath.getLast();

    // Only a TxnData last node adds filters. The return value is "name" either way.
    if (last instanceof TxnData) {
      // if drilling down from txn data
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }

    return nameKey;
  }


  private final static String buildVMwareGuestQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    INodeData last = nodeDataPath.getLast();

    // A VMware guest adds its own identifiers. A plain host, meaning any HostData that is not a
    // VMwareHostData, is matched by name instead, and only when that name is non-null.
    if (last instanceof VMwareGuestData) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }
    else if ((last instanceof HostData) && !(last instanceof VMwareHostData)) {
      String hostFQDN = last.getName(); // VMware guest correspond to hosts
      // that have names

      if (null != hostFQDN) {
        filters.add(convertToEqualsFilter(nameKey, hostFQDN));
      }
    }

    return nameKey;
  }


  private final static String buildVMwareHostQueryFilter(
      final Collection<Filter> filters,
      final NodeDataPathKey nodeDataPath) {

    String nameKey = "name";
    INodeData last = nodeDataPath.getLast();

    if (last instanceof VMwareHostData) {
      filters.addAll(convertNodeIdentifiersToEqualsFilters(last));
    }
    else if (last instanceof VMwareGuestData) {
      // For a guest, the builder searches the path for a key whose last data is a VMwareHostData
      // and uses that host's identifiers. If no such key is found, nothing is added.
      EntityKey parent = EntityKeyHelper
      .getEntityKeyWithLastDataOfType(
          VMwareHostData.class,
          nodeDataPath);
      if (parent != null) {
        filters.addAll(convertNodeIdentifiersToEqualsFilters(parent.getLast()));
      }
    }

    return nameKey;
  }
}
