/*
 * Holds a list of samples about collections, each with its allocation and growth data and a
 * bitmask of the top-N lists it belongs to. It also holds baseline and sample-period settings. The
 * methods that touch the sample list synchronize on this object. Readers filter samples by
 * bitmask, and growth can be reset without removing samples.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the datastructure that holds the long-running memory
 * data.
 * 
 */
public class LWMDData implements Serializable {
    
    private static final long serialVersionUID = 8644885539609772488L;

    private List sampleList = new ArrayList();
    
    private long baselineTimestamp;
    private long baseline;
    
    private int samplePeriod;

    /**
     * Empties the sample list only. The baseline, baseline timestamp and sample period keep their
     * values.
     */
    public synchronized void clear() {
        sampleList.clear();
    }
    
    public void setBaselineTimestamp(long timestamp) {
        this.baselineTimestamp = timestamp;
    }
    
    public long getBaselineTimestamp() {
        return baselineTimestamp;
    }
    
    public void setBaseline(long baseline) {
        this.baseline = baseline;
    }
    
    public long getBaseline() {
        return baseline;
    }
    
    public int getSamplePeriod()
    {
        return samplePeriod;
    }
    public void setSamplePeriod(int samplePeriod)
    {
        this.samplePeriod = samplePeriod;
    }
    
    public String toString() {
        return super.toString() +
            " -> " + sampleList.size() + " samples.";
    }

    public synchronized void addSample(
        int instanceId,
        long allocationTimestamp,
        long lastIncreaseTimestamp,
        String collectionClass,
        String containedClass,
        String allocationPoint,
        int size,
        int growth,
        byte topNLists)
    {
        // Each call records a new sample; samples are not merged by instance id.
        Sample sample = new Sample();
        sample.instanceId           = instanceId;
        sample.allocationTimestamp  = allocationTimestamp;
        sample.lastIncreaseTimestamp= lastIncreaseTimestamp;
        sample.collectionClass      = collectionClass; 
    	sample.containedClass       = containedClass;
    	sample.allocationPoint      = allocationPoint;
        // Because the sample is new, these updates amount to count 1, totalSize = size,
        // totalGrowth = growth and topNLists = the given mask.
        sample.count++;
        sample.totalSize += size;
        sample.totalGrowth += growth;
        sample.topNLists |= topNLists;
        sampleList.add(sample);
    }

    public synchronized List getSamples( byte topNList )
    {
        ArrayList ret = new ArrayList();
        Iterator i = sampleList.iterator();
        while (i.hasNext()) {
            Sample sample = (Sample) i.next();
            // Keeps samples whose mask shares any bit with the request. For example, a sample
            // marked 0x04 matches a request of 0x06 but not 0x02.
            if ( (sample.topNLists & topNList ) != 0 ) {
                ret.add(sample);
            }
        }
        // The list is new, but it holds the same Sample objects that are stored here, so changes
        // made through it show in this data.
        return ret;
    }
    
    /**
     * Zeroes only the growth totals. Count, size, timestamps and list membership stay as they are.
     */
    public synchronized void clearGrowth() {
        Iterator i = sampleList.iterator();
        while (i.hasNext()) {
            Sample sample = (Sample) i.next();
            sample.totalGrowth = 0;
        }
    }
    
    public static class Sample implements Serializable {
        
        static final long serialVersionUID = 5214296941690941990L;

        public int instanceId;
        public long allocationTimestamp;
        public long lastIncreaseTimestamp;
        public String collectionClass;
        public String containedClass;
        public String allocationPoint;
        public int count;
        public int totalSize;
        public int totalGrowth;
        /**
         * Bitmask of top-N list memberships, tested with a bitwise AND in getSamples.
         */
        public byte topNLists; 
    }
    
}
