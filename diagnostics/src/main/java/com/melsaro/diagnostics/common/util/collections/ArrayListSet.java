package com.melsaro.diagnostics.common.util.collections;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of java.util.ArrayList that ensures elements are unique, thus it can only hold sets.
 * This class is primarily used when an ordered set is required and unique values are maintained.
 * <p/>
 * When nulls are allowed, one null value can be placed in a set of this class, just like any other unique
 * value.  For example, add(null) will return true once but all subsequent additions will return false.
 */
public final class ArrayListSet<TYPE> extends ArrayList<TYPE> implements Set<TYPE>
{
    // members...
    private boolean doesAllowNulls = true;

    private static final short INITIAL_CAPACITY = 10;

    // constructors...

    /**
     * Builds an instance of this class with INITIAL_CAPACITY initial size constraint.
     */
    public ArrayListSet()
    {
        this(INITIAL_CAPACITY, true);
    }

    /**
     * Builds an instance of this class with given initial size constraint.
     */
    public ArrayListSet(int initialCapacity)
    {
        this(initialCapacity, true);
    }

    /**
     * Builds an instance of this class with given initial size constraint.
     */
    public ArrayListSet(int initialCapacity, boolean allowNulls)
    {
        super(initialCapacity);

        doesAllowNulls = allowNulls;
    }

    /**
     * Builds an instance of this class from given collection.
     */
    public ArrayListSet(Collection<TYPE> c)
    {
        this(c, true);
    }

    /**
     * Builds an instance of this class from given array.
     */
    public ArrayListSet(TYPE[] elements)
    {
        // Elements go through add(), so duplicates collapse to their first occurrence and order is
        // kept; a null array gives an empty set.
        this();
        if (null != elements)
        {
            for (TYPE e : elements)
            {
                add(e);
            }
        }
    }

    /**
     * Builds an instance of this class from given collection.
     */
    public ArrayListSet(Collection<TYPE> c, boolean allowNulls)
    {
        // Elements go through add(), so duplicates collapse to their first occurrence and order is
        // kept; nulls are dropped when allowNulls is false.
        super(c.size());

        this.doesAllowNulls = allowNulls;
        addAll(c);
    }

    /**
     * Returns whether nulls are allowed in this ArrayListSet.
     */
    public boolean getDoesAllowNulls()
    {
        return doesAllowNulls;
    }

    /**
     * Sets whether  nulls are allowed in this ArrayListSet.
     */
    public void setDoesAllowNulls(boolean flag)
    {
        // Changing this does not remove a null already held.
        doesAllowNulls = flag;
    }

    /**
     * Add without maintaining unique-ness constraint.
     */
    protected boolean __add(TYPE element)
    {
        return super.add(element);
    }

    // methods of interface java.util.List...

    /**
     * This version of the method maintains unique-ness of elements.
     * For example, add(null) will return true once but all subsequent additions
     * will return false.
     */
    @Override
    public boolean add(TYPE element)
    {
        if(!isValidElement(element))
        {
            return false;
        }

        // require unique values...
        if (contains(element))
        {
            return false;
        }

        // contains() is a linear scan, so each add costs O(size).
        return super.add(element);
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    @Override
    public void add(int index, TYPE element)
    {
        // Invalid or duplicate elements are dropped silently, leaving the list unchanged.
        if(!isValidElement(element))
        {
            return;
        }

        // require unique values...
        if (contains(element))
        {
            return;
        }

        super.add(index, element);
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    @Override
    public TYPE set(int index, TYPE element)
    {
        // Rejects the element if it is already present anywhere, even at the same index, and then
        // returns null without replacing; a null return therefore does not show whether a
        // replacement happened.
        if(!isValidElement(element))
        {
            return null;
        }

        // require unique values...
        if (contains(element))
        {
            return null;
        }

        return super.set(index, element);
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    @Override
    public boolean addAll(Collection<? extends TYPE> c)
    {
        Iterator<? extends TYPE> i = c.iterator();

        int ret = 0;

        while (i.hasNext())
        {
            TYPE element = i.next();

            // only add valid elements, else continue
            if(isValidElement(element))
            {
                add(element);
            }

            // ret counts every element seen, not every one added, so a non-empty collection of
            // duplicates still returns true.
            ret++;
        }

        return (ret != 0);
    }

    /**
     * This version of the method maintains unique-ness of elements.
     */
    @Override
    public boolean addAll(int index, Collection<? extends TYPE> c)
    {
        Iterator<? extends TYPE> i = c.iterator();

        int ret = 0;
        int offset = 0;

        while (i.hasNext())
        {
            TYPE element = i.next();

            // only add valid elements, else continue
            if(isValidElement(element))
            {
                // The insert position advances only when the element was actually inserted.
                int before = size();
                add(index + offset, element);
                offset += size() - before;
            }

            ret++;
        }

        return (ret != 0);
    }

    /**
     * Whether the element may be placed in this set; null is rejected (and logged) when nulls are not allowed.
     */
    private boolean isValidElement(TYPE element)
    {
        if( element == null && !doesAllowNulls)
        {
            LoggerManager.severe(ReflectionHelper.getPackageName(getClass()), "Illegal attempt to add null " +
                                                                              "to ArrayListSet which doesn't allow nulls: " + this);
            return false;
        }

        return true;
    }
}
