/*
 * Gathers what is needed to render one query result into an HTTP response: the request, response,
 * query, result and timing. The constructor also works out a PrintStream over the response, the
 * query's time interval and the granularity to use. getSchemaPath and getEqualityPathPrefix read
 * the query path to find its leading exact-match elements.
 */
package com.melsaro.diagnostics.common.modules.query.html;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.query.builder.SimpleGranularityDataFactory;
import com.melsaro.diagnostics.common.data.query.builder.TimeInterval;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.modules.query.QueryHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class HttpQueryResult {

    final Request request;
    final HttpServletResponse response;
    final String queryPath;
    final IQueryResult result;
    final Query query;
    final long queryTime;

    final QueryHandler.QueryDestinationInfo info;

    final PrintStream ps;
    final TimeInterval timeInterval;
    final IGranularityData granularity;
    final QueryHandler queryHandler;

    public HttpQueryResult(QueryHandler queryHandler, Request request, HttpServletResponse response, String queryPath, IQueryResult result, Query query, long queryTime, QueryHandler.QueryDestinationInfo info) throws IOException {
        this.queryHandler = queryHandler;
        this.request = request;
        this.response = response;
        this.queryPath = queryPath;
        this.result = result;
        this.query = query;
        this.queryTime = queryTime;
        this.info = info;
        // response.getOutputStream can throw IOException, which is why the constructor declares
        // it.
        this.ps = new PrintStream(response.getOutputStream());

        this.timeInterval = new TimeInterval(query.getQueryTimeRange().getStartTime(),
                query.getQueryTimeRange().getEndTime());

        // The query's own granularity wins. Otherwise the time range's granularity name decides: a
        // null name or "first" leaves granularity null, and any other name goes to
        // SimpleGranularityDataFactory.
        if (query.getGranularity() != null) {
            granularity = query.getGranularity();
        } else {
            String granName = query.getQueryTimeRange().getGranularityName();

            if (granName == null || granName.equals("first")) {
                granularity = null;
            } else {
                granularity = SimpleGranularityDataFactory.createGranularityData(granName);
            }
        }
    }

    /**
     * When the first element is "bucket", the result is a subList view backed by the query's list;
     * otherwise it is the query's list itself. Either way, changes to the result change the query.
     */
    List<IQueryPathElement> getSchemaPath() {
        ArrayList<IQueryPathElement> path = query.getPath();
        if (path.isEmpty()) {
            return path;
        }
        IQueryPathElement first = path.get(0);
        // a leading "bucket" element is not part of the schema path
        if ("bucket".equals(first.getQueryKey())) {
            return path.subList(1, path.size());
        }
        return path;
    }

    /**
     * Takes node data in path order up to the first element whose match type is not EQUALITY. For
     * example, the types EQUALITY, EQUALITY, other, EQUALITY give the first two elements, and an
     * empty path gives an empty list.
     */
    List<INodeData> getEqualityPathPrefix() {
        ArrayList<INodeData> nodeDatas = new ArrayList<INodeData>();
        List<IQueryPathElement> qpeList = getSchemaPath();
        for (IQueryPathElement qpe : qpeList)  {
            if (qpe.getNodeDataMatchType() != IQueryPathElement.Type.EQUALITY) {
                return nodeDatas;
            }
            nodeDatas.add(qpe.getNodeData());
        }
        return nodeDatas;
    }
}
