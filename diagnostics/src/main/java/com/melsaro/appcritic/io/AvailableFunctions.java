/*
 * Holds a fixed registry of URL handlers. Each one pairs a path segment with the name of a handler
 * class. Each handler is loaded by reflection when it is requested, and its constructor is given
 * the shared data and web server module. A helper builds a handler's URL from a base URL by
 * appending the segment and carrying over the base query string.
 */
package com.melsaro.appcritic.io;

import com.melsaro.appcritic.web.IAppCriticData;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * AvailableFunctions
 * 
 * This class represents instances of a "Function" that represent some URL
 * handler for the AppCritic data.
 * 
 */
public class AvailableFunctions {
    
    /**
     * Immutable pair of a path segment, stored without a leading slash, and a handler class name.
     * The protected constructor lets only this package and subclasses create them.
     */
    public static class Function {
        public final String path;
        public final String serverSideClass;
        protected Function(String name, String serverClass) {
            this.path = name;
            this.serverSideClass = serverClass;
            
        }
        
        public String getPath() {
            // Adds the leading slash that the stored segment lacks, for example data becomes
            // /data.
            return "/"+path;
        }
        
        /*
         * Return an instance of the request handler class we're looking for,
         * or null if it cannot be instantiated.
         */
        public Object getHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule)
        {
            try
            {
                // The class is looked up by name and a new instance is built on every call. The
                // handler must have a public constructor taking exactly (IAppCriticData,
                // AbstractWebServerModule).
                return (Class.forName(serverSideClass))
                .getConstructor(
                    new Class[] { 
                        IAppCriticData.class, 
                        AbstractWebServerModule.class })
                .newInstance( new Object[] { appCriticData, webserverModule} );
            }
            catch ( Exception e )
            {
                // Any reflective failure, such as a missing class, missing constructor or
                // constructor exception, is logged with its cause and turned into a null return.
                LoggerManager.warning( AvailableFunctions.class,  
                    "Unable to instantiate URL handler for '"+path+"': "+e, e);
                return null;
            }
        }
        
        /*
         * Convenience function: Builds a URL for this function using the supplied URL for context.
         */
        public URL getUrl(URL base)
        throws MalformedURLException
        {
            // The base query is kept so that parameters on the current page carry over to the
            // function's URL.
            final String q = base.getQuery();
            final String p;
            {
                final String sp;
                final String m = base.getPath();
                // At most one trailing slash is removed so that the join below adds exactly one.
                // For example, /app/ gives /app, and then /app/data.
                if (m.endsWith("/")) sp = m.substring(0, m.length()-1);
                else sp = m;
                p = sp;
            }
            return new URL(base, p+"/"+path+(q == null ? "" : "?"+q));
        }
    }
    
    /* 
     * Setup all of the functions that have URL handlers.
     */
    public static final Function DATA =
        new Function( "data", "com.melsaro.appcritic.web.MethodsHttpRequestHandler" );
    /**
     * Each constant below follows the same pattern: a path segment, then a handler class name that
     * getHttpRequestHandler loads by reflection.
     */
    public static final Function TOPN_SQL =
        new Function( "topNSQL", "com.melsaro.appcritic.web.TopNSqlHttpRequestHandler" );
    public static final Function EXCEPTIONS =
        new Function( "exceptions", "com.melsaro.appcritic.web.ExceptionsHttpRequestHandler" );
    public static final Function LAYER_TREND =
        new Function( "layerTrend", "com.melsaro.appcritic.web.LayerTrendHttpRequestHandler" );
    public static final Function LWMD_DATA =
        new Function( "lwmdData", "com.melsaro.appcritic.web.LWMDDataRequestHandler" );
    public static final Function LWMD_BASELINE =
        new Function( "lwmdBaseline", "com.melsaro.appcritic.web.LWMDBaselineRequestHandler" );
    public static final Function SLICES =
        new Function( "slices", "com.melsaro.appcritic.web.SlicesDataRequestHandler" );
    public static final Function RESET =
        new Function( "reset", "com.melsaro.appcritic.web.ResetHttpRequestHandler" );
    public static final Function HEAP =
        new Function( "heap", "com.melsaro.appcritic.web.HeapHttpRequestHandler" );
    public static final Function GC =
        new Function( "gc", "com.melsaro.appcritic.web.GcHttpRequestHandler" );
    public static final Function GET_PROPERTIES =
        new Function( "getProperties", "com.melsaro.appcritic.web.PropertiesHttpRequestHandler" );
    public static final Function HEAP_DUMP =
        new Function("heapDump", "com.melsaro.appcritic.web.HeapDumpHttpRequestHandler");
    public static final Function THREAD_TOOL =
        new Function("threadTool", "com.melsaro.appcritic.web.ThreadToolHttpRequestHandler");
    public static final Function PROBE_STATUS =
        new Function("probeStatus", "com.melsaro.appcritic.web.ProbeStatusHttpRequestHandler");
    public static final Function METRICS =
        new Function("metrics", "com.melsaro.appcritic.web.MetricsHttpRequestHandler");
    public static final Function SESSION_DATA =
        new Function("sessiondata", "com.melsaro.appcritic.web.GetSessionDataRequestHandler");
    
    /**
     * Returns a new array on each call, so callers can change it without affecting the constants.
     * Any new constant has to be added here for it to be listed.
     */
    public static final Function[] getAll() {
        return new Function[] {
            DATA, TOPN_SQL, EXCEPTIONS, LAYER_TREND,
            LWMD_DATA, LWMD_BASELINE, SLICES,
            RESET, HEAP, GC, GET_PROPERTIES,
            HEAP_DUMP, THREAD_TOOL, PROBE_STATUS,
            METRICS, SESSION_DATA
        };
    }

}
