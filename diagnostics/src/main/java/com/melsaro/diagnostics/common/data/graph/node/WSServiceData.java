/*
 * Service node for web services, always created with the service type label "Web Service"; it can
 * be built from the name and namespace of a WebServiceData.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Properties;

public class WSServiceData extends ServiceData {
    private static final long serialVersionUID = 3552891914037991700L;
    /**
     * Metadata instance that adds no identifying query properties.
     */
    public static WSServiceData META = new WSServiceData("", "") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
        }
    };

    public WSServiceData(String wsName, String wsNamespace) {
        super(wsName, wsNamespace, "Web Service");
    }

    public WSServiceData(WebServiceData wsData) {
        // Only the web service name and namespace are carried over; the operation and port are not
        // passed on.
        super(wsData.getWebServiceName(), wsData.getWebServiceNamespace(), "Web Service");
    }

    public WSServiceData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public WSServiceData(IQueryPathElement element) {
        super(element);
    }
}
