/*
 * Forwards RMI capture calls to an IRMICapture agent that the static initializer obtains from the
 * capture module, and resolves the xinvoke method of IPfmtRemoteObject once for shared use. The
 * name and descriptor constants describe the three static entry points, so each descriptor must
 * stay in step with its method's parameters.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class RMICaptureProxy extends AnyProxy
{
    public static final Method XINVOKE_METHOD;
    public static final String XINVOKE_METHOD_FIELD_NAME = "XINVOKE_METHOD";

    private static IRMICapture agent;

    static
    {
        // If acquisition fails, the error is only logged and agent is left null for the forwarding
        // methods below.
        acquireImplementation();

        try
        {
            XINVOKE_METHOD = IPfmtRemoteObject.class.getMethod(
                "xinvoke", IPfmtRemoteObject.XINVOKE_ARG_TYPES);
        }
        catch(NoSuchMethodException nsme)
        {
            // Rethrown as an Error so class initialization fails instead of leaving the final
            // field unassigned.
            throw new NoSuchMethodError(
                "No method xinvoke in IPfmtRemoteObject");
        }
    }

    private static boolean captureAgentChanged = false;

    /**
     * Acquire the capture pipeline object used by this proxy
     */
    private static synchronized void acquireImplementation()
    {
        try
        {
            agent = (IRMICapture)getModuleObject("capture", "rmiCapture");
            captureAgentChanged = false;
        }
        catch(Throwable t)
        {
            JavaProbe.getLog("capture.proxy").severe(
                "Error acquiring proxy implementation", t);
        }
    }

    public static void serverStaticInit(Class classToStaticInit)
    {
        agent.serverStaticInit(classToStaticInit);
    }

    public static Object serverInvoke(Object orgIn, long proxyHash,
        byte[] encodedColor, Object[] params, Location location)
        throws RemoteException
    {
        return agent.serverInvoke(orgIn, proxyHash, encodedColor, params, location);
    }

    public static Object proxyRemote(Remote remote, Location location)
    {
        return agent.proxyRemote(remote, location);
    }
    
    public static final String SERVER_INIT = "serverStaticInit";
    public static final String SERVER_INIT_SIG =
        "(Ljava/lang/Class;)V";

    public static final String SERVER_INVOKE = "serverInvoke";
    /**
     * Encodes serverInvoke's parameters in order (Object, long, byte[], Object[] and Location),
     * returning Object.
     */
    public static final String SERVER_INVOKE_SIG =
        "(Ljava/lang/Object;J[B[Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";

    public static final String PROXY_REMOTE = "proxyRemote";
    public static final String PROXY_REMOTE_SIG =
        "(Ljava/rmi/Remote;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";

}
