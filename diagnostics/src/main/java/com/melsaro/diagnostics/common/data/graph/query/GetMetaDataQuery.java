package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Map;

/**
 * Get metadata
 *
 */
public class GetMetaDataQuery extends MetaDataQuery {

    private static String ALL_METADATAS = "all";
    private static String ANY_FILTER = "";

    private String all = null;  // null = no "all" parameter is added to the query


    /**
     * Constructs metadata query from the front end request parameters
     *
     * @param request query request parameters from front end
     * @param actionParameter query action parameter
     * @throws InvalidQueryException if bad query parameters are found
     */
    public GetMetaDataQuery(Map<String,String> request, QueryFactory.Param actionParameter) throws InvalidQueryException
    {
        super(request, actionParameter);
        if ( request.containsKey(ALL_METADATAS) ) {
            if ( request.get(ALL_METADATAS) == null ) {
                all = ANY_FILTER;
            } else {
                all = request.get(ALL_METADATAS);
            }
        }
    }


    /**
     * For query serialization
     * @param input source stream
     * @throws IOException on io error
     */
    public GetMetaDataQuery(IWritable.DataIn input) throws IOException
    {
        super(input);
        input.readAndCheckVersion(this);
    }

    @Override
    protected String getQueryAction() {
        return "get_meta";
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
        output.writeCycloneVersion(1);
    }

    public int getRequiredPrivilegeMask(ISymbolManager pool, SessionData sessionData) {
        return SessionData.VIEW_PRIV;
    }

    /**
     * Add additional query-specific parameters to the given query.
     * @param query - StringBuffer
     */
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);

        if ( metricTypeOrdinal != Metric.Type.AVERAGE.ordinal() ) {
            insertMetricType(query);
        }

        if ( all != null ) {
            // pass the "all" flag on so that all meta data is returned
            query.append("&").append(ALL_METADATAS).append("=").append(all);
        }
    }

    /**
     * Rewrite the first metric query predicate to include a metric type restriction as well.
     * @param query StringBuffer
     */
    private final void insertMetricType(StringBuffer query) {
        String mt = Metric.Type.get(metricTypeOrdinal).getKey();
        int begin = query.indexOf("metric[");
        if ( begin > 0 ) {
            int exists = query.indexOf("equals(type,'", begin);

            // find end of first predicate for insertion point (look for closing bracket)
            int end = query.indexOf("]", begin);
            if ( (exists == -1) || (end < exists) ) {
                query.insert( end, ",equals(type,'"+mt+"')");  // insert before the closing ]
            }
        }
    }

    public String getAllFlag() {
        return all;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("GetMetaDataQuery[");
        buf.append(all).append(',');
        buf.append(Metric.Type.values()[metricTypeOrdinal]);
        buf.append(']');
        return buf.toString();
    }

}
