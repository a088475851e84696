/*
 * An immutable empty TinyMap shared through the raw EMPTY_MAP singleton: every lookup answers
 * absent, removeKey returns null, and the views are the JDK's empty collections. Adding a pair
 * never changes it; both adding methods return a new SingleValueTinyMap holding just that pair,
 * which is how a map grows out of the empty state.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class EmptyTinyMap<K, V> implements TinyMap<K, V> {

    private static final long serialVersionUID = 2864666203968440604L;

    public static final EmptyTinyMap EMPTY_MAP = new EmptyTinyMap<>();

    /**
     * Returns the one shared raw instance under the caller's key and value types; this is sound
     * only because it holds no entries.
     */
    public static final <K, V> EmptyTinyMap<K, V> emptyMap() {
        return EMPTY_MAP;
    }

    @Override
    public int size() { return 0; }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean preferGetBasedIteration() {
        return false;
    }

    @Override
    public V getValueAt(int pos) {
        throw new NoSuchElementException();
    }

    @Override
    public boolean containsKey(Object key) {
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public V get(Object key) {
        return null;
    }

    @Override
    public TinyMap<K, V> recreateMapAdding(K k, V v) {
        return new SingleValueTinyMap<K, V>(k, v);
    }

    @Override
    public TinyMap<K, V> recreateMapAdding__definitelyNotAlreadyInMap(K k, V v) {
        return new SingleValueTinyMap<K, V>(k, v);
    }

    @Override
    public V replace(K k, V v) {
        // Throws IllegalStateException because there is never an existing key to replace.
        throw new IllegalStateException();
    }

    @Override
    public V removeKey(Object key) {
        return null;
    }

    @Override
    public Set<K> allKeys() {
        return Collections.emptySet();
    }

    @Override
    public Collection<V> allValues() {
        return Collections.emptyList();
    }

    @Override
    public Iterator<V> valuesIterator() {
        return allValues().iterator();
    }

    @Override
    public Iterator<K> keysIterator() {
        return allKeys().iterator();
    }
}
