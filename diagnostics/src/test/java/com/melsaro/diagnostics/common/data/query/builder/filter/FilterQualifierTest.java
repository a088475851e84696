package com.melsaro.diagnostics.common.data.query.builder.filter;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.data.graph.query.Query;
import com.melsaro.diagnostics.common.data.graph.query.QueryFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Filters become qualifiers of a query path that the query parser reads back as the same matches.
 */
public class FilterQualifierTest {

    @Test
    public void qualifiersParseBackToTheFilteredValues() throws Exception {
        FilterSet filters = FilterSet.createFilterSet(
            new Filter(new Attribute("name", "it's a/b [x], 100%"), FunctionFactory.getContainsInstance()));
        StringBuffer path = new StringBuffer("/groupby[name='Default Client']/probegroup");
        filters.getQualifers(path);

        Map<String, String> request = new HashMap<String, String>();
        request.put(QueryFactory.ACTION_ARG, QueryFactory.TREND_SUMMARY);
        request.put(QueryFactory.PATH_ARG, path.toString());
        Query query = QueryFactory.createQuery(request);

        IQueryPathElement probeGroup = query.getPath().get(2);
        NodeDataFieldMatcher name = probeGroup.getFieldMatchers().get("name");
        assertEquals(NodeDataFieldMatcher.Type.contains, name.getMatchType());
        assertEquals("it's a/b [x], 100%", name.getValueToMatch());
    }
}
