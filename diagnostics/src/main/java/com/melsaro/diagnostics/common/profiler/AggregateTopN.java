package com.melsaro.diagnostics.common.profiler;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Top-N over per-name aggregates built up by addValue; the ranking itself comes from TopN.
 */
public class AggregateTopN extends TopN implements Serializable {


    static final long serialVersionUID = -1889263643674505908L;


    /**
     * 	List of all processed probe or transaction type - used for cumulative calculations
     */
    private final HashMap<String, IAggregateTimedRecord> nameMap = new HashMap<>();


    /**
     * Reset the list (clear)
     */
    public void reset(){
        // Both the per-name aggregates and any earlier ranking in topNMap are cleared.
        nameMap.clear();
        topNMap.clear();
    }

    /**
     * Returns all values
     * @return all values
     */
    public Collection<IAggregateTimedRecord> getAllValues() {
        return nameMap.values();
    }


    /**
     * Returns Top N - largest values
     * @param n Max size of the result
     * @param filterZero don't return items with zero value
     * @param vg Value getter
     * @return List of values
     */
    public List<IAggregateTimedRecord> getTopN(int n, boolean filterZero, ValueGetter vg){
        // A ranking is computed only once: after the first call, topNMap is reused and n,
        // filterZero and vg are ignored until reset.
        if (topNMap.size() == 0) {
            // Goes through the inherited getTopN, which throws if topNMap is already filled, so
            // the empty check above must come first.
            return getTopN(n, filterZero, nameMap.values().iterator(), vg);
        } else {
            return new ArrayList<>(topNMap.values());
        }
    }




    /**
     * Add value for the given key
     * @param name Key
     * @param time Time for value
     * @param exceptionThrown <code>true</code> if exception was thrown, <code>false</code> otherwise
     * @return always <code>false</code>
     */
    public boolean addValue(String name, int time, boolean exceptionThrown){
        // One record per distinct name, created on first sight; later calls with the same name add
        // to it.
        IAggregateTimedRecord topNRecord = nameMap.get(name);
        if (null == topNRecord){
            topNRecord = new FlatTimedAggregateRecord(name);
            nameMap.put(name, topNRecord);
        }
        // An exception counts as 1 and success as 0 in the aggregate.
        topNRecord.aggregateInstance(time, exceptionThrown?1:0, 0, -1, 0);
        return false;
    }


}
