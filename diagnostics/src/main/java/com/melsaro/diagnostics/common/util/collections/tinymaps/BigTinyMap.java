/*
 * A HashMap-backed TinyMap that changes itself in place: both adding methods call put and return
 * this, so callers that reassign the returned map keep working with one instance. It has no
 * positional access, so preferGetBasedIteration reports false and getValueAt throws, while key and
 * value views and iterators come straight from HashMap.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BigTinyMap<K, V> extends HashMap<K, V> implements TinyMap<K, V> {

    public BigTinyMap(int initialCapacity) {
        super(initialCapacity);
    }

    public BigTinyMap() {
    }

    @Override
    public TinyMap<K, V> recreateMapAdding(K key, V value) {
        super.put(key, value);
        return this;
    }

    @Override
    public TinyMap<K, V> recreateMapAdding__definitelyNotAlreadyInMap(K k, V v) {
        super.put(k, v);
        return this;
    }

    @Override
    public boolean preferGetBasedIteration() {
        return false;
    }

    @Override
    public V getValueAt(int pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public V replace(K key, V value) {
        // Unlike Map.replace, this goes through put, so an absent key is inserted and the previous
        // value, or null, is returned.
        return super.put(key, value);
    }

    @Override
    public V removeKey(Object key) {
        return remove(key);
    }

    @Override
    public Set<K> allKeys() {
        return super.keySet();
    }

    @Override
    public Collection<V> allValues() {
        return super.values();
    }

    @Override
    public Iterator<V> valuesIterator() {
        return values().iterator();
    }

    @Override
    public Iterator<K> keysIterator() {
        return keySet().iterator();
    }
}
