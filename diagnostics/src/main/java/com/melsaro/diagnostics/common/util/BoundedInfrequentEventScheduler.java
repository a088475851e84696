package com.melsaro.diagnostics.common.util;

/**
 * The BoundedInfrequentEventScheduler is to be used in places where there is a possibility of an unbounded
 * number of infrequent tasks, but we don't want to go over some specified number.
 * The protected ctor for BoundedInfrequentEventScheduler is in part
 * to make sure it is not confused with InfrequentEventScheduler.
 */
public class BoundedInfrequentEventScheduler extends InfrequentEventScheduler {
    /**
     * The physical bound on the scheduler
     */
    private volatile int bound;

    /**
     * The ctor is locked down to prevent someone
     * from creating a BoundedInfrequentEventScheduler instance
     * and thinking it is an InfrequentEventScheduler
     *
     * @param threadName     The name of the underlying worker thread that will
     *                       get created for this scheduler.
     * @param threadPriority The priority of the underlying worker thread that will get
     *                       created for this scheduler.
     * @param bound          The number of allowed events on this scheduler.  A value less
     *                       than 1 imply the given scheduler is unbounded.
     */
    protected BoundedInfrequentEventScheduler(String threadName, int threadPriority, int bound) {
        super(threadName, threadPriority);
        this.bound = bound;
        // Registration happens last, after bound is set.
        addToOpenSchedulers(this);
    }

    /**
     * Create a new BoundedInfrequentEventScheduler instance that will get it's own dedicated
     * underlying thread.
     *
     * @param threadName     the name of the worker thread.
     * @param threadPriority the priority of the worker thread.
     * @param bound          the number of allowed events; less than 1 means unbounded.
     * @return the new scheduler.
     */
    public static BoundedInfrequentEventScheduler createDedicatedInstance(String threadName, int threadPriority, int bound) {
        return new BoundedInfrequentEventScheduler(threadName, threadPriority, bound);
    }

    /**
     * Wrapper around the superclass's method that accounts for the physical
     * bound.
     *
     * @return the added event, or null if the bound has been reached.
     */
    @Override
    public synchronized VisibleEvent addEvent(Runnable run, int averageSecondsBetweenCalls) {
        // Check and add run under this instance lock, so concurrent adders cannot exceed the
        // bound. A bound of 0 or less skips the check.
        if (0 < bound && getNumberOfActiveEvents() >= bound) {
            return null;
        }
        return super.addEvent(run, averageSecondsBetweenCalls);
    }

    /**
     * Wrapper around the superclass's method that accounts for the physical
     * bound.
     *
     * @return the added event, or null if the bound has been reached.
     */
    @Override
    public synchronized VisibleEvent addEvent(Runnable run, int averageSecondsBetweenCalls, boolean aligned, long firstRunTime) {
        if (0 < bound && getNumberOfActiveEvents() >= bound) {
            return null;
        }
        return super.addEvent(run, averageSecondsBetweenCalls, aligned, firstRunTime);
    }

    /**
     * @return the current bound on this scheduler.  A value of less than 1
     *         means this scheduler is unbounded.
     */
    public int getBound() {
        return bound;
    }

    /**
     * Set the new boundary condition of this scheduler.  New events are refused
     * while the number of active events is at or above the bound.
     *
     * @param bound the new bound on this scheduler.
     */
    public void setBound(int bound) {
        // Lowering the bound does not cancel existing events; it only refuses new ones until the
        // active count falls below it.
        this.bound = bound;
    }


}
