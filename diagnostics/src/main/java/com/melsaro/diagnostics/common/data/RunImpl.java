/*
 * Represents a test run with its id, source, two color percentages, start and end times, a
 * lifecycle state code and a set of probe names. Constructors assign every field and no method
 * shown reassigns them, so the state queries report the state given at construction. The probe set
 * is handed out directly, so callers change it in place.
 */
package com.melsaro.diagnostics.common.data;

import java.util.HashSet;
import java.util.Set;

public class RunImpl implements IRun {
    

    /**
     * State codes are spaced with gaps: CREATED 0, STARTING 10, STARTED 11, STOPPING 20, STOPPED
     * 21, DELETE_STOP 22, DELETING 30, DELETED 31. Compare against the constants rather than
     * assuming consecutive values.
     */
    public final static int CREATED = 0;
    public final static int STARTING = 10;
    public final static int STARTED = STARTING + 1;
    public final static int STOPPING = STARTED + 9;
    public final static int STOPPED = STOPPING + 1;
    public final static int DELETE_STOP = STOPPED + 1;
    public final static int DELETING = DELETE_STOP + 8;
    public final static int DELETED = DELETING + 1;
    /**
     * Marks a start or end time that has not been set.
     */
    public final static long UNDEFINED_TIME = -1;

    protected String runID;
    protected String source;
    protected int serverRequestColorPercent;
    protected int vuserColorPercent;
    protected long endTime = UNDEFINED_TIME;
    protected long startTime = UNDEFINED_TIME;
    protected Set<String> probesInRun;
    protected int state = CREATED;

    protected RunImpl(String runID, String source, int serverRequestColorPercent,
                      int vuserColorPercent, long startTime) {
        // A run built this way has no end time yet and starts in CREATED.
        this(runID, source, serverRequestColorPercent,vuserColorPercent, startTime, UNDEFINED_TIME, CREATED);
    }

    public RunImpl(String runID, String source, int serverRequestColorPercent, int vuserColorPercent,
                   long startTime, long endTime, int state) {
        this.runID = runID;
        this.source = source;
        this.serverRequestColorPercent = serverRequestColorPercent;
        this.vuserColorPercent = vuserColorPercent;
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
        // Each run gets its own empty HashSet, whichever constructor is used.
        this.probesInRun = new HashSet<String>();
    }

    /**
     * Copies the scalar values and state from another run, while the probe set starts empty
     * instead of being copied.
     */
    public RunImpl(IRun original) {
        this(original.getRunID(), original.getSource(), original.getServerRequestColorPercent(),
                original.getVUserColorPercent(), original.getStartTime(),  original.getEndTime(),
                original.getState());
    }

    public String getRunID() {
        return runID;
    }

    public String getSource() {
        return source;
    }

    public int getServerRequestColorPercent() {
        return serverRequestColorPercent;
    }

    public int getVUserColorPercent() {
        return vuserColorPercent;
    }

    public Set<String> getProbesInRun() {
        return probesInRun;
    }

    public synchronized boolean isStarting() {
        return state == STARTING;
    }

    public synchronized boolean isStarted() {
        return state == STARTED;
    }

    public synchronized boolean isStopping() {
        return state == STOPPING;
    }
    
    public synchronized boolean isStopped() {
        return state == STOPPED;
    }

    public long getStartTime() {
        return startTime;
    }

    public synchronized long getEndTime() {
        return endTime;
    }

    public int getState() {
        return state;
    }

    public boolean isDeleted() {
        return (state == DELETED);
    }
}
