package com.melsaro.diagnostics.common.profiler;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TopN {



    /**
     * The map for keeping Top N - the largest values, in descending order
     */
    protected TreeMap<Double, IAggregateTimedRecord> topNMap = new TreeMap<>((Double a, Double b) -> {
        int c = Collections.<Double>reverseOrder().compare(a, b);
        return c != 0 ? c : 1; // equal values are kept as separate entries, in arrival order
    });



    /**
     * Calculates the N records held in source with the largest values returned by the getter.
     *
     * @param n The number of records that are wanted.
     * @param filterZeroOrBelow skip records with values of zero or below
     * @param from The source of records
     * @param getter Value getter
     */
    protected void calculateTopN(int n, boolean filterZeroOrBelow, Iterator<? extends IAggregateRecord> from, ValueGetter getter) {
        topNMap.clear();
        IAggregateTimedRecord topNRecord;
        // Set only once the map has overflowed n; until then, every value is accepted.
        Double lowest = null;
        while (from.hasNext()) {
            Object next = from.next();
            if (next instanceof IAggregateTimedRecord){
                topNRecord = (IAggregateTimedRecord) next;
            } else if (next instanceof IAggregateNode){
                topNRecord = (IAggregateTimedRecord) ((IAggregateNode) next).getRecord();
            } else {
                throw new UnsupportedOperationException("Unsupported class : " + next.getClass().getName());
            }

            // Records that never aggregated an instance are skipped before the getter is called.
            if (topNRecord.getCount() == 0) {
                continue;
            }
            Double d = getter.getValue(topNRecord);
            if (filterZeroOrBelow && d <= 0) {
                // skipped
            } else if (lowest == null || d > lowest) {
                topNMap.put(d, topNRecord);
                // When there are more than n entries, the smallest is evicted. With n = 3 and
                // values 5, 9, 1, 7, 7 goes in, 1 is evicted, the lowest becomes 5, and the result
                // is 9, 7, 5.
                if (topNMap.size() > n) {
                    topNMap.pollLastEntry(); //Remove the lowest
                    lowest = topNMap.lastKey();
                }
            }
        }
    }


    /**
     * Returns Top N - largest values
     * @param n Max size of the result
     * @param filterZeros don't return items with zero value
     * @param from The source of records
     * @param vg Value getter
     * @return List of values
     */
    public List<IAggregateTimedRecord> getTopN(int n, boolean filterZeros, Iterator<? extends IAggregateRecord> from, ValueGetter vg){
        // A second call needs topNMap cleared first, so results from earlier data are never mixed
        // in.
        if (topNMap.size() != 0) {
            throw new IllegalStateException("Top N already calculated");
        } else {
            calculateTopN(n, filterZeros, from, vg);
            return new ArrayList<>(topNMap.values());
        }

    }

    public interface ValueGetter{
        double getValue(IAggregateTimedRecord record);

        String getName(IAggregateTimedRecord record);
    }

}
