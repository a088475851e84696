package com.melsaro.opal.capture;

import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.inst.CaptureLocation;
import com.melsaro.opal.capture.proxy.IMethodCapture;
import com.melsaro.opal.capture.proxy.IThreadLocalContext;
import com.melsaro.opal.capture.proxy.Location;

import com.melsaro.diagnostics.common.data.FragmentLocalStorage;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@code methodCapture} object of the capture module. Woven methods call it on entry and exit
 * through {@code MethodCaptureProxy}; it times each call and keeps the timings of every method,
 * and of every place in the call tree of the woven calls.
 * When the capture module sends events, the outermost call of a thread is sent as a fragment
 * (named after its method) holding the method events of the calls inside it.
 */
public class MethodCapture implements IMethodCapture {

    private static final CaptureEventStream EVENTS = StandardImplCaptureEventStream.INSTANCE;
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final CaptureModule module;
    private final ObjectContext objectContext;
    private final AtomicInteger nextEventInstance = new AtomicInteger(1);

    private final ConcurrentHashMap<CaptureLocation, MethodTimings> timings = new ConcurrentHashMap<CaptureLocation, MethodTimings>();
    /** The call tree: the outermost woven calls of the threads, each with the woven calls inside it. */
    private final ConcurrentHashMap<CaptureLocation, MethodTimings> callTree = new ConcurrentHashMap<CaptureLocation, MethodTimings>();

    /** The calls in progress on each thread, outermost first. */
    private final ThreadLocal<List<Invocation>> callStack = new ThreadLocal<List<Invocation>>() {
        @Override
        protected List<Invocation> initialValue() {
            return new ArrayList<Invocation>();
        }
    };

    private volatile boolean applicationDiscovered;

    public MethodCapture(CaptureModule module, ObjectContext objectContext) {
        this.module = module;
        this.objectContext = objectContext;
    }

    public Object beforeInvocation(IMethodSignature methodSig, Object instance, String methodDesc, Location location) {
        if (!(location instanceof CaptureLocation) || !location.isCaptureActive()
                || !module.isCaptureEnabled(IUTListener.BEFORE_INVOCATION)) {
            return null;
        }
        module.fireUTEvent(IUTListener.BEFORE_INVOCATION);
        List<Invocation> stack = callStack.get();
        Invocation invocation = new Invocation((CaptureLocation) location, stack.size(), System.nanoTime());
        invocation.sql = objectContext.executionStarted(invocation.location, instance, methodDesc, invocation.depth);
        invocation.node = getTimings(stack.isEmpty() ? callTree : stack.get(stack.size() - 1).node.callees, invocation.location);
        stack.add(invocation);
        CaptureEventSender sender = module.getEventSender();
        if (sender != null) {
            sendStart(sender, invocation);
        }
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
        if (!stack.isEmpty()) {
            // the caller's own time leaves this call out
            stack.get(stack.size() - 1).calleeNanos += elapsed;
        }
        if (invocation.sql != null) {
            objectContext.executionEnded(invocation.sql, elapsed, thrownError != null);
        }
        long ownNanos = elapsed - invocation.calleeNanos;
        getTimings(timings, invocation.location).record(elapsed, ownNanos, thrownError != null);
        invocation.node.record(elapsed, ownNanos, thrownError != null);
        if (invocation.depth == 0) {
            long endMicros = System.currentTimeMillis() * 1000L;
            invocation.node.recordSlowCall(endMicros - elapsed / 1000L, endMicros, thrownError);
        }
        module.fireUTEvent(IUTListener.AFTER_INVOCATION);
        CaptureEventSender sender = module.getEventSender();
        if (sender != null) {
            sendEnd(sender, invocation, thrownError);
        }
    }

    private void sendStart(CaptureEventSender sender, Invocation invocation) {
        int threadId = (int) Thread.currentThread().getId();
        long micros = System.currentTimeMillis() * 1000L;
        long cpuNanos = THREADS.getCurrentThreadCpuTime();
        if (invocation.depth == 0) {
            CaptureLocation location = invocation.location;
            invocation.fragmentToken = module.getSymbolTable().getToken(location.getClassName() + "." + location.getMethodName());
            IHttpFragmentStartEvent fragment = EVENTS.newIHttpFragmentStartEvent();
            fragment.initICaptureEvent(0);
            fragment.initIThreadedEvent(threadId, 0, micros, cpuNanos);
            fragment.initIFragmentEvent(0L);
            fragment.initIFragmentStartEvent(-1, -1, 0, -1, -1, -1, -1, 0, invocation.fragmentToken, -1, "", "");
            sender.send(fragment);
        }
        invocation.eventInstance = nextEventInstance.getAndIncrement();
        IMethodStartEvent start = EVENTS.newIMethodStartEvent();
        start.initICaptureEvent(invocation.location.id);
        start.initIThreadedEvent(threadId, invocation.depth + 1, micros, cpuNanos);
        start.initIMethodEvent(0L);
        start.initIMethodStartEvent(invocation.eventInstance, -1);
        sender.send(start);
    }

    private void sendEnd(CaptureEventSender sender, Invocation invocation, Throwable thrownError) {
        int threadId = (int) Thread.currentThread().getId();
        long micros = System.currentTimeMillis() * 1000L;
        long cpuNanos = THREADS.getCurrentThreadCpuTime();
        IMethodEndEvent end = EVENTS.newIMethodEndEvent();
        end.initICaptureEvent(invocation.location.id);
        end.initIThreadedEvent(threadId, invocation.depth + 1, micros, cpuNanos);
        end.initIMethodEvent(0L);
        if (thrownError == null) {
            end.initIMethodEndEvent(invocation.eventInstance, (byte) 0);
        } else {
            end.initIMethodEndEvent(invocation.eventInstance, IMethodEndEvent.FLAGS_EXCEPTION_THROWN,
                    thrownError.getClass().getName(), null, thrownError.getMessage());
        }
        sender.send(end);
        if (invocation.depth == 0) {
            int status = (thrownError == null) ? 200 : 500;
            // the aggregator takes a fragment's status from the fragment value HTTP_status_code
            IFragmentAttributeEvent statusValue = EVENTS.newIFragmentAttributeEvent();
            statusValue.initICaptureEvent(0);
            statusValue.initIFragmentAttributeEvent(0L, threadId, FragmentLocalStorage.HTTP_RESPONSE_CODE, String.valueOf(status));
            sender.send(statusValue);
            IHttpFragmentEndEvent fragment = EVENTS.newIHttpFragmentEndEvent();
            fragment.initICaptureEvent(0);
            fragment.initIThreadedEvent(threadId, 0, micros, cpuNanos);
            fragment.initIFragmentEvent(0L);
            fragment.initIFragmentEndEvent(status, thrownError == null ? "OK" : thrownError.toString(),
                    invocation.fragmentToken);
            sender.send(fragment);
        }
    }

    private static MethodTimings getTimings(ConcurrentHashMap<CaptureLocation, MethodTimings> map, CaptureLocation location) {
        MethodTimings t = map.get(location);
        if (t == null) {
            MethodTimings created = new MethodTimings(location);
            t = map.putIfAbsent(location, created);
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
     * The call tree: the timings of the outermost woven calls of the threads, whose callees are
     * the woven calls made inside them.
     */
    public List<MethodTimings> getCallTree() {
        return new ArrayList<MethodTimings>(callTree.values());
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
        int eventInstance;
        int fragmentToken;
        /** The SQL the call is also timed by, or null. */
        String sql;
        /** The call's node of the call tree. */
        MethodTimings node;
        /** Time of the woven calls made inside this one (nanoseconds). */
        long calleeNanos;

        Invocation(CaptureLocation location, int depth, long startNanos) {
            this.location = location;
            this.depth = depth;
            this.startNanos = startNanos;
        }
    }
}
