/*
 * Iterates over the values of an OpenLongObjectHashMap from a list copy taken at construction;
 * later map changes are not seen, and remove throws UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenLongObjectHashMap;

import java.util.Iterator;

public class LongMapIterator<T> implements Iterator<T> {
    private ObjectArrayList values = new ObjectArrayList();
    private int idx;

    public LongMapIterator(OpenLongObjectHashMap map) {
        map.values(values);
        idx = 0;
    }

    public boolean hasNext() {
        return (idx < values.size()) ? true : false;
    }

    public T next() {
        return (T) values.get(idx++);
    }

    public void remove() {
        throw new UnsupportedOperationException("can't remove object from map using iterator");
    }

}
