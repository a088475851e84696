/*
 * Accumulates, per named layer, the time that falls in each of a fixed number of equal periods
 * forming a sliding window in microseconds. A Layer records start times with enterLayer, and
 * exitLayer splits the span up to an end time across the periods it overlaps. All layers share the
 * ring position and the window start, so a late end time slides the window and zeroes the reused
 * slots in every layer, while ends older than the window are dropped.
 */
package com.melsaro.diagnostics.common.io.profiler;

import cern.colt.list.LongArrayList;

import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps track of per-layer cumulative times
 * over some number of short time periods.
 */
public class LayersTrend implements Serializable {

    private static final long serialVersionUID = 2532361293515605303L;
    /**
     * These flags are static, so they are shared by every instance and not serialized; each
     * warning kind is logged at most once.
     */
    private static boolean tooSlowLogged = false,
                           droppedEnterLogged = false,
                           funnyTimesLogged = false;

    private final int numBuckets;
    private final long microsPerBucket;

    /**
     * Defaults to 6 periods of 10 seconds each.
     */
    public LayersTrend() {
        this(6, 10000000L);
    }

    /**
     * A zero count or period makes later bucket lookups throw ArithmeticException, because both
     * are used as divisors.
     */
    public LayersTrend(int numberOfPeriods, long microsPerPeriod) {
        numBuckets = numberOfPeriods;
        microsPerBucket = microsPerPeriod;
    }

    public int getNumberOfPeriods() {
        return numBuckets;
    }

    public long getStartTimeOfPeriod(int period) {
        return oldestBucketStartTime + period * microsPerBucket;
    }

    public long getMicrosPerPeriod() {
        return microsPerBucket;
    }

    public Iterator getLayers() {
        return byName.values().iterator();
    }

    /**
     * Per-layer bucket times and the start times of entries not yet exited.
     */
    public class Layer implements Serializable {
        private static final long serialVersionUID = -7337271225841987343L;
        public final String name;
        /** Accumulated time per bucket; buckets are used circularly starting at oldestBucket. */
        long[] bucketTimes;
        /** Start times of entered layers that have not been exited yet. */
        LongArrayList activeStartTimes = new LongArrayList(20);

        /**
         * The array is sized from the enclosing LayersTrend's numBuckets; as an inner class, each
         * Layer holds a reference to that instance, which is serialized with it.
         */
        Layer(String name) {
            this.name = LayerData.removeRenameToken(name);
            bucketTimes = new long[numBuckets];
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(name);
            buf.append("  ");
            for (long bucketTime : bucketTimes) {
                buf.append(bucketTime);
                buf.append(" ");
            }
            return buf.toString();
        }

        public int getNumberOfActivePeriods() {
            return activeStartTimes.size();
        }

        public void enterLayer(long startTimeMicros) {
            activeStartTimes.add(startTimeMicros);
        }

        public void dropEnter(long startTimeMicros) {
            int last = activeStartTimes.size() - 1;
            // This is a fast path for last-in, first-out exits; when called from exitLayer the
            // list is non-empty here, because contains has already found the value.
            if(activeStartTimes.getQuick(last) == startTimeMicros) {
                activeStartTimes.remove(last);
                return;
            }
            activeStartTimes.delete(startTimeMicros);
            // delete removes the first equal value if present; an unchanged size means the value
            // was never entered.
            if(!droppedEnterLogged && last == activeStartTimes.size() - 1) {
                droppedEnterLogged = true;
                LoggerManager.warning(LayersTrend.class, "Missing enter for " + startTimeMicros);
            }
        }

        public long getValueAtTime(long periodStartTime) {
            // This lookup does not slide the window; -1 means the time is before the window start,
            // or at or past its end.
            int bucket = getBucketContainingTime(periodStartTime);
            if(bucket < 0)
                return -1L;
            return bucketTimes[bucket];
        }

        public long getValueInPeriod(int period) {
            if(period < 0 || period >= numBuckets)
                throw new IllegalArgumentException("Period " + period + " outside range 0.." +
                                                   numBuckets);
            return bucketTimes[getBucketForPeriod(period)];
        }

        public void exitLayer(long originalStartTime, long endTime) {
            if(!activeStartTimes.contains(originalStartTime)) {
                LoggerManager.warning(LayersTrend.class,
                    "LayersTrend missing start: " + originalStartTime);
                return;
            }
            // This call may first slide the window for all layers, so the clamping below uses the
            // updated oldestBucketStartTime.
            int period = getOrCreatePeriod(endTime);
            if(period < 0) {
                /* Drop the entry if it is too old to fit in a bucket */
                dropEnter(originalStartTime);
                if(!tooSlowLogged) {
                    tooSlowLogged = true;
                    LoggerManager.warning(LayersTrend.class,
                        "LayersTrend incoming data is out-of-sync enough that " +
                        "at least one entry was updated after expiration.");
                }
                return;
            }
            long periodStartTime = getStartTimeOfPeriod(period);
            long effectiveStartTime = Math.max(originalStartTime, oldestBucketStartTime);
            int bucket = getBucketForPeriod(period);
            long inc;

            // Here the span crosses period boundaries: the end period gets endTime minus its
            // start, each earlier full period gets microsPerBucket, and the period holding the
            // effective start gets the rest. With 10 per period, window start 0 at slot 0, start
            // 13 and end 37: slot 3 gets 7, slot 2 gets 10, and slot 1 gets 10+10-13 = 7, for a
            // total of 24.
            if(periodStartTime > effectiveStartTime) {
                inc = endTime - periodStartTime;
                if(!funnyTimesLogged && inc < 0) {
                    funnyTimesLogged = true;
                    LoggerManager.warning(LayersTrend.class,
                        "Found negative layertime (frontperiod): " + inc + "!");
                }

                bucketTimes[bucket] += inc;
    
                for(;;) {
                    // Steps back one slot circularly; the loop stops within numBuckets steps,
                    // since effectiveStartTime is never before the oldest period's start.
                    bucket = (bucket + numBuckets - 1) % numBuckets;
                    periodStartTime -= microsPerBucket;
                    if(periodStartTime <= effectiveStartTime) {
                        inc = microsPerBucket + periodStartTime - effectiveStartTime;
                        if(!funnyTimesLogged && inc <= 0) {
                            funnyTimesLogged = true;
                            LoggerManager.warning(LayersTrend.class,
                                "Found negative layertime (backperiod): " + inc + "!");
                        }
                        bucketTimes[bucket] += microsPerBucket + periodStartTime - effectiveStartTime;
                        break;
                    }
                    bucketTimes[bucket] += microsPerBucket;
                }
            }
            else {
                // Start and end share one period, so the whole span goes to that bucket; start 32
                // and end 37 add 5.
                inc = endTime - effectiveStartTime;
                if(!funnyTimesLogged && inc < 0) {
                    funnyTimesLogged = true;
                    LoggerManager.warning(LayersTrend.class,
                        "Found negative layertime: " + inc + "!");
                }

                bucketTimes[bucket] += inc;
            }
            // Removes one copy of the start time, so a further exit for it fails the contains
            // check unless it was entered twice.
            dropEnter(originalStartTime);
        }

        public void collapseActiveTimes(long until) {
        }
    }

    final HashMap<String, Layer> byName = new HashMap<String, Layer>();
    /**
     * Slot of the oldest period; period p lives in slot (oldestBucket + p) % numBuckets.
     */
    int oldestBucket = 0;
    /**
     * Start of period 0 in microseconds; from 0, the first end time beyond the initial window
     * clears every slot and jumps the window forward.
     */
    long oldestBucketStartTime = 0;

    /**
     * Grab the (possibly new) Layer interface by name.
     * @param name May be null.
     */
    public Layer getLayer(String name) {
        // null and the empty string share one Layer; the map key is the name as given, not the
        // transformed Layer.name.
        if(name == null)
            name = "";
        Layer l = byName.get(name);
        if(l != null)
            return l;
        l = new Layer(name);
        byName.put(name, l);
        return l;
    }

    /** Returns -1 if the time is outside the range covered by the buckets. */
    private int getBucketContainingTime(long time) {
        long offset = time - oldestBucketStartTime;
        if(offset < 0)
            return -1;
        long period = offset / microsPerBucket;
        if(period >= numBuckets)
            return -1;
        return getBucketForPeriod(period);
    }

    private int getBucketForPeriod(long period) {
        return (oldestBucket + (int) period) % numBuckets;
    }

    /** Returns -1 if the time is too-old to be included in a bucket. */
    private int getOrCreatePeriod(long time) {
        long offset = time - oldestBucketStartTime;
        if(offset < 0)
            return -1;
        long period = offset / microsPerBucket;
        // Slides the window so the time lands in the newest period. With 6 slots of 10, start 0,
        // oldestBucket 0 and time 75: period is 7 and movement is 2, so slots 0 and 1 are zeroed
        // in every layer, oldestBucket becomes 2, the start becomes 20, and period 5 maps to slot
        // 1, covering 70 to 80.
        if(period >= numBuckets) {
            // Capped at numBuckets so that a large jump clears each slot once, while the start
            // still advances by the full number of periods.
            int movement = (int) Math.min(period + 1 - numBuckets, numBuckets);
            for (Layer l : byName.values()) {
                for (int i = 0; i < movement; i++) {
                    int bucketToClear = (oldestBucket + i) % numBuckets;
                    l.bucketTimes[bucketToClear] = 0;
                }
            }
            oldestBucket = (oldestBucket + movement) % numBuckets;
            oldestBucketStartTime += (period + 1 - numBuckets) * microsPerBucket;
            period = numBuckets - 1;
        }
        return (int) period;
    }

    @Override
    public String toString(){
        return "LayersTrend [microsPerBucket:" + microsPerBucket + "]:" + byName;
    }

}
