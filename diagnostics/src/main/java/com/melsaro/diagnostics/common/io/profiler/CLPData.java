/*
 * Holds samples describing collection instances: addSample wraps its arguments in an immutable
 * Sample and appends it to one list, which clear empties and which is also emptied when reporting
 * is switched off. The list methods synchronize on this instance; the instrumented flag is fixed
 * at construction, and the reporting flag starts false.
 */
package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CLPData implements Serializable {
    
    private static final long serialVersionUID = 3810466265535159602L;
    
    private boolean reportingEnabled = false;
    private boolean clpInstrumented;
    private List<Sample> sampleList = new ArrayList<Sample>();

    public CLPData() {
        // The no-argument form marks the data as not instrumented.
        this(false);
    }
    
    public CLPData(boolean instrumented) {
        this.clpInstrumented = instrumented;
    }
    
    /**
     * Synchronized on this instance, as addSample and getSamples are, so list changes from
     * different threads do not interleave.
     */
    public synchronized void clear() {
        sampleList.clear();
    }
    public String toString() {
        return super.toString() +
            " -> " + sampleList.size() + 
            " samples. instrumented? " + clpInstrumented + 
            ", reportingEnabled? " + reportingEnabled;
    }
    
    /**
     * Appends whether or not reporting is enabled; the reporting flag is not checked here.
     */
    public synchronized void addSample(long timestamp,
        int id,
        long allocationTime,
        String collectionClass,
        String containedClass,
        String stacktrace,
        long maxSizeTimestamp,
        int maxSize,
        int size,
        double growthRate) {
        Sample sample = new Sample(timestamp, 
            id, 
            allocationTime,
            collectionClass,
            containedClass,
            stacktrace,
            maxSizeTimestamp,
            maxSize,
            size,
            growthRate);
        sampleList.add(sample);
    }
    
    /**
     * Returns the backing list itself rather than a copy, so later addSample or clear calls change
     * what the caller holds.
     */
    public synchronized List<Sample> getSamples() {
        return sampleList;
    }
    
    public boolean isReportingEnabled() {
        return reportingEnabled;
    }
    
    public boolean isInstrumented() {
        return clpInstrumented;
    }
    
    /**
     * Turning reporting off discards every sample held so far; turning it on keeps existing
     * samples.
     */
    public void setReportingEnabled(boolean b) {
        this.reportingEnabled = b;
        if (!reportingEnabled) {
            clear();
        }
    }
    
    /**
     * Each field is final and set once from the constructor; the size argument is stored as
     * lastSize and the id argument as instanceId.
     */
    public static class Sample implements Serializable {
        private static final long serialVersionUID = 281354470304621157L;
        public final long timestamp;
        public final int instanceId;
        public final long allocationTimestamp;
        public final String collectionClass;
        public final String containedClass;
        public final String stackTrace;
        public final long maxSizeTimestamp;
        public final int maxSize;
        public final int lastSize;
        public final double growthRate;

        public Sample(long timestamp,
            int id,
            long allocationTime,
            String collectionClass,
            String containedClass,
            String stacktrace,
            long maxSizeTimestamp,
            int maxSize,
            int size,
            double growthRate) {
            this.timestamp = timestamp;
            this.instanceId = id;
            this.allocationTimestamp = allocationTime;
            this.collectionClass = collectionClass;
            this.containedClass = containedClass;
            this.stackTrace = stacktrace;
            this.maxSizeTimestamp = maxSizeTimestamp;
            this.maxSize = maxSize;
            this.lastSize = size;
            this.growthRate = growthRate;
        }
    }

}
