/*
 * Wraps a java.net.URL and derives two parts from it: the protocol-host-port base, and the first
 * path segment when it has a recognised form. The constructor throws MalformedURLException for
 * text that java.net.URL rejects.
 */
package com.melsaro.diagnostics.common.saas.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class SaasURL {

    /**
     * Prefixes are accepted in three forms: 32 hex digits, digits with an optional ":digits" part,
     * or letters optionally followed by digits.
     */
    private static final Pattern  URL_PATH_PREFIX_PATTERN_OLD   =
            Pattern.compile("^\\p{XDigit}{32}$");
    private static final Pattern  URL_PATH_PREFIX_PATTERN       =
            Pattern.compile("^\\p{Digit}++(:\\p{Digit}++)?+$");
    private static final Pattern  URL_PATH_PREFIX_PATTERN_NEPTUNE  =
            Pattern.compile("^\\p{Alpha}++\\p{Digit}*+$");

    private final URL url;

    public SaasURL(String urlString) throws MalformedURLException {
        url = new URL(urlString);
    }

    public final String getBaseURL() {
        int port = url.getPort();
        if (port == -1)
            return url.getProtocol() + "://" + url.getHost();
        else
            return url.getProtocol() + "://" + url.getHost() + ':' + port;
    }

    public final String getUrlPathPrefix() {
        String urlPathPrefix;
        String path = url.getPath();
        if (path != null) {
            // A path "/abc42/x" splits into "", "abc42" and "x", so index 1 is the first segment;
            // "abc42" matches the letters-then-digits form. A path of "/" or "" leaves fewer than
            // two parts, giving "".
            String[] parts = path.split("/");
            if (parts.length > 1) {
                urlPathPrefix = parts[1];
                if (validUrlPathPrefix(urlPathPrefix))
                    return urlPathPrefix;
            }
        }
        return "";
    }

    public static boolean validUrlPathPrefix(String urlPathPrefix) {
        return urlPathPrefix != null && 
               (URL_PATH_PREFIX_PATTERN.matcher(urlPathPrefix).matches() || 
                URL_PATH_PREFIX_PATTERN_OLD.matcher(urlPathPrefix).matches() ||
                URL_PATH_PREFIX_PATTERN_NEPTUNE.matcher(urlPathPrefix).matches());
    }
}
