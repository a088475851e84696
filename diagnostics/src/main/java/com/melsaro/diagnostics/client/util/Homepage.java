/*
 * Groups public constants for web page addresses and default connection settings (a host, a path
 * and a port) in one class with no methods or state, so callers read them directly.
 */
package com.melsaro.diagnostics.client.util;

/** 
 * URL's for the homepages.
 */

public class Homepage {
    public static final String HOME_URL = "http://www.vendor.example/us/products/diagnostics/"; //NON-NLS-1$
    public static final String MERC_URL = "http://www.vendor.example"; //NON-NLS-1$
    public static final String JAVA_PROBE_HELP   = "http://docs.vendor.example/D4/J2EE_Profiler_Help/"; //NON-NLS-1$
    public static final String DEFAULT_AC_HTTP_PATH = "/profiler"; //NON-NLS-1$
    public static final String DEFAULT_AC_HTTP_HOST = "localhost"; //NON-NLS-1$
    public static final int DEFAULT_AC_PORT = 35000;
    
}
