package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

import java.util.List;

public interface IGranularity
{
    /**
     * Position of this granularity among the configured granularities.
     */
    int getIndex();

    /**
     * The finer granularity that comes before this one.
     */
    IGranularity getPreviousGranularity();

    /**
     * Returns the duration for this granularity
     *
     * @return
     */
    public long getBucketDuration();

    /**
     * Returns the total number of records that are completed for this granularity
     */
    public int getNumberOfBuckets();

    /**
     * Returns the total number of trend points that will be bucket for every bucket record
     *
     * @return
     */
    public long getTrendResolution();

    /**
     * Start of the span covered by this granularity's buckets.
     */
    public long getStartTime();

    public long getEndTime();

    /**
     * The number of trend points maintained within the bucket for a trend
     *
     * @return
     */
    public int getNumberOfTrendPoints();

    /**
     * Gets the resolved starting time for this bucket (rounded down to nearest bucket duration).  The start
     * time of a bucket is inclusive.
     */
    public long getEffectiveStartTime(long bucketTime);

    /**
     * Gets the resolved end time for the bucket (rounded down to nearest bucket duration).  It is important to note
     * that the end time of a bucket is exclusive.
     */
    public long getEffectiveEndTime(long bucketTime);

    /**
     * Returns the index of the bucked record that falls within the given start time,
     * or rotating buckets if necessary
     */
    public int getBucketRecordIndex(long startTime) throws NoSuchBucketException;

    /**
     * Returns the index of the bucket record that falls within the given start time.
     * If rotateBuckets is true, then it will rotate the buckets if the start time falls in the rolling
     * bucket.
     */
    public int getBucketRecordIndex(long startTime, boolean rotateBuckets) throws NoSuchBucketException;

    /**
     * Rotates the rolling and completed buckets.  This should be called when the startTime overlaps
     * with the rolling bucket.  If buckets do not rotate, then there is an opportunity for the rolling
     * bucket to be updated when it should have been closed.
     *
     * @param startTime
     */
    public void rotateBuckets(long startTime);

    /**
     * Gets the list of bucket indices that completely fall within the given duration.  The bucket indices
     * will be returned in ascending order (smallest to largest).
     */
    public List<Integer> getBucketIndiciesForCurrentDuration() throws NoSuchBucketException;

    /**
     * Bucket indices whose span falls inside [startTime, endTime); throws NoSuchBucketException
     * when none exist.
     */
    public List<Integer> getBucketRecordIndiciesForTimeRange(long startTime, long endTime) throws NoSuchBucketException;

    /**
     * Gets the list of bucket indices that completely fall within the given duration.  The indicies will always
     * be returned in ascending order (smallest to largest).
     */
    public void getBucketIndiciesToUpdateForTimeRange(long startTime, long endTime, List<Integer> bucketIndexes) throws NoSuchBucketException;

    /**
     * Gets the index of the trend point for the given bucket at a particular time.
     */
    public int getTrendPointIndex(int bucketRecordIndex, long timeStamp) throws NoSuchBucketException;

    /**
     * Gets the trend manager for the specified record index
     */
    public ITrendManager getTrendManager(int bucketRecordIndex);

    /**
     * Returns a list of bucket indices based on the flags.
     */
    public List<Integer> getBucketIndices(boolean includeRollingBucket, boolean ascending);

    /**
     * Configuration this granularity was built from.
     */
    public IGranularityData getTemplate();

    /**
     * The rolling bucket is the one still being filled; the other buckets are completed.
     */
    public boolean isRollingBucket(int bucketRecordIndex);

    public int getRollingIndex();

    public long getBucketStartTime(int bucketIndex);

    public long getBucketEndTime(int bucketIndex);

    public GroupBy getGroupBy();

    /**
     * Base implementation where everything throws except the index lookup and rotation, which are
     * routed through getBucketRecordIndex(long, boolean); subclasses override what they support.
     */
    public static class Default implements IGranularity
    {
        @Override
        public GroupBy getGroupBy()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIndex()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public IGranularity getPreviousGranularity()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getBucketDuration()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getNumberOfBuckets()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getTrendResolution()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getStartTime()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getEndTime()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getNumberOfTrendPoints()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getEffectiveStartTime(long startTime)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getEffectiveEndTime(long startTime)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getBucketRecordIndex(long startTime) throws NoSuchBucketException
        {
            // The one-argument form never rotates buckets.
            return getBucketRecordIndex(startTime, false);
        }

        @Override
        public int getBucketRecordIndex(long startTime, boolean rotateBuckets) throws NoSuchBucketException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Integer> getBucketIndiciesForCurrentDuration()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Integer> getBucketRecordIndiciesForTimeRange(long startTime, long endTime)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Rotates the rolling and completed buckets.  This should be called when the startTime overlaps
         * with the rolling bucket.  If buckets do not rotate, then there is an opportunity for the rolling
         * bucket to be updated when it should have been closed.
         *
         * @param startTime
         */
        @Override
        public void rotateBuckets(long startTime)
        {
            try
            {
                // Rotating is done as a side effect of the index lookup with rotation on; the
                // returned index is not needed.
                getBucketRecordIndex(startTime, true);
            }
            catch (NoSuchBucketException nsbe)
            {
                // Rethrown unchecked because rotateBuckets declares no checked exceptions; only
                // the message is kept.
                throw new IllegalStateException(nsbe.getMessage());
            }
        }

        @Override
        public void getBucketIndiciesToUpdateForTimeRange(long startTime, long endTime, List<Integer> indices) throws NoSuchBucketException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getTrendPointIndex(int bucketRecordIndex, long timeStamp) throws NoSuchBucketException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ITrendManager getTrendManager(int bucketRecordIndex)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Integer> getBucketIndices(boolean includeRollingBucket, boolean ascending)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public IGranularityData getTemplate()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isRollingBucket(int bucketRecordIndex)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRollingIndex()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getBucketStartTime(int bucketIndex)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getBucketEndTime(int bucketIndex)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Checked, so callers have to handle a time that no bucket covers any more.
     */
    public static class NoSuchBucketException extends Exception
    {

        public NoSuchBucketException(String message)
        {
            super(message);
        }
    }
}
