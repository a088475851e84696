/*
 * A HashSet-backed TinySet that grows in place: both adding methods call add and return this, so
 * the unchecked variant gets the same duplicate handling as the plain one, and iteration is
 * HashSet's own.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.HashSet;
import java.util.Iterator;

public class BigTinySet<K> extends HashSet<K> implements TinySet<K> {

    public BigTinySet(int initialCapacity) {
        super(initialCapacity);
    }

    public BigTinySet() {
    }

    @Override
    public TinySet<K> recreateSetAdding(K k) {
        super.add(k);
        return this;
    }

    @Override
    public TinySet<K> recreateSetAdding__definitelyNotAlreadyInSet(K k) {
        super.add(k);
        return this;
    }

    @Override
    public boolean remove(Object key) {
        return super.remove(key);
    }

    @Override
    public Iterator<K> keysIterator() {
        return super.iterator();
    }
}
