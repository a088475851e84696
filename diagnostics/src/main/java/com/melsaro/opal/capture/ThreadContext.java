package com.melsaro.opal.capture;

import com.melsaro.opal.capture.proxy.IThreadContext;
import com.melsaro.opal.capture.proxy.IThreadLocalContext;
import com.melsaro.opal.capture.proxy.Location;

import java.util.HashMap;

/**
 * The {@code threadContext} object of the capture module: values kept per thread and for the
 * whole probe, and whether the thread runs inside a captured call.
 */
public class ThreadContext implements IThreadContext {

    private final HashMap probeContext = new HashMap();

    private final ThreadLocal<State> threadState = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private final MethodCapture methodCapture;

    public ThreadContext(MethodCapture methodCapture) {
        this.methodCapture = methodCapture;
    }

    public Object getThreadContextValue(String key) {
        HashMap map = threadState.get().values;
        return (map == null) ? null : map.get(key);
    }

    public Object getProbeContextValue(String key) {
        synchronized (probeContext) {
            return probeContext.get(key);
        }
    }

    public Object getAndRemoveThreadContextValue(String key) {
        HashMap map = threadState.get().values;
        return (map == null) ? null : map.remove(key);
    }

    public Object getAndRemoveProbeContextValue(String key) {
        synchronized (probeContext) {
            return probeContext.remove(key);
        }
    }

    public HashMap getThreadContextMap(boolean create) {
        State state = threadState.get();
        if (state.values == null && create) {
            state.values = new HashMap();
        }
        return state.values;
    }

    public HashMap getProbeContextMap(boolean create) {
        return probeContext;
    }

    public void parkFragment(Location location, Object transID) {
        threadState.get().parked = transID;
    }

    public void resumeFragment(Location location, Object transID) {
        threadState.get().parked = null;
    }

    public void disableDiagMonitoring() {
        threadState.get().monitoringDisabled = true;
    }

    public void cancelDiagMonitoringDisablement() {
        threadState.get().monitoringDisabled = false;
    }

    public boolean insideFragment() {
        return methodCapture.insideFragment();
    }

    public IThreadLocalContext getThreadLocalContext() {
        return threadState.get();
    }

    private class State implements IThreadLocalContext {
        HashMap values;
        Object parked;
        boolean monitoringDisabled;

        public boolean insideFragment() {
            return methodCapture.insideFragment();
        }
    }
}
