package com.melsaro.diagnostics.common.util.collections;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set kept as the keys of an OverridableHashMap, so the map's rules (such as eviction) apply to the
 * set's elements.
 */
public class OverridableHashSet<T> extends AbstractSet<T>
{
    /** The value stored for every element. */
    private static final Object PRESENT = new Object();

    protected final OverridableHashMap<T, Object> map;

    public OverridableHashSet(OverridableHashMap<T, Object> map)
    {
        this.map = map;
    }

    @Override
    public Iterator<T> iterator()
    {
        return map.keySet().iterator();
    }

    @Override
    public int size()
    {
        return map.size();
    }

    /**
     * A hit counts as a use of the element, as a get on the map does.
     */
    @Override
    public boolean contains(Object o)
    {
        return null != map.get(o);
    }

    @Override
    public boolean add(T t)
    {
        return null == map.put(t, PRESENT);
    }

    @Override
    public boolean remove(Object o)
    {
        return PRESENT == map.remove(o);
    }

    @Override
    public void clear()
    {
        map.clear();
    }
}
