/*
 * Serves query requests that reach an embedded Jetty server. handle builds a Query from the
 * request parameters, and getQueryDestinations decides whether to answer locally, forward to the
 * configured commander, or send to connected servers through the mediators list. runQuery then
 * gathers and collates the results into a QueryResultWrapper. Any failure along the way becomes a
 * LocalizedError inside that wrapper, so a response is still written. sendResponse writes the
 * wrapper in the format the query asks for (xml, java, writable, excel, html or json), and metrics
 * are updated once per request. Construction also registers a heartbeat task that queries this
 * same server.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.data.graph.INodeFilter;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.query.CheckAccessQuery;
import com.melsaro.diagnostics.common.data.graph.query.EmptyQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryEngine;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.InvalidQueryException;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.data.graph.query.UnavailableServerException;
import com.melsaro.diagnostics.common.data.query.IQueryResultListener;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.LocationAwareObjectOutputStream;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.query.excel.ExcelQueryResultFormatter;
import com.melsaro.diagnostics.common.modules.query.html.HtmlQueryResultFormatter;
import com.melsaro.diagnostics.common.modules.query.html.HttpQueryResult;
import com.melsaro.diagnostics.common.modules.query.json.JsonQueryResultFormatter;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.net.server.ServerLocator;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
* Implements the low level server side query system.  The primary interface is handle( ...) which
* is called by the web server with query information from the request.
*/
public class QueryHandler extends AbstractHandler implements IMetricProvider {
    /**
     * Runs queries locally and prepares them for distribution; after each request handle also asks
     * it to check that the handling thread holds no locks for the query.
     */
    private final IQueryEngine queryEngine;
    /**
     * Receives one update per handled request, with the start time and whether an error occurred.
     */
    private final QueryHandlerMetrics metrics;
    /**
     * Built lazily by getXStream on the first XML response and reused afterwards; concurrent first
     * calls may each build one instance, and the last assignment is the one kept.
     */
    private XStream _xstream = null;
    /**
     * The QueryService given at construction, used to reach the module loader for the commander
     * lookup and for building mediator facades.
     */
    protected final AbstractWebServerModule webServerModule;
    /**
     * May be null; apart from useCommander forwarding, every destination decision then falls back
     * to querying only the local server, and local results are serialized without a location ID.
     */
    private final MediatorsList connectedMediators;
    /**
     * Handed every single query result, including errors, before it is formatted; null means no
     * listener.
     */
    protected IQueryResultListener queryResultListener = null;
    /**
     * Message keys for LocalizedError; this one is given the unavailable server's name as its only
     * argument.
     */
    public static final String DISTRIBUTED_SERVER_UNAVAILABLE_KEY = "query.distributed_server_unavailable";
    public static final String DISTRIBUTED_SERVER_UNEXPECTED_ERROR_KEY = "query.distributed_server_unexpected_error";
    public static final String UNEXPECTED_ERROR_QUERY_DESTINATION_KEY = "query.unexpected_error_query_destination";
    public static final String UNEXPECTED_ERROR_QUERY_KEY = "query.unexpected_error";

    /**
     * One formatter per handler, reused for every html response.
     */
    private final HtmlQueryResultFormatter htmlQueryResultFormatter;

    /**
     * The shorter constructors each delegate to the full one, passing null for the monitor,
     * mediators list or listener they leave out.
     */
    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService) {
        this(webServer, queryEngine, queryService, null, null, null);
    }

    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService, IMonitor monitor) {
        this(webServer, queryEngine, queryService, monitor, null, null);
    }

    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService, IQueryResultListener queryResultListener) {
        this(webServer, queryEngine, queryService, null, null, queryResultListener);
    }

    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService, IMonitor monitor, IQueryResultListener queryResultListener) {
        this(webServer, queryEngine, queryService, monitor, null, queryResultListener);
    }

    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService, IMonitor monitor, MediatorsList connectedMediators) {
        this(webServer, queryEngine, queryService, monitor, connectedMediators, null);
    }

    /**
     * Every constructor ends here, so each handler instance schedules its own heartbeat.
     */
    public QueryHandler(IJettyWebServer webServer, IQueryEngine queryEngine, QueryService queryService, IMonitor monitor, MediatorsList connectedMediators, IQueryResultListener queryResultListener) {
        this.queryEngine = queryEngine;
        this.webServerModule = queryService;
        this.connectedMediators = connectedMediators;
        // The monitor may be null here when a shorter constructor was used.
        metrics = new QueryHandlerMetrics(monitor);

        // schedule repeating heartbeat
        InfrequentEventScheduler.getSharedInstance().addEvent(new QueryHeartBeat(webServer, connectedMediators), 60);

        // Created after the heartbeat is scheduled; the heartbeat does not use it.
        htmlQueryResultFormatter = new HtmlQueryResultFormatter();

        this.queryResultListener = queryResultListener;
    }

    /**
     * NO_REFERENCES writes a repeated object in full each time instead of as a back-reference, and
     * the registered converters control how tree nodes, node data, query path elements and
     * threshold types appear in the XML.
     */
    private XStream getXStream() {
        if (_xstream == null) {
            XStream xstream = new XStream();
            xstream.setMode(XStream.NO_REFERENCES);

            xstream.registerConverter(new AbstractTreeNodeXStreamConverter());
            xstream.registerConverter(new NodeDataConverter());

            xstream.registerConverter(new QueryPathElement.Converter());
            xstream.registerConverter(new ThresholdTypeConverter());

            _xstream = xstream;
        }
        return _xstream;
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse response) throws java.io.IOException, ServletException {
        // Taken first so that the reported query time and the metrics include parsing, destination
        // lookup and execution.
        final long start = System.currentTimeMillis();
        String queryPath = request.getParameter("path");
        if (queryPath == null) {
            // The default only feeds response formatting (the XML path list and the html result);
            // QueryFactory reads the request itself.
            queryPath = "/groupby";
        }
        // info and query stay null when parsing fails, which is why the later steps check query
        // for null before using it.
        QueryDestinationInfo info = null;
        Query query = null;
        boolean errorOccurred = false;
        QueryResultWrapper resultWrapper = null;
        try {
            query = QueryFactory.createQuery(request);
            // A non-null error means the query cannot be prepared for distribution; the error goes
            // into the wrapper, and both the destination lookup and the run are skipped.
            QueryError error = queryEngine.fixupQueryForDistribution(query);
            if (null != error) {
                // there was an error creating a broadcast query
                resultWrapper = new QueryResultWrapper(new LocalizedError(error.getMessage(), null, null, null));
            } else {
                info = getQueryDestinations(request, query);
            }
        }
        catch (InvalidQueryException iqe) {
            // Each catch below turns the failure into an error wrapper instead of rethrowing, so a
            // response body is still produced. Invalid queries share one fixed log key,
            // unavailable-server warnings are keyed per server name, and other exceptions are
            // keyed by their message text.
            String rawMessage = "Invalid Query from " + request.getRemoteHost() + " specified: " + iqe.getMessage();
            InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "Invalid Query", null, 600000L).warning(rawMessage);
            LocalizedError error = new LocalizedError(QueryHandler.UNEXPECTED_ERROR_QUERY_KEY, null, rawMessage, null);
            resultWrapper = new QueryResultWrapper(error); //fall through to sending error response
        }
        catch (UnavailableServerException e) {
            String serverName = e.getServerName();
            String rawMessage = "Query for unavailable server '" + serverName + "': " + describeQuery(request);
            InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "QueryError_" + serverName, null, 600000L).warning(rawMessage);
            LocalizedError error = new LocalizedError(QueryHandler.DISTRIBUTED_SERVER_UNAVAILABLE_KEY, new String[]{ serverName }, rawMessage, e);
            resultWrapper = new QueryResultWrapper(error); //fall through to sending error response
        } catch (Exception e) {
            String rawMessage = "Exception getting destination for query: " + describeQuery(request);
            InfrequentLogger.getInfrequentLogger(Loggers.QUERY, rawMessage, null, 60000L).severe(rawMessage, e);
            LocalizedError error = new LocalizedError(QueryHandler.UNEXPECTED_ERROR_QUERY_DESTINATION_KEY, null, rawMessage, e);
            resultWrapper = new QueryResultWrapper(error); //fall through to sending error response
        }
        // Only reached with a null wrapper when parsing, fixup and destination lookup all
        // succeeded, so info and query are non-null here.
        if (resultWrapper == null) {

            try {
                // HTTP requests never filter nodes; the filter only affects local execution inside
                // runQuery.
                resultWrapper = runQuery(info, query, request, INodeFilter.NO_FILTER);
            } catch (Exception e) {
                String rawMessage = "Unexpected error during server query ('" + describeQuery(request) + "')";
                InfrequentLogger.getInfrequentLogger(Loggers.QUERY, rawMessage, null, 60000L).severe(rawMessage, e);
                LocalizedError error = new LocalizedError(QueryHandler.UNEXPECTED_ERROR_QUERY_KEY, null, rawMessage, e);
                resultWrapper = new QueryResultWrapper(error); //fall through to sending error response
            }
        }

        // A committed response has already sent its status and headers, so writing a second
        // response is skipped, although the metrics below are still updated.
        if (!response.isCommitted()) {
            // The error flag is derived from the wrapper's error list, so it is set both for
            // failures caught here and for errors returned by remote servers.
            errorOccurred = resultWrapper.getErrors() != null;
            long queryTime;
            if (query != null) {
                queryEngine.assertThreadNotHoldingLocks(query);
            }
            queryTime = System.currentTimeMillis() - start;

            // sendResponse returns false only when writing to the client failed, which is also
            // counted as an error.
            if (!sendResponse(request, response, queryPath, resultWrapper, query, queryTime, info)) {
                errorOccurred = true;
            }
        }

        // Runs even when nothing was sent and even when query is null, so every request is
        // counted.
        metrics.updateMetrics(query, start, errorOccurred);
        // Marking the request handled stops Jetty from passing it on to further handlers.
        request.setHandled(true);

    }

    /**
     *
     * @param info query destination information for the query
     * @param query query to run
     * @param request original request to re-broadcast the query (only applies if broadcasting to other Diagnostics servers)
     * @param nodeFilter filter applied when executing the query locally
     * @return all peers in a single IQueryResult entity, and any other errors or information returned by sub-calls
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public QueryResultWrapper runQuery(QueryDestinationInfo info, Query query, Request request, INodeFilter nodeFilter) throws IOException, ClassNotFoundException {
        // runQuery has three exclusive routes: forward to a commander URL, return a single remote
        // server's wrapper untouched, or combine an optional local result with results broadcast
        // to remote servers.
        QueryResultWrapper resultWrapper = null;
        IQueryResult result = null;
        ObjectInputStream ois = null;
        try {
            // getQueryDestinations sets urlForward only for useCommander, together with doLocal
            // false, doRemote false and no server set; this check keeps that route from being
            // mixed with the others.
            if (info.urlForward != null) {
                if (info.doLocal || info.doRemote || info.remoteServers != null) {
                    throw new IllegalArgumentException("No support for combining results when useCommander is specified");
                }
                List<QueryResultWrapper> resultSet = new ArrayList<QueryResultWrapper>();
                ArrayList toMediators = new ArrayList();
                // A single facade for the forward URL; broadcastRequest fills resultSet, and
                // exactly one result is accepted.
                toMediators.add(new RemoteMediatorFacade(webServerModule.getModuleLoader(), info.urlForward));
                MediatorsList connectedMediators = this.connectedMediators;
                MediatorsList.broadcastRequest(toMediators, request, resultSet, query);
                if (resultSet.isEmpty()) {
                    throw new IllegalStateException("useCommander: No results returned");
                }
                if (resultSet.size() != 1) {
                    throw new IllegalStateException("useCommander: More than one result returned");
                }
                return resultSet.get(0);
            }
            // The local result is written out through Java serialization and read back, so the
            // wrapper holds a private copy instead of the engine's own objects; with mediators,
            // the written stream also carries this server's ID.
            if (info.doLocal) {
                result = queryEngine.execute(query, nodeFilter);
                ois = sendQueryResults(result); // serialize our result so we get our own copy
                result = (IQueryResult) ois.readObject();
            }
            if (info.doRemote) {
                // No local result and no server set leaves nothing to query. A local result with a
                // null server set instead goes on to the broadcast case below.
                if (result == null && info.remoteServers == null) {
                    throw new IllegalStateException("No servers specified in broadcast query");
                }
                else if (result == null && info.remoteServers.size() == 1) {
                    String serverName = info.remoteServers.toArray(new String[1])[0];
                    try {
                        resultWrapper = connectedMediators.sendTo(serverName, request, query);  // will be serialized QueryResultWrapper as received from server
                    }
                    catch (IOException ioe) {
                        String rawMessage = "Unable to contact server '" + serverName + "' reason: " + ioe + " for query: " + describeQuery(request);
                        InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "QueryError_" + serverName, null, 600000L).warning(rawMessage);
                        LocalizedError error = new LocalizedError(QueryHandler.DISTRIBUTED_SERVER_UNAVAILABLE_KEY, new String[]{ serverName }, rawMessage, ioe);
                        resultWrapper = new QueryResultWrapper(error); //fall through
                    }
                    return resultWrapper;  // simple case is handled...
                }
                else {
                    // complex case 
                    if (result != null) {
                        // The local result, when present, becomes the base wrapper, and remote
                        // results are collated into it.
                        resultWrapper = QueryResultWrapper.createWrapperFromResult(result);
                    }
                    // Without mediators, only the local result can be returned, or an empty result
                    // when there is none.
                    if (connectedMediators == null || connectedMediators.isEmpty()) {
                        return resultWrapper != null ? resultWrapper : QueryResultWrapper.createWrapperFromResult(new EmptyQueryResult());
                    }

                    // remoteServers may be null here when the automatic broadcast found no
                    // customer-specific set of servers.
                    List<QueryResultWrapper> children = connectedMediators.broadCast(info.remoteServers, request, query);
                
                    // For example, a remote-only query whose broadcast returns zero children gets
                    // an empty result rather than null.
                    if (result == null && children.size() == 0) {
                        return QueryResultWrapper.createWrapperFromResult(new EmptyQueryResult());
                    }
                    if (children.size() == 0) {
                        return resultWrapper;
                    }
                

                    // No local part: the first child's result becomes the base. With three
                    // children and a collatable result, children 1 and 2 are collated into it;
                    // with a result that cannot be collated, only child 0's data is returned.
                    if (result == null) {
                        result = children.get(0).getResult();
                        resultWrapper = QueryResultWrapper.createWrapperFromResult(result);                   
                        if (result.isCollatable()) {
                            for (int i = 1; i < children.size(); i++) {
                                resultWrapper.collate(children.get(i));
                            }
                        }

                        return resultWrapper;
                    }

                    // Local plus remote: every child is collated into the local wrapper, but only
                    // when the local result allows collation; otherwise the local result alone is
                    // returned.
                    if (result.isCollatable()) {
                        for (QueryResultWrapper res : children) {
                            resultWrapper.collate(res);
                        }
                    }

                    return resultWrapper;
                }
            }
            // Reached only when doRemote is false; getQueryDestinations always sets urlForward,
            // doLocal or doRemote, so on this path result holds the local copy.
            return QueryResultWrapper.createWrapperFromResult(result);
        }
        finally {
            // The copy stream is closed on every exit path, and errors while closing are swallowed
            // so they cannot replace the method's real result or exception.
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (Exception e) {
                    //ignore, but this shouldn't happen
                }
            }
        }
    }

    /**
     * The envelope XStream writes for XML responses: the query, the request path split into
     * segments, and either the old-style serialized result or the error.
     */
    private static class ResultWrapper implements Serializable {

        private final Query query;
        private final List<String> path;
        private final Serializable resultSet;

        public ResultWrapper(Query query, String queryPath, Serializable resultSet) {
            this.query = query;
            this.resultSet = resultSet;
            this.path = new ArrayList<String>();
            if (queryPath != null) {
                // "[" is both the delimiter and a returned token, and each "[" is joined to the
                // token that follows it. For example, "/groupby[name=x]/probe" becomes the tokens
                // "/groupby", "[" and "name=x]/probe", which are stored as "/groupby" and
                // "[name=x]/probe".
                StringTokenizer tokenizer = new StringTokenizer(queryPath, "[", true);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.equals("[") && tokenizer.hasMoreTokens()) {
                        token += tokenizer.nextToken();
                    }
                    path.add(token);
                }
            }
        }
    }

    /**
     * Serializes the result into memory and returns a stream positioned at its start; the caller
     * reads the copy back and closes that stream. Closing the output stream in finally leaves the
     * byte array usable.
     */
    private ObjectInputStream sendQueryResults(IQueryResult result) throws IOException {

        // Write query result to output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            if (connectedMediators != null) {
                // With mediators, the stream is built with this server's ID; without them a plain
                // ObjectOutputStream is used.
                oos = new LocationAwareObjectOutputStream(connectedMediators.getMyID(), baos);
            } else {
                oos = new ObjectOutputStream(baos);
            }
            oos.writeObject(result);
            // now read it in from a new input stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            return new ObjectInputStream(bais);
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Parameters are checked in a fixed order of precedence: useCommander, then serverList, then
     * an absent server parameter (automatic broadcast), then a named remote server, and finally
     * local only.
     */
    private QueryDestinationInfo getQueryDestinations(Request request, Query query) throws IllegalArgumentException, UnavailableServerException, InvalidQueryException {
        String redirect = request.getParameter("useCommander");
        if (redirect != null) {
            // Forward only to the commander this server is configured with.
            ServerLocator locator = (ServerLocator) webServerModule.getModuleLoader().getComponentInstanceOfType(ServerLocator.class);
            String commanderUrl = (locator == null) ? null : locator.getCommanderUrl();
            // Accepts the commander URL itself or any path below it. If the commander URL is U,
            // then U and U + "/sub" pass, while U + "x" is rejected because the prefix check
            // requires the slash. A missing ServerLocator or an unset commander URL rejects every
            // value.
            if (commanderUrl == null || !(redirect.equals(commanderUrl) || redirect.startsWith(commanderUrl + "/"))) {
                throw new IllegalArgumentException("useCommander is not the commander URL of this server: " + redirect);
            }
            // Both local and remote are false, so runQuery takes only the forwarding route.
            return new QueryDestinationInfo(false, false, null, query, redirect); 
        }

        String serverName = request.getParameter("server");
        String serverNameList = request.getParameter("serverList");
        // serverList is honored only when mediators exist. The entry "{commander}" adds the local
        // server, duplicate names collapse in the set, and doRemote is true even when the set ends
        // up empty.
        if (serverNameList != null && connectedMediators != null) {
            boolean doLocal = false;
            List servers = StringHelper.delimitedStringToList(serverNameList);
            Set<String> dests = new HashSet<String>();
            for (int i = 0; i < servers.size(); i++) {
                String server = (String) servers.get(i);
                if (server.equals("{commander}")) {
                    doLocal = true;
                } else {
                    dests.add(server);
                }
            }
            return new QueryDestinationInfo(doLocal, true, dests, query, null);
        }

        else if (serverName == null && connectedMediators != null) {
            // The path is scanned in order: a txn element turns broadcasting off, while a probe or
            // probegroup element turns it back on and ends the scan. So [txn, probe] broadcasts,
            // [probe, txn] broadcasts because the scan stops at probe, and [groupby, txn] stays
            // local.
            boolean shouldBroadcast = true;
            List<IQueryPathElement> paths = query.getPath();
            if (paths != null) {
                for (IQueryPathElement pathElement : paths) {

                    if (pathElement.getQueryKey().equals("txn")) {
                        shouldBroadcast = false;
                    } else if (pathElement.getQueryKey().equals("probe") || pathElement.getQueryKey().equals("probegroup")) {
                        shouldBroadcast = true;
                        break;
                    }
                }
            }
            if (!shouldBroadcast) {
                return new QueryDestinationInfo(true, false, null, query, null);
            } else {
                // Automatically broadcast to all connected Collectors
                Set<String> dests = null;
                // When the second path element is a groupby whose name matches a known customer,
                // only that customer's servers are targeted; otherwise dests stays null and the
                // local result is combined with a broadcast over an unspecified set.
                if (paths != null && paths.size() > 1) {
                    IQueryPathElement pathElement = paths.get(1);
                    if (pathElement.getQueryKey().equals("groupby")) {
                        // Check for broadcasting for a particular customer
                        String customerName = pathElement.getFieldMatchValue("name");
                        if (connectedMediators != null && !connectedMediators.getCustomers().isEmpty()) {
                            Set<String> servers = connectedMediators.getCustomers().get(customerName);
                            if (servers != null && !servers.isEmpty()) {
                                dests = servers;
                            }
                        }
                    }
                }
                return new QueryDestinationInfo(true, true, dests, query, null);
            }
        } else if (connectedMediators != null && !serverName.equals(connectedMediators.getMyID()) && !serverName.equals("{commander}")) {
            if (connectedMediators.contains(serverName)) {
                Set<String> dests = new HashSet<String>();
                dests.add(serverName);
                return new QueryDestinationInfo(false, true, dests, query, null);
            } else {
                throw new UnavailableServerException("The Server '" + serverName + "' is not currently registered.", serverName);
            }

        } else {
            // Will query only the local server.
            return new QueryDestinationInfo(true, false, null, query, null);
        }
    }

    /**
     * The routing decision made by getQueryDestinations and read by runQuery; every field is
     * final, and only urlForward is public.
     */
    public static class QueryDestinationInfo {
        final boolean doLocal;
        final boolean doRemote;
        final Set<String> remoteServers;
        final public String urlForward;
        final Query query;

        QueryDestinationInfo(boolean local, boolean remote, Set<String> remoteServers, Query query, String urlForward) {
            this.doLocal = local;
            this.doRemote = remote;
            this.remoteServers = remoteServers;
            this.query = query;
            this.urlForward = urlForward;
        }
    }

    /**
     * Builds a one-line summary of the request for log messages; a missing parameter appears as
     * the text null.
     */
    protected String describeQuery(Request request) {
        StringBuffer req = new StringBuffer(256);
        req.append("granularity=" + request.getParameter("granularity") + " ");
        req.append("xml=" + request.getParameter("xml") + " ");
        req.append("action=" + request.getParameter("action") + " ");
        req.append("server=" + request.getParameter("server") + " ");
        req.append("path=" + request.getParameter("path") + " ");
        req.append("dataset=" + request.getParameter("dataset") + " ");
        req.append("from=" + request.getRemoteHost());
        return req.toString();
    }

    /**
     * Returns false only when writing fails with an IOException, including EOF; error pages sent
     * through sendError still count as a successful send.
     */
    private boolean sendResponse(Request request, HttpServletResponse response, String queryPath, QueryResultWrapper resultWrapper, Query query, long queryTime, QueryDestinationInfo info) {
        String responseFormat;
        try {
            
            // Without a parsed query, only response_format=json selects JSON; any other value, or
            // none, selects XML.
            if (null != query) {
                responseFormat = query.getResponseFormat();
            } else {
                // older style query
                responseFormat = request.getParameter("response_format");
                if (responseFormat != null && responseFormat.equals("json")) {
                    responseFormat = "json";
                } else {
                    responseFormat = "xml";
                }
            }

            // The wrapper is reduced to one result here, and that result drives the listener, the
            // error check and most of the formats.
            final IQueryResult queryResult = resultWrapper.getSingleQueryResult(); // typically we do not expect to see multiple results
    
            // The listener sees every result, errors included, before any bytes are written.
            if (queryResultListener != null) {
                queryResultListener.receiveQueryResult(queryResult);
            }

            // JSON always receives an error body with the error's own status code. The other
            // formats use sendError only for a code other than 200; an error carrying 200 falls
            // through to normal formatting, where XML serializes the error object itself.
            if (queryResult instanceof QueryError) {
                QueryError queryError = (QueryError) queryResult;
                if ("json".equals(responseFormat)) {
                    JsonQueryResultFormatter.outputJsonForQueryError(request, response, queryError);

                    response.setStatus(queryError.getServerResponseCode());
                    response.getOutputStream().close();
                    request.setHandled(true);
                    return true;
                }
                // some other format. Display simple error
                else if (HttpURLConnection.HTTP_OK != queryError.getServerResponseCode()) {
                    response.sendError(queryError.getServerResponseCode(), queryError.getMessage());
                    return true;
                }
            }

            if ("xml".equals(responseFormat)) {
                // The XML declaration is followed by a stylesheet processing instruction, so a
                // browser can render the result through viewdata.xsl.
                StringBuffer output = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                
                // Add the stylesheet processing instruction for viewdata.xsl
                output.append('\n').append("<?xml-stylesheet type=\"text/xsl\" href=\"viewdata.xsl\" ?>\n");

                IQueryResult singleResult = resultWrapper.getSingleQueryResult();
                Serializable result = null;
                // Errors are serialized as they are, because only real results provide an
                // old-style serialized object.
                if (singleResult instanceof QueryError) {
                    result = singleResult; // set error to be serialized out
                } else {
                    result = singleResult.getOldSerializedObject();
                }
                output.append(getXStream().toXML(new ResultWrapper(query, queryPath, result)));
                AbstractWebServerModule.sendXMLResponse(output.toString(), request, response);
            } else if ("java".equals(responseFormat)) // Native Java serialization
            {
                // The whole wrapper is sent, including any errors and collated data, not just the
                // single result.
                AbstractWebServerModule.sendCompressibleSerializedObjectResponse(resultWrapper, request, response);
            } else if ("writable".equals(responseFormat)) {
                // Node info is written by default; only the exact lowercase value "false" turns it
                // off, so "False" still writes it.
                String shouldWriteNIIStr = request.getParameter("write_nii");
                boolean shouldWriteNII = shouldWriteNIIStr == null ? true : !"false".equals(shouldWriteNIIStr);
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(response.getOutputStream());
                DataOutputStream dataOutput = new DataOutputStream(bufferedOutput);
                WritableTokenizer.Writer tokenizer = new WritableTokenizer.Writer();
                // The anonymous DataOut reports the query's client release as the target release,
                // so the writable encoding is produced for that client release.
                IWritable.DataOut output = new IWritable.DataOut.Impl(dataOutput, null, tokenizer, false, false, shouldWriteNII) {
                    @Override
                    public byte getTargetRelease() {
                        return query.getClientRelease();
                    }
                };
                final WritableReader writableReader = new WritableReader(queryResult);
                writableReader.write(output);
                // The buffer is flushed before the servlet stream is closed so that no buffered
                // bytes are lost.
                bufferedOutput.flush();
                response.getOutputStream().close();
                request.setHandled(true);
            } else if ("excel".equals(responseFormat)) {
                // Excel formatters are tried in order and the first one that succeeds wins; alert
                // event holders try only the alert layout.
                Object oldSerialized = queryResult.getOldSerializedObject();
                boolean success = false;
                if (oldSerialized instanceof AlertEventHolder) {
                    success = ExcelQueryResultFormatter.outputExcelForAlertEvents(response, oldSerialized);
                } else {
                    success = ExcelQueryResultFormatter.outputExcelForMultipleRecordSummary(response, oldSerialized, query);
                    if (!success) {
                        // Try other formats                    
                        success = ExcelQueryResultFormatter.outputExcelForTrendImpl(response, oldSerialized);
                        if (!success) {
                            // Try other formats
                            success = ExcelQueryResultFormatter.outputExcelForFlatMetricAggregateRecord(response, oldSerialized, query);
                        }
                    }
                }

                // When no formatter accepts the data, a plain-text 406 response is sent instead of
                // an empty spreadsheet.
                if (!success) {
                    AbstractWebServerModule.sendTextResponse(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "No data found or types not supported", request, response);
                } else {
                    response.getOutputStream().close();
                    request.setHandled(true);
                }
            } else if ("html".equals(responseFormat)) {
                // The html result gets the handler, the query time and the routing info, as well
                // as the request and the result.
                HttpQueryResult hqr = new HttpQueryResult(this, request, response, queryPath, queryResult, query, queryTime, info);
                htmlQueryResultFormatter.sendResponse(hqr);
            } else if ("json".equals(responseFormat)) {
                // Normal JSON results are written with status 200, and the stream is then closed.
                JsonQueryResultFormatter.outputJson(request, response, queryResult, query);

                response.setStatus(HttpURLConnection.HTTP_OK);
                response.getOutputStream().close();
                request.setHandled(true);
            }
        } catch (EOFException e) {
            String infrequentKey = "Connection closed during response to '" + request.getRemoteHost() + "'";
            String message = "Query time: " + queryTime + "ms. " + infrequentKey + " exception '" + e + "' query '" + describeQuery(request) + "'";
            InfrequentLogger.getInfrequentLogger(Loggers.QUERY, infrequentKey, null, 60000L).info(message);
            return false;
        } catch (IOException e) {
            String infrequentKey = "Error sending query response to '" + request.getRemoteHost() + "'";
            String message = "Query time: " + queryTime + "ms. " + infrequentKey + " exception '" + e + "' query '" + describeQuery(request) + "'";
            InfrequentLogger.getInfrequentLogger(Loggers.QUERY, infrequentKey, null, 60000L).severe(message, e);
            return false;
        }
        return true;
    }

    /**
     * Latency metrics on non-layer data show eight metric types; status metrics never show; every
     * other case, including latency metrics on LayerData, shows only AVERAGE.
     */
    public static boolean shouldDisplay(INodeData data, Metric metric) {
        if (Metric.isLatencyMetric(metric) && !(data instanceof LayerData)) {

            switch (metric.getType()) {
                case MIN:
                case MAX:
                case AVERAGE:
                case COUNT:
                case THROUGHPUT:
                case STD_DEV:                
                case EXCEPTION_COUNT:
                case TIMEOUT_COUNT:
                    return true;
                default:
                    return false;
                }

            } else if (Metric.isStatusMetric(metric)) {
                return false;
            } else {
                switch (metric.getType()) {
                    case AVERAGE:
                        return true;
                    default:
                        return false;
                }

            }
        }

    @Override
    public String getMetricProviderName() {
        // The provider name under which this handler's metrics are reported.
        return "Query";
    }

    /**
     * This runnable periodically sends a heartbeat query to the local
     * server so that data access issues show up in the log.
     *
     */
    private static class QueryHeartBeat implements Runnable {

        /**
         * Used to find the module loader, protocol, port and container when building the request
         * to this server.
         */
        private final IJettyWebServer webServer;
        /**
         * May be null, in which case the heartbeat query carries no server parameter.
         */
        private final MediatorsList mediatorsList;

        protected QueryHeartBeat(IJettyWebServer server, MediatorsList mediatorsList) {
            this.webServer = server;
            this.mediatorsList = mediatorsList;
        }

        /**
         * Runs on the shared scheduler. Each run sends one CheckAccessQuery over HTTP to this
         * server and logs whether the request could be made at all.
         */
        public void run() {

            ModuleLoader moduleLoader = webServer.getModuleLoader();
            // Blocks until all modules are initialized, so the first heartbeat is not sent to a
            // server that cannot answer yet.
            moduleLoader.waitUntilInitialized();
            // create a RemoteServer for our own server on localhost.

            String url = webServer.getProtocol() + "://localhost:" + webServer.getPort() + "/";
            // Built against localhost on the server's own protocol and port, so the heartbeat
            // passes through the same HTTP path as external queries.
            RemoteServer server = new RemoteServer(webServer.getContainer(), url);

            // create an access check query and send it to our local backend.
            IQuery query = new CheckAccessQuery();
            // The query's own parameter string forms the request arguments; a server ID may be
            // appended below.
            String args = query.getQueryParameters();

            // Adding server=myId makes getQueryDestinations see this server's own ID and answer
            // locally. When the ID is not known yet, the run returns without sending anything.
            if (null != mediatorsList) {
                String myId = mediatorsList.getMyID();
                if (null == myId) {
                    return;
                }
                args += "&server=" + myId;
            }
            InputStream stream = null;
            try {
                HttpURLConnection connection = server.getConnection("/query/", args);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Any HTTP response counts as success, because only an IOException is logged as a
                // failure; a 500 response opens the error stream and is still logged as succeeded.
                int responseCode = connection.getResponseCode();
                // if the response code indicates an error, the stream
                // returned by getInputStream will throw an IOException,
                // so we instead use getErrorStream.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                // The success and failure messages each pass the other outcome's key as their
                // second argument to InfrequentLogger.
                InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "data access succeeded", "data access failed", Long.MAX_VALUE).info("heartbeat data access succeeded");
            } catch (IOException e) {
                InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "data access failed", "data access succeeded", Long.MAX_VALUE).info("heartbeat data access failed");
            } finally {
                // Whichever stream was opened is closed here; a failure to close is logged as
                // severe because the connection may then stay open.
                if (null != stream) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "failed to close input stream", null, Long.MAX_VALUE).severe("failed to close input stream, http connection may have been leaked");
                    }
                }
            }
        }
    }
}
