/*
 * Holds sampled records as one Serializable bean, each giving a collection instance's class,
 * contained class, allocation point, size and growth, plus a baseline value, its timestamp and a
 * sample period. addSample appends, getSamples filters by a bit mask, and clearGrowth and clear
 * reset; these list methods synchronize on this instance, while the baseline and period accessors
 * do not.
 */
package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * High-level bean for holding all LWMD data
 */
public class LWMDData implements Serializable {
    private static final long serialVersionUID = 8644885539609772488L;

    private List<Sample> sampleList = new ArrayList<Sample>();
    private long baselineTimestamp;
    private long baseline;
    private int samplePeriod;

    /**
     * Only the samples are removed; the baseline, its timestamp and the sample period keep their
     * values.
     */
    public synchronized void clear() {
        sampleList.clear();
    }

    public void setBaselineTimestamp(long baselineTimestamp) {
        this.baselineTimestamp = baselineTimestamp;
    }

    public long getBaselineTimestamp() {
        return baselineTimestamp;
    }

    public void setBaseline(long b) {
        baseline = b;
    }

    public long getBaseline() {
        return baseline;
    }

    public int getSamplePeriod() {
        return samplePeriod;
    }

    public void setSamplePeriod(int samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    @Override
    public String toString() {
        return super.toString() + " -> " + sampleList.size() + " samples.";
    }

    //Support methods
    public synchronized void addSample(int instanceId, long allocationTimestamp, long lastIncreaseTimestamp,
                                       String collectionClass, String containedClass, String allocationPoint, int size,
                                       int growth, byte topNLists) {
        // A fresh Sample is built on each call, so entries are never merged by instanceId:
        // addSample(..., 40, 5, (byte) 2) yields count 1, totalSize 40, totalGrowth 5 and
        // topNLists 2.
        Sample sample = new Sample();
        sample.instanceId = instanceId;
        sample.allocationTimestamp = allocationTimestamp;
        sample.lastIncreaseTimestamp = lastIncreaseTimestamp;
        sample.collectionClass = collectionClass;
        sample.containedClass = containedClass;
        sample.allocationPoint = allocationPoint;
        sample.count++;
        sample.totalSize += size;
        sample.totalGrowth += growth;
        sample.topNLists |= topNLists;
        sampleList.add(sample);
    }

    public synchronized List<Sample> getSamples(byte topNList) {
        ArrayList<Sample> ret = new ArrayList<Sample>();
        for (Sample sample : sampleList) {
            // A sample is kept if it shares any bit with the mask: flags 5 (binary 101) match mask
            // 4 or 1 but not 2, and mask 0 matches nothing. The returned list is new but holds the
            // same Sample objects.
            if ((sample.topNLists & topNList) != 0) {
                ret.add(sample);
            }
        }
        return ret;
    }

    /**
     * Zeroes only totalGrowth; count, totalSize and the flags remain.
     */
    public synchronized void clearGrowth() {
        for (Sample sample : sampleList) {
            sample.totalGrowth = 0;
        }
    }

    /**
     * Pojo to represent sample data with static allocation details
     */
    public static class Sample implements Serializable {
        static final long serialVersionUID = 5214296941690941990L;

        public int instanceId;
        public long allocationTimestamp;
        public long lastIncreaseTimestamp;
        public String collectionClass;
        public String containedClass;
        public String allocationPoint;
        public int count;
        public int totalSize, totalGrowth;
        public byte topNLists;
    }

}
