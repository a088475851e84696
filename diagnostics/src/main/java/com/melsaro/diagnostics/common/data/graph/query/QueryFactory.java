/*
 * Turns incoming HTTP requests and string maps into Query objects. Form-encoded or untyped
 * requests are read as name/value parameters, octet-stream bodies are deserialized whole, and the
 * "action" parameter selects which Query subclass to construct. The helpers parse a compact
 * syntax, a name followed by a bracketed list such as [name='x',fn(field,'y')], with a
 * character-level state machine into StringMatcher maps. parsePathArg splits a slash-separated
 * path into IQueryPathElement objects, mapping each element name to a node data type's query keys
 * and choosing EQUALITY or MATCHES per element. Queries whose action changes or deletes data are
 * flagged, not rejected, when the request fails SimpleQuerySecurity.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnData;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.CodeResourceData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionLeakData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.InboundFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MQChannelData;
import com.melsaro.diagnostics.common.data.graph.node.MQQueueData;
import com.melsaro.diagnostics.common.data.graph.node.MQTopicData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.QueryField;
import com.melsaro.diagnostics.common.data.graph.node.R3ServerRequestData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareGuestData;
import com.melsaro.diagnostics.common.data.graph.node.VMwareHostData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.data.graph.query.search.SearchQuery;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.handlers.Credentials;
import com.melsaro.diagnostics.common.net.query.SimpleQuerySecurity;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;

// todo: should validate query args later on (not just the attr list)  ie GRANULARITY_ARG's values are valid, etc.

/**
 * QueryFactory parses query string args to create queries.
 * Handles all query strings like this:<br>
 * /ArgA?arg2=24&path=/buckets[country='gbp']/txn[type='gold A']/arc/fragment....
 */
public class QueryFactory {
    /**
     * Request parameter names; ACTION_ARG is the one createQuery reads here to pick the query
     * class, and PATH_ARG and GRANULARITY_ARG are the keys createExcludeInboundFilterQuery fills
     * in.
     */
    public static final String ACTION_ARG = "action";
    public static final String GRANULARITY_ARG = "granularity";
    public static final String PATH_ARG = "path";
    public static final String PATHKEY_ARG = "pathKey";
    public static final String DATASET_ARG = "dataset";
    public static final String XML_ARG = "xml";
    public static final String SERVER_ARG = "server";
    public static final String SERVER_LIST_ARG = "serverList";
    public static final String USE_COMMANDER = "useCommander";
    public static final String LIMIT_ARG = "limit";

    /**
     * Each PARSE_ERROR_* text names what parseProperties expected next; the last one set before
     * input runs out becomes the prefix of its IllegalArgumentException message.
     */
    private static final String PARSE_ERROR_NAME_OR_FUNCTION = "Starting parenthese ( for function or = for name";
    private static final String PARSE_ERROR_STARTING_QUOTE = "Starting quote ' for value";
    private static final String PARSE_ERROR_CLOSING_QUOTE = "Closing quote ' for value";
    private static final String PARSE_ERROR_COMMA = "Comma , before name value";
    private static final String PARSE_ERROR_CLOSING_BRACKET = "Closing bracket ]";
    public static final String PSEUDO_COMMANDER_SERVER_ID = "{commander}";

    public static final String FORCE_PROBE_PULL_ARG = "force_probe_pull";
    public static final String RESPONSE_FORMAT_ARG = "response_format";
    public static final String SHOULD_WRITE_NII = "write_nii";
    public static final String GROUPBY_ARG = "groupby";

    /**
     * Action names matched exactly (case-sensitive) against Param.name in createQuery; HAS_DATA
     * has no branch there, so a HasDataQuery is only built through createHasDataQuery.
     */
    public static final String NODE = "node";
    public static final String NODE_DATA = "nodedata";
    public static final String TREND_SUMMARY = "summary";
    public static final String SUBSUMMARY = "subsummary";
    public static final String TREND = "trend";
    public static final String FLAT_RECORDS = "flatrecords";
    public static final String RECORDS = "records";
    public static final String INSTANCE_TREE = "tree";
    public static final String GRANULARITIES = "granularities";
    public static final String HAS_DATA = "hasdata";
    public static final String DELETE_GROUPBY = "delete_groupby";
    public static final String SET_THRESHOLD = "set_threshold";
    public static final String GET_THRESHOLDS = "get_thresholds";
    public static final String CHECK_ACCESS = "check_access";
    public static final String SET_META = "set_meta";
    public static final String GET_META = "get_meta";
    public static final String DELETE_META = "delete_meta";
    public static final String GET_ALERT_EVENTS = "get_alert_events";
    public static final String GET_ALERT_EVENTS_SUMMARY = "get_alert_events_summary";
    public static final String PROBE_DATA = "probe_data";
    public static final String DELETE_ENTITY = "delete_entity";
    public static final String SET_INFO = "set_info";
    public static final String SET_INFO_LIST = "set_info_list";
    public static final String SET_INFO_MAP = "set_info_map";
    public static final String PROBE_CONFIG = "probe_config";
    public static final String APP_CONTENTS = "app_contents";
    public static final String ENTITY_CONTENTS = "entity_contents";
    public static final String SET_ALERT_RULE = "set_alert_rule";
    public static final String DELETE_ALERT_RULE = "delete_alert_rule";
    public static final String TOP_LEVEL = "top_level";
    public static final String SEARCH = "search";

    public static final String SKIPTREE_ARG = "skipTree";
    public static final String TRENDFOREXPORT_ARG = "trendExportPoints";

    // action types in this set are rejected for requests that fail the security check.
    private static final Set<String> dangerousActions = new HashSet<String>();

    static {
        // The same ten actions that isDangerousQuery recognises by class; the set serves
        // string-parsed queries, the class test serves deserialized ones, so both lists must be
        // changed together.
        Collections.addAll(dangerousActions, DELETE_GROUPBY, SET_THRESHOLD, SET_META, DELETE_META, DELETE_ENTITY, SET_INFO, SET_INFO_LIST, SET_INFO_MAP, SET_ALERT_RULE, DELETE_ALERT_RULE);
    }

    /**
     * Property names read by createTimeRange from the bracketed list of a granularity parameter,
     * e.g. hour[start='1000',end='2000'].
     */
    public static final String START_PROPERTY = "start";
    public static final String END_PROPERTY = "end";
    public static final String GRANULARITY_NAME_PROPERTY = "name";

    /**
     * Read by createTimeRange; its value becomes true only when it is "true" in any letter case,
     * per the Boolean(String) constructor.
     */
    private static final String ENTIRE_GRANULARITY_PROPERTY = "entire";
    public static final String SUBFORMAT_ARG = "subformat";
    public static final String SUBFORMAT_DISCOVERYMAP = "discoveryMap";
    /**
     * Characters appendToNameToken refuses inside a property name, because the parser treats each
     * of them as structure.
     */
    private static final String invalidNameTokenChars = "[](),";

    /**
     * States of parseProperties: GET_NAME_OR_FUNCTION reads a name or a function name, GET_NAME
     * reads the field name inside fn(...), GET_VALUE copies characters inside quotes, NEXT_NAME
     * waits for a comma or the closing bracket.
     */
    enum ParserState {
        GET_NAME_OR_FUNCTION,
        GET_NAME,
        GET_VALUE,
        NEXT_NAME
    }


    /**
     * Constructs the appropriate type of query from the given request.
     */
    @SuppressWarnings({"unchecked"})
    public static Query createQuery(Request request) throws InvalidQueryException {
        // Query stays null unless the content type matches one of the two branches below; a
        // request with any other content type reaches the Authorization handling with no query
        // built.
        Query query = null;

        String contentType = null;

        contentType = request.getContentType();

        // Computed once and used by both branches, so form and binary queries are checked against
        // the same request.
        boolean insecure = !SimpleQuerySecurity.isLegitimate(request);

        // A missing content type is handled like a form post, so plain GET requests with URL
        // parameters take this branch.
        if (contentType == null || contentType.indexOf("application/x-www-form-urlencoded") != -1) {

            MultiMap parameters = request.getParameters();
            // The adapter exposes only the first value of each parameter; repeated parameters
            // beyond the first are ignored.
            MultiMapAdapter mma = new MultiMapAdapter(parameters);

            query = createQuery(mma, insecure);
        } else if (contentType.indexOf("application/octet-stream") != -1) {
            Object read;
            try {
                DataInputStream input = new DataInputStream(request.getInputStream());

                // The binary body must deserialize to a Query; no action string exists here, so
                // the dangerous check below works on the object's class instead of
                // dangerousActions.
                read = WritableReader.read(input, null, null);
            } catch (IOException e) {
                throw new InvalidQueryException("Error reading query from client - " + e.getMessage());
            }

            // Any other deserialized type, including null, is refused with InvalidQueryException
            // rather than a ClassCastException.
            if (!(read instanceof Query)) {
                throw new InvalidQueryException("Error reading query from client - unexpected object type");
            }
            query = (Query) read;

            // disallow these actions for requests that fail the security check.
            if (insecure && isDangerousQuery(query)) {
                query.markSecurityCheckFailure();
            }
        }

        // The user name is taken from the request credentials and overrides any name carried
        // inside a deserialized query.
        // The credentials are the part of the Authorization header after the scheme, as
        // Credentials.extract reads them from a Jetty 5 request.
        String authorization = request.getHeader("Authorization");
        // Everything after the first space is taken, e.g. "Basic abc123" gives "abc123"; a header
        // with no space yields no credentials and the query's user name is left as it was.
        Credentials credentials = (null == authorization || authorization.indexOf(' ') < 0) ? null
                : new Credentials(authorization.substring(authorization.indexOf(' ') + 1));
        if (null != credentials)
            query.setUserName(credentials.getUsername());

        // Returns the query even when it was marked as a security failure; the mark is left for
        // whoever executes it.
        return query;
    }

    /**
     * Public entry for callers that already hold a parameter map; insecure is fixed to false, so
     * no query built this way is ever marked as a security failure.
     */
    public static Query createQuery(Map<String, String> properties) throws InvalidQueryException {
        return createQuery(properties, false);
    }

    /**
     * Class-based counterpart of dangerousActions, used for deserialized queries; the ten classes
     * correspond to the ten action names in that set.
     */
    private static boolean isDangerousQuery(Query query) {
        return query instanceof DeleteGroupByQuery || query instanceof SetThresholdQuery
                || query instanceof SetMetaDataQuery || query instanceof DeleteMetaDataQuery
                || query instanceof DeleteEntityQuery || query instanceof SetInfoQuery
                || query instanceof SetInfoListQuery || query instanceof SetInfoMapQuery
                || query instanceof SetAlertRuleQuery || query instanceof DeleteAlertRuleQuery;
    }

    /**
     * Builds the query for the action parameter, marks it when an insecure request asks for a
     * data-changing action, then runs QueryValidator before returning.
     */
    private static Query createQuery(Map<String, String> properties, boolean insecure) throws InvalidQueryException {
        Query query;

        // A missing or empty action becomes flatrecords through parseParameter, so a request with
        // no action gets a flat RecordQuery.
        Param action = parseParameter(properties.get(ACTION_ARG));

        if (action.name.equals(NODE)) {
            query = new TreeNodeQuery(properties, action);
        } else if (action.name.equals(NODE_DATA)) {
            query = new NodeDataQuery(properties, action);
        } else if (action.name.equals(FLAT_RECORDS)) {
            // flatrecords and records share RecordQuery; only the boolean differs, true for the
            // flat form.
            query = new RecordQuery(properties, action, true);
        } else if (action.name.equals(RECORDS)) {
            query = new RecordQuery(properties, action, false);
        } else if (action.name.equals(TREND_SUMMARY)) {
            query = new SummaryQuery(properties, action);
        } else if (action.name.equals(SUBSUMMARY)) {
            query = new SubSummaryQuery(properties, action);
        } else if (action.name.equals(TREND)) {
            query = new TrendQuery(properties, action);
        } else if (action.name.equals(TOP_LEVEL)) {
            query = new TopLevelQuery(properties, action);
        } else if (action.name.equals(INSTANCE_TREE)) {
            query = new InstanceTreeQuery(properties, action);
        } else if (action.name.equals(GRANULARITIES)) {
            query = new GranularitiesQuery(properties, action);
        } else if (action.name.equals(DELETE_GROUPBY)) {
            query = new DeleteGroupByQuery(properties, action);
        } else if (action.name.equals(SET_THRESHOLD)) {
            query = new SetThresholdQuery(properties, action);
        } else if (action.name.equals(GET_THRESHOLDS)) {
            query = new GetThresholdsQuery(properties, action);
        } else if (action.name.equals(PROBE_CONFIG)) {
            query = new ProbeConfigQuery(properties, action);
        } else if (action.name.equals(CHECK_ACCESS)) {
            query = new CheckAccessQuery(properties, action);
        } else if (action.name.equals(SET_META)) {
            query = new SetMetaDataQuery(properties, action);
        } else if (action.name.equals(GET_META)) {
            query = new GetMetaDataQuery(properties, action);
        } else if (action.name.equals(DELETE_META)) {
            query = new DeleteMetaDataQuery(properties, action);
        } else if (action.name.equals(GET_ALERT_EVENTS)) {
            query = new GetAlertEventsQuery(properties, action);
        } else if (action.name.equals(GET_ALERT_EVENTS_SUMMARY)) {
            query = new GetAlertEventsSummaryQuery(properties, action);
        } else if (action.name.equals(PROBE_DATA)) {
            query = new ProbeDataQuery(properties, action);
        } else if (action.name.equals(DELETE_ENTITY)) {
            query = new DeleteEntityQuery(properties, action);
        } else if (action.name.equals(SET_INFO)) {
            query = new SetInfoQuery(properties, action);
        } else if (action.name.equals(SET_INFO_LIST)) {
            query = new SetInfoListQuery(properties, action);
        } else if (action.name.equals(SET_INFO_MAP)) {
            query = new SetInfoMapQuery(properties, action);
        } else if (action.name.equals(APP_CONTENTS)) {
            query = new AppContentsQuery(properties, action);
        } else if (action.name.equals(ENTITY_CONTENTS)) {
            query = new EntityContentsQuery(properties, action);
        } else if (action.name.equals(SET_ALERT_RULE)) {
            query = new SetAlertRuleQuery(properties, action);
        } else if (action.name.equals(DELETE_ALERT_RULE)) {
            query = new DeleteAlertRuleQuery(properties, action);
        } else if (action.name.equals(SEARCH)) {
            query = new SearchQuery(properties, action);
        } else {
            // Any action name without a branch above ends here, e.g. "hasdata" or a misspelt
            // action, with the name in the message.
            throw new InvalidQueryException("unknown query action: " + action.name);
        }
        // disallow these actions for requests that fail the security check.
        if (insecure) {
            // Marking happens before validation, so a marked query still goes through
            // QueryValidator and may still fail there.
            if (dangerousActions.contains(action.name)) {
                query.markSecurityCheckFailure();
            }
        }

        QueryValidator.validate(query);

        // Logging is guarded by level 5 so getQueryParameters is only called when that level is
        // enabled.
        if (Loggers.QUERY.isEnabledFor(5)) {
            Loggers.QUERY.debug("Query: action=" + action.name + ", " + query.getQueryParameters());
        }

        return query;
    }

    /**
     * Creates a new query which returns NodeData, based on one incoming query. The second and third elements of the
     * original queryPath are used as path information for the new query, as we are only interested in applying a
     * filter on InboundArcData
     */
    public static Query createExcludeInboundFilterQuery(final Query query) throws InvalidQueryException {
        // Needs a source query with at least three path elements; elements 1 and 2 are written
        // back as text and an inbound probe arc plus fragment arc are appended, then the string is
        // parsed again through createQuery(Map), which prepends a fresh bucket element.
        HashMap<String, String> newProps = new HashMap<String, String>(3);
        newProps.put(ACTION_ARG, NODE_DATA);
        // Keeps the source query's granularity so the filter query covers the same time range.
        newProps.put(GRANULARITY_ARG, query.getGranularityParameter());
        
        // Index 0 is skipped because parsePathArg always adds its own bucket element at the front
        // of the parsed path.
        ArrayList<IQueryPathElement> path = query.getPath();
        StringBuffer pathBuffer = new StringBuffer(200);

        // skip the bucket element (index 0) and reuse the next two path elements
        path.get(1).buildQueryPath(pathBuffer);
        path.get(2).buildQueryPath(pathBuffer);
        // append the path for the inbound probe arcs and their fragment arcs
        pathBuffer.append("/probearc[direction='inbound')]/fragmentarc");
        Loggers.QUERY.debug("CreateExcludeInboundFilterQuery: " + pathBuffer);
        newProps.put(PATH_ARG, pathBuffer.toString());

        // Goes through the non-insecure overload, so the new query is validated but never
        // security-marked.
        return createQuery(newProps);
    }

    /**
     * Build a delete groupby query with the given parameters
     *
     * @param groupBy customer query
     */
    public static DeleteGroupByQuery createDeleteGroupByQuery(String groupBy, String runId, byte mode) {
        // Builds the path directly instead of parsing text: a bucket element, then a groupby
        // element matching name and runId exactly.
        ArrayList<IQueryPathElement> path = new ArrayList<IQueryPathElement>();
        path.add(new QueryPathElement("bucket", null, IQueryPathElement.Type.DATA_TYPE));
        Map<String, NodeDataFieldMatcher> groupByFieldIdentifiers = new HashMap<String, NodeDataFieldMatcher>();
        groupByFieldIdentifiers.put("name", new NodeDataFieldMatcher(GroupBy.NAME_QK, groupBy, NodeDataFieldMatcher.Type.equals));
        groupByFieldIdentifiers.put("runId", new NodeDataFieldMatcher(GroupBy.RUN_QK, runId, NodeDataFieldMatcher.Type.equals));
        // EQUALITY is set explicitly because the caller supplies both identifying fields of the
        // group by.
        path.add(new QueryPathElement("groupby", groupByFieldIdentifiers, IQueryPathElement.Type.EQUALITY));
        return new DeleteGroupByQuery(path);
    }

    /**
     * Build a Has Data query with the given parameters
     *
     * @param customerName    customer name
     * @param runId           customer RunId
     * @param transactionName tranasction in the group by node that we need to check for data
     */
    public static HasDataQuery createHasDataQuery(String customerName, String runId, String transactionName) {

        // Same bucket and groupby prefix as createDeleteGroupByQuery, followed by a txn element
        // for the transaction being checked.
        ArrayList<IQueryPathElement> path = new ArrayList<IQueryPathElement>();
        path.add(new QueryPathElement("bucket", null, IQueryPathElement.Type.DATA_TYPE));

        Map<String, NodeDataFieldMatcher> groupByFieldIdentifiers;
        groupByFieldIdentifiers = new HashMap<String, NodeDataFieldMatcher>();
        groupByFieldIdentifiers.put("name", new NodeDataFieldMatcher(GroupBy.NAME_QK, customerName, NodeDataFieldMatcher.Type.equals));
        groupByFieldIdentifiers.put("runId", new NodeDataFieldMatcher(GroupBy.RUN_QK, runId, NodeDataFieldMatcher.Type.equals));
        path.add(new QueryPathElement("groupby", groupByFieldIdentifiers, IQueryPathElement.Type.EQUALITY));

        Map<String, NodeDataFieldMatcher> txnFieldIdentifiers;
        txnFieldIdentifiers = new HashMap<String, NodeDataFieldMatcher>();
        txnFieldIdentifiers.put("name", new NodeDataFieldMatcher(TxnData.NAME_QK, transactionName, NodeDataFieldMatcher.Type.equals));
        // The txn element is typed MATCHES although its single matcher uses equals, unlike the
        // EQUALITY groupby element above.
        path.add(new QueryPathElement("txn", txnFieldIdentifiers, IQueryPathElement.Type.MATCHES));

        // The query always uses the default time range; nothing here lets the caller choose
        // another.
        QueryTimeRange defaultTimeRange = QueryTimeRange.createDefaultTimeRange();
        return new HasDataQuery(defaultTimeRange, path);
    }

    /**
     * Parse an '?action=query_type[key=value]' parameter.
     *
     * @param parameter human input param
     * @return param object with details
     * @see #createTimeRange(com.melsaro.diagnostics.common.data.graph.query.QueryFactory.Param)
     */
    public static Param parseParameter(String parameter) {
        // Null or empty input is treated as "flatrecords", so every caller gets a usable action
        // name.
        if (parameter == null || parameter.length() == 0) {
            parameter = FLAT_RECORDS;
        }

        Map<String, StringMatcher> properties = new HashMap<String, StringMatcher>();

        String action;

        // Only the first '[' counts; e.g. "summary[start='1',end='2']" gives name "summary" and
        // properties start and end, and anything after the closing bracket is ignored because the
        // returned index is not used.
        int attrStart = parameter.indexOf("[");
        if (attrStart != -1) {
            parseProperties(attrStart + 1, parameter, properties);
            action = parameter.substring(0, attrStart);
        } else {
            action = parameter;
        }

        return new Param(action, properties);
    }

    /**
     * Uses the given param to make a time range.
     * The parameters are looked up in the properties of Param (key = value).
     * Multiple parameters are separated by commas. No spaces in between.
     * <p/>
     * If there are no properties, the action is used as the granularity name.
     *
     * @param param dissected parameter
     * @return the most likely query time range
     */
    protected static QueryTimeRange createTimeRange(Param param) {
        // Properties override the default range one by one; a parameter carrying only start keeps
        // the default granularity and end.
        QueryTimeRange timeRange = QueryTimeRange.createDefaultTimeRange();

        // An explicit name property wins; otherwise a bare parameter such as "hour" with no
        // bracket list is itself taken as the granularity name.
        StringMatcher granularityString = param.properties.get(GRANULARITY_NAME_PROPERTY);
        if (granularityString != null) {
            timeRange.setGranularityName(granularityString.value);
        } else if (!StringHelper.isEmpty(param.name) && param.properties.size() == 0) {
            // atomic granularity name. (param.name includes all of the parameters, like /a/b/c, so check to see if that is 'master' by itself)
            timeRange.setGranularityName(param.name);
            // Returns early, so a bare name never reads start, end or entire, which cannot be
            // present anyway with no properties.
            return timeRange;
        }

        StringMatcher startProp = param.properties.get(START_PROPERTY);
        if (startProp != null) {
            try {
                // A start or end that is not a whole number is ignored and the default bound stays
                // in place.
                timeRange.setStartTime(Long.parseLong(startProp.value));
            } catch (NumberFormatException nfe) {
                // no biggie
            }
        }

        StringMatcher endProp = param.properties.get(END_PROPERTY);
        if (endProp != null) {
            try {
                timeRange.setEndTime(Long.parseLong(endProp.value));
            } catch (NumberFormatException nfe) {
                // no biggie
            }
        }

        StringMatcher entireProp = param.properties.get(ENTIRE_GRANULARITY_PROPERTY);
        if (null != entireProp) {
            // Only "true" in any case gives true; any other text, including an empty value, sets
            // false.
            Boolean b = new Boolean(entireProp.value);
            timeRange.setEntireGranularity(b);
        }

        return timeRange;
    }

    // todo: Change back to API.
    public static void buildQueryPath(StringBuffer path, Properties props) {
        // Writes properties in the same [key='value',...] form that parseProperties reads; an
        // empty Properties appends nothing, not "[]".
        if (props.size() == 0)
            return;

        path.append("[");

        // Order follows the Properties iteration order, so two equal property sets can produce
        // differently ordered strings.
        Iterator<Map.Entry<Object, Object>> i = props.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<Object, Object> entry = i.next();
            path.append(entry.getKey());
            path.append("='");
            // Only values are UTF-8 encoded; keys are written as they are, and each value must be
            // a String for the cast to succeed.
            path.append(StringHelper.encodeUtf8((String) entry.getValue()));
            path.append("'");
            if (i.hasNext())
                path.append(",");
        }
        path.append("]");
    }

    /**
     * @param path        output for query path
     * @param pathElement IQueryPathElement for this path element
     */
    //todo - get rid of this
    public static void buildQueryPath(StringBuffer path, IQueryPathElement pathElement) {
        // Thin delegate that lets the element write its own text form into the buffer.
        pathElement.buildQueryPath(path);
    }

    /**
     * Parse the [...] (name,value) block inside of a query string.
     * Values are utf8 decoded here.
     *
     * @param propListStart start index of parse
     * @param pathPart      the query string to parse for the properties
     * @param properties    filled by this method
     * @return index of the closing bracket in pathPart
     */
    private static int parseProperties(int propListStart, String pathPart, Map<String, StringMatcher> properties) {
        // Parses one bracket list starting just after '[' and returns the index of the matching
        // ']'; the outer loop parses one name/value pair per pass and restarts at position, and a
        // list that runs out before ']' throws with the last expected-token message.
        int position = propListStart;
        String parseError = PARSE_ERROR_NAME_OR_FUNCTION;

        // Each pass begins with fresh buffers and state, and a pair is stored only when the
        // following comma or the closing bracket is reached.
        while (position < pathPart.length()) {
            boolean nextWord = false;

            StringBuffer nextToken = new StringBuffer();
            NodeDataFieldMatcher.Type tokenMatchType = NodeDataFieldMatcher.Type.equals;
            StringBuffer tokenValue = new StringBuffer();

            ParserState state = ParserState.GET_NAME_OR_FUNCTION;
            // E.g. for "a='1',b='2']": a is read, '=' jumps to the quote, 1 is collected, the
            // quote switches to NEXT_NAME, the comma records the restart index, and the pair a is
            // stored on the next character before this loop breaks.
            for (int i = position; i < pathPart.length(); ++i) {

                char c = pathPart.charAt(i);

                // note that closing bracket is always the last thing in a path element
                // can't check inside of case statement, because it needs to 'fall through'.
                if (c == ']' && state != ParserState.GET_VALUE) {

                    // Runs before decoding, so any rewriting by this helper is seen by decodeUtf8.
                    fixPercentCharInAttributValue(tokenValue);
                    
                    // store the finished name/value pair
                    StringMatcher action = new StringMatcher(StringHelper.decodeUtf8(tokenValue.toString()), tokenMatchType);
                    // A repeated name replaces the earlier value, since properties is a map.
                    properties.put(nextToken.toString(), action);

                    // Returning here ends the parse; text after ']' is left for the caller, e.g.
                    // parsePath continues from this index.
                    return i;
                }

                // a comma followed the value: store it and start the next name
                if (nextWord) {
                    
                    // This check fires on the character after the comma, before it is examined, so
                    // that character is not lost: position already points at it and the next pass
                    // starts there.
                    fixPercentCharInAttributValue(tokenValue);

                    StringMatcher action = new StringMatcher(StringHelper.decodeUtf8(tokenValue.toString()), tokenMatchType);
                    properties.put(nextToken.toString(), action);

                    nextWord = false;
                    // Breaks only the inner for loop; the while loop then starts a fresh pair at
                    // position.
                    break;
                }

                switch (state) {
                case GET_NAME_OR_FUNCTION:
                    switch (c) {
                    case '(':
                        // Function form, e.g. fn(field,'v'): the text before '(' is looked up as a
                        // NodeDataFieldMatcher.Type constant, so a name that is not one makes
                        // valueOf throw IllegalArgumentException.
                        tokenMatchType = NodeDataFieldMatcher.Type.valueOf(nextToken.toString());  // todo - this will throw...
                        nextToken.setLength(0);
                        state = ParserState.GET_NAME;
                        parseError = PARSE_ERROR_COMMA;
                        break;

                    case '=':
                        tokenMatchType = NodeDataFieldMatcher.Type.equals;
                        state = ParserState.GET_VALUE;
                        parseError = PARSE_ERROR_STARTING_QUOTE;

                        // Skips straight to the opening quote, discarding any characters between
                        // '=' and it; if no quote follows, i reaches the end and the error stays
                        // "Starting quote".
                        do {
                            ++i;
                        } while (i < pathPart.length() && '\'' != pathPart.charAt(i));

                        // The quote was found, so from here the error, should input end, is the
                        // missing closing quote.
                        if (i < pathPart.length())
                            parseError = PARSE_ERROR_CLOSING_QUOTE;

                        break;

                    default:
                        appendToNameToken(nextToken, c, i);
                        break;
                    }
                    break;

                case GET_NAME:
                    switch (c) {
                    case ',':
                        state = ParserState.GET_VALUE;
                        parseError = PARSE_ERROR_STARTING_QUOTE;

                        // Same skip as for '=', but the field name came from inside the
                        // parentheses and the match type from the function name.
                        do {
                            ++i;
                        } while (i < pathPart.length() && '\'' != pathPart.charAt(i));

                        if (i < pathPart.length())
                            parseError = PARSE_ERROR_CLOSING_QUOTE;
                        break;

                    default:
                        appendToNameToken(nextToken, c, i);
                        break;
                    }
                    break;

                case GET_VALUE:
                    switch (c) {
                    case '\'':
                        // A closing quote ends the value; values therefore cannot contain a quote,
                        // while ']', ',' and '(' inside quotes are kept as ordinary characters.
                        state = ParserState.NEXT_NAME;
                        parseError = PARSE_ERROR_CLOSING_BRACKET;
                        break;

                    default:
                        tokenValue.append(c);
                        break;
                    }
                    break;

                case NEXT_NAME:
                    switch (c) {
                    case ',':
                        // Characters in NEXT_NAME other than a comma, such as a function's ')',
                        // are ignored; the comma records where the next name begins.
                        position = i + 1;
                        nextWord = true;
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }

                // On the last character, position is moved past the end so the while loop stops
                // and the method reaches the throw below instead of repeating the final pass.
                if (i >= pathPart.length() - 1)
                    position = i + 1;

            }
        }

        // Reached whenever ']' is never seen outside a quoted value; the message shows the text
        // from the list start, e.g. "Closing bracket ] not found in query string a='1'".
        throw new IllegalArgumentException(parseError + " not found in query string " + pathPart.substring(propListStart));
    }

    /**
     * @param tokenValue token value which might contain bogus % literals. mutable collection passed in
     */
    private static void fixPercentCharInAttributValue(StringBuffer tokenValue) {

        // Matches are found on a snapshot string while insertions go into the live buffer, so
        // later match positions have to be shifted.
        Matcher matcher = Query.PERCENT_LITERAL_PATTERN.matcher(tokenValue.toString());
        int i = 0;
        
        while (matcher.find()) {
            // Each earlier insertion added two characters, so the n-th match (from 0) is patched
            // at start + 1 + 2n; matches starting at 3 and 10 get "25" inserted at indexes 4 and
            // 13.
            tokenValue.insert(matcher.start() + 1 + (i++)*2, "25"); // insert "25" after the match start, shifted by earlier insertions
        }
    }

    /**
     * Add the character, but validate it against what is allowed. token is mutated.
     *
     * @param token
     * @param c        character to add
     * @param position index of char within original string, for troubleshooting
     */
    private static void appendToNameToken(StringBuffer token, char c, int position) {
        // Rejects '[', ']', '(', ')' and ',' in names, reporting the index in the full string, so
        // a malformed list fails instead of producing an odd property name.
        if (0 <= invalidNameTokenChars.indexOf(c))
            throw new IllegalArgumentException("Found invalid character '" + c + "' at location " + position + " in the query string");
        token.append(c);
    }

    /**
     * Each path element is evaluated to make a hierarchical breadcrumb to the root node
     *
     * @param pathArg         Query Parameter param = action argument
     * @return Breadcrumb hierarchy of comma delimit filters
     */
    public static ArrayList<IQueryPathElement> parsePathArg(String pathArg, Param actionParameter)
            throws InvalidQueryException {
        // todo:  parse the pathArg -- will require knowledge of different dataset types (with their different bucket types)
        ArrayList<IQueryPathElement> path = new ArrayList<IQueryPathElement>();
        // Every parsed path begins with a bucket element, which is why
        // createExcludeInboundFilterQuery skips index 0.
        path.add(new QueryPathElement("bucket", null, IQueryPathElement.Type.DATA_TYPE));

        // With no path the result is bucket followed by an unfiltered groupby element.
        if (pathArg == null || pathArg.length() == 0) {
            path.add(new QueryPathElement("groupby", null, IQueryPathElement.Type.DATA_TYPE));
            return path;
        }

        int pathStart = 0;
        // Each call consumes one element and returns where it stopped; e.g.
        // "/groupby[name='a']/txn" gives bucket, groupby and txn elements.
        while (pathStart != -1 && pathStart < pathArg.length()) {
            // jump over / char
            if (pathArg.charAt(pathStart) == '/')
                ++pathStart;

            // After a bracketed element the returned index is the ']', so the next call sees "]"
            // up to the next '/' as a type name, which parsePathNode ignores, and the following
            // pass skips the '/'.
            pathStart = parsePath(pathStart, pathArg, path, actionParameter);
        }

        return path;
    }

    /**
     * Parse (logic) to determine query path param / value
     *
     * @return index where parsing of the next path element continues
     */
    private static int parsePath(int pathStart,
                                 String pathPart,
                                 ArrayList<IQueryPathElement> pathList,
                                 Param actionParameter)
            throws InvalidQueryException {
        // Finds where the current element ends: at the end of the string, after its bracket list,
        // or at the next '/'.
        String pathType;
        Map<String, StringMatcher> properties = new HashMap<String, StringMatcher>();
        int attrEnd;

        // carving up a url/query path
        if (pathPart != null && pathPart.length() > 0) {
            // Both searches start at pathStart, so only characters of the current and later
            // elements are considered.
            int bracket = pathPart.indexOf("[", pathStart);
            int slash = pathPart.indexOf("/", pathStart);

            // no brackets or slashes.  pathType is the rest of the string.
            if (-1 == slash && -1 == bracket) {
                // Last element with no properties, e.g. "txn"; the whole remainder is the type
                // name.
                pathType = pathPart.substring(pathStart);
                attrEnd = pathPart.length();
            }

            // we found a bracket, and the slash isn't between the attrib-start-bracket and the slash.  Look for a set of attributes
            else if (-1 != bracket && (-1 == slash || slash >= bracket)) {
                // A '[' before any '/' means this element has a property list; a '/' inside a
                // quoted value is after the '[' and so cannot cut the element short.
                pathType = pathPart.substring(pathStart, bracket);
                // The returned index points at ']', not past it.
                attrEnd = parseProperties(bracket + 1, pathPart, properties);
            }

            // found a slash and no bracket, or a slash and a bracket where the slash is before the bracket
            else {
                // Plain element followed by more path, e.g. "txn/probe" gives "txn" and stops at
                // the slash.
                pathType = pathPart.substring(pathStart, slash);
                attrEnd = slash;
            }
        } else {
            pathType = GROUPBY_ARG;
            attrEnd = pathPart.length();
        }

        // Properties may be changed by parsePathNode (e.g. groupby name split, default layerType)
        // before the element is built.
        parsePathNode(pathType, properties, pathList, actionParameter, pathPart);

        // parsePathArg resumes from this index, skipping it only if it is a '/'.
        return attrEnd;
    }

    /**
     * Helper method to make a QueryPathElement or one of its derived types.
     *
     * @param queryPathKey the string key name of the query path element.
     * @param queryKeys    the valid query keys for this QueryPathElement
     * @param properties   list of properties passed in the query.
     * @param fullPath     path of the original query ... which allows us to throw a useful error.
     * @return the nicely contructed QueryPathElement or derived type.
     */
    public static IQueryPathElement createQueryFactoryObject(String queryPathKey, Map<String, QueryField> queryKeys, Map<String, StringMatcher> properties, String fullPath) throws InvalidQueryException {
        // Picks the element kind: key-only when the type has query keys and no properties were
        // given, otherwise a matcher element whose type starts as EQUALITY and is lowered to
        // MATCHES by any non-exact condition found below.
        IQueryPathElement pathElement;

        // E.g. "txn" with no brackets gives a plain element; a type with no query keys and no
        // properties instead falls to the else branch and gets an empty EQUALITY element, since 0
        // required keys equals 0 found.
        if (queryKeys.size() != 0 && properties.size() == 0) {
            // there are query keys but no properties: match the element by its key alone.
            pathElement = new QueryPathElement(queryPathKey);
        } else {
            IQueryPathElement.Type type = IQueryPathElement.Type.EQUALITY;

            Map<String, NodeDataFieldMatcher> fieldMatchers = new HashMap<String, NodeDataFieldMatcher>();

            // Number of fields the type needs to be matched exactly; compared with
            // foundEqualityKeys after the loop.
            int equalityKeyCount = countEqualityKeys(queryKeys);
            int foundEqualityKeys = 0;

            boolean wellKnownIndexEquality = false;

            for (Map.Entry<String, StringMatcher> entry : properties.entrySet()) {
                String fieldName = entry.getKey();
                StringMatcher sm = entry.getValue();

                QueryField<?> queryField = queryKeys.get(fieldName);
                // Fields not declared by the type but recognised as info keys are matched through
                // InfoQueryField rather than being dropped.
                if (null == queryField && INodeData.Helper.isInfoKey(fieldName))
                    queryField = new InfoQueryField(fieldName);

                if (null != queryField) {
                    // The matcher keeps the match type parsed from the string, so a function form
                    // such as fn(name,'x') carries its own type into the node matching.
                    NodeDataFieldMatcher matcher = new NodeDataFieldMatcher(queryField, sm.value, sm.getMatchType());
                    fieldMatchers.put(fieldName, matcher);

                    // The final decision below also downgrades the element when not every
                    // required key was found.
                    if (queryField.isRequiredForEquality()) {
                        foundEqualityKeys++;
                    }

                    // Any non-equals match lowers the whole element to MATCHES, whatever the other
                    // properties are.
                    if (sm.getMatchType() != NodeDataFieldMatcher.Type.equals) {
                        type = IQueryPathElement.Type.MATCHES;
                    } else {
                        if (!queryField.isRequiredForEquality()) {
                            // An exact match on a field not required for equality normally lowers
                            // the element to MATCHES; runId on groupby is the only exception, so
                            // name plus runId can remain EQUALITY.
                            if (GROUPBY_ARG.equals(queryPathKey) && "runId".equals(fieldName)) {
                                // allowed for run ids, but not any others
                            } else {
                                type = IQueryPathElement.Type.MATCHES;
                            }
                        } else if ("index".equals(queryPathKey) && properties.size() == 1 && "name".equals(fieldName) && !"".equals(sm.value)) {
                            // one special case.  we want to be able to match 'EQUALS X' if X is 'searchable' and is the 'name' property of a queryPathElement.
                            wellKnownIndexEquality = true;
                        }
                    }
                } else if (!"".equals(fieldName)) {
                    // todo - derived type of metric (which is abstract and defies nice design)
                    if ("metric".equals(queryPathKey) && "type".equals(fieldName)) {
                        continue;
                    }

                    Loggers.QUERY.warning("Unknown query field '" + fieldName + "' for entity " + queryPathKey + ".  Path is: " + fullPath);
                }
            }

            // E.g. a type with required keys A and B given only A='1' finds 1 of 2 and becomes
            // MATCHES; index[name='x'] alone keeps EQUALITY through the special case even when
            // other keys are required.
            if (equalityKeyCount != foundEqualityKeys && !wellKnownIndexEquality) {
                type = IQueryPathElement.Type.MATCHES;
            }

            // Unknown fields were logged and skipped, so only recognised fields end up as
            // matchers.
            pathElement = new QueryPathElement(queryPathKey, fieldMatchers, type);
        }

        return pathElement;
    }

    /**
     * Counts the fields flagged as required for equality; a type with none returns 0.
     */
    private static int countEqualityKeys(Map<String, QueryField> queryKeys) {
        int ret = 0;

        for (QueryField<?> field : queryKeys.values()) {
            if (field.isRequiredForEquality()) {
                ++ret;
            }
        }

        return ret;
    }

    /**
     * Maps a path element name to the node data type whose query keys apply and appends the built
     * element; a name with no branch, such as "]" or a misspelt type, appends nothing and raises
     * no error.
     */
    private static void parsePathNode(String pathType,
                                      Map<String, StringMatcher> properties,
                                      ArrayList<IQueryPathElement> pathList, Param actionParameter, String fullPath)
            throws InvalidQueryException {
        // todo: go through and find child elts (whether to search for bucket here?)

        // todo: change these to a 'table-driven' design.
        // todo: probe arcs should be separated into inbound and outbound path elements
        if (pathType.equals(GROUPBY_ARG)) {
            // Group by normalisation only runs when properties were given; a bare "groupby" is
            // added with no matchers.
            if (properties.size() > 0) {
                final String idFieldName = GroupBy.NAME_QK.getFieldName();
                StringMatcher groupByName = properties.get(idFieldName);
                if (groupByName.getMatchType() != NodeDataFieldMatcher.Type.equals) {
                    throw new InvalidQueryException("The group by must always be an equality query");
                }

                // A "customer:run" name is split at colons, e.g. "acme:r7" gives name "acme" and
                // runId "r7", and "acme" alone gives runId ""; a value made only of colons splits
                // to an empty array, leaving both empty.
                String[] groupByElements = groupByName.value.split(":");
                StringMatcher runId = properties.get("runId");
                // A runId may come either inside the name or as its own property, not both; the
                // message shows the path up to the first '/' found from index 2.
                if (runId != null && groupByElements.length > 1) {
                    throw new InvalidQueryException("Duplicate specification of runId in groupBy = " + fullPath.substring(0, fullPath.indexOf('/', 2)));
                }

                // When an explicit runId is present the name is left untouched, so "acme" with
                // runId='r7' keeps both as given.
                if (runId == null) {
                    if (groupByElements.length > 0) {
                        String customerName = groupByElements[0];
                        String runName = groupByElements.length > 1 ? groupByElements[1] : "";

                        properties.put("name", new StringMatcher(customerName, NodeDataFieldMatcher.Type.equals));
                        properties.put("runId", new StringMatcher(runName, NodeDataFieldMatcher.Type.equals));
                    } else {
                        properties.put("name", new StringMatcher("", NodeDataFieldMatcher.Type.equals));
                        properties.put("runId", new StringMatcher("", NodeDataFieldMatcher.Type.equals));
                    }
                }
            }    // end of if properties.size > 0

            // After normalisation the groupby carries name and runId, matching what
            // createDeleteGroupByQuery builds.
            pathList.add(createQueryFactoryObject(pathType, GroupBy.queryKeys, properties, fullPath));
        } else if (pathType.equals("txn")) {
            pathList.add(createQueryFactoryObject(pathType, TxnData.queryKeys, properties, fullPath));
        } else if (pathType.equals("probegroup")) {
            pathList.add(createQueryFactoryObject(pathType, ProbeGroupData.queryKeys, properties, fullPath));
        } else if (pathType.equals("probe")) {
            pathList.add(createQueryFactoryObject(pathType, ProbeData.queryKeys, properties, fullPath));
        } else if (pathType.equals("probearc")) {
            // arcs have different data, depending on if they are inbound or not .
            StringMatcher direction = properties.get("direction");
            // Only the exact value "inbound" selects the inbound key set; a missing, empty or
            // other direction uses the outbound keys.
            if (direction != null && direction.value != null && direction.value.length() != 0 && direction.value.equals("inbound")) {
                pathList.add(createQueryFactoryObject(pathType, InboundProbeArcData.queryKeys, properties, fullPath));
            } else {
                // don't know, or outbound
                pathList.add(createQueryFactoryObject(pathType, OutboundProbeArcData.queryKeys, properties, fullPath));
            }
        } else if (pathType.equals("host")) {
            pathList.add(createQueryFactoryObject(pathType, HostData.queryKeys, properties, fullPath));
        } else if (pathType.equals("vmwarehost")) {
            pathList.add(createQueryFactoryObject(pathType, VMwareHostData.queryKeys, properties, fullPath));
        } else if (pathType.equals("vmwareguest")) {
            pathList.add(createQueryFactoryObject(pathType, VMwareGuestData.queryKeys, properties, fullPath));
        } else if (pathType.equals("sql")) {
            pathList.add(createQueryFactoryObject(pathType, SqlStatementData.queryKeys, properties, fullPath));
        } else if (pathType.equals("portlets")) {
            pathList.add(createQueryFactoryObject(pathType, PortletData.queryKeys, properties, fullPath));
        } else if (pathType.equals("queues")) {
            pathList.add(createQueryFactoryObject(pathType, MQQueueData.queryKeys, properties, fullPath));
        } else if (pathType.equals("channels")) {
            pathList.add(createQueryFactoryObject(pathType, MQChannelData.queryKeys, properties, fullPath));
        } else if (pathType.equals("topics")) {
            pathList.add(createQueryFactoryObject(pathType, MQTopicData.queryKeys, properties, fullPath));
        } else if (pathType.equals("collections")) {
            pathList.add(createQueryFactoryObject(pathType, CollectionData.queryKeys, properties, fullPath));
        } else if (pathType.equals("code_resources")) {
            pathList.add(createQueryFactoryObject(pathType, CodeResourceData.queryKeys, properties, fullPath));
        } else if (pathType.equals("collection_leaks")) {
            pathList.add(createQueryFactoryObject(pathType, CollectionLeakData.queryKeys, properties, fullPath));
        } else if (pathType.equals("service")) {
            pathList.add(createQueryFactoryObject(pathType, ServiceData.queryKeys, properties, fullPath));
        } else if (pathType.equals("servicearc")) {
            pathList.add(createQueryFactoryObject(pathType, ServiceArcData.queryKeys, properties, fullPath));
        } else if (pathType.equals("fragment")) {
            // assertion: arcs 'know' which fragments they had been dragged in with.  Thus, fragments
            // needn't know about arcs, and transactions needn't know about fragments.

            StringMatcher type = properties.get("type");

            // A fragment type of the web service technology uses WebServiceData keys, any other
            // non-empty type uses R3ServerRequestData keys, and no type uses the generic
            // FragmentData keys.
            if (type != null && type.value != null && type.value.length() != 0) {
                if (type.value.equals(TechnologyTypes.WEB_SERVICE.name)) {
                    pathList.add(createQueryFactoryObject(pathType, WebServiceData.queryKeys, properties, fullPath));
                } else {
                    pathList.add(createQueryFactoryObject(pathType, R3ServerRequestData.queryKeys, properties, fullPath));
                }
            } else {
                pathList.add(createQueryFactoryObject(pathType, FragmentData.queryKeys, properties, fullPath));
            }
        } else if (pathType.equals("fragmentarc")) {
            // arcs have different data, depending on if they are inbound or not .
            StringMatcher direction = properties.get("direction");
            if (direction != null && direction.value != null && direction.value.length() != 0 && direction.value.equals("inbound")) {
                pathList.add(createQueryFactoryObject(pathType, InboundFragmentArcData.queryKeys, properties, fullPath));
            } else {
                // don't know, or outbound
                pathList.add(createQueryFactoryObject(pathType, FragmentArcData.queryKeys, properties, fullPath));
            }
        } else if (pathType.equals("index")) {
            pathList.add(createQueryFactoryObject(pathType, IndexData.queryKeys, properties, fullPath));
        } else if (pathType.equals("layer")) {
            // Plain layer elements default to layerType "method" but keep any layerType the path
            // supplied.
            if (null == properties.get("layerType"))
                properties.put("layerType", new StringMatcher("method", NodeDataFieldMatcher.Type.equals));
            pathList.add(createQueryFactoryObject(pathType, LayerData.queryKeys, properties, fullPath));
        } else if (pathType.equals("portlet")) {
            // portlet, version, oracleWait and sqlserverWait elements always overwrite layerType
            // with their own name, so a layerType given in the path is replaced.
            properties.put("layerType", new StringMatcher("portlet", NodeDataFieldMatcher.Type.equals));
            pathList.add(createQueryFactoryObject(pathType, LayerData.queryKeys, properties, fullPath));
        } else if (pathType.equals("version")) {
            properties.put("layerType", new StringMatcher("version", NodeDataFieldMatcher.Type.equals));
            pathList.add(createQueryFactoryObject(pathType, LayerData.queryKeys, properties, fullPath));
        } else if (pathType.equals("oracleWait")) {
            properties.put("layerType", new StringMatcher("oracleWait", NodeDataFieldMatcher.Type.equals));
            pathList.add(createQueryFactoryObject(pathType, LayerData.queryKeys, properties, fullPath));
        } else if (pathType.equals("sqlserverWait")) {
            properties.put("layerType", new StringMatcher("sqlserverWait", NodeDataFieldMatcher.Type.equals));
            pathList.add(createQueryFactoryObject(pathType, LayerData.queryKeys, properties, fullPath));
        } else if (pathType.equals("metric")) {

            pathList.add(createQueryFactoryObject(pathType, MetricData.queryKeys, properties, fullPath));

            // copy the metric type onto the action parameter, except for set/delete meta.
            StringMatcher mType = properties.get("type");
            // The metric type is copied onto the caller's action Param, changing it in place,
            // except for set_meta and delete_meta (compared ignoring case); a null actionParameter
            // skips the copy.
            if (null != mType && null != actionParameter && 0 != actionParameter.name.compareToIgnoreCase(SET_META) && 0 != actionParameter.name.compareToIgnoreCase(DELETE_META)) {
                actionParameter.properties.put("type", mType);
            }

        } else if (pathType.equals("instance")) {
            pathList.add(createQueryFactoryObject(pathType, TreeData.queryKeys, properties, fullPath));
        } else if (pathType.equals("level")) {
            pathList.add(createQueryFactoryObject(pathType, SyntheticLevel.queryKeys, properties, fullPath));
        } else if (pathType.equals("method")) {
            pathList.add(createQueryFactoryObject(pathType, MethodData.queryKeys, properties, fullPath));
        } else if (pathType.equals("probegrouparc")) {
            pathList.add(createQueryFactoryObject(pathType, ProbeGroupOutboundArcData.queryKeys, properties, fullPath));
        } else if (pathType.equals("app")) {
            pathList.add(createQueryFactoryObject(pathType, AppData.queryKeys, properties, fullPath));
        } else if (pathType.equals("appContents")) {
            pathList.add(createQueryFactoryObject(pathType, AppContentsData.queryKeys, properties, fullPath));
        } else if (pathType.equals("probegrouparcfragment")) {
            pathList.add(createQueryFactoryObject(pathType, ProbeGroupOutboundArcFragmentData.queryKeys, properties, fullPath));
        } else if (pathType.equals("app_metrics")) {
            pathList.add(createQueryFactoryObject(pathType, AppMetricsData.queryKeys, properties, fullPath));
        } else if (pathType.equals("monitor")) {
            pathList.add(createQueryFactoryObject(pathType, MonitorData.queryKeys, properties, fullPath));
        } else if (pathType.equals("biztxn")) {
            pathList.add(createQueryFactoryObject(pathType, BizTxnData.queryKeys, properties, fullPath));
        } else if (pathType.equals("biztxnpath")) {
            pathList.add(createQueryFactoryObject(pathType, BizTxnPathData.queryKeys, properties, fullPath));
        } else if (pathType.equals("client")) {
            // No else branch follows, so unrecognised element names are dropped silently.
            pathList.add(createQueryFactoryObject(pathType, ClientMonitorData.queryKeys, properties, fullPath));
        }
    }

    /**
     * Params are considered to be part of an action, ie
     * ?action=data[key='value',key2='value']
     */
    public static class Param {

        /**
         * Action or granularity name, i.e. the text before '['; for parseParameter it is never
         * null.
         */
        public final String name;
        /**
         * Mutable map; parsePathNode may add a "type" entry after parsing.
         */
        public final Map<String, StringMatcher> properties;

        protected Param(String action, Map<String, StringMatcher> properties) {
            this.name = action;
            this.properties = properties;
        }

        /**
         * Returns null both for a missing key and when the map itself is null.
         */
        public StringMatcher getProperty(String key) {
            return null != properties ? properties.get(key) : null;
        }

        /**
         * Returns only the value text; the match type is dropped, so a function-form property
         * reads the same as an equals one.
         */
        public String getPropertyValue(String key) {
            StringMatcher sm = getProperty(key);
            return null != sm ? sm.value : null;
        }
    }

    /**
     * Used to wrap a MultiMap with a Map interface to pass to createQuery
     * <p/>
     * todo: Reconsider this once better HTTP API is in jetty-jar
     */
    @SuppressWarnings({"unchecked"})
    private static class MultiMapAdapter implements Map<String, String> {
        // Read-only view of the request parameters; only key lookups, size, emptiness, containment
        // and keySet work, and every other operation throws UnsupportedOperationException.
        private final MultiMap map;

        public MultiMapAdapter(MultiMap map) {
            this.map = map;
        }

        @Override
        public String put(String key, String value) {
            // Writes are refused, so code building a query from this map cannot add defaults to
            // it.
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return map.containsValue(value);
        }

        @Override
        public String get(Object key) {
            // Takes the first value of a repeated parameter, e.g. ?a=1&a=2 gives "1"; the cast
            // assumes keys are Strings.
            return (String) map.getValue((String) key, 0);
        }

        @Override
        public String remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ? extends String> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            // Returns the MultiMap's own key set.
            return map.keySet();
        }

        @Override
        public Collection<String> values() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<Map.Entry<String, String>> entrySet() {
            throw new UnsupportedOperationException();
        }

        @Override
        @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass"})
        public boolean equals(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int hashCode() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Query field for info keys that a node type does not declare; the key name is resolved per
     * path key when a node is read.
     */
    private static class InfoQueryField extends QueryField<INodeData> {
        public InfoQueryField(String fieldName) {
            // Stores the info key name derived from the path field name, not the field name as
            // written in the path.
            super(INodeData.Helper.getInfoKeyNameFromKey(fieldName), 2);
        }

        @Override
        public String getValue(INodeData nodeData, long pathKey) {
            // Builds the node's lookup key from the path key and stored name, so the same field
            // reads a different value under each path key.
            return nodeData.getValueForKey(getFieldName(pathKey));
        }

        private String getFieldName(long pathKey) {
            return INodeData.Helper.createInfoQueryKey(pathKey, getFieldName());
        }
    }

}
