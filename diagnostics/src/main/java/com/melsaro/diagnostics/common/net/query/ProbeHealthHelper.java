/*
 * Builds the probe health query: "/probehealth/?action=probehealth" followed by probe name, host
 * name and probe type. Each value is URL-encoded as UTF-8 and skipped when null. For example, name
 * "web 1", host null and type 3 give
 * "/probehealth/?action=probehealth&probeName=web+1&probeType=3".
 */
package com.melsaro.diagnostics.common.net.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProbeHealthHelper {

	public static final String COMPONENT = "probehealth";
	public static final String ACTION_ARG = "action";
	public static final String PROBE_HEALTH_ACTION = "probehealth";

	public static final String PROBE_NAME_ARG = "probeName";
	public static final String HOST_NAME_ARG = "hostName";
	public static final String PROBE_TYPE_ARG = "probeType";

	public static final String XML_ATTRIBUTE_PROBE_NAME = "Name";
	public static final String XML_ATTRIBUTE_HOST_NAME = "Host";
	public static final String XML_ATTRIBUTE_PORT_NAME = "Port";

	public static String createQuery(String probeName, String hostName,
			byte probeType) {

		StringBuffer queryBuf = new StringBuffer("/");
		queryBuf.append(COMPONENT);
		queryBuf.append("/?");
		queryBuf.append(ACTION_ARG);
		queryBuf.append("=");
		queryBuf.append(PROBE_HEALTH_ACTION);

		appendParameter(queryBuf, PROBE_NAME_ARG, probeName);
		appendParameter(queryBuf, HOST_NAME_ARG, hostName);
		// Byte.toString never returns null, so the type parameter is always present.
		appendParameter(queryBuf, PROBE_TYPE_ARG, Byte.toString(probeType));

		return queryBuf.toString();
	}

	private static void appendParameter(StringBuffer queryBuf,
			String paramName, String paramValue) {
		if (paramValue != null) {
			queryBuf.append("&");
			queryBuf.append(paramName);
			queryBuf.append("=");
			queryBuf.append(encodeParameter(paramValue));
		}
	}
    private static String encodeParameter(String parameter) {
        try {
            return URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this raw-value fallback is not reached in
            // practice.
            return parameter;
        }
    }
}
