/*
 * Declares the operations for remote calls: beginning and finishing client invokes, creating and
 * looking up correlation colors, and server-side before and after handling. It also declares
 * pushing and popping HTTP request context, URI helpers and a default web service operation name.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;
import com.melsaro.opal.capture.util.ParameterList;

public interface IRemoteCapture {

    /**
     * These are the coloring type codes passed as the byte coloringType to beginClientInvoke and
     * createColoring; the values are 0, 1, 2, 4 and 5, and none is 3.
     */
    public static final byte NO_COLORING                   = 0;
    public static final byte PREPARED_COLORING             = 1;
    public static final byte OUTBOUND_ENCODED_COLORING     = 2;
    public static final byte RMI_COLORING                  = 4;
    public static final byte SAP_R3_COLORING               = 5;
    
    public ICorrelationColor beginClientInvoke(String URI,IMethodSignature sig, Object endPoint, Location location, byte coloringType);

    public void finishClientInvoke(Object refCon);
    public void finishClientInvoke(ISnippetFields snippet, Object fields, Object refCon, Throwable t);
    public ICorrelationColor createColoring(Location location, byte coloringType, String coloringSource);

    public String getAdjustedURI(String URI);

    public ICorrelationColor getCurrentColor(Location loc);

    public Object serverBefore(String serviceName,Location loc,String opName,IMethodSignature sig);
    public Object serverBefore(byte coloring[], Location loc);
    public void serverAfter(Object refCon,ISnippetFields snippet,Throwable t);

    /**
     * Takes each HTTP request field separately, plus the request body, thread name and parameter
     * list, and returns a String array; popHttpContext takes only the location.
     */
    public String[] pushHttpContext(
        String remoteHost,
        Location loc,
        String URI,
        String method,
        String authType,
        String pathInfo,
        String pathTranslated,
        String contextPath,
        String queryString,
        String remoteUser,
        String sessionId,
        String header,
        String serverName,
        int serverPort,
        String protocol,
        String scheme,
        String remoteAddr,
        Object requestBody,
        String threadName,
        ParameterList parameters
    );
    public void popHttpContext(Location loc);
    
    public String getTargetFromUri(String URI);

    public String getDefaultWsOperationName();
}
