/*
 * Caps callers at a fixed number of hits per time window by counting calls in the current window.
 * A caller that goes over the cap sleeps for one window length.
 */
package com.melsaro.diagnostics.common.util;

public class MaxThroughput {
    final long TIME_PERIOD;
    final long MAX_HITS;
    long currentCount = 0;
    long currentTimePeriod = 0;

    public MaxThroughput(long maxHits, long perTime){
        TIME_PERIOD = perTime;
        MAX_HITS = maxHits;
    }
    
    /**
     * Simply throttle, or govern, the caller.
     */
    public boolean govern() {
        // Window index: with perTime 1000, times from 5000 to 5999 ms all map to 5, so a new index
        // starts a fresh count.
        long now = System.currentTimeMillis() / TIME_PERIOD;
        boolean sleep = false;
        synchronized(this){
            if (currentTimePeriod == now){
                if (++currentCount > MAX_HITS) {
                    // Only after we've updated the global counters do we sleep...
                    sleep = true;
                }
            }
            else {
                currentTimePeriod = now;
                currentCount = 1;
            }
        }
        // Sleeping happens outside the lock so other callers are not held up. The method returns
        // true only when this caller was slowed.
        if (sleep){
            sleep();
        }
        return sleep;
    }
    
    public void sleep(){
        try {
            Thread.sleep(TIME_PERIOD);
        }
        catch (InterruptedException e) {
        }
    }
}
