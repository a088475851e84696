package com.melsaro.diagnostics.common.net.httpProxy.rserver;

/**
 * This interface defines functions to expose the internal state of a
 * complex runnable, which is updated as the code executes.
 */
public interface HasState {
    /**
     * Free-form string; this interface defines no fixed set of state values.
     */
    public void setCurrentState(String state);
}
