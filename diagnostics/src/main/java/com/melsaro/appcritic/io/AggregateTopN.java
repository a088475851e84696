package com.melsaro.appcritic.io;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Similar to a TopN object, except that it operates on an aggregated set
 * of values related to some key element that can reoccur over the lifetime
 * of the AppCriticData's collection period.
 * 
 */
public class AggregateTopN extends TopN implements Serializable
{

    static final long serialVersionUID = -1889263643674505908L;
    /**
     * Maps each name to its IAggregateTimedRecord; this is a raw, unsynchronised map, so
     * concurrent addValue calls need outside locking.
     */
    private final HashMap nameMap;
    
    public AggregateTopN( )
    {
        nameMap = new HashMap();
    }
    
    /**
     * Used to reset the state, typically after a reporting cycle.
     */
    public void reset( )
    {
        // Both the per-name aggregates and any earlier ranking in the inherited topNMap are cleared.
        nameMap.clear();
        topNMap.clear();
    }
    
    /**
     * Return all of the aggregated records stored by this aggregator.
     */
    public Collection getAllValues( )
    {
        // This is a live view of the map, so it changes after later addValue and reset calls.
        return nameMap.values();
    }
    
    /**
     * Return a list of the top n values, given a particular value getter.
     */
    public List getTopN( int topN, boolean filterZero, ValueGetter vg )
    {
        // When the inherited topNMap has entries, they are returned as is, and the topN,
        // filterZero and vg arguments are ignored.
        if ( topNMap.size() == 0 )
        {
            // No top Ns set, so we need to re-calculate
            return getTopN( topN, filterZero, nameMap.values().iterator(), vg );
        }
        else
        {
            // The top Ns were set elsewhere; just return them.
            return new ArrayList( topNMap.values() );
        }
    }
    
    /**
     * Looks up the given name in the hashmap, and aggregates the given time
     * into the record, incrementing the count.
     *  
     * @return always returns false
     */
    public boolean addValue( String name, int time, boolean exceptionThrown ) {
        
        IAggregateTimedRecord topNRecord = ( IAggregateTimedRecord ) nameMap.get( name );
        
        if ( null == topNRecord )
        {
            topNRecord = new FlatTimedAggregateRecord( name );
            nameMap.put( name, topNRecord );
        }
        
        // A single sample counts once, its time the total, minimum and maximum, with the exception
        // flag as 0 or 1 and no CPU time; squaring as a double avoids int overflow. For example,
        // time 50000 gives 2.5e9.
        topNRecord.aggregate(
            (long) time, 1, (exceptionThrown ? 1 : 0), 0, time, time, (double) time * time, -1, 0 );
        
        return false;
    
    }
    
}
