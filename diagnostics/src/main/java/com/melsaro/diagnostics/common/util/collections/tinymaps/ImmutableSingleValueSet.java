/*
 * Read-only Set view of exactly one element supplied by getValue, which subclasses implement along
 * with iterator and remove. size is always 1 and isEmpty always false; add, the bulk operations
 * and clear throw UnsupportedOperationException, leaving remove as the only mutation a subclass
 * can offer.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

abstract class ImmutableSingleValueSet<K> implements Set<K> {

    public ImmutableSingleValueSet() {
    }


    public int size() {
        return 1;
    }


    protected abstract K getValue();


    public boolean isEmpty() {
        return false;
    }


    /**
     * Handles a null element: uses equals when the value is non-null, otherwise matches only a
     * null argument.
     */
    public boolean contains(Object o) {
        if (getValue() != null)
        {
            return getValue().equals(o);
        }else {
            return o == null;
        }
    }


    public abstract Iterator<K> iterator();


    public Object[] toArray() {
        return new Object[] {getValue()};
    }


    /**
     * Follows the Set toArray contract for one element: a longer array is nulled so slot 1 marks
     * the end, an empty array is replaced by a new one-slot array of the same component type, and
     * a one-slot array is filled in place.
     */
    public <T> T[] toArray(T[] ts) {
        if (ts.length > 1) {
            Arrays.fill(ts, null);
        }else if (ts.length == 0) {
            ts = (T[]) Array.newInstance(ts.getClass().getComponentType(), 1);
        }
        ts[0] = (T) getValue(); // can't help the failed cast

        return ts;
    }


    public boolean add(K k) {
        throw new UnsupportedOperationException();
    }


    public abstract boolean remove(Object o);

    public boolean containsAll(Collection<?> objects) {
        throw new UnsupportedOperationException();
    }


    public boolean addAll(Collection<? extends K> ks) {
        throw new UnsupportedOperationException();
    }


    public boolean retainAll(Collection<?> objects) {
        throw new UnsupportedOperationException();
    }


    public boolean removeAll(Collection<?> objects) {
        throw new UnsupportedOperationException();
    }


    public void clear() {
        throw new UnsupportedOperationException();
    }
}
