package com.melsaro.diagnostics.client.xml;

import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A control of a saved screen gets back the node data it kept in the screen's XML.
 */
public class ConfigReaderTest {

    @Test
    public void readsBackTheNodeDataAControlSaved() throws Exception {
        XmlUtil xmlUtil = new XmlUtil();
        ProbeGroupData probeGroup = new ProbeGroupData("web tier");
        String xml = "<Client><Screen name=\"Screen\" id=\"my screen\"><Features>"
                + "<Feature name=\"DiagnosticsFeature\" id=\"probe_groups\"><Controls><Control id=\"groups\" name=\"Table\">"
                + xmlUtil.getObjectXML(probeGroup, XmlUtil.NODE_DATA_TAG)
                + "</Control></Controls></Feature></Features></Screen></Client>";

        ConfigReader reader = new ConfigReader(xmlUtil, xml);

        assertEquals(probeGroup, reader.getNodeDataForControl("probe_groups", "groups"));
    }
}
