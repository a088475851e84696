package com.melsaro.diagnostics.common.util;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

/**
 * This implementation is just like the InfrequentEventScheduler except it uses
 * a PooledExecutor from the EDU.oswego.cs.dl.util.concurrent package to manage
 * the actual execution of the events.
 */
public class ConcurrentInfrequentEventScheduler extends InfrequentEventScheduler {
    /**
     * Worker threads run ConcurrentEvent dispatches; the scheduler loop itself only hands events
     * off.
     */
    final private PooledExecutor pool;
    private static final int DEFAULT_MAX_POOL_SIZE = 20;
    private static final long DEFAULT_THREAD_KEEPALIVE = 15000;

    private static final ConcurrentInfrequentEventScheduler sharedInstance = new ConcurrentInfrequentEventScheduler("shared ConcurrentInfrequentEventScheduler", Thread.NORM_PRIORITY, DEFAULT_MAX_POOL_SIZE);
    /**
     * Retrieves a singleton instance of the scheduler which is shared by all callers.
     * @return the shared scheduler instance
     */
    public static InfrequentEventScheduler getSharedInstance() { return sharedInstance; }

    /**
     * Creates a non-shared (dedicated) instance of the scheduler with the specified thread properties 
     * using a default max pool size of 20.
     */
    public static InfrequentEventScheduler createDedicatedInstance(String threadName, int threadPriority) {
        return createDedicatedInstance(threadName, threadPriority, DEFAULT_MAX_POOL_SIZE);
    }

    /**
     * Creates a non-shared (dedicated) instance of the scheduler with the specified thread properties and max pool size
     * @param threadName
     * @param threadPriority
     * @param maxPoolSize
     * @return a non-shared instance of the scheduler
     */
    public static InfrequentEventScheduler createDedicatedInstance(String threadName, int threadPriority, int maxPoolSize) {
        return new ConcurrentInfrequentEventScheduler(threadName, threadPriority, maxPoolSize);
    }

    protected ConcurrentInfrequentEventScheduler(String threadName, int threadPriority, int maxPoolSize) {
        super(threadName, threadPriority);
        pool = new PooledExecutor(maxPoolSize);
        pool.setKeepAliveTime(DEFAULT_THREAD_KEEPALIVE);
        // When all maxPoolSize threads are busy, execute() blocks the scheduler loop instead of
        // dropping the event or running it on the calling thread.
        pool.waitWhenBlocked();
    }

    protected static class ConcurrentEvent extends Event implements Runnable {

        /**
         * Guarded by the event's own monitor; true from dispatch until run() finishes, so one
         * event never runs on two threads at once.
         */
        boolean isRunning = false;
        ConcurrentEvent(Runnable r, int secondsBetweenCalls, boolean aligned, long nextRun) {
            super(r, secondsBetweenCalls, aligned, nextRun);
        }
        public void run() {
            try {
                super.run();
            } finally {
                // Clearing the flag and setting the next run under the same lock that runThisEvent
                // takes means the loop never sees a finished event with a stale next-run time.
                synchronized(this) {
                    isRunning = false;
                    // The next run counts from completion, not from dispatch: a 5-second job with
                    // a 10-second interval starts again about 15 seconds after its previous start.
                    setNextRun(System.currentTimeMillis() + millisBetweenCalls);
                }
            }
        }
    }

    protected Event createEvent(Runnable r, int sec, boolean aligned, long nextRun) {
        return new ConcurrentEvent(r, sec, aligned, nextRun);
    }

    // overriding this to provide a thread pool to dispatch events
    protected long runThisEvent(Event event, long now) {
        // Events built by the base class rather than by createEvent still run the old way, on the
        // scheduler thread.
        if(!(event instanceof ConcurrentEvent)) return super.runThisEvent(event, now);
        ConcurrentEvent current = (ConcurrentEvent)event;
        String eventClass = current.runnable.getClass().getName();
        changeState("in event loop - locking: ", eventClass);
        long ret;
        synchronized(current) {
            boolean updateNextRun = false;
            // A busy event is not queued a second time; its next check is simply pushed one
            // interval ahead.
            if(current.isRunning) {
                // still running from an earlier dispatch
                updateNextRun = true;
            } else {
                if(now >= current.getNextRun()) {
                    try {
                        changeState("in event loop - scheduling: ", eventClass);
                        pool.execute(current);
                        // Set only after execute() returns. The worker's finally block needs this
                        // monitor, so it cannot clear the flag before this line sets it.
                        current.isRunning = true;
                    } catch(InterruptedException e) {
                        // not dispatched; it is rescheduled for the next interval
                    }
                    // A dispatch interrupted while waiting for a free thread still moves the next
                    // run forward, so the loop does not spin on the same event.
                    updateNextRun = true;
                } else {
                    // Pulls the next run back if it lies more than one interval ahead, for example
                    // after the clock went backwards. With a 60 s interval and nextRun at now+90
                    // s, it becomes now+60 s.
                    if(current.getNextRun() > now + current.millisBetweenCalls) {
                        // next run lies further away than one interval
                        updateNextRun = true;
                    }
                }
            }
            if(updateNextRun) {
                current.setNextRun(now + current.millisBetweenCalls);
            }
            ret = current.getNextRun();
        }
        changeState("in event loop - completed schedule of: ", eventClass);
        return ret;
    }
}
