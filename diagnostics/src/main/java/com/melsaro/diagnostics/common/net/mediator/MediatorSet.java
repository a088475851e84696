package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.util.collections.ListSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Base for mediator assignment algorithms working on a sorted set of mediators.
 */
public abstract class MediatorSet implements IMediatorAssignmentAlgorithm
{
    protected ListSet<MediatorData> mediatorList;

    public MediatorSet( Set mediators )
    {
        // Every element must be a MediatorData or the array copy throws ArrayStoreException.
        this( (MediatorData[]) mediators.toArray( new MediatorData[mediators.size()] ) );
    }

    public MediatorSet( MediatorData[] mediators )
    {

        // make our own independent copy -
        // caller may modify contents of input array.
        MediatorData[] copy = new MediatorData[mediators.length];
        // The array is copied so the caller changing its array does not change this set.
        System.arraycopy( mediators, 0, copy, 0, mediators.length );

        // use the natural order of MediatorData (host, then port).
        Arrays.sort( copy );

        // caching the sorted list avoids needing to sort this data at
        // lookup/assignment time.
        mediatorList = new ListSet<MediatorData>( copy );
    }

    /**
     * Returns a sorted list of the mediators in this mediator set.
     */
    public List<MediatorData> getSortedMediators()
    {
        return mediatorList;
    }

    public Set<MediatorData> getMediatorSet()
    {
        return mediatorList;
    }
}
