package com.melsaro.diagnostics.common.io.profiler;

import com.melsaro.diagnostics.common.data.graph.BlobType;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jetty.server.handler.AbstractHandler;

public class AvailableFunctions
{
    /** Whether generated URLs should also ask for a response to the server */
    private static final boolean RESPOND_TO_SERVER = Boolean.getBoolean("mercury.profiler.to_server");
    
    /** Well-known name of the functions parameter, see values below */
    public static final String RESPOND_TO_PARAM_NAME = "respondTo";
    
    /** Value of the function parameter to respond to clients */
    public static final String RESPOND_TO_PARAM_VALUE_CLIENT = "client";
    
    /** Value of the function parameter to respond to server */
    public static final String RESPOND_TO_PARAM_VALUE_SERVER = "server";
        
    /** Well-known name of class parameter */
    public static final String CLASS_PARAM_NAME = "class";
        
    /** Well-known name of method parameter */
    public static final String METHOD_PARAM_NAME = "method";
        
    /** Well-known name of signature parameter */
    public static final String SIGNATURE_PARAM_NAME = "signature";
    
    public static final String LAYER_PARAM_NAME = "layer";
    
    public static final String ARGS_PARAM_NAME = "args";
    
    /**
     * Defines a function available via the embedded HTTP server
     */
    public static class Function {
        public final String path;
        /** This is a bit awkward, but avoids creating handler objects until they
         * are needed. */
        public final String serverSideClass;
        /** Optional blob type, if function supports blob generation facility. <code>BlobType.UNKNOWN</code> means that the function does not have blob facility */
        public final BlobType blobType;

        /**
         * Functions without a blob facility default to BlobType.UNKNOWN.
         */
        protected Function( String name, String serverClass )
        {
            this( name, serverClass, BlobType.UNKNOWN );
        }

        protected Function( String name, String serverClass, BlobType blobType )
        {
            this.path = name;
            this.serverSideClass = serverClass;
            this.blobType = blobType;
        }

        /**
         * Path with a leading slash, e.g. "data" becomes "/data".
         */
        public String getPath(){
            return "/" + path;
        }

        public AbstractHandler getHttpRequestHandler(IAppCriticData appCriticData, AbstractWebServerModule webserverModule) {
        	try {
        		// The handler class must have a public constructor taking (IAppCriticData, the
        		// runtime class of this Function, AbstractWebServerModule); getClass() means a
        		// Function subclass needs a matching constructor signature.
        		return  (AbstractHandler) Class.forName(serverSideClass).getConstructor(IAppCriticData.class, getClass(), AbstractWebServerModule.class ).newInstance(appCriticData, this, webserverModule);
        	}
        	catch(Exception e) {
        		// Any reflective failure is logged and null is returned, so callers must handle a
        		// missing handler.
        		LoggerManager.warning(AvailableFunctions.class, "Unable to instantiate URL handler for '" + this.path + "': " + e, e);
        		return null;
        	}
        }

        public BlobType getBlobType() {
        	return this.blobType;
        }

        /**
         * <p>Generates the URL for a request to the given profiler for this function as specified
         * by a request from the client (as indicated by the url)</p>
         * <p><i>The generated URL has to come from a client, as it informs the server which
         * profiler to route the request to.</i></p>
         * @param url URL from which the request was originally received
         * @param probeId ID of the probe to whom the request should be routed
         * @param args Any additional arguments to URL, or null
         * @return Url including URL of the target probe (probeID), the path for this
         * function, clients query parameters (conserving all originally passed parameters
         * but adding an "respondTo=client" parameter.
         * @throws MalformedURLException If the URL cannot be constructed correctly
         */
		public URL getUrl(URL url, String probeId, String args)
				throws MalformedURLException
		{
			String q = url.getQuery();
			// With probeId "p1" and path "/x/", p becomes "p1/x/", then the trailing slash is
			// removed so the function path is appended after a single slash.
			String p = probeId+url.getPath();
			// Remove trailing "/" if the probe ID is empty
			if ( p.endsWith("/") )
				p = p.substring(0, p.length()-1);
			StringBuilder specBuilder = new StringBuilder(p);
			specBuilder.append("/")
		        .append(path)
		        .append("?");
			// Order in the query is args, then the original query, then respondTo=client, and
			// optionally a second respondTo=server, e.g. "p1/data?a=1&q=2&respondTo=client".
			if ( null!=args )
				specBuilder.append(args).append("&");
			if (null!=q)
				specBuilder.append(q).append("&");
			specBuilder.append(RESPOND_TO_PARAM_NAME).append("=").append(RESPOND_TO_PARAM_VALUE_CLIENT);
			if ( RESPOND_TO_SERVER )
				specBuilder
					.append("&").append(RESPOND_TO_PARAM_NAME)
					.append("=").append(RESPOND_TO_PARAM_VALUE_SERVER);
			String spec = specBuilder.toString();
			// The spec is resolved against url, so a relative spec replaces the last path segment
			// of url under the standard URL resolution rules.
			return new URL(url, spec);
		}
    }

    /**
     * The method data (timers, sums)
     */
    public static final Function DATA = new Function(
    		"data", "com.melsaro.diagnostics.profiler.handlers.MethodsHttpRequestHandler"
    );

    /**
     * SQL Statements data (top N)
     */
    public static final Function TOPN_SQL = new Function(
    		"topNSQL", "com.melsaro.diagnostics.profiler.handlers.TopNSqlHttpRequestHandler");

    /**
     * Exceptions data
     */
    public static final Function EXCEPTIONS = new Function(
    		"exceptions",
    		"com.melsaro.diagnostics.profiler.handlers.ExceptionsHttpRequestHandler");
    
    /**
     * Layer Trend data
     */
    public static final Function LAYER_TREND = new Function(
       "layerTrend",
       "com.melsaro.diagnostics.profiler.handlers.LayerTrendHttpRequestHandler");

    public static final Function SLICES = new Function(
    		"slices",
    		"com.melsaro.diagnostics.profiler.handlers.SlicesDataRequestHandler");

    
    /**
     * Reset accumulated performance data
     */
    public static final Function RESET = new Function(
    		"reset",
    		"com.melsaro.diagnostics.profiler.handlers.ResetHttpRequestHandler");

    /**
     * Heap diagnostics data
     */
    public static final Function HEAP = new Function(
        "heap",
        "com.melsaro.diagnostics.profiler.handlers.HeapHttpRequestHandler");

    /**
     * Trigger garbage collection
     */
    public static final Function GC = new Function(
        "gc",
        "com.melsaro.diagnostics.profiler.handlers.GcHttpRequestHandler");

    public static final Function GET_PROPERTIES = new Function(
        "getProperties",
        "com.melsaro.diagnostics.profiler.handlers.PropertiesHttpRequestHandler");

    public static final Function GET_MODULES_PROPERTIES = new Function(
            "getModulesProperties",
            "com.melsaro.diagnostics.profiler.handlers.ModulesPropertiesHttpRequestHandler");

    public static final Function THREAD_TOOL = new Function(
            "threadTool",
            "com.melsaro.diagnostics.profiler.handlers.ThreadToolHttpRequestHandler");

    public static final Function PROBE_STATUS = new Function(
        "probeStatus",
        "com.melsaro.diagnostics.profiler.handlers.ProbeStatusHttpRequestHandler");

    public static final Function METRICS = new Function(
        "metrics",
        "com.melsaro.diagnostics.profiler.handlers.MetricsHttpRequestHandler");
    
    public static final Function SESSION_DATA = new Function(
        "sessiondata",
        "com.melsaro.diagnostics.profiler.handlers.GetSessionDataRequestHandler");
    
    public static final Function POINTS_FILES = new Function(
        "pointsfiles",
        "com.melsaro.diagnostics.profiler.handlers.GetPointsFilesRequestHandler");
    
    public static final Function INSTRUMENT = new Function(
        "instrument",
        "com.melsaro.diagnostics.profiler.handlers.InstrumentationRequestHandler");
    
    public static final Function CLP_DATA = new Function(
        "clpData",
        "com.melsaro.diagnostics.profiler.handlers.CLPDataRequestHandler");
    
    /**
     * Returns the functions available in all agents (currently none).
     *
     * @return All available agent functions
     */
    public static Function[] getAll()
    {
        // Returns a new empty array each call; the Function constants above are not listed here.
        return new Function[]
        {};
    }
    
    /**
     * Returns functions available on the server (currently none)
     */
    public static Function[] getServerFunctions()
    {
        return new Function[]
        {};
    }
}
