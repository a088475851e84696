/*
 * Query engine that handles probe data pull queries itself and passes every other non-null query
 * to the base engine. A probe data query is answered from the probe cache found for its data set,
 * but only if the query's pulling token matches the current one or the query carries none. The
 * cache's results are wrapped in one multiple result. A missing store, a token mismatch, an I/O
 * failure or a null result each produce a QueryError instead of an exception.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.INodeFilter;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.query.QueryEngine;
import com.melsaro.diagnostics.probe.DataPullingTokenProvider;

import java.io.IOException;
import java.util.List;

public class ProbeQueryEngine extends QueryEngine
{
    private final DataPullingTokenProvider dataPullingTokenProvider;

    public ProbeQueryEngine(DataPullingTokenProvider dataPullingTokenProvider) {
        this.dataPullingTokenProvider = dataPullingTokenProvider;
    }

    private IQueryResult executeProbeDataQuery(ProbeDataQuery query)
    {
        // The data store found for the query is assumed to be a probe cache; if none is found, an
        // error naming the data set is returned.
        IProbeCache probeCache = (IProbeCache)getDataStore(query);
        if (null == probeCache) {
            return new QueryError("Unable to find data store for dataSetName: " + query.getDataSetName());
        }

        IQueryResult  result;
        String expectedToken = dataPullingTokenProvider.getCurrentToken();
        String actualToken = query.getDataPullingToken();

        // A query with no token skips the check; a non-null token that differs from the provider's
        // current one is refused with status 409.
        if ((actualToken != null) && (!expectedToken.equals(actualToken))) {
            // 409 = HTTP conflict
            result = new QueryError(-1, 409, "Invalid server token: " + actualToken);
            Loggers.PROBE_AGGREGATOR.debug("!!!! Invalid server token: " + actualToken);

        } else {
            List<IQueryResult> results = null;
            try {
                // An IOException is logged and leaves results null, which turns into the "No
                // result" error below.
                results = probeCache.getCacheData(query);
            } catch (IOException ioe) {
                Loggers.QUERY.severe("Unexpected IOException during query", ioe);
            }

            if (results != null) {
                result = new MultipleQueryResult(results);
            } else {
                result = new QueryError("No result from probe cache pull!");
            }
        }

        return result;
    }

    @Override
    public IQueryResult execute(IQuery query, INodeFilter nodeFilter)
    {
        IQueryResult result;

        // A null query returns an error result; only ProbeDataQuery is handled here.
        if (query != null) {
          if (query instanceof ProbeDataQuery) {
            result = executeProbeDataQuery((ProbeDataQuery) query);
          } else {
            result = super.execute(query, nodeFilter);
          }
        } else {
            result = new QueryError("Unsupported query - " + query);
        }

        return result;
    }
}
