/*
 * Holds the per-instance collection statistics shown by the panel and schedules the periodic fetch
 * that supplies them. Each update merges one LWMDData delivery: new instance ids get a
 * CollectionStats, known ones gain a history point, and ids missing from the delivery are dropped.
 * The fetch period starts at DEFAULT_SAMPLER_RATE, is raised to the agent's period, and doubles
 * whenever a history is halved.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class CollectionsModel {

    private LinkedHashMap<Integer, CollectionStats> collections;
    private long lastBaseline;
    private DataSource control;
    private Sampler sampler;
    private int minSamplePeriod = -1;
    private static final int DEFAULT_SAMPLER_RATE = 60;

    public CollectionsModel(DataSource control) {
        collections = new LinkedHashMap<Integer, CollectionStats>();
        this.control = control;

        //start the sampler
        sampler = new Sampler(control, DEFAULT_SAMPLER_RATE);
    }

    /**
     * type is a bit mask tested against each sample's topNLists, where 1 is size and 2 is growth.
     * A sample with topNLists 3 appears for both types.
     */
    Collection getCollections(byte type) {
        ArrayList<CollectionStats> returnColl = new ArrayList<CollectionStats>();
        for (CollectionStats stat : collections.values()) {
            if ((stat.lastSample.topNLists & type) != 0)
                returnColl.add(stat);
        }
        return returnColl;
    }

    public long getLastBaseline() {
        return lastBaseline;
    }

    void update(LWMDData data) {
        // -1 marks the period as unknown; it is taken once from the first delivery and afterwards
        // only doubled.
        if (minSamplePeriod == -1)
            minSamplePeriod = data.getSamplePeriod() / 1000;

        HashSet<Integer> oldKeys = new HashSet<Integer>(collections.keySet());
        Date now = new Date();
        boolean consolidated = false;
        // Mask 3 asks for samples from both lists, so one delivery feeds both views.
        List<LWMDData.Sample> samples = data.getSamples((byte) 3);
        for (LWMDData.Sample sample : samples) {
            CollectionStats hcs = collections.get(sample.instanceId);
            if (hcs == null) {
                //new instance so create
                hcs = new CollectionStats(sample);
                collections.put(sample.instanceId, hcs);
            } else {
                //older
                oldKeys.remove(sample.instanceId);
            }
            // All samples of one delivery share the same timestamp.
            if (hcs.add(now, sample))
                consolidated = true;
        }

        //if we consolidated history points, adjust the sample delay to match
        if (consolidated) {
            // A halved history has points twice as far apart, so the fetch period doubles to
            // match: 60 becomes 120, while 0 stays 0.
            minSamplePeriod += minSamplePeriod;
        }

        //remove items from the collection list as necessary
        for (int oldKey : oldKeys) {
            collections.remove(oldKey);
        }

        //update the sampling period - ensuring it is at least the minimum period, or the agent sampler rate
        sampler.updateSamplingPeriod(Math.max(minSamplePeriod, data.getSamplePeriod() / 1000));
        lastBaseline = data.getBaselineTimestamp();
    }

    public void manualBaseline() {
        try {
            control.manualLWMDBaseline();
        } catch (IOException e) {
            Loggers.USER_INTERFACE.severe(e, e);
        }
        // Growth is zeroed locally even when the request failed, and stays zero until the next
        // delivery replaces the samples.
        for (CollectionStats stat : collections.values())
            stat.lastSample.totalGrowth = 0;

    }

    private static class Sampler {

        private InfrequentEventScheduler scheduler;
        private int samplePeriod;
        private Runnable sampleTask;

        private Sampler(final DataSource control, int samplePeriod) {
            sampleTask = new Runnable() {
                public void run() {
                    try {
                        control.fetchLWMDData();
                    } catch (IOException e) {
                        Loggers.USER_INTERFACE.severe(e, e);
                    }
                }
            };
            //set the initial refresh schedule
            updateSamplingPeriod(samplePeriod);
        }

        private void updateSamplingPeriod(int samplePeriod) {
            // Zero, negative or unchanged periods leave the schedule as it is. Otherwise the
            // shared scheduler is fetched on first use, and the old event is removed before the
            // task is added again with the new period.
            if (samplePeriod > 0 && samplePeriod != this.samplePeriod) {

                //save
                this.samplePeriod = samplePeriod;

                if (scheduler == null)
                    scheduler = InfrequentEventScheduler.getSharedInstance();
                else {
                    scheduler.removeEvent(sampleTask);
                }

                //create a new event
                scheduler.addEvent(sampleTask, samplePeriod);
            }
        }
    }

}
