/*
 * Immutable serializable snapshot of a probe's status: a count of dropped events and a trial-mode
 * flag, both fixed at construction.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;

/**
 * Contains current status of the Probe.
 */
public class ProbeStatus implements Serializable {
    public final long numDroppedEvents;
    public final boolean acTrialMode;

    public ProbeStatus( long numDroppedEvents, boolean acTrial ) {
        this.numDroppedEvents = numDroppedEvents;
        this.acTrialMode = acTrial;
    }
}
