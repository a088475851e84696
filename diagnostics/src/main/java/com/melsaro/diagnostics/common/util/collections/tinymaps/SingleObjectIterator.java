/*
 * Yields one object, possibly null, exactly once; subclasses override remove to clear whatever
 * holds the object, since the default here throws.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SingleObjectIterator<K> implements Iterator<K> {
    /**
     * True until next has returned the object; a second next throws NoSuchElementException.
     */
    private boolean first = true;
    private final K object;


    public SingleObjectIterator(K o) {
        object = o;
    }


    public boolean hasNext() {
        return first;
    }


    public K next() {
        if (!first) {
            throw new NoSuchElementException();
        }
        first = false;
        return object;
    }


    public void remove() {
        throw new UnsupportedOperationException();
    }

}
