/*
 * Static facade that forwards thread-context and probe-context operations to one IThreadContext
 * implementation, fetched from the module registry under "capture"/"threadContext". The static
 * initializer fetches it once when the class loads, and every public method delegates to that
 * shared instance. If the fetch throws, the error is logged and agent keeps its default null.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

import java.util.HashMap;

public class ThreadContextProxy extends AnyProxy
{
    /**
     * Reset to false each time an implementation is successfully acquired.
     */
    public static boolean contextAgentChanged = false;

    /**
     * Synchronized on the class, so concurrent acquisitions cannot interleave the agent assignment
     * with the flag reset.
     */
    private static synchronized void acquireImplementation()
    {
        try {
            agent = (IThreadContext)getModuleObject(
                    "capture", "threadContext"
            );
            // Reached only when both lookup and cast succeed, so a failed attempt leaves the flag
            // unchanged.
            contextAgentChanged = false;
        } catch (Throwable t) {
            // Catching Throwable, including a ClassCastException from the cast, keeps class
            // initialization itself from failing.
            JavaProbe.getLog("capture.proxy").severe(
                    "Error acquiring proxy implementation",
                    t
            );
        }
    }

    private static IThreadContext agent;
    static {
        acquireImplementation();
    }

    public static Object getThreadContextValue(String specialFieldName)
    {
        return agent.getThreadContextValue(specialFieldName);
    }

    public static Object getProbeContextValue(String specialFieldName)
    {
        return agent.getProbeContextValue(specialFieldName);
    }

    public static Object getAndRemoveThreadContextValue(String specialFieldName)
    {
        return agent.getAndRemoveThreadContextValue(specialFieldName);
    }

    public static Object getAndRemoveProbeContextValue(String specialFieldName)
    {
        return agent.getAndRemoveProbeContextValue(specialFieldName);
    }

    public static HashMap getThreadContextMap(boolean clear)
    {
        return agent.getThreadContextMap(clear);
    }

    public static HashMap getProbeContextMap(boolean clear)
    {
        return agent.getProbeContextMap(clear);
    }

    public static void parkFragment(Location loc, Object existingScope)
    {
        agent.parkFragment(loc, existingScope);
    }

    public static void resumeFragment(Location loc, Object newScope)
    {
        agent.resumeFragment(loc, newScope);
    }

    public static void disableDiagMonitoring()
    {
        agent.disableDiagMonitoring();
    }

    public static void cancelDiagMonitoringDisablement()
    {
        agent.cancelDiagMonitoringDisablement();
    }

    public static boolean insideFragment()
    {
        return agent.insideFragment();
    }

    public static IThreadLocalContext getThreadLocalContext()
    {
        return agent.getThreadLocalContext();
    }
}
