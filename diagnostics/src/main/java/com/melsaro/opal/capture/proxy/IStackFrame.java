/*
 * Declares a single query for whether an application has been discovered.
 */
package com.melsaro.opal.capture.proxy;

public interface IStackFrame {
    public boolean applicationDiscovered();
}
