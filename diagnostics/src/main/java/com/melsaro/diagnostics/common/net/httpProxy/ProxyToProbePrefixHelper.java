package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.StringHelper;

/**
 * A helper class to form the proxy to probe prefix string from probe identification information.
 */
public class ProxyToProbePrefixHelper {

    /**
     * Prefix URL path element that identifies the URI directing the request to proxying through the backend. Notice that the leading slash
     * is not present in this string.
     */
    public static final String PROXY_CONTEXT = "proxy";

    /**
     * Relative path on the backend that will cause the backend to proxy the request via PTP.
     */
    public static final String PROXY_TO_PROBE_HANDLER_PATH = "/probe/";

    /**
     * Probe identification parameter names.
     */
    public static final String PROBE_PARAM_NAME = "name";
    public static final String PROBE_HOST_PARAM_NAME = "host";
    public static final String SERVER_PARAM_NAME = "server";
    public static final String PROBE_AUTHORIZATION_PARAM_NAME = "authorization";

    /**
     * Indicates that the ID parameters follow, delimited by square brackets.
     */
    static final String PROXY_OBJECT_ID = "id";

    /**
     * Start of the URI for the backend to directly proxy a request to the probe represented by the URI arguments and parameters.
     *
     * @see #PROXY_OBJECT_ID
     */
    static final String START_OF_PROXY_TO_PROBE_URI;

    static {
        String tempPrefix;
        // Evaluates to "/proxy/probe/id". URIParser.pruneExpectedStart strips exactly this string,
        // so the two must change together.
        tempPrefix = "/" + PROXY_CONTEXT + PROXY_TO_PROBE_HANDLER_PATH + PROXY_OBJECT_ID;

        START_OF_PROXY_TO_PROBE_URI = tempPrefix;
    }

    // helper to handle each parameter
    private static void appendParameter(StringBuffer stringBuffer, String paramName, String paramValue) {
        // Only the value goes through StringHelper.encodeUtf8. The name is written as is, and
        // URIParser decodes only values.
        stringBuffer.append(paramName).append("=").append(StringHelper.encodeUtf8(paramValue));
    }

    /**
     * Computes the prefix string used for directed proxying to the specific probe represented by the given arguments.
     *
     * @param securityManager may be null, in which case no authorization parameter is added.
     */
    public static String getPrefix(String probeName, String probeHost, String probeServer, InternalCommSecurityManager securityManager) {
        // Example: without a security manager the result is
        // "/proxy/probe/id[name=N,host=H,server=S]", where N, H and S are the encoded values.
        // There is no trailing slash, so callers append the probe path themselves.
        StringBuffer sb = new StringBuffer(START_OF_PROXY_TO_PROBE_URI);
        
        // /proxy/probe/id[<param>=value1(,<param2>=value)*]/other_less_specific_path_elements.
        sb.append("[");
        appendParameter(sb, PROBE_PARAM_NAME, probeName);
        sb.append(",");
        appendParameter(sb, PROBE_HOST_PARAM_NAME, probeHost);
        sb.append(",");
        appendParameter(sb, SERVER_PARAM_NAME, probeServer);
        // The authorization pair is always last and appears only when a security manager is given.
        if (securityManager != null) {
            sb.append(",");
            appendParameter(sb, PROBE_AUTHORIZATION_PARAM_NAME, securityManager.getAuthorizationPair().getAuthorizationValue());
        }
        sb.append("]");

        return sb.toString();
    }
}
