/*
 * Maps int keys to objects, storing a single pair in two fields until a second distinct key is
 * put, then moving everything into an OpenIntObjectHashMap held in realMap. Once realMap exists
 * every call goes straight to it, and it is kept even if removals bring it back to one or zero
 * entries. A private UNSET object marks an empty inline value, and Integer.MIN_VALUE is parked in
 * the key field whenever the inline pair is empty.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Iterator;

/**
 * Very small map that optimizes to a single value, or an OpenIntObjectHashMap for larger collections.
 */
public class SmallOpenIntObjectHashMap {
    /**
     * Private sentinel, so no value a caller passes in can be identical to it and be mistaken for
     * an empty slot.
     */
    private static final Object UNSET = new Object();

    /**
     * set only if we get bigger than one key, value pair
     */
    private OpenIntObjectHashMap realMap = null;
    private int onlyChildKey;
    private Object onlyChildValue;

    public SmallOpenIntObjectHashMap(int key, Object value) {
        this.onlyChildKey= key;
        this.onlyChildValue = value;
    }

    public SmallOpenIntObjectHashMap() {
        this.onlyChildKey = Integer.MIN_VALUE;
        this.onlyChildValue = UNSET;
    }

    public int size() {
        if (realMap != null)
        {
            return realMap.size();
        }else {
            if (onlyChildValue != UNSET)
            {
                return 1;
            }else {
                return 0;
            }
        }
    }

    /**
     * A map-backed iterator works on a copy of the values and refuses remove; the inline one's
     * remove empties the pair instead.
     */
    public Iterator valuesIterator() {
        if (realMap != null) {
            return new IntMapIterator<Object>(realMap);
        }else {
            if (onlyChildValue != UNSET) {
                return new SingleObjectIterator(onlyChildValue) {
                    @Override
                    public void remove() {
                        onlyChildValue = UNSET;
                        onlyChildKey = Integer.MIN_VALUE;
                    }
                };
            }else {
                return EmptyIterator.EMPTY;
            }
        }
    }


    /**
     * Returns true when a new key was added and false when an existing key's value was replaced.
     * On the second distinct key, both pairs go into a new map with initial capacity 27 and the
     * inline fields are reset, so from then on size and lookups come only from realMap.
     */
    public boolean put(int key, Object value) {
        if (realMap != null) {
            return realMap.put(key, value);
        }else {
            if (onlyChildValue != UNSET)
            {
                if (onlyChildKey == key) {
                    onlyChildValue = value;
                    return false;
                }else {
                    // need to migrate to bigger map
                    realMap = new OpenIntObjectHashMap(27);
                    realMap.put(onlyChildKey, onlyChildValue);
                    realMap.put(key, value);
                    onlyChildValue = UNSET;
                    onlyChildKey = Integer.MIN_VALUE;
                    return true;
                }
            }else {
                // happy to fit it here
                onlyChildKey = key;
                onlyChildValue = value;
                return true;
            }
        }
    }


    /**
     * Returns null for an absent key, which cannot be told apart from a stored null value.
     */
    public Object get(int key) {
        if (realMap != null) {
            return realMap.get(key);
        }else {
            if (onlyChildValue != UNSET) {
                if (onlyChildKey == key) {
                    return onlyChildValue;
                }else {
                    return null;
                }
            }else {
                return null;
            }
        }
    }

    public boolean removeKey(int key) {
        if (realMap != null) {
            return realMap.removeKey(key);
        }else {
            if ((onlyChildValue != UNSET) && (onlyChildKey == key)) {
                onlyChildValue = UNSET;
                onlyChildKey = Integer.MIN_VALUE;
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * The inline path compares by identity, not equals, and returns Integer.MIN_VALUE when the
     * value is not the held one; an empty pair holds the private sentinel, so it never matches.
     */
    public int keyOf(Object value) {
        if (realMap != null) {
            return realMap.keyOf(value);
        }else {
            if (onlyChildValue == value) {
                return onlyChildKey;
            }else {
                return Integer.MIN_VALUE;
            }
        }
    }
}
