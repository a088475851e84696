/*
 * Picks the records with the highest values from an iterator of records or graph nodes.
 * calculateTopN scores each record with the caller's ValueGetter and keeps them in a descending
 * TreeMap capped at topN entries. It also remembers the smallest kept value so that weaker records
 * are skipped. getTopN runs it once and returns the kept records highest first.
 */
package com.melsaro.appcritic.io;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TopN {

    /**
     * Never returns 0, so equal values sit side by side as separate keys; lookups such as get can
     * never match a key, and only iteration and polling reach the entries.
     */
    protected TreeMap topNMap = new TreeMap( new Comparator() {
        public int compare( Object a, Object b ) {
            int c = Collections.reverseOrder().compare( a, b );
            return c != 0 ? c : 1;
        }
    } );

    public interface ValueGetter {
        public double getValue( IAggregateTimedRecord ar );
    }
    
    protected void calculateTopN( int topN, boolean filterZeroOrBelow, Iterator from, ValueGetter getter )
    {
        topNMap.clear();
        Double lowest = null;
        for (; from.hasNext(); )
        {
            Object next = from.next();
            IAggregateTimedRecord ar = null;
            if( next instanceof IAggregateTimedRecord ) {
                ar = (IAggregateTimedRecord)next;
            } else if( next instanceof IAggregateNode ) {
                ar = (IAggregateTimedRecord) ((IAggregateNode)next).getRecord();
            } else {
                throw new UnsupportedOperationException("Unsupported class : " + next.getClass().getName());
            }
            // Records with a zero count are skipped before the getter is called.
            if(ar.getCount() == 0) {
                continue;
            }

            double value = getter.getValue( ar );

            // Once the map is full, values not above the current smallest are skipped. Ties with a
            // kept value are stored as separate entries.
            if( (filterZeroOrBelow && value <= 0 ) || (lowest != null && value <= lowest )) {
                continue;
            }
            // Equal values never compare as the same key, so an earlier record with the same value is kept.
            topNMap.put( new Double(value), ar );
            // With topN 2 and values 5, 3, 7, 4: after 7 the map holds 7, 5, 3, the smallest 3 is
            // polled and lowest becomes 5, so 4 is skipped, giving 7 then 5.
            if (topNMap.size() > topN) {
                topNMap.pollLastEntry();
                lowest = (Double) topNMap.lastKey();
            }
        }
    }


    public List getTopN( int topN, boolean filterZero, Iterator from, ValueGetter getter )
    {
        // A non-empty map means an earlier run on this instance, so each TopN answers one query; a
        // run that kept nothing leaves it reusable.
        if( topNMap.size() != 0 )
            throw new IllegalStateException("Top N already calculated");
        calculateTopN( topN, filterZero, from, getter );
        return new ArrayList( topNMap.values() );
    }




}
