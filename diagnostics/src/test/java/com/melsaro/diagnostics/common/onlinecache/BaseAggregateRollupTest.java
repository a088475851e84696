package com.melsaro.diagnostics.common.onlinecache;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import org.junit.Test;

public class BaseAggregateRollupTest {

    @Test
    public void xmlWebServiceCallWithAnOkStatusCountsAsSuccessful() {
        WebServiceData ws = new WebServiceData("Quote::get", "/ws/Quote", "app", MethodData.META, null, "Quote", "get", "urn:q", "QuotePort");
        ws.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.messageProtocol, "XML");
        BaseAggregateRollup.Context context = new BaseAggregateRollup.Context();
        AggregateTreeNode node = new AggregateTreeNode(ws, context);

        BaseAggregateRollup.attachMetrics(node, ws, 250, null, false, 200, context);

        IAggregateRecord successful = (IAggregateRecord) node.createChildNode(MetricData.SUCCESSFUL_LATENCY_METRIC, context).getRecord();
        assertEquals(1, successful.getCount());
        assertEquals(250.0, successful.getValue(), 0.0);
    }
}
