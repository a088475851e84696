/*
 * Detects a listener method being re-entered within one chain of event notifications. A guard
 * built from an existing one shares that guard's set and sits one level deeper. eventFired records
 * this guard's entry in the shared set and throws if the same listener and method are already
 * there.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;

class CycleGuard<T> {
    private final CycleEntity<T> cycleEntity;
    private final ExceptionStackTraceFormatter.StackTrace stackTrace;
    private final LinkedHashSet<CycleEntity<T>> guard;

    CycleGuard(CycleGuard<T> existingCycleGuard, T listener, Method method,
            ExceptionStackTraceFormatter.StackTrace stackTrace) {
        int depth;
        if (existingCycleGuard == null) {
            guard = new LinkedHashSet<CycleEntity<T>>();
            depth = 0;
        } else {
            guard = existingCycleGuard.guard;
            depth = 1 + existingCycleGuard.cycleEntity.getDepth();
        }
        cycleEntity = new CycleEntity<T>(listener, method, depth);
        this.stackTrace = stackTrace;
    }

    void eventFired() {
        if (guard.contains(cycleEntity)) {
            // The message lists every entry recorded in the chain in insertion order, and the
            // saved stack trace, when present, becomes the cause.
            IllegalStateException ise = new IllegalStateException(cycleEntity.toString() + " seen twice:\n" + guard);
            if (stackTrace != null) {
                ise.initCause(stackTrace);
            }
            throw ise;
        }
        guard.add(cycleEntity);
    }
}
