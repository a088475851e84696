/*
 * Callback through which a finished query result reaches its listener.
 */
package com.melsaro.diagnostics.common.data.query;

import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;

public interface IQueryResultListener
{
    void receiveQueryResult(IQueryResult queryResult);
}
