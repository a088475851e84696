/*
 * Keeps, for one collection instance, its latest sample and a bounded history of size and growth
 * points stamped with the time each was recorded. CollectionsModel calls add once per delivery,
 * and CollectionsChart reads the points through iterateHistory. When the history reaches
 * MAX_POINTS it is halved, so it covers a longer span at half the resolution.
 */
package com.melsaro.diagnostics.client.feature.collections;

import com.melsaro.appcritic.io.LWMDData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class CollectionStats implements Serializable {

    LWMDData.Sample lastSample;
    private ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>(4);
    private static final int MAX_POINTS = 60;

    CollectionStats(LWMDData.Sample sample) {
        lastSample = sample;
    }

    /**
     * Ordering, equality and hash all use the date alone, so two entries with the same date count
     * as equal.
     */
    static class HistoryEntry implements Comparable {

        Date date;
        long size;
        long growth;

        public HistoryEntry(Date date, LWMDData.Sample statistics) {
            this.date = date;
            this.size = statistics.totalSize;
            this.growth = statistics.totalGrowth;
        }

        public int compareTo(Object o) {
            if (o instanceof HistoryEntry)
                return date.compareTo(((HistoryEntry) o).date);
            else
                throw new IllegalArgumentException(o.getClass().getName());
        }

        public int hashCode() {
            return date.hashCode();
        }

        public boolean equals(Object o) {
            if (o instanceof HistoryEntry)
                return date.equals(((HistoryEntry) o).date);
            else
                return false;
        }
    }

    public Iterator iterateHistory() {
        // Iterates over a copy, so an add that appends to or halves the history cannot disturb an
        // iteration in progress.
        return new ArrayList<HistoryEntry>(history).iterator();
    }

    boolean add(Date date, LWMDData.Sample sample) {
        boolean consolidated = false;

        //update the last data point to be the most recent information
        lastSample = sample;

        //create a new data point
        HistoryEntry e = new HistoryEntry(date, sample);
        history.add(e);

        //check if we need to consolidate points
        if (history.size() >= MAX_POINTS) {
            consolidated = true;

            //remove every other item from the list
            int i = 0;
            for (Iterator histItr = history.iterator(); histItr.hasNext();) {
                histItr.next();
                if (i % 2 != 0)
                    histItr.remove();
                i++;
            }
        }
        return consolidated;
    }

    public String toString() {
        return lastSample.collectionClass + " " + lastSample.containedClass + " " + lastSample.allocationPoint;
    }
}
