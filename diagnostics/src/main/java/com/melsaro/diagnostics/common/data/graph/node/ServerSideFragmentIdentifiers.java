package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;

/**
 * Builds, on the server side, the identifying string of a fragment (the fragment identifier less
 * its timestamp) from the probe and fragment data, in the form the probes send it.
 */
public class ServerSideFragmentIdentifiers extends FragmentIdentifiers {

    private ServerSideFragmentIdentifiers() {
    }

    /**
     * @return probeID&amp;fragmentName&amp;fragmentArgs&amp;type&amp;applicationName&amp;, with the
     *         web service name, operation, namespace and port added for a web service fragment.
     */
    public static String constructFragmentIdentifier(ProbeData probeData, FragmentData fragmentData) {
        String type = fragmentData.getFragmentType();
        if (fragmentData instanceof WebServiceData && TechnologyTypes.WEB_SERVICE.name.equals(type)) {
            WebServiceData ws = (WebServiceData) fragmentData;
            return constructIdentifyingString(probeData.getName(), fragmentData.getFragmentName(),
                    fragmentData.getFragmentArgs(), type, fragmentData.getApplicationName(),
                    ws.getWebServiceName(), ws.getWebServiceOperation(), ws.getWebServiceNamespace(),
                    ws.getWebServicePort());
        }
        return constructIdentifyingString(probeData.getName(), fragmentData.getFragmentName(),
                fragmentData.getFragmentArgs(), type, fragmentData.getApplicationName());
    }
}
