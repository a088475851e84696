/*
 * Iterates over the values of an OpenIntObjectHashMap by copying them into a list when
 * constructed, so later changes to the map are not seen. Removing, adding and setting through the
 * iterator are refused with UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenIntObjectHashMap;

import java.util.Iterator;

public class IntMapIterator<T> implements Iterator<T> {
    private ObjectArrayList values = new ObjectArrayList();
    private int idx;

    public IntMapIterator(OpenIntObjectHashMap map) {
        map.values(values);
        idx = 0;
    }

    /**
     * Count of values returned so far, which is also the list index of the next one.
     */
    public int nextIndex() {
        return idx;
    }

    public boolean hasNext() {
        return idx < values.size() ? true : false;
    }

    public T next() {
        return (T) values.get(idx++);
    }

    public void remove() {
        throw new UnsupportedOperationException("can't remove object from map using iterator");
    }

    public void add(T o) {
        throw new UnsupportedOperationException("can't add object to map using iterator");
    }

    public void set(T o) {
        throw new UnsupportedOperationException("can't set object in map using iterator");
    }

}
