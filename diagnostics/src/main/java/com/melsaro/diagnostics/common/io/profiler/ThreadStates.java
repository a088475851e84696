package com.melsaro.diagnostics.common.io.profiler;

/** Subtype of ThreadStates that keeps its own states array. */
class ThreadStates extends com.melsaro.diagnostics.common.data.ThreadStates {

    private static final long serialVersionUID = -3038173167114768540L;

    /**
     * Never assigned, so _states() always returns null.
     */
    private int[] states;

    @Override
    protected int[] _states() {
        return states;
    }

    public ThreadStates() {
        // The cast selects the int[] constructor of the superclass.
        super((int[])null);
    }
}
