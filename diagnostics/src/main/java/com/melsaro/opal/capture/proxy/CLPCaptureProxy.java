package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

/**
 * Static methods for calling CLP capture methods, in the direct instrumentation case.
 * Calls are forwarded to the {@link ICLPCapture} implementation obtained from the module loader.<p>
 *
 */

public class CLPCaptureProxy {
    // The running of the proxy is signalled by acquiring a capture implementation module.
    private static ICLPCapture captureAgent = null;
    /**
     * Set only when an implementation is found, so flagLeak never reaches a null captureAgent;
     * once true it is never reset.
     */
    private static boolean initialized = false;
    public static volatile int capturePeriod = 0;
    public static volatile int creationPeriod = 0;
    /**
     * Starts at the largest int value, which is effectively no threshold until another value is
     * assigned.
     */
    public static volatile int flagThreshold = Integer.MAX_VALUE;

    /**
     * Looks up the CLP capture implementation; leak flagging is enabled once it is found.
     */
    public static synchronized void acquireImplementation() {
        try {
            // Called again after a failed lookup, it simply retries; a later null result leaves an
            // earlier value of initialized unchanged.
            captureAgent = (ICLPCapture) AnyProxy.getModuleObject(ICLPCapture.class);
            if (captureAgent != null) {
                initialized = true;
            }
        } catch (Throwable t) {
            // Any failure, including a ClassCastException from the cast, is logged rather than
            // thrown, leaving the proxy inactive.
            JavaProbe.getLog("capture.proxy").severe("Error acquiring CLPCaptureAgent implementation", t);
        }
    }

    /**
     * Leak reporting is suppressed while this counter is non-zero.
     */
    private static volatile int reportingBlackout = 0;

    public static synchronized void blackoutBegin() {
        // Nesting is counted, so every begin needs a matching end; an extra end drives the counter
        // negative, which also suppresses reporting.
        reportingBlackout++;
    }

    public static synchronized void blackoutEnd() {
        reportingBlackout--;
    }

    /**
     * Signal a leak of the given object
     *
     * @param resource The leaked object.
     * @return true if the leak was passed on to the capture implementation
     */
    public static boolean flagLeak(Object resource) {
        // Reads both fields without locking; a blackout that begins during this check may still
        // let one leak report through.
        if (initialized && (reportingBlackout == 0)) {
            captureAgent.flagLeak(resource);
            return true;
        }
        return false;
    }

}
