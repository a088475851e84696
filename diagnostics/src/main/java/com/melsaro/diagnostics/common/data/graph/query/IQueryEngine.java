package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.INodeFilter;

/**
 *  An interface for use by entities which executes queries on the graph data objects.
 */
public interface IQueryEngine
{
    /**
     * Executes a query against the graph data object.
     *
     * @param query            - Engine independent query to be executed.
     * @param modelNodeFilter - a filter to restrict queries to following model nodes only
     * @return the query result
     */
    public IQueryResult execute(IQuery query, INodeFilter modelNodeFilter);

    /**
     * Sanity check that the current thread isn't "holding" any locks before a query is executed.
     *
     * @param query the query that's about to be executed
     */
    public void assertThreadNotHoldingLocks(IQuery query);


    /**
     * Fix up the query for use with query distribution.
     *
     * @param query the query to be fixed.
     * @return a QueryError to cause the return of an error reply
     */
    QueryError fixupQueryForDistribution(Query query) throws InvalidQueryException;
}
