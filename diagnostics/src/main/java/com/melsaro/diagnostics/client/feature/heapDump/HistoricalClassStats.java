package com.melsaro.diagnostics.client.feature.heapDump;

import com.melsaro.appcritic.io.ClassStatistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Keeps historical info about a class.
 */
class HistoricalClassStats implements Serializable {

    /**
     * Identifies an entry. Comparable and equitable only on date. Otherwise acts like
     * a struct
     */
    static class Entry implements Comparable, Serializable {

        /**
         * My stats.
         */
        ClassStatistics statistics;

        /**
         * My date.
         */
        Date date;

        /**
         * C'tor.
         * @param statistics the statistics.
         * @param date my date.
         */
        public Entry(final ClassStatistics statistics, final Date date) {
            this.statistics = statistics;
            this.date = date;
        }

        /**
         * Only other entries can be ordered; any other argument throws, and a null argument fails
         * with a NullPointerException on its getClass call.
         */
        public int compareTo(final Object o) {
            if (o instanceof Entry) {
                return date.compareTo(((Entry)o).date);
            }
            throw new IllegalArgumentException(o.getClass().getName());
        }

        /**
         * Hash and equality use only the date, matching compareTo, so indexOf in add finds an
         * existing entry by its date alone.
         */
        public int hashCode() {
            return date.hashCode();
        }

        public boolean equals(final Object o) {
            if (o instanceof Entry) {
                return date.equals(((Entry)o).date);
            }
            return false;
        }
    }

    /**
     * Organises history in date order.
     */
    private ArrayList<Entry> history = new ArrayList<Entry>(4);

    /**
     * Holds on to the last entry so that its stats can be updated with the minimum of 
     * effort.
     */
    Entry lastEntry = null;

    /**
     * Index for public use.
     */
    final int index;

    /**
     * C'tor.
     * @param index the index to use for client code.
     */
    public HistoricalClassStats(final int index) {
        this.index = index;
    }

    /**
     * Iteraters over the history.
     * @return {@link Iterator} as you might expect. It iterates in sorted order.
     */
    public Iterator iterateHistory() {
        // Returns an iterator over a copy, so callers can keep iterating while add inserts and
        // re-sorts the live list.
        return new ArrayList<Entry>(history).iterator();
    }

    /**
     * Gets the class name.
     * @return {@link String}
     */
    public String getName() {
        // Precondition: at least one add has run, since lastEntry stays null until then.
        return lastEntry.statistics.getName();
    }

    /**
     * Gets the first entry (chronologically).
     * @return {@link Entry} or <code>null</code>.
     */
    Entry getFirstEntry() {
        if (history.isEmpty()) {
            return null;
        }
        return history.get(0);
    }

    /**
     * Gets the Second last entry (chronologically).
     * @return {@link Entry} or <code>null</code>.
     */
    Entry getSecondLastEntry() {
        int sz = history.size();
        // Needs at least two observations; with one or none there is no second last entry.
        if (sz >= 2) {
            return history.get(sz - 2);
        }
        return null;
    }

    /**
     * Gets the last entry (chronologically).
     * @return {@link Entry} or <code>null</code>.
     */
    Entry getLastEntry() {
        return lastEntry;
    }

    /**
     * Adds an observation.
     * @param date the date at which the observation was made.
     * @param stats the observed stats.
     */
    public void add(final Date date, final ClassStatistics stats) {
        Entry e = new Entry(stats, date);
        // An entry for the same date already present is merged into rather than duplicated, so
        // each date appears at most once.
        int idx = history.indexOf(e);
        if (idx == -1) {
            history.add(e);
            // Keeps history in date order even when an observation arrives older than the latest
            // one.
            Collections.sort(history);
            // After sorting, the last element is the newest date, which may not be the entry just
            // added.
            lastEntry = history.get(history.size() - 1);
        } else {
            e = history.get(idx);
            // Merges the new stats into the existing entry for that date; lastEntry is left as it
            // was.
            e.statistics.add(stats);
        }
    }
}
