/*
 * Static entry points for capturing calls that cross process boundaries, each forwarding to an
 * IRemoteCapture agent taken from the capture module when the class initializes. Client calls are
 * bracketed by a beginClientInvoke overload, which returns the coloring, and a finishClientInvoke
 * overload, which receives that coloring back. Server calls are bracketed likewise by serverBefore
 * and serverAfter, and HTTP handling by pushHttpContext and popHttpContext. The many overloads
 * only fill omitted arguments with null or a default and collapse onto a few agent calls. The
 * trailing constants give the names and descriptors of these entry points.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;
import com.melsaro.opal.capture.util.ParameterList;

/**
 * This class defines the proxy manually that takes care of capturing the
 * information about and with execution happening across machine boundaries, RMI
 * is the main example, or web services.
 */
public class RemoteCaptureProxy extends AnyProxy
{
    // types of coloring.
    /**
     * Value used to indicate that the correlation string should not be
     * generated
     */
    public static final char NO_CAPTURE_CHAR = '*';

    /** the coloring using an encoded string constant */
    public static final byte ENCODED_COLORING = 2;

    /** the coloring for RMI */
    public static final byte RMI_COLORING = 4;

    /** the coloring for SAP R/3 */
    public static final byte SAP_R3_COLORING = 5;

    /**
     * The JMS header used to correlate for JMS-based correlation methods.
     */
    public static final String JMS_COLORING_HEADER = "X_Mercury_Diag_Color";

    /**
     * The HTTP header used to correlate for HTTP-based correlation methods.
     */
    public static final String HTTP_COLORING_HEADER = "X-Mercury-Diag-HTTP-Color";

    /** The special correlation value to indicate a coloring value of "not-color" */
    public static final String CORRELATION_STRING_NO_CAPTURE = new String(new
        char[]{NO_CAPTURE_CHAR});

    /** The special correlation value indicating no value */
    public static final String CORRELATION_STRING_NONE = null;

    /**
     * Set once by acquireImplementation and left null if the capture module cannot supply it;
     * every forwarding method reads it without a null check.
     */
    private static IRemoteCapture agent;
    
    /**
     * Runs when the class is first initialized, so the agent lookup happens before any static
     * method here can be called.
     */
    static
    {
        acquireImplementation(); 
    }

    /**
     * Synchronized on the class; within this class it is called only from the static block above.
     */
    private static synchronized void acquireImplementation()
    {
        try
        {
            // The cast fails, and is logged below, if the module object does not implement
            // IRemoteCapture.
            agent = (IRemoteCapture) getModuleObject(
                "capture", "remoteCapture");
        }
        catch(Throwable t)
        {
            JavaProbe.getLog("capture.proxy").severe(
                "Error acquiring proxy implementation", t);
        }
    }
    
    public static String getAdjustedURI(String uri)
    {
        // Delegates the URI unchanged; any adjustment is made by the agent.
        return agent.getAdjustedURI(uri);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // HTTP engine
    public static String[] pushHttpContext(String method_protected,
        Location ors, String URL_txt, String Correlation_String_txt, String
        Transaction_Id_txt, String Internal_id_txt, String Query_String_txt,
        String Internal_Col_text, String Tran_entity_id, String Context_id,
        String Inherited_Tran_Name_txt, String Mobile_AB_color_txt, String Mobile_V_color_txt,
        int http_port, String Empty_txt, String Preferred_Tran_Name_txt,
        String Track_mobile_request_txt, Object rsp, String hostname,
        ParameterList parms)
    {
        // Passes all twenty arguments through in the same order and returns the agent's string
        // array unchanged.
        return agent.pushHttpContext(method_protected, ors, URL_txt,
            Correlation_String_txt, Transaction_Id_txt, Internal_id_txt,
            Query_String_txt, Internal_Col_text, Tran_entity_id, Context_id,
            Inherited_Tran_Name_txt, Mobile_AB_color_txt, Mobile_V_color_txt,
            http_port, Empty_txt, Preferred_Tran_Name_txt,
            Track_mobile_request_txt, rsp, hostname, parms);
    }

    public static void popHttpContext(Location ors)
    {
        agent.popHttpContext(ors);
    }

    /**
     * The following access points are for creating correlation coloring,
     * optionally from an argument list. Without an explicit coloring type,
     * RMI coloring is used.
     */
    public static ICorrelationColor beginClientInvoke(String method_protected,
        IMethodSignature params, Object ors, Location current_loc)
    {
        // The four-argument form is the hub for the shorter overloads below, all of which end here
        // with RMI_COLORING as the type.
        return agent.beginClientInvoke(method_protected, params, ors, 
            current_loc, RMI_COLORING);        
    }
    
    public static ICorrelationColor beginClientInvoke(String method_protected,
        Location current_loc)
    {
        // Omitted arguments become null; for example, beginClientInvoke("m", loc) reaches the
        // agent as ("m", null, null, loc, RMI_COLORING).
        return beginClientInvoke(method_protected, null, null, current_loc);
    }
    
    public static ICorrelationColor beginClientInvoke(String method_protected,
        IMethodSignature params, Location current_loc)
    {
        return beginClientInvoke(method_protected, params, null, current_loc);
    }
    
    public static ICorrelationColor beginClientInvoke(Object ors, 
        Location current_loc)
    {
        // Forms without a method name pass null for it, and forms without ors or params pass null
        // for those.
        return beginClientInvoke(null, null, ors, current_loc);
    }
    
    public static ICorrelationColor beginClientInvoke(IMethodSignature params, 
        Object ors, Location current_loc)
    {
        return beginClientInvoke(null, params, ors, current_loc);
    }

    public static ICorrelationColor beginClientInvoke(IMethodSignature params,
        Location current_loc)
    {
        return beginClientInvoke(null, params, null, current_loc);
    }
    
    public static ICorrelationColor beginClientInvoke(String method_protected,
        IMethodSignature params, Object ors, Location current_loc,
        byte coloring_type)
    {
        // Overloads taking an explicit coloring_type go straight to the agent with it, so
        // RMI_COLORING is only the default when none is given; SAP_R3_COLORING or ENCODED_COLORING
        // pass through the same way.
        return agent.beginClientInvoke(method_protected, params, ors, current_loc, coloring_type);
    }

    public static ICorrelationColor beginClientInvoke(String method_protected,
        Location current_loc, byte coloring_type)
    {
        // Unlike the RMI-default forms, these call the agent directly rather than through the hub,
        // with null for every argument not taken.
        return agent.beginClientInvoke(method_protected, null, null, current_loc, coloring_type);
    }

    public static ICorrelationColor beginClientInvoke(String method_protected,
        Object ors, Location current_loc, byte coloring_type)
    {
        return agent.beginClientInvoke(method_protected, null, ors, current_loc, coloring_type);
    }

    public static ICorrelationColor beginClientInvoke(IMethodSignature params,
        Object ors, Location current_loc, byte coloring_type)
    {
        return agent.beginClientInvoke(null, params, ors, current_loc, coloring_type);
    }

    public static ICorrelationColor beginClientInvoke(Object ors, Location current_loc, 
        byte coloring_type)
    {
        return agent.beginClientInvoke(null, null, ors, current_loc, coloring_type);
    }

    public static ICorrelationColor createColoring(
        Location current_loc, byte coloring_type, String str_id)
    {
        // Goes to the agent's createColoring rather than beginClientInvoke, keyed by str_id and
        // the given coloring type.
        return agent.createColoring(current_loc, coloring_type, str_id);
    }

    public static ICorrelationColor getCurrentColor(Location current_loc)
    {
        return agent.getCurrentColor(current_loc);
    }

    /**
     * Utility function that creates coloring and returns the correlation string
     * from that coloring.
     */
    public static String createAndGrabColor(
        Location current_loc, byte coloring_type, String str_id)
    {
        // Keeps only the correlation string of the new coloring; the ICorrelationColor itself is
        // not returned to the caller.
        return agent.createColoring(
            current_loc, coloring_type, str_id).grabCorrelationString();
    }

    public static void finishClientInvoke(Object correlationEntry)
    {
        // The one-argument form passes only the coloring entry to a separate one-argument agent
        // method.
        agent.finishClientInvoke(correlationEntry);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        Object returnVal, Object correlationEntry, Throwable ex)
    {
        // Every other finishClientInvoke overload with a result or exception ends in this
        // four-argument form or one of its primitive twins below.
        agent.finishClientInvoke(flds, returnVal, correlationEntry, ex);
    }

    // Primitive return values are not passed on to the agent.
    public static void finishClientInvoke(ISnippetFields flds,
        boolean returnVal, Object correlationEntry, Throwable ex)
    {
        // Primitive results are replaced by null, so the agent sees an int result of 42 exactly as
        // it sees a void call; only flds, the coloring and the exception reach it.
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        byte returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        short returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        char returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        int returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        long returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        float returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds,
        double returnVal, Object correlationEntry, Throwable ex)
    {
        agent.finishClientInvoke(flds, null, correlationEntry, ex);
    }

    public static void finishClientInvoke(Object res, Object coloring,
        Throwable ex)
    {
        // A null flds plus the static type of res selects the matching four-argument overload, so
        // an int stays on the int path and is then dropped.
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(boolean res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(byte res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(short res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(char res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(int res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(long res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(float res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(double res, Object coloring,
        Throwable ex)
    {
        finishClientInvoke(null, res, coloring, ex);
    }

    public static void finishClientInvoke(ISnippetFields flds, Object res,
        Object coloring)
    {
        // Three-argument forms with flds report success by passing a null exception.
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, double res,
        Object coloring)
    {
        // Each primitive three-argument form likewise resolves to its own primitive four-argument
        // overload, whose result is then dropped.
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, float res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, long res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, int res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, short res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, byte res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, boolean res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(ISnippetFields flds, char res,
        Object coloring)
    {
        finishClientInvoke(flds, res, coloring, null);
    }

    public static void finishClientInvoke(Object res, Object coloring)
    {
        // With neither flds nor exception given, both are null on the hub call.
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(double res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(float res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(long res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(int res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(short res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(byte res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(boolean res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(char res, Object coloring)
    {
        finishClientInvoke(null, res, coloring, null);
    }

    public static void finishClientInvoke(Throwable ex, Object coloring)
    {
        // Failure path: the result is null, and only the exception and coloring are passed.
        finishClientInvoke(null, null, coloring, ex);
    }

    public static Object serverBefore(Location loc_info)
    {
        // The agent's four-argument serverBefore takes combinedColor, location, method and params
        // in that order; this form supplies only the location.
        return agent.serverBefore(null, loc_info, null, null);
    }

    public static Object serverBefore(byte[] rangerIPAddress,
        Location loc_info)
    {
        // The byte[] form goes to a separate two-argument agent method, and its shape is what
        // SERVER_BEFORE_SIG describes.
        return agent.serverBefore(rangerIPAddress, loc_info);
    }

    public static Object serverBefore(String combinedColor,
        Location loc_info )
    {
        return agent.serverBefore(combinedColor, loc_info, null, null);
    }

    public static Object serverBefore(String method_protected, String combinedColor,
        Location loc_info)
    {
        // The caller passes the method first and then the color; the agent call reorders them to
        // color, location, method.
        return agent.serverBefore(combinedColor, loc_info, method_protected, null);
    }

    public static Object serverBefore(String method_protected, IMethodSignature params,
        String combinedColor, Location loc_info)
    {
        // Two overloads with a method signature exist so callers may pass params before or after
        // the color; each reaches the same agent call.
        return agent.serverBefore(combinedColor, loc_info, method_protected, params);
    }

    public static Object serverBefore(String method_protected, String combinedColor,
        IMethodSignature params, Location loc_info)
    {
        return agent.serverBefore(combinedColor, loc_info, method_protected, params);
    }


    public static void serverAfter(Object serverFrame)
    {
        // Omitted snippet fields and the third agent argument are passed as null.
        agent.serverAfter(serverFrame, null, null);
    }

    public static void serverAfter(Object serverFrame,
        ISnippetFields flds)
    {
        agent.serverAfter(serverFrame, flds, null);
    }

    public static void checkWLTrace(Object trace_id)
    {
        // The flag is sticky: it turns true the first time a non-null trace id arrives, and no
        // later call clears it; for example, null, then "t1", then null leaves it true.
        wlTraceActive = wlTraceActive || (trace_id != null);
    }

    ////////////////////////////////////////////////////
    // constants
    public static final String PUSH_HTTP_CONTEXT =  "pushHttpContext";
    public static final String POP_HTTP_CONTEXT = "popHttpContext";
    public static final String POP_HTTP_CONTEXT_SIG = "(Lcom/melsaro/opal/capture/proxy/Location;)V";

    public static final String BEGIN_CLIENT = "beginClientInvoke";
    /**
     * Return descriptor shared by every beginClientInvoke overload.
     */
    public static final String BEGIN_CLIENT_RETURN = "Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";
    public static final String FINISH_CLIENT = "finishClientInvoke";
    /**
     * Matches the one-argument finishClientInvoke(Object), not the primitive overloads.
     */
    public static final String FINISH_CLIENT_SIG = "(Ljava/lang/Object;)V";
    public static final String GET_COLOR = "getCurrentColor";

    public static final String SERVER_BEFORE = "serverBefore";
    /**
     * Matches serverBefore(byte[], Location) only; the String-based overloads have other
     * descriptors.
     */
    public static final String SERVER_BEFORE_SIG = "([BLcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";

    public static final String SERVER_AFTER = "serverAfter";
    /**
     * Matches the one-argument serverAfter(Object).
     */
    public static final String SERVER_AFTER_SIG = "(Ljava/lang/Object;)V";

    /**
     * Matches beginClientInvoke(String, Location), the form that defaults to RMI coloring.
     */
    public static final String BEGIN_CLIENT_SIG =
    "(Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;)Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";

    public static final String CHECK_WL_TRACE = "checkWLTrace";
    public static final String CHECK_WL_TRACE_SIG = "(Ljava/lang/Object;)V";
    /**
     * Names the field below, so renaming wlTraceActive requires changing this constant too.
     */
    public static final String WL_TRACE_ACTIVE_FIELD = "wlTraceActive";

    /**
     * Volatile, so once checkWLTrace sets it, readers in other threads see the new value.
     */
    public static volatile boolean wlTraceActive = false;

    public static String getTargetFromUri(String connectString)
    {
        // Forwards the connect string unchanged; the agent derives the target.
        return agent.getTargetFromUri(connectString);
    }

    /**
     * Package-private, unlike the other forwarding methods.
     */
    static String getDefaultWsOperationName()
    {
        return agent.getDefaultWsOperationName();
    }
}
