/*
 * An empty TinySet held in the raw EMPTY_SET singleton: contains and remove always answer false,
 * and iteration uses the shared EmptyIterator. Adding an element returns a new SingleValueTinySet
 * with that element, leaving this instance unchanged.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Iterator;

public class EmptyTinySet<K> implements TinySet<K> {

    /**
     * Raw type so one instance can serve any element type.
     */
    public static final EmptyTinySet EMPTY_SET = new EmptyTinySet<>();

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean contains(Object key) {
        return false;
    }

    @Override
    public TinySet<K> recreateSetAdding(K k) {
        return new SingleValueTinySet<K>(k);
    }

    @Override
    public TinySet<K> recreateSetAdding__definitelyNotAlreadyInSet(K k) {
        return new SingleValueTinySet<K>(k);
    }

    @Override
    public boolean remove(Object key) {
        return false;
    }

    @Override
    public Iterator<K> keysIterator() {
        return EmptyIterator.EMPTY;
    }
}
