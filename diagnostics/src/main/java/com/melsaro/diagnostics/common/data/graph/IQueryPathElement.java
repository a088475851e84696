/*
 * Describes one element of a query path: a query key, per-field matchers and a match type, tested
 * against node data at a timestamp, and able to append itself to a query path string.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Map;

public interface IQueryPathElement
{
    String getQueryKey();

    public Map<String, NodeDataFieldMatcher> getFieldMatchers();

    public Type getNodeDataMatchType();

    String getFieldMatchValue(String fieldName);

    public void buildQueryPath(StringBuffer queryPath);

    enum Type
    {
        DATA_TYPE,
        MATCHES,
        EQUALITY
    }

    boolean matches(INodeData nodeData, long timestamp);

    INodeData getNodeData();

    boolean matchesAll(String str);
}
