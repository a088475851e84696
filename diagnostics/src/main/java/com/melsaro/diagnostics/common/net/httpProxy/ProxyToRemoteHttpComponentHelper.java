package com.melsaro.diagnostics.common.net.httpProxy;

import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper for generating and parsing HTML links related to proxy communication.
 */

public class ProxyToRemoteHttpComponentHelper {
    /**
     * Holds static helpers only.
     */
    private ProxyToRemoteHttpComponentHelper() {
    }

    /**
     * Computes the prefix string used for prefix proxying to the specific probe
     */
    public static String getPrefix(ProbeData distributedProbe, InternalCommSecurityManager securityManager) {
        // The probe's distributed source is sent as the server parameter.
        return ProxyToProbePrefixHelper.getPrefix(distributedProbe.getName(), distributedProbe.getHostName(),
                distributedProbe.getDistributedSource(), securityManager);
    }

    /**
     * Helper for parsing the URI substrings related to proxying
     */
    public static class URIParser {
        private final HttpServletRequest request;
        private String probeURI;

        /**
         * The URI string that identifies the probe instance, given after the prefix elements: 'probe/'.
         */
        private String rawIdentifyingString;
        /**
         * Parameter set does not have order dependencies.
         */
        private final Map<String, String> probeIdentifiers = new HashMap<String, String>();

        /**
         * parse() must be called before the getters. Until then probeURI and rawIdentifyingString
         * are null and every parameter lookup returns null.
         */
        public URIParser(HttpServletRequest request) {
            this.request = request;
        }

        public String getProbeURI() {
            return probeURI;
        }

        /**
         * Return the URI displayed after ".../probe/"
         */
        public String getRawIdentifyingString() {
            return rawIdentifyingString;
        }

        /**
         * Return the value of a parameter that is an optional parameter associated with the proxy component, and the indicated value is
         * allowed to be absent. If the parameter is not present, the returned value is null.
         */
        public String getOptionalParamValue(String paramName) {
            if (null == paramName) {
                throw new IllegalArgumentException();
            }
            return probeIdentifiers.get(paramName);
        }

        /**
         * Return the value of a parameter that is a required parameter.
         *
         * @throws BadRequestException if the parameter is missing or empty.
         */
        public String getParamValue(String paramName) throws BadRequestException {
            if (null == paramName) {
                throw new IllegalArgumentException();
            }
            String paramValue = probeIdentifiers.get(paramName);
            // An empty value is treated the same as a missing one.
            if ((null == paramValue) || (paramValue.length() == 0)) {
                String errorMessage = "Missing parameter (" + paramName + ") in request:" + request.getRequestURI();
                throw new BadRequestException(errorMessage);
            }
            return paramValue;
        }

        /**
         * Parses a request URI of the following form:
         * <p/>
         * <pre>
         * /proxy/probe/id[{PROBE_PARAM_NAME}={$probeNameEncoded},{PROBE_HOST_PARAM_NAME}={$probeHostEncoded}]&lt;defaultPath&gt;
         * </pre>
         * <p/>
         * The "[]" data items are pulled out as probe parameters, and the remaining default path as the probe URI.
         *
         * @throws BadRequestException
         */
        public void parse() throws BadRequestException {
            // pruneExpectedStart
            String prunedURI = pruneExpectedStart();

            // pruneProbeURI
            prunedURI = pruneProbeURI(prunedURI);

            // Example: "/proxy/probe/id[name=a,host=b]/x/y" gives probeURI "/x/y" and
            // rawIdentifyingString "id[name=a,host=b]", and then parses "name=a,host=b".
            rawIdentifyingString = ProxyToProbePrefixHelper.PROXY_OBJECT_ID + prunedURI;
            // parseProbeIdentifiers
            parseProbeIdentifiers(prunedURI);
        }

        /**
         * @throws BadRequestException if the expected start is not present.
         */
        private String pruneExpectedStart() throws BadRequestException {
            final String requestURI = request.getRequestURI().toString();
            final String expectedStart = ProxyToProbePrefixHelper.START_OF_PROXY_TO_PROBE_URI;
            // The match is case-sensitive and made on the raw, undecoded request URI.
            if (!requestURI.startsWith(expectedStart)) {
                throw new BadRequestException();
            }
            return requestURI.substring(expectedStart.length());
        }

        private String pruneProbeURI(String prunedURI) {
            // Splits at the first slash, so the bracket section must not contain a literal slash.
            // Everything from that slash on, including the slash itself, is the probe URI.
            final int idx = prunedURI.indexOf("/");
            if (idx < 0) {
                // We just have no probe URI.
                probeURI = "";
            } else {
                probeURI = prunedURI.substring(idx);
                prunedURI = prunedURI.substring(0, idx);
            }
            return prunedURI;
        }

        /**
         * @param prunedURI string of format: [ParamName=ParamValue[,ParamName=ParamValue]]
         */
        private void parseProbeIdentifiers(String prunedURI) throws BadRequestException {
            // The empty case is rejected first so that charAt cannot fail. If the brackets are not
            // present literally, the whole string is passed through StringHelper.decodeUtf8 once
            // and checked again.
            if ((prunedURI.length() == 0) || ((prunedURI.charAt(0) != '[') || (prunedURI.charAt(prunedURI.length() - 1) != ']'))) {
                if (prunedURI.length() == 0) {
                    throw new BadRequestException();
                }
                prunedURI = StringHelper.decodeUtf8(prunedURI);
                if ((prunedURI.charAt(0) != '[') || (prunedURI.charAt(prunedURI.length() - 1) != ']')) {
                    throw new BadRequestException();
                }
            }
            // "[]" leaves nothing to tokenize, so parse succeeds with no parameters and
            // getParamValue then throws.
            prunedURI = prunedURI.substring(1, prunedURI.length() - 1);

            // StringTokenizer skips empty tokens, so ",," and a trailing comma are ignored.
            // Splitting happens before each value is decoded.
            StringTokenizer st = new StringTokenizer(prunedURI, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int i = token.indexOf("=");
                // Rejects a token with no '=', with an empty name ("=x") or with an empty value
                // ("a="). The split is at the first '=', so a value may itself contain '='.
                if ((i <= 0) || (i == token.length() - 1)) {
                    throw new BadRequestException();
                }
                String paramName = token.substring(0, i);
                String paramValue = token.substring(i + 1);
                paramValue = StringHelper.decodeUtf8(paramValue);
                // Names are not decoded. When a name repeats, the last value wins.
                probeIdentifiers.put(paramName, paramValue);
            }
        }
    }

    /**
     * Exception indicating that the request was not well formed when parsed.
     */
    public static class BadRequestException extends Exception {
        public BadRequestException() {
        }

        public BadRequestException(String message) {
            super(message);
        }
    }
}
