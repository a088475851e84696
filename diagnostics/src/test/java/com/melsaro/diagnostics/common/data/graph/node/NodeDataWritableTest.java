package com.melsaro.diagnostics.common.data.graph.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Node data written through the class-id registry of WritableReader reads back as equal data.
 */
public class NodeDataWritableTest {

    private static IWritable roundTrip(IWritable data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableReader.write(new IWritable.DataOut.Impl(out), data, "data");
        out.flush();
        return WritableReader.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                                   new NodeDataFactory.Impl(), null);
    }

    @Test
    public void serviceArcKeepsItsEndpointAndDirection() throws IOException {
        WSServiceData service = new WSServiceData("Quote", "urn:quotes");
        OutboundWSServiceArcData arc = new OutboundWSServiceArcData(service, null, "svc.local:8080/ws/Quote", "Web Service", "Quote");

        OutboundWSServiceArcData read = (OutboundWSServiceArcData) roundTrip(arc);

        assertEquals(arc, read);
        assertEquals(service, read.getEndpoint());
        assertEquals("outbound", read.getDirectionString());
        assertEquals("Quote", read.getTargetDisplayName());
    }

    @Test
    public void fragmentTargetsReadBackAsTheirOwnTypes() throws IOException {
        ProbeGroupOutboundArcFragmentData groupArc = new ProbeGroupOutboundArcFragmentData("orders", "JDBC");
        R3ServerRequestData request = new R3ServerRequestData("VA01", TechnologyTypesHolder.DIALOG);

        assertEquals(groupArc, roundTrip(groupArc));
        R3ServerRequestData readRequest = (R3ServerRequestData) roundTrip(request);
        assertEquals(request, readRequest);
        assertEquals(TechnologyTypesHolder.DIALOG, readRequest.getFragmentType());
    }

    @Test
    public void applicationUidsAreReadFromTheGlobalPathKey() {
        WSServiceData service = new WSServiceData("Quote", "urn:quotes");
        service.setInfo(0L, NIIKey.apps, ",7,9,");

        assertArrayEquals(new String[] {"7", "9"}, AbstractNodeData.getApplicationUids(service, 0L));
    }

    private static final class TechnologyTypesHolder {
        static final String DIALOG = com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes.SAP_DIALOG.name;
    }
}
