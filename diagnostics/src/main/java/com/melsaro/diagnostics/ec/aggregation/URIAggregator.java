/*
 * Maps request URIs to the key they are aggregated under. When the processing flag is off, or the
 * URI is null, the URI passes through as is. Otherwise the ';' parameters are cut off. Then any
 * URI whose last-dot extension is not in the configured non-static set collapses into one
 * static-content label. The extension set is read once from a comma-separated property, with each
 * entry trimmed.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.ec.api.IURIAggregator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class URIAggregator implements IURIAggregator {

    private final boolean processURIs;

    private final String staticContentURI;

    private final Set<String> nonStaticExtensions;

    @PicoConstructor
    public URIAggregator(PropertiesUtil properties) {
        processURIs = properties.getProperty("aggregation.process.uris", false);
        staticContentURI = properties.getProperty("aggregation.static.content.uri", "Static Content");
        nonStaticExtensions = new HashSet<String>();
        String exts = properties.getProperty("aggregation.non.static.extensions", "do,jsp");
        StringTokenizer tokenizer = new StringTokenizer(exts, ",");
        while (tokenizer.hasMoreTokens()) {
            String ext = tokenizer.nextToken().trim();
            nonStaticExtensions.add(ext);
        }

        //empty extension = URI ending in '.'
        nonStaticExtensions.add("");
    }

    /**
     * Example with defaults and processing on: "/cart.do;id=7" becomes "/cart.do", and its
     * extension "do" keeps it. "/logo.png" becomes the static label. "/home" has no dot and is
     * unchanged.
     */
    public String getAggregationURI(String actualURI) {
        String aggregationURI = actualURI;

        if (processURIs && null != actualURI) {

            //1. remove parameters
            int idx = aggregationURI.indexOf(';');
            if (-1 != idx) {
                aggregationURI = aggregationURI.substring(0, idx);
            }

            //2. Look for extension.  If we can find it, and it's not a non-static extension,
            //we know that it's static so bucket appropriately.
            idx = aggregationURI.lastIndexOf('.');
            if (-1 != idx && idx < aggregationURI.length()) {

                // The dot is sought over the whole URI, so "/a.b/c" yields "b/c" and collapses. A
                // trailing dot yields "", which is always in the set.
                String ext = aggregationURI.substring(idx + 1);

                if (!nonStaticExtensions.contains(ext)) {
                    aggregationURI = staticContentURI;
                }
            }
        }

        return aggregationURI;
    }

    /**
     * Callers get a read-only view and cannot change the set.
     */
    public Set<String> getNonStaticExtensions() {
        return Collections.unmodifiableSet(nonStaticExtensions);
    }

}
