/*
 * Holds at most one key, with the Unset.UNSET sentinel when empty, and grows into a
 * FiveValuesTinySet when another key arrives; callers must keep the set that the add methods
 * return, and removal, directly or through the iterator, resets the field to the sentinel.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Iterator;

public class SingleValueTinySet<K> implements TinySet<K> {


    private K onlyChildKey;


    public SingleValueTinySet(K key) {
        this.onlyChildKey= key;
    }

    public SingleValueTinySet() {
        this.onlyChildKey = (K) Unset.UNSET;
    }

    public int size() {
        if (onlyChildKey != Unset.UNSET)
        {
            return 1;
        }else {
            return 0;
        }
    }

    @Override
    public boolean isEmpty() {
        return onlyChildKey == Unset.UNSET;
    }

    public boolean contains(Object key) {
        return onlyChildKey.equals(key);
    }

    public Iterator<K> keysIterator() {
        if (onlyChildKey != Unset.UNSET) {
            // Removing through the iterator empties the set.
            return new SingleObjectIterator(onlyChildKey) {
                @Override
                public void remove() {
                    onlyChildKey = (K) Unset.UNSET;
                }
            };
        }else {
            return EmptyIterator.EMPTY;
        }
    }


    public TinySet recreateSetAdding(K key) {
        // Tests identity with !=, not equals, so an equal but distinct key still migrates.
        // Example: holding a and adding an equal copy a2 builds a FiveValuesTinySet whose
        // recreateSetAdding overwrites key0 with a2, so the new set has size 1.
        if ((onlyChildKey != Unset.UNSET) && (onlyChildKey != key))
        {
            // need to migrate to bigger map
            FiveValuesTinySet<K> newSet = new FiveValuesTinySet<K>(onlyChildKey);
            newSet.recreateSetAdding(key);

            return newSet;

        }else {
            // happy to fit it here
            onlyChildKey = key;
            return this;
        }
    }

    /**
     * Migrates whenever a key is held, without comparing it to the new one.
     */
    public TinySet recreateSetAdding__definitelyNotAlreadyInSet(K key) {
        if (onlyChildKey != Unset.UNSET)
        {
            // need to migrate to bigger map
            FiveValuesTinySet<K> newSet = new FiveValuesTinySet<K>(onlyChildKey);
            newSet.recreateSetAdding(key);

            return newSet;

        }else {
            // happy to fit it here
            onlyChildKey = key;
            return this;
        }
    }

    @Override
    public boolean remove(Object key) {
        if ((onlyChildKey != Unset.UNSET) && (onlyChildKey.equals(key))) {
            onlyChildKey = (K) Unset.UNSET;
            return true;
        }else {
            return false;
        }
    }

}
