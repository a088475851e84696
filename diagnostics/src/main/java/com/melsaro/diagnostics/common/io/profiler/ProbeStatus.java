/*
 * Immutable serializable record of a dropped-event count and two long values named as start and
 * last-reset times; the no-argument constructor sets all three to zero.
 */
package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

public class ProbeStatus implements Serializable {

    private static final long serialVersionUID = -6162345803810968768L;

    public final long numDroppedEvents;
    public final long acStartTime;
    public final long acLastResetTime;
    /**
     * The initializer is a constant, so every instance reports false whichever constructor is
     * used.
     */
    public final boolean acTrialMode = false;

    public ProbeStatus() {
        this(0, 0, 0);
    }

    public ProbeStatus(long numDroppedEvents, long acStartTime, long acLastResetTime) {
        super();
        this.numDroppedEvents = numDroppedEvents;
        this.acStartTime = acStartTime;
        this.acLastResetTime = acLastResetTime;
    }
}
