package com.melsaro.diagnostics.common.modules.query.json;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.NodeDataPathKey;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEvent;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.query.EntityContentsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.GetAlertEventsSummaryQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.MetricFilters;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class JsonQueryResultFormatter {

    public static final String CALLBACK_PARAMETER = "callback";

    /**
     * An external entry point for producing JSON output using the following
     * aspects of the HTTP request; "Accept-Encoding", "Accept-Charset",
     * and "callback".
     *
     * @param request      HTTP request
     * @param response     HTTP response
     * @param queryResult  result to convert to json.
     * @param query        Original query, for providing context information.
     * @return true if data was written, false otherwise.
     * @throws IOException on output  errors
     */
    public static boolean outputJson(Request request, HttpServletResponse response,
                                     IQueryResult queryResult, Query query) throws IOException {
        // Stays null unless the client accepts UTF-8; null means the platform default encoding and
        // no charset in the content type.
        String charsetEncoding = null;
        String acceptCharset = request.getHeader("Accept-Charset");

        // Plain substring check, so any header mentioning utf-8 counts, whatever its quality
        // value.
        if (acceptCharset != null && acceptCharset.toLowerCase().contains("utf-8")) {
            charsetEncoding = "UTF-8";
        }

        // Pretty output is built in memory first because the whole document must parse as one JSON
        // object before it can be re-indented.
        boolean pretty = Boolean.parseBoolean(request.getParameter("pretty"));

        Writer writer;
        if (pretty) {
            writer = new StringWriter();
        } else {
            OutputStream os = null;
            String acceptEncoding = request.getHeader("Accept-Encoding");
            // Substring match on the header; a client listing gzip with a zero quality value still
            // gets gzip.
            boolean acceptsGzip = (acceptEncoding != null) && (acceptEncoding.indexOf("gzip") != -1);
            if (acceptsGzip) {
                // The header is set before the body is opened so it reaches the client along with
                // the compressed stream.
                response.setHeader("Content-Encoding", "gzip");
                os = response.getOutputStream();
                os = new GZIPOutputStream(os);  // horrible, but works...
            } else {
                os = response.getOutputStream();
            }

            // remember that we want to buffer it.
            if (charsetEncoding != null) {
                // Buffered because the formatters write many small fragments.
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            } else {
                writer = new BufferedWriter(new OutputStreamWriter(os));
            }
        }
        // For pretty output nothing reaches the response yet; the string writer holds the full
        // document.
        boolean ret = outputJson(request, response, queryResult, query, writer, charsetEncoding);
        if (pretty) {
            try {
                // Fails for JSONP output, since the callback wrapper is not JSON, and then falls
                // to the raw fallback below.
                JSONObject jo = new JSONObject(((StringWriter) writer).getBuffer().toString());
                // this is under all conditions a prettier print version than was actually necessary
                BufferedWriter prettyOutput;
                if (charsetEncoding != null) {
                    prettyOutput = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
                } else {
                    prettyOutput = new BufferedWriter(new OutputStreamWriter(response.getOutputStream()));
                }
                // Pretty output is never gzipped, whatever Accept-Encoding says.
                prettyOutput.append(jo.toString(2));
                prettyOutput.flush();
            } catch (JSONException e) {// abandon the pretty output, and just write the string we got as-is.
                // The parse error message, a CRLF, then the unformatted text are written straight
                // to the response.
                response.getOutputStream().write(StringByteEncoder.getUtf8Bytes(e.getMessage()));
                response.getOutputStream().write("\r\n".getBytes());
                response.getOutputStream().write(StringByteEncoder.getUtf8Bytes(((StringWriter) writer).getBuffer().toString()));
            }
        } else {
            // Closing finishes the gzip trailer when compression is on; without it the compressed
            // body would be truncated.
            writer.close();
        }
        return ret;
    }

    /**
     * Produces JSON output into the given writer.
     *
     * @param request         HTTP request
     * @param response        HTTP response
     * @param queryResult     result to convert to json.
     * @param query           Original query, for providing context
     *                        information.
     * @param output          writer to write json.
     * @param charsetEncoding character set signals that utf-8 encoding should be used.
     * @return true if data was written, false otherwise.
     * @throws IOException on output  errors
     */
    protected static boolean outputJson(Request request, HttpServletResponse response,
                                        IQueryResult queryResult, Query query, Writer output, String charsetEncoding
            ) throws IOException {

        // Stays false for a result type none of the branches below handle, and only an empty JSON
        // body (or empty callback call) is written.
        boolean dataFound = false;
        // Every character outside the JavaScript identifier set is dropped, so an all-invalid
        // value becomes an empty callback name rather than null.
        String callback = sanitizeCallback(request.getParameter(CALLBACK_PARAMETER));

        if (callback == null) {
            // this could happen even if the accept header says otherwise.
            setupResponseForJson(response, charsetEncoding);
        } else {
            setupResponseForJavascript(response, charsetEncoding);
            // Content type must be set before the first write, since writing can commit the
            // response headers.
            output.write(callback + "(");
        }

        // This may be alert events, a list of records or node data path keys, entity contents,
        // or an InstanceTreeNode (for the getCallProfile queries)
        Object data = queryResult.getOldSerializedObject();
        // Dispatch order matters only for types implementing more than one of these; the first
        // matching branch wins.
        if (data instanceof AlertEventHolder) {
            dataFound = outputJsonForAlertEvents(request, response, (AlertEventHolder) data, query, output);
        } else if (data instanceof GetAlertEventsSummaryQueryResult.AlertEventsSummaryHolder) {
            dataFound = outputJsonForAlertEventsSummary(request, response, (GetAlertEventsSummaryQueryResult.AlertEventsSummaryHolder) data, query, output);
        } else if (data instanceof InstanceTreeNode) {
            dataFound = outputJsonForInstanceTreeNode(request, response, (InstanceTreeNode) data, query, output);
        } else if (data instanceof EntityContentsQueryResult) {
            dataFound = outputJsonForEntityContents(request, response, (EntityContentsQueryResult) data, query, output);
        } else if (data instanceof Collection) {
            Collection list = (Collection) data;

            if (!list.isEmpty()) {
                // The first element decides the format for the whole collection; later elements of
                // another type are skipped by that formatter's own type check.
                Object firstObject = list.iterator().next();
                if (firstObject instanceof NodeDataPathKey) {
                    dataFound = outputJsonForNodeDataPathKeys(request, response, list, query, output);
                } else {
                    dataFound = outputJsonForRecords(request, response, list, query, output);
                }
            } else {
                // for an empty list it doesn't matter what we construct the results with
                dataFound = outputJsonForRecords(request, response, list, query, output);
            }
        }

        if (callback != null) {
            output.write(");");
        }

        // Closes the writer, which closes the response stream underneath; callers must not write
        // afterwards.
        output.flush();
        output.close();
        return dataFound;
    }


    /**
     * @param request      HTTP request
     * @param response     HTTP response
     * @param resultData   result to convert to json.
     * @param query        Original query, for providing context information.
     * @param output       writer to write json.
     * @return true if data was found.
     * @throws IOException on output  errors
     */
    protected static boolean outputJsonForRecords(Request request, HttpServletResponse response,
                                                  Collection resultData, Query query, Writer output
            ) throws IOException {
        // Built from the include and exclude request parameters, so metric filtering applies to
        // records but not to alert output.
        JsonSerialization.Context context = createContext(request);
        boolean dataFound = false;

        output.write("{");
            output.write("\"query_info\"");
            output.write(":");
            output.write("{");
                query.writeJson(output, context);
            output.write("}");
            // add the metric and unit key lookups here....
            output.write(",");
            // Metric type and unit abbreviation maps are emitted as top-level members so records
            // can use short keys.
            output.write(Metric.Type.getKeyToAbbreviationMapAsJson());
            output.write(",");
            output.write(Metric.Units.getKeyToAbbreviationMapAsJson());
        output.write(",");
            output.write("\"records\"");
            output.write(":");
            output.write("[");
                // Elements that are not records are skipped silently, and commas are written only
                // between emitted records.
                if (resultData != null) {
                    boolean first = true;
                    for (Object o: resultData) {
                        if (o instanceof IRecord) {
                            IRecord record = (IRecord) o;

                            if (!first) {
                                output.write(",");
                            }
                            output.write("{");
                                record.writeJson(output, context);
                            output.write("}");
                            // Flushing after each record streams large results instead of holding
                            // them all in the buffer.
                            output.flush();

                            first = false;
                            // True only if at least one record was emitted, so an all-non-record
                            // collection reports no data.
                            dataFound = true;
                        }
                    }
                }
            output.write("]");
        output.write("}");
        return dataFound;
    }

    private static boolean outputJsonForAlertEvents(Request request, HttpServletResponse response, AlertEventHolder resultData,
                                                    Query query, Writer output
            ) throws IOException {
        boolean dataFound = false;

        // A null holder writes nothing at all, not even braces, leaving a JSONP response as just
        // the callback call.
        if (resultData != null) {
            output.write("{");
            output.write("\"query_info\"");
            output.write(":");
            output.write("{");
            query.writeJson(output, null);
            output.write("}");
            // add the metric key lookup here....
            output.write(",");
            output.write(Metric.Type.getKeyToAbbreviationMapAsJson());
            output.write(",");
            resultData.writeJson(output, null);
            output.write("}");

            Set<AlertEvent> alertEvents = resultData.getAlertEventSet();
            // The document is written even with no events; only the return value reflects
            // emptiness.
            if (alertEvents != null && alertEvents.size() > 0) {
                dataFound = true;
            }
        }
        return dataFound;
    }

    private static boolean outputJsonForAlertEventsSummary(Request request, HttpServletResponse response, GetAlertEventsSummaryQueryResult.AlertEventsSummaryHolder resultData,
                                                    Query query, Writer output
            ) throws IOException {
        boolean dataFound = false;

        if (resultData != null) {
            output.write("{");
            output.write("\"query_info\"");
            output.write(":");
            output.write("{");
            query.writeJson(output, null);
            output.write("}");
            output.write(",");
            resultData.writeJson(output, null);
            output.write("}");

            // A non-null summary always counts as data, even if it holds no entries.
            dataFound = true;
        }
        return dataFound;
    }


    /**
     * @param request      HTTP request
     * @param response     HTTP response
     * @param resultData   result to convert to json.
     * @param query        Original query, for providing context information.
     * @param output       writer to write json.
     * @return true if data was found.
     * @throws IOException on output  errors
     */
    protected static boolean outputJsonForEntityContents(Request request, HttpServletResponse response,
                                                  EntityContentsQueryResult resultData, Query query, Writer output
            ) throws IOException {
        JsonSerialization.Context context = createContext(request);
        boolean dataFound = false;

        output.write("{");
        output.write("\"query_info\"");
        output.write(":");
        output.write("{");
        query.writeJson(output, context);
        output.write("}");
        output.write(",");
        output.write("\"entityContents\"");
        output.write(":");
        output.write("[");
        if (resultData != null) {
            boolean first = true;
            List<EntityKey> entityKeys = resultData.getEntityKeys();
            for (EntityKey entityKey : entityKeys) {
                if (!first) {
                    output.write(",");
                }
                output.write("{");
                    // Not sure we need to write it, it should be already included in query info.
                    entityKey.writeJson(output, context);
                    output.write(",");
                    output.write("\"relations\"");
                    output.write(":");
                    output.write("[");
                    // Each entity key gets its own relations array, emitted even when empty.
                    Collection<EntityContentsQueryResult.EntityContentsInfo> entityContentsInfos = resultData.getInfo(entityKey);

                    boolean firstArray = true;
                    for (EntityContentsQueryResult.EntityContentsInfo entityContentsInfo : entityContentsInfos) {
                        if (!firstArray) {
                            output.write(",");
                        }
                        output.write("{");
                            // The node type is a bitmask, so one entry can list several type names
                            // joined by commas.
                            String[] typeNames = INodeData.Helper.getDataTypeNamesInNodeMask(entityContentsInfo.nodeDataType);
                            StringBuilder typeNameList = new StringBuilder();

                            for (int i = 0; i < typeNames.length; i++) {
                                if (i > 0) {
                                    typeNameList.append(",");
                                }
                                typeNameList.append(typeNames[i]);
                            }

                            output.write(JsonUtil.getJsonNameValuePair("count", entityContentsInfo.count));
                            output.write(",");
                            output.write(JsonUtil.getJsonNameValuePair("totalCount", entityContentsInfo.totalCount));
                            output.write(",");
                            output.write(JsonUtil.getJsonNameValuePair("status", entityContentsInfo.status));
                            output.write(",");
                            output.write(JsonUtil.getJsonNameValuePair("nodeType", typeNameList.toString()));
                            output.write(",");
                            output.write(JsonUtil.getJsonNameValuePair("isRelation", entityContentsInfo.isRelation));

                        output.write("}");
                        firstArray = false;
                    }
                    output.write("]");
                output.write("}");
                output.flush();

                first = false;
                // Data is reported as found as soon as one entity key is written, even with no
                // relations.
                dataFound = true;
            }
        }
        output.write("]");
        output.write("}");
        return dataFound;
    }

    /**
     * @param request      HTTP request
     * @param response     HTTP response
     * @param resultData   result to convert to json.
     * @param query        Original query, for providing context information.
     * @param output       writer to write json.
     * @return true if data was found.
     * @throws IOException on output  errors
     */
    protected static boolean outputJsonForNodeDataPathKeys(Request request, HttpServletResponse response,
                                                  Collection resultData, Query query, Writer output
            ) throws IOException {
        JsonSerialization.Context context = createContext(request);
        boolean dataFound = false;

        output.write("{");
            output.write("\"query_info\"");
            output.write(":");
            output.write("{");
                query.writeJson(output, context);
            output.write("}");
        output.write(",");
            output.write("\"nodedatas\"");
            output.write(":");
            output.write("[");
                if (resultData != null) {
                    boolean first = true;
                    for (Object o: resultData) {
                        if (o instanceof NodeDataPathKey) {
                            NodeDataPathKey entityKey = (NodeDataPathKey) o;

                            if (!first) {
                                output.write(",");
                            }
                            output.write("{");
                                // Not sure we need to write it, it should be already included in query info.
                                entityKey.writeJson(output, context);
                            output.write("}");
                            output.flush();

                            first = false;
                            dataFound = true;
                        }
                    }
                }
            output.write("]");
        output.write("}");
        return dataFound;
    }

    /**
     * @param request          HTTP request
     * @param response         HTTP response
     * @param instanceTreeNode result to convert to json.
     * @param query            Original query, for providing context information.
     * @param output           writer to write json.
     * @return true if data was written.
     * @throws IOException on output  errors
     */
    private static boolean outputJsonForInstanceTreeNode(Request request, HttpServletResponse response,
                                                         InstanceTreeNode instanceTreeNode, Query query, Writer output
            ) throws IOException {

        boolean dataFound = false;

        output.write("{");
        output.write("\"query_info\"");
        output.write(":");
        output.write("{");
        query.writeJson(output, null);
        output.write("}");

        InstanceTreeNode rootInstanceTreeNode = null;

        if (instanceTreeNode != null) {
            INodeData treeNodeData = instanceTreeNode.getData();

            // A pseudo-fragment root is a wrapper; only its first child is output, and with no
            // children nothing is.
            if (treeNodeData instanceof FragmentData &&
                    ((FragmentData) treeNodeData).isPseudoFragment()) {
                Iterator<InstanceTreeNode> childIter = instanceTreeNode.getChildIterator();

                if (childIter.hasNext()) {
                    rootInstanceTreeNode = childIter.next();
                }
            } else {
                rootInstanceTreeNode = instanceTreeNode;
            }
        }

        // Abbreviation maps and the call profile appear only when a root exists, so query_info may
        // stand alone.
        if (rootInstanceTreeNode != null) {
            output.write(",");
            output.write(Metric.Type.getKeyToAbbreviationMapAsJson());
            output.write(",");
            output.write(Metric.Units.getKeyToAbbreviationMapAsJson());
            output.write(",");
                output.write(JsonUtil.getJsonName("call_profile"));
                output.write("{");
                rootInstanceTreeNode.writeJson(output, null);
                output.write("}");
            dataFound = true;
        }

        output.write("}");
        return dataFound;
    }

    /**
     * Writes the given query error as JSON, or as a JavaScript callback when requested.
     *
     * @param request    HTTP request
     * @param response   HTTP response
     * @param queryError error to convert to json.
     * @throws IOException on output  errors
     */
    public static void outputJsonForQueryError(Request request, HttpServletResponse response,
                                               QueryError queryError) throws IOException {

        // Errors use the platform default encoding and no gzip, regardless of request headers.
        String callback = sanitizeCallback(request.getParameter(CALLBACK_PARAMETER));

        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());

        if (callback == null) {
            setupResponseForJson(response, null);
        } else {
            setupResponseForJavascript(response, null);
            writer.write(callback + "(");
        }

        writer.write("{");
            queryError.writeJson(writer, JsonSerialization.Context.DEFAULT_CONTEXT);
        writer.write("}");

        if (callback != null) {
            writer.write(");");
        }

        // Flushed but not closed; the caller keeps ownership of the response stream.
        writer.flush();
    }

    /**
     * Keeps only characters that may appear in a JavaScript function reference,
     * so the callback cannot inject script into the response.
     */
    private static String sanitizeCallback(String callback) {
        if (callback == null) {
            return null;
        }
        // For example "cb<x>();" becomes "cbx".
        return callback.replaceAll("[^A-Za-z0-9_$.]", "");
    }

    private static void setupResponseForJson(HttpServletResponse response, String charsetEncoding) {
        if (charsetEncoding != null) {
            response.setContentType("application/json; charset=utf-8");
        } else {
            response.setContentType("application/json");
        }
    }

    private static void setupResponseForJavascript(HttpServletResponse response, String charsetEncoding) {
        if (charsetEncoding != null) {
            response.setContentType("text/javascript; charset=utf-8");
        } else {
            response.setContentType("text/javascript");
        }
    }

    /**
     * Supported parameters follow
     * include : Specifies metric categories to be included in the response.
     * exclude : Specifies metric categories to be excluded from the response
     * @param request HTTP request
     * @return allocates a new JSON context with the specified category filters
     */
    private static JsonSerialization.Context createContext(Request request) {
        String include = request.getParameter("include");
        String exclude = request.getParameter("exclude");

        // With neither parameter the shared default context is reused instead of allocating a
        // filter.
        if (include == null && exclude == null) {
            return JsonSerialization.Context.DEFAULT_CONTEXT;
        }


        String includes[] = new String[0];
        String excludes[] = new String[0];

        if (include != null) {
            // Values are split on commas without trimming, so spaces stay part of each category
            // name.
            includes = include.split(",");
        }
        if (exclude != null) {
            excludes = exclude.split(",");
        }

        return new JsonSerialization.Context(new MetricFilters("json",
                includes, excludes, Loggers.QUERY));
    }
}
