package com.melsaro.diagnostics.common.util.collections.tinymaps;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 Data structure for small maps, meant as a hash map replacement. Implementations of TinyMap can
 choose to sacrifice time efficiency for space efficiency (e.g. a map with only one element in it could just be an array
 of size 1).
 */
public interface TinyMap<K, V> extends Serializable {

	/**
	 Returns a map containing this entry and the ones currently held by this map.
	 If the key in the entry matches one in this map, the entry replaces the one
	 in this map. If the key is new, the entry is added to the map. Note that only
	 one entry for each key is contained in the map. This creates a new
	 map object - to change entries directly, use {@link #replace(Object, Object)};
	 */
	public TinyMap<K, V> recreateMapAdding(K key, V value);

	/**
	 Returns a TinyMap that has the given key/value added to the map. Unlike
	 {@link #recreateMapAdding(Object, Object)}, this method assumes
	 the given key/value does not already exist in the map, so
	 no key checking is done against the existing keys.
	 */
	public TinyMap<K, V> recreateMapAdding__definitelyNotAlreadyInMap(K key, V value);

	/**
	 Returns the number of key-value mappings in this map.
	 */
	public int size();

	/**
	 Returns <tt>true</tt> if this map contains no key-value mappings.
	 */
	public boolean isEmpty();

	/**
	 Returns <tt>true</tt> if this map contains a mapping for the specified key.
	 * @param key               The key whose presence in this map is to be tested
	 */
	public boolean containsKey(Object key);

	/**
	 Returns <tt>true</tt> if this map maps one or more keys to the
	 specified value.
	 * @param value value whose presence in this map is to be tested
	 */
	public boolean containsValue(Object value);

	/**
	 * Returns the value mapped to the key, or null when there is none.
	 */
	public V get(Object key);

	/**
	 * Gets a value by position in the implementation's own ordering; the valid range is 0 to
	 * size() - 1.
	 */
	public V getValueAt(int importance);

	/**
	 * True when fetching values by key or position suits this implementation better than its
	 * iterators.
	 */
	public boolean preferGetBasedIteration();

	/**
	 Replaces the value held for the given key.
	 */
	public V replace(K key, V newValue);

	/**
	 Removes the entry for the given key.
	 */
	public V removeKey(Object key);

	/**
	 * Returns the keys held by this map.
	 */
	public Set<K> allKeys();

	/**
	 * Returns the values held by this map.
	 */
	public Collection<V> allValues();

	/**
	 * Walks the values of this map.
	 */
	public Iterator<V> valuesIterator();

	/**
	 * Walks the keys of this map.
	 */
	public Iterator<K> keysIterator();

}
