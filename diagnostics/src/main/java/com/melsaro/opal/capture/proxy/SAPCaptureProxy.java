package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

/** The class providing the proxy logic for the SAP capture module.
*/
public class SAPCaptureProxy extends AnyProxy
{
    private static ISAPCapture sapAgent;
    private static IRemoteCapture remoteAgent;
    
    static
    {
        acquireImplementation();
    }

    /**
     * Both agents are fetched in one try block. If the SAP lookup fails, the remote agent is never
     * fetched and both stay null.
     */
    private static synchronized void acquireImplementation()
    {
        try
        {
            sapAgent = (ISAPCapture)getModuleObject(
                "capture", "sapCapture");
            remoteAgent = (IRemoteCapture)getModuleObject(
                    "capture", "remoteCapture");
        }
        catch(Throwable t)
        {
            JavaProbe.getLog("capture.proxy").severe(
                "Error acquiring proxy implementation", t);
        }
    }
    
    /** entry point into the SAP R/3 capture logic that generates a
    homogeneous TID
    */
    public static String generateHomogeneousTID(String tid)
    {
        return sapAgent.generateHomogeneousTID(tid);
    }
    
    /**
     * Client begin for SAP R/3. The tid goes in as the method name, with SAP coloring and no
     * parameters or ors.
     */
    public static ICorrelationColor beginClientInvoke(String tid,
        Location loc)
    {
        return remoteAgent.beginClientInvoke(tid, null, null, loc, 
            RemoteCaptureProxy.SAP_R3_COLORING);
    }

    
    /** The name, return type, and descriptor of the static entry point into
    the capture logic that takes care of client-side logic.
    */
    public static final String BEGIN_CLIENT = "beginClientInvoke";
    /**
     * This must match the beginClientInvoke(String, Location) descriptor above. Callers rely on it
     * to reach that method from bytecode.
     */
    public static final String BEGIN_CLIENT_RETURN = "Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";
    public static final String BEGIN_CLIENT_SIG =
        "(Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;)Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";
    /**
    The name and descriptor of the static entry point that generates a
    homogeneous TID.
    */
    public static final String GENERATE_HOMOGENEOUS_TID = "generateHomogeneousTID";
    public static final String GENERATE_HOMOGENEOUS_TID_SIG = "(Ljava/lang/String;)Ljava/lang/String;";
}
