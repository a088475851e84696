package com.melsaro.diagnostics.common.data.graph.node;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;

import org.junit.Test;

/**
 * The names both ends of a call build for the same target must agree, or the arcs never meet.
 */
public class ServiceTargetsTest {

    private static final ProbeData PROBE = new ProbeData("orders-probe", "Java", new HostData("h1", "Linux", "10.0.0.1", "Default"));

    @Test
    public void inboundServiceTargetMatchesTheCallersOutboundTarget() {
        String target = "http://svc.local:8080/ws/Quote";
        MethodArgs.RemoteMethodTargetInfo caller =
            MethodArgs.getTargetInfo("DIAG_ARG:type=ws&target=" + target + "&ws_name=Quote&ws_op=get", null, null);

        assertEquals(caller.serviceLevelTarget, ServiceArcData.createWebServiceTargetName(target));
    }

    @Test
    public void businessTransactionPathReadsBackTheServerSideIdentifier() {
        FragmentData fragment = new FragmentData("/orders", "/orders", "a&b", TechnologyTypes.HTTP, "shop", MethodData.META);

        BizTxnPathData path = new BizTxnPathData(PROBE, fragment);

        assertEquals("orders-probe", path.getStartProbeName());
        assertEquals("/orders", path.getStartFragmentName());
        assertEquals("a&b", path.getStartFragmentArgs());
    }

    @Test
    public void webServiceIdentifierCarriesTheOperation() {
        WebServiceData ws = new WebServiceData("Quote::get", "/ws/Quote", "app", MethodData.META, null, "Quote", "get", "urn:q", "QuotePort");

        BizTxnPathData path = new BizTxnPathData(PROBE, ws);

        assertEquals("Quote::get", path.getDefaultDisplayName());
    }
}
