package com.melsaro.diagnostics.common.util.resource;

import java.net.URL;

/***
 * Provide a simple mechanism to convert a classpath resource to URL.
 */
public class JarResource {
    /***
     * Static utility method for getting a resource as a URL.
     */
    public static URL getResource(String path) {
        // Resolved relative to this class's package unless the path starts with a slash; null when
        // not found.
        return JarResource.class.getResource(path);
    }
}
