package com.melsaro.diagnostics.common.data.bucket;

import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;

import java.util.Comparator;

/**
 * A time slice of data starting at startTime and lasting duration milliseconds; timeoutTime orders
 * buckets for closing and usageCount tracks callers still holding it.
 */
public abstract class Bucket
{
    /**
     * Defines operation for processing data associated with a particular bucket.
     *
     */
    public interface IBucketProcedure
    {
        /**
         * Processes an object associated with the bucket.
         *
         * @param bucket the bucket associated with the data
         * @param data the value of the data to be processed (note that this type
         *      may be an AbstractMap if you have more than one object associated
         *      with this node that must be looked up individually)
         */
        void processData(Bucket bucket, Object data);
    }

    public long creationTime;

    protected BucketSet bucketSet;
    public OpalTimestamp startTime;
    public long duration;
    public long timeoutTime;
    public int usageCount = 0;

    public static final Comparator<Bucket> BUCKET_CLOSE_COMPARATOR =
        new BucketCloseComparator();

    public Bucket
    (
        final BucketSet bucketSet,
        final OpalTimestamp startTimestamp,
        final long duration,
        final long timeoutDuration
    )
    {
        this.bucketSet = bucketSet;

        this.creationTime = System.currentTimeMillis();

        startTime = startTimestamp;
        this.duration = duration;

        // The "- 1" makes the timeout count from the bucket's last millisecond, matching
        // getBucketCloseTime; e.g. duration 5000 and timeout 2000 give start + 6999.
        long adjDuration = (duration - 1) + timeoutDuration;

        // Take whichever timeout is later: the one based on the local adjusted
        // start time or the one based on the creation time.
        timeoutTime = Math.max(
            getLocalAdjustedTime(startTimestamp).time + adjDuration,
            creationTime + adjDuration);
    }


    public abstract void reaggregate(MonitoredQueue scraper);

    /**
     * Converts the passed OpalTimestamp into a local time that can be used for exact
     * bucket time comparisons.
     */
    public abstract OpalTimestamp getLocalAdjustedTime(OpalTimestamp timestamp);

    public abstract void forEachValue(IBucketProcedure procedure);

    public OpalTimestamp getBucketStartTime()
    {
        return startTime;
    }

    public synchronized void incrementUsageCount()
    {
        usageCount++;
    }

    public synchronized void decrementUsageCount()
    {
        // Pairs with incrementUsageCount; notify wakes a thread blocked in waitForNotInUse so it
        // can recheck the count.
        usageCount--;

        notify();
    }

    /**
     * <p>
     * Waits until this bucket is not in use.
     * </p>
     *
     * @throws InterruptedException if the wait is interrupted before
     *      the bucket is no longer in use
     */
    public synchronized void waitForNotInUse() throws InterruptedException
    {
        // Loops rather than waiting once, because a wakeup does not guarantee the count reached
        // zero.
        while(0 < usageCount)
        {
            wait();
        }
    }

    /**
     * Returns the time that the bucket is closed (stops recording data), which is the last
     * millisecond in the bucket time range.
     */
    public long getBucketCloseTime()
    {
        // Inclusive end: start 10000 with duration 5000 closes at 14999, not 15000.
        return startTime.time + duration - 1;
    }

    public long getBucketDuration()
    {
        return duration;
    }

    public void removeFromBucketSet()
    {
        bucketSet.removeBucket(this);
    }

    public BucketSet getBucketSet()
    {
        return bucketSet;
    }

    /**
     * Orders buckets by timeoutTime only, so buckets with equal timeouts compare as equal.
     */
    private static class BucketCloseComparator implements Comparator<Bucket>
    {
        public int compare(Bucket o1, Bucket o2)
        {
            long l1 = o1.timeoutTime;
            long l2 = o2.timeoutTime;

            if (l1 < l2)
            {
                return -1;
            }
            if (l1 > l2)
            {
                return 1;
            }
            return 0;
        }
    }
}
