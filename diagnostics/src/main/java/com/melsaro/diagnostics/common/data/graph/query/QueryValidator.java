/*
 * Checks queries before they run, driven by the system property fail.query.on.validation.error.
 * validate(IQuery) sends summary and trend queries to their own checks. It always logs a failure
 * as severe, and it rethrows only when the property turns exceptions on.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.ArrayList;

public class QueryValidator {

    private static final boolean VALIDATIONS_AS_EXCEPTIONS;
    static {
        // Boolean of a String is true only for "true" in any case, so an absent property (null)
        // means failures are only logged.
        String s = System.getProperty("fail.query.on.validation.error");
        VALIDATIONS_AS_EXCEPTIONS = new Boolean(s);;
    }

    static void validate(IQuery query) throws InvalidQueryException {
        try {
            if (query instanceof SummaryQuery) validate((SummaryQuery) query);
            if (query instanceof TrendQuery) validate((TrendQuery) query);
        } catch (InvalidQueryException iqe) {
            Loggers.QUERY.severe("Query Validation Error: " + iqe.getMessage());
            // With exceptions off, the query goes on after the error is logged.
            if (VALIDATIONS_AS_EXCEPTIONS) {
                throw iqe;
            }
        }
    }

    static void validate(SummaryQuery query) throws InvalidQueryException {

    }

    static void validate(TrendQuery query) throws InvalidQueryException {

    }

    private static boolean hasDistributedSoure(ArrayList<IQueryPathElement> path) {
        for (IQueryPathElement e : path) {
            INodeData data = e.getNodeData();
            if (null != data && data instanceof DistributedNodeData) {
                String source = ((DistributedNodeData) data).getDistributedSource();
                if (null != source && !source.equals(""))
                	return true;
            }
        }
        return false;
    }

    private static boolean specificEntityQuery(ArrayList<IQueryPathElement> path) {
        boolean first = true;
        for (IQueryPathElement e : path) {
            if (first && IQueryPathElement.Type.DATA_TYPE == e.getNodeDataMatchType()
                    && e.getQueryKey().equals("bucket"))
                continue;
            if (IQueryPathElement.Type.EQUALITY != e.getNodeDataMatchType())
                return false;
            first = false;
        }
        return true;
    }
}
