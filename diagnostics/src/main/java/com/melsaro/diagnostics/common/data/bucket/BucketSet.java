/*
 * Groups timestamps into fixed-length time buckets, keyed in a hash map by each bucket's start
 * time, and asks the subclass to build missing buckets through createBucket. getBucket hands back
 * a bucket whose usage count is already raised, so each call must be balanced by the bucket's
 * decrementUsageCount or its waitForNotInUse never returns. Newly created buckets are also
 * appended to a shared timeout list, and one thread waiting on that list is notified. The map and
 * the list are each locked on themselves and never locked together. One metric is built over the
 * map and a second counts the buckets ever created.
 */
package com.melsaro.diagnostics.common.data.bucket;

import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.modules.monitoring.CernAbstractMapMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.util.List;

public abstract class BucketSet implements IMetricProvider
{
    /**
     * The two strings below are keys looked up in this resource manager to get the metric
     * descriptions, not the descriptions themselves.
     */
    private static IResourceManager resourceManager =
        ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static String METRIC_DESCRIPTION_TOTAL_BUCKETS =
        "metric.description.buckets.total";
    private static String METRIC_DESCRIPTION_ACTIVE_BUCKETS =
        "metric.description.buckets.active";
    
    /**
     * The duration and timeoutDuration fields are not set here; getBucket divides by duration, so
     * it must be non-zero before the first call.
     */
    public BucketSet(PropertiesUtil props, List<Bucket> bucketTL, String name)
    {
        properties = props;
        bucketTimeoutList = bucketTL;
        metricProviderName = name;
        // The active-bucket metric is handed this same map instance.
        timeToBucketMap = new OpenLongObjectHashMap();
        activeBucketCounter = new CernAbstractMapMetric("active",
                                                        "buckets",
                                                        resourceManager
                                                            .getString
                                                                (METRIC_DESCRIPTION_ACTIVE_BUCKETS),
                                                        timeToBucketMap);
        totalBucketCounter =
            new LongCounterMetric("total", "buckets",
                resourceManager.getString(METRIC_DESCRIPTION_TOTAL_BUCKETS));
    }

    public BucketSet(PropertiesUtil props, List<Bucket> bucketTL)
    {
        this(props, bucketTL, "bucket set");
    }

    public String getMetricProviderName()
    {
        return metricProviderName;
    }

    /**
     * Removes whatever bucket is stored under this bucket's start time, since the map key is the
     * start time alone.
     */
    public void removeBucket(Bucket bucket)
    {
        synchronized (timeToBucketMap)
        {
            timeToBucketMap.removeKey(bucket.startTime.time);
        }
    }

    /**
     * Returns the bucket that begins at or nearest before the environment time represented
     * by the OpalTimestamp object. If no bucket exists for the requested timestamp, a
     * new one is created and added to the BucketSet.
     */
    public Bucket getBucket(OpalTimestamp timeStamp)
    {
        boolean createdBucket = false;
        long time = timeStamp.time;
        
        // Rounds down to a multiple of the duration, e.g. duration 60000 and time 125000 give
        // 125000 - 5000 = 120000; a zero duration throws ArithmeticException here.
        long bucketStartTime = time - (time % duration);
        Bucket bucket = null;

        synchronized (timeToBucketMap)
        {
            // The lookup and the insert share one lock, so two threads asking for the same start
            // time get the same bucket and only one is created.
            bucket = (Bucket) timeToBucketMap.get(bucketStartTime);

            if (null == bucket)
            {
                OpalTimestamp bucketStartTimestamp = new OpalTimestamp(
                    timeStamp.environment, bucketStartTime);
                // The subclass factory runs while the map lock is held.
                bucket = createBucket(bucketStartTimestamp);

                timeToBucketMap.put(bucketStartTime, bucket);
                createdBucket = true;
            }

            // increment usage count before releasing the map lock
            bucket.incrementUsageCount();
        }

        // Only the thread that created the bucket registers it for timeout and counts it, so each
        // bucket is added to the list and counted once.
        if (createdBucket)
        {
            // to avoid holding two monitors at once, add bucket to timeout list
            // outside of already established sync block

            synchronized (bucketTimeoutList)
            {
                bucketTimeoutList.add(bucket);
                // Wakes one thread waiting on the list, which must call wait while holding this
                // same list lock.
                bucketTimeoutList.notify();
            }

            totalBucketCounter.increment(1);
        }

        return bucket;
    }

    protected abstract Bucket createBucket(OpalTimestamp startTimestamp);

    public long getBucketDuration()
    {
        return duration;
    }
    
    /**
     * Guarded by synchronizing on itself; keys are bucket start times in the same units as
     * OpalTimestamp.time.
     */
    protected OpenLongObjectHashMap timeToBucketMap;
    protected long duration;
    protected long timeoutDuration;
    /**
     * Shared with other code and guarded by synchronizing on the list itself.
     */
    protected List<Bucket> bucketTimeoutList;
    protected PropertiesUtil properties;
    
    private final String metricProviderName;

    public final CernAbstractMapMetric activeBucketCounter;
    public final LongCounterMetric totalBucketCounter;
}
