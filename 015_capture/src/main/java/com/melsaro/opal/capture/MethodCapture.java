package com.melsaro.opal.capture;

import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;
import com.melsaro.opal.capture.inst.CaptureLocation;
import com.melsaro.opal.capture.proxy.IMethodCapture;
import com.melsaro.opal.capture.proxy.IThreadLocalContext;
import com.melsaro.opal.capture.proxy.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code methodCapture} object of the capture module. Woven methods call it on entry and exit
 * through {@code MethodCaptureProxy}; it times each call and keeps the timings of every method.
 */
public class MethodCapture implements IMethodCapture {

    private final ConcurrentHashMap<CaptureLocation, MethodTimings> timings = new ConcurrentHashMap<CaptureLocation, MethodTimings>();

    /** The calls in progress on each thread, outermost first. */
    private final ThreadLocal<List<Invocation>> callStack = new ThreadLocal<List<Invocation>>() {
        @Override
        protected List<Invocation> initialValue() {
            return new ArrayList<Invocation>();
        }
    };

    private volatile boolean applicationDiscovered;

    public Object beforeInvocation(IMethodSignature methodSig, Object instance, String methodDesc, Location location) {
        if (!(location instanceof CaptureLocation) || !location.isCaptureActive()) {
            return null;
        }
        List<Invocation> stack = callStack.get();
        Invocation invocation = new Invocation((CaptureLocation) location, stack.size(), System.nanoTime());
        stack.add(invocation);
        return invocation;
    }

    public Object beforeInvocation(IMethodSignature methodSig, Object instance, String methodDesc, Location location,
                                   IThreadLocalContext context) {
        return beforeInvocation(methodSig, instance, methodDesc, location);
    }

    /**
     * Ends the call begun by {@link #beforeInvocation}. As {@code MethodCaptureProxy} passes it, the
     * second argument is the method's return value and the third the object beforeInvocation
     * returned.
     */
    public void afterInvocation(ISnippetFields tagField, Object returnValue, Object entry, Throwable thrownError) {
        if (!(entry instanceof Invocation)) {
            return;
        }
        Invocation invocation = (Invocation) entry;
        long elapsed = System.nanoTime() - invocation.startNanos;
        List<Invocation> stack = callStack.get();
        // calls left open below this one (their exits were not seen) are closed with it
        while (stack.size() > invocation.depth) {
            stack.remove(stack.size() - 1);
        }
        getTimings(invocation.location).record(elapsed, thrownError != null);
    }

    private MethodTimings getTimings(CaptureLocation location) {
        MethodTimings t = timings.get(location);
        if (t == null) {
            MethodTimings created = new MethodTimings(location);
            t = timings.putIfAbsent(location, created);
            if (t == null) {
                t = created;
            }
        }
        return t;
    }

    /**
     * The timings of every method called so far.
     */
    public List<MethodTimings> getMethodTimings() {
        return new ArrayList<MethodTimings>(timings.values());
    }

    /**
     * True while the current thread is inside a captured call.
     */
    public boolean insideFragment() {
        return !callStack.get().isEmpty();
    }

    public void discover(Location location, String leakyClass, String classHash) {
        applicationDiscovered = true;
    }

    public boolean applicationDiscovered() {
        return applicationDiscovered;
    }

    public void discover(String componentName, Location location) {
        applicationDiscovered = true;
    }

    public void exception(Location location, String componentName, String exceptedClass, String classHash) {
        JavaProbe.getLog(ILoggerDefines.CAPTURE_CAT).debug("Exception " + exceptedClass + " in " + componentName + " at " + location);
    }

    public void log(IThreadLocalContext context, Location location, String logger, String level, String message,
                    Throwable thrown, String snippetString) {
        JavaProbe.getLog(ILoggerDefines.CAPTURE_CAT).debug(logger + " " + level + ": " + message);
    }

    /**
     * One call in progress.
     */
    static final class Invocation {
        final CaptureLocation location;
        final int depth;
        final long startNanos;

        Invocation(CaptureLocation location, int depth, long startNanos) {
            this.location = location;
            this.depth = depth;
            this.startNanos = startNanos;
        }
    }
}
