/*
 * Declares a time series of points, each with a time and a value, attached to tree node data and a
 * metric. It adds threshold, zoom range and tree summary accessors, plus operations that append
 * to, aggregate, consolidate, truncate and pad the series. Default implements the interface with
 * every method except getWritableClass throwing UnsupportedOperationException, so a subclass must
 * override each method it expects callers to use.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface Trend extends IWritable
{
    /**
     * Because this is the most negative long, it cannot equal any zero or positive resolution
     * value, so an == test against it tells the two apart.
     */
    public static final long VARIABLE_RESOLUTION = Long.MIN_VALUE;

    /**
     * The key uniquely identifying this trend.
     */
    public EntityKey getUniqueKey();
    
    /**
     * The name of this trend.
     * 
     * @see #getUniqueKey()
     */
    public String getName();

    public INodeData getData();

    /**
     * Set the parent path of the trend.
     */
    public void setParentPath(ArrayList<INode> parentPath);

    public Metric getMetric();

    public boolean hasAnyData();

    /**
     * The four per-point accessors that follow each take an int position, returning the time as a
     * long and the other three as doubles.
     */
    public int getNumberOfPoints();
    
    public void dumpPoints(StringBuffer buf);
    
    public long getPointTime(int point);
    
    public double getPointValue(int point);
    
    public double getAreaValue(int point);
    
    public double getLineValue(int point);
    
    public long getStartTime();

    public long getEndTime();

    // Accessors for thresholds.
    public Threshold getThreshold();
    /**
     * Paired with getThreshold; the interface lets a threshold be replaced after the trend exists,
     * so holders of a trend may see it change.
     */
    public void setThreshold(Threshold newThreshold);

    public boolean isZoomable(long startTime, long endTime);
    
    /**
     * Takes a start time, a granularity and a bucket count; getZoomStartTime, getZoomGranularity
     * and getZoomableBuckets are the matching getters.
     */
    public void setZoomRange(long zoomStartTime, IGranularityData zoomGranularity, int zoomableBuckets);

    public void addTreeSummary(TreeSummary summary);

    public List<TreeSummary> getTreeSummaries();
    
    /**
     * Takes times as longs and values as doubles in two separate arrays, the same shapes that
     * getTimes and getValues return.
     */
    public void add(long[] timesToAppend, double[] valuesToAppend);
    
    /**
     * Takes another Trend, so trends can be combined with each other through this interface alone.
     */
    public void aggregate(Trend trend);
    
    /**
     * Limit the number of points in trend and consolidate the points.
     * @param maxPoints  Maximum number of points desired.
     */
    public void consolidate(final int maxPoints);
    
    /**
     * Truncates the trend to the given time range.
     * @param timeRange The time range in which the trend elements should occur.
     */
    public void truncate(QueryTimeRange timeRange);
    
    /**
     * @return The granularity used when zooming.
     */
    public IGranularityData getZoomGranularity();
    
    
    /**
     * Pad the trend from trendStartTime to its current start time and 
     * from trendEndTime to its current end time.
     * @param trendStartTime :  Start Time of the trend.
     * @param trendEndTime   :  End Time of the trend
     */
    public void pad(long trendStartTime, long trendEndTime);
    
    public long[] getTimes();
    public double[] getValues();
    
    public long getTrendResolution();

    public int getZoomableBuckets();
    
    public long getZoomStartTime();

    public static class Default implements Trend
    {

        /**
         * Throws rather than returning null, so a caller reaching an accessor that is not
         * overridden fails at the call instead of later on a null key.
         */
        public EntityKey getUniqueKey()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public String getName()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public INodeData getData()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public void setParentPath(ArrayList<INode> parentPath)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public Metric getMetric()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public boolean hasAnyData()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public Threshold getThreshold()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public void setThreshold(Threshold newThreshold)
        {
            throw new UnsupportedOperationException("not yet implemented");            
        }

        public int getNumberOfPoints()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public void dumpPoints(StringBuffer buf)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public long getPointTime(int point)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public double getPointValue(int point)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public double getAreaValue(int point)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public double getLineValue(int point)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public long getStartTime()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public long getEndTime()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public boolean isZoomable(long startTime, long endTime)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public void setZoomRange(long zoomStartTime,
                                 IGranularityData zoomGranularity,
                                 int zoomableBuckets)
        {
            throw new UnsupportedOperationException("not yet implemented"); 
        }

        public void addTreeSummary(TreeSummary summary)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public List<TreeSummary> getTreeSummaries()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        public void add(long[] timesToAppend, double[] valuesToAppend)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public void aggregate(Trend trend)
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        /**
         * Uses getClass rather than a class literal, so each subclass reports its own runtime
         * class without overriding this method.
         */
        public Class getWritableClass()
        {
            return getClass();
        }

        /**
         * Like the accessors, serialization throws, so a Default instance cannot be written until
         * a subclass overrides write.
         */
        public void write(DataOut output) throws IOException
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
        
        /**
         * The parameter is not final here although the interface declares it final; in Java that
         * modifier is not part of the method signature, so this still implements consolidate.
         */
        public void consolidate(int maxPoints) {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        public void truncate(QueryTimeRange timeRange) {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        public IGranularityData getZoomGranularity() {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        public void pad(long trendStartTime, long trendEndTime) {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        public long[] getTimes() {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        public double[] getValues() {
            throw new UnsupportedOperationException("not yet implemented"); 
        }
        
        /**
         * Throws instead of returning VARIABLE_RESOLUTION or any other value, so each subclass
         * must decide the resolution itself.
         */
        public long getTrendResolution() {
            throw new UnsupportedOperationException("not yet implemented"); 
        }

        public int getZoomableBuckets()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }

        public long getZoomStartTime()
        {
            throw new UnsupportedOperationException("not yet implemented");
        }
    }
}
