/*
 * Holds at most one key/value pair, with the Unset.UNSET sentinel in both fields when empty; size
 * and emptiness are judged by the value field. Adding while a pair is held moves the old pair and
 * the new one into a new FiveValuesTinyMap and returns it, so callers must keep the map the add
 * methods return. Removal by key, by value or through an iterator resets both fields together, and
 * the key and value views read the fields on every call rather than copying them.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Map with a single value
 */
public class SingleValueTinyMap<K, V> implements TinyMap<K, V> {
    private static final long serialVersionUID = 2189614400944932983L;


    /**
     * Every method that clears one of these fields clears the other as well.
     */
    private K onlyChildKey;
    private V onlyChildValue; // Unset.UNSET meaning not assigned


    public SingleValueTinyMap(K key, V value) {
        this.onlyChildKey= key;
        this.onlyChildValue = value;
    }

    public SingleValueTinyMap() {
        this.onlyChildKey = (K) Unset.UNSET;
        this.onlyChildValue =(V) Unset.UNSET;
    }

    public int size() {
        if (onlyChildValue != Unset.UNSET)
        {
            return 1;
        }else {
            return 0;
        }
    }

    public boolean preferGetBasedIteration() {
        return true;
    }

    /**
     * Only position 0 exists, and only while a pair is held; any other position, or an empty map,
     * throws NoSuchElementException.
     */
    public V getValueAt(int pos) {
        if ((pos == 0) && (onlyChildValue != Unset.UNSET)) {
            return onlyChildValue;
        }else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean isEmpty() {
        return onlyChildValue == Unset.UNSET;
    }

    public boolean containsKey(Object key) {
        return onlyChildKey.equals(key);
    }


    /**
     * Objects.equals lets a stored null value match a null argument, and the sentinel check keeps
     * an empty map from matching anything.
     */
    public boolean containsValue(Object value) {
        return (onlyChildValue != Unset.UNSET) && Objects.equals(onlyChildValue, value);
    }

    /**
     * The returned iterator's remove empties the whole map, clearing the key as well as the value.
     */
    public Iterator<V> valuesIterator() {
        if (onlyChildValue != Unset.UNSET) {
            return new SingleObjectIterator<V>(onlyChildValue) {
                @Override
                public void remove() {
                    onlyChildValue = (V) Unset.UNSET;
                    onlyChildKey = (K) Unset.UNSET;
                }
            };
        }else {
            return EmptyIterator.EMPTY;
        }
    }

    /**
     * Decides emptiness by the key field, where valuesIterator checks the value; both remove
     * overrides clear the pair.
     */
    public Iterator<K> keysIterator() {
        if (onlyChildKey != Unset.UNSET) {
            return new SingleObjectIterator<K>(onlyChildKey) {
                @Override
                public void remove() {
                    onlyChildValue = (V) Unset.UNSET;
                    onlyChildKey = (K) Unset.UNSET;
                }
            };
        }else {
            return EmptyIterator.EMPTY;
        }
    }


    /**
     * Only updates the held pair: the key must equal the stored key, otherwise
     * IllegalStateException is thrown rather than a pair being added. Returns the previous value.
     */
    public V replace(K key, V value) {
        if (onlyChildKey.equals(key)) {
            V oldVal = onlyChildValue;
            onlyChildValue = value;
            return oldVal;
        }else {
            throw new IllegalStateException();
        }
    }


    /**
     * Does not compare keys: whenever a value is held, it seeds a FiveValuesTinyMap with the
     * current pair and passes the new one to that map's recreateMapAdding, leaving duplicate keys
     * for it to handle. Only an empty map stores the pair in place and returns this.
     */
    public TinyMap<K,V> recreateMapAdding(K key, V value) {
        if (onlyChildValue != Unset.UNSET)
        {
            // need to migrate to bigger map
            FiveValuesTinyMap<K, V> newmap = new FiveValuesTinyMap<K, V>(onlyChildKey, onlyChildValue);
            newmap.recreateMapAdding(key, value);

            return newmap;

        }else {
            // happy to fit it here
            onlyChildKey = key;
            onlyChildValue = value;
            return this;
        }
    }


    /**
     * Takes the same two paths as recreateMapAdding.
     */
    public TinyMap<K,V> recreateMapAdding__definitelyNotAlreadyInMap(K key, V value) {
        if (onlyChildValue != Unset.UNSET)
        {
            // need to migrate to bigger map
            FiveValuesTinyMap<K, V> newmap = new FiveValuesTinyMap<K, V>(onlyChildKey, onlyChildValue);
            newmap.recreateMapAdding(key, value);
            return newmap;

        }else {
            // happy to fit it here
            onlyChildKey = key;
            onlyChildValue = value;
            return this;
        }
    }

    /**
     * Returns null both for a missing key and for a held null value, so a null result alone does
     * not tell the two apart.
     */
    public V get(Object key) {
        if (onlyChildKey.equals(key)) {
            return onlyChildValue;
        }else {
            return null;
        }
    }

    /**
     * The sentinel check makes an empty map return null for any key; on a match it returns the
     * removed value and clears both fields.
     */
    public V removeKey(Object key) {
        if ((onlyChildKey != Unset.UNSET) && (onlyChildKey.equals(key))) {
            V oldVal = onlyChildValue;
            onlyChildValue = (V) Unset.UNSET;
            onlyChildKey = (K) Unset.UNSET;
            return oldVal;
        }else {
            return null;
        }
    }

    /**
     * Matches by value with Objects.equals and, on a match, clears the key too.
     */
    public boolean removeValue(Object value) {
        if ((onlyChildValue != Unset.UNSET) && Objects.equals(onlyChildValue, value)) {
            onlyChildValue = (V) Unset.UNSET;
            onlyChildKey = (K) Unset.UNSET;
            return true;
        }else {
            return false;
        }
    }


    /**
     * Returns a one-element view whose getValue reads the field on each call and whose remove goes
     * through removeKey; an empty map gets Collections.emptySet.
     */
    public Set<K> allKeys() {
        if (onlyChildKey != Unset.UNSET) {

            return new ImmutableSingleValueSet<K>() {
                @Override
                public K getValue() {
                    return onlyChildKey;
                }


                @Override
                public Iterator<K> iterator() {
                    return keysIterator();
                }


                @Override
                public boolean remove(Object o) {
                    return removeKey(o) != null;
                }
            };

        }else{
            return Collections.emptySet();
        }
    }


    /**
     * Same live view over the value, removing through removeValue; an empty map gets
     * Collections.emptyList.
     */
    public Collection<V> allValues() {
        if (onlyChildValue != Unset.UNSET) {

            return new ImmutableSingleValueSet<V>() {
                @Override
                public V getValue() {
                    return onlyChildValue;
                }


                @Override
                public Iterator<V> iterator() {
                    return valuesIterator();
                }


                @Override
                public boolean remove(Object o) {
                    return removeValue(o);
                }
            };

        }else {
            return Collections.emptyList();
        }

    }
}
