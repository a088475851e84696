package com.melsaro.diagnostics.common.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An implementation of java.util.ArrayList that ensures elements are unique, thus it can only hold sets.
 * This class is primarily used when an ordered set is required, search can be faster on a set than an ArrayList
 * (depends on the size of the set), and unique values are maintained.
 */
public class ListSet<T> extends ArrayList<T> implements Set<T>, Cloneable
{
    // members...
    private HashSet<T> listSet;


    /**
     * Construct a ListSet instance.
     */
    public ListSet()
    {
        this.listSet = new HashSet<T>();
    }


    /**
     * Construct a ListSet instance.
     */
    public ListSet(int size)
    {
        super(size);
        this.listSet = new HashSet<T>(size);
    }


    /**
     * Construct a ListSet instance.
     */
    public ListSet(T[] dataList)
    {
        this();

        // break apart input array...
        for(T aDataList : dataList) add(aDataList);
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    @Override
    public boolean add(T ob)
    {
        // The element goes into the list only if the hash set accepted it, so both containers hold
        // the same elements.
        return this.listSet.add(ob) && super.add(ob);
    }


    /**
     * This version of the method maintains unique-ness of elements.
     */
    public void add(int index, T ob)
    {
        if ( this.listSet.add(ob) )
        {
            super.add(index, ob);
        }
    }


    /**
     * This version of the method maintains unique-ness of elements.
     */
    
    public T set(int index, T ob)
    {
        if ( this.listSet.add(ob) )
        {
            // A replaced null is not removed from listSet, so a null can remain recorded as
            // present after it leaves the list.
            T removed = super.set(index, ob);
            
            // keep the lookup set in sync with the replaced element
            if (removed != null)
            {
                this.listSet.remove(removed);
            }
            return removed;
        }
        return null;
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    public boolean addAll(Collection<? extends T> c)
    {
        this.ensureCapacity(size() + c.size());
        int addedCount = 0;
        for(T aC : c)
        {
            if( this.add(aC) ) addedCount++;
        }

        return (addedCount != 0);
    }


    /**
     * This version of the method maintains unique-ness of elements.
     */
    public boolean addAll(int index, Collection<? extends T> c)
    {
        this.ensureCapacity(size() + c.size());
        int addedCount = 0;
        for(T ob : c)
        {
            // Checking first lets index move only past the elements actually inserted, which keeps
            // their order.
            if( !this.listSet.contains(ob) )
            {
                this.add(index, ob);
                addedCount++;
                index++;
            }
        }

        return (addedCount != 0);
    }


    /**
     * Create a duplicate of this set.
     */
    public ListSet<T> clone()
    {
        ListSet<T> ls = (ListSet<T>)super.clone();
        // The list is copied shallowly by super.clone, so the lookup set must be cloned too;
        // otherwise both instances would share it.
        ls.listSet    = (HashSet<T>)this.listSet.clone();
        return ls;
    }


    /**
     * Remove element from list.
     */
    public T remove(int index)
    {
        T old = super.remove(index);

        // keep the lookup set in sync with the removed element
        if (old != null)
        {
            this.listSet.remove(old);
        }
        return old;
    }


    /**
     * Remove element from list by value.
     */
    public boolean remove(Object ob)
    {
        return super.remove(ob) && this.listSet.remove(ob);
    }


    public boolean removeAll(Collection<?> c)
    {
        boolean changed = super.removeAll(c);
        if (changed) this.syncSet();
        return changed;
    }


    public boolean retainAll(Collection<?> c)
    {
        boolean changed = super.retainAll(c);
        if (changed) this.syncSet();
        return changed;
    }


    public boolean removeIf(Predicate<? super T> filter)
    {
        boolean changed = super.removeIf(filter);
        if (changed) this.syncSet();
        return changed;
    }


    private void syncSet()
    {
        this.listSet.clear();
        this.listSet.addAll(this);
    }


    public void clear()
    {
        this.listSet.clear();
        super.clear();
    }


    /**
     * Whether set contains element.
     */
    public boolean contains(Object ob)
    {
        // Hash lookup instead of a linear scan; this is correct only while listSet mirrors the
        // list.
        return this.listSet.contains(ob);
    }
}
